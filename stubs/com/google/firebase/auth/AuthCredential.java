// Stand-in for Firebase Auth's AuthCredential: proof of identity handed to
// FirebaseAuth.signInWithCredential; here it carries the Google account's e-mail (the id token).
package com.google.firebase.auth;

public class AuthCredential {

    final String email;

    AuthCredential(String email) {
        this.email = email;
    }
}
