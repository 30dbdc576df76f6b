// Stand-in for Firebase Auth's GoogleAuthProvider. In this stand-in the Google id token IS the
// account's e-mail address (the Google sign-in stand-in hands out the e-mail as its id token).
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken == null ? null : idToken.trim());
    }
}
