/*
 * Shared base for the app's screens. It caches the application object and a main-thread Handler,
 * starts crash reporting, reports app activation around resume and pause, and stays registered
 * with the default EventBus between onStart and onStop. A CallLogResult event that needs a call
 * must first pass the phone-call permission and then the draw-over-other-apps permission; while
 * either is missing, the event is held in pendingCall. The permission callback (request code 2) or
 * the overlay-settings result (request code 10) later places that held call through CallManager.
 * Any UserPojo event closes the screen.
 */
package ar.com.raltarex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import android.support.v7.recyclerview.DexApplication;
import android.support.v7.recyclerview.R;
import ar.com.raltarex.events.CallLogResult;
import ar.com.raltarex.net.pojo.UserPojo;
import ar.com.raltarex.services.CallManager;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    /**
     * Log tag shared by this class and its subclasses; its value comes from ContactActivity's
     * simple name, so every subclass logs under that name.
     */
    public static final String TAG = ContactActivity.class.getSimpleName();
    private static String CALL_PHONE_PERMISSION = Manifest.permission.CALL_PHONE;
    /**
     * Call event waiting on a permission. It is set whenever either permission is missing, and it
     * is cleared to null only after one of the result callbacks places the call.
     */
    private CallLogResult pendingCall;
    protected Handler handler;
    protected DexApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DexApplication) getApplication();
        // Bound to the main looper, so subclasses can post UI work to it from any thread.
        handler = new Handler(getMainLooper());
        Fabric.with(this, new Crashlytics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register to EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        // Unregistering here means events stop reaching this screen once it is no longer visible;
        // onStart registers it again.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Events without requiresNotice are ignored. When both permissions are present, the call is
     * placed at once, using callLogEntry if it is set and otherwise action. If neither is set,
     * nothing happens.
     */
    @Subscribe
    public void onEvent(final CallLogResult event) {
        if (event.requiresNotice) {
            if (ActivityCompat.checkSelfPermission(this, CALL_PHONE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                // Call permission has not been granted yet. Request it.
                Log.i(TAG, "Call permission has NOT been granted. Requesting permission.");
                pendingCall = event;
                requestCallPermission();
            } else {
                // ensureOverlayPermission returns false after it opens the overlay settings
                // screen. The event is parked so that onActivityResult with request code 10 can
                // place the call later.
                if (ensureOverlayPermission()) {
                    // Call permission is already granted, do the call.
                    Log.i(TAG, "Call permission has already been granted. Making the call.");
                    if (event.callLogEntry != null) {
                        CallManager.callEntry(app, event.callLogEntry);
                    } else if (event.action != null) {
                        CallManager.callFromAction(app, event.action);
                    }
                } else {
                    pendingCall = event;
                }
            }
        }
    }

    /**
     * Requests the Phone permission.
     * If the permission has been denied previously, a Snackbar will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    private void requestCallPermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, CALL_PHONE_PERMISSION)) {
            Log.i(TAG, "Displaying call permission rationale to provide additional context.");
            Snackbar.make(getContentContainer(), R.string.permission_call_rationale, Snackbar.LENGTH_LONG).setAction(R.string.dialog_button_ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request code 2 sends the user's answer to the matching case in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(BaseActivity.this, new String[]{CALL_PHONE_PERMISSION}, 2);
                }
            }).show();

        } else {
            // Phone permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{CALL_PHONE_PERMISSION}, 2);
        }
    }

    /**
     * Returns the content container used for snackbars.
     *
     * @return the container
     */
    protected View getContentContainer() {
        // android.R.id.content is the root view of the activity's content; subclasses can override
        // this to anchor snackbars to another view.
        return findViewById(android.R.id.content);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                Log.i(TAG, "Received response for call permission request.");

                // Exactly one granted result is required. An empty array, which Android returns
                // when the request is interrupted, falls into the denial branch.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Call permission has been granted, make the pending call.
                    if (ensureOverlayPermission()) {
                        Log.i(TAG, "Call permission was granted. Making the call.");
                        if (pendingCall.callLogEntry != null) {
                            CallManager.callEntry(app, pendingCall.callLogEntry);
                        } else if (pendingCall.action != null) {
                            CallManager.callFromAction(app, pendingCall.action);
                        }
                        pendingCall = null;
                    }
                } else {
                    Log.i(TAG, "Call permission was NOT granted.");
                    // After a denial with no rationale to show, the user has asked not to be
                    // prompted again. The snackbar therefore links to this app's system settings
                    // page instead of asking again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, CALL_PHONE_PERMISSION)) {
                        Snackbar.make(getContentContainer(), R.string.permission_call_not_granted, Snackbar.LENGTH_LONG).setAction(getString(R.string.snack_more_information), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }).show();

                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 comes only from ensureOverlayPermission. The held call is placed
        // whatever resultCode the settings screen returns.
        if (requestCode == 10) {
            Log.i(TAG, "Call permission was granted. Making the call.");
            if (pendingCall.callLogEntry != null) {
                CallManager.callEntry(app, pendingCall.callLogEntry);
            } else if (pendingCall.action != null) {
                CallManager.callFromAction(app, pendingCall.action);
            }
            pendingCall = null;
        }

    }

    public boolean ensureOverlayPermission() {
        // Before API 23 (M), overlay permission is granted at install, so only newer versions
        // check canDrawOverlays and may open the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(this)) {
            Intent overlayPermission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(overlayPermission, 10);
            return false;
        }
        return true;
    }

    /**
     * Any UserPojo posted on the bus closes this screen. It is delivered on the main thread
     * because finish acts on the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserPojo userPojo) {
        // call kill to self
        finish();
    }
}
