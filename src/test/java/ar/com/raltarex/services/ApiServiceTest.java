/*
 * Starts ApiService branches the way the app starts them (static starters, or scheduled alarms
 * fired through AndroidHost) and checks what they leave behind. State is seeded two ways. The
 * helpers company() and ownContact() insert rows straight into the app database. signIn() and
 * follow() set up the server side through app.getApi(), waiting for each Retrofit answer with
 * await() and into(). Each test then settles the app and reads analytics log lines or database
 * rows.
 */
package ar.com.raltarex.services;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.recyclerview.R;

import ar.com.raltarex.AndroidHost;
import ar.com.raltarex.AppTestCase;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.UserCompany;
import ar.com.raltarex.net.pojo.SubscriptionPojo;
import ar.com.raltarex.net.pojo.UserPojo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The branches of ApiService that no job test reaches, each started as the app starts it (its
 * starter, or its alarm), against the backend stand-in: the daily analytics alarm, the delete of a
 * contact never sent, and the backup refresh that waits while actions are pending.
 */
public class ApiServiceTest extends AppTestCase {

    @Before
    public void pointTheAppAtTheServer() throws Exception {
        AndroidHost.backend();
    }

    @Test
    public void dailyAnalyticsAlarmSendsTheCountsOfSubscriptionsAndContacts() throws Exception {
        // Two public contacts and one own contact with no subscriptions give the three counts
        // checked below: 0 services, 2 public contacts, 1 user contact.
        company("ent-luz", Contact.ApiAction.NONE, "con-luz-clientes", "con-luz-obras");
        ownContact();

        ApiService.scheduleDailyAnalytics(app);
        AndroidHost.fireAlarm("ACTION_SEND_ANALYTICS");

        // The counts are read from ShadowLog lines under the GoogleAnalytics tag. They are
        // expected in exactly this order: services, public contacts, user contacts.
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            hits.add(item.msg);
        }
        assertEquals(3, hits.size());
        assertTrue(hits.get(0).contains("Services: 0"));
        assertTrue(hits.get(1).contains("Public contacts: 2"));
        assertTrue(hits.get(2).contains("User contacts: 1"));
    }

    @Test
    public void deletingANeverSentContactDropsItAndItsLastCompanyHereOnly() throws Exception {
        // Sign in first, so the service has a user token.
        signIn();
        // The contact is still pending POST, so the server has never been told of it.
        Company company = company("ent-taxi", Contact.ApiAction.POST, "con-taxi-central");

        ApiService.startDeleteContact(app, company.getDbId(), company.getContacts().get(0).getLocalId());
        AndroidHost.settle();

        // Both the company and its only contact must be gone from the local database afterwards.
        assertNull(app.getDatabase().getCompanyDao().load(company.getDbId()));
        assertNull(AppQueries.findContactByObjectId(app.getDatabase(), "con-taxi-central"));
    }

    @Test
    public void refreshBackupWaitsWhileActionsArePending() throws Exception {
        signIn();
        // The server follows ent-banco before the refresh. If the refresh ran, that company would
        // be imported locally.
        follow("ent-banco", "con-banco-tarjetas");
        UserCompany userCompany = ownContact();
        userCompany.setSyncAction(UserCompany.SyncAction.POST);
        userCompany.update();

        ApiService.scheduleBackupRefresh(app);
        AndroidHost.fireAlarm("ACTION_REFRESH_BACKUP");

        assertNull(AppQueries.findCompanyByObjectId(app.getDatabase(), "ent-banco"));
    }

    // ----- helpers

    /** Registers a new user the way the login screen does and stores the token it gets. */
    private void signIn() throws Exception {
        UserPojo user = new UserPojo();
        // A random email makes a new server user on every run. The secret equals the email, and
        // the server matches a returning user by that secret.
        user.setEmail(UUID.randomUUID() + "@mail.example");
        user.setUserId("1001");
        user.setSecret(user.getEmail());
        // A one-slot array serves as a mutable holder that the callback writes from its thread,
        // and await() polls it.
        Object[] result = new Object[1];
        app.getApi().createUser(user, into(result));
        await(() -> result[0] != null);
        // Stores the returned token where the app reads it. If the slot held a RetrofitError
        // instead, the cast would throw ClassCastException.
        prefs().edit().putString(app.getString(R.string.pref_user_token), ((UserPojo) result[0]).getAuthToken()).apply();
    }

    /** Makes the server follow these contacts, as an earlier subscription would have. */
    private void follow(String entityId, String... contactIds) throws Exception {
        SubscriptionPojo subscription = new SubscriptionPojo(entityId);
        subscription.setContactIds(Arrays.asList(contactIds));
        Object[] result = new Object[1];
        app.getApi().updateContactSubscriptions(Collections.singletonList(subscription), into(result));
        // The subscribe call answers with an empty body. Its callback therefore stores the
        // Response, and only that counts as done here.
        await(() -> result[0] instanceof Response);
    }

    /**
     * Inserts the company first so each contact can reference it. The object id doubles as the
     * name, and every contact gets the given pending action.
     */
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

    /** A contact of the user's own, stored as the contact form stores it. */
    private UserCompany ownContact() {
        // The contact is stored first, then the UserCompany that points to it, then the contact
        // again with the link back. Each side needs the other row to exist before it can reference
        // it.
        Contact contact = new Contact();
        contact.setPendingAction(Contact.ApiAction.NONE);
        contact.setName("Plomero");
        contact.setUpdatedAt(new Date());
        app.getDatabase().insertOrReplace(contact);
        UserCompany userCompany = new UserCompany();
        userCompany.setSyncAction(UserCompany.SyncAction.NONE);
        userCompany.setName("Plomero");
        userCompany.setUpdatedAt(new Date());
        userCompany.setColor("#ff5891f6");
        userCompany.setContact(contact);
        app.getDatabase().insertOrReplace(userCompany);
        contact.setUserCompany(userCompany);
        contact.update();
        return userCompany;
    }

    /** Lets the app settle until the condition holds: an HTTP answer can come after a quiet spell. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Settles at least once, then keeps settling until the condition holds or 15 seconds pass.
        // The final assert re-checks the condition, so a late answer still passes.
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
                // A success with no body stores the Response, so the slot is non-null after any
                // outcome.
                result[0] = answer != null ? answer : response;
            }

            @Override
            public void failure(RetrofitError error) {
                result[0] = error;
            }
        };
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
