// Stand-in for Google's Maps add-on (com.google.android.maps), which is on the device and no
// registry serves: a point in microdegrees.
package com.google.android.maps;

public class GeoPoint {
    private final int latitudeE6, longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    @Override
    public String toString() {
        return latitudeE6 + "," + longitudeE6;
    }
}
