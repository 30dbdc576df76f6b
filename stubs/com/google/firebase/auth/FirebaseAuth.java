// Stand-in for Firebase Auth: e-mail/password and Google accounts for the app's run, kept in memory,
// with one signed-in user. Answers are gms Tasks completed on the main thread; failures carry a
// message meant for the user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.valroto.topspots.stubs.StubTasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public class FirebaseAuth {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private static FirebaseAuth instance;

    /**
     * Accounts and the signed-in user live only in this process's memory and are lost on restart,
     * whereas the real service keeps accounts on its servers and restores the session.
     */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();   // lower-case e-mail -> account
    private final Map<String, String> passwords = new HashMap<>();        // lower-case e-mail -> password
    private final Random random = new Random();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Forgets every account and signs out (for tests that need a fresh start). */
    public static void reset() {
        FirebaseAuth auth = getInstance();
        synchronized (auth) {
            auth.accounts.clear();
            auth.passwords.clear();
            auth.currentUser = null;
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Creates an account and signs it in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            // Failures here are plain Exceptions carrying the real messages, while the real SDK
            // fails with FirebaseAuthException subclasses such as
            // FirebaseAuthUserCollisionException, so instanceof checks on them never match.
            return StubTasks.fail(new Exception("Given String is empty or null"));
        }
        if (!EMAIL.matcher(email).matches()) {
            return StubTasks.fail(new Exception("The email address is badly formatted."));
        }
        if (password.length() < 6) {
            return StubTasks.fail(new Exception("The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        String key = email.toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) {
            return StubTasks.fail(new Exception("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(newUid(), email);
        accounts.put(key, user);
        passwords.put(key, password);
        currentUser = user;
        return StubTasks.answer(new AuthResult(user));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return StubTasks.fail(new Exception("Given String is empty or null"));
        }
        if (!EMAIL.matcher(email).matches()) {
            return StubTasks.fail(new Exception("The email address is badly formatted."));
        }
        String key = email.toLowerCase(Locale.ROOT);
        FirebaseUser user = accounts.get(key);
        if (user == null) {
            return StubTasks.fail(new Exception("There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (!password.equals(passwords.get(key))) {
            return StubTasks.fail(new Exception("The password is invalid or the user does not have a password."));
        }
        currentUser = user;
        return StubTasks.answer(new AuthResult(user));
    }

    /** Signs in the account of the credential's e-mail, creating it the first time. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Any well-formed e-mail is accepted as a credential and no token is checked, unlike the
        // real service, which verifies the Google id token.
        if (credential == null || credential.email == null || !EMAIL.matcher(credential.email).matches()) {
            return StubTasks.fail(new Exception("The supplied auth credential is malformed or has expired."));
        }
        String key = credential.email.toLowerCase(Locale.ROOT);
        FirebaseUser user = accounts.get(key);
        if (user == null) {
            user = new FirebaseUser(newUid(), credential.email);
            accounts.put(key, user);
        }
        currentUser = user;
        return StubTasks.answer(new AuthResult(user));
    }

    synchronized void remove(FirebaseUser user) {
        String key = user.getEmail().toLowerCase(Locale.ROOT);
        if (accounts.get(key) == user) {
            accounts.remove(key);
            passwords.remove(key);
        }
        if (currentUser == user) {
            currentUser = null;
        }
    }

    private String newUid() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(chars.charAt(random.nextInt(chars.length())));
        }
        return uid.toString();
    }
}
