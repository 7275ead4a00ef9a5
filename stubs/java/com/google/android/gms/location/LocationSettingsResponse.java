// Stand-in for Play services' LocationSettingsResponse: the answer when the settings are enough.
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
