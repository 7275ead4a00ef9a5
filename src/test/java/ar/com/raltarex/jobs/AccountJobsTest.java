package ar.com.raltarex.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.recyclerview.R;
import android.view.View;
import android.widget.TextView;

import ar.com.raltarex.AndroidHost;
import ar.com.raltarex.AppTestCase;
import ar.com.raltarex.activities.LoginActivity;
import ar.com.raltarex.activities.MainActivity;
import ar.com.raltarex.activities.SearchActivity;
import ar.com.raltarex.backend.BackendServer;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.UserCompany;
import ar.com.raltarex.net.pojo.UserPojo;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs (issue "Account jobs: start, sign-in, registration, logout, session expiry"),
 * each run from the launcher against the backend stand-in: the first start, Google and Facebook
 * sign-in, a failed registration, logout and session expiry; then the sign-in error paths.
 */
public class AccountJobsTest extends AppTestCase {

    private BackendServer server;

    @Before
    public void pointTheAppAtTheServer() throws Exception {
        // Called before every test because backend() re-points the app's endpoint settings each
        // time, even when the server is already running.
        server = AndroidHost.backend();
    }

    @After
    public void endTheFacebookSession() {
        // The Facebook stand-in keeps the current token in a static, as the SDK does.
        AccessToken.setCurrentAccessToken(null);
    }

    // ----- one test per job

    @Test
    public void firstStartSignsInAnonymouslyRegistersAndOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // On a first start the sign-in runs by itself, so the progress shows and the Google button
        // stays hidden.
        assertEquals(View.VISIBLE, login.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.plus_sign_in_button).getVisibility());
        // settle() waits for the anonymous registration's HTTP call and the work it posts back to
        // the main thread.
        AndroidHost.settle();

        SharedPreferences prefs = prefs();
        // A non-null backup for the token the app stored shows that the server knows the
        // registered user.
        JsonObject registered = server.backup(prefs.getString("pref_user_token", ""));
        assertNotNull(registered);
        assertEquals(registered.get("object_id").getAsString(), prefs.getString("pref_user_id", null));
        assertEquals(prefs.getString("pref_user_email", null), registered.get("email").getAsString());
        // The anonymous identity takes the form <uuid>@anonymous.io for the email, and a plain
        // uuid for plus_id.
        String uuid = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
        assertTrue(registered.get("email").getAsString().matches(uuid + "@anonymous\\.io"));
        assertTrue(registered.get("plus_id").getAsString().matches(uuid));
        assertEquals("Anónimo", prefs.getString("pref_user_name", null));
        assertTrue(prefs.getBoolean("pref_anonymous", false));
        assertTrue(login.isFinishing());

        // nextActivity() builds MainActivity from the intent LoginActivity started and lets it
        // settle.
        MainActivity main = (MainActivity) AndroidHost.nextActivity();
        assertEquals("Anónimo", drawerText(main, R.id.drawer_name));
        // The main screen in turn starts the first-time search, marked by the first_time extra.
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("first_time", false));

        // A second start goes straight on, without the login screen.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // On the second start LoginActivity finishes at once without ever showing its buttons, so
        // the Google button is absent.
        assertTrue(again.isFinishing());
        assertNull(again.findViewById(R.id.plus_sign_in_button));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleSignInRegistersTheAccountImportsItsBackupAndShowsItInTheDrawer() throws Exception {
        // The token is kept so that the test can check that the Google sign-in returns the same
        // server user.
        String token = seedAccount("ana@example.com", "g-1001");

        // The first start signs in anonymously; the anonymous user reaches the buttons from the drawer.
        Robolectric.buildActivity(LoginActivity.class).setup();
        AndroidHost.settle();
        MainActivity anonymous = (MainActivity) AndroidHost.nextActivity();
        // Drops the first-time search that MainActivity started, so the next started activity is
        // the login screen.
        shadowOf(app).clearNextStartedActivities();
        NavigationView drawer = (NavigationView) anonymous.findViewById(R.id.drawer);
        // For an anonymous user the logout item reads "Iniciar sesión" and leads to the login
        // screen.
        assertEquals("Iniciar sesión", drawer.getMenu().findItem(R.id.action_logout).getTitle());
        drawer.getMenu().performIdentifierAction(R.id.action_logout, 0);
        Intent toLogin = shadowOf(app).peekNextStartedActivity();
        // Flags of 0, unlike the NEW_TASK|CLEAR_TASK of a real logout, so the main screen is not
        // cleared.
        assertEquals(0, toLogin.getFlags());
        assertFalse(prefs().getBoolean("pref_signed_in", true));
        LoginActivity login = (LoginActivity) AndroidHost.nextActivity();
        assertButtonsShown(login);

        login.findViewById(R.id.plus_sign_in_button).performClick();
        Intent signIn = startedForResult(login, 3223);
        // Answers the sign-in with an account. The photo URL ends in s96, and the app stores it as
        // s200 (see the preference checked below).
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("id", "g-1001")
                .putExtra("email", "ana@example.com").putExtra("display_name", "Ana Pérez")
                .putExtra("photo_url", "http://127.0.0.1:1/photo/s96"));
        AndroidHost.settle();

        // The same server user came back: registered under the account's id with its secret.
        assertEquals(token, prefs().getString("pref_user_token", null));
        assertEquals("http://127.0.0.1:1/photo/s200", prefs().getString("pref_user_picture_url", null));
        // These counts come from the backup that seedAccount stored: two companies, two Aguas
        // contacts, the extra phone 4311-9999 and the own company "Plomero Juan".
        assertEquals(2, app.getDatabase().getCompanyDao().count());
        assertEquals(2, AppQueries.findCompanyByObjectId(app.getDatabase(), "ent-aguas").getContacts().size());
        Contact claims = AppQueries.findContactByObjectId(app.getDatabase(), "con-aguas-reclamos");
        assertEquals("4311-9999", claims.getExtra().getPhones().get(0).getNumber());
        UserCompany own = app.getDatabase().getUserCompanyDao().loadAll().get(0);
        assertEquals("Plomero Juan", own.getTitle());
        assertEquals("Juan", own.getContact().getName());
        assertTrue(AppQueries.findServiceByObjectId(app.getDatabase(), "srv-aguas-cortes").getIsSubscribed());
        assertTrue(AppQueries.findServiceByObjectId(app.getDatabase(), "srv-aguas-obras").getIsSubscribed());
        // srv-luz-cortes stays unsubscribed because seedAccount sent a DELETE for it.
        assertFalse(AppQueries.findServiceByObjectId(app.getDatabase(), "srv-luz-cortes").getIsSubscribed());

        MainActivity main = (MainActivity) AndroidHost.nextActivity();
        assertEquals("Ana Pérez", drawerText(main, R.id.drawer_name));
        assertEquals("ana@example.com", drawerText(main, R.id.drawer_email));
        assertEquals("Cerrar sesión", ((NavigationView) main.findViewById(R.id.drawer)).getMenu()
                .findItem(R.id.action_logout).getTitle());
    }

    @Test
    public void facebookSignInLoadsTheProfileAndRegistersIt() {
        LoginActivity login = returningDevice();
        login.findViewById(R.id.facebook_sign_in_button).performClick();
        // The Facebook intent asks for both public_profile and email.
        Intent facebook = startedForResult(login, 64206);
        assertEquals(Arrays.asList("public_profile", "email"), facebook.getStringArrayListExtra("permissions"));
        // facebookLogin builds the picture URL from the id, here fb-77, which is the URL asserted
        // in the preferences below.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, facebookLogin("fb-77", "Beto Gómez", "beto@example.com"));
        AndroidHost.settle();

        JsonObject registered = server.backup(prefs().getString("pref_user_token", ""));
        assertEquals("beto@example.com", registered.get("email").getAsString());
        assertEquals("fb-77", registered.get("plus_id").getAsString());
        assertEquals("http://127.0.0.1:1/fb/fb-77.jpg", prefs().getString("pref_user_picture_url", null));
        assertFalse(prefs().getBoolean("pref_anonymous", true));

        MainActivity main = (MainActivity) AndroidHost.nextActivity();
        assertEquals("Beto Gómez", drawerText(main, R.id.drawer_name));
        assertEquals("beto@example.com", drawerText(main, R.id.drawer_email));
    }

    @Test
    public void failedRegistrationUndoesTheSignInAndBringsTheButtonsBack() {
        // No network on the first start: the anonymous sign-in fails with the network toast.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network is kept so it can be restored for the second half of the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is the device's offline state, which makes the anonymous sign-in
        // fail before any HTTP call.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AndroidHost.settle();
        assertEquals("No hay conexión a Internet.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("pref_signed_in", true));
        assertFalse(prefs().getBoolean("pref_anonymous", true));
        // A failed sign-in must not leave the app marked as anonymous.
        assertFalse(app.isAnonymous());
        assertButtonsShown(login);

        // The server refuses the old token the device still sends: the registration-failed toast,
        // and the login screen stays (its 401 handler only drops the event).
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // commit() writes synchronously, so the next LoginActivity reads this token.
        prefs().edit().putString("pref_user_token", "forgotten-token").commit();
        login = returningDevice();
        login.findViewById(R.id.plus_sign_in_button).performClick();
        shadowOf(login).receiveResult(startedForResult(login, 3223), Activity.RESULT_OK,
                new Intent().putExtra("id", "g-5").putExtra("email", "eva@example.com").putExtra("display_name", "Eva"));
        AndroidHost.settle();
        assertEquals("No se pudo completar el registro.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("pref_signed_in", true));
        assertFalse(login.isFinishing());
        // No UserPojo is left sticky on the EventBus, so nothing later can act on the failed user.
        assertNull(EventBus.getDefault().getStickyEvent(UserPojo.class));
        assertButtonsShown(login);
        // The failed registration starts no new activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void logoutFromTheDrawerEndsTheSessionsEmptiesTheAppAndANewSignInSchedulesTheAlarms() throws Exception {
        seedAccount("dani@example.com", "fb-9");
        MainActivity main = signInWithFacebookAndOpenMain("fb-9", "Dani", "dani@example.com");
        assertEquals(2, app.getDatabase().getCompanyDao().count());
        // A completed sign-in schedules three alarms.
        assertEquals(3, alarms().getScheduledAlarms().size());

        ((NavigationView) main.findViewById(R.id.drawer)).getMenu().performIdentifierAction(R.id.action_logout, 0);
        AndroidHost.settle();

        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(0, app.getDatabase().getCompanyDao().count());
        assertEquals(0, app.getDatabase().getContactDao().count());
        assertEquals(0, app.getDatabase().getUserCompanyDao().count());
        assertEquals(0, app.getDatabase().getServiceDao().count());
        assertEquals(0, app.getDatabase().getPhoneDao().count());
        assertEquals(0, alarms().getScheduledAlarms().size());
        // Logout clears the default preferences entirely, not just the user keys.
        assertTrue(prefs().getAll().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        Intent toLogin = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // NEW_TASK|CLEAR_TASK puts the login screen on a fresh task, so the finished main screen
        // cannot be reached with Back.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, toLogin.getFlags());

        // A new sign-in in the same process schedules the alarms again.
        signInWithFacebookAndOpenMain("fb-9", "Dani", "dani@example.com");
        assertEquals(3, alarms().getScheduledAlarms().size());
    }

    @Test
    public void aRefusedSessionLogsOutWithTheExpiredToast() throws Exception {
        seedAccount("dani@example.com", "fb-9");
        MainActivity main = signInWithFacebookAndOpenMain("fb-9", "Dani", "dani@example.com");
        // The server no longer knows the session; the six-hourly backup refresh then fires.
        prefs().edit().putString("pref_user_token", "expired-token").commit();
        // Fires every scheduled alarm whose action ends in ACTION_REFRESH_BACKUP. The refresh then
        // sends the expired token.
        AndroidHost.fireAlarm("ACTION_REFRESH_BACKUP");

        assertEquals("Tu sesión expiró. Iniciá sesión nuevamente.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertEquals(0, app.getDatabase().getCompanyDao().count());
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(0, alarms().getScheduledAlarms().size());
        // Expiry drops the sticky UserPojo, just as logout does, besides emptying the database,
        // the preferences and the alarms.
        assertNull(EventBus.getDefault().getStickyEvent(UserPojo.class));
        Intent toLogin = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, toLogin.getFlags());
    }

    // ----- rules and error paths

    @Test
    public void signInsThatDoNotCompleteBringTheButtonsBack() {
        // Starts from the login buttons rather than the automatic anonymous sign-in.
        LoginActivity login = returningDevice();

        // Google comes back without an account.
        login.findViewById(R.id.plus_sign_in_button).performClick();
        // A click hides the buttons behind the progress until a result comes back.
        assertEquals(View.VISIBLE, login.findViewById(R.id.progress).getVisibility());
        shadowOf(login).receiveResult(startedForResult(login, 3223), Activity.RESULT_CANCELED, null);
        assertButtonsShown(login);

        // Facebook with the email permission denied: the dialog retries, then cancels.
        login.findViewById(R.id.facebook_sign_in_button).performClick();
        // The trailing "email" becomes the denied permission, which leads to the
        // missing-permissions dialog.
        shadowOf(login).receiveResult(startedForResult(login, 64206), Activity.RESULT_OK,
                facebookLogin("fb-8", "Caro", "caro@example.com", "email"));
        AndroidHost.settle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Faltan permisos", dialog.getTitleView().getText().toString());
        // The dialog cannot be cancelled, so the user must either retry or give up.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Retrying opens Facebook again with the same two permissions.
        Intent retry = startedForResult(login, 64206);
        assertEquals(Arrays.asList("public_profile", "email"), retry.getStringArrayListExtra("permissions"));
        shadowOf(login).receiveResult(retry, Activity.RESULT_OK, facebookLogin("fb-8", "Caro", "caro@example.com", "email"));
        AndroidHost.settle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertNull(AccessToken.getCurrentAccessToken());
        assertButtonsShown(login);

        // Facebook cancelled, then failing with its toast.
        login.findViewById(R.id.facebook_sign_in_button).performClick();
        shadowOf(login).receiveResult(startedForResult(login, 64206), Activity.RESULT_CANCELED, null);
        assertButtonsShown(login);
        login.findViewById(R.id.facebook_sign_in_button).performClick();
        // An "error" extra makes Facebook report a failure, shown with the registration-failed
        // toast.
        shadowOf(login).receiveResult(startedForResult(login, 64206), Activity.RESULT_OK, new Intent().putExtra("error", "offline"));
        assertEquals("No se pudo completar el registro.", ShadowToast.getTextOfLatestToast());
        assertButtonsShown(login);

        // A Facebook profile without a name is neither saved nor registered, and the buttons come back.
        login.findViewById(R.id.facebook_sign_in_button).performClick();
        // An empty name: no session is saved and no token is stored.
        shadowOf(login).receiveResult(startedForResult(login, 64206), Activity.RESULT_OK, facebookLogin("fb-8", "", "caro@example.com"));
        AndroidHost.settle();
        assertFalse(prefs().getBoolean("pref_signed_in", false));
        assertEquals("", prefs().getString("pref_user_token", ""));
        assertFalse(login.isFinishing());
        assertButtonsShown(login);
    }

    // ----- helpers

    private SharedPreferences prefs() {
        // The default preferences hold the pref_* keys the app writes.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private ShadowAlarmManager alarms() {
        // The shadow of the app's AlarmManager, used to count the scheduled alarms.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** A later start of a device whose first (anonymous) start is done: the login buttons show. */
    private LoginActivity returningDevice() {
        // firstLogin false in the app's own preference file makes LoginActivity show its buttons
        // instead of signing in anonymously.
        app.getSharedPreferences("ar.com.raltarex", Context.MODE_PRIVATE).edit().putBoolean("firstLogin", false).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AndroidHost.settle();
        return login;
    }

    /**
     * Signs in with Facebook and returns the main screen that follows; the caller seeds the
     * account first if it needs a backup.
     */
    private MainActivity signInWithFacebookAndOpenMain(String id, String name, String email) {
        LoginActivity login = returningDevice();
        login.findViewById(R.id.facebook_sign_in_button).performClick();
        shadowOf(login).receiveResult(startedForResult(login, 64206), Activity.RESULT_OK, facebookLogin(id, name, email));
        AndroidHost.settle();
        return (MainActivity) AndroidHost.nextActivity();
    }

    /** The intent the activity started for this request code; the app's list of started activities is emptied. */
    private Intent startedForResult(Activity activity, int requestCode) {
        // Pops the next started-for-result intent, failing if its request code differs.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Clearing the app's list keeps a later nextActivity() from building the sign-in screen
        // itself.
        shadowOf(app).clearNextStartedActivities();
        return started.intent;
    }

    /** What the Facebook login screen returns (see the LoginManager stand-in). */
    private static Intent facebookLogin(String id, String name, String email, String... denied) {
        // Only public_profile is granted; the varargs fill the denied list, so no varargs means
        // nothing is denied.
        return new Intent().putExtra("access_token", "token-" + id).putExtra("user_id", id)
                .putExtra("name", name).putExtra("email", email).putExtra("picture_url", "http://127.0.0.1:1/fb/" + id + ".jpg")
                .putStringArrayListExtra("granted_permissions", new ArrayList<>(Arrays.asList("public_profile")))
                .putStringArrayListExtra("denied_permissions", new ArrayList<>(Arrays.asList(denied)));
    }

    /** Lets the buttons' fade end, then checks they are back and the progress is gone. */
    private static void assertButtonsShown(LoginActivity login) {
        // Advances the main looper by one second so the buttons' fade finishes, which lets alpha
        // be checked at exactly 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int id : new int[]{R.id.facebook_sign_in_button, R.id.plus_sign_in_button, R.id.skip_login_button}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
            assertEquals(1f, login.findViewById(id).getAlpha(), 0f);
        }
        assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
    }

    private static String drawerText(MainActivity main, int id) {
        // The name and email sit in the navigation header, which is the drawer's first header
        // view.
        View header = ((NavigationView) main.findViewById(R.id.drawer)).getHeaderView(0);
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    /**
     * An account used before on another device: registered with its secret, following two
     * companies (three contacts, one with the user's extra) and their services but Energía Sur's
     * outages, and one own contact.
     * Returns its token.
     */
    private String seedAccount(String email, String id) throws Exception {
        // The secret is the SHA-256 of "email/id/SECRET_SALT" in lowercase hex: 32 bytes become 64
        // characters. The & 0xff keeps bytes above 0x7f from formatting as negative numbers.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        StringBuilder secret = new StringBuilder();
        for (byte b : sha.digest((email + "/" + id + "/SECRET_SALT").getBytes(StandardCharsets.UTF_8))) {
            secret.append(String.format("%02x", b & 0xff));
        }
        String user = send("POST", "/users", "application/json",
                "{\"email\":\"" + email + "\",\"plus_id\":\"" + id + "\",\"secret\":\"" + secret + "\"}");
        // The auth_token from the registration signs every later request made here.
        String token = JsonParser.parseString(user).getAsJsonObject().get("auth_token").getAsString();
        // Follows two companies: two Aguas contacts and one Luz contact, three contacts in all.
        send("POST", "/entities/subscribe?auth_token=" + token, "application/json",
                "[{\"entity_id\":\"ent-aguas\",\"contact_ids\":[\"con-aguas-reclamos\",\"con-aguas-comercial\"]},"
                        + "{\"entity_id\":\"ent-luz\",\"contact_ids\":[\"con-luz-emergencias\"]}]");
        send("DELETE", "/entities/ent-luz/services/srv-luz-cortes?auth_token=" + token, null, null);
        // The user's extra on con-aguas-reclamos: a phone, and an area with its own phone and
        // intern.
        send("POST", "/entities/ent-aguas/contacts/con-aguas-reclamos/extras?auth_token=" + token, "application/json",
                "{\"phones\":[{\"name\":\"Mi línea\",\"number\":\"4311-9999\"}],\"areas\":[{\"name\":\"Mi área\","
                        + "\"number\":\"4311-8888\",\"phones\":[{\"name\":\"Directo\",\"number\":\"4311-8889\"}],"
                        + "\"interns\":[{\"name\":\"Caja\",\"number\":\"12\"}]}]}");
        // The multipart body uses "part" as its boundary, and its parts are separated by CRLF as
        // multipart requires.
        send("POST", "/user_entities?auth_token=" + token, "multipart/form-data; boundary=part",
                "--part\r\nContent-Disposition: form-data; name=\"user_entity\"\r\n\r\n"
                        + "{\"name\":\"Plomero Juan\",\"color\":\"#ff5891f6\",\"contacts\":[{\"name\":\"Juan\","
                        + "\"phones\":[{\"name\":\"Celular\",\"number\":\"11-4444-5555\"}],\"areas\":[],\"messages\":[],"
                        + "\"services\":[],\"description\":[]}]}\r\n--part--\r\n");
        return token;
    }

    private String send(String method, String path, String type, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/api" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status but 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        // The \A delimiter makes next() return the whole body at once; an empty body gives "".
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }
}
