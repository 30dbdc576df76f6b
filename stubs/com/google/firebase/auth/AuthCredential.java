// Stand-in for Firebase Auth's AuthCredential: proof of identity handed to
// FirebaseAuth.signInWithCredential; here it carries the Google account's e-mail (the id token).
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    final String email;

    AuthCredential(String provider, String email) {
        this.provider = provider;
        this.email = email;
    }

    public String getProvider() {
        return provider;
    }
}
