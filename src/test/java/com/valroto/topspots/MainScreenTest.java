/*
 * Tests MainActivity under Robolectric. They cover loading the signed-in user's profile into
 * MainActivity's static fields, sending an account with no profile to Register, switching
 * bottom-bar screens, and back handling. They also cover start intents (a shared spot link,
 * notification extras, map coordinates), including ones answered after the activity has saved its
 * state. Each test seeds users and spots, signs in, then starts the activity. It calls settle
 * after each step that starts asynchronous work, before asserting on fragments found by tag.
 * Assertions read the static fields of MainActivity directly, so a test only sees values the
 * latest start wrote there.
 */
package com.valroto.topspots;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.valroto.topspots.ui.AccountFragment;
import com.valroto.topspots.ui.CreateDialog;
import com.valroto.topspots.ui.CreateSpot;
import com.valroto.topspots.ui.CreateTour;
import com.valroto.topspots.ui.HomeFragment;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.MapsFragment;
import com.valroto.topspots.ui.Register;
import com.valroto.topspots.ui.SearchFragment;
import com.valroto.topspots.ui.SpotFragment;
import com.valroto.topspots.ui.SpotfolioFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    @Test
    public void startLoadsTheSignedInProfile() {
        // createUser returns the auth uid, while the profile document is keyed by the username.
        // That is why documentId and userId are asserted separately below.
        String uid = createUser("rider1", "rider1@example.com");
        Map<String, Object> profile = new HashMap<>();
        profile.put("bio", "Benches with a view");
        // The colours are stored as Double but compared as floats with a 0.01 tolerance. So the
        // activity may keep them as float without failing the test.
        profile.put("friendColour", 120.0);
        profile.put("yourColour", 210.0);
        // The profile uses update rather than set. Firestore update fails on a missing document,
        // so this relies on createUser having written Users/rider1 first.
        await(FirebaseFirestore.getInstance().collection("Users").document("rider1").update(profile));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 blank bitmap is encoded as PNG only so that a profile picture exists in storage.
        // The test checks only that profilePic is non-null, not its pixels.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        await(FirebaseStorage.getInstance().getReference("Profile Pictures/rider1").putBytes(png.toByteArray()));
        // Signing in must come before startMain, because start-up looks up the profile of the
        // current user.
        signIn("rider1@example.com");

        MainActivity main = startMain();
        assertEquals("rider1", MainActivity.documentId);
        assertEquals("rider1", MainActivity.username);
        assertEquals("rider1@example.com", MainActivity.email);
        assertEquals("Benches with a view", MainActivity.bio);
        assertEquals(uid, MainActivity.userId);
        assertEquals(120f, MainActivity.friendColour, 0.01f);
        assertEquals(210f, MainActivity.yourColour, 0.01f);
        assertNotNull(MainActivity.profilePic);
        // Start-up is expected to write back to the profile document a device token and a
        // lastLogin value. It also subscribes to the topic formed from the username plus
        // "RatingTopic".
        assertNotNull(doc("Users/rider1").getString("deviceToken"));
        assertNotNull(doc("Users/rider1").get("lastLogin"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("rider1RatingTopic"));
        assertTrue(fragment(main, "home").isVisible());
    }

    @Test
    public void accountWithoutProfileIsDeletedAndRegisterOpens() {
        createUser("rider1", "rider1@example.com");
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword("lost@example.com", "secret1"));

        MainActivity main = startMain();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Register.class.getName(), next.getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // A failed fresh sign-in shows the auth account was deleted, not just signed out. A
        // signed-out account would still accept the password.
        Task<AuthResult> again = FirebaseAuth.getInstance().signInWithEmailAndPassword("lost@example.com", "secret1");
        settle();
        assertFalse(again.isSuccessful());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bottomBarSwitchesScreensAndCreateOpensTheDialog() {
        createUser("rider1", "rider1@example.com");
        signIn("rider1@example.com");
        MainActivity main = startMain();
        BottomNavigationView bar = main.findViewById(R.id.bottomNavigationView);

        tab(bar, R.id.nav_search);
        assertOnlyShown(main, "search", SearchFragment.class);
        tab(bar, R.id.nav_map);
        assertOnlyShown(main, "map", MapsFragment.class);
        // Tapping the map tab while map is already shown must replace the fragment with a new
        // instance. assertNotSame catches a reselect that keeps the old one.
        Fragment map = fragment(main, "map");
        tab(bar, R.id.nav_map);
        assertNotSame(map, fragment(main, "map"));
        assertOnlyShown(main, "map", MapsFragment.class);
        tab(bar, R.id.nav_portfolio);
        assertOnlyShown(main, "portfolio", SpotfolioFragment.class);
        tab(bar, R.id.nav_home);
        assertOnlyShown(main, "home", HomeFragment.class);
        assertEquals(R.id.nav_home, bar.getSelectedItemId());

        // The create tab opens a dialog fragment tagged "create" over the current screen. The
        // bar's selection stays on home, as asserted below.
        tab(bar, R.id.nav_create);
        DialogFragment create = (DialogFragment) fragment(main, "create");
        assertTrue(create instanceof CreateDialog);
        assertTrue(create.getDialog().isShowing());
        // The dialog window's background must be fully transparent. The spot choice label must lay
        // out on a single line.
        assertEquals(PixelFormat.TRANSPARENT, create.getDialog().getWindow().getDecorView().getBackground().getOpacity());
        assertEquals(1, ((Button) create.getView().findViewById(R.id.createSpotChoice)).getLineCount());
        assertEquals(R.id.nav_home, bar.getSelectedItemId());
        // Choosing a tour starts CreateTour and dismisses the dialog, so no "create" fragment
        // remains. The dialog is then reopened to check the spot choice from a fresh instance.
        create.getView().findViewById(R.id.createTourChoice).performClick();
        settle();
        assertEquals(CreateTour.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(fragment(main, "create"));

        tab(bar, R.id.nav_create);
        fragment(main, "create").getView().findViewById(R.id.createSpotChoice).performClick();
        settle();
        assertEquals(CreateSpot.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnHomeStaysAndBackReachesTheOpenScreen() {
        createUser("rider1", "rider1@example.com");
        signIn("rider1@example.com");
        MainActivity main = startMain();

        // Back on the home screen must neither finish the activity nor hide home.
        main.onBackPressed();
        settle();
        assertFalse(main.isFinishing());
        assertTrue(fragment(main, "home").isVisible());

        // profilePic4 opens the account screen over home. Back then hides account and shows home
        // again, still without finishing.
        click(main, R.id.profilePic4);
        assertTrue(fragment(main, "account") instanceof AccountFragment);
        assertTrue(fragment(main, "account").isVisible());
        assertFalse(fragment(main, "home").isVisible());
        main.onBackPressed();
        settle();
        assertFalse(fragment(main, "account").isVisible());
        assertTrue(fragment(main, "home").isVisible());
        assertFalse(main.isFinishing());
    }

    @Test
    public void sharedLinkOpensThatSpotWithHomeBeneath() {
        createUser("rider1", "rider1@example.com");
        // Two spots exist so that opening the right one is checked by name. The link carries only
        // the title "Sunset Point".
        addSpot("Sunset Point", "rider1", "everyone", 54.97, -1.61);
        addSpot("Old Mill", "rider1", "everyone", 54.90, -1.50);
        signIn("rider1@example.com");

        // The short link arrives as an ACTION_VIEW intent. The activity must resolve it to a spot
        // screen, with home added but hidden beneath it, so that back later returns to home.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, sharedLink("Sunset Point"))).setup().get();
        settle();
        Fragment spot = fragment(main, "spot");
        assertTrue(spot instanceof SpotFragment);
        assertTrue(spot.isVisible());
        assertEquals("Sunset Point", text(spot.getView(), R.id.fullSpotName));
        // The spot screen's arguments carry the owner's username taken from the spot document.
        assertEquals("rider1", spot.getArguments().getString("username"));
        assertTrue(fragment(main, "home") instanceof HomeFragment);
        assertFalse(fragment(main, "home").isVisible());

        main.onBackPressed();
        settle();
        assertFalse(main.isFinishing());
        assertTrue(fragment(main, "home").isVisible());
        assertFalse(fragment(main, "spot").isVisible());
    }

    @Test
    public void startIntentsWithOtherExtrasStillShowHome() {
        createUser("rider1", "rider1@example.com");
        signIn("rider1@example.com");

        // A "from" extra, like one a topic notification would carry, does not select any special
        // screen. So home shows, and selectedMenuItem is set to the home item.
        Intent fromNotification = new Intent(app, MainActivity.class).putExtra("from", "/topics/rider1RatingTopic");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get();
        settle();
        assertTrue(fragment(main, "home").isVisible());
        assertEquals(R.id.nav_home, MainActivity.selectedMenuItem);

        // A spotCreated start also lands on home. The "type" extra must be passed through as
        // home's own "type" argument.
        Intent created = new Intent(app, MainActivity.class).putExtra("spotCreated", true)
                .putExtra("imagesToUpload", false).putExtra("type", "spot");
        main = Robolectric.buildActivity(MainActivity.class, created).setup().get();
        settle();
        assertTrue(fragment(main, "home").isVisible());
        assertEquals("spot", fragment(main, "home").getArguments().getString("type"));
    }

    @Test
    public void mapExtrasAsTextOrNumbersOpenTheMapThere() {
        createUser("rider1", "rider1@example.com");
        signIn("rider1@example.com");
        // Coordinates arrive once as strings and once as doubles. Both forms must produce the same
        // double arguments on the map fragment, checked to 1e-9.
        for (Intent intent : new Intent[]{
                new Intent(app, MainActivity.class).putExtra("latitude", "54.97").putExtra("longitude", "-1.61"),
                new Intent(app, MainActivity.class).putExtra("latitude", 54.97).putExtra("longitude", -1.61)}) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            settle();
            Fragment map = fragment(main, "map");
            assertTrue(map instanceof MapsFragment && map.isVisible());
            assertEquals(54.97, map.getArguments().getDouble("latitude"), 1e-9);
            assertEquals(-1.61, map.getArguments().getDouble("longitude"), 1e-9);
        }
    }

    @Test
    public void startAnsweredAfterStateIsSavedStillShowsItsScreen() {
        createUser("rider1", "rider1@example.com");
        addSpot("Sunset Point", "rider1", "everyone", 54.97, -1.61);
        signIn("rider1@example.com");
        // Each intent is paired with the tag at the same index in shown. For example, the
        // coordinate intent must end on "map".
        Intent[] intents = {new Intent(app, MainActivity.class).putExtra("spotCreated", true).putExtra("type", "spot"),
                new Intent(app, MainActivity.class).putExtra("latitude", 54.97).putExtra("longitude", -1.61),
                new Intent(Intent.ACTION_VIEW, sharedLink("Sunset Point"))};
        String[] shown = {"home", "map", "spot"};
        for (int i = 0; i < intents.length; i++) {
            // The activity is taken to stopped with saved state before settle runs. Any screen
            // change decided by its asynchronous start work therefore arrives after
            // onSaveInstanceState, when a plain fragment commit is not allowed. The expected
            // screen must still be visible once the activity is started and resumed again.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intents[i])
                    .create().start().resume().pause().saveInstanceState(new Bundle()).stop();
            settle();
            controller.start().resume().visible();
            settle();
            assertTrue(fragment(controller.get(), shown[i]).isVisible());
        }
    }

    /** The link SpotFragment's share button builds for a spot, as the link stand-in makes it. */
    private Uri sharedLink(String spotName) {
        // The social title is the spot name. The analytics source is the name lower-cased with
        // spaces as hyphens, so "Sunset Point" gives "sunset-point". await returns the
        // ShortDynamicLink, whose short link becomes the intent data.
        return await(FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://www.topspots.example/"))
                .setDomainUriPrefix("https://topspots.example/spot")
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.valroto.topspots")
                        .setMinimumVersion(70).build())
                .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
                        .setTitle(spotName).build())
                .setGoogleAnalyticsParameters(new DynamicLink.GoogleAnalyticsParameters.Builder()
                        .setSource(spotName.replace(" ", "-").toLowerCase()).setMedium("social").build())
                .buildShortDynamicLink()).getShortLink();
    }

    /**
     * setSelectedItemId fires the bar's item listener just as a tap would. settle lets the
     * resulting transaction finish before the caller asserts.
     */
    private static void tab(BottomNavigationView bar, int id) {
        bar.setSelectedItemId(id);
        settle();
    }

    /**
     * The fragment under tag must have the given type, and every other fragment in the manager
     * must be hidden. Each fragment's own tag is the assertion message, so a failure names the
     * fragment that was wrongly shown or hidden.
     */
    private static void assertOnlyShown(MainActivity main, String tag, Class<?> type) {
        assertTrue(type.isInstance(fragment(main, tag)));
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertEquals(f.getTag(), f == fragment(main, tag), f.isVisible());
        }
    }
}
