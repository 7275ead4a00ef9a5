package ar.com.raltarex.services;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.recyclerview.R;

import ar.com.raltarex.AndroidHost;
import ar.com.raltarex.AppTestCase;
import ar.com.raltarex.backend.BackendServer;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.Extra;
import ar.com.raltarex.db.UserCompany;
import ar.com.raltarex.errors.DexException;
import ar.com.raltarex.errors.DexIoException;
import ar.com.raltarex.errors.DexSecurityException;
import ar.com.raltarex.net.pojo.SubscriptionPojo;
import ar.com.raltarex.net.pojo.UserPojo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync jobs of ApiService, each started as the app starts it (its starter, or its alarm),
 * against the backend stand-in, reading back what the server stored; then the error paths of the
 * app's DexAPI that the jobs rest on. Every test signs in a user of its own.
 */
public class ApiServiceTest extends AppTestCase {

    private static final byte[] CROP = {1, 2, 3, 4, 5};

    private BackendServer server;
    private String token;

    @Before
    public void pointTheAppAtTheServer() throws Exception {
        server = AndroidHost.backend();
    }

    // ----- one test per sync job

    @Test
    public void createUserCompanyUploadsTheOwnContactAndKeepsTheServerIdsAndLogo() throws Exception {
        signIn();
        UserCompany userCompany = ownContact("crop1.jpg");

        ApiService.startCreateUserCompany(app, userCompany.getRowId());
        await(() -> userCompany.getObjectId() != null);

        JsonObject stored = userEntities().get(0).getAsJsonObject();
        String logo = stored.getAsJsonArray("contacts").get(0).getAsJsonObject().get("logo_url").getAsString();
        assertEquals(stored.get("object_id").getAsString(), userCompany.getObjectId());
        assertEquals("Plomero", stored.get("name").getAsString());
        assertEquals(UserCompany.SyncAction.NONE, userCompany.getSyncAction());
        assertEquals(logo, userCompany.getLogoUrl());
        assertEquals(logo, userCompany.getContact().getLogoUrl());
        assertArrayEquals(CROP, download(logo));
    }

    @Test
    public void updateUserCompanySendsTheEditedContactAndItsNewLogo() throws Exception {
        signIn();
        UserCompany userCompany = createdOwnContact();
        String firstLogo = userCompany.getLogoUrl();

        // as the contact screen saves an edit: the contact's name and logo, the company's logo
        Contact contact = userCompany.getContact();
        contact.setName("Plomero Juan");
        contact.setLogoUrl(crop("crop2.jpg"));
        contact.update();
        userCompany.setLogoUrl(contact.getLogoUrl());
        userCompany.update();
        ApiService.startUpdateUserCompany(app, userCompany.getRowId());
        await(() -> !userCompany.getLogoUrl().startsWith("file:"));

        JsonObject stored = userEntities().get(0).getAsJsonObject().getAsJsonArray("contacts").get(0).getAsJsonObject();
        assertEquals("Plomero Juan", stored.get("name").getAsString());
        assertEquals(stored.get("logo_url").getAsString(), userCompany.getLogoUrl());
        assertEquals(userCompany.getLogoUrl(), contact.getLogoUrl());
        assertNotEquals(firstLogo, userCompany.getLogoUrl());
        assertArrayEquals(CROP, download(contact.getLogoUrl()));
    }

    @Test
    public void deleteUserCompanyRemovesItOnTheServerAndHere() throws Exception {
        signIn();
        UserCompany userCompany = createdOwnContact();
        long rowId = userCompany.getRowId();
        long contactId = userCompany.getContact().getLocalId();

        ApiService.startDeleteUserCompany(app, rowId);
        await(() -> app.getDatabase().getUserCompanyDao().load(rowId) == null);

        assertEquals(0, userEntities().size());
        assertNull(app.getDatabase().getContactDao().load(contactId));
    }

    @Test
    public void updateContactExtraStoresTheUsersNotesOnTheServer() throws Exception {
        signIn();
        Company company = company("ent-luz", Contact.ApiAction.NONE, "con-luz-clientes");
        follow("ent-luz", "con-luz-clientes");
        Contact contact = company.getContacts().get(0);
        Extra extra = extra(contact, "Cliente 4471");

        ApiService.startUpdateContactExtra(app, company.getDbId(), contact.getLocalId());
        await(() -> extra.getPendingAPIAction() == Extra.PostMode.NONE.ordinal());

        JsonObject sent = followedContacts("ent-luz").get(0).getAsJsonObject().getAsJsonObject("extra");
        assertEquals("Cliente 4471", sent.get("notes").getAsString());
        assertEquals("N-88", sent.get("ref_number").getAsString());
    }

    @Test
    public void deleteCompanyContactUnfollowsItAndKeepsTheCompanyWithItsOtherContact() throws Exception {
        signIn();
        Company company = company("ent-luz", Contact.ApiAction.NONE, "con-luz-clientes", "con-luz-obras");
        follow("ent-luz", "con-luz-clientes", "con-luz-obras");
        long goneId = AppQueries.findContactByObjectId(app.getDatabase(), "con-luz-clientes").getLocalId();

        ApiService.startDeleteContact(app, company.getDbId(), goneId);
        await(() -> app.getDatabase().getContactDao().load(goneId) == null);

        JsonArray followed = followedContacts("ent-luz");
        assertEquals(1, followed.size());
        assertEquals("con-luz-obras", followed.get(0).getAsJsonObject().get("object_id").getAsString());
        assertNotNull(app.getDatabase().getCompanyDao().load(company.getDbId()));
    }

    @Test
    public void subscribeContactsSendsThemGroupedByCompanyAndMarksThemSynced() throws Exception {
        signIn();
        Company company = company("ent-aguas", Contact.ApiAction.POST, "con-aguas-reclamos", "con-aguas-comercial");

        ApiService.startSubscribeContacts(app);
        await(() -> pendingActions(company).equals(Arrays.asList(Contact.ApiAction.NONE, Contact.ApiAction.NONE)));

        assertEquals(1, server.backup(token).getAsJsonArray("entities").size());
        assertEquals(2, followedContacts("ent-aguas").size());
    }

    @Test
    public void registerAndUnregisterForPushStoreAndDropTheIdOnBothSides() throws Exception {
        signIn();

        ApiService.startRegisterGcm(app);
        await(() -> !gcmId().isEmpty());
        assertEquals(gcmId(), server.gcmId(token));

        ApiService.startUnregisterGcm(app);
        await(() -> gcmId().isEmpty());
        assertNull(server.gcmId(token));

        // alerts turned on again register again under the same app version
        ApiService.startRegisterGcm(app);
        await(() -> !gcmId().isEmpty());
        assertEquals(gcmId(), server.gcmId(token));
    }

    @Test
    public void retryAllAlarmSendsEveryPendingActionAndLogoutCancelsIt() throws Exception {
        signIn();
        Company company = company("ent-gas", Contact.ApiAction.POST, "con-gas-escapes");
        Contact contact = company.getContacts().get(0);
        Extra extra = extra(contact, "Medidor 12");
        UserCompany userCompany = ownContact("crop3.jpg");
        userCompany.setSyncAction(UserCompany.SyncAction.POST);
        userCompany.update();

        ApiService.scheduleRetryAll(app);
        fireAlarm();
        await(() -> contact.getPendingAction() == Contact.ApiAction.NONE
                && extra.getPendingAPIAction() == Extra.PostMode.NONE.ordinal()
                && userCompany.getSyncAction() == UserCompany.SyncAction.NONE);

        assertEquals("Medidor 12", followedContacts("ent-gas").get(0).getAsJsonObject()
                .getAsJsonObject("extra").get("notes").getAsString());
        assertEquals(userCompany.getObjectId(), userEntities().get(0).getAsJsonObject().get("object_id").getAsString());
        ApiService.cancelRetryAll(app);
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void refreshBackupAlarmStoresTheCompaniesTheServerHasForTheUser() throws Exception {
        signIn();
        follow("ent-banco", "con-banco-tarjetas");

        ApiService.scheduleBackupRefresh(app);
        fireAlarm();
        await(() -> AppQueries.findCompanyByObjectId(app.getDatabase(), "ent-banco") != null);

        Company company = AppQueries.findCompanyByObjectId(app.getDatabase(), "ent-banco");
        assertEquals(1, company.getContacts().size());
        assertEquals("con-banco-tarjetas", company.getContacts().get(0).getObjectId());
    }

    // ----- rules and error paths

    @Test
    public void deletingANeverSentContactDropsItAndItsLastCompanyHereOnly() throws Exception {
        signIn();
        Company company = company("ent-taxi", Contact.ApiAction.POST, "con-taxi-central");

        ApiService.startDeleteContact(app, company.getDbId(), company.getContacts().get(0).getLocalId());
        AndroidHost.settle();

        assertNull(app.getDatabase().getCompanyDao().load(company.getDbId()));
        assertNull(AppQueries.findContactByObjectId(app.getDatabase(), "con-taxi-central"));
    }

    @Test
    public void refreshBackupWaitsWhileActionsArePending() throws Exception {
        signIn();
        follow("ent-banco", "con-banco-tarjetas");
        UserCompany userCompany = ownContact("crop4.jpg");
        userCompany.setSyncAction(UserCompany.SyncAction.POST);
        userCompany.update();

        ApiService.scheduleBackupRefresh(app);
        fireAlarm();

        assertNull(AppQueries.findCompanyByObjectId(app.getDatabase(), "ent-banco"));
    }

    @Test
    public void unknownTokenIsRefusedWith401AndEndsTheSession() throws Exception {
        prefs().edit().putString(app.getString(R.string.pref_user_token), "no-such-token").apply();
        Object[] result = new Object[1];

        app.getApi().getUserBackup(into(result));
        await(() -> result[0] != null);

        assertTrue(((RetrofitError) result[0]).getCause() instanceof DexSecurityException);
        assertNotNull(EventBus.getDefault().getStickyEvent(UserPojo.class));
    }

    @Test
    public void withoutNetworkNothingIsSentAndTheCreateStaysPending() throws Exception {
        signIn();
        UserCompany userCompany = ownContact("crop5.jpg");
        for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        Object[] result = new Object[1];

        app.getApi().listNotifications(into(result));
        ApiService.startCreateUserCompany(app, userCompany.getRowId());
        await(() -> result[0] != null && userCompany.getSyncAction() == UserCompany.SyncAction.POST);

        assertTrue(((RetrofitError) result[0]).getCause() instanceof DexIoException);
        assertEquals(0, userEntities().size());
    }

    @Test
    public void unknownCompanyCodeIsA404DexException() throws Exception {
        Object[] result = new Object[1];

        app.getApi().searchCompanyByCode("Z9Z9Z9", into(result));
        await(() -> result[0] != null);

        assertTrue(((RetrofitError) result[0]).getCause() instanceof DexException);
    }

    // ----- helpers

    /** Registers a new user the way the login screen does and stores the token it gets. */
    private void signIn() throws Exception {
        UserPojo user = new UserPojo();
        user.setEmail(UUID.randomUUID() + "@mail.example");
        user.setUserId("1001");
        user.setSecret(user.getEmail());
        Object[] result = new Object[1];
        app.getApi().createUser(user, into(result));
        await(() -> result[0] != null);
        token = ((UserPojo) result[0]).getAuthToken();
        prefs().edit().putString(app.getString(R.string.pref_user_token), token).apply();
    }

    /** Makes the server follow these contacts, as an earlier subscription would have. */
    private void follow(String entityId, String... contactIds) throws Exception {
        SubscriptionPojo subscription = new SubscriptionPojo(entityId);
        subscription.setContactIds(Arrays.asList(contactIds));
        Object[] result = new Object[1];
        app.getApi().updateContactSubscriptions(Collections.singletonList(subscription), into(result));
        await(() -> result[0] instanceof Response);
    }

    private Company company(String objectId, Contact.ApiAction action, String... contactIds) {
        Company company = new Company();
        company.setObjectId(objectId);
        company.setName(objectId);
        company.setUpdatedAt(new Date());
        app.getDatabase().insert(company);
        for (String contactId : contactIds) {
            Contact contact = new Contact();
            contact.setObjectId(contactId);
            contact.setName(contactId);
            contact.setUpdatedAt(new Date());
            contact.setPendingAction(action);
            contact.setCompany(company);
            app.getDatabase().insert(contact);
        }
        company.resetContacts();
        return company;
    }

    private Extra extra(Contact contact, String notes) {
        Extra extra = new Extra();
        extra.setNotes(notes);
        extra.setRefNumber("N-88");
        extra.setUpdatedAt(new Date());
        extra.setPostMode(Extra.PostMode.POST);
        app.getDatabase().insert(extra);
        contact.setExtra(extra);
        contact.update();
        return extra;
    }

    /** A contact of the user's own, stored as the contact form stores it, with a cropped logo. */
    private UserCompany ownContact(String cropName) throws Exception {
        Contact contact = new Contact();
        contact.setPendingAction(Contact.ApiAction.NONE);
        contact.setName("Plomero");
        contact.setLogoUrl(crop(cropName));
        contact.setUpdatedAt(new Date());
        app.getDatabase().insertOrReplace(contact);
        UserCompany userCompany = new UserCompany();
        userCompany.setSyncAction(UserCompany.SyncAction.NONE);
        userCompany.setName("Plomero");
        userCompany.setLogoUrl(contact.getLogoUrl());
        userCompany.setUpdatedAt(new Date());
        userCompany.setColor("#ff5891f6");
        userCompany.setContact(contact);
        app.getDatabase().insertOrReplace(userCompany);
        contact.setUserCompany(userCompany);
        contact.update();
        return userCompany;
    }

    private UserCompany createdOwnContact() throws Exception {
        UserCompany userCompany = ownContact("crop1.jpg");
        ApiService.startCreateUserCompany(app, userCompany.getRowId());
        await(() -> userCompany.getObjectId() != null);
        return userCompany;
    }

    private String crop(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(CROP);
        }
        return "file://" + file.getPath();
    }

    /** Fires the alarm the app scheduled, which starts the service, and lets the app settle. */
    private void fireAlarm() {
        shadowOf(alarmManager()).fireAlarm(shadowOf(alarmManager()).peekNextScheduledAlarm());
        AndroidHost.settle();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** Lets the app settle until the condition holds: an HTTP answer can come after a quiet spell. */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        do {
            AndroidHost.settle();
        } while (!done.call() && System.currentTimeMillis() < end);
        assertTrue("timed out", done.call());
    }

    /** A callback that keeps the answer (the response when there is no body) or the error. */
    private static <T> Callback<T> into(final Object[] result) {
        return new Callback<T>() {
            @Override
            public void success(T answer, Response response) {
                result[0] = answer != null ? answer : response;
            }

            @Override
            public void failure(RetrofitError error) {
                result[0] = error;
            }
        };
    }

    private List<Contact.ApiAction> pendingActions(Company company) {
        List<Contact.ApiAction> actions = new ArrayList<>();
        for (Contact contact : company.getContacts()) {
            actions.add(contact.getPendingAction());
        }
        return actions;
    }

    private JsonArray userEntities() {
        return server.backup(token).getAsJsonArray("user_entities");
    }

    private JsonArray followedContacts(String entityId) {
        for (JsonElement entity : server.backup(token).getAsJsonArray("entities")) {
            if (entity.getAsJsonObject().get("object_id").getAsString().equals(entityId)) {
                return entity.getAsJsonObject().getAsJsonArray("contacts");
            }
        }
        return new JsonArray();
    }

    private String gcmId() {
        return prefs().getString(app.getString(R.string.pref_gcm_id), "");
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private byte[] download(String path) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new URL(server.url() + "/" + path).openStream()) {
            for (int b; (b = in.read()) >= 0; ) {
                bytes.write(b);
            }
        }
        return bytes.toByteArray();
    }
}
