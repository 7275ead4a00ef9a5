/*
 * Checks whether GPS is among the allowed location providers, and asks Play services whether the
 * device settings satisfy a high-accuracy location request. When they do not but the user can fix
 * them, it launches the system resolution dialog for the given activity, whose answer returns to
 * that activity with request code 999.
 */
package ar.com.raltarex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class LocationHelper {

    public static boolean isGpsDisabled(Context context) {
        String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // Only the substring "gps" is looked for; an empty or unset list means disabled.
        return provider == null || !provider.contains("gps");
    }

    /**
     * Asynchronous: the method returns at once, and the check result is handled later in the
     * completion listener.
     */
    public static void requestLocationSettings(final Activity activity) {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        Task<LocationSettingsResponse> locationSettingsResponse = LocationServices.getSettingsClient(activity.getApplicationContext()).checkLocationSettings(builder.build());
        locationSettingsResponse.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                // The listener is registered without an executor, so Play services runs it on the
                // main thread.
                LocationHelper.resolveLocationSettingsResult(activity, task);
            }
        });
    }

    protected static void resolveLocationSettingsResult(Activity activity, Task<LocationSettingsResponse> task) {
        try {
            // Returns quietly when the settings already satisfy the request; a failure surfaces as
            // ApiException carrying a status code.
            task.getResult(ApiException.class);
        } catch (ApiException exception) {
            // Only RESOLUTION_REQUIRED is acted on; any other status code ends here with nothing
            // shown.
            if (LocationSettingsStatusCodes.RESOLUTION_REQUIRED == exception.getStatusCode()) {
                try {
                    // The cast relies on RESOLUTION_REQUIRED failures arriving as
                    // ResolvableApiException.
                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                    // 999 is the request code delivered back to the activity
                    resolvable.startResolutionForResult(activity, 999);
                } catch (IntentSender.SendIntentException ignore) {
                }
            }
        }
    }
}
