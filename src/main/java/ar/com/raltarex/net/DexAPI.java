/*
 * Declares the backend's REST endpoints for Retrofit, which builds the implementation at runtime
 * from the annotations. Every method returns void and takes a trailing Callback, so calls run
 * asynchronously and the result or error arrives in that callback. The groups cover entity listing
 * and subscriptions, user creation and backup, push registration, user-owned entities uploaded as
 * multipart forms, and notifications. Replies with no mapped body are typed as the imported okhttp
 * Response.
 */
package ar.com.raltarex.net;

import ar.com.raltarex.net.pojo.CategoryListPojo;
import ar.com.raltarex.net.pojo.CompanyPojo;
import ar.com.raltarex.net.pojo.ExtraPojo;
import ar.com.raltarex.net.pojo.GcmRegistrationPojo;
import ar.com.raltarex.net.pojo.NotificationPojo;
import ar.com.raltarex.net.pojo.SubscriptionPojo;
import ar.com.raltarex.net.pojo.UserCompanyPojo;
import ar.com.raltarex.net.pojo.UserPojo;

import com.squareup.okhttp.Response;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public interface DexAPI {

    // Companies API

    @GET("/entities")
    void listCompanies(Callback<CategoryListPojo> callback);

    /**
     * Paged form: skip is the number of entries to pass over and limit caps the page, so skip 20
     * with limit 10 asks for entries 21 to 30.
     */
    @GET("/entities")
    void listCompanies(@Query("skip") int skip, @Query("limit") int limit, Callback<CategoryListPojo> callback);

    /**
     * Adding a name filter changes the expected reply to a bare list of CompanyPojo instead of a
     * CategoryListPojo.
     */
    @GET("/entities")
    void listCompanies(@Query("name") String keyword, @Query("skip") int skip, @Query("limit") int limit, Callback<List<CompanyPojo>> callback);

    /**
     * Typed Object, so Gson hands back whatever generic shape arrives and the caller must inspect
     * it for the count.
     */
    @GET("/entities/count")
    void companiesCount(@Query("name") String keyword, Callback<Object> callback);

    /**
     * The code fills the {code} path segment, which Retrofit URL-encodes by default.
     */
    @GET("/entities/codes/{code}")
    void searchCompanyByCode(@Path("code") String companyCode, Callback<CompanyPojo> callback);

    @POST("/entities/{entityId}/contacts/{contactId}/extras")
    void createContactExtras(@Path("entityId") String entityId,
                             @Path("contactId") String contactId, @Body ExtraPojo extra,
                             Callback<Response> callback);


    /**
     * The caller supplies the TypedString body, which is sent as is. This form targets one
     * contact; the next overload targets the entity as a whole.
     */
    @POST("/entities/{entityId}/contacts/{contactId}/services/{serviceId}")
    void subscribeService(@Path("entityId") String entityId,
                          @Path("contactId") String contactId,
                          @Path("serviceId") String serviceId, @Body TypedString empty, Callback<Response> callback);

    @POST("/entities/{entityId}/services/{serviceId}")
    void subscribeService(@Path("entityId") String entityId, @Path("serviceId") String serviceId,
                          @Body TypedString empty, Callback<Response> callback);


    /**
     * DELETE counterparts of the two subscribe overloads, sent with no body.
     */
    @DELETE("/entities/{entityId}/contacts/{contactId}/services/{serviceId}")
    void unsubscribeService(@Path("entityId") String entityId,
                          @Path("contactId") String contactId,
                          @Path("serviceId") String serviceId, Callback<Response> callback);

    @DELETE("/entities/{entityId}/services/{serviceId}")
    void unsubscribeService(@Path("entityId") String entityId,
                          @Path("serviceId") String serviceId,
                          Callback<Response> callback);

    @DELETE("/entities/{entityId}/contacts/{contactId}")
    void deleteContact(@Path("entityId") String entityId, @Path("contactId") String contactId,
                       Callback<Response> callback);

    /**
     * The whole list goes out as one JSON array in a single request.
     */
    @POST("/entities/subscribe")
    void updateContactSubscriptions(@Body List<SubscriptionPojo> subscriptions, Callback<Response> callback);

    // Users API

    @POST("/users")
    void createUser(@Body UserPojo user, Callback<UserPojo> callback);

    @GET("/users")
    void getUserBackup(Callback<UserPojo> callback);

    @POST("/push_notifications")
    void subscribeGCM(@Body GcmRegistrationPojo gcmRegistrationPojo, Callback<Response> callback);

    /**
     * Sends no body or parameters of its own.
     */
    @DELETE("/push_notifications")
    void unsubscribeGCM(Callback<Response> callback);


    // User's Company API

    @Multipart
    @POST("/user_entities")
    void createUserCompany(@Part("user_entity") TypedString company,
                           @Part("cover_url") TypedFile cover,
                           @Part("logo_url") TypedFile logo,
                           Callback<UserCompanyPojo> callback);

    /**
     * Same multipart layout as createUserCompany: the user_entity text part plus the two file
     * parts, sent as a PUT to an existing id.
     */
    @Multipart
    @PUT("/user_entities/{userEntityId}")
    void updateUserCompany(@Path("userEntityId") String userEntityId,
                           @Part("user_entity") TypedString company,
                           @Part("cover_url") TypedFile cover,
                           @Part("logo_url") TypedFile logo,
                           Callback<UserCompanyPojo> callback);

    @DELETE("/user_entities/{userEntityId}")
    void deleteUserCompany(@Path("userEntityId") String userEntityId, Callback<Response> callback);


    // Services API

    @GET("/services/notifications")
    void listNotifications(Callback<List<NotificationPojo>> callback);

}
