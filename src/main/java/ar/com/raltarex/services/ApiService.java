/*
 * Queues background work against the app's REST API and local database. Static starter methods put
 * an action string and local row ids into an Intent, and onHandleIntent passes each one on the
 * IntentService worker thread to a private handler. Handlers load rows through
 * application.getDatabase() and send them through application.getApi() with Retrofit callbacks.
 * Each callback then writes the outcome back as the row's sync state (SyncAction, ApiAction or
 * PostMode), so later passes can find rows still waiting. Three AlarmManager schedules start this
 * same service for the retry-all, backup-refresh and daily-analytics actions. GCM registration is
 * tracked in default SharedPreferences as an id plus the app version it was registered under.
 */
package ar.com.raltarex.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import android.support.v7.recyclerview.DexApplication;
import android.support.v7.recyclerview.R;
import ar.com.raltarex.activities.SearchActivity;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.Extra;
import ar.com.raltarex.db.UserCompany;
import ar.com.raltarex.net.pojo.ExtraPojo;
import ar.com.raltarex.net.pojo.GcmRegistrationPojo;
import ar.com.raltarex.net.pojo.SubscriptionPojo;
import ar.com.raltarex.net.pojo.UserCompanyPojo;
import ar.com.raltarex.net.pojo.UserPojo;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class ApiService extends IntentService {
    /**
     * Also passed to super() in the constructor, so it names the worker thread as well as
     * prefixing every log line.
     */
    private static final String TAG = ApiService.class.getSimpleName();

    /**
     * Action strings are the keys onHandleIntent switches on. The three alarm intents share the
     * same class and request code 0, so their action is what makes their PendingIntents distinct
     * from one another.
     */
    private static final String ACTION_SUBSCRIBE_CONTACTS = "ar.com.raltarex.services.action.ACTION_SUBSCRIBE_CONTACTS";
    private static final String ACTION_SEND_ANALYTICS = "ar.com.raltarex.services.action.ACTION_SEND_ANALYTICS";
    private static final String ACTION_REFRESH_BACKUP = "ar.com.raltarex.services.action.ACTION_REFRESH_BACKUP";
    private static final String CREATE_USER_COMPANY = "ar.com.raltarex.services.action.CREATE_USER_COMPANY";
    private static final String UPDATE_USER_COMPANY = "ar.com.raltarex.services.action.UPDATE_USER_COMPANY";
    private static final String DELETE_USER_COMPANY = "ar.com.raltarex.services.action.DELETE_USER_COMPANY";
    private static final String DELETE_CONTACT = "ar.com.raltarex.services.action.DELETE_CONTACT";
    private static final String UPDATE_CONTACT_EXTRA = "ar.com.raltarex.services.action.UPDATE_CONTACT_EXTRA";
    private static final String REGISTER_GCM = "ar.com.raltarex.services.action.REGISTER_GCM";
    private static final String UNREGISTER_GCM = "ar.com.raltarex.services.action.UNREGISTER_GCM";
    private static final String RETRY_ALL = "ar.com.raltarex.services.action.RETRY_ALL";

    /**
     * Extra keys carry local database row ids, not server objectIds. onHandleIntent reads all
     * three on every intent with a default of 0, so an action that does not set one simply gets 0.
     */
    private static final String EXTRA_USER_COMPANY_ID = "ar.com.raltarex.services.extra.USER_COMPANY_ID";
    private static final String EXTRA_CONTACT_ID = "ar.com.raltarex.services.extra.CONTACT_ID";
    private static final String EXTRA_COMPANY_ID = "ar.com.raltarex.services.extra.COMPANY_ID";

    /**
     * deleteContact loads both rows by these local ids before it does anything else, so both must
     * already exist in the database.
     */
    public static void startDeleteContact(Context context, long companyId, long contactId) {
        Intent intent = new Intent(context, ApiService.class);
        intent.setAction(DELETE_CONTACT);
        intent.putExtra(EXTRA_COMPANY_ID, companyId);
        intent.putExtra(EXTRA_CONTACT_ID, contactId);
        context.startService(intent);
    }

    /**
     * Carries no extras; subscribeContacts queries the database itself for the contacts to send.
     */
    public static void startSubscribeContacts(Context context) {
        Intent intent = new Intent(context, ApiService.class);
        intent.setAction(ACTION_SUBSCRIBE_CONTACTS);
        context.startService(intent);
    }

    /**
     * The row must already be saved locally, because createUserCompany loads it by this id and
     * uses it at once.
     */
    public static void startCreateUserCompany(Context context, long userCompanyId) {
        Intent intent = new Intent(context, ApiService.class);
        intent.setAction(CREATE_USER_COMPANY);
        intent.putExtra(EXTRA_USER_COMPANY_ID, userCompanyId);
        context.startService(intent);
    }

    /**
     * An update for a row still marked POST is turned into a create by updateUserCompany, so
     * callers need not check the row's state first.
     */
    public static void startUpdateUserCompany(Context context, long userCompanyId) {
        Intent intent = new Intent(context, ApiService.class);
        intent.setAction(UPDATE_USER_COMPANY);
        intent.putExtra(EXTRA_USER_COMPANY_ID, userCompanyId);
        context.startService(intent);
    }

    /**
     * The row is not removed here; deleteUserCompany marks it DELETE and leaves the local cleanup
     * to the success callback.
     */
    public static void startDeleteUserCompany(Context context, long userCompanyId) {
        Intent intent = new Intent(context, ApiService.class);
        intent.setAction(DELETE_USER_COMPANY);
        intent.putExtra(EXTRA_USER_COMPANY_ID, userCompanyId);
        context.startService(intent);
    }

    /**
     * Nothing is sent if the contact has no Extra row at the time the intent is handled.
     */
    public static void startUpdateContactExtra(Context context, long companyId, long contactId) {
        Intent intent = new Intent(context, ApiService.class);
        intent.setAction(UPDATE_CONTACT_EXTRA);
        intent.putExtra(EXTRA_COMPANY_ID, companyId);
        intent.putExtra(EXTRA_CONTACT_ID, contactId);
        context.startService(intent);
    }

    /**
     * Cheap to call repeatedly: registerGcm returns early when an id for the current app version
     * is already stored.
     */
    public static void startRegisterGcm(Context context) {
        Intent intent = new Intent(context, ApiService.class);
        intent.setAction(REGISTER_GCM);
        context.startService(intent);
    }

    /**
     * Does nothing when no GCM id is stored in preferences.
     */
    public static void startUnregisterGcm(Context context) {
        Intent intent = new Intent(context, ApiService.class);
        intent.setAction(UNREGISTER_GCM);
        context.startService(intent);
    }

    /**
     * Sets a repeating alarm that starts RETRY_ALL. The first trigger is the current elapsed time,
     * so the first run comes almost at once. ELAPSED_REALTIME does not wake a sleeping device, so
     * an alarm that falls due while asleep waits until the device wakes. isIntentScheduled skips
     * the registration when an equal PendingIntent already exists, so calling this again does not
     * restart the cycle.
     */
    public static void scheduleRetryAll(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (alarm != null) {
            Intent startService = retryAllIntent(context);
            if (!isIntentScheduled(context, startService)) {
                // Request code 0 and the intent built by retryAllIntent must match what
                // isIntentScheduled and cancelRetryAll use, or the lookup and the cancel would not
                // find this PendingIntent.
                PendingIntent pendingStartService = PendingIntent.getService(context, 0, startService, 0);
                alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime(),
                        AppUtils.minutesToMillis(20),
                        pendingStartService);
            }
        }
    }

    /**
     * Cancelling only the alarm would leave the PendingIntent alive, and isIntentScheduled would
     * keep reporting it as scheduled. Cancelling the PendingIntent too lets a later
     * scheduleRetryAll register the alarm again.
     */
    public static void cancelRetryAll(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (alarm != null) {
            Intent startService = retryAllIntent(context);
            PendingIntent pendingStartService = PendingIntent.getService(context, 0, startService, 0);
            alarm.cancel(pendingStartService);
            pendingStartService.cancel();
        }
    }

    /**
     * Same scheme as scheduleRetryAll, but for ACTION_REFRESH_BACKUP; 21600000L is the repeat
     * interval in milliseconds.
     */
    public static void scheduleBackupRefresh(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (alarm != null) {
            Intent startService = refreshBackupIntent(context);
            if (!isIntentScheduled(context, startService)) {
                PendingIntent pendingStartService = PendingIntent.getService(context, 0, startService, 0);
                alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime(),
                        21600000L,
                        pendingStartService);
            }
        }
    }

    /**
     * Mirrors cancelRetryAll for the backup-refresh alarm, so scheduleBackupRefresh can register
     * again afterwards.
     */
    public static void cancelBackupRefresh(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (alarm != null) {
            Intent startService = refreshBackupIntent(context);
            PendingIntent pendingStartService = PendingIntent.getService(context, 0, startService, 0);
            alarm.cancel(pendingStartService);
            pendingStartService.cancel();
        }
    }

    /**
     * Repeats once a day with AlarmManager.INTERVAL_DAY, first firing at the current elapsed time;
     * the same duplicate check applies.
     */
    public static void scheduleDailyAnalytics(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (alarm != null) {
            Intent startService = dailyAnalyticsIntent(context);
            if (!isIntentScheduled(context, startService)) {
                PendingIntent pendingStartService = PendingIntent.getService(context, 0, startService, 0);
                alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime(),
                        AlarmManager.INTERVAL_DAY,
                        pendingStartService);
            }
        }
    }

    /**
     * Mirrors cancelRetryAll for the analytics alarm.
     */
    public static void cancelDailyAnalytics(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (alarm != null) {
            Intent startService = dailyAnalyticsIntent(context);
            PendingIntent pendingStartService = PendingIntent.getService(context, 0, startService, 0);
            alarm.cancel(pendingStartService);
            pendingStartService.cancel();
        }
    }

    /**
     * The system creates the service through this no-argument constructor; the name passed up
     * labels the worker thread.
     */
    public ApiService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService runs this on a single worker thread, one intent at a time in arrival
        // order. Retrofit calls made with a Callback are asynchronous, so most handlers return
        // before the server answers, and the row state is written later in the callback.
        if (intent != null) {
            final DexApplication application = (DexApplication) getApplication();
            final String action = intent.getAction();
            long companyId = intent.getLongExtra(EXTRA_COMPANY_ID, 0);
            long userCompanyId = intent.getLongExtra(EXTRA_USER_COMPANY_ID, 0);
            long contactId = intent.getLongExtra(EXTRA_CONTACT_ID, 0);
            // A String switch throws on a null action, and every intent built in this class sets
            // one. An action that matches no case does nothing.
            switch (action) {
                case ACTION_SUBSCRIBE_CONTACTS:
                    subscribeContacts(application);
                    break;
                case DELETE_CONTACT:
                    deleteContact(application, companyId, contactId);
                    break;
                case CREATE_USER_COMPANY:
                    createUserCompany(application, userCompanyId);
                    break;
                case UPDATE_USER_COMPANY:
                    updateUserCompany(application, userCompanyId);
                    break;
                case DELETE_USER_COMPANY:
                    deleteUserCompany(application, userCompanyId);
                    break;
                case UPDATE_CONTACT_EXTRA:
                    updateContactExtra(application, companyId, contactId);
                    break;
                case RETRY_ALL:
                    retryAll(application);
                    break;
                case ACTION_REFRESH_BACKUP:
                    refreshBackup(application);
                    break;
                case ACTION_SEND_ANALYTICS:
                    sendAnalytics(application);
                    break;
                case REGISTER_GCM:
                    registerGcm(application);
                    break;
                case UNREGISTER_GCM:
                    unregisterGcm(application);
                    break;
            }
        }
    }

    /**
     * Uploads a locally created company as a JSON part plus optional cover and logo files. On
     * success it stores the server objectId and the remote image URLs and clears the sync mark. On
     * failure it marks the row POST so that retryAll sends it again.
     */
    private void createUserCompany(final DexApplication application, long rowId) {
        final UserCompany userCompany = application.getDatabase().getUserCompanyDao().load(rowId);
        Log.e(TAG, "Creating user company: " + userCompany.getTitle());
        TypedFile coverFile = null;
        String coverSource = userCompany.getContact().getCoverUrl();
        if (coverSource != null) {
            // Photos that come from the contacts provider are not uploaded, so the file part stays
            // null for them.
            if (coverSource.startsWith("content://com.android.contacts/contacts/")) {
                coverFile = null;
            } else if (coverSource.startsWith("file:///")) {
                // Upload the cropped image stored in the app's files directory
                String filename = coverSource.replace("file:///", "");
                int start = filename.lastIndexOf("crop");
                filename = filename.substring(start, filename.length());
                coverFile = new TypedFile("image/*", new File(application.getFilesDir(), filename));
            }
        }

        // Same selection as for the cover above, applied to the logo.
        TypedFile logoFile = null;
        String logoSource = userCompany.getContact().getLogoUrl();
        if (logoSource != null) {
            if (logoSource.startsWith("content://com.android.contacts/contacts/")) {
                logoFile = null;
            } else if (logoSource.startsWith("file:///")) {
                // Upload the cropped image stored in the app's files directory
                String filename = logoSource.replace("file:///", "");
                int start = filename.lastIndexOf("crop");
                filename = filename.substring(start, filename.length());
                logoFile = new TypedFile("image/*", new File(application.getFilesDir(), filename));
            }
        }

        Gson gson = AppUtils.createGson();
        // The row is converted through UserCompanyPojo and sent as a TypedString part next to the
        // two file parts.
        String json = gson.toJson(UserCompanyPojo.from(userCompany));
        TypedString userCompanyJson = new TypedString(json);

        // The call returns at once; the callbacks below capture userCompany and update that same
        // object when the response arrives.
        application.getApi().createUserCompany(userCompanyJson, coverFile, logoFile, new Callback<UserCompanyPojo>() {
            @Override
            public void success(UserCompanyPojo userCompanyPojo, Response response) {
                Log.e(TAG, "Create success");
                // Later update and delete calls address the server copy by this objectId, so it is
                // set before update() saves the row.
                userCompany.setSyncAction(UserCompany.SyncAction.NONE);
                userCompany.setObjectId(userCompanyPojo.getObjectId());

                String remoteCoverUrl = userCompanyPojo.getContact().getCoverUrl();
                String remoteLogoUrl = userCompanyPojo.getContact().getLogoUrl();
                if (userCompany.getBackupUrl() != null && userCompany.getBackupUrl().startsWith("file:///")) {
                    AppUtils.scheduleFileDelete(application, Uri.parse(userCompany.getBackupUrl()));
                }
                // An empty remote logo keeps the current logo URL. isEmpty is called directly, so
                // the response must carry a non-null logo URL.
                if (!remoteLogoUrl.isEmpty()) {
                    userCompany.setLogoUrl(remoteLogoUrl);
                }
                userCompany.update();

                Contact selfContact = userCompany.getContact();
                if (selfContact.getResolvedLogoUrl() != null && selfContact.getResolvedLogoUrl().startsWith("file:///")) {
                    AppUtils.scheduleFileDelete(application, Uri.parse(selfContact.getResolvedLogoUrl()));
                }
                if (selfContact.getResolvedCoverUrl() != null && selfContact.getResolvedCoverUrl().startsWith("file:///")) {
                    AppUtils.scheduleFileDelete(application, Uri.parse(selfContact.getResolvedCoverUrl()));
                }
                selfContact.setCoverUrl(remoteCoverUrl);
                if (!remoteLogoUrl.isEmpty()) {
                    selfContact.setLogoUrl(remoteLogoUrl);
                }
                selfContact.update();
            }

            @Override
            public void failure(RetrofitError error) {
                // Errors with no HTTP response, such as network failures, carry no status or
                // reason, which is why this branch exists.
                if (error.getResponse() != null) {
                    Log.e(TAG, "Create failed: (" + error.getResponse().getStatus() + ") " + error.getResponse().getReason() + ", " + error.toString());
                } else {
                    Log.e(TAG, "Create failed: (");
                }
                // POST is the state retryAll looks for to call createUserCompany again.
                userCompany.setSyncAction(UserCompany.SyncAction.POST);
                userCompany.update();
            }
        });
    }

    /**
     * Same flow as createUserCompany, but through the update endpoint addressed by objectId. A row
     * still marked POST goes to createUserCompany instead, because only a successful create stores
     * the objectId this call needs.
     */
    private void updateUserCompany(final DexApplication application, final long rowId) {
        final UserCompany userCompany = application.getDatabase().getUserCompanyDao().load(rowId);
        Log.e(TAG, "Updating user company: " + userCompany.getTitle());
        UserCompany.SyncAction syncAction = userCompany.getSyncAction();
        if (syncAction.equals(UserCompany.SyncAction.POST)) {
            createUserCompany(application, rowId);
            return;
        }

        // Same image selection as in createUserCompany: provider images are skipped and "crop"
        // files come from getFilesDir().
        TypedFile coverFile = null;
        String coverSource = userCompany.getContact().getCoverUrl();
        if (coverSource != null) {
            if (coverSource.startsWith("content://com.android.contacts/contacts/")) {
                coverFile = null;
            } else if (coverSource.startsWith("file:///")) {
                // Upload the cropped image stored in the app's files directory
                String filename = coverSource.replace("file:///", "");
                int start = filename.lastIndexOf("crop");
                filename = filename.substring(start, filename.length());
                coverFile = new TypedFile("image/*", new File(application.getFilesDir(), filename));
            }
        }

        TypedFile logoFile = null;
        String logoSource = userCompany.getContact().getLogoUrl();
        if (logoSource != null) {
            if (logoSource.startsWith("content://com.android.contacts/contacts/")) {
                logoFile = null;
            } else if (logoSource.startsWith("file:///")) {
                // Upload the cropped image stored in the app's files directory
                String filename = logoSource.replace("file:///", "");
                int start = filename.lastIndexOf("crop");
                filename = filename.substring(start, filename.length());
                logoFile = new TypedFile("image/*", new File(application.getFilesDir(), filename));
            }
        }

        Gson gson = AppUtils.createGson();
        String json = gson.toJson(UserCompanyPojo.from(userCompany));
        final TypedString userCompanyJson = new TypedString(json);

        application.getApi().updateUserCompany(userCompany.getObjectId(), userCompanyJson, coverFile, logoFile, new Callback<UserCompanyPojo>() {
            @Override
            public void success(UserCompanyPojo userCompanyPojo, Response response) {
                Log.e(TAG, "Update success");
                // Unlike create, the objectId already stored on the row is kept.
                userCompany.setSyncAction(UserCompany.SyncAction.NONE);

                String remoteCoverUrl = userCompanyPojo.getContact().getCoverUrl();
                String remoteLogoUrl = userCompanyPojo.getContact().getLogoUrl();
                if (userCompany.getBackupUrl() != null && userCompany.getBackupUrl().startsWith("file:///")) {
                    AppUtils.scheduleFileDelete(application, Uri.parse(userCompany.getBackupUrl()));
                }
                if (!remoteLogoUrl.isEmpty()) {
                    userCompany.setLogoUrl(remoteLogoUrl);
                }
                userCompany.update();


                Contact selfContact = userCompany.getContact();
                if (selfContact.getResolvedLogoUrl() != null && selfContact.getResolvedLogoUrl().startsWith("file:///")) {
                    AppUtils.scheduleFileDelete(application, Uri.parse(selfContact.getResolvedLogoUrl()));
                }
                if (selfContact.getResolvedCoverUrl() != null && selfContact.getResolvedCoverUrl().startsWith("file:///")) {
                    AppUtils.scheduleFileDelete(application, Uri.parse(selfContact.getResolvedCoverUrl()));
                }
                selfContact.setCoverUrl(remoteCoverUrl);
                if (!remoteLogoUrl.isEmpty()) {
                    selfContact.setLogoUrl(remoteLogoUrl);
                }
                selfContact.update();
            }

            @Override
            public void failure(RetrofitError error) {
                if (error.getResponse() != null) {
                    Log.e(TAG, "Update failed: (" + error.getResponse().getStatus() + ") " + error.getResponse().getReason() + ", " + error.toString());
                } else {
                    Log.e(TAG, "Update failed: (");
                }
                // PUT records on the row that the update did not reach the server.
                userCompany.setSyncAction(UserCompany.SyncAction.PUT);
                userCompany.update();
            }
        });
    }

    /**
     * Marks the row DELETE and saves it before calling the API. The mark therefore survives a
     * failed call or a killed process, and retryAll can send the delete again. Local files are
     * removed only on success, through deleteLocalFiles; the failure branch just logs.
     */
    private void deleteUserCompany(final DexApplication application, long rowId) {
        final UserCompany userCompany = application.getDatabase().getUserCompanyDao().load(rowId);
        Log.e(TAG, "Deleting user company: " + userCompany.getTitle());
        userCompany.setSyncAction(UserCompany.SyncAction.DELETE);
        userCompany.update();

        application.getApi().deleteUserCompany(userCompany.getObjectId(), new Callback<com.squareup.okhttp.Response>() {
            @Override
            public void success(com.squareup.okhttp.Response body, Response response) {
                Log.e(TAG, "Delete success");
                userCompany.deleteLocalFiles(application, true);
            }

            @Override
            public void failure(RetrofitError error) {
                if (error.getResponse() != null) {
                    Log.e(TAG, "Delete failed: (" + error.getResponse().getStatus() + ") " + error.getResponse().getReason() + ", " + error.toString());
                } else {
                    Log.e(TAG, "Delete failed");
                }
            }
        });
    }

    /**
     * Sends one request covering every pending contact, grouped by company objectId. On success,
     * contacts that were pending POST are marked NONE and saved.
     */
    private void subscribeContacts(final DexApplication application) {
        /**
         * First get the contacts to subscribe
         */
        final List<Contact> contacts = AppQueries.listContactsToSubscribe(application.getDatabase());

        /**
         * Move them to the Pojo structure to send to the API
         */
        Map<String, Set<String>> request = new HashMap<>();
        // Groups contact objectIds by company objectId, and the Set drops repeated ids. Example:
        // contacts a and b of company X and contact c of company Y give {X: {a, b}, Y: {c}}, which
        // becomes two SubscriptionPojo entries.
        for (Contact contact : contacts) {
            // A fresh set is made on each pass but replaced by the existing one when the company
            // is already a key. The put then stores the same set back under its key.
            Set<String> contactIds = new HashSet<>();
            if (request.containsKey(contact.getCompany().getObjectId())) {
                contactIds = request.get(contact.getCompany().getObjectId());
            }
            contactIds.add(contact.getObjectId());
            request.put(contact.getCompany().getObjectId(), contactIds);
        }

        List<SubscriptionPojo> subscriptionPojos = new ArrayList<>();
        // HashMap iteration order is not specified, so the order of entries in the request can
        // vary. An empty contact list still sends an empty list.
        for (Map.Entry<String, Set<String>> entry : request.entrySet()) {
            SubscriptionPojo subscriptionPojo = new SubscriptionPojo(entry.getKey());
            List<String> contactIds = new ArrayList<>();
            contactIds.addAll(entry.getValue());
            subscriptionPojo.setContactIds(contactIds);

            subscriptionPojos.add(subscriptionPojo);
        }

        /**
         * Then update the contacts
         */
        application.getApi().updateContactSubscriptions(subscriptionPojos, new Callback<com.squareup.okhttp.Response>() {
            @Override
            public void success(com.squareup.okhttp.Response body, Response response) {
                // Only contacts pending POST are cleared; contacts with any other pending action
                // keep it.
                for (Contact contact : contacts) {
                    if (contact.getPendingAction() == Contact.ApiAction.POST) {
                        contact.setPendingAction(Contact.ApiAction.NONE);
                        contact.update();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (error.getResponse() != null) {
                    Log.e(TAG, "Subscription failed: (" + error.getResponse().getStatus() + ") " + error.getResponse().getReason() + ", " + error.toString());
                } else {
                    Log.e(TAG, "Subscription failed");
                }
            }
        });
    }

    /**
     * Posts a contact's extra data under its company's and contact's objectIds. It sets PostMode
     * NONE on success and POST on failure, so a failed send is picked up again by retryAll. Both
     * rows are loaded by local id, and a contact with no Extra sends nothing.
     */
    private void updateContactExtra(DexApplication application, long companyId, long localId) {
        final Company company = application.getDatabase().getCompanyDao().load(companyId);
        final Contact contact = application.getDatabase().getContactDao().load(localId);

        final Extra extra = contact.getExtra();
        if (extra == null) {
            return;
        }

        Log.e(TAG, "Updating extras for contact: " + contact.getName());
        ExtraPojo pojo = ExtraPojo.from(contact.getExtra());
        application.getApi().createContactExtras(company.getObjectId(), contact.getObjectId(), pojo, new Callback<com.squareup.okhttp.Response>() {
            @Override
            public void success(com.squareup.okhttp.Response body, Response response) {
                Log.e(TAG, "Extras update success");
                // The callbacks change the Extra object captured before the request, not a freshly
                // loaded one.
                extra.setPostMode(Extra.PostMode.NONE);
                extra.update();
            }

            @Override
            public void failure(RetrofitError error) {
                if (error.getResponse() != null) {
                    Log.e(TAG, "Extras update failed: (" + error.getResponse().getStatus() + ") " + error.getResponse().getReason() + ", " + error.toString());
                } else {
                    Log.e(TAG, "Extras update failed");
                }
                extra.setPostMode(Extra.PostMode.POST);
                extra.update();
            }
        });
    }

    private void deleteContact(final DexApplication application, long companyId, long contactId) {
        final Company company = application.getDatabase().getCompanyDao().load(companyId);
        final Contact contact = application.getDatabase().getContactDao().load(contactId);

        Log.e(TAG, "Deleting contact subscription for contact: " + contact.getName());
        // A contact still pending POST has not had its subscription confirmed by the server. It is
        // removed locally only, and no request is made.
        if (contact.getPendingAction().equals(Contact.ApiAction.POST)) {
            // When the company would be left with no other contact, the whole company is removed
            // with its children instead of only unlinking the contact.
            if (company.getContacts().size() == 1) {
                company.deleteCascade(true);
            } else {
                contact.clearAllRelations(true);
            }
            return;
        }

        // The DELETE mark is saved before the request, so if the call fails the contact stays
        // flagged in the database.
        contact.setPendingAction(Contact.ApiAction.DELETE);
        contact.update();
        company.resetContacts();

        application.getApi().deleteContact(company.getObjectId(), contact.getObjectId(), new Callback<com.squareup.okhttp.Response>() {
            @Override
            public void success(com.squareup.okhttp.Response body, Response response) {
                Log.e(TAG, "Delete success");
                // The count is read when the response arrives; a count of 1 is taken to mean this
                // contact is the company's last one.
                if (company.getContacts().size() == 1) {
                    company.deleteCascade(true);
                } else {
                    contact.clearAllRelations(true);
                    company.resetContacts();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Nothing is rolled back here; the contact keeps the DELETE mark set before the
                // request.
                if (error.getResponse() != null) {
                    Log.e(TAG, "Delete failed, gonna delete on retryAll: (" + error.getResponse().getStatus() + ") " + error.getResponse().getReason() + ", " + error.toString());
                } else {
                    Log.e(TAG, "Delete failed, gonna delete on retryAll");
                }
            }
        });
    }

    /**
     * Does nothing when offline. Otherwise it resubscribes pending contacts, resends extras for
     * each contact returned by listContactsWithExtras, and replays POST or DELETE for pending user
     * companies. Each call only starts an asynchronous request, so their results can arrive in any
     * order.
     */
    private void retryAll(DexApplication application) {
        if (!AppUtils.isNetworkConnected(application)) {
            Log.e(TAG, "Could not retry all actions because internet was not available");
            return;
        }

        Log.e(TAG, "Retrying every failed post/update/create to the API");
        subscribeContacts(application);
        for (Contact contact : AppQueries.listContactsWithExtras(application.getDatabase())) {
            // The company is passed by its database id, matching the load by local id in
            // updateContactExtra.
            updateContactExtra(application, contact.getCompany().getDbId(), contact.getLocalId());
        }
        for (UserCompany userCompany : AppQueries.listPendingUserCompanies(application.getDatabase())) {
            switch (userCompany.getSyncAction()) {
                case POST:
                    createUserCompany(application, userCompany.getRowId());
                    break;
                case DELETE:
                    deleteUserCompany(application, userCompany.getRowId());
                    break;
                // Every other sync action is left as it is by this pass.
                default:
                    break;
            }
        }
    }

    /**
     * Two guards come before the download: a network connection, and zero pending actions from
     * countPendingActions. The server copy is therefore applied only when nothing local is still
     * waiting to be sent.
     */
    private void refreshBackup(final DexApplication application) {
        if (!AppUtils.isNetworkConnected(application)) {
            Log.e(TAG, "Could not refresh the backup because internet was not available");
            return;
        }

        long actionCount = AppQueries.countPendingActions(application.getDatabase());
        if (actionCount > 0) {
            Log.e(TAG, "Could not refresh the backup because there were pending API actions");
            return;
        }

        Log.e(TAG, "Refreshing the local data with the backup from the API");
        application.getApi().getUserBackup(new Callback<UserPojo>() {
            @Override
            public void success(UserPojo userPojo, Response response) {
                // The downloaded companies go to SearchActivity.syncCompanies, which applies them
                // to the local data.
                SearchActivity.syncCompanies(application, userPojo.getCompanies());
                Log.e(TAG, "Backup up to date!");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Failed to refresh the backup from the API");
            }
        });
    }

    /**
     * The three counts come back as long values and are narrowed to int, so a count above
     * Integer.MAX_VALUE would wrap around.
     */
    private void sendAnalytics(final DexApplication application) {
        int activeServices = (int) AppQueries.countActiveServices(application.getDatabase());
        int publicContacts = (int) AppQueries.countPublicContacts(application.getDatabase());
        int localContacts = (int) AppQueries.countUserContacts(application.getDatabase());

        Log.e(TAG, "Sending daily analytics event. Services: " + activeServices + ", PublicContacts: " + publicContacts + ", UserContacts: " + localContacts);
        AnalyticsTracker.getInstance(application).trackDailySubscriptions(activeServices, publicContacts, localContacts);
    }

    /**
     * Registers the device with GCM and posts the id to the API. The id and version code are
     * stored only after the API confirms, so a failure at either step leaves preferences unchanged
     * and the next call tries again.
     */
    private void registerGcm(final DexApplication application) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        String storedId = prefs.getString(getString(R.string.pref_gcm_id), "");
        // The Integer.MIN_VALUE default makes a missing entry unlike a normal version code, so a
        // first run goes on to register.
        int registeredVersion = prefs.getInt(getString(R.string.pref_app_version), Integer.MIN_VALUE);
        int appVersion = AppUtils.getVersionCode(application);

        // Nothing is done if an id is already stored and the stored version equals the current one.
        if (!storedId.isEmpty() && registeredVersion == appVersion) {
            return;
        }

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(application);
        final String registrationId;
        try {
            // register is a blocking call; it runs here on the IntentService worker thread rather
            // than the main thread.
            registrationId = gcm.register("YOUR_GCM_SENDER_ID");
            Log.e(TAG, "Device registered on GCM");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to register on GCM. Will try later..");
            ioe.printStackTrace();
            return;
        }

        final GcmRegistrationPojo gcmPojo = new GcmRegistrationPojo();
        gcmPojo.setGcmId(registrationId);
        application.getApi().subscribeGCM(gcmPojo, new Callback<com.squareup.okhttp.Response>() {
            @Override
            public void success(com.squareup.okhttp.Response body, Response response) {
                Log.e(TAG, "GCMId posted to the API.");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
                SharedPreferences.Editor editor = prefs.edit();
                // Storing both the id and the current version is what lets the early return above
                // skip later calls until the version code changes.
                editor.putString(getString(R.string.pref_gcm_id), registrationId);
                editor.putInt(getString(R.string.pref_app_version), AppUtils.getVersionCode(application));
                editor.apply();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Failed to post GCMId to the API");
            }
        });
    }

    /**
     * Acts only when an id is stored. On success it clears the id to an empty string, which also
     * makes the next registerGcm register again; the stored version is left as it is. On failure
     * nothing changes.
     */
    private void unregisterGcm(final DexApplication application) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        String storedId = prefs.getString(getString(R.string.pref_gcm_id), "");

        if (storedId.isEmpty()) {
            return;
        }

        application.getApi().unsubscribeGCM(new Callback<com.squareup.okhttp.Response>() {
            @Override
            public void success(com.squareup.okhttp.Response body, Response response) {
                Log.e(TAG, "GCMId deleted from the API.");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.pref_gcm_id), "");
                editor.apply();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Failed to delete GCMId from the API");
            }
        });
    }


    /**
     * STATIC INTENT METHODS
     */

    private static Intent retryAllIntent(Context context) {
        // Each builder returns an intent with the same component and action on every call. This is
        // what lets isIntentScheduled and the cancel methods match the PendingIntent registered by
        // the schedule methods.
        Intent startService = new Intent(context, ApiService.class);
        startService.setClass(context, ApiService.class);
        startService.setAction(RETRY_ALL);
        return startService;
    }

    /**
     * Builds the ACTION_REFRESH_BACKUP intent shared by scheduleBackupRefresh, cancelBackupRefresh
     * and isIntentScheduled.
     */
    private static Intent refreshBackupIntent(Context context) {
        Intent startService = new Intent(context, ApiService.class);
        startService.setClass(context, ApiService.class);
        startService.setAction(ACTION_REFRESH_BACKUP);
        return startService;
    }

    /**
     * Builds the ACTION_SEND_ANALYTICS intent shared by the daily analytics schedule and cancel
     * methods.
     */
    private static Intent dailyAnalyticsIntent(Context context) {
        Intent startService = new Intent(context, ApiService.class);
        startService.setClass(context, ApiService.class);
        startService.setAction(ACTION_SEND_ANALYTICS);
        return startService;
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result means
     * an equal PendingIntent already exists (normally from an earlier schedule call). The cancel
     * methods cancel the PendingIntent along with the alarm, so a later schedule call finds none.
     */
    private static boolean isIntentScheduled(Context context, Intent startService) {
        // The match uses request code 0 and the intent's action and component; extras are not
        // compared, so two intents differing only in extras would count as the same.
        PendingIntent pendingStartService = PendingIntent.getService(context, 0, startService, PendingIntent.FLAG_NO_CREATE);
        boolean alarmUp = (pendingStartService != null);
        Log.e(TAG, "Previous exists? " + alarmUp);
        return alarmUp;
    }

}
