// Stand-in for the Facebook SDK's GraphRequest. Only "/me" is known: it answers, as JSON, the
// requested "fields" (default "id,name") from the profile that came with the token's login: "id"
// the user id, "name", "email", and "picture" as {"data":{"url":...}}. A field the login did not
// give is left out. Without a token, or for another path, the response holds an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    /** Answers on the main thread, as the real request does. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(execute());
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError("An active access token must be used to query information about the current user."));
        }
        if (!"/me".equals(graphPath) && !"me".equals(graphPath)) {
            return new GraphResponse(null, new FacebookRequestError("Unknown path: " + graphPath));
        }
        String fields = parameters == null ? null : parameters.getString("fields");
        JSONObject json = new JSONObject();
        try {
            for (String field : (fields == null ? "id,name" : fields).split(",")) {
                field = field.trim();
                if ("id".equals(field)) {
                    json.put("id", accessToken.userId);
                } else if ("picture".equals(field)) {
                    String url = accessToken.profile.getString("picture_url");
                    if (url != null) {
                        json.put("picture", new JSONObject().put("data", new JSONObject().put("url", url)));
                    }
                } else if ("name".equals(field) || "email".equals(field)) {
                    // A null value leaves the key out.
                    json.put(field, accessToken.profile.getString(field));
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(json, null);
    }
}
