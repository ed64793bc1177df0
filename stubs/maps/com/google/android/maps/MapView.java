// Stand-in for Google's Maps add-on (com.google.android.maps): a view that holds the map's
// state, overlays and zoom controls. It draws no map.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    private final MapController controller = new MapController();
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private ZoomControls zoomControls;
    private boolean satellite;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public ZoomControls getZoomControls() {
        if (zoomControls == null) {
            zoomControls = new ZoomControls(getContext());
            zoomControls.setOnZoomInClickListener(v -> controller.setZoom(controller.zoom + 1));
            zoomControls.setOnZoomOutClickListener(v -> controller.setZoom(controller.zoom - 1));
        }
        return zoomControls;
    }

    /**
     * Only stores the flag; Google's MapView switches its tiles to satellite imagery.
     */
    public void setSatellite(boolean on) {
        satellite = on;
    }

    public int getZoomLevel() {
        return controller.zoom;
    }

    @Override
    public String toString() {
        return "MapView center=" + controller.center + " zoom=" + controller.zoom + " overlays=" + overlays;
    }
}
