/*
 * Places outgoing calls with ACTION_CALL, records them in the local call log, and follows call
 * state through one static PhoneStateListener to show and hide BubbleService. makeCall stores the
 * context, contact and dialed number in static fields, registers the listener and starts the call.
 * The listener starts the bubble at OFFHOOK when the contact has notes or a reference number and
 * overlays are allowed. At IDLE it stops the bubble, unregisters, and posts the last logged entry
 * on EventBus. callEntry and callFromAction are the entry points, and both also send analytics.
 */
package ar.com.raltarex.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import android.support.v7.recyclerview.DexApplication;
import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.CallLogEntry;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.DaoSession;
import ar.com.raltarex.db.Intern;
import ar.com.raltarex.db.ListItem;
import ar.com.raltarex.events.CallLogResult;

import org.greenrobot.eventbus.EventBus;

import java.util.Date;

public class CallManager {
    /**
     * True once OFFHOOK has started the bubble service; unregisterCallListener clears it.
     */
    private static boolean callInProgress;
    /**
     * Set by logCall, then posted and cleared on the IDLE that follows an OFFHOOK.
     */
    private static CallLogEntry lastCallEntry;
    private static Context appContext;
    private static Contact currentContact;
    private static String currentNumber;
    private static final String TAG = CallManager.class.getSimpleName();

    /**
     * Static and shared by every call. Each makeCall re-registers the same instance and overwrites
     * the static fields it reads.
     */
    private static final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Set on OFFHOOK and reset on every IDLE, after a pending log entry is published.
        public boolean wasInCall = false;

        public void onCallStateChanged(int state, String incomingNumber) {
            final Intent service = new Intent(appContext, BubbleService.class);

            Log.i(TAG, "call state changed: " + state);

            switch (state) {
                // If the phone rings while no bubble call is active, the listener is removed, so
                // an incoming call is not handled as the call that was dialed.
                case TelephonyManager.CALL_STATE_RINGING:

                    if (!callInProgress) {
                        unregisterCallListener(); // only will have effect with incoming calls
                    }

                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:

                    // The bubble starts only for a contact with extras whose notes or reference
                    // number is not blank, and only below API 23 or once overlay permission has
                    // been granted.
                    if (currentContact != null &&
                            currentContact.getExtra() != null &&
                            (hasSecondaryInfo(currentContact) || hasPrimaryInfo(currentContact)) &&
                            (
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(appContext))
                            )) {

                        callInProgress = true;

                        service.putExtra("contactId", currentContact.getLocalId());

                        appContext.startService(service);
                    }

                    // A non-empty incomingNumber that is not a prefix of the dialed number is
                    // treated as a different call. Its bubble is stopped, the listener is removed,
                    // and wasInCall stays false, so nothing is posted. For example, dialed
                    // "5551234" and reported "555" still count as the same call.
                    if (!incomingNumber.isEmpty() && !currentNumber.startsWith(incomingNumber)) {
                        // This number is not the same we requested
                        if (callInProgress) {
                            appContext.stopService(service);
                        }

                        unregisterCallListener();

                        break;
                    }

                    wasInCall = true;

                    break;

                case TelephonyManager.CALL_STATE_IDLE:

                    // When the call ends, the bubble is removed and the listener stops, but only
                    // if the bubble had been started.
                    if (callInProgress) {
                        appContext.stopService(service);
                        unregisterCallListener();
                    }

                    // Registering the listener usually delivers the current IDLE state at once.
                    // wasInCall is still false then, so the entry is posted only after an OFFHOOK
                    // for the dialed number.
                    if (wasInCall && lastCallEntry != null) {
                        EventBus.getDefault().post(new CallLogResult(lastCallEntry));

                        wasInCall = false;
                        lastCallEntry = null;
                    }

                    wasInCall = false;

                    break;
            }
        }
    };

    /**
     * Redials a logged entry and adds a new log entry only if makeCall returned true. Both
     * analytics events are sent either way; the second action has the entry title appended after "
     * - ". The entry must have a contact, because its name is the label.
     */
    public static void callEntry(DexApplication app, CallLogEntry entry) {
        boolean result = makeCall(app, entry.getContact(), entry.getNumber());

        if (result) {
            logCall(app.getDatabase(), entry.getNumber(), entry.getTitle(), entry.getDescription(), entry.getContact());
        }

        AnalyticsTracker.getInstance(app).trackEvent(
                app.getString(R.string.analytics_category_companies),
                app.getString(R.string.analytics_description_companies_call_touched_total),
                entry.getContact().getName()
        );

        AnalyticsTracker.getInstance(app).trackEvent(
                app.getString(R.string.analytics_category_companies),
                app.getString(R.string.analytics_description_companies_call_touched_specific) + " - " + entry.getTitle(),
                entry.getContact().getName()
        );
    }

    /**
     * For INTERN items the number is the area number with the extension appended, so area "4000"
     * and extension "12" dial "400012". Every other type dials the item's action description.
     */
    public static void callFromAction(DexApplication app, ListItem item) {
        String number;

        switch (item.getType()) {
            case INTERN:
                Intern intern = (Intern) item;
                number = intern.getArea().getNumber() + intern.getExtension();
                break;

            default:
                number = item.getActionDescription();
                break;
        }

        boolean result = makeCall(app, item.getActionContact(), number);

        if (result) {
            logCall(app.getDatabase(), number, item.getActionTitle(), item.getActionDescription(), item.getActionContact());
        }

        AnalyticsTracker.getInstance(app).trackCallResult(result);
    }

    /**
     * Returns false only when the operator string is exactly empty; a null operator counts as
     * available.
     */
    public static boolean isNetworkAvailable(Context context) {
        final TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyMgr.getNetworkOperator() == null) || (!telephonyMgr.getNetworkOperator().equals(""));
    }

    /**
     * Returns true once the call activity has been started, not once the call connects. With no
     * network it stops any bubble, shows a toast and returns false without touching the static
     * fields. The listener is registered before the call intent is sent, so the OFFHOOK transition
     * is caught.
     */
    private static boolean makeCall(Context context, Contact contact, String number) {
        boolean result = false;

        Log.i(TAG, "makeTheCall");

        if (!isNetworkAvailable(context)) {
            context.stopService(new Intent(context, BubbleService.class));
            Toast.makeText(context, context.getString(R.string.toast_error_no_call_network_available), Toast.LENGTH_SHORT).show();
        } else {
            appContext = context;
            currentContact = contact;

            final TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            Log.i(TAG, "call listener registered");

            currentNumber = number.trim();

            // Uri.encode escapes reserved characters, so "123#" becomes "tel:123%23".
            String uri = "tel:" + Uri.encode(number.trim());

            Log.d(TAG, "Full number: " + currentNumber);
            Log.d(TAG, "Full URI: " + uri);

            Intent intent = new Intent(Intent.ACTION_CALL);

            intent.setData(Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);

            Log.i(TAG, "outgoing call..");

            result = true;
        }

        return result;
    }

    /**
     * Uses appContext, so it depends on makeCall having stored one. Clearing callInProgress here
     * lets the next IDLE skip stopping the service.
     */
    private static void unregisterCallListener() {
        Log.i(TAG, "unregistering call listener");
        final TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        callInProgress = false;
    }


    /**
     * Notes that are blank after trimming count as absent, the same as null.
     */
    private static boolean hasSecondaryInfo(Contact contact) {
        return contact.getExtra().getNotes() != null && !contact.getExtra().getNotes().trim().isEmpty();
    }

    /**
     * The reference number is checked the same way: null or blank means absent.
     */
    private static boolean hasPrimaryInfo(Contact contact) {
        return contact.getExtra().getRefNumber() != null && !contact.getExtra().getRefNumber().trim().isEmpty();
    }


    /**
     * Stamps the entry with the current time and links the contact only when one is given. The
     * inserted entry becomes lastCallEntry, which the listener posts when the call ends.
     */
    private static void logCall(DaoSession db, String number, String title, String description, Contact contact) {
        CallLogEntry result = new CallLogEntry();
        result.setNumber(number);
        result.setDate(new Date(System.currentTimeMillis()));
        result.setTitle(title);
        result.setDescription(description);
        if (contact != null) {
            result.setContactId(contact.getLocalId());
        }

        db.getCallLogEntryDao().insert(result);
        lastCallEntry = result;
        Log.d(TAG, "entry added.. " + number);
    }
}
