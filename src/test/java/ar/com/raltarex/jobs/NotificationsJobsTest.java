/*
 * Drives push notifications end to end under Robolectric. signIn runs the launcher's first start
 * and keeps the main controller. push hands a GCM broadcast to GcmIntentService on a real worker
 * thread, then idles three seconds for the delayed post. The tests then read back the system
 * notification, the stored rows, the notifications tab, the badges and the preferences. The setup
 * resets the service's static unread count and registers a launcher that resolves badge
 * broadcasts, so counts do not carry over between tests. signIn must run first, because main,
 * token and follow depend on it.
 */
package ar.com.raltarex.jobs;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import ar.com.raltarex.AndroidHost;
import ar.com.raltarex.AppTestCase;
import ar.com.raltarex.activities.LoginActivity;
import ar.com.raltarex.activities.MainActivity;
import ar.com.raltarex.backend.BackendServer;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.fragments.NotificationListFragment;
import ar.com.raltarex.services.gcm.GcmIntentService;
import ar.com.raltarex.views.EmptyRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notifications jobs: push registration from the main screen, a push delivered as Android
 * delivers a GCM broadcast, the notifications tab, and the dismissal of the system notification;
 * then the rules they rest on. All against the backend stand-in, signed in as the launcher signs in
 * on a first start (anonymously).
 */
public class NotificationsJobsTest extends AppTestCase {

    /**
     * The action of the badge broadcast. The launcher registered in the setup resolves it, and
     * launcherBadge reads its badge_count extra.
     */
    private static final String BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * Used to check which push id the server holds for the signed-in user's token.
     */
    private BackendServer server;
    /**
     * Replaced by reopenMain; every tab and badge reader goes through its current activity.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startDevice() throws Exception {
        server = AndroidHost.backend();
        // A new process: no system notification counted yet.
        GcmIntentService.resetUnreadCount();
        // The home screen is a launcher that takes badge counts (ShortcutBadger's default broadcast).
        ResolveInfo launcher = new ResolveInfo();
        // A ResolveInfo registered for the badge intent makes package-manager queries for it find
        // a receiver.
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        launcher.resolvePackageName = "com.example.launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE_COUNT_UPDATE), launcher);
        // Android's MIME table knows PDF files
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    }

    // ----- one test per job

    @Test
    public void mainScreenRegistersForPushWithAlertsOnAndUnregistersWithAlertsOff() throws Exception {
        signIn();
        // Signing in with alerts on stores a non-empty id locally, and the server holds the same
        // id for the token.
        String gcmId = prefs().getString(app.getString(R.string.pref_gcm_id), "");
        assertFalse(gcmId.isEmpty());
        assertEquals(gcmId, server.gcmId(token()));
        // registered once per app version: the main screen again keeps that id
        reopenMain();
        assertEquals(gcmId, prefs().getString(app.getString(R.string.pref_gcm_id), ""));
        assertEquals(gcmId, server.gcmId(token()));

        // With alerts off, a new main screen sets the local id to the empty string and the server
        // drops it.
        prefs().edit().putBoolean(app.getString(R.string.pref_alerts_enabled), false).apply();
        reopenMain();
        assertEquals("", prefs().getString(app.getString(R.string.pref_gcm_id), null));
        assertNull(server.gcmId(token()));

        // Turning alerts back on registers again and gets a different id.
        prefs().edit().putBoolean(app.getString(R.string.pref_alerts_enabled), true).apply();
        reopenMain();
        String newId = prefs().getString(app.getString(R.string.pref_gcm_id), "");
        assertNotEquals(gcmId, newId);
        assertEquals(newId, server.gcmId(token()));
    }

    @Test
    public void pushForAFollowedServiceIsNotifiedCountedFetchedAndListed() throws Exception {
        signIn();
        // Aguas del Plata, found by its code, with both contacts: its services come subscribed
        AndroidHost.follow(main, "A1B2C3", 0, 1);

        // With no contact name, the notification's title is the entity name.
        push("srv-aguas-cortes", null, "Corte programado en Palermo", "2024-03-04T12:00:00.000Z");
        Notification shown = systemNotification();
        assertEquals("Aguas del Plata", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Corte programado en Palermo", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // number counts the pushes shown since the last reset: 1 here, 2 after the next push.
        assertEquals(1, shown.number);
        assertEquals(1, iconUnreadCount());
        assertEquals(1, launcherBadge());
        // the fetch that followed stored what the server has for the followed services, unread
        assertEquals(Arrays.asList("Obra en Av. Santa Fe", "Corte programado en Palermo"), stored(true));
        assertTrue(tabBadgeShown());

        // With a contact name, the title uses that name instead of the entity's.
        push("srv-aguas-obras", "Reclamos", "Obra en Av. Santa Fe", "2024-03-05T10:30:00.000Z");
        shown = systemNotification();
        assertEquals("Reclamos", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, shown.number);
        assertEquals(2, launcherBadge());

        // the user taps it: the notifications tab lists them, and the system notification goes
        main.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        AndroidHost.settle();
        // Page 3 is the notifications tab, the same one openNotificationsTab selects.
        assertEquals(3, ((ViewPager) main.get().findViewById(R.id.pager)).getCurrentItem());
        assertEquals(Arrays.asList("Obra en Av. Santa Fe", "Corte programado en Palermo"), listed(notificationsTab()));
        // Listing marks nothing as read, so the tab badge stays.
        assertTrue(tabBadgeShown());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationsTabRefreshesOpensMarksReadAndDownloadsThenOpensTheFile() throws Exception {
        signIn();
        AndroidHost.follow(main, "A1B2C3", 0, 1);
        NotificationListFragment tab = openNotificationsTab();
        // Nothing has been fetched yet, because no push has come.
        assertEquals(Collections.emptyList(), listed(tab));

        SwipeRefreshLayout pull = (SwipeRefreshLayout) tab.getView().findViewById(R.id.swipeContainer);
        // the empty list can be pulled
        assertTrue(pull.isEnabled());
        // onRefresh is called as a pull would call it; the spinner shows until the fetch settles.
        tab.onRefresh();
        assertTrue(pull.isRefreshing());
        AndroidHost.settle();
        assertFalse(pull.isRefreshing());
        assertEquals(Arrays.asList("Obra en Av. Santa Fe", "Corte programado en Palermo"), listed(tab));
        assertTrue(tabBadgeShown());

        // Opening a row marks it read, so one unread row remains and the badge stays.
        row(tab, 0).performClick();
        AndroidHost.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Obras en tu barrio", text(dialog, R.id.name));
        assertEquals("Obra en Av. Santa Fe", text(dialog, R.id.title));
        assertEquals("Renovación de cañerías entre 3000 y 3400", text(dialog, R.id.description));
        assertEquals("obra-santa-fe.pdf", text(dialog, R.id.file));
        assertEquals(Collections.singletonList("Corte programado en Palermo"), stored(true));
        assertTrue(tabBadgeShown());

        // the file: downloaded first, opened once the download is done
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        earlierDownload(downloads);
        dialog.findViewById(R.id.fileExists).performClick();
        // The download id is stored as the notification's source id, and getRequest looks the
        // request up by it.
        long id = AppQueries.findNotificationByObjectId(app.getDatabase(), "not-2").getSourceId();
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("http://files.server.example:8080/files/obra-santa-fe.pdf", shadowOf(request).getUri().toString());
        assertEquals("Descargando archivo…", ShadowToast.getTextOfLatestToast());
        finish(request);
        // With the file on disk, a second tap opens it through a chooser and starts no download:
        // the count stays at 2, the earlier download plus the app's.
        dialog.findViewById(R.id.fileExists).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(2, shadowOf(downloads).getRequestCount());
        // a file name without an extension opens as any type
        AppQueries.findNotificationByObjectId(app.getDatabase(), "not-2").setFileName("acta-de-obra");
        dialog.findViewById(R.id.fileExists).performClick();
        view = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", view.getType());

        dialog.dismiss();
        // Opening the second row marks the last unread one, so nothing is unread and the badge
        // hides.
        row(tab, 1).performClick();
        AndroidHost.settle();
        assertEquals(Collections.emptyList(), stored(true));
        assertFalse(tabBadgeShown());

        // a push while the list is open, then a tap on a notification already read: still one unread
        push("srv-aguas-cortes", null, "Corte programado en Palermo", "2024-03-04T12:00:00.000Z");
        row(tab, 0).performClick();
        AndroidHost.settle();
        // That push counted one, and the tap on a row already read does not lower the count.
        assertEquals(1, iconUnreadCount());
    }

    @Test
    public void dismissingTheSystemNotificationResetsTheUnreadCount() throws Exception {
        signIn();
        AndroidHost.follow(main, "A1B2C3", 0, 1);
        push("srv-aguas-cortes", null, "Corte programado en Palermo", "2024-03-04T12:00:00.000Z");
        push("srv-aguas-obras", "Reclamos", "Obra en Av. Santa Fe", "2024-03-05T10:30:00.000Z");
        assertEquals(2, systemNotification().number);

        // swiped away: Android removes it and sends its delete intent
        Notification dismissed = systemNotification();
        // cancelAll empties the shadow's list, and sending the delete intent delivers what Android
        // sends on a swipe.
        notificationManager().cancelAll();
        dismissed.deleteIntent.send();
        AndroidHost.settle();

        push("srv-aguas-cortes", null, "Corte programado en Palermo", "2024-03-04T12:00:00.000Z");
        // After the reset, the next push counts from 1 again.
        assertEquals(1, systemNotification().number);
    }

    // ----- the rules these jobs rest on

    @Test
    public void pushIsShownOnlyForAStoredServiceWhileSignedInWithAlertsOn() throws Exception {
        signIn();
        AndroidHost.follow(main, "A1B2C3", 0, 1);
        // a service of a company the user does not follow
        push("srv-luz-cortes", null, "Corte de luz en Caballito", "2024-03-06T07:15:00.000Z");
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());

        // With alerts off, a push even for a followed service shows nothing.
        prefs().edit().putBoolean(app.getString(R.string.pref_alerts_enabled), false).apply();
        push("srv-aguas-cortes", null, "Corte programado en Palermo", "2024-03-04T12:00:00.000Z");
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        prefs().edit().putBoolean(app.getString(R.string.pref_alerts_enabled), true).apply();

        // a date in another format is read as the time it arrived
        long before = System.currentTimeMillis();
        push("srv-aguas-cortes", null, "Corte programado en Palermo", "04/03/2024 12:00");
        assertTrue(systemNotification().when >= before);
        // The two pushes above neither showed nor counted, so this one is the first counted.
        assertEquals(1, iconUnreadCount());

        // signed out from the drawer
        NavigationView drawer = (NavigationView) main.get().findViewById(R.id.drawer);
        // performIdentifierAction runs the drawer's logout item as a tap would.
        drawer.getMenu().performIdentifierAction(R.id.action_logout, 0);
        AndroidHost.settle();
        // This clears the notification left from above, so the check below sees only what this
        // push adds.
        notificationManager().cancelAll();
        push("srv-aguas-cortes", null, "Corte programado en Palermo", "2024-03-04T12:00:00.000Z");
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        // Once signed out, the push neither shows nor changes the count.
        assertEquals(1, iconUnreadCount());
    }

    @Test
    public void fileRowFollowsTheDownloadState() throws Exception {
        signIn();
        AndroidHost.follow(main, "A1B2C3", 0, 1);
        NotificationListFragment tab = openNotificationsTab();
        tab.onRefresh();
        AndroidHost.settle();
        row(tab, 0).performClick();
        AndroidHost.settle();
        View file = ShadowDialog.getLatestDialog().findViewById(R.id.fileExists);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        earlierDownload(downloads);
        // The first tap starts a download, whose request is read back through the stored source
        // id.
        file.performClick();
        DownloadManager.Request first = shadowOf(downloads).getRequest(sourceId());

        // still running: only a toast
        shadowOf(first).setStatus(DownloadManager.STATUS_RUNNING);
        file.performClick();
        assertEquals("La descarga ya está en curso.", ShadowToast.getTextOfLatestToast());
        // There are still two requests, the earlier one and the first, so no new download started.
        assertEquals(2, shadowOf(downloads).getRequestCount());

        // failed: downloaded again
        shadowOf(first).setStatus(DownloadManager.STATUS_FAILED);
        file.performClick();
        // A failed download is replaced by a new request stored under the notification's source
        // id.
        assertNotEquals(first, shadowOf(downloads).getRequest(sourceId()));
        assertEquals(2, shadowOf(downloads).getRequestCount());

        // done, but the file was deleted since: downloaded again, nothing opened
        DownloadManager.Request second = shadowOf(downloads).getRequest(sourceId());
        finish(second);
        // The file is removed while its status stays successful.
        new File(shadowOf(second).getDestination().getPath()).delete();
        file.performClick();
        assertNotEquals(second, shadowOf(downloads).getRequest(sourceId()));
        assertNull(shadowOf(app).getNextStartedActivity());

        // a file without a row: the dialog hides it
        ShadowDialog.getLatestDialog().dismiss();
        // The second notification has no file, so its dialog hides the file row.
        row(tab, 1).performClick();
        AndroidHost.settle();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.fileExists).getVisibility());
    }

    // ----- helpers

    /** First start from the launcher: anonymous sign-in, then the main screen. */
    private void signIn() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        AndroidHost.settle();
        // Main is built from the intent that login started, so it runs exactly as after the first
        // start.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AndroidHost.settle();
        // the first-time search the main screen opens is left unopened
        shadowOf(app).getNextStartedActivity();
    }

    private void reopenMain() {
        // The old main is destroyed before a new one is built, so only one main screen is live.
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        AndroidHost.settle();
    }

    /**
     * Delivers a push as Android delivers a GCM message: a broadcast that GcmBroadcastReceiver
     * hands to GcmIntentService, whose onHandleIntent runs on the service's worker thread; the
     * notification is posted 3 s later.
     */
    private void push(String serviceId, String contactName, String title, String createdAt) throws Exception {
        // The action and the package category are those of a GCM broadcast, so the app's receiver
        // matches it.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.addCategory(app.getPackageName());
        message.putExtra("service_object_id", serviceId);
        // The entity fields follow the service prefix: srv-aguas ids get one entity, and every
        // other id gets the other.
        message.putExtra("entity_object_id", serviceId.startsWith("srv-aguas") ? "ent-aguas" : "ent-luz");
        message.putExtra("entity_name", serviceId.startsWith("srv-aguas") ? "Aguas del Plata" : "Energía Sur");
        if (contactName != null) {
            message.putExtra("contact_name", contactName);
        }
        message.putExtra("title", title);
        message.putExtra("created_at", createdAt);
        app.sendBroadcast(message);
        // Idling delivers the broadcast, whose receiver starts the service; Robolectric records
        // that start instead of running it.
        shadowOf(Looper.getMainLooper()).idle();

        final Intent work = shadowOf(app).getNextStartedService();
        // The service is created only. onHandleIntent is protected, so it is called by reflection.
        final IntentService service = Robolectric.buildIntentService(GcmIntentService.class, work).create().get();
        final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        final Throwable[] failure = new Throwable[1];
        // Runs onHandleIntent off the main thread, as IntentService does. join waits for it, and
        // any exception is rethrown on the test thread so a failure inside the service fails the
        // test.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onHandleIntent.invoke(service, work);
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }
        });
        worker.start();
        worker.join();
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        // Three seconds of main-looper time let the delayed notification post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AndroidHost.settle();
    }

    private NotificationListFragment openNotificationsTab() {
        ((TabLayout) main.get().findViewById(R.id.sliding_tabs)).getTabAt(3).select();
        AndroidHost.settle();
        return notificationsTab();
    }

    private NotificationListFragment notificationsTab() {
        // Searches the attached fragments instead of using a pager tag, and fails the test if the
        // tab was never created.
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NotificationListFragment) {
                return (NotificationListFragment) fragment;
            }
        }
        throw new AssertionError("no notifications tab");
    }

    private static RecyclerView list(NotificationListFragment tab) {
        return ((EmptyRecyclerView) tab.getView().findViewById(R.id.recyclerView)).getRecyclerView();
    }

    private static View row(NotificationListFragment tab, int position) {
        // Only rows that are laid out are found; any other position gives null here.
        return list(tab).findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> listed(NotificationListFragment tab) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(tab).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(tab, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Titles of the stored notifications with this unread flag (stored as isRead), newest first. */
    private List<String> stored(boolean unread) {
        List<String> titles = new ArrayList<>();
        for (ar.com.raltarex.db.Notification notification : AppQueries.listNotificationsOrdered(app.getDatabase())) {
            if (notification.getIsRead() == unread) {
                titles.add(notification.getTitle());
            }
        }
        return titles;
    }

    private long sourceId() {
        // not-2 is the notification that carries the file, and its source id holds the current
        // download id.
        return AppQueries.findNotificationByObjectId(app.getDatabase(), "not-2").getSourceId();
    }

    /**
     * Android numbers downloads from 1; Robolectric's DownloadManager from 0, which the app reads as
     * "not downloaded". An earlier download of another app takes that id.
     */
    private static void earlierDownload(DownloadManager downloads) {
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://other.example/earlier.zip")));
    }

    /** The download manager is done: the file is in Downloads. */
    private static void finish(DownloadManager.Request request) throws Exception {
        // A successful status and a file at the destination together make the download look
        // complete.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        // The content does not matter; the file only has to exist at the request's destination.
        Files.write(file.toPath(), new byte[]{'%', 'P', 'D', 'F'});
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Notification systemNotification() {
        List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
        // Exactly one notification is expected, so a second one posted would fail the test.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean tabBadgeShown() {
        return main.get().findViewById(R.id.badge).getVisibility() == View.VISIBLE;
    }

    private int iconUnreadCount() {
        // The count is kept in the default preferences and reads 0 when never set.
        return prefs().getInt(app.getString(R.string.pref_icon_unread_count), 0);
    }

    /** The last count the launcher was sent. */
    private int launcherBadge() {
        // Gives -1 when no badge broadcast was sent. Otherwise it gives the last one's
        // badge_count, since each later broadcast overwrites the earlier value.
        int count = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (BADGE_COUNT_UPDATE.equals(intent.getAction())) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    private String token() {
        // Empty when no token is stored.
        return prefs().getString(app.getString(R.string.pref_user_token), "");
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
