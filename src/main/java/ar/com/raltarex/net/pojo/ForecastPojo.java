/*
 * Carries one forecast for display: an icon resource id and its label, a title, the minimum and
 * maximum temperature and the humidity as text, and a Calendar for when the forecast applies.
 * Every field has a plain getter and setter. The class is Serializable, so an instance can be
 * passed whole wherever Java serialization is used.
 */
package ar.com.raltarex.net.pojo;

import java.io.Serializable;
import java.util.Calendar;

/**
 * This is the representation of a single forecast
 */
public class ForecastPojo implements Serializable {

    private int iconRes;

    /**
     * Temperatures and humidity are kept as strings, so any unit or rounding has to be applied
     * before the setter is called.
     */
    private String minTemperature;

    private String maxTemperature;

    private String humidity;

    private String title;

    private String iconLabel;

    private Calendar calendar;

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public int getIconRes() {
        return iconRes;
    }

    public String getIconLabel() {
        return iconLabel;
    }

    public String getMinTemperature() {
        return minTemperature;
    }

    public String getMaxTemperature() {
        return maxTemperature;
    }

    public String getHumidity() {
        return humidity;
    }

    public String getTitle() {
        return title;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setMinTemperature(String minTemperature) {
        this.minTemperature = minTemperature;
    }

    public void setMaxTemperature(String maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIconLabel(String iconLabel) {
        this.iconLabel = iconLabel;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

}
