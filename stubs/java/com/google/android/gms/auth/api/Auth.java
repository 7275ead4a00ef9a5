// Stand-in for Play services' Auth (Google sign-in). Nothing of Google's is opened: the sign-in
// intent only carries the action ACTION_SIGN_IN below, and whatever screen answers it returns the
// account as string extras of the result Intent:
//   "id"           the account id (required: a result without it, or no Intent at all, is a
//                  failed sign-in)
//   "email"        the account's email
//   "display_name" the account's name
//   "photo_url"    the account's photo URL
// No account is made up.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra("id") == null) {
                return new GoogleSignInResult(null);
            }
            String photoUrl = data.getStringExtra("photo_url");
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"),
                    data.getStringExtra("email"), data.getStringExtra("display_name"),
                    photoUrl == null ? null : Uri.parse(photoUrl)));
        }
    };

    private Auth() {
    }
}
