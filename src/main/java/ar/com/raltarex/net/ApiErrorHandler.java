/*
 * Translates Retrofit failures into app exceptions by HTTP status. A 401 also posts a sticky empty
 * UserPojo on the default EventBus and returns DexSecurityException. A 404 returns DexException.
 * Any other status, or a failure that has no response at all, is returned unchanged.
 */
package ar.com.raltarex.net;

import ar.com.raltarex.errors.DexException;
import ar.com.raltarex.errors.DexSecurityException;
import ar.com.raltarex.net.pojo.UserPojo;

import java.net.HttpURLConnection;

import org.greenrobot.eventbus.EventBus;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ApiErrorHandler implements ErrorHandler {

    @Override
    public Throwable handleError(RetrofitError error) {
        Throwable result = error;
        Response resp = error.getResponse();
        if (resp != null) {
            if (HttpURLConnection.HTTP_UNAUTHORIZED == resp.getStatus()) {
                // Posted as sticky, so subscribers that register later still receive this latest
                // UserPojo.
                EventBus.getDefault().postSticky(new UserPojo());
                result = new DexSecurityException(error.getMessage());
            } else if (HttpURLConnection.HTTP_NOT_FOUND == resp.getStatus()) {
                result = new DexException(error.getMessage());
            }
        }
        return result;
    }
}
