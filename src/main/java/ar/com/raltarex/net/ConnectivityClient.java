/*
 * Wraps another Retrofit Client and refuses to send anything while AppUtils reports no network
 * connection, throwing DexIoException instead. Otherwise the request and its response pass through
 * the delegate untouched.
 */
package ar.com.raltarex.net;

import android.content.Context;

import ar.com.raltarex.errors.DexIoException;
import ar.com.raltarex.services.AppUtils;

import java.io.IOException;

import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.Response;

public class ConnectivityClient implements Client {

    private final Context context;
    private final Client delegate;

    public ConnectivityClient(Client client, Context context) {
        this.delegate = client;
        this.context = context;
    }

    @Override
    public Response execute(Request request) throws IOException {
        // Checked before every request, so an offline call never reaches the delegate.
        if (!AppUtils.isNetworkConnected(context)) {
            throw new DexIoException();
        } else {
            return delegate.execute(request);
        }
    }
}
