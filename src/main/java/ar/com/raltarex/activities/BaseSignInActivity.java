/*
 * Runs Google and Facebook sign-in for subclass activities, saves the signed-in user to the
 * default shared preferences and reports each outcome through the abstract hooks. For Google,
 * onCreate builds the client, onStart and onStop connect and disconnect it, and startGoogleSignIn
 * launches the sign-in intent. The result comes back through onActivityResult to
 * handleSignInResult, or to a connection-error resolution that reconnects. For Facebook, a
 * LoginManager success leads to requestFacebookProfile, which reads /me, saves the user and calls
 * onAccountReady. The resolvingError and signInRequested flags are shared across these callbacks
 * and decide when a connection failure gets resolved.
 */
package ar.com.raltarex.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import android.support.v7.recyclerview.R;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;

public abstract class BaseSignInActivity extends BaseActivity
    implements FacebookCallback<LoginResult>, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

  private static final String TAG = BaseSignInActivity.class.getSimpleName();
  private GoogleApiClient googleApiClient;
  /**
   * Latest connection failure, stored by onConnectionFailed and read only by
   * resolveConnectionError.
   */
  private ConnectionResult connectionResult;
  /**
   * Set only by a successful Google result; while null, getAccountInfo returns empty strings.
   */
  private GoogleSignInAccount googleAccount;
  private GoogleSignInOptions signInOptions;
  private CallbackManager callbackManager;
  /**
   * True while a resolution activity is running; onConnectionFailed ignores new failures until it
   * is cleared.
   */
  private boolean resolvingError;
  /**
   * Set by startGoogleSignIn and cleared in handleSignInResult; a connection failure is resolved
   * only while it is set.
   */
  private boolean signInRequested;

  /**
   * Keys read by getAccountInfo for Google accounts and generated by createAnonymousValue for
   * anonymous users.
   */
  protected enum UserInfoField {Email, UserId, DisplayName, ProfilePictureUrl}

  /**
   * Called only after a Facebook profile has been saved, while the Google path ends in onSignedIn
   * instead.
   */
  protected abstract void onAccountReady(String email, String userId);
  protected abstract void onSignedIn();
  protected abstract void onSignInFailed();
  protected abstract void onSignedOut();
  protected abstract void onAnonymousSignIn();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestEmail makes the account carry the email that getAccountInfo later reads.
    signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
    googleApiClient =
        new GoogleApiClient.Builder(this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();
    // The SDK is initialized before the callback manager is created, and registering this activity
    // sends every LoginManager login, including the retry from the permissions dialog, to
    // onSuccess, onCancel or onError.
    FacebookSdk.sdkInitialize(getApplicationContext());
    callbackManager = CallbackManager.Factory.create();
    LoginManager.getInstance().registerCallback(callbackManager, this);
    // Copies the saved anonymous flag into app, since preferences outlive the app instance.
    if (isAnonymous()) {
      app.setAnonymous(true);
    }
  }

  @Override protected void onStart() {
    super.onStart();
    // Connecting here and disconnecting in onStop ties the client to the visible lifetime;
    // onConnectionSuspended reconnects in between.
    googleApiClient.connect();
  }

  @Override protected void onStop() {
    googleApiClient.disconnect();
    super.onStop();
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d(TAG, "OnActivityResult: " + requestCode);
    // 3223 is used both for the sign-in intent and for connection-error resolution; a result that
    // carries no sign-in result comes from the resolution, which reconnects once it succeeded.
    // Every other request code goes to the Facebook callback manager.
    if (requestCode == 3223) {
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      if (result != null) {
        handleSignInResult(result);
      } else {
        resolvingError = false;
        if (resultCode == RESULT_OK) {
          googleApiClient.connect();
        } else {
          onSignInFailed();
        }
      }
    } else {
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Both flags are cleared whatever the outcome, so a later failure can start a new resolution.
   */
  private void handleSignInResult(GoogleSignInResult result) {
    Log.d(TAG, "handleSignInResult:" + result.isSuccess());
    if (result.isSuccess()) {
      googleAccount = result.getSignInAccount();
      // googleAccount must already be assigned, because each getAccountInfo call returns "" while
      // it is null.
      saveSignedInUser(
          getAccountInfo(UserInfoField.Email),
          getAccountInfo(UserInfoField.UserId),
          getAccountInfo(UserInfoField.DisplayName),
          getAccountInfo(UserInfoField.ProfilePictureUrl));
      onSignedIn();
    } else {
      onSignInFailed();
    }
    signInRequested = false;
    resolvingError = false;
  }

  /**
   * Asks for the same two permissions as the retry in showMissingPermissionsDialog.
   */
  protected void configureLoginButton(LoginButton loginButton) {
    loginButton.registerCallback(callbackManager, this);
    loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
  }

  private void showMissingPermissionsDialog() {
    // The dialog cannot be dismissed: retry starts the Facebook login again, and cancel logs out
    // and reports a sign-out.
    new MaterialDialog.Builder(this)
        .title(R.string.dialog_missing_permissions_title)
        .content(R.string.dialog_missing_permissions_content)
        .cancelable(false)
        .negativeText(R.string.dialog_missing_permissions_cancel)
        .positiveText(R.string.dialog_missing_permissions_retry)
        .callback(new MaterialDialog.ButtonCallback() {
          @Override public void onPositive(MaterialDialog dialog) {
            super.onPositive(dialog);
            LoginManager.getInstance().logInWithReadPermissions(BaseSignInActivity.this, Arrays.asList("public_profile", "email"));
          }

          @Override public void onNegative(MaterialDialog dialog) {
            super.onNegative(dialog);
            LoginManager.getInstance().logOut();
            onSignedOut();
          }
        })
        .show();
  }

  protected boolean isSignedIn() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // An absent preference reads as false, so a fresh install counts as signed out.
    return prefs.getBoolean(getString(R.string.pref_signed_in), false);
  }

  protected boolean isAnonymous() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    return prefs.getBoolean(getString(R.string.pref_anonymous), false);
  }

  protected void startGoogleSignIn() {
    // While the client is still connecting the call does nothing, and signInRequested stays
    // unchanged.
    if (!googleApiClient.isConnecting()) {
      signInRequested = true;
      Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
      startActivityForResult(intent, 3223);
    }
  }

  protected void signOut() {
    // The signed-in preference is cleared only when the Google client is connected, while the
    // Facebook logout and both hooks always run.
    if (googleApiClient.isConnected()) {
      googleApiClient.clearDefaultAccountAndReconnect();
      PreferenceManager
          .getDefaultSharedPreferences(app)
          .edit()
          .putBoolean(getString(R.string.pref_signed_in), false)
          .apply();
    }
    LoginManager.getInstance().logOut();
    onSignedOut();
    onSignInFailed();
  }

  @Override public void onConnected(Bundle bundle) {
    Log.d(TAG, "OnConnected");
  }

  /**
   * Puts the values on one editor and applies it; the first apply stores only the signed-in flag
   * and the later applies store the rest. The Crashlytics identifier is read from pref_user_id,
   * falling back to "Unregistered" when that key is absent.
   */
  protected void saveSignedInUser(String email, String userId, String name, String picture) {
    SharedPreferences.Editor editor =
        PreferenceManager.getDefaultSharedPreferences(app).edit();
    editor
        .putBoolean(getString(R.string.pref_signed_in), true)
        .apply();

    editor.putString(getString(R.string.pref_user_name), name);
    editor.putString(getString(R.string.pref_user_email), email);
    editor.putString(getString(R.string.pref_user_picture_url), picture);
    editor.putBoolean(getString(R.string.pref_anonymous), app.isAnonymous()).apply();
    editor.apply();
    Crashlytics.setUserEmail(email);
    Crashlytics.setUserName(name);
    Crashlytics.setUserIdentifier(PreferenceManager.getDefaultSharedPreferences(app)
        .getString(getString(R.string.pref_user_id), "Unregistered"));
  }

  protected String getAccountInfo(UserInfoField field) {
    String value = "";
    if (googleAccount == null) {
      return value;
    }
    switch (field) {
      case UserId:
        value = googleAccount.getId();
        break;
      case Email:
        value = googleAccount.getEmail();
        break;
      case DisplayName:
        value = googleAccount.getDisplayName();
        break;
      case ProfilePictureUrl:
        if (googleAccount.getPhotoUrl() != null) {
          // Replace the last two characters of the photo URL with "200"
          value = googleAccount.getPhotoUrl().toString();
          // For a URL of length n, the first n-2 characters are kept and "200" is appended, giving
          // length n+1.
          value = value.substring(0, value.length() - 2) + "200";
        }
        break;
    }
    return value;
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Log.d(TAG, "OnConnectionFailed: " + connectionResult.getErrorCode()
        + " - " + connectionResult.toString());
    if (!resolvingError) {
      this.connectionResult = connectionResult;
      if (signInRequested) {
        resolveConnectionError();
      }
    }
  }

  @Override public void onConnectionSuspended(int cause) {
    Log.d(TAG, "OnConnectionSuspended: " + cause);
    // Reconnects at once; a failed reconnect goes to onConnectionFailed.
    googleApiClient.connect();
  }

  /**
   * A failure without a resolution is left as is. The resolution result returns to
   * onActivityResult with the shared request code, and if the intent cannot be sent the flag is
   * reset and the client reconnects.
   */
  private void resolveConnectionError() {
    if (connectionResult.hasResolution()) {
      try {
        resolvingError = true;
        startIntentSenderForResult(connectionResult.getResolution().getIntentSender(),
            3223, null, 0, 0, 0);
      } catch (IntentSender.SendIntentException e) {
        resolvingError = false;
        googleApiClient.connect();
      }
    }
  }

  @Override public void onSuccess(LoginResult result) {
    // Any recently denied permission, such as email, leads to the retry dialog instead of the
    // profile request.
    if (result.getRecentlyDeniedPermissions().isEmpty()) {
      requestFacebookProfile();
    } else {
      showMissingPermissionsDialog();
      Log.e(TAG, "Missing permissions. Force logout and retry manually?");
    }
  }

  @Override public void onCancel() {
    onSignedOut();
  }

  @Override public void onError(FacebookException error) {
    Log.e(TAG, "Facebook login error: " + error.getMessage());
    Toast.makeText(
        this,
        getString(R.string.toast_error_registration_failed),
        Toast.LENGTH_LONG
    ).show();
    LoginManager.getInstance().logOut();
    onSignedOut();
  }

  /**
   * Runs an asynchronous GET of /me with the token from the login just completed, and reports the
   * result from the callback.
   */
  private void requestFacebookProfile() {
    Bundle params = new Bundle();
    params.putString("fields", "id,name,picture,email");
    new GraphRequest(AccessToken.getCurrentAccessToken(),
        "/me",
        params,
        HttpMethod.GET,
        new GraphRequest.Callback() {
          @Override
          public void onCompleted(GraphResponse response) {
            if (response.getError() != null) {
              Log.e(TAG, response.getError().getErrorMessage());
              onSignInFailed();
            } else {
              try {
                String email = (response.getJSONObject().getString("email"));
                String name = (response.getJSONObject().getString("name"));
                // The picture URL sits nested under picture, then data, then url.
                String url = response.getJSONObject().getJSONObject("picture").getJSONObject("data").getString("url");
                String userId = (response.getJSONObject().getString("id"));
                // The account is saved only when email, id and name are all non-empty; an empty
                // value or a missing JSON key fails the sign-in.
                if (!email.isEmpty() && !userId.isEmpty() && !name.isEmpty()) {
                  saveSignedInUser(email, userId, name, url);
                  onAccountReady(email, userId);
                } else {
                  onSignInFailed();
                }
              } catch (JSONException e) {
                e.printStackTrace();
                onSignInFailed();
              }
            }
          }
        }
    ).executeAsync();
  }

  /**
   * Resets both flags in preferences and in app.
   */
  protected void clearSignInState() {
    SharedPreferences.Editor editor =
        PreferenceManager.getDefaultSharedPreferences(app).edit();
    editor.putBoolean(getString(R.string.pref_anonymous), false).apply();
    editor.putBoolean(getString(R.string.pref_signed_in), false).apply();
    app.setAnonymous(false);
  }

  protected String createAnonymousValue(UserInfoField field) {
    String value = UUID.randomUUID().toString();
    switch (field) {
      case UserId:
        break;
      case Email:
        value = value + "@anonymous.io";
        break;
      default:
        value = "";
        break;
    }
    return value;
  }
}
