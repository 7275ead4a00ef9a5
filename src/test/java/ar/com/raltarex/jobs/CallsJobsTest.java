/*
 * Robolectric tests drive the app's calling features end to end and check what comes out: dial
 * intents, permission and overlay requests, stored call-log rows, analytics log lines, the bubble
 * service and the favourites and recent-calls lists. Before each test, setup signs in, dismisses
 * the first-time search, follows a company by its code and leaves the main activity resumed. After
 * each test, teardown clears the static call state in CallManager by reflection. Activities are
 * not switched automatically: next() builds whatever the app started last, and each test pauses or
 * stops the screen it leaves. Lists are read by forcing a fixed layout and finding rows by their
 * title text.
 */
package ar.com.raltarex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.raltarex.AndroidHost;
import ar.com.raltarex.AppTestCase;
import ar.com.raltarex.activities.ContactActivity;
import ar.com.raltarex.activities.LoginActivity;
import ar.com.raltarex.activities.MainActivity;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.CallLogEntry;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.events.CallLogResult;
import ar.com.raltarex.fragments.CallLogFragment;
import ar.com.raltarex.fragments.CompanyListFragment;
import ar.com.raltarex.fragments.ContactFragment;
import ar.com.raltarex.fragments.FavoritesFragment;
import ar.com.raltarex.services.BubbleService;
import ar.com.raltarex.services.CallManager;
import ar.com.raltarex.views.EmptyRecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 13, calls: calling a phone or intern (contact detail, favourites, recent calls), the
 * caller bubble during the call, and the favourites and recent-calls tabs. Each test signs in from
 * the launcher and follows the catalog company "Aguas del Plata" (code A1B2C3) with its two
 * contacts: "Reclamos" (favourite phone Línea gratuita, area Atención técnica 4311-2000 with
 * interns) and "Atención comercial" (no notes).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallsJobsTest extends AppTestCase {

    /**
     * Controller for the main screen. Tests stop it before building a child screen with next(),
     * and restart and resume it after that child is finished.
     */
    private ActivityController<Activity> main;
    /**
     * Shadowed telephony service. Its network operator decides whether a call may be placed, and
     * the listener registered on it is how tests deliver call-state changes.
     */
    private TelephonyManager telephony;

    @Before
    public void signInAndFollowACompany() throws Exception {
        AndroidHost.backend();
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A non-empty operator lets calls go through. The no-network test clears it to reach the
        // failure path.
        shadowOf(telephony).setNetworkOperator("72207");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        AndroidHost.settle();
        // After sign-in the app starts the main screen from the login screen. next() builds it
        // from that queued intent.
        main = next();
        // The login screen is torn down only after main exists, as Android would do after the
        // switch.
        login.pause().stop().destroy();
        // the first-time search: closed with back
        ActivityController<Activity> first = next();
        main.pause().stop();
        first.get().finish();
        first.pause().stop().destroy();
        // A cancelled result with no data is what main receives when the search is closed with
        // back. Only after that is main brought to the front again.
        shadowOf(main.get()).receiveResult(first.getIntent(), Activity.RESULT_CANCELED, null);
        main.restart().resume();
        AndroidHost.settle();

        NavigationView drawer = (NavigationView) main.get().findViewById(R.id.drawer);
        // The code search is opened through the drawer's menu item, just as a user would pick it.
        drawer.getMenu().performIdentifierAction(R.id.action_code_search, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.code)).setText("A1B2C3");
        // Confirming the dialog with a code starts the search activity, which next() then builds.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        main.pause().stop();
        ActivityController<Activity> search = next();
        RecyclerView contacts = list(container(search.get()).getView());
        // Clicking every laid-out result row follows each match for the typed code. Only rows that
        // fit the forced layout are children.
        for (int i = 0; i < contacts.getChildCount(); i++) {
            contacts.getChildAt(i).performClick();
        }
        search.get().finish();
        search.pause().stop().destroy();
        main.restart().resume();
        AndroidHost.settle();
        // Log lines from setup are dropped, so analytics counts inside a test only see hits from
        // that test.
        ShadowLog.clear();
    }

    /** CallManager keeps the call it follows in static fields; they are cleared like AppTestCase's. */
    @After
    public void forgetTheCall() throws Exception {
        // Only static fields that are not final are reset: booleans to false, everything else to
        // null. Final fields cannot be set this way.
        for (Field field : CallManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
        // This listener has to survive the loop above, because getClass() is called on it right
        // after. Its own wasInCall flag is reset instead. Without this, an off-hook seen in one
        // test would make the next test's first IDLE count as a call that ended.
        Field listener = CallManager.class.getDeclaredField("phoneStateListener");
        listener.setAccessible(true);
        Object phoneStateListener = listener.get(null);
        Field wasInCall = phoneStateListener.getClass().getDeclaredField("wasInCall");
        wasInCall.setAccessible(true);
        wasInCall.set(phoneStateListener, false);
    }

    @Test
    public void callFromContactDetailAsksPermissionsDialsAndRecordsTheCall() throws Exception {
        ActivityController<Activity> contact = openContact("Reclamos");
        // Screenshot of the contact detail before any call, saved under the given name.
        AndroidHost.screenshot(contact.get(), "calls-detail");
        RecyclerView areas = areas(contact.get());

        // Without CALL_PHONE the first tap asks for the permission instead of dialing.
        row(areas, "Línea gratuita").findViewById(R.id.action).performClick();
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(contact.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is delivered by hand, because Robolectric never answers the request dialog.
        // Code 2 is the request code the contact screen handles, and 0 is
        // PackageManager.PERMISSION_GRANTED.
        contact.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        // Once the call permission is granted, the app opens the system's overlay settings for its
        // own package, for a result.
        Intent overlay = shadowOf(contact.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:ar.com.raltarex", overlay.getDataString());
        // nothing dialed yet
        assertEquals(overlay.getAction(), lastStarted().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The overlay answer comes back as RESULT_OK with drawing allowed. Only then does the dial
        // intent go out.
        shadowOf(contact.get()).receiveResult(overlay, Activity.RESULT_OK, null);
        assertDialed("tel:0800-555-2482");

        // an intern is dialed as the area number followed by the extension
        tap(areas, row(areas, "Atención técnica"));
        row(areas, "Pérdidas").findViewById(R.id.action).performClick();
        // Area 4311-2000 joined to extension 101 gives 4311-2000101, with no separator between
        // them.
        assertDialed("tel:4311-2000101");

        // The contact is looked up by its object id. Every stored call must carry that contact's
        // local id.
        Contact reclamos = AppQueries.findContactByObjectId(app.getDatabase(), "con-aguas-reclamos");
        List<CallLogEntry> calls = app.getDatabase().getCallLogEntryDao().loadAll();
        // One log row per dialed number, in the order they were dialed.
        assertEquals(2, calls.size());
        assertEquals("Línea gratuita", calls.get(0).getTitle());
        assertEquals("0800-555-2482", calls.get(0).getNumber());
        assertEquals("Pérdidas", calls.get(1).getTitle());
        assertEquals("4311-2000101", calls.get(1).getNumber());
        for (CallLogEntry call : calls) {
            assertEquals(reclamos.getLocalId(), call.getContactId());
        }
        // Each successful call logs one "Perform call / Success" hit, so two calls give 2.
        assertEquals(2, analytics("&ea=Perform call, &ec=Calls, &el=Success"));
    }

    @Test
    public void bubbleShowsTheContactsNotesDuringTheCallAndGoesWhenIdle() throws Exception {
        // Both permissions are granted up front, so a tap dials at once with no request round
        // trip.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<Activity> contact = openContact("Reclamos");
        // The pencil on the contact opens the notes dialog. The notes end with a space, and the
        // popup later shows them without it.
        container(contact.get()).getView().findViewById(R.id.notesPencil).performClick();
        MaterialDialog notes = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) notes.getCustomView().findViewById(R.id.notes)).setText("Ask for Marta ");
        ((EditText) notes.getCustomView().findViewById(R.id.refNumber)).setText("Client 4471");
        notes.getActionButton(DialogAction.POSITIVE).performClick();
        AndroidHost.settle();

        RecyclerView areas = areas(contact.get());
        row(areas, "Línea gratuita").findViewById(R.id.action).performClick();
        assertDialed("tel:0800-555-2482");
        // the phone app comes to the front and the call goes off-hook
        contact.pause().stop();
        // The listener the app registered on the telephony service; call states are fed to it
        // directly.
        PhoneStateListener phone = shadowOf(telephony).getListener();
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        // Off-hook, with notes and overlays allowed, makes the app start BubbleService.
        // Robolectric only records that start, so the test builds the service from the same
        // intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BubbleService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 stand in for the system's first start command.
        ServiceController<BubbleService> bubble = Robolectric.buildService(BubbleService.class, started).create().startCommand(0, 1);
        AndroidHost.settle();
        // The service runs in the foreground, so it must have posted a notification.
        assertNotNull(shadowOf(bubble.get()).getLastForegroundNotification());
        ShadowWindowManagerImpl windows = Shadow.extract(bubble.get().getSystemService(Context.WINDOW_SERVICE));
        // The newest window view is the bubble, an ImageView showing the placeholder logo.
        View bubbleView = windows.getViews().get(windows.getViews().size() - 1);
        assertEquals(R.drawable.placeholder_logo, shadowOf(((ImageView) bubbleView).getDrawable()).getCreatedFromResId());

        long time = SystemClock.uptimeMillis();
        // A down and an up at the same point, 80 ms apart, act as a tap and open the popup as
        // another window.
        bubbleView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bubbleView.dispatchTouchEvent(MotionEvent.obtain(time, time + 80, MotionEvent.ACTION_UP, 10, 10, 0));
        AndroidHost.settle();
        View popup = windows.getViews().get(windows.getViews().size() - 1);
        // The popup shows the reference number, a line separator, then the notes with the trailing
        // space removed.
        assertEquals("Client 4471" + System.getProperty("line.separator") + "Ask for Marta",
                ((TextView) popup.findViewById(R.id.description)).getText().toString());
        // Renders the popup to a PNG, because a window added to the window manager is not part of
        // any activity screenshot.
        draw(popup, "calls-bubble-popup");
        // beside the bubble: the popup's vertical centre is the bubble's
        int[] bubbleAt = new int[2];
        // The popup's y is an offset from the screen's vertical centre. For example, a 1600 px
        // screen and a bubble at y 700 that is 100 px tall give a bubble middle of 750, so the
        // popup y must be 750 − 800 = −50.
        bubbleView.getLocationOnScreen(bubbleAt);
        int screenHeight = ((WindowManager) bubble.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        assertEquals(bubbleAt[1] + bubbleView.getHeight() / 2,
                screenHeight / 2 + ((WindowManager.LayoutParams) popup.getLayoutParams()).y);

        // IDLE after off-hook ends the call, and the app stops the bubble service.
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(BubbleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service must remove its bubble window.
        bubble.destroy();
        assertFalse(windows.getViews().contains(bubbleView));

        contact.get().finish();
        contact.destroy();
        main.restart().resume();
        // Tab 2 is recent calls, which holds the single call made above.
        RecyclerView recent = tab(2, CallLogFragment.class);
        assertEquals(Arrays.asList("Línea gratuita"), titles(recent));
        AndroidHost.screenshot(main.get(), "calls-recent");
    }

    @Test
    public void favoritesAndRecentCallsListTheirItemsAndCallAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<Activity> contact = openContact("Reclamos");
        RecyclerView areas = areas(contact.get());
        tap(areas, row(areas, "Atención técnica"));
        // The star makes Pérdidas a favourite next to Línea gratuita, which was already one.
        row(areas, "Pérdidas").findViewById(R.id.favorite).performClick();
        row(areas, "Guardia").findViewById(R.id.action).performClick();
        assertDialed("tel:4311-2099");
        // a minute later
        SystemClock.sleep(60000);
        row(areas, "Pérdidas").findViewById(R.id.action).performClick();
        assertDialed("tel:4311-2000101");
        contact.get().finish();
        contact.pause().stop().destroy();
        main.restart().resume();

        RecyclerView favorites = tab(1, FavoritesFragment.class);
        // Favourites keep Línea gratuita first, then the newly starred intern.
        assertEquals(Arrays.asList("Línea gratuita", "Pérdidas"), titles(favorites));
        AndroidHost.screenshot(main.get(), "calls-favorites");

        RecyclerView recent = tab(2, CallLogFragment.class);
        // Recent calls are newest first: Pérdidas was dialed after Guardia.
        assertEquals(Arrays.asList("Pérdidas", "Guardia"), titles(recent));
        AndroidHost.screenshot(main.get(), "calls-recent-redial");
        // The log is cleared so the redial hits below are counted alone.
        ShadowLog.clear();
        // Child 1 is the Guardia row, so redialing it should call 4311-2099 again.
        recent.getChildAt(1).performClick();
        assertDialed("tel:4311-2099");
        // A redial from the list logs one total hit and one hit for the row's title, both labelled
        // with the contact's name.
        assertEquals(1, analytics("&ea=Call touched (total), &ec=Companies, &el=Reclamos"));
        assertEquals(1, analytics("&ea=Call touched - Guardia, &ec=Companies, &el=Reclamos"));

        // The favourites list is read again after switching tabs. Its first row, Línea gratuita,
        // dials the free line.
        tab(1, FavoritesFragment.class).getChildAt(0).performClick();
        assertDialed("tel:0800-555-2482");
        // Four rows: Guardia, Pérdidas, the Guardia redial and the call from favourites.
        assertEquals(4, app.getDatabase().getCallLogEntryDao().count());
    }

    // ----- rules the jobs rest on

    @Test
    public void callPermissionRationaleAndPermanentDenial() throws Exception {
        ActivityController<Activity> contact = openContact("Reclamos");
        RecyclerView areas = areas(contact.get());
        // When Android says a rationale should be shown, the app shows a snackbar and does not
        // request the permission yet.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        row(areas, "Línea gratuita").findViewById(R.id.action).performClick();
        assertNull(shadowOf(contact.get()).getLastRequestedPermission());
        Snackbar.SnackbarLayout rationale = snackbar(contact.get());
        assertEquals(app.getString(R.string.permission_call_rationale), snackbarText(rationale));
        AndroidHost.screenshot(contact.get(), "calls-rationale");
        // The snackbar's action is what finally sends the permission request.
        rationale.findViewById(R.id.snackbar_action).performClick();
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(contact.get()).getLastRequestedPermission().requestedPermissions[0]);

        // refused with "don't ask again": the snackbar leads to the app's settings
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, false);
        // -1 is PackageManager.PERMISSION_DENIED. With no rationale wanted after a denial, the app
        // treats it as a permanent refusal.
        contact.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.CALL_PHONE}, new int[]{-1});
        Snackbar.SnackbarLayout denied = snackbar(contact.get());
        assertEquals(app.getString(R.string.permission_call_not_granted), snackbarText(denied));
        // The action then opens this app's details screen in system settings.
        denied.findViewById(R.id.snackbar_action).performClick();
        Intent settings = lastStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ar.com.raltarex", settings.getDataString());
        // No call was ever placed, so nothing was logged.
        assertEquals(0, app.getDatabase().getCallLogEntryDao().count());
    }

    @Test
    public void withoutNetworkNothingIsDialedAndTheFailureIsTracked() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowSettings.setCanDrawOverlays(true);
        // An empty operator means no mobile network, so the app refuses to dial.
        shadowOf(telephony).setNetworkOperator("");
        ActivityController<Activity> contact = openContact("Reclamos");
        row(areas(contact.get()), "Línea gratuita").findViewById(R.id.action).performClick();
        // lastStarted() returns null only when no activity was started at all, not even a dial.
        assertNull(lastStarted());
        assertEquals(app.getString(R.string.toast_error_no_call_network_available), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.getDatabase().getCallLogEntryDao().count());
        // The failure is tracked once with the "Failed" label.
        assertEquals(1, analytics("&ea=Perform call, &ec=Calls, &el=Failed"));
    }

    @Test
    public void noBubbleWithoutNotesOrWithoutOverlayPermission() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowSettings.setCanDrawOverlays(true);
        // This contact has no notes, so there is nothing for a bubble to show.
        ActivityController<Activity> contact = openContact("Atención comercial");
        CallEnds ends = new CallEnds();
        // Registered on the default bus, so the call-end results the app publishes are counted.
        EventBus.getDefault().register(ends);
        row(areas(contact.get()), "Facturación").findViewById(R.id.action).performClick();
        assertDialed("tel:4311-2100");
        PhoneStateListener phone = shadowOf(telephony).getListener();
        // idle as the listener starts, and again: no call went off-hook, so no call has ended
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(0, ends.count);
        // Off-hook without notes starts no bubble service.
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        assertNull(shadowOf(app).getNextStartedService());
        // IDLE after an off-hook is the one transition that counts as a call end.
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(1, ends.count);
        // Unregistered before the second half, so later events are not counted.
        EventBus.getDefault().unregister(ends);
        contact.get().finish();
        contact.pause().stop().destroy();
        main.restart().resume();

        // overlays refused on the settings screen: the call still goes, without a bubble
        ShadowSettings.setCanDrawOverlays(false);
        contact = openContact("Reclamos");
        container(contact.get()).getView().findViewById(R.id.notesPencil).performClick();
        MaterialDialog notes = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) notes.getCustomView().findViewById(R.id.notes)).setText("Ask for Marta");
        notes.getActionButton(DialogAction.POSITIVE).performClick();
        AndroidHost.settle();
        row(areas(contact.get()), "Línea gratuita").findViewById(R.id.action).performClick();
        // The overlay settings screen is the last thing the tap started, because drawing is not
        // allowed.
        Intent overlay = lastStarted();
        // A cancelled overlay answer still lets the call go through.
        shadowOf(contact.get()).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertDialed("tel:0800-555-2482");
        shadowOf(telephony).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        // Even with notes, no bubble starts without overlay permission.
        assertNull(shadowOf(app).getNextStartedService());
        // One row for Facturación and one for Línea gratuita.
        assertEquals(2, app.getDatabase().getCallLogEntryDao().count());
    }

    // ----- helpers

    /** Counts the calls CallManager reports ended (the entries it publishes for the recent calls). */
    public static class CallEnds {
        /**
         * Calls seen ending since the instance was registered.
         */
        int count;

        @Subscribe
        public void onEvent(CallLogResult result) {
            // Only results that do not require a notice are counted as ended calls.
            if (!result.requiresNotice) count++;
        }
    }

    private void assertDialed(String uri) {
        // lastStarted() empties the queue, so each check only sees what was started since the
        // previous one.
        Intent call = lastStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(uri, call.getDataString());
    }

    /** The activity the app started last (the queue is newest first); older ones are dropped. */
    private Intent lastStarted() {
        // Posted work on the main looper runs first, so starts it queues are recorded before
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = shadowOf(app).getNextStartedActivity();
        // Drains the rest of the queue, so an older start can never show up in a later check.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // permission requests start an activity too
        }
        return last;
    }

    private static int analytics(String hit) {
        int count = 0;
        // A plain substring match over log lines tagged GoogleAnalytics. For example, a line
        // labelled Failed is not counted when asking for Success.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            if (item.msg.contains(hit)) count++;
        }
        return count;
    }

    /** Phonebook tab: the company's row, then the contact's row; the contact detail is showing. */
    private ActivityController<Activity> openContact(String name) {
        // Leaves main stopped and the contact screen showing. Callers finish the contact and
        // restart main afterwards.
        RecyclerView companies = tab(0, CompanyListFragment.class);
        row(companies, "Aguas del Plata").performClick();
        main.pause().stop();
        ActivityController<Activity> contact = next();
        // The company screen lists its contacts. The chosen row opens that contact's detail inside
        // the same screen.
        row(list(container(contact.get()).getView()), name).performClick();
        AndroidHost.settle();
        return contact;
    }

    /** The Areas tab of the contact detail. */
    private static RecyclerView areas(Activity contact) {
        for (Fragment fragment : container(contact).getChildFragmentManager().getFragments()) {
            if (fragment instanceof ContactFragment) {
                // The list is laid out before returning, so its rows exist as children.
                RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.expandable_recycler_view);
                layout(list);
                return list;
            }
        }
        // Reached when the contact screen has no ContactFragment among the container's children.
        throw new AssertionError("no Areas tab");
    }

    private RecyclerView tab(int position, Class<? extends Fragment> type) {
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(position);
        AndroidHost.settle();
        for (Fragment fragment : ((FragmentActivity) main.get()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return list(fragment.getView());
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static Fragment container(Activity activity) {
        // Both the company and contact screens hold their content in the fragment at
        // R.id.container.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RecyclerView list(View root) {
        // EmptyRecyclerView wraps the real RecyclerView, which is laid out here so rows are bound.
        RecyclerView list = ((EmptyRecyclerView) root.findViewById(R.id.recyclerView)).getRecyclerView();
        layout(list);
        return list;
    }

    private static void layout(View view) {
        // A fixed 480 × 1600 box. Only rows that fit in it become children, so every lookup sees
        // only those rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Titles of the laid-out children in order, not of every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(title(list.getChildAt(i)));
        }
        return titles;
    }

    private static View row(RecyclerView list, String title) {
        // The first child whose title matches. A missing title fails with the titles that are
        // present.
        int index = titles(list).indexOf(title);
        if (index < 0) throw new AssertionError("no row " + title + " in " + titles(list));
        return list.getChildAt(index);
    }

    /** A finger tap on a row (expandable groups answer to touches, not to clicks). */
    private static void tap(RecyclerView list, View row) {
        long time = SystemClock.uptimeMillis();
        // 20 px in from the left edge and at the row's vertical middle. For a row at top 300 and
        // 100 px tall, that is y = 350.
        float x = row.getLeft() + 20, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // A short touch. Expandable groups need it instead of a click.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        AndroidHost.settle();
        // Laid out again, so the rows of a newly expanded group become children.
        layout(list);
    }

    private static Snackbar.SnackbarLayout snackbar(Activity activity) {
        // Pending work runs first, so a snackbar shown by a post is in the tree.
        AndroidHost.settle();
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), Snackbar.SnackbarLayout.class, found);
        assertFalse("no snackbar", found.isEmpty());
        // With several snackbars found, the last one in depth-first order is used.
        return (Snackbar.SnackbarLayout) found.get(found.size() - 1);
    }

    private static String snackbarText(View snackbar) {
        return ((TextView) snackbar.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        // Depth-first and parent before children. The view itself is checked before its children.
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static void draw(View view, String name) throws Exception {
        // The view must already have a non-zero size, since the bitmap takes its width and height.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        // Writes into target/screens, which must already exist, or FileOutputStream throws.
        try (java.io.OutputStream out = new java.io.FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Builds the activity the app started last, as Android would, and lets it settle. */
    private ActivityController<Activity> next() {
        // Takes the newest queued start. The caller must have triggered exactly the start it wants
        // built.
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs the activity through create, start and resume before it settles.
            ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
            AndroidHost.settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
