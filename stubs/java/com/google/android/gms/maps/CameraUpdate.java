// Stand-in for Play services' CameraUpdate: a new target for the camera, with a zoom (null keeps
// the current one) or the bounds it came from.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
