/*
 * Retrofit declaration of one forecast query that sends the coordinates as lat and lon and
 * delivers the parsed forecast to the callback.
 */
package ar.com.raltarex.net;

import ar.com.raltarex.net.pojo.ForecastResponsePojo;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface DexWeatherApi {
    @GET("/forecast")
    void getWeather(@Query("lat") double latitude, @Query("lon") double longitude,
                    Callback<ForecastResponsePojo> callback);
}
