// Stand-in for Google Sign-In's account. The ID token is the account's e-mail address: the Firebase
// Auth stand-in reads GoogleAuthProvider.getCredential(idToken, null) that way.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return email;
    }
}
