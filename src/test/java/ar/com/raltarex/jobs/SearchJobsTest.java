/*
 * Robolectric tests that drive the search screens the way a user would, against a local
 * BackendServer, and then check what the app stored, showed and sent. Most tests start on the main
 * screen through openMain, open a company through openCompany, and read the outcome back through
 * the database, the server's backup for the current token, or the RecyclerView rows. The helpers
 * share the server created before each test and the main-screen controller that openMain records.
 * A test that needs a different catalog starts its own server and must point the app back at the
 * shared one when it ends.
 */
package ar.com.raltarex.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ar.com.raltarex.AndroidHost;
import ar.com.raltarex.AppTestCase;
import ar.com.raltarex.activities.SearchActivity;
import ar.com.raltarex.activities.map.MapsActivity;
import ar.com.raltarex.backend.BackendServer;
import ar.com.raltarex.db.AppQueries;
import ar.com.raltarex.db.Area;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.HasObjectId;
import ar.com.raltarex.db.Intern;
import ar.com.raltarex.db.Phone;
import ar.com.raltarex.fragments.CompanyFragment;
import ar.com.raltarex.fragments.CompanyListFragment;
import ar.com.raltarex.net.pojo.SubscriptionPojo;
import ar.com.raltarex.views.EmptyRecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static ar.com.raltarex.AndroidHost.back;
import static ar.com.raltarex.AndroidHost.fireAlarm;
import static ar.com.raltarex.AndroidHost.leaveMain;
import static ar.com.raltarex.AndroidHost.rows;
import static ar.com.raltarex.AndroidHost.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search jobs (issue "Search jobs: browse, search and subscribe to companies"), each run as the
 * user reaches it against the backend stand-in: browsing, searching by name page by page, choosing
 * and dropping a company's contacts, the filter chips and a backup refresh that merges changes;
 * then the rules and error paths they rest on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchJobsTest extends AppTestCase {

    /**
     * Set fresh before each test; followedOnServer and the backup checks read this server's state.
     */
    private BackendServer server;
    /**
     * Recorded by openMain, so companiesTab and the back and leaveMain helpers only work after
     * openMain has run in the same test.
     */
    private ActivityController<Activity> mainController;

    @Before
    public void pointTheAppAtTheServer() throws Exception {
        server = AndroidHost.backend();
    }

    // ----- one test per job

    @Test
    public void searchScreenShowsCategoriesAndTheFirstPageWithFollowedCompaniesMarked() throws Exception {
        // The first page of browsing has six companies: the whole base catalog, so no paging
        // happens here.
        ActivityController<Activity> search = openMain();
        assertEquals(Arrays.asList("Aguas del Plata", "Banco Ribereño", "Energía Sur", "Gas Pampeano",
                "Radio Taxi Puerto", "Salud Integral"), companies(search.get()));
        RecyclerView categories = (RecyclerView) search.get().findViewById(R.id.categories_recycler);
        assertEquals(Arrays.asList("Servicios públicos", "Bancos y finanzas", "Salud", "Transporte"), titles(categories));
        AndroidHost.screenshot(search.get(), "search-browse");
        back(mainController, search);

        // only the company's second contact is followed
        followHere("ent-gas", "con-gas-tramites");
        // Tapping the bar on the main screen opens search again, and this time it must reflect the
        // contact stored by followHere.
        mainController.get().findViewById(R.id.activity_companies_search_bar).performClick();
        search = leaveMain(mainController);
        // The company counts as followed although only one of its contacts is stored, so marking
        // depends on the company being present locally.
        assertEquals(Arrays.asList("Gas Pampeano"), marked(list(search.get())));
        RecyclerView categories2 = (RecyclerView) search.get().findViewById(R.id.categories_recycler);
        // Clicking the first category expands it in place: its three companies appear between it
        // and the next category, and the followed one keeps its tick there too.
        rows(categories2).get(0).performClick();
        AndroidHost.settle();
        assertEquals(Arrays.asList("Servicios públicos", "Aguas del Plata", "Energía Sur", "Gas Pampeano",
                "Bancos y finanzas", "Salud", "Transporte"), titles(categories2));
        assertEquals(Arrays.asList("Gas Pampeano"), marked(categories2));
    }

    @Test
    public void typingSearchesByNamePageByPageAndClearingBringsBackTheBrowseList() throws Exception {
        // A separate server holds the enlarged catalog, so the shared server stays unchanged for
        // other tests; the finally block stops it and points the app back at the shared one.
        BackendServer big = BackendServer.start(0);
        try {
            big.setEndpointProperties();
            // With 25 extra companies the browse list reaches 6 + 25 = 31, which is enough to span
            // two pages of 20.
            addCompanies(big, 25);
            Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
            AndroidHost.settle();

            type(search, "zeta");
            // Only the first page of 20 arrives until the screen is scrolled. Zero-padded names
            // make alphabetical order match numeric order, so "Zeta 01" comes first.
            assertEquals(20, companies(search).size());
            assertEquals("Zeta 01", companies(search).get(0));
            // While a query is active the category list is hidden, and it comes back when the
            // query is cleared.
            assertEquals(View.GONE, search.findViewById(R.id.categories_recycler).getVisibility());
            AndroidHost.screenshot(search, "search-results");
            scrollToEnd(search);
            // The scroll loads the second page: 20 + 5 = 25, ending at "Zeta 25".
            assertEquals(25, companies(search).size());
            assertEquals("Zeta 25", companies(search).get(24));

            type(search, "");
            assertEquals(20, companies(search).size());
            assertEquals("Aguas del Plata", companies(search).get(0));
            assertEquals(View.VISIBLE, search.findViewById(R.id.categories_recycler).getVisibility());
            scrollToEnd(search);
            // Browsing pages the same way: 20 on the first page and 11 more after the scroll give
            // all 31.
            assertEquals(31, companies(search).size());

            type(search, "zzz");
            // A query with no matches gives a toast rather than an empty list with no message.
            assertEquals(search.getString(R.string.toast_error_no_companies_found), ShadowToast.getTextOfLatestToast());

            // the query changed while the page of the one before was still loading: the new one's page shows
            EditText bar = (EditText) search.findViewById(R.id.activity_companies_search_bar);
            // Both queries are typed while this test holds the server's monitor. After the block
            // is left, settle lets whatever is pending finish, and only the later query's single
            // result may remain on screen.
            synchronized (big) {
                bar.setText("zeta");
                // Each wait passes the typing pause, so the first query is actually issued before
                // it is replaced.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(850));
                bar.setText("aguas");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(850));
            }
            AndroidHost.settle();
            assertEquals(Arrays.asList("Aguas del Plata"), companies(search));
        } finally {
            big.stop();
            server.setEndpointProperties();
        }
    }

    @Test
    public void choosingContactsSavesAndSubscribesThemAndDroppingThemRemovesTheCompany() throws Exception {
        ActivityController<Activity> search = openMain();
        List<View> contactRows = openCompany(search.get(), "Banco Ribereño");
        assertEquals(Collections.emptyList(), marked(list(container(search.get()))));
        AndroidHost.screenshot(search.get(), "search-company");
        // Clicking the first two contact rows selects them; nothing is saved or sent until back is
        // pressed.
        contactRows.get(0).performClick();
        contactRows.get(1).performClick();
        search.get().onBackPressed();
        AndroidHost.settle();

        // The company, its contacts and their nested phones, areas, interns, services, description
        // items and messages are all stored locally, with their server ids.
        Company banco = AppQueries.findCompanyByObjectId(app.getDatabase(), "ent-banco");
        assertEquals("Banco Ribereño", banco.getTitle());
        assertEquals(Arrays.asList("srv-banco-avisos"), objectIds(banco.getServices()));
        Contact cards = AppQueries.findContactByObjectId(app.getDatabase(), "con-banco-tarjetas");
        // NONE means the subscription reached the server, which the backup check below confirms.
        assertEquals(Contact.ApiAction.NONE, cards.getPendingAction());
        assertEquals(Arrays.asList("ph-banco-1"), objectIds(cards.getPhones()));
        assertEquals(Arrays.asList("in-banco-1", "in-banco-2"), objectIds(cards.getAreas().get(0).getInterns()));
        assertEquals(Arrays.asList("srv-banco-tarjetas"), objectIds(cards.getServices()));
        assertEquals(1, cards.getDescriptionItems().size());
        Contact branch = AppQueries.findContactByObjectId(app.getDatabase(), "con-banco-sucursal");
        assertEquals("ms-banco-1", branch.getMessages().get(0).getObjectId());
        // followedOnServer sorts the ids, so this order is alphabetical and not the order in which
        // the rows were clicked.
        assertEquals(Arrays.asList("con-banco-sucursal", "con-banco-tarjetas"), followedOnServer("ent-banco"));
        back(mainController, search);
        assertEquals(Arrays.asList("Banco Ribereño"), titles(list(companiesTab())));

        // The floating button also opens search, and the company followed above must come up
        // ticked.
        mainController.get().findViewById(R.id.fab).performClick();
        search = leaveMain(mainController);
        assertEquals(Arrays.asList("Banco Ribereño"), marked(list(search.get())));
        // Clicking an already chosen contact drops it; only that contact row is deleted and the
        // server keeps the other.
        openCompany(search.get(), "Banco Ribereño").get(0).performClick();
        search.get().onBackPressed();
        AndroidHost.settle();
        assertNull(AppQueries.findContactByObjectId(app.getDatabase(), "con-banco-sucursal"));
        assertEquals(Arrays.asList("con-banco-tarjetas"), followedOnServer("ent-banco"));

        // After the first drop, the remaining contact is at index 1. Dropping it, the last one,
        // removes the company, all contacts and the server subscription.
        openCompany(search.get(), "Banco Ribereño").get(1).performClick();
        search.get().onBackPressed();
        AndroidHost.settle();
        assertNull(AppQueries.findCompanyByObjectId(app.getDatabase(), "ent-banco"));
        assertEquals(0, app.getDatabase().getContactDao().count());
        assertEquals(0, server.backup(token()).getAsJsonArray("entities").size());
        back(mainController, search);
        assertEquals(Collections.emptyList(), titles(list(companiesTab())));
    }

    @Test
    public void filterChipOpensTheMapSearchWithItsLabel() throws Exception {
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        AndroidHost.settle();
        RecyclerView chips = (RecyclerView) search.findViewById(R.id.activity_search_options);
        // The third chip, at index 2, is expected to be the pharmacy filter. Its label becomes the
        // map's query.
        TextView pharmacy = (TextView) chips.getChildAt(2).findViewById(R.id.map_filter_label);
        assertEquals("farmacia", pharmacy.getText().toString());

        // The click goes to the chip's image view, not to the row itself.
        chips.getChildAt(2).findViewById(R.id.map_filter_image).performClick();

        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("farmacia", map.getStringExtra("defaultSearchQuery"));
    }

    @Test
    public void backupRefreshMergesChangedCompaniesRemovesVanishedChildrenAndAddsNewOnes() throws Exception {
        ActivityController<Activity> firstSearch = openMain();
        back(mainController, firstSearch);
        // The subscription is made directly through the API, so the app only learns of it through
        // the backup refresh alarm.
        followOnServer("ent-banco", "con-banco-tarjetas");
        fireAlarm("REFRESH_BACKUP");
        Company banco = AppQueries.findCompanyByObjectId(app.getDatabase(), "ent-banco");
        Contact cards = AppQueries.findContactByObjectId(app.getDatabase(), "con-banco-tarjetas");
        assertEquals(Contact.ApiAction.NONE, cards.getPendingAction());
        // Local rows are dated at the epoch and renamed, so the server's copies are the newer
        // ones. After the next refresh the server's names are expected back.
        Date old = new Date(0);
        banco.setName("Banco viejo");
        banco.setUpdatedAt(old);
        banco.update();
        cards.setName("Tarjetas viejas");
        cards.setUpdatedAt(old);
        cards.update();
        // Deleting one of the contact's phones and one of its area's interns checks that children
        // still on the server are added again.
        cards.getPhones().get(0).delete();
        Area area = cards.getAreas().get(0);
        area.getInterns().get(1).delete();
        Intern renamed = area.getInterns().get(0);
        renamed.setName("viejo");
        renamed.setUpdatedAt(old);
        renamed.update();
        // This phone and the non-user area exist only locally; the refresh is expected to delete
        // them because the server no longer lists them.
        Phone stale = phone("ph-gone");
        stale.setContactId(cards.getLocalId());
        app.getDatabase().insert(stale);
        Area staleArea = area("ar-gone", false, cards);
        // An area marked as the user's own is not on the server either, but the refresh must keep
        // it.
        Area ownArea = area("ar-own", true, cards);
        // Each reset drops the cached relation list so the next getter reads the database again;
        // without it, the list read before the inserts and deletes would be stale.
        cards.resetPhones();
        cards.resetAreas();
        area.resetInterns();

        fireAlarm("REFRESH_BACKUP");

        // The entity loaded earlier shows the server's title here, so the refresh updates the
        // stored object in place.
        assertEquals("Banco Ribereño", banco.getTitle());
        assertEquals("Tarjetas", cards.getName());
        cards.resetPhones();
        assertEquals(Arrays.asList("ph-banco-1"), objectIds(cards.getPhones()));
        cards.resetAreas();
        // The refreshed area list is the server's area followed by the user's own one.
        assertEquals(Arrays.asList("ar-banco-1", "ar-own"), objectIds(cards.getAreas()));
        area.resetInterns();
        assertEquals(Arrays.asList("Préstamos", "Inversiones"), labels(area.getInterns()));
        // The local-only area is gone, while the user's area is returned unchanged by its id.
        assertNull(app.getDatabase().getAreaDao().load(staleArea.getId()));
        assertEquals(ownArea, app.getDatabase().getAreaDao().load(ownArea.getId()));
        assertEquals(Arrays.asList("Banco Ribereño"), titles(list(companiesTab())));
    }

    // ----- rules and error paths

    @Test
    public void offlineTheSearchSaysSoAndChosenContactsWaitForTheRetryAndTheSuggestionOpensTheMap() throws Exception {
        ActivityController<Activity> search = openMain();
        // Every network reported by the ConnectivityManager is set to disconnected, so the save
        // below cannot reach the server.
        network(NetworkInfo.State.DISCONNECTED);
        openCompany(search.get(), "Gas Pampeano").get(0).performClick();
        search.get().onBackPressed();
        AndroidHost.settle();
        // POST marks the chosen contact as still to be sent, and the server has no subscription
        // yet.
        assertEquals(Contact.ApiAction.POST, AppQueries.findContactByObjectId(app.getDatabase(), "con-gas-escapes").getPendingAction());
        assertEquals(Collections.emptyList(), followedOnServer("ent-gas"));
        back(mainController, search);

        mainController.get().findViewById(R.id.activity_companies_search_bar).performClick();
        search = leaveMain(mainController);
        assertEquals(search.get().getString(R.string.toast_error_internet_network), ShadowToast.getTextOfLatestToast());
        // Offline, the list stays visible but empty, after the network toast.
        assertEquals(View.VISIBLE, search.get().findViewById(R.id.recyclerView).getVisibility());
        assertEquals(0, companies(search.get()).size());
        // Typing offline offers a suggestion row built from the query; tapping it opens the map
        // search with that query.
        type(search.get(), "farmacia de turno");
        TextView suggestion = (TextView) search.get().findViewById(R.id.suggestion_row_text);
        assertTrue(suggestion.getText().toString().contains("farmacia de turno"));
        search.get().findViewById(R.id.suggestions_row_container).performClick();
        assertEquals("farmacia de turno", shadowOf(app).getNextStartedActivity().getStringExtra("defaultSearchQuery"));

        network(NetworkInfo.State.CONNECTED);
        // After reconnecting, the retry alarm sends the pending POST, and the action returns to
        // NONE.
        fireAlarm("RETRY_ALL");
        assertEquals(Contact.ApiAction.NONE, AppQueries.findContactByObjectId(app.getDatabase(), "con-gas-escapes").getPendingAction());
        assertEquals(Arrays.asList("con-gas-escapes"), followedOnServer("ent-gas"));
    }

    // ----- the user's way through the app

    /** Launcher → anonymous sign-in → main screen → the first-time search it opens. */
    private ActivityController<Activity> openMain() {
        // startMain goes through the launcher and anonymous sign-in; the controller is kept for
        // later back and leaveMain calls.
        mainController = AndroidHost.startMain();
        return leaveMain(mainController);
    }

    /** Taps the company's row and returns the rows of its contacts. */
    private static List<View> openCompany(Activity search, String name) {
        // The row is found by the company's position in the title list. A name that is not listed
        // gives index -1 and the row lookup fails.
        rows(list(search)).get(companies(search).indexOf(name)).performClick();
        AndroidHost.settle();
        // The container must now hold the company screen; the returned rows come from its own
        // list, not from search's.
        assertEquals(CompanyFragment.class, container(search).getClass());
        return rows(list(container(search)));
    }

    /** Types into the search bar and waits out the typing pause. */
    private static void type(Activity search, String text) {
        ((EditText) search.findViewById(R.id.activity_companies_search_bar)).setText(text);
        // Advancing the main looper's clock lets the delayed search posted by the text change run;
        // settle then waits for the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(850));
        AndroidHost.settle();
    }

    /**
     * Scrolls the search screen to its end. Android tells the scroll listeners when it draws the
     * next frame, which Robolectric does not draw, so that part is played here.
     */
    private static void scrollToEnd(Activity search) {
        NestedScrollView scroll = (NestedScrollView) search.findViewById(R.id.nested_scrollview);
        // The offset lies far beyond any content height, and NestedScrollView clamps it to the
        // bottom.
        scroll.scrollTo(0, Integer.MAX_VALUE / 2);
        // The ViewTreeObserver method that notifies scroll listeners is not public API, so it is
        // called by reflection.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        AndroidHost.settle();
    }

    private void network(NetworkInfo.State state) {
        for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(state);
        }
    }

    // ----- input made here

    /** A company and one of its contacts stored here, as if followed earlier. */
    private void followHere(String companyId, String contactId) {
        // Both rows are dated now and the contact has no pending action, as a contact already
        // synced would have.
        Company company = new Company();
        company.setObjectId(companyId);
        company.setName(companyId);
        company.setUpdatedAt(new Date());
        app.getDatabase().insert(company);
        Contact contact = new Contact();
        contact.setObjectId(contactId);
        contact.setName(contactId);
        contact.setUpdatedAt(new Date());
        contact.setPendingAction(Contact.ApiAction.NONE);
        contact.setCompany(company);
        app.getDatabase().insert(contact);
    }

    /** The user follows these contacts on the server, as a subscription from elsewhere would. */
    private void followOnServer(String companyId, String... contactIds) {
        // The subscription lists exactly these contacts for the company.
        SubscriptionPojo subscription = new SubscriptionPojo(companyId);
        subscription.setContactIds(Arrays.asList(contactIds));
        // The one-element array lets the anonymous callback record success, since a local it
        // writes to cannot be reassigned.
        final boolean[] done = new boolean[1];
        app.getApi().updateContactSubscriptions(Collections.singletonList(subscription), new Callback<com.squareup.okhttp.Response>() {
            @Override
            public void success(com.squareup.okhttp.Response answer, Response response) {
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                // RetrofitError is unchecked, so rethrowing fails the test at the point of the
                // failed call.
                throw error;
            }
        });
        AndroidHost.settle();
        // The assertion proves the callback ran during settle, rather than the call being left
        // pending.
        assertTrue(done[0]);
    }

    /** Adds companies "Zeta 01".. to the server's catalog, each a copy of the taxi company. */
    private static void addCompanies(BackendServer server, int count) {
        // The catalog is read by reflection and its companies array is changed in place, so the
        // running server lists the copies without being restarted.
        JsonArray companies = ((JsonObject) ReflectionHelpers.getField(server, "catalog")).getAsJsonArray("companies");
        // The second-to-last catalog entry is used as the template.
        JsonObject taxi = companies.get(companies.size() - 2).getAsJsonObject();
        for (int i = 1; i <= count; i++) {
            JsonObject company = taxi.deepCopy();
            company.remove("code");
            company.addProperty("object_id", "ent-zeta-" + i);
            company.addProperty("name", String.format("Zeta %02d", i));
            // Each copy's first contact gets its own id, so the copies do not share a contact id
            // with the template or with each other.
            company.getAsJsonArray("contacts").get(0).getAsJsonObject().addProperty("object_id", "con-zeta-" + i);
            companies.add(company);
        }
    }

    /**
     * The phone is dated at the epoch and is not inserted here; the caller sets its contact and
     * inserts it.
     */
    private static Phone phone(String objectId) {
        Phone phone = new Phone();
        phone.setObjectId(objectId);
        phone.setName(objectId);
        phone.setNumber("4000-0000");
        phone.setUpdatedAt(new Date(0));
        return phone;
    }

    /**
     * Unlike phone, this inserts the area at once, under the contact's local id; own sets the
     * user-area flag that decides whether a refresh keeps it.
     */
    private Area area(String objectId, boolean own, Contact contact) {
        Area area = new Area();
        area.setObjectId(objectId);
        area.setName(objectId);
        area.setNumber("4000-0000");
        area.setIsUserArea(own);
        area.setUpdatedAt(new Date(0));
        area.setContactId(contact.getLocalId());
        app.getDatabase().insert(area);
        return area;
    }

    // ----- reading what came back

    private String token() {
        // Null if no token is stored; backup is then asked with null.
        return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_user_token), null);
    }

    /**
     * Collects the contact ids of one company from the server's backup; a company that is absent
     * gives an empty list.
     */
    private List<String> followedOnServer(String companyId) {
        List<String> ids = new ArrayList<>();
        for (JsonElement entity : server.backup(token()).getAsJsonArray("entities")) {
            if (entity.getAsJsonObject().get("object_id").getAsString().equals(companyId)) {
                for (JsonElement contact : entity.getAsJsonObject().getAsJsonArray("contacts")) {
                    ids.add(contact.getAsJsonObject().get("object_id").getAsString());
                }
            }
        }
        // The sort makes the comparisons independent of the order the server returns.
        Collections.sort(ids);
        return ids;
    }

    private CompanyListFragment companiesTab() {
        // Searches all fragments of the main screen; without a company list fragment the test
        // fails with an AssertionError.
        for (Fragment fragment : ((FragmentActivity) mainController.get()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CompanyListFragment) {
                return (CompanyListFragment) fragment;
            }
        }
        throw new AssertionError("no companies tab");
    }

    private static Fragment container(Activity activity) {
        // Returns whichever fragment currently fills the container: the company list in search, or
        // a company screen after openCompany.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RecyclerView list(Activity search) {
        return list(container(search));
    }

    private static RecyclerView list(Fragment fragment) {
        // EmptyRecyclerView wraps the RecyclerView, so the inner view is returned for row and
        // title helpers.
        return ((EmptyRecyclerView) fragment.getView().findViewById(R.id.recyclerView)).getRecyclerView();
    }

    private static List<String> companies(Activity search) {
        return titles(list(search));
    }

    /** The titles of the rows whose box is ticked. */
    private static List<String> marked(RecyclerView list) {
        List<String> marked = new ArrayList<>();
        for (View row : rows(list)) {
            CheckBox box = (CheckBox) row.findViewById(R.id.checkbox);
            // Rows without a checkbox, such as headers, are skipped instead of failing.
            if (box != null && box.isChecked()) {
                marked.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            }
        }
        return marked;
    }

    /**
     * Reduces any entities to their server ids, in list order, for comparing with expected ids.
     */
    private static List<String> objectIds(List<? extends HasObjectId> items) {
        List<String> ids = new ArrayList<>();
        for (HasObjectId item : items) {
            ids.add(item.getObjectId());
        }
        return ids;
    }

    /**
     * Interns are compared by label, because the refresh check is about restored names.
     */
    private static List<String> labels(List<Intern> interns) {
        List<String> labels = new ArrayList<>();
        for (Intern intern : interns) {
            labels.add(intern.getLabel());
        }
        return labels;
    }
}
