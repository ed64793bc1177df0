/*
 * A map activity that starts centred on a fixed point at zoom 4 and asks lojasItemizedOverlay to
 * download store locations in the background. When the download finishes, the overlay arrives
 * through OnLojasItemizedOverlayEnd and is added to the map. GPS updates registered in onCreate
 * recentre the map on each fix and are removed in onDestroy.
 */
package br.com.galrodex.tim;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class lojas extends MapActivity implements lojasItemizedOverlay.lojasItemizedOverlayListener {
	
	LinearLayout linearLayout;
	MapView mapView;
	ZoomControls mZoom;
    List<Overlay> mapOverlays;
    MapController mc;
    
    protected LocationManager myLocationManager = null;
    protected Location myLocation = null;
    thisLocationListener locationListenerData;
	
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.mapalojas);
        
        linearLayout = (LinearLayout)findViewById(R.id.zoomview);
        mapView = (MapView) findViewById(R.id.mapview);
        Drawable dr = getResources().getDrawable(R.drawable.lojas_icone_tim);
        // The activity is both the Context for the progress dialog and the listener.
        // getAssyncOverlay returns at once, and the markers arrive later.
        lojasItemizedOverlay lio = new lojasItemizedOverlay(dr, this, this);
        lio.getAssyncOverlay();
        
        mZoom = (ZoomControls)mapView.getZoomControls();
        // The map's zoom controls are placed in a separate layout, not drawn on the map.
        linearLayout.addView(mZoom);
        mapOverlays = mapView.getOverlays();
		
        //brasilia
        GeoPoint point = new GeoPoint(-15830000,-47870000);
        // GeoPoint takes microdegrees, so the point above is latitude -15.83 and longitude -47.87.
        mc = mapView.getController();
        mc.setCenter(point);
        mapView.setSatellite(false);
        mc.setZoom(4);
        mapView.invalidate();
        
		myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListenerData = new thisLocationListener();
		// The minimum time between updates is 3000 ms and the minimum distance is 1 metre.
		myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, locationListenerData);
	}
	
	@Override
	protected void onDestroy() {
		// Removing the listener stops GPS callbacks from reaching a destroyed activity.
		myLocationManager.removeUpdates(locationListenerData);
		super.onDestroy();
	}
	
	protected boolean isRouteDisplayed(){
		return false;
	}
	
	private class thisLocationListener
	implements LocationListener
	{
		public thisLocationListener(){super();}
		
		@Override
		public void onLocationChanged(Location location) {
			// Degrees become microdegrees by multiplying by 1E6, e.g. -15.83 gives -15830000. The
			// int cast truncates toward zero.
			int lat = (int) (location.getLatitude() * 1E6); 
			int lng = (int) (location.getLongitude() * 1E6);
			GeoPoint point = new GeoPoint(lat, lng);
			// Every fix recentres the map, so it moves away from wherever the user panned.
			mc.setCenter(point);
			//zoom mínimo 7 ao receber a posição
			if (mapView.getZoomLevel() < 7)
				mc.setZoom(7);
			mapView.invalidate();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * This is reached from MyHTTPRequest's worker thread, so the map is changed on the UI thread.
	 */
	@Override
	public void OnLojasItemizedOverlayEnd(
			final ItemizedOverlay<OverlayItem> itemizedoverlay) {
		runOnUiThread(new Runnable() {
			public void run() {
				mapView.getOverlays().add(itemizedoverlay);
				mapView.invalidate();
			}
		});
	}
	
}
