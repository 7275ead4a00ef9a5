// Stand-in for the Facebook SDK's LoginManager. Nothing of Facebook's is opened: a login starts
// com.facebook.FacebookActivity (not in this app; whatever answers plays it) for result code
// 64206, with the asked permissions as the string list extra "permissions". The result Intent,
// handed to CallbackManager.onActivityResult, carries the login as extras:
//   "error"              (String) a failed login: FacebookCallback.onError with this message
//   RESULT_OK and
//   "access_token"       (String, required: without it the login is an error) the token
//   "user_id"            (String) the user id
//   "granted_permissions", "denied_permissions" (string lists) the recently granted / denied
//                        permissions of the LoginResult
//   "name", "email", "picture_url" (String) the profile GraphRequest "/me" answers from
// Any other result (or no Intent) is a cancelled login: FacebookCallback.onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoginManager {

    // CallbackManagerImpl.RequestCodeOffset.Login of the real SDK (0xface).
    private static final int LOGIN_REQUEST_CODE = 64206;

    private static LoginManager instance;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return LoginManager.this.onActivityResult(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent()
                .setClassName(activity, "com.facebook.FacebookActivity")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
        } else if (data.getStringExtra("access_token") == null) {
            callback.onError(new FacebookException("The login result has no access token"));
        } else {
            AccessToken accessToken = new AccessToken(data.getStringExtra("access_token"),
                    data.getStringExtra("user_id"), data.getExtras());
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken,
                    toSet(data.getStringArrayListExtra("granted_permissions")),
                    toSet(data.getStringArrayListExtra("denied_permissions"))));
        }
        return true;
    }

    private static Set<String> toSet(List<String> permissions) {
        return permissions == null ? new HashSet<String>() : new HashSet<>(permissions);
    }
}
