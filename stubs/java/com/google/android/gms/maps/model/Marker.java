// Stand-in for Play services' Marker: keeps what its MarkerOptions gave it, its icon changes and
// whether its info window was asked for. Two markers are equal only if they are the same marker.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
