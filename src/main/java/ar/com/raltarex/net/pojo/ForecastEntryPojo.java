package ar.com.raltarex.net.pojo;

import java.util.List;

/**
 * This represents a single entry for a forecast.
 * Each entry is made for a single date time and has a main object with the information and a list of weather elements
 */
public class ForecastEntryPojo {

    // Unix time of the entry
    private long dt;

    private WeatherMain main;

    private List<WeatherCondition> weather;

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public List<WeatherCondition> getWeather() {
        return weather;
    }

    public WeatherMain getMain() {
        return main;
    }

    /**
     * Returns dt unchanged, so the value is in seconds and must be multiplied by 1000 for
     * java.util.Date.
     */
    public long getUnixTime() {
        return dt;
    }
}
