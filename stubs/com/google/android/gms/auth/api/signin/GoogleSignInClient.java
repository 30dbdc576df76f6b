// Stand-in for Google Sign-In's client. No Google account chooser exists here: the sign-in intent
// names no component, and its result carries an account only if a test puts one in (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
