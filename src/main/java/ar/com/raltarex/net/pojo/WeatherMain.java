package ar.com.raltarex.net.pojo;

/**
 * The main values of a forecast entry: temperatures in the requested units and humidity in percent.
 */
public class WeatherMain {

    private float temp;

    private float tempMin;

    private float tempMax;

    private float humidity;

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public float getTemp() {
        return temp;
    }

    public float getTempMin() {
        return tempMin;
    }

    public float getTempMax() {
        return tempMax;
    }

    public float getHumidity() {
        return humidity;
    }
}
