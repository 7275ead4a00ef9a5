/*
 * Runs a map screen that searches nearby places and shows them both as numbered markers and as a
 * horizontal card list. A search needs a location, so search() parks the query in pendingQuery and
 * asks for fine-location permission. The grant, or a confirmed settings prompt, starts location
 * updates. The first fix centres the camera, runs the parked query and stops the updates. Results
 * from searchNear go to MarkerManager and PlaceAdapter as the same list, so card index and marker
 * index match. Event-bus handlers take filter taps, place taps and add-contact requests, and fetch
 * place details before opening or saving.
 */
package ar.com.raltarex.activities.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.LinearSnapHelper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.activities.MainActivity;
import ar.com.raltarex.activities.permission.DexPermission;
import ar.com.raltarex.activities.permission.PermissionActivity;
import ar.com.raltarex.adapters.filter.FilterAdapter;
import ar.com.raltarex.adapters.filter.FilterItem;
import ar.com.raltarex.adapters.filter.FilterRepository;
import ar.com.raltarex.adapters.place.PlaceAddEvent;
import ar.com.raltarex.adapters.place.PlaceAdapter;
import ar.com.raltarex.adapters.place.PlaceItemDecoration;
import ar.com.raltarex.utils.LocationHelper;
import ar.com.raltarex.net.ConnectivityClient;
import ar.com.raltarex.net.DexMapApi;
import ar.com.raltarex.net.pojo.MapDetailResponsePojo;
import ar.com.raltarex.net.pojo.MapResponsePojo;
import ar.com.raltarex.net.pojo.PlacePojo;
import ar.com.raltarex.services.AnalyticsTracker;
import ar.com.raltarex.services.AppUtils;

import com.google.gson.Gson;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class MapsActivity extends PermissionActivity implements OnMapReadyCallback {
    View loadingView;
    View searchZone;
    RecyclerView searchOptionsList;
    RecyclerView resultList;
    private DexMapApi api;

    GoogleMap map;
    EditText searchBar;
    PlaceAdapter resultsAdapter;
    /**
     * Set only by the location callback and never cleared. While it is null, search() defers the
     * query and asks for permission again instead of searching.
     */
    Location lastLocation;

    /**
     * True only when the latest camera move began with a user gesture. Moves made in code set it
     * back to false, so only a drag or pinch can reveal the search-this-zone button.
     */
    boolean cameraMovedByUser;

    /**
     * The query is read back in onCreate into pendingQuery and runs only after the first location
     * fix arrives.
     */
    public static Intent createIntent(Context context, String searchQuery) {
        Intent intent = new Intent(context, MapsActivity.class);
        intent.putExtra("defaultSearchQuery", searchQuery);
        return intent;
    }

    /**
     * Null until onMapReady runs. The scroll listener and the search success callback call it
     * without checking.
     */
    MarkerManager markerManager;
    /**
     * Holds the last non-empty query actually sent. The search-this-zone button repeats it around
     * the camera centre.
     */
    String lastQuery;

    /**
     * A query waiting for a location fix. It is cleared once the location callback has run it.
     */
    String pendingQuery;
    /**
     * Ten seconds between updates (10000 ms), and no faster than two seconds (2000 ms). Since the
     * callback unsubscribes after its first result, these mostly bound how long the first fix may
     * take.
     */
    private long locationInterval = TimeUnit.SECONDS.toMillis(10);
    private long locationFastestInterval = TimeUnit.SECONDS.toMillis(2);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maps);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_map_search_bar_container);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_menu_back);

        pendingQuery = getIntent().getStringExtra("defaultSearchQuery");

        loadingView = findViewById(R.id.activity_map_loading);
        searchZone = findViewById(R.id.activity_map_search_zone);
        searchOptionsList = (RecyclerView) findViewById(R.id.activity_map_search_options);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        searchOptionsList.setLayoutManager(layoutManager);

        searchBar = (EditText) findViewById(R.id.activity_map_search_bar);

        final LinearLayoutManager resultLayoutManager = new LinearLayoutManager(this);
        resultLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        resultList = (RecyclerView) findViewById(R.id.activity_map_result_list);
        resultList.setLayoutManager(resultLayoutManager);
        // Snapping makes one card settle in view, which the idle-scroll listener below relies on
        // to pick a single marker.
        new LinearSnapHelper().attachToRecyclerView(resultList);
        resultList.addItemDecoration(new PlaceItemDecoration());

        resultsAdapter = new PlaceAdapter();
        resultList.setAdapter(resultsAdapter);

        // Repeats the last query around the map's current centre rather than the device location.
        // The button hides whether or not a search was possible.
        searchZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map != null && !TextUtils.isEmpty(lastQuery)) {
                    LatLng latLng = map.getCameraPosition().target;
                    searchNearLatLng(lastQuery, latLng);
                }
                searchZone.setVisibility(View.GONE);
            }
        });

        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Selection is synced only when scrolling stops.
                // findFirstCompletelyVisibleItemPosition returns -1 when no card is fully shown,
                // and that case is skipped.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastPos = resultLayoutManager.findFirstCompletelyVisibleItemPosition();

                    if (lastPos >= 0) {
                        markerManager.selectPlace(lastPos);
                    }
                }
            }
        });

        searchBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = true;
                // Acting only on key-up gives one search per Enter press. Every other key returns
                // false so the EditText still handles normal typing.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    hideKeyboard();
                    search(searchBar.getText().toString());
                } else {
                    handled = false;
                }

                return handled;
            }
        });

        // On a fresh create the map is still null here. getMapAsync delivers it later through
        // onMapReady, which sets up markers and asks for permission.
        if (map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_map);
            mapFragment.getMapAsync(this);
        }

        // Must run after searchOptionsList is bound, because initApi sets its adapter.
        initApi();
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Waits for the next layout pass and then swaps in a new adapter holding the same places,
        // so the cards are rebuilt for the new size. The listener removes itself first so the
        // rebuild runs once per change. The SDK check picks the method name that older platforms
        // expose.
        final ViewTreeObserver observer = resultList.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    observer.removeGlobalOnLayoutListener(this);
                } else {
                    observer.removeOnGlobalLayoutListener(this);
                }

                List<PlacePojo> places = resultsAdapter.getPlaces();
                resultsAdapter = new PlaceAdapter();
                resultsAdapter.setPlaces(places);
                resultList.setAdapter(resultsAdapter);
            }
        });
    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void initApi() {
        Gson gson = AppUtils.createGson();

        // The base URL can be overridden through the "dex.places.url" system property. Otherwise
        // requests go to the public Google Maps API base path.
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("dex.places.url", "https://maps.googleapis.com/maps/api"))
                .setConverter(new GsonConverter(gson))
                .setClient(new ConnectivityClient(new OkClient(), this))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(new RequestInterceptor() {
                    // Adds the API key and language=es to every request made through this adapter.
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addQueryParam("key", getString(R.string.map_places_api_key));
                        request.addQueryParam("language", "es");
                    }
                })
                .build();

        searchOptionsList.setAdapter(new FilterAdapter(FilterRepository.getFilters(this)));

        showOnboardingIfNeeded();

        // searchNear and both place-detail handlers use this field.
        api = adapter.create(DexMapApi.class);
    }

    private void showOnboardingIfNeeded() {
        // The flag is saved right after the dialog is shown, not when it is dismissed, so it
        // appears on the first visit only even if the user never presses continue.
        final SharedPreferences prefs = getSharedPreferences("ar.com.raltarex", MODE_PRIVATE);
        if (!prefs.getBoolean("MAP_ONBOARDING_WAS_SHOWN", false)) {
            showOnboarding();

            // Continue leaves for MainActivity with CLEAR_TOP instead of only dismissing the
            // dialog.
            findViewById(R.id.welcome_map_dialog_continue).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MapsActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

            prefs.edit().putBoolean("MAP_ONBOARDING_WAS_SHOWN", true).apply();

        } else {
           hideOnboarding();
        }
    }

    void showOnboarding() {
        findViewById(R.id.welcome_map_dialog).setVisibility(View.VISIBLE);
        findViewById(R.id.map_onboarding_grey).setVisibility(View.VISIBLE);
    }

    void hideOnboarding() {
        findViewById(R.id.welcome_map_dialog).setVisibility(View.GONE);
        findViewById(R.id.map_onboarding_grey).setVisibility(View.GONE);
    }

    @Override
    @SuppressLint("MissingPermission")
    protected void onPermissionResult(String permission, boolean granted) {
        // Only a granted fine-location permission acts here; a denial does nothing in this method.
        // With GPS off, the settings prompt is shown and location starts later from
        // onActivityResult.
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) && granted) {
            if (LocationHelper.isGpsDisabled(this)) {
                LocationHelper.requestLocationSettings(this);
            } else {
                map.setMyLocationEnabled(true);
                requestLocationUpdates();
            }
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-cancelled result for request code 999 turns on the my-location layer and starts
        // updates, with a toast asking the user to wait for a fix.
        if (999 == requestCode) {
            if (resultCode != Activity.RESULT_CANCELED) {
                Toast.makeText(this, R.string.map_activity_wating_for_location, Toast.LENGTH_LONG).show();
                map.setMyLocationEnabled(true);
                requestLocationUpdates();
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        // Uses the fused provider at high accuracy. Passing a null Looper to
        // requestLocationUpdates delivers callbacks on the calling thread's looper, here the main
        // thread, so the views and map can be touched directly.
        final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(locationInterval);
        locationRequest.setFastestInterval(locationFastestInterval);

        client.requestLocationUpdates(locationRequest, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                super.onLocationResult(result);

                // getLastLocation can be null. In that case the camera stays put and a later
                // search() asks for permission again.
                lastLocation = result.getLastLocation();

                if (lastLocation != null) {
                    CameraUpdate locationCameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 15);
                    map.moveCamera(locationCameraUpdate);
                }

                // Runs the query that was waiting for a location, for example one from
                // createIntent or one typed before the fix. Clearing it afterwards keeps a later
                // callback from repeating it.
                if (!TextUtils.isEmpty(pendingQuery)) {
                    searchBar.setText(pendingQuery);
                    MapsActivity.this.search(pendingQuery);
                    pendingQuery = null;
                }

                // only the first location result is needed
                client.removeLocationUpdates(this);
            }
        }, null);
    }

    /**
     * Used by the search-this-zone button to search around the camera target.
     */
    void searchNearLatLng(String query, LatLng position) {
        searchNear(query, position.latitude, position.longitude);
    }

    /**
     * Searches around the device's last fix. Without a fix, the query is saved and the same
     * mandatory permission request as onMapReady is raised, which leads back to
     * requestLocationUpdates.
     */
    void search(String query) {
        if (lastLocation != null) {
            searchNear(query, lastLocation.getLatitude(), lastLocation.getLongitude());
        } else {
            pendingQuery = query;

            ensurePermission(new DexPermission.Builder(Manifest.permission.ACCESS_FINE_LOCATION)
                    .setMandatory(true)
                    .setMessageRes(R.string.permission_location_rationale)
                    .build());

        }
    }

    /**
     * An empty or null query does nothing: no spinner, no request, no tracking. The location goes
     * out as "lat,lng", for example -34.6 and -58.4 become "-34.6,-58.4", with "distance" passed
     * as the second argument.
     */
    void searchNear(String query, final double lat, final double lng) {
        if (!TextUtils.isEmpty(query)) {
            hideOnboarding();

            lastQuery = query;

            loadingView.setVisibility(View.VISIBLE);
            String location = lat + "," + lng;

            api.searchNearBy(location, "distance", query, new Callback<MapResponsePojo>() {
                @Override
                public void success(MapResponsePojo responsePojo, Response response) {
                    loadingView.setVisibility(View.GONE);
                    List<PlacePojo> places = responsePojo.getResults();
                    // Distances are measured from the search centre, which is the camera target
                    // when the search came from the zone button.
                    for (PlacePojo place: places) {
                        place.setDistanceFrom(lat, lng);
                    }

                    // Both receive the same list, keeping marker positions aligned with card
                    // positions for selectPlace and smoothScrollToPosition.
                    markerManager.showPlaces(places);
                    resultsAdapter.setPlaces(places);

                    if (places.isEmpty()) {
                        Toast.makeText(MapsActivity.this, R.string.map_activity_no_results, Toast.LENGTH_SHORT).show();
                    } else {
                        showResultsOnboarding();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(MapsActivity.this, R.string.map_activity_error_loading_data, Toast.LENGTH_SHORT).show();
                }
            });
            // Tracked as soon as the request is sent, whatever its outcome.
            AnalyticsTracker.getInstance(this).trackEvent("Search", "Map Search", query);
        }
    }

    /**
     * Unlike the map dialog, this flag is saved only when the balloon is closed. The balloon
     * therefore reappears after each search that has results until the user dismisses it.
     */
    private void showResultsOnboarding() {
        final SharedPreferences prefs = getSharedPreferences("ar.com.raltarex", MODE_PRIVATE);
        if (!prefs.getBoolean("RESULTS_MAP_ONBOARDING_WAS_SHOWN", false)) {
            final View balloon = findViewById(R.id.map_result_list_onboarding_ballon);
            balloon.setVisibility(View.VISIBLE);

            findViewById(R.id.map_result_list_onboarding_ballon_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prefs.edit().putBoolean("RESULTS_MAP_ONBOARDING_WAS_SHOWN", true).apply();
                    balloon.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Starts MainActivity in a new task stack with CLEAR_TOP, then finishes this screen. The
     * toolbar up arrow takes the same path through onSupportNavigateUp.
     */
    @Override
    public void onBackPressed() {
        // Rebuild the back stack with MainActivity before leaving
        TaskStackBuilder builder = TaskStackBuilder.create(this);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        builder.addNextIntent(intent);
        builder.startActivities();

        super.onBackPressed();
    }

    /**
     * The map arrives asynchronously from getMapAsync. The marker manager is created here, so
     * searches before this point would reach a null markerManager in their success callback.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        markerManager = new MarkerManager(this, this.map);
        markerManager.setSelectionListener(new MarkerManager.OnMarkerSelectedListener() {
            @Override
            public void onMarkerSelected(Marker marker, int position) {
                // A tapped marker scrolls the cards. When scrolling stops, the idle listener calls
                // selectPlace with the same index, which MarkerManager treats as a no-op because
                // that marker is already selected.
                resultList.smoothScrollToPosition(position);
            }
        });

        this.map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // Programmatic moves, such as the first-fix zoom, fitting markers to bounds or
                // animating to a selected marker, set this to false, so only user drags count.
                cameraMovedByUser = reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE;
            }
        });

        this.map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // The zone button shows only after a gesture move, and only if there is a previous
                // query to repeat.
                if (cameraMovedByUser && !TextUtils.isEmpty(lastQuery)) {
                    searchZone.setVisibility(View.VISIBLE);
                }
            }
        });

        // Location permission is requested as soon as the map exists. Its result, through
        // onPermissionResult, drives the first location fix.
        ensurePermission(new DexPermission.Builder(Manifest.permission.ACCESS_FINE_LOCATION)
                .setMandatory(true)
                .setMessageRes(R.string.permission_location_rationale)
                .build());

    }

    /**
     * A filter chip puts its label in the search bar and searches for it like typed text.
     */
    @Subscribe
    public void onEvent(FilterItem item) {
        searchZone.setVisibility(View.GONE);
        searchBar.setText(item.getLabel());
        search(item.getLabel());
    }

    /**
     * Fetches full details before saving. On a null result or a network failure the contact is
     * still added from the summary place, with an error toast on failure.
     */
    @Subscribe
    public void onEvent(PlaceAddEvent event) {
        loadingView.setVisibility(View.VISIBLE);
        final PlacePojo place = event.getPlace();
        api.getDetail(place.getPlaceId(), new Callback<MapDetailResponsePojo>() {
            @Override
            public void success(MapDetailResponsePojo contactDetailsPojo, Response response) {
                loadingView.setVisibility(View.GONE);
                if (contactDetailsPojo.getResult() != null) {
                    addContact(contactDetailsPojo.getResult());
                } else {
                    addContact(place);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                loadingView.setVisibility(View.GONE);
                Toast.makeText(MapsActivity.this, R.string.map_activity_load_detail_error, Toast.LENGTH_SHORT).show();
                addContact(place);
            }
        });
    }

    /**
     * Opens the detail screen only when full details arrive. Both a null result and a failure only
     * show an error toast.
     */
    @Subscribe
    public void onEvent(final PlacePojo place) {
        loadingView.setVisibility(View.VISIBLE);
        api.getDetail(place.getPlaceId(), new Callback<MapDetailResponsePojo>() {
            @Override
            public void success(MapDetailResponsePojo contactDetailsPojo, Response response) {
                if (contactDetailsPojo.getResult() == null) {
                    Toast.makeText(MapsActivity.this, R.string.map_activity_load_detail_error, Toast.LENGTH_SHORT).show();
                } else {
                    openPlaceDetail(contactDetailsPojo.getResult());
                }

                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                loadingView.setVisibility(View.GONE);
                Toast.makeText(MapsActivity.this, R.string.map_activity_load_detail_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    void openPlaceDetail(PlacePojo place) {
        Intent intent = MapDetailActivity.createIntent(this, place);
        startActivity(intent);
    }

    /**
     * Saves through PlaceContactImporter and always shows the confirmation toast afterwards.
     */
    void addContact(PlacePojo place) {
        PlaceContactImporter.addPlaceAsContact(this, app.getDatabase(), place);

        Toast.makeText(this, getString(R.string.contact_added), Toast.LENGTH_SHORT).show();
    }
}
