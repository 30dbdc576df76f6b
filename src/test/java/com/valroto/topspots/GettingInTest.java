/*
 * Exercises the way into the app: email and password login, the forward for a user who is already
 * signed in, Google sign-in with and without a saved profile, and the profile form that finishes a
 * Google account. Each test seeds users through the AppTest base and drives real activities by
 * typing and clicking. It then reads the intent each screen started from its shadow, and the
 * Firestore documents written. googleLogin and userCreation reproduce two hand-offs: the account
 * chooser's answer delivered back to Login, and MainActivity opening UserCreationActivity.
 */
package com.valroto.topspots;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.valroto.topspots.models.User;
import com.valroto.topspots.ui.HomeFragment;
import com.valroto.topspots.ui.Login;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.PermissionsActivity;
import com.valroto.topspots.ui.UserCreationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GettingInTest extends AppTest {

    @Test
    public void logInOpensMainWithTheProfile() {
        createUser("rider1", "rider1@example.com");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.email, "rider1@example.com");
        type(login, R.id.password, "secret1");
        click(login, R.id.loginBtn);

        // The login click starts MainActivity but does not run it. The test builds MainActivity
        // from that very intent so its extras arrive as they would on a device.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The profile lookup is asynchronous, so the static MainActivity.username is only read
        // after settle.
        settle();
        assertEquals("rider1", MainActivity.username);
        assertTrue(fragment(main, "home") instanceof HomeFragment);
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() {
        createUser("rider1", "rider1@example.com");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Fields are checked in order. With both empty, only the email field gets an error; once
        // the email is typed, the password field shows its exact message.
        click(login, R.id.loginBtn);
        assertNotNull(((TextView) login.findViewById(R.id.email)).getError());
        type(login, R.id.email, "rider1@example.com");
        click(login, R.id.loginBtn);
        assertEquals("Password is required.", ((TextView) login.findViewById(R.id.password)).getError().toString());

        type(login, R.id.password, "wrong-password");
        click(login, R.id.loginBtn);
        // A failed sign-in shows a toast starting with "Error!", starts no screen and leaves
        // FirebaseAuth with no current user.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error!"));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signedInUserGoesStraightOn() {
        createUser("rider1", "rider1@example.com");
        signIn("rider1@example.com");
        // No click is made: setup alone forwards an existing session to MainActivity, and Login
        // finishes itself so Back does not return to it.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void googleSignInWithoutProfileGoesOnToUserCreation() {
        // A cancelled chooser returns no intent and only shows the error toast.
        assertNull(googleLogin(null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error!"));

        Intent next = googleLogin("gina@example.com");
        // A Google account always goes to MainActivity first, even without a profile. The intent
        // carries the email and an idToken, and Auth is already signed in with that email.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("gina@example.com", next.getStringExtra("email"));
        assertNotNull(next.getStringExtra("idToken"));
        assertEquals("gina@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        // MainActivity finds no profile for the email and opens UserCreationActivity, passing
        // email and idToken on unchanged.
        Intent create = started(main, UserCreationActivity.class);
        assertNotNull(create);
        assertEquals("gina@example.com", create.getStringExtra("email"));
        assertEquals(next.getStringExtra("idToken"), create.getStringExtra("idToken"));
    }

    @Test
    public void googleProfileIsFinishedThenGoogleSignInLandsHome() {
        UserCreationActivity form = userCreation("gina@example.com");
        type(form, R.id.googleUsername, "gina");
        click(form, R.id.signUp);
        // Saving a Google profile goes on to PermissionsActivity. The saved user takes the email,
        // the uid from FirebaseAuth, and premium false.
        assertEquals(PermissionsActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        User saved = user("gina");
        assertEquals("gina@example.com", saved.getEmail());
        assertEquals(FirebaseAuth.getInstance().getUid(), saved.getUserId());
        assertFalse(saved.isPremium());
        // Both friend subcollections start with a placeholder document whose username is "temp",
        // as hasPlaceholder checks.
        assertTrue(hasPlaceholder("gina", "Friends") && hasPlaceholder("gina", "Friend Requests"));

        FirebaseAuth.getInstance().signOut();
        Intent next = googleLogin("gina@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        assertEquals("gina", MainActivity.username);
        assertTrue(fragment(main, "home") instanceof HomeFragment);
        // Once the profile exists, a fresh Google sign-in stays on home. started has drained every
        // intent without finding UserCreationActivity.
        assertNull(started(main, UserCreationActivity.class));
    }

    @Test
    public void userCreationRefusesEmptyAndTakenNames() {
        String uid = createUser("taken", "taken@example.com");
        UserCreationActivity form = userCreation("gina@example.com");
        click(form, R.id.signUp);
        assertEquals("Username is required.", ((TextView) form.findViewById(R.id.googleUsername)).getError().toString());
        // Usernames become document ids under Users (see hasPlaceholder), where '/' would be read
        // by Firestore as a path separator.
        type(form, R.id.googleUsername, "gi/na");
        click(form, R.id.signUp);
        assertEquals("Username must not contain '/'.", ((TextView) form.findViewById(R.id.googleUsername)).getError().toString());

        type(form, R.id.googleUsername, "taken");
        click(form, R.id.signUp);
        assertEquals("Username has been taken.", ((TextView) form.findViewById(R.id.googleUsername)).getError().toString());
        // After a refusal, the progress bar is hidden again and nothing is started. The existing
        // profile keeps its uid and email, so the refusal never overwrites it.
        assertEquals(View.GONE, form.findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(uid, user("taken").getUserId());
        assertEquals("taken@example.com", user("taken").getEmail());
    }

    /** Google sign-in on a fresh Login; the account chooser answers with email (null: cancelled). */
    private Intent googleLogin(String email) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        click(login, R.id.googleSignIn);
        // This first started intent is the chooser request. receiveResult answers it with
        // RESULT_OK and EXTRA_EMAIL, or RESULT_CANCELED with an empty intent.
        Intent request = shadowOf(login).getNextStartedActivity();
        Intent result = new Intent();
        if (email != null) {
            result.putExtra(GoogleSignIn.EXTRA_EMAIL, email);
        }
        shadowOf(login).receiveResult(request, email != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        settle();
        // The request was already taken off the queue, so null here means Login started nothing
        // after the chooser.
        return shadowOf(login).getNextStartedActivity();
    }

    /** UserCreationActivity as MainActivity opens it for a signed-in Google account without profile. */
    private UserCreationActivity userCreation(String email) {
        // GoogleAuthProvider.getCredential takes the id token first, so the email doubles as the
        // token here. The idToken extra on the next line repeats it to match.
        await(FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(email, null)));
        Intent intent = new Intent(app, UserCreationActivity.class).putExtra("email", email).putExtra("idToken", email);
        UserCreationActivity form = Robolectric.buildActivity(UserCreationActivity.class, intent).setup().get();
        settle();
        return form;
    }

    private static Intent started(Activity activity, Class<?> screen) {
        // Takes started intents off the shadow's queue in order and returns the first whose class
        // matches. Any earlier intents are consumed, and with no match the queue ends empty.
        // Intents without a component are skipped.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    static boolean hasPlaceholder(String username, String collection) {
        // Reads the whole subcollection of the user's document and reports whether any document
        // has username "temp".
        for (DocumentSnapshot d : await(FirebaseFirestore.getInstance().collection("Users")
                .document(username).collection(collection).get()).getDocuments()) {
            if ("temp".equals(d.getString("username"))) {
                return true;
            }
        }
        return false;
    }
}
