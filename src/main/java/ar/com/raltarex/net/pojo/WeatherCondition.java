package ar.com.raltarex.net.pojo;

/**
 * One weather condition of a forecast entry: its condition code and a text description.
 */
public class WeatherCondition {

    private long id;

    private String description;

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
