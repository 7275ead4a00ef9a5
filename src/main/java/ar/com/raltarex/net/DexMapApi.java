/*
 * Retrofit declaration of two read-only place queries: a nearby search filtered by location,
 * ranking and keyword, and a detail lookup by place id. All values go out as query parameters.
 */
package ar.com.raltarex.net;

import ar.com.raltarex.net.pojo.MapDetailResponsePojo;
import ar.com.raltarex.net.pojo.MapResponsePojo;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface DexMapApi {

    @GET("/place/nearbysearch/json")
    void searchNearBy(@Query("location") String location,
                      @Query("rankby") String rankby,
                      @Query("keyword") String keyword,
                      Callback<MapResponsePojo> callback);

    @GET("/place/details/json")
    void getDetail(@Query("placeid") String placeid, Callback<MapDetailResponsePojo> callback);


}
