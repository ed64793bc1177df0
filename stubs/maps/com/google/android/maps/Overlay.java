// Stand-in for Google's Maps add-on (com.google.android.maps): a layer over the map. It draws
// nothing.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
