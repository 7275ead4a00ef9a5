/*
 * Drives the main screen's weather bar under Robolectric from start to end: asking for location
 * permission, waiting for a fix, showing the forecast, opening the extended forecast, reusing a
 * saved forecast by its age, prompting for location settings, and handling a denied permission or
 * an offline fetch. Each test pins the framework clock to wall time and takes the location shadow
 * in setUp. It then starts MainActivity, either through launch() from LoginActivity or by building
 * it directly. Permission results, fixes and settings results are fed in by hand, and
 * AndroidHost.settle() runs after each step before the test checks the visibility and text of
 * views found inside the weather bar.
 */
package ar.com.raltarex.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ar.com.raltarex.AndroidHost;
import ar.com.raltarex.AppTestCase;
import ar.com.raltarex.activities.ExtendedWeatherActivity;
import ar.com.raltarex.activities.LoginActivity;
import ar.com.raltarex.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 16: weather on the main screen and the extended forecast. */
public class WeatherJobsTest extends AppTestCase {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final long HOUR = 3600000L;

    /**
     * The shadow of the app's LocationManager, taken fresh in each setUp. Tests push fixes and
     * provider states through it and count its GPS listeners to tell whether the app is still
     * waiting for a fix.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        // The framework's clock (DateUtils.isToday) starts in 1970 under Robolectric; the stand-in
        // dates its forecast by the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AndroidHost.backend();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Starts with no permission granted, so the bar opens on its permission group and a tap is
     * what triggers the request.
     */
    @Test
    public void weatherAsksForThePermissionThenShowsTheForecastOfTheFix() {
        MainActivity main = launch();
        View weather = main.findViewById(R.id.weather_bar);
        assertShown(weather, R.id.weather_widget_permission_group);
        assertFalse(shown(weather, R.id.weather_widget_view));

        weather.performClick();
        // The shadow only records the request. The test therefore reads the request back, then
        // grants it and calls onRequestPermissionsResult itself.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(LOCATION, request.requestedPermissions[0]);
        // Granted on the shadow application too, so any permission check the app makes inside the
        // callback agrees with the result passed in.
        shadowOf(app).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AndroidHost.settle();
        assertShown(weather, R.id.weather_view_loading);
        assertFalse(main.findViewById(R.id.weather_onboarding_balloon).isShown());

        // simulateLocation hands the fix to the listeners the app registered after the grant.
        // Without such a listener the bar would stay on loading.
        locations.simulateLocation(fix(-31.42, -64.19)); // Córdoba
        AndroidHost.settle();
        assertShown(weather, R.id.weather_widget_view);
        assertFalse(shown(weather, R.id.weather_view_loading));
        // The expected readings follow from the forecast the backend holds for the city nearest
        // this fix. The backend picks that city by haversine distance over its stored cities.
        assertEquals("13º", text(weather, R.id.weather_view_actual_value));
        // Today's range starts from the first entry's own (11.9 to 13.9) and only widens.
        assertTrue(degrees(weather, R.id.weather_view_min_value) <= 12);
        assertTrue(degrees(weather, R.id.weather_view_max_value) >= 14);
        assertShown(weather, R.id.weather_view_description);
        // No GPS listener is left after the forecast shows, so the app drops its location updates
        // once it has used the first fix.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void tapOnTheWeatherOpensTheExtendedForecastInDayOrder() {
        // The permission and a last known fix are both in place before launch. The forecast
        // therefore shows straight away, with no request and no loading step.
        shadowOf(app).grantPermissions(LOCATION);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-34.60, -58.38)); // Buenos Aires
        MainActivity main = launch();
        View weather = main.findViewById(R.id.weather_bar);
        assertEquals("19º", text(weather, R.id.weather_view_actual_value));

        weather.performClick();
        // Takes the activity started by the tap on the weather bar.
        Activity extended = AndroidHost.nextActivity();
        assertTrue(extended instanceof ExtendedWeatherActivity);
        RecyclerView rows = (RecyclerView) extended.findViewById(R.id.extended_weather_recycler);
        // The stand-in's 24 entries run every 3 hours from the current 3-hour step: 3 or 4 days.
        assertTrue(rows.getChildCount() >= 3);
        Calendar day = Calendar.getInstance();
        // Rounds down on epoch time, as the backend does with epoch seconds divided by 10800. For
        // example, 10:47 UTC becomes 09:00 UTC, so the first row's day is the day of that first
        // entry in the local calendar.
        day.setTimeInMillis(System.currentTimeMillis() / (3 * HOUR) * (3 * HOUR));
        // Each following row must be exactly one day after the row before it, counting from the
        // day of the first 3-hour step.
        for (int i = 0; i < rows.getChildCount(); i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            View row = rows.getChildAt(i);
            // The title is the long weekday name in the default locale, a space, and the day of
            // the month, e.g. "Monday 5" under an English locale.
            assertEquals(day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + " " + day.get(Calendar.DAY_OF_MONTH),
                    text(row, R.id.expanded_weather_row_title));
            assertTrue(text(row, R.id.expanded_weather_row_humidity).startsWith("%"));
            assertTrue(text(row, R.id.expanded_weather_row_min_value).endsWith("º"));
            assertFalse(text(row, R.id.expanded_weather_row_icon_label).isEmpty());
        }
    }

    @Test
    public void savedForecastIsReusedForUnderTwoHoursAndTodaysRangeStopsAtTomorrow() {
        // Only the hour and minute are zeroed. The seconds and milliseconds of now remain, which
        // still places every entry within the intended day.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        // Converted to seconds because the forecast's dt values are epoch seconds.
        long today = midnight.getTimeInMillis() / 1000;
        // Three entries fall today, at 0, 3 and 6 hours, and one falls 24 hours later. The
        // tomorrow entry's 29 to 31 must stay out of today's range.
        String saved = "[" + entry(today, 20.2f, 19.6f, 20.4f) + "," + entry(today + 3 * 3600, 23.6f, 23f, 24f) + ","
                + entry(today + 6 * 3600, 16.2f, 16f, 17f) + "," + entry(today + 24 * 3600, 30f, 29f, 31f) + "]";
        // Saved 119 minutes ago, one minute short of the two-hour limit, so the saved forecast is
        // shown without asking for a fix.
        save(saved, System.currentTimeMillis() - 119 * 60000L);

        View weather = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.weather_bar);
        AndroidHost.settle();
        assertShown(weather, R.id.weather_widget_view);
        assertFalse(shown(weather, R.id.weather_widget_permission_group));
        // Today's figures are traced from the entries. Now is 20.2, shown as 20º. Min is the
        // lowest of 19.6, 23 and 16, giving 16º. Max is the highest of 20.4, 24 and 17, giving
        // 24º.
        assertEquals("20º", text(weather, R.id.weather_view_actual_value));
        assertEquals("16º", text(weather, R.id.weather_view_min_value));
        assertEquals("24º", text(weather, R.id.weather_view_max_value));

        // Two hours old: a new fix is asked for.
        save(saved, System.currentTimeMillis() - 120 * 60000L);
        // Granted this time so the app can register for a fix. With no last known location it
        // waits on loading, with exactly one GPS listener.
        shadowOf(app).grantPermissions(LOCATION);
        weather = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.weather_bar);
        AndroidHost.settle();
        assertFalse(shown(weather, R.id.weather_widget_view));
        assertShown(weather, R.id.weather_view_loading);
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void locationOffAsksForTheSettingsUntilTurnedOn() {
        shadowOf(app).grantPermissions(LOCATION);
        // GPS is off at launch, so the app asks for the location settings screen instead of a fix.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = launch();
        View weather = main.findViewById(R.id.weather_bar);
        Intent settings = settingsRequest(main);

        // Cancelling the settings screen leaves the bar on its permission group. A tap then asks
        // for the settings again, and settingsRequest finds that second request.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertShown(weather, R.id.weather_widget_permission_group);
        weather.performClick();
        AndroidHost.settle();
        settings = settingsRequest(main);

        // The provider is turned on and a last known fix is set before RESULT_OK is delivered, so
        // the app finds a fix as soon as it handles the result.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-34.60, -58.38));
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        AndroidHost.settle();
        assertShown(weather, R.id.weather_widget_view);
        assertEquals("19º", text(weather, R.id.weather_view_actual_value));
    }

    @Test
    public void deniedPermissionAndFailedFetch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View weather = main.findViewById(R.id.weather_bar);
        weather.performClick();
        main.onRequestPermissionsResult(4, new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertShown(weather, R.id.weather_widget_permission_group);
        // A denial must not register any location listener.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        weather.performClick();
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestCode);

        // Granted while the device is offline: the fetch fails, the view hides with its toast.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are marked disconnected, so any connectivity check the app makes
        // sees the device as offline.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        shadowOf(app).grantPermissions(LOCATION);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-31.42, -64.19));
        main.onRequestPermissionsResult(4, new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        AndroidHost.settle();
        // The whole weather bar goes GONE on a failed fetch, not just its inner views.
        assertEquals(View.GONE, weather.getVisibility());
        assertEquals(main.getString(R.string.weather_view_error_loading), ShadowToast.getTextOfLatestToast());
    }

    /** From the launcher through the anonymous sign-in to the main screen (its first-time search left aside). */
    private MainActivity launch() {
        // Setting up LoginActivity signs in. settle() lets that finish and lets MainActivity start
        // before it is taken from AndroidHost.
        Robolectric.buildActivity(LoginActivity.class).setup();
        AndroidHost.settle();
        MainActivity main = (MainActivity) AndroidHost.nextActivity();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        return main;
    }

    /**
     * Drains the activities started for a result until it reaches the location settings intent,
     * and checks that the intent was started with request code 999. Intents drained on the way are
     * gone, so a second call sees only requests made after the first. It fails if none is found.
     */
    private Intent settingsRequest(MainActivity main) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.intent.getAction())) {
                assertEquals(999, started.requestCode);
                return started.intent;
            }
        }
        throw new AssertionError("no location settings asked for");
    }

    /**
     * A GPS fix stamped with the current wall time, which setUp also gave to the framework clock.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Writes the forecast JSON and its save time in milliseconds under the keys the app reads.
     * commit() writes synchronously, so an activity built right after reads the values.
     */
    private void save(String forecast, long time) {
        app.getSharedPreferences("ar.com.raltarex", Context.MODE_PRIVATE).edit()
                .putString("SavedWeather", forecast).putLong("SavedWeatherTime", time).commit();
    }

    /**
     * One forecast entry in the JSON shape the backend sends. Locale.US keeps the decimal point,
     * so 23f is written as "23.0" and 23.6f as "23.6". Humidity, weather id and description are
     * fixed.
     */
    private static String entry(long dt, float temp, float min, float max) {
        return String.format(Locale.US, "{\"dt\":%d,\"main\":{\"temp\":%.1f,\"temp_min\":%.1f,\"temp_max\":%.1f,\"humidity\":60},"
                + "\"weather\":[{\"id\":800,\"description\":\"cielo claro\"}]}", dt, temp, min, max);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Strips the degree sign and parses the rest, so "13º" gives 13. Any non-integer text throws
     * NumberFormatException.
     */
    private static int degrees(View parent, int id) {
        return Integer.parseInt(text(parent, id).replace("º", ""));
    }

    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void assertShown(View parent, int id) {
        assertTrue(shown(parent, id));
    }
}
