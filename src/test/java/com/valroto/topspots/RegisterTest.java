/*
 * Runs the sign-up screen under Robolectric and checks what a successful registration stores and
 * every way the form refuses. Each test builds the activities it needs, fills the four text fields
 * and taps sign-up. It then reads started intents, field errors, toasts and stored documents.
 * getNextStartedActivity consumes the intent it returns, so a null there means the tap opened
 * nothing new.
 */
package com.valroto.topspots;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.valroto.topspots.models.User;
import com.valroto.topspots.ui.Login;
import com.valroto.topspots.ui.PermissionsActivity;
import com.valroto.topspots.ui.Register;
import com.valroto.topspots.ui.TermsAndConditionsActivity;
import com.valroto.topspots.ui.UserCreationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTest {

    @Test
    public void signUpWritesTheProfileAndOpensPermissions() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Going through the login screen's register link checks that the intent it starts can
        // build Register, not just that Register works alone.
        click(login, R.id.register);
        Intent open = shadowOf(login).getNextStartedActivity();
        Register register = Robolectric.buildActivity(Register.class, open).setup().get();
        fill(register, "newbie", "newbie@example.com", "secret1", "secret1");
        click(register, R.id.signUp);

        assertEquals(PermissionsActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        // The profile must carry the email, the uid of the account now signed in, and an empty
        // string rather than null for the bio.
        User saved = user("newbie");
        assertEquals("newbie@example.com", saved.getEmail());
        assertEquals(FirebaseAuth.getInstance().getUid(), saved.getUserId());
        assertEquals("", saved.getBio());
        assertTrue(GettingInTest.hasPlaceholder("newbie", "Friends"));
        assertTrue(GettingInTest.hasPlaceholder("newbie", "Friend Requests"));
    }

    @Test
    public void eachFormRuleRefusesWithItsMessage() {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        // Each later case keeps a username that passes ("a-_" has letters), so the rule under test
        // is the first one to fail; the cases follow the order in which the rules are reached.
        assertRefused(register, "", "a@example.com", "secret1", "secret1", R.id.username, "Username is required.");
        assertRefused(register, "-_-", "a@example.com", "secret1", "secret1", R.id.username, "Username must contain letters and/or digits.");
        assertRefused(register, "a/b", "a@example.com", "secret1", "secret1", R.id.username, "Username must not contain '/'.");
        assertRefused(register, "a-_", "", "secret1", "secret1", R.id.email, "Email is required.");
        assertRefused(register, "a-_", "a@example.com", "", "", R.id.password, "Password is required.");
        // The padded password has seven characters, yet the expected refusal shows the spaces are
        // not counted: "abc12" has five, which is not more than five.
        assertRefused(register, "a-_", "a@example.com", " abc12 ", " abc12 ", R.id.password, "Password must be > 5 characters.");
        assertRefused(register, "a-_", "a@example.com", "secret1", "secret2", R.id.password, "Passwords do not match.");
        // None of the seven refusals may create an account, so nobody is signed in afterwards.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void takenUsernameIsRefused() {
        String uid = createUser("rider1", "rider1@example.com");
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        assertRefused(register, "rider1", "other@example.com", "secret1", "secret1", R.id.username, "Username has been taken.");
        assertEquals(View.GONE, register.findViewById(R.id.progressBar).getVisibility());
        // The existing owner's document must still hold the uid from createUser, so the refused
        // attempt overwrote nothing.
        assertEquals(uid, user("rider1").getUserId());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void emailInUseShowsTheErrorAndStopsSpinning() {
        createUser("rider1", "rider1@example.com");
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        fill(register, "rider2", "rider1@example.com", "secret1", "secret1");
        click(register, R.id.signUp);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("already in use"));
        assertEquals(View.GONE, register.findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(register).getNextStartedActivity());
        // A failed account creation must write no profile document for the new username.
        assertFalse(doc("Users/rider2").exists());
    }

    @Test
    public void termsOpenFromRegisterAndProfileForm() {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        click(register, R.id.terms);
        Intent fromRegister = shadowOf(register).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), fromRegister.getComponent().getClassName());

        UserCreationActivity form = Robolectric.buildActivity(UserCreationActivity.class).setup().get();
        click(form, R.id.terms);
        Intent fromForm = shadowOf(form).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), fromForm.getComponent().getClassName());

        // Only checks that the terms screen starts without throwing from the intent the profile
        // form sent.
        Robolectric.buildActivity(TermsAndConditionsActivity.class, fromForm).setup();
    }

    private static void fill(Register register, String username, String email, String password, String confirm) {
        type(register, R.id.username, username);
        type(register, R.id.email, email);
        type(register, R.id.password, password);
        type(register, R.id.passwordConfirm, confirm);
    }

    /**
     * Runs one refused attempt on a screen that may still carry errors from an earlier case; it
     * passes only when the given field shows exactly this message and no activity was started.
     */
    private static void assertRefused(Register register, String username, String email, String password, String confirm,
                                      int field, String message) {
        // An error stays on a TextView until cleared, so without this reset a message left by the
        // previous case could satisfy the next assertion.
        for (int id : new int[]{R.id.username, R.id.email, R.id.password}) {
            ((TextView) register.findViewById(id)).setError(null);
        }
        fill(register, username, email, password, confirm);
        click(register, R.id.signUp);
        CharSequence error = ((TextView) register.findViewById(field)).getError();
        // Turning the error into a String, or null when there is none, lets assertEquals report a
        // missing message instead of throwing.
        assertEquals(message, error == null ? null : error.toString());
        assertNull(shadowOf(register).getNextStartedActivity());
    }
}
