// Stand-in for Google's Maps add-on (com.google.android.maps): one marked place.
package com.google.android.maps;

/**
 * Only the title can be read back here, unlike the Maps add-on's OverlayItem, which also has
 * getPoint and getSnippet.
 */
public class OverlayItem {
    private final GeoPoint point;
    private final String title, snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title + " (" + point + ")";
    }
}
