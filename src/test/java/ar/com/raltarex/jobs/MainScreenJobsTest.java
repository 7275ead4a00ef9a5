/*
 * Drives the main screen end to end under Robolectric: each test opens the main activity through
 * AndroidHost, then works it with taps, drawer picks and dialog input and checks the started
 * intents, shown fragments, list titles, toasts and snackbars. mainController and main hold the
 * open activity and are shared by every helper, so openMain must run before any of them. Flows
 * that leave main take the next activity with leaveMain and return with back. The reading helpers
 * find fragments by container id or pager tag and read titles from each fragment's RecyclerView,
 * and DeviceContacts serves phone rows to the import flow.
 */
package ar.com.raltarex.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.raltarex.AndroidHost;
import ar.com.raltarex.AppTestCase;
import ar.com.raltarex.activities.LoginActivity;
import ar.com.raltarex.activities.MainActivity;
import ar.com.raltarex.activities.SearchActivity;
import ar.com.raltarex.fragments.CallLogFragment;
import ar.com.raltarex.fragments.CompanyContactsFragment;
import ar.com.raltarex.fragments.CompanyFragment;
import ar.com.raltarex.fragments.CompanyListFragment;
import ar.com.raltarex.fragments.ContactDetailFragment;
import ar.com.raltarex.fragments.ContactFormFragment;
import ar.com.raltarex.fragments.ContactSearchFragment;
import ar.com.raltarex.fragments.FavoritesFragment;
import ar.com.raltarex.fragments.NotificationListFragment;
import ar.com.raltarex.views.EmptyRecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static ar.com.raltarex.AndroidHost.back;
import static ar.com.raltarex.AndroidHost.codeSearch;
import static ar.com.raltarex.AndroidHost.drawer;
import static ar.com.raltarex.AndroidHost.follow;
import static ar.com.raltarex.AndroidHost.leaveMain;
import static ar.com.raltarex.AndroidHost.rows;
import static ar.com.raltarex.AndroidHost.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs (issue "Main screen jobs: tabs and drawer"), each run from the launcher
 * against the backend stand-in: the companies tab, the drawer's code search, about, feedback, new
 * and imported contacts, the tabs with the notification badge and the onboarding balloons; then
 * the rules and error paths they rest on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenJobsTest extends AppTestCase {

    /**
     * The action of the intent Android starts for a runtime permission request, so a started
     * intent with it shows the app asked for a permission.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /**
     * Controller of the main activity currently open; openMain sets it and the onboarding test
     * replaces it after a relaunch, and leaveMain and back need it to move away from main and
     * back.
     */
    private ActivityController<Activity> mainController;
    /**
     * The same activity as mainController, already cast so tests can call MainActivity methods
     * such as onRequestPermissionsResult directly.
     */
    private MainActivity main;

    @Before
    public void pointTheAppAtTheServer() throws Exception {
        // Runs before each test, so every test starts from the backend setup AndroidHost provides.
        AndroidHost.backend();
    }

    // ----- one test per job

    @Test
    public void companiesTabListsFollowedCompaniesAndOwnContactsByNameAndOpensEach() throws Exception {
        openMain();
        follow(mainController, "A1B2C3", 0, 1);   // Aguas del Plata, both contacts
        follow(mainController, "B2C3D4", 1);      // Energía Sur, one contact of three
        ownContact("Zapatería Ana");
        ownContact("Almacén Beto");

        // Followed companies come first and own contacts after them, each group in name order: the
        // own contacts were added in reverse order and still appear sorted.
        assertEquals(Arrays.asList("Aguas del Plata", "Energía Sur", "Almacén Beto", "Zapatería Ana"), companyTitles());
        AndroidHost.screenshot(main, "mainscreen-companies");

        // The tab is a SearchView.OnQueryTextListener that no view of the app registers; it is
        // called here as a search view would call it.
        companiesTab().onQueryTextChange("ía");
        // The query keeps only titles containing it, two of the four here.
        assertEquals(Arrays.asList("Energía Sur", "Zapatería Ana"), companyTitles());
        // An empty query restores the full list.
        companiesTab().onQueryTextChange("");
        assertEquals(4, companyTitles().size());

        // Row 0 is a company with two followed contacts, so it opens that company's contact list;
        // rows 1 (one followed contact) and 3 (an own contact) open straight to a contact's
        // detail.
        assertEquals(CompanyContactsFragment.class, openCompanyRow(0).getClass());
        assertEquals(ContactDetailFragment.class, openCompanyRow(1).getClass());
        assertEquals(ContactDetailFragment.class, openCompanyRow(3).getClass());
    }

    @Test
    public void codeSearchOpensTheCompanyOfAValidCode() throws Exception {
        openMain();
        // The code is typed with spaces and in lower case.
        MaterialDialog dialog = codeSearch(main, " a1b2c3 ");
        assertFalse(dialog.isShowing());

        ActivityController<Activity> search = leaveMain(mainController);
        // The search receives it trimmed and upper-cased, so the dialog normalises the input
        // before starting the search.
        assertEquals("A1B2C3", search.get().getIntent().getStringExtra("code"));
        Fragment shown = container(search.get());
        assertEquals(CompanyFragment.class, shown.getClass());
        assertEquals(Arrays.asList("Atención comercial", "Reclamos"), titles(list(shown)));
        AndroidHost.screenshot(search.get(), "mainscreen-codesearch");
    }

    @Test
    public void aboutOptionsOpenTheTwoPagesAndTheVersionAndFeedbackMailsTheAddress() throws Exception {
        openMain();
        String[] options = app.getResources().getStringArray(R.array.about_options);
        String[] pages = {"http://www.site.example", "http://www.site.example/prueba_4n/index_suscr.html"};
        // Options 0 and 1 open web pages; option 2 starts nothing and shows the version in a
        // toast, which is checked once the loop ends.
        for (int option = 0; option < 3; option++) {
            drawer(main, R.id.action_about);
            // The about dialog is rebuilt on each drawer pick, so the latest one is read each time
            // round the loop.
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals(3, dialog.getListView().getAdapter().getCount());
            assertEquals(options[option], String.valueOf(dialog.getListView().getAdapter().getItem(option)));
            chooseItem(dialog, option);
            assertFalse(dialog.isShowing());
            Intent page = shadowOf(app).getNextStartedActivity();
            if (option < 2) {
                assertEquals(Intent.ACTION_VIEW, page.getAction());
                assertEquals(Uri.parse(pages[option]), page.getData());
            } else {
                // A null here means option 2 started no activity.
                assertNull(page);
            }
        }
        assertEquals("Versión 2.1.1 (57)", ShadowToast.getTextOfLatestToast());

        drawer(main, R.id.action_feedback);
        // Feedback starts a chooser wrapping a mail intent, so the user picks the mail app.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Enviar comentarios", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("info@contact.example", mail.getData().getSchemeSpecificPart());
        assertEquals("DirectoryApp", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void newContactOpensTheEmptyFormAndImportAsksForContactsBeforeTheDeviceSearch() throws Exception {
        // Must be registered before main opens so that the import flow's query reaches
        // DeviceContacts.
        DeviceContacts.install();
        openMain();
        drawer(main, R.id.action_new_contact);
        ActivityController<Activity> form = leaveMain(mainController);
        Fragment shown = container(form.get());
        assertEquals(ContactFormFragment.class, shown.getClass());
        assertEquals("", ((EditText) shown.getView().findViewById(R.id.name)).getText().toString());
        AndroidHost.screenshot(form.get(), "mainscreen-newcontact");
        back(mainController, form);

        drawer(main, R.id.action_import_contact);
        // Without the permission, import asks for READ_CONTACTS with request code 1 before opening
        // anything.
        assertEquals(REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        // Granting it in the shadow app makes later permission checks pass; without this the
        // second import below would ask again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Delivers the grant the way the system would after the dialog, which is what moves the
        // app on to the device search.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});

        ActivityController<Activity> importing = leaveMain(mainController);
        shown = container(importing.get());
        assertEquals(ContactSearchFragment.class, shown.getClass());
        // One row per phone entry, so a name with two numbers appears twice.
        assertEquals(Arrays.asList("Ana Gómez", "Ana Gómez", "Beto Ruiz"), titles(list(shown)));
        AndroidHost.screenshot(importing.get(), "mainscreen-import");
        back(mainController, importing);

        // Granted once, import goes straight to the device search.
        drawer(main, R.id.action_import_contact);
        assertEquals(ContactSearchFragment.class, container(leaveMain(mainController).get()).getClass());
    }

    @Test
    public void tabsFollowThePagerBothWaysAndTheLastOneCarriesTheNotificationBadge() throws Exception {
        openMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.sliding_tabs);
        Class<?>[] pages = {CompanyListFragment.class, FavoritesFragment.class, CallLogFragment.class, NotificationListFragment.class};
        // Moving the pager must move the tab selection, and each position holds the expected
        // fragment class.
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page);
            AndroidHost.settle();
            assertEquals(page, tabs.getSelectedTabPosition());
            assertEquals(pages[page], page(page).getClass());
        }
        // The other direction: selecting a tab must move the pager.
        tabs.getTabAt(1).select();
        AndroidHost.settle();
        assertEquals(1, pager.getCurrentItem());
        AndroidHost.screenshot(main, "mainscreen-favorites");
        tabs.getTabAt(0).select();
        assertEquals(0, pager.getCurrentItem());

        // Nothing unread: the badge of the notifications tab is hidden (NotificationsJobsTest shows it).
        assertEquals(View.GONE, tabs.getTabAt(3).getCustomView().findViewById(R.id.badge).getVisibility());
    }

    // ----- rules and error paths the jobs rest on

    @Test
    public void codeSearchKeepsTheDialogOnAnInvalidCodeAndLeavesOnAnUnknownOne() throws Exception {
        openMain();
        // Rejected inputs: empty, four characters, a leading digit, and seven characters.
        for (String invalid : new String[]{"", "a1b2", "1abcde", "a1b2c3d"}) {
            MaterialDialog dialog = codeSearch(main, invalid);
            // An invalid code keeps the dialog open with an error on the field and starts nothing.
            assertTrue(dialog.isShowing());
            EditText field = (EditText) dialog.getCustomView().findViewById(R.id.code);
            assertEquals("Código inválido", String.valueOf(field.getError()));
            assertNull(shadowOf(app).getNextStartedActivity());
            // Cancel closes it, so the next input opens a fresh dialog.
            dialog.getActionButton(DialogAction.NEGATIVE).performClick();
            assertFalse(dialog.isShowing());
        }

        // A well-formed code that matches no company still starts the search, which then finishes
        // with a toast.
        codeSearch(main, "z9z9z9");
        ActivityController<Activity> search = leaveMain(mainController);
        assertTrue(search.get().isFinishing());
        assertEquals("No se encontraron resultados.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void companiesFilterWithoutHitsShowsItsEmptyViewAndTheFabAndSearchBarOpenTheSearch() throws Exception {
        openMain();
        follow(mainController, "E5F6G7", 0);
        // Taken before filtering; the same view is checked as the filter changes.
        View noHits = companiesTab().getView().findViewById(R.id.emptySearch);
        companiesTab().onQueryTextChange("xyz");
        assertEquals(0, companyTitles().size());
        assertEquals(View.VISIBLE, noHits.getVisibility());
        // A null query is treated like an empty one and brings back the single followed company.
        companiesTab().onQueryTextChange(null);
        assertEquals(Arrays.asList("Radio Taxi Puerto"), companyTitles());
        assertEquals(View.GONE, noHits.getVisibility());

        for (int view : new int[]{R.id.fab, R.id.activity_companies_search_bar}) {
            // Clears the stored flag before each click so the check below proves each of the two
            // views sets it.
            main.getSharedPreferences("ar.com.raltarex", Context.MODE_PRIVATE).edit().clear().commit();
            main.findViewById(view).performClick();
            Intent search = shadowOf(app).getNextStartedActivity();
            assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
            // Opened this way the search gets no code extra, unlike the drawer's code search.
            assertFalse(search.hasExtra("code"));
            assertTrue(main.getSharedPreferences("ar.com.raltarex", Context.MODE_PRIVATE).getBoolean("fabPressed", false));
        }
    }

    @Test
    public void importContactShowsTheRationaleAndAfterAPermanentDenialTheSettingsLink() throws Exception {
        openMain();
        // While a rationale is due, import shows a snackbar instead of requesting the permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        drawer(main, R.id.action_import_contact);
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Necesitamos permiso para leer tus contactos.", snackbarText());
        // The snackbar action then makes the actual request, with request code 1.
        snackbarAction().performClick();
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());

        // Denied with "don't ask again": the system will not ask any more.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        AndroidHost.settle();
        // A permanent denial starts nothing by itself; only the snackbar action leads to settings.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("No se otorgó el permiso para leer tus contactos.", snackbarText());
        snackbarAction().performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens on this app's own package details.
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }

    @Test
    public void onboardingBalloonsShowOnceAndCloseOnTheirButtons() throws Exception {
        openMain();
        View weather = main.findViewById(R.id.weather_onboarding_balloon);
        View fab = main.findViewById(R.id.fab_onboarding_ballon);
        assertEquals(View.VISIBLE, weather.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());
        AndroidHost.screenshot(main, "mainscreen-balloons");

        // Each close button hides only its own balloon.
        main.findViewById(R.id.map_onboarding_ballon_close).performClick();
        assertEquals(View.GONE, weather.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());
        main.findViewById(R.id.fab_onboarding_ballon_close).performClick();
        assertEquals(View.GONE, fab.getVisibility());

        // The next launch shows neither.
        mainController.pause().stop().destroy();
        Robolectric.buildActivity(LoginActivity.class).setup();
        AndroidHost.settle();
        // Takes the main activity the relaunch started.
        mainController = AndroidHost.nextController();
        main = (MainActivity) mainController.get();
        // The relaunch started nothing further beyond main.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.GONE, main.findViewById(R.id.weather_onboarding_balloon).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fab_onboarding_ballon).getVisibility());
    }

    // ----- the user's way through the app

    private void openMain() {
        mainController = AndroidHost.openMain();
        main = (MainActivity) mainController.get();
    }

    /** Drawer "new contact", a name typed, Save. */
    private void ownContact(String name) {
        drawer(main, R.id.action_new_contact);
        ActivityController<Activity> form = leaveMain(mainController);
        ((EditText) container(form.get()).getView().findViewById(R.id.name)).setText(name);
        // Saves through the form's menu; the form finishing below confirms the save went through.
        shadowOf(form.get()).clickMenuItem(11);
        AndroidHost.settle();
        assertTrue(form.get().isFinishing());
        // Returns to main so the next step works on the main screen again.
        back(mainController, form);
    }

    private Fragment openCompanyRow(int row) {
        // Clicks the row's view as it is laid out in the companies list, so row indices follow the
        // sorted titles.
        rows(list(companiesTab())).get(row).performClick();
        ActivityController<Activity> contact = leaveMain(mainController);
        Fragment shown = container(contact.get());
        // Returns to main before handing back the fragment, so openCompanyRow can be called again
        // in a row.
        back(mainController, contact);
        return shown;
    }

    private void chooseItem(MaterialDialog dialog, int position) {
        ListView items = dialog.getListView();
        // performItemClick needs a row view, which the adapter builds for that position, and
        // settle lets the dialog's click handling run.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        AndroidHost.settle();
    }

    // ----- reading the screen

    private static Fragment container(Activity activity) {
        // The controllers are typed as plain Activity, so the cast gives access to the support
        // fragment manager.
        return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Fragment page(int position) {
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>,
        // so this finds a page the pager has already created and returns null for one it has not.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private CompanyListFragment companiesTab() {
        return (CompanyListFragment) page(0);
    }

    private List<String> companyTitles() {
        return titles(list(companiesTab()));
    }

    private static RecyclerView list(Fragment fragment) {
        // EmptyRecyclerView wraps the list, and the titles and rows are read from the inner
        // RecyclerView.
        return ((EmptyRecyclerView) fragment.getView().findViewById(R.id.recyclerView)).getRecyclerView();
    }

    private String snackbarText() {
        return ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private View snackbarAction() {
        return main.findViewById(R.id.snackbar_action);
    }

    /** The device's contacts (Android's contacts provider), with three phone entries. */
    public static class DeviceContacts extends ContentProvider {

        /**
         * Three phone rows, two of them under the same name, so a name search can return
         * duplicates.
         */
        private static final String[][] PHONES = {
                {"Ana Gómez", "11-4444-0001"}, {"Ana Gómez", "11-4444-0002"}, {"Beto Ruiz", "11-4444-0003"}};

        static void install() {
            // Registered under the contacts authority, so the app's contact queries are answered
            // by this class.
            Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns the import list reads: display name, number in data1, and photo_uri,
            // which is always null.
            MatrixCursor cursor = new MatrixCursor(new String[]{"display_name", "data1", "photo_uri"});
            for (String[] phone : PHONES) {
                // Without selection args every row is returned; otherwise the first arg has its
                // LIKE wildcards stripped and is matched case-insensitively within the name, so
                // "%ana%" keeps the first two rows.
                if (args == null || phone[0].toLowerCase().contains(args[0].replace("%", "").toLowerCase())) {
                    cursor.addRow(new Object[]{phone[0], phone[1], null});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Queries are all the tests need; the write methods report nothing inserted, deleted
            // or updated.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
