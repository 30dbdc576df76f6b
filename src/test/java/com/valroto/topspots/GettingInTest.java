package com.valroto.topspots;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.valroto.topspots.ui.HomeFragment;
import com.valroto.topspots.ui.Login;
import com.valroto.topspots.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        assertEquals("rider1", MainActivity.username);
        assertTrue(fragment(main, "home") instanceof HomeFragment);
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() {
        createUser("rider1", "rider1@example.com");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        click(login, R.id.loginBtn);
        assertNotNull(((TextView) login.findViewById(R.id.email)).getError());

        type(login, R.id.email, "rider1@example.com");
        type(login, R.id.password, "wrong-password");
        click(login, R.id.loginBtn);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error!"));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }
}
