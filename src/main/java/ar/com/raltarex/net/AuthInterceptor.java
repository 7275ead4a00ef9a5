/*
 * Adds to every outgoing Retrofit request a fixed version_code header and a JSON Accept header,
 * plus an auth_token query parameter when the application holds a non-empty user token.
 */
package ar.com.raltarex.net;

import android.support.v7.recyclerview.DexApplication;
import ar.com.raltarex.services.AppUtils;

import retrofit.RequestInterceptor;

public class AuthInterceptor implements RequestInterceptor {

    private final DexApplication application;

    public AuthInterceptor(DexApplication application) {
        this.application = application;
    }

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("version_code", Integer.toString(57));
        request.addHeader("Accept", "application/json");
        // The token is read on each request, so a changed token takes effect on the next call
        // without rebuilding anything.
        String token = AppUtils.getUserToken(application);
        if (!token.isEmpty()) {
            request.addQueryParam("auth_token", token);
        }
    }
}
