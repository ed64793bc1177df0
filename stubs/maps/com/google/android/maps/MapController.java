// Stand-in for Google's Maps add-on (com.google.android.maps): keeps the map's centre and zoom.
package com.google.android.maps;

public class MapController {
    GeoPoint center;
    int zoom = 1;

    public void setCenter(GeoPoint point) {
        center = point;
    }

    /**
     * No clamping here, unlike Google's, which keeps the level in range.
     */
    public int setZoom(int zoomLevel) {
        return zoom = zoomLevel;
    }
}
