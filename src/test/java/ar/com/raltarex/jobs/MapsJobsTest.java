/*
 * Drives the map screens end to end under Robolectric. Each test opens MapsActivity, either
 * through the launcher and the search screen's filter chip or directly from its intent, then
 * grants location, feeds one GPS fix and reads back the result cards, the markers and the detail
 * screen. The three fields are shared by every helper: the setup sets locationManager, and showMap
 * sets maps and map, so openMap or openMapFromSearchScreen must run before grantLocation, fix,
 * type or any reader. settle keeps idling while the map's loading view shows, because the places
 * answer arrives after the request. Map listeners are read by reflection from GoogleMap's private
 * fields and called directly in place of taps and gestures.
 */
package ar.com.raltarex.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.raltarex.AndroidHost;
import ar.com.raltarex.AppTestCase;
import ar.com.raltarex.activities.LoginActivity;
import ar.com.raltarex.activities.MainActivity;
import ar.com.raltarex.activities.map.MapDetailActivity;
import ar.com.raltarex.activities.map.MapsActivity;
import ar.com.raltarex.adapters.place.PlaceAddEvent;
import ar.com.raltarex.db.Company;
import ar.com.raltarex.db.Contact;
import ar.com.raltarex.db.DaoSession;
import ar.com.raltarex.db.DescriptionItem;
import ar.com.raltarex.db.Message;
import ar.com.raltarex.db.Phone;
import ar.com.raltarex.net.pojo.PlacePojo;
import ar.com.raltarex.services.AppUtils;
import ar.com.raltarex.views.EmptyRecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map's jobs (issue "Maps jobs"), each run from the launcher against the backend stand-in's
 * places: the map search from the search screen's filter chip, a card's place detail, and a place
 * added as the user's own contact; then the rules and error paths they rest on. The user stands
 * on Av. Corrientes and 9 de Julio; the map stand-in draws nothing, so marker taps and camera
 * gestures go through the listeners the app set on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsJobsTest extends AppTestCase {

    /**
     * The single fix every map test feeds, so the distances the cards show depend on this point.
     */
    private static final double LAT = -34.6037, LNG = -58.3816;

    /**
     * Taken once per test from the app context. Its shadow switches the GPS provider on and off,
     * records update listeners and injects fixes.
     */
    private LocationManager locationManager;
    /**
     * Set by showMap. Every screen reader and the grant go through it, so calling them before a
     * map is opened throws a NullPointerException.
     */
    private MapsActivity maps;
    /**
     * Set from the getMapAsync callback in showMap. onMap and centre read it, and the search-area
     * test moves its camera directly.
     */
    private GoogleMap map;

    /**
     * Runs before each test: it starts the backend through AndroidHost and caches the location
     * manager that fix drives.
     */
    @Before
    public void pointTheAppAtTheServer() throws Exception {
        AndroidHost.backend();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    // ----- one test per job

    @Test
    public void filterChipOfTheSearchScreenSearchesNearbyPlacesOnTheMap() throws Exception {
        openMapFromSearchScreen(2);   // "farmacia"
        // The map asks for fine location as soon as it opens, and no search runs before the grant,
        // so the list starts empty.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(maps).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, results().getAdapter().getItemCount());

        // The grant and the fix must come in this order: the search waits for a location, so the
        // cards appear only after fix settles.
        grantLocation();
        fix(LAT, LNG);

        assertEquals("farmacia", searchBar().getText().toString());
        assertEquals(Arrays.asList("1. Farmacia del Sol | 156 m", "2. Farmacia Central | 914 m"), cards());
        // Nothing is drawn, so the markers are read from GoogleMap's private markers field; there
        // is one per card here.
        assertEquals(2, this.<List<Marker>>onMap("markers").size());
        AndroidHost.screenshot(maps, "maps-search");
    }

    @Test
    public void cardOpensThePlaceDetailWhosePhoneRowCalls() throws Exception {
        openMapFromSearchScreen(2);
        grantLocation();
        fix(LAT, LNG);

        // Card 1 is the second result. openCard returns the activity that AndroidHost hands out as
        // the next one started.
        MapDetailActivity detail = openCard(1);
        assertEquals("Farmacia Central", text(detail, R.id.map_place_name));
        assertEquals("Farmacia", text(detail, R.id.map_place_type));
        assertEquals("4.1", text(detail, R.id.map_place_rating));
        assertEquals("5 opiniones", text(detail, R.id.map_place_reviews));
        assertEquals("011 4331-2200", text(detail, R.id.map_detail_phone_text));
        assertEquals("lunes: 8:00–20:00\n\n\nmartes: 8:00–20:00", text(detail, R.id.map_detail_hours_text));
        assertEquals("Bernardo de Irigoyen 450, Buenos Aires, Argentina", text(detail, R.id.map_detail_location_text));
        assertEquals("http://farmaciacentral.example", text(detail, R.id.map_detail_web_text));
        AndroidHost.screenshot(detail, "maps-detail");

        // A tap on the phone row first asks for CALL_PHONE; the call starts only after the
        // permission result is delivered by hand below.
        detail.findViewById(R.id.map_detail_phone_container).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).clearNextStartedActivities();   // the system's permission screen
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric never answers a permission request on its own, so the grant is passed to the
        // activity directly, with request code 1001.
        detail.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel: URI keeps the number exactly as displayed, spaces included.
        assertEquals("tel:011 4331-2200", call.getDataString());
    }

    @Test
    public void addAsContactStoresThePlaceAsOwnContactShownInTheCompaniesTab() throws Exception {
        openMapFromSearchScreen(2);
        grantLocation();
        fix(LAT, LNG);

        // The card's own add button stores the place without opening its detail; settle waits for
        // the writes and the toast.
        card(1).findViewById(R.id.map_place_view_add).performClick();
        settle();
        assertEquals("Contacto agregado", ShadowToast.getTextOfLatestToast());

        DaoSession db = app.getDatabase();
        Contact contact = db.getContactDao().loadAll().get(0);
        // The contact takes the place id as its object id and keeps no pending server action.
        assertEquals("pl-farmacia-2", contact.getObjectId());
        assertEquals("Farmacia Central", contact.getName());
        assertEquals(Contact.ApiAction.NONE, contact.getPendingAction());
        Company company = db.getCompanyDao().load(contact.getCompanyId());
        assertEquals("Farmacia Central", company.getTitle());
        assertEquals("#ff5891f6", company.getColor());
        Phone phone = db.getPhoneDao().loadAll().get(0);
        assertEquals("011 4331-2200", phone.getNumber());
        // The phone is joined to the contact through the shared extra id and is flagged as the
        // user's own number.
        assertEquals(contact.getExtraId(), phone.getExtraId());
        assertTrue(phone.getIsUserPhone());
        List<String> items = new ArrayList<>();
        // Description items point to the contact through position, which holds its local id. As
        // the expected strings show, type 2 carries the web address and type 3 carries
        // "lat;lng;address".
        for (DescriptionItem item : db.getDescriptionItemDao().loadAll()) {
            assertEquals((long) contact.getLocalId(), item.getPosition());
            items.add(item.getType() + " " + item.getText());
        }
        assertEquals(Arrays.asList("2 http://farmaciacentral.example",
                "3 -34.611;-58.377;Bernardo de Irigoyen 450, Buenos Aires, Argentina"), items);
        Message hours = db.getMessageDao().loadAll().get(0);
        assertEquals("Horarios de atención", hours.getName());
        assertEquals((long) contact.getLocalId(), hours.getContactId());
        // One line per weekday, seven in all.
        assertEquals(7, hours.getText().split("\n").length);

        // The company's id is the time in ms: a second add comes a moment later, as a user's would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second add goes through the detail screen of card 0, so both results end up stored
        // as companies.
        MapDetailActivity detail = openCard(0);
        detail.findViewById(R.id.map_place_view_add).performClick();
        assertEquals("Contacto agregado", ShadowToast.getTextOfLatestToast());
        detail.finish();

        // Back rebuilds the main screen in a new task (TaskStackBuilder, which Robolectric does not record).
        maps.onBackPressed();
        assertTrue(maps.isFinishing());
        // Main is built by hand from its own intent, because the back press leaves no started
        // activity to pick up.
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        AndroidHost.settle();
        // Both added places show in the companies tab, in this order.
        assertEquals(Arrays.asList("Farmacia Central", "Farmacia del Sol"), companiesTab(main));
        AndroidHost.screenshot(main, "maps-companies");
    }

    // ----- rules and error paths

    @Test
    public void withLocationOffTheMapAsksForTheSettingsAndWaitsForThemBeforeTheFix() throws Exception {
        // Opening the map directly with a query skips both the launcher and the search screen.
        openMap("panadería");
        // The provider is switched off after the map opens but before the grant, so the grant path
        // finds location off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        grantLocation();
        // With GPS off, the map starts a settings resolution with request code 999 and registers
        // no updates.
        assertEquals(999, shadowOf(maps).getLastIntentSenderRequest().requestCode);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // A cancelled settings screen still leaves no listener registered.
        shadowOf(maps).callOnActivityResult(999, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only an OK result with the provider on leads to the waiting toast and the update request
        // that the fix below answers.
        shadowOf(maps).callOnActivityResult(999, Activity.RESULT_OK, null);
        assertEquals("Esperando la ubicación…", ShadowToast.getTextOfLatestToast());
        fix(LAT, LNG);
        assertEquals(Arrays.asList("1. Panadería La Espiga | 515 m"), cards());
        // The fix is used once: the updates stop after it.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void searchBarSearchesTheTypedWordsIgnoresAnEmptyOneAndToastsNoResultsOrAFailure() throws Exception {
        openMap(null);   // the search screen's map button gives no query
        grantLocation();
        fix(LAT, LNG);
        assertEquals(0, results().getAdapter().getItemCount());

        // An empty query shows no toast at all, and no toast has appeared earlier in this test.
        type("");
        assertNull(ShadowToast.getTextOfLatestToast());
        type("zapatería");
        // A query with no matches toasts and leaves the list empty.
        assertEquals("No se encontraron lugares.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, results().getAdapter().getItemCount());
        type("cerrajeria");
        assertEquals(Arrays.asList("1. Cerrajería Rápida | 1252 m"), cards());

        // The places property points at a closed local port, so the next map's request fails.
        System.setProperty("dex.places.url", "http://127.0.0.1:1/maps/api");
        // No second grant is needed: the permission granted to the app above still holds for the
        // new map.
        openMap("banco");
        fix(LAT, LNG);
        assertEquals("Error al cargar los lugares.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markerTapScrollsToItsCardAndTheCardInViewSelectsItsMarkerThenSearchThisAreaFollowsAPan() throws Exception {
        openMap("banco");
        grantLocation();
        fix(LAT, LNG);
        List<Marker> markers = onMap("markers");
        LinearLayoutManager cardsLayout = (LinearLayoutManager) results().getLayoutManager();

        // The stored click listener is called with the second marker, as a tap on it would be.
        this.<GoogleMap.OnMarkerClickListener>onMap("onMarkerClickListener").onMarkerClick(markers.get(1));
        settle();
        // The list scrolls until card 1 is the first fully visible card, and the camera centres on
        // its marker.
        assertEquals(1, cardsLayout.findFirstCompletelyVisibleItemPosition());
        assertEquals(markers.get(1).getPosition(), centre());

        // A fling back toward the start. Two seconds of idling let the scroll finish, so card 0
        // comes into view and the map follows it.
        results().fling(-8000, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, cardsLayout.findFirstCompletelyVisibleItemPosition());
        assertEquals(markers.get(0).getPosition(), centre());

        // A camera move from code offers nothing; the user's pan south-west (a gesture, then idle) does.
        View searchZone = maps.findViewById(R.id.activity_map_search_zone);
        // A camera move made from code does not report a gesture start, so the search-area button
        // stays hidden.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-34.62, -58.39)));
        assertEquals(View.GONE, searchZone.getVisibility());
        // The move-started callback with REASON_GESTURE, followed by idle, is the sequence that
        // shows the button.
        this.<GoogleMap.OnCameraMoveStartedListener>onMap("onCameraMoveStartedListener")
                .onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        this.<GoogleMap.OnCameraIdleListener>onMap("onCameraIdleListener").onCameraIdle();
        assertEquals(View.VISIBLE, searchZone.getVisibility());
        settle();
        AndroidHost.screenshot(maps, "maps-searchzone");

        // Searching this area replaces the results and hides the button again.
        searchZone.performClick();
        settle();
        assertEquals(View.GONE, searchZone.getVisibility());
        assertEquals(Arrays.asList("1. Cajero Automático Plaza | 1907 m", "2. Banco Ribereño Sucursal Centro | 2156 m"), cards());
    }

    @Test
    public void detailHidesTheRowsAPlaceLacks() throws Exception {
        // This place has a location but no phone, hours or web address.
        openMap("cajero");
        grantLocation();
        fix(LAT, LNG);
        MapDetailActivity detail = openCard(0);
        assertEquals("Cajero Automático Plaza", text(detail, R.id.map_place_name));
        for (int row : new int[]{R.id.map_detail_phone_container, R.id.map_detail_hours_container, R.id.map_detail_web_container}) {
            assertEquals(View.GONE, detail.findViewById(row).getVisibility());
        }
        assertEquals(View.VISIBLE, detail.findViewById(R.id.map_detail_location_container).getVisibility());

        // a card that showed a place's photo, bound again to a place without photos, shows none
        RecyclerView.Adapter cards = results().getAdapter();
        // The holder is made straight from the adapter, so the same holder can be bound to card 1
        // and then to card 0 with no recycling in between.
        RecyclerView.ViewHolder recycled = cards.createViewHolder(results(), cards.getItemViewType(1));
        cards.bindViewHolder(recycled, 1);
        cards.bindViewHolder(recycled, 0);
        assertNull(((ImageView) recycled.itemView.findViewById(R.id.map_place_image)).getDrawable());

        // hours given in one line show that line
        PlacePojo kiosk = AppUtils.createGson().fromJson("{\"place_id\":\"pl-kiosco\",\"name\":\"Kiosco 24 horas\","
                + "\"types\":[\"store\"],\"opening_hours\":{\"weekday_text\":[\"Abierto las 24 horas\"]}}", PlacePojo.class);
        // The detail is built from a PlacePojo carried in its intent, with no search before it.
        detail = Robolectric.buildActivity(MapDetailActivity.class, MapDetailActivity.createIntent(app, kiosk)).setup().get();
        assertEquals("Abierto las 24 horas", text(detail, R.id.map_detail_hours_text));
    }

    @Test
    public void locationRationaleLeadsToTheRequestAndADenialForGoodAsksNoMore() throws Exception {
        // denied once before: the map explains, and OK asks the system
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        openMap(null);
        // With a rationale due, the map shows its dialog before making any system request.
        assertNull(shadowOf(maps).getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_location_rationale), shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(maps).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // denied with "don't ask again": neither asked nor explained again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        // A denial while the rationale flag is false. Identity checks against the earlier request
        // and dialog prove that neither is made again.
        maps.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertSame(request, shadowOf(maps).getLastRequestedPermission());
        assertSame(rationale, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void placeWhoseDetailsAreGoneIsAddedFromItsSummaryButNotOpened() throws Exception {
        // No grant here: place events are posted straight on the default EventBus, which the open
        // map screen receives.
        openMap(null);
        PlacePojo gone = AppUtils.createGson().fromJson("{\"place_id\":\"pl-cerrado\",\"name\":\"Kiosco Cerrado\","
                + "\"types\":[\"store\"],\"geometry\":{\"location\":{\"lat\":-34.6,\"lng\":-58.38}}}", PlacePojo.class);

        // A bare PlacePojo on the bus asks for that place's detail. The details cannot be loaded
        // here, so an error toasts and no detail activity starts.
        EventBus.getDefault().post(gone);
        settle();
        assertEquals("Error al cargar el detalle del lugar.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A PlaceAddEvent stores the place from the summary it carries. Its coordinates become the
        // location item, and since it has no hours no message is stored.
        EventBus.getDefault().post(new PlaceAddEvent(gone));
        settle();
        assertEquals("Contacto agregado", ShadowToast.getTextOfLatestToast());
        Contact contact = app.getDatabase().getContactDao().loadAll().get(0);
        assertEquals("Kiosco Cerrado", contact.getName());
        assertEquals("Kiosco Cerrado", contact.getCompany().getTitle());
        assertTrue(app.getDatabase().getDescriptionItemDao().loadAll().get(0).getText().startsWith("-34.6;-58.38;"));
        assertTrue(app.getDatabase().getMessageDao().loadAll().isEmpty());
    }

    // ----- the user's steps

    /** Launcher, first-time search screen, the filter chip at CHIP: the map it opens. */
    private void openMapFromSearchScreen(int chip) throws Exception {
        // On a first start, login leads to main, which opens the search screen.
        // AndroidHost.nextController hands out each started activity in order.
        Robolectric.buildActivity(LoginActivity.class).setup();
        AndroidHost.settle();
        AndroidHost.nextController().pause().stop();   // the main screen, under the first-time search screen
        ActivityController<Activity> search = AndroidHost.nextController();
        RecyclerView chips = (RecyclerView) search.get().findViewById(R.id.activity_search_options);
        // A click on the chip's image starts the map with that chip's query.
        chips.findViewHolderForAdapterPosition(chip).itemView.findViewById(R.id.map_filter_image).performClick();
        // The search screen is stopped, as it is once the map covers it.
        search.pause().stop();
        showMap(AndroidHost.nextController());
    }

    /** The map as the search screen starts it, with this query (or none). */
    private void openMap(String query) throws Exception {
        showMap(Robolectric.buildActivity(MapsActivity.class, MapsActivity.createIntent(app, query)).setup());
    }

    private void showMap(ActivityController<? extends Activity> controller) throws Exception {
        // The cast fails unless the controller's activity is the map screen.
        maps = (MapsActivity) controller.get();
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.activity_map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        // settle runs the looper, so the map callback fires and map is set before anything reads
        // it.
        settle();
        shadowOf(app).clearNextStartedActivities();   // the system's permission screen
    }

    private void grantLocation() {
        // Both steps are needed: the shadow grant makes later permission checks pass, and the
        // result call is what the activity acts on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        maps.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
    }

    /** A location fix from the GPS. */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // The location goes to the GPS listeners registered at this moment, so a fix sent before
        // the grant reaches nothing.
        shadowOf(locationManager).simulateLocation(location);
        settle();
    }

    /** Typed into the map's search bar, then Enter. */
    private void type(String text) {
        EditText bar = searchBar();
        bar.setText(text);
        bar.requestFocus();
        // Robolectric does not track focus on its own, so the focus is set on the shadow. The
        // Enter down and up pair then triggers the bar's search.
        shadowOf(maps).setCurrentFocus(bar);
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    private MapDetailActivity openCard(int position) {
        card(position).performClick();
        settle();
        // The card click starts the detail, and nextController builds that activity from the
        // started intent.
        return (MapDetailActivity) AndroidHost.nextController().get();
    }

    /** Lets the app rest, and while the map shows its loading view, waits on for the places' answer. */
    private void settle() {
        AndroidHost.settle();
        // The loop is capped at 20 extra rounds, so a loading view that never hides ends the wait
        // instead of looping forever.
        for (int wait = 0; wait < 20 && maps.findViewById(R.id.activity_map_loading).getVisibility() == View.VISIBLE; wait++) {
            AndroidHost.settle();
        }
    }

    // ----- reading the screen

    /** What the app set on the map stand-in, read from its field of that name. */
    @SuppressWarnings("unchecked")
    private <T> T onMap(String field) throws Exception {
        // The field is private to GoogleMap and is opened by reflection. The unchecked cast leaves
        // the type to the caller, as in this.<List<Marker>>onMap("markers").
        Field kept = GoogleMap.class.getDeclaredField(field);
        kept.setAccessible(true);
        return (T) kept.get(map);
    }

    private LatLng centre() {
        return map.getCameraPosition().target;
    }

    private EditText searchBar() {
        return (EditText) maps.findViewById(R.id.activity_map_search_bar);
    }

    private RecyclerView results() {
        return (RecyclerView) maps.findViewById(R.id.activity_map_result_list);
    }

    private View card(int position) {
        // Only holders that are laid out are found; a position off screen gives null here and then
        // a NullPointerException.
        return results().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Each card's title and distance. */
    private List<String> cards() {
        List<String> cards = new ArrayList<>();
        for (int position = 0; position < results().getAdapter().getItemCount(); position++) {
            // The name view holds the numbered title and the type view the distance, so "1.
            // Farmacia del Sol" and "156 m" give "1. Farmacia del Sol | 156 m".
            cards.add(text(card(position), R.id.map_place_name) + " | " + text(card(position), R.id.map_place_type));
        }
        return cards;
    }

    private static List<String> companiesTab(Activity main) {
        // The tag follows FragmentPagerAdapter's naming for page 0 of the pager, which holds the
        // companies tab.
        Fragment tab = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        RecyclerView list = ((EmptyRecyclerView) tab.getView().findViewById(R.id.recyclerView)).getRecyclerView();
        List<String> titles = new ArrayList<>();
        // Only the children laid out are read, in screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.title));
        }
        return titles;
    }

    private static String text(Activity activity, int id) {
        // Searching from the decor view finds any view in the activity's window.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
