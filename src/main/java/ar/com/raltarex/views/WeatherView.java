/*
 * Shows the current weather for the device's location and caches the last forecast list as JSON in
 * SharedPreferences, reusing it until two whole hours have passed. initView picks the starting
 * state: fresh cached data is displayed directly; otherwise a missing fine-location permission
 * shows the permission group, and a granted one starts requestLocation. The view reaches outside
 * only through EventBus: it posts LocationPermissionEvent or LocationSettingsEvent when access is
 * needed, and exposes onLocationPermissionGranted/Denied and onLocationSettingsEnabled/Denied for
 * the outcome to be reported back. A location fix flows through requestLocation, loadWeather and
 * the Retrofit callback into saveWeather and showForecast, and tapping a shown forecast posts a
 * PojoListHolder of daily summaries.
 */
package ar.com.raltarex.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.recyclerview.R;
import ar.com.raltarex.net.ConnectivityClient;
import ar.com.raltarex.net.DexWeatherApi;
import ar.com.raltarex.net.pojo.ForecastEntryPojo;
import ar.com.raltarex.net.pojo.ForecastPojo;
import ar.com.raltarex.net.pojo.ForecastResponsePojo;
import ar.com.raltarex.net.pojo.WeatherCondition;
import ar.com.raltarex.net.pojo.WeatherMain;
import ar.com.raltarex.services.AnalyticsTracker;
import ar.com.raltarex.services.AppUtils;
import ar.com.raltarex.events.PojoListHolder;
import ar.com.raltarex.utils.LocationHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class WeatherView extends LinearLayout{
    /**
     * Compared against whole elapsed hours from integer division in isSavedWeatherFresh, so saved
     * data counts as fresh until two full hours have passed.
     */
    private static final long DEFAULT_SAVED_WEATHER_VALIDITY_HOURS = 1;
    /**
     * Default endpoint; createWeatherApi lets the dex.weather.url system property replace it.
     */
    private static final String WEATHER_API_BASE_URL = "https://api.openweathermap.org/data/2.5";
    private long updateInterval = 10000L; //The update interval in milliseconds.
    private long fastestInterval = 2000L; //The fastest update interval in milliseconds.

    /**
     * Preference keys for the JSON forecast list and its save time in epoch milliseconds;
     * saveWeather writes both together.
     */
    private static final String SAVED_WEATHER_PREFERENCE_KEY = "SavedWeather";
    private static final String SAVED_WEATHER_PREFERENCE_TIME_KEY = "SavedWeatherTime";
    private SharedPreferences prefs;
    private Gson gson;
    /**
     * Read only by requestLocation, where it decides whether a LocationSettingsEvent is posted
     * when GPS is off. It starts false, so a requestLocation made from initView during
     * construction returns silently; onAttachedToWindow and onLocationPermissionGranted set it to
     * true.
     */
    private boolean permissionGranted;
    View widgetView;
    View loadingView;
    private ImageView iconView;
    private TextView descriptionView, minValueView, maxValueView, actualValueView;
    private View separatorView;
    private View permissionGroup;

    public WeatherView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public WeatherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public WeatherView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherView(Context context) {
        this(context, null);
    }

    private void initView(){
        // Inflates into this view first, so the findViewById calls below can find the layout's
        // children.
        LayoutInflater.from(getContext()).inflate(R.layout.weather_view, this);

        prefs = getContext().getSharedPreferences("ar.com.raltarex", Context.MODE_PRIVATE);
        // One instance serves both the Retrofit converter and the cache, so saved JSON and API
        // responses map to the same types.
        gson = AppUtils.createGson();

        widgetView = findViewById(R.id.weather_widget_view);
        permissionGroup = findViewById(R.id.weather_widget_permission_group);
        loadingView = findViewById(R.id.weather_view_loading);
        iconView = (ImageView) findViewById(R.id.weather_view_icon);
        descriptionView = (TextView) findViewById(R.id.weather_view_description);
        actualValueView = (TextView) findViewById(R.id.weather_view_actual_value);
        minValueView = (TextView) findViewById(R.id.weather_view_min_value);
        maxValueView = (TextView) findViewById(R.id.weather_view_max_value);
        separatorView = findViewById(R.id.weather_view_min_max_separator);

        // Null when nothing is saved or the save is stale, which falls through to the permission
        // check.
        List<ForecastEntryPojo> savedData = getSavedWeatherData();

        if (savedData != null){
            widgetView.setVisibility(View.VISIBLE);
            permissionGroup.setVisibility(View.GONE);
            // Cached data skips location and network entirely; no refresh is started here even
            // when permission is held.
            showForecast(savedData);
        } else {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //Show permission denied, tap to request permisions.
                widgetView.setVisibility(View.GONE);
                permissionGroup.setVisibility(View.VISIBLE);
                // Tapping here asks for the location permission, unlike onLocationSettingsDenied,
                // whose tap asks for the location settings.
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new LocationPermissionEvent());
                    }
                });
            } else {
                requestLocation();
            }
        }

    }

    public void onLocationPermissionGranted(){
        //Asking for weather again.
        permissionGranted = true;
        // While the permission is still not held, this returns without changes and the prompt
        // stays visible.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        permissionGroup.setVisibility(View.GONE);
        requestLocation();
    }

    public void onStop() {
    }

    public void onLocationSettingsEnabled() {
        // Retries the request; if GPS is still off and permissionGranted is set, this posts
        // another LocationSettingsEvent.
        requestLocation();
    }

    /**
     * Tapping posts a LocationSettingsEvent rather than a LocationPermissionEvent.
     */
    public void onLocationSettingsDenied() {
        // Hides the weather content, shows the prompt group and replaces any earlier tap handler.
        widgetView.setVisibility(View.GONE);
        permissionGroup.setVisibility(View.VISIBLE);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new LocationSettingsEvent());
            }
        });
    }

    /**
     * Shows the permission prompt again; tapping it asks for the location permission.
     */
    public void onLocationPermissionDenied() {
        widgetView.setVisibility(View.GONE);
        permissionGroup.setVisibility(View.VISIBLE);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new LocationPermissionEvent());
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is set regardless of the actual permission, which enables the settings prompt
        // in later requestLocation calls.
        permissionGranted = true;

        // Posts the settings prompt only when the cache is stale, fine-location permission is held
        // and GPS is off; with fresh cached data nothing is posted.
        if (!isSavedWeatherFresh() &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                LocationHelper.isGpsDisabled(getContext())  ) {
            EventBus.getDefault().post(new LocationSettingsEvent());
        }
    }

    @SuppressLint("MissingPermission")
    private void requestLocation(){
        // With GPS off nothing is requested; the settings event is posted only once
        // permissionGranted is set, so the call made during construction just returns.
        if (LocationHelper.isGpsDisabled(getContext())) {
            if (permissionGranted){
                EventBus.getDefault().post(new LocationSettingsEvent());
            }
            return;
        }

        final FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getContext());
        final DexWeatherApi api = createWeatherApi();
        // Clears the tap handler so taps during loading post no events, and swaps the prompt for
        // the loading indicator.
        setOnClickListener(null);
        permissionGroup.setVisibility(GONE);
        loadingView.setVisibility(View.VISIBLE);
        // High-accuracy updates about every 10 s, or as often as every 2 s, taken from the
        // interval fields.
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(updateInterval);
        request.setFastestInterval(fastestInterval);
        // The first delivered update loads the weather from its last location and then unregisters
        // this callback.
        final LocationCallback locationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                loadWeather(locationResult.getLastLocation(), api);
                locationClient.removeLocationUpdates(this);
            }
        };
        // Both sources run at once: a non-null cached last location loads the weather right away
        // and cancels the updates, while a null one leaves the update callback to deliver the fix.
        locationClient.requestLocationUpdates(request, locationCallback, null);
        locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null){
                    loadWeather(location, api);
                    locationClient.removeLocationUpdates(locationCallback);
                }
            }
        });
    }

    void loadWeather(Location location, final DexWeatherApi api){
        // A null location hides the whole widget instead of showing an error.
        if (location == null){
            setVisibility(GONE);
        } else {
            loadingView.setVisibility(View.VISIBLE);

            // Coordinates go to DexWeatherApi.getWeather, and Retrofit reports back later through
            // success or failure.
            api.getWeather(location.getLatitude(),location.getLongitude(), new Callback<ForecastResponsePojo>() {
                @Override
                public void success(ForecastResponsePojo forecastResponsePojo, Response response) {
                    handleWeatherResponse(forecastResponsePojo, response);
                }

                // A plain helper, not a Callback override; a cod of 200 in the body counts as
                // success, and anything else hides the widget and shows a toast.
                public void handleWeatherResponse(ForecastResponsePojo forecastResponsePojo, Response response) {
                    loadingView.setVisibility(GONE);

                    // Only a successful code refreshes the cache, so a failed call leaves the
                    // previous save and its timestamp untouched.
                    if (forecastResponsePojo.getCod() == 200) {
                        widgetView.setVisibility(View.VISIBLE);
                        saveWeather(forecastResponsePojo.getList());
                        showForecast(forecastResponsePojo.getList());
                    } else {
                        setVisibility(GONE);
                        Toast.makeText(getContext(), R.string.weather_view_error_loading, Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    // Network or conversion failures end the same way as a non-200 code: loading
                    // hidden, widget hidden and a short toast.
                    loadingView.setVisibility(GONE);

                    setVisibility(GONE);
                    Toast.makeText(getContext(), R.string.weather_view_error_loading, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    void showForecast(final List<ForecastEntryPojo> forecasts){
        // The daily breakdown is built only when tapped, from the list captured here, and then
        // posted; each tap also logs an analytics event.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new PojoListHolder(buildDailyForecasts(forecasts)));
                AnalyticsTracker.getInstance(getContext()).trackEvent("Weather", "Opened Extended Weather", null);
            }
        });
        // The list and its first entry's condition list must be non-empty; the first entry drives
        // the icon and the current temperature.
        ForecastEntryPojo mainForecast = forecasts.get(0);
        final WeatherCondition weather = mainForecast.getWeather().get(0);
        final int icon = getIconForCondition(weather.getId());
        if (icon < 0){
            iconView.setVisibility(GONE);
        } else {
            iconView.setImageResource(icon);
            iconView.setVisibility(View.VISIBLE);
        }
        iconView.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);
        final WeatherMain actualWeather = mainForecast.getMain();
        separatorView.setVisibility(VISIBLE);

        setTemperature(actualValueView, actualWeather.getTemp());

        // Min and max start from the first entry's own range and widen with the temperatures of
        // entries that fall on today.
        float minValue = actualWeather.getTempMin(), maxValue = actualWeather.getTempMax();
        for (ForecastEntryPojo weatherPojo:forecasts) {
            // getUnixTime is in seconds; multiplying by 1000L gives milliseconds in long
            // arithmetic.
            Date date = new Date(weatherPojo.getUnixTime() * 1000L);
            // Stops at the first entry not on today, relying on time order. For example, readings
            // of 20 at noon, 23 at 15:00 and 10 tomorrow at 03:00 give a max of 23, and the 10
            // never lowers the min.
            if (!DateUtils.isToday(date.getTime())) {
                break;
            }
            final float temp = weatherPojo.getMain().getTemp();
            if (temp < minValue){
                minValue = temp;
            }
            if (temp > maxValue){
                maxValue = temp;
            }
        }

        setTemperature(minValueView, minValue);

        setTemperature(maxValueView, maxValue);

    }

    /**
     * Retrieves the icon resource ID for the appropriate response code.
     */
    private int getIconForCondition(long id) {
        int icon = R.drawable.party_cloud_night;
        boolean nightTime = isNightTime();
        // Order matters: ids of 802 and up are caught before the 200–299 and 300–599 ranges, and
        // any other id, such as 701 or 100, falls to the partly cloudy pair. Each branch picks the
        // night drawable when isNightTime holds.
        if (id == 800){
            icon = nightTime?R.drawable.clear_night:R.drawable.clear;
        } else if (id == 801){
            icon = nightTime?R.drawable.party_cloud_night:R.drawable.partly_cloud;
        } else if (id >= 802){
            icon = nightTime?R.drawable.cloudy_night:R.drawable.cloudy;
        } else if (id >= 200 && id < 300){
            icon = nightTime?R.drawable.thinderstorm_night:R.drawable.thunderstorm;
        } else if (id >= 300 && id < 600){
            icon = nightTime?R.drawable.rainy_night:R.drawable.rainy;
        } else {
            icon = nightTime?R.drawable.party_cloud_night:R.drawable.partly_cloud;
        }
        return icon;
    }

    private boolean isNightTime() {
        Calendar calendar = Calendar.getInstance();
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Night means before 06:00 or from 19:00 on, since hour 18 still counts as day.
        return hour < 6 || hour > 18;
    }

    private DexWeatherApi createWeatherApi(){
        // Responses are parsed with the shared Gson, requests go through ConnectivityClient
        // wrapping OkClient, and logging is off.
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("dex.weather.url", WEATHER_API_BASE_URL))
                .setConverter(new GsonConverter(gson))
                .setClient(new ConnectivityClient(new OkClient(), getContext()))
                .setLogLevel(RestAdapter.LogLevel.NONE);

        builder.setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Every request carries the key from the weather_api_key string resource, Spanish
                // as the language and metric units as query parameters.
                request.addQueryParam("appid", getContext().getString(R.string.weather_api_key));
                request.addQueryParam("lang", "es");
                request.addQueryParam("units", "metric");
            }
        });

        return builder.build().create(DexWeatherApi.class);
    }


    void saveWeather(List<ForecastEntryPojo> list) {
        // Stores the list as JSON with the current epoch milliseconds; apply writes to disk
        // asynchronously, but the values can be read back from prefs at once.
        prefs.edit()
                .putString(SAVED_WEATHER_PREFERENCE_KEY, gson.toJson(list))
                .putLong(SAVED_WEATHER_PREFERENCE_TIME_KEY, new Date().getTime())
                .apply();
    }

    private List<ForecastEntryPojo> getSavedWeatherData(){
        List<ForecastEntryPojo> list = null;
        String savedWeather = prefs.getString(SAVED_WEATHER_PREFERENCE_KEY, null);

        // Empty or stale data yields null, the same as no data at all.
        if (!TextUtils.isEmpty(savedWeather) && isSavedWeatherFresh()){
            // A TypeToken carries the generic element type, which a plain class literal would lose
            // to erasure.
            Type collectionType = new TypeToken<ArrayList<ForecastEntryPojo>>() {}.getType();
            list = gson.fromJson(savedWeather, collectionType);
        }
        return list;
    }

    private boolean isSavedWeatherFresh(){
        // A stored time of 0 means nothing was ever saved, and such data is treated as stale.
        long savedTime = prefs.getLong(SAVED_WEATHER_PREFERENCE_TIME_KEY, 0);
        boolean fresh = false;
        if (savedTime > 0){
            // Whole hours come from integer division: saved 119 minutes ago gives 1 and is still
            // fresh, while 120 minutes gives 2 and is stale.
            final long differenceHours = (new Date().getTime() - savedTime)/ DateUtils.HOUR_IN_MILLIS;
            fresh =  differenceHours <= DEFAULT_SAVED_WEATHER_VALIDITY_HOURS;
        }
        return fresh;
    }

    public void setTemperature(TextView view, float temperature){
        // Math.round on a float rounds half up to an int: 21.5 shows as 22 and -2.5 shows as -2.
        final String temperatureString = String.valueOf(Math.round(temperature));

        view.setText(getContext().getString(R.string.weather_temp, temperatureString));

    }

    /**
     *
     * Builds one forecast entry per day of month found in the given entries.
     *
     * Min and max temperatures, along with humidity are computed from available data. Weather condition is taken from
     * the middle entry of the corresponding day.
     *
     */
    private List<ForecastPojo> buildDailyForecasts(List<ForecastEntryPojo> forecastEntries){
        // Groups entries by day of month in the default time zone and keeps the first entry's
        // Calendar for each day for the title and date.
        Map<Integer, List<ForecastEntryPojo>> dayEntries = new HashMap<>();
        Map<Integer, Calendar> dayCalendar = new HashMap<>();

        for (ForecastEntryPojo forecast : forecastEntries){
            Date time = new Date(forecast.getUnixTime() * 1000L);
            Calendar cal = Calendar.getInstance();
            cal.setTime(time);
            final int day = cal.get(Calendar.DAY_OF_MONTH);
            if (dayEntries.containsKey(day)){
                dayEntries.get(day).add(forecast);
            } else {
                List<ForecastEntryPojo> dayList = new ArrayList();
                dayList.add(forecast);
                dayEntries.put(day, dayList);
                dayCalendar.put(day, cal);
            }
        }

        List<ForecastPojo> data = new ArrayList<>();

        for (Map.Entry<Integer, List<ForecastEntryPojo>> dayEntry : dayEntries.entrySet()){
            List<ForecastEntryPojo> weatherList = dayEntry.getValue();
            // These sentinels are replaced by any real reading; stored temperatures are truncated
            // toward zero, so 21.8 becomes 21 and -3.6 becomes -3.
            int minTemp = 1000;
            int maxTemp = -1000;
            float averageHumidity = 0;
            WeatherCondition condition = new WeatherCondition();
            for (int i = 0; i < weatherList.size(); i++) {
                ForecastEntryPojo forecast = weatherList.get(i);
                final float temperature = forecast.getMain().getTemp();
                if (temperature < minTemp){
                    minTemp = (int)temperature;
                }
                if (temperature > maxTemp){
                    maxTemp = (int)temperature;
                }

                averageHumidity += forecast.getMain().getHumidity();

                // Takes the condition from index size/2: five entries pick index 2, and four
                // entries also pick index 2.
                if (i == weatherList.size()/2) {
                    condition = forecast.getWeather().get(0);
                }
            }
            // Mean humidity, later truncated and shown with a leading percent sign, so 72.6
            // becomes %72.
            averageHumidity /= weatherList.size();
            Calendar c = dayCalendar.get(dayEntry.getKey());
            // The title is the full weekday name in the default locale, a space, then the day of
            // month.
            String title = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            title += " " + c.get(Calendar.DAY_OF_MONTH);
            ForecastPojo pojo = new ForecastPojo();
            pojo.setCalendar(c);
            pojo.setHumidity("%" + String.valueOf((int) averageHumidity));
            pojo.setIconRes(getIconForCondition(condition.getId()));
            pojo.setTitle(title);
            pojo.setMaxTemperature(String.valueOf(maxTemp)+"º");
            pojo.setMinTemperature(String.valueOf(minTemp)+"º");
            // Capitalizes the first character and lowercases the rest, so "LIGHT rain" becomes
            // "Light rain".
            pojo.setIconLabel(condition.getDescription().substring(0,1).toUpperCase()+condition.getDescription().substring(1).toLowerCase());
            data.add(pojo);
        }



        return data;
    }


}
