/*
 * Exercises MainActivity's home screen through several features. These are the spots and tours
 * feed with paging, visibility rules and refresh, the welcome block, sunrise and sunset,
 * navigation to account and compass, the image upload after a spot or tour is created, and the
 * support dialog. spot and tour seed Firestore with items stamped at a fixed base time plus a
 * number of minutes, so feed order is known in advance. Tests then sign in and start MainActivity.
 * pass advances the main looper by a set time for delayed work, and feed reads the card titles by
 * binding every adapter position into a fresh holder, so results do not depend on what is laid out
 * on screen.
 */
package com.valroto.topspots;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.valroto.topspots.models.Tour;
import com.valroto.topspots.ui.AccountFragment;
import com.valroto.topspots.ui.CompassDialog;
import com.valroto.topspots.ui.CreateSpot;
import com.valroto.topspots.ui.CreateTour;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.PermissionsActivity;
import com.valroto.topspots.ui.SupportDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ca.rmen.sunrisesunset.SunriseSunset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void feedShowsNewestTenThenMoreOnScrollAndHomeTapScrollsUp() {
        me();
        createUser("pal", "pal@example.com");
        befriend("rider1", "pal");
        List<String> expected = new ArrayList<>();
        // Counting down puts expected newest first, matching the feed's order. Even i belongs to
        // rider1 and odd i to the befriended pal, so all twelve are visible.
        for (int i = 12; i >= 1; i--) {
            spot("Spot " + i, i % 2 == 0 ? "rider1" : "pal", "everyone", i);
            expected.add("Spot " + i);
        }
        signIn("rider1@example.com");
        MainActivity main = startMain();
        // The first load holds the newest ten: Spot 12 down to Spot 3.
        assertEquals(expected.subList(0, 10), feed(main));

        RecyclerView rv = main.findViewById(R.id.rv);
        // Position 9 is the last loaded card. Reaching it loads the remaining two, which are only
        // checked after 2500 ms of looper time.
        rv.scrollToPosition(9);
        settle();
        pass(2500);
        assertEquals(expected, feed(main));

        rv.scrollToPosition(11);
        pass(2500);
        assertTrue(((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.nav_home);
        pass(2500);
        assertEquals(0, ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void switchingToToursWhileMoreSpotsLoadLeavesBothListsWhole() {
        me();
        List<String> expected = new ArrayList<>();
        for (int i = 12; i >= 1; i--) {
            spot("Spot " + i, "rider1", "everyone", i);
            expected.add("Spot " + i);
        }
        signIn("rider1@example.com");
        MainActivity main = startMain();
        RecyclerView rv = main.findViewById(R.id.rv);
        rv.scrollToPosition(9);
        settle();
        // Clicking R.id.spots switches the list to tours, as headersSwitchBetweenSpotsAndTours
        // shows. With no tours, it stays empty even after the pending spots page has had time to
        // arrive.
        click(main, R.id.spots);
        pass(2500);
        assertEquals(Collections.emptyList(), feed(main));

        click(main, R.id.tours);
        // Back on spots, only the first ten are listed, so the interrupted page was not added.
        // Scrolling to 0 and then to 9 triggers paging again, which brings all twelve.
        assertEquals(expected.subList(0, 10), feed(main));
        rv.scrollToPosition(0);
        settle();
        rv.scrollToPosition(9);
        settle();
        pass(2500);
        assertEquals(expected, feed(main));
    }

    @Test
    public void feedKeepsOwnSpotsAndFriendsSharedOnes() {
        me();
        createUser("pal", "pal@example.com");
        createUser("stranger", "stranger@example.com");
        befriend("rider1", "pal");
        // rider1 and the pal each get one spot per visibility, with a null one labelled "Unset".
        // Minutes 20 to 17 for rider1 and 10 to 7 for the pal fix the order.
        String[] vis = {"everyone", "friends", "you", null};
        String[] names = {"Public", "Friends", "Private", "Unset"};
        for (int i = 0; i < 4; i++) {
            spot("Mine " + names[i], "rider1", vis[i], 20 - i);
            spot("Pal " + names[i], "pal", vis[i], 10 - i);
        }
        spot("Stranger Public", "stranger", "everyone", 30);
        signIn("rider1@example.com");

        // rider1's own spots show for "everyone", "friends" and "you" but not for null. The pal's
        // show only for "everyone" and "friends". The stranger's public spot is left out although
        // it is newest, at minute 30.
        assertEquals(Arrays.asList("Mine Public", "Mine Friends", "Mine Private", "Pal Public", "Pal Friends"),
                feed(startMain()));
    }

    @Test
    public void headersSwitchBetweenSpotsAndTours() {
        me();
        createUser("pal", "pal@example.com");
        createUser("stranger", "stranger@example.com");
        befriend("rider1", "pal");
        spot("Old Mill", "rider1", "everyone", 1);
        tour("Coast Walk", "rider1", 1);
        tour("Hill Loop", "pal", 2);
        tour("Far Trail", "stranger", 3);
        signIn("rider1@example.com");
        MainActivity main = startMain();
        assertEquals(Collections.singletonList("Old Mill"), feed(main));

        click(main, R.id.spots);
        // The tours list keeps own and friends' tours newest first: Hill Loop at minute 2, then
        // Coast Walk at 1. The stranger's Far Trail is left out.
        assertEquals(Arrays.asList("Hill Loop", "Coast Walk"), feed(main));
        assertEquals(1f, main.findViewById(R.id.rv).getAlpha(), 0.01f);
        assertEquals(1f, main.findViewById(R.id.tours).getAlpha(), 0.01f);
        click(main, R.id.tours);
        assertEquals(Collections.singletonList("Old Mill"), feed(main));
        // The R.id.tours header is fully opaque while tours are shown and transparent once spots
        // are back.
        assertEquals(0f, main.findViewById(R.id.tours).getAlpha(), 0.01f);
    }

    @Test
    public void toursWithoutSpotsHideTheWelcomeUntilSpotsAgain() {
        me();
        tour("Coast Walk", "rider1", 1);
        signIn("rider1@example.com");
        MainActivity main = startMain();
        int[] welcome = {R.id.welcomeText, R.id.welcomePara, R.id.spotAndTourBtns};

        click(main, R.id.spots);
        assertEquals(Collections.singletonList("Coast Walk"), feed(main));
        // The welcome views hide while the tours list is shown, even though no spots exist, and
        // come back with the empty spots list.
        for (int id : welcome) assertEquals(View.GONE, main.findViewById(id).getVisibility());
        click(main, R.id.tours);
        for (int id : welcome) assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
    }

    @Test
    public void pullToRefreshLoadsNewSpotsOnce() throws Exception {
        me();
        spot("Old Mill", "rider1", "everyone", 1);
        signIn("rider1@example.com");
        MainActivity main = startMain();
        assertEquals(Collections.singletonList("Old Mill"), feed(main));

        spot("New Bench", "rider1", "everyone", 2);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeToRefresh);
        // The refresh listener is a private field of SwipeRefreshLayout. It is read by reflection
        // and fired directly, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        settle();
        // After the refresh, each spot appears once, newest first. The list is not Old Mill plus a
        // second copy of it.
        assertEquals(Arrays.asList("New Bench", "Old Mill"), feed(main));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void emptyFeedShowsWelcomeWithCreateButtons() {
        me();
        grantAll();
        signIn("rider1@example.com");
        MainActivity main = startMain();
        assertEquals(Collections.emptyList(), feed(main));
        for (int id : new int[]{R.id.welcomeText, R.id.welcomePara, R.id.spotAndTourBtns}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
            assertEquals(1f, main.findViewById(id).getAlpha(), 0.01f);
        }
        // Drops whatever the start itself queued, such as a permissions screen, so the next intent
        // read comes from the button.
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.createSpotBtn);
        assertEquals(CreateSpot.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.createTourBtn);
        assertEquals(CreateTour.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sunriseAndSunsetAtTheDeviceOrUnavailable() {
        me();
        signIn("rider1@example.com");
        MainActivity main = startMain();
        // Without granted permissions, both labels read Unavailable and PermissionsActivity is
        // started. The padding, two spaces after "Sunrise:" and three after "Sunset:", makes both
        // labels 10 characters.
        assertEquals("Sunrise:  Unavailable", text(main.getWindow().getDecorView(), R.id.sunrise));
        assertEquals("Sunset:   Unavailable", text(main.getWindow().getDecorView(), R.id.sunset));
        assertEquals(PermissionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        grantAll();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(54.97);
        here.setLongitude(-1.61);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        main = startMain();
        // The expected times come from the same SunriseSunset call for today at that point. Twenty
        // characters of Date.toString keep weekday, month, day and time up to the space before the
        // zone, dropping zone and year.
        Calendar[] times = SunriseSunset.getSunriseSunset(Calendar.getInstance(), 54.97, -1.61);
        assertEquals("Sunrise:  " + times[0].getTime().toString().substring(0, 20), text(main.getWindow().getDecorView(), R.id.sunrise));
        assertEquals("Sunset:   " + times[1].getTime().toString().substring(0, 20), text(main.getWindow().getDecorView(), R.id.sunset));
    }

    @Test
    public void avatarOpensAccountAndCompassCardOpensCompass() {
        me();
        signIn("rider1@example.com");
        MainActivity main = startMain();
        click(main, R.id.profilePic4);
        // The avatar shows the account fragment, tagged "account", with the username and hides
        // home. onBackPressed then returns to home before the compass test.
        AccountFragment account = (AccountFragment) fragment(main, "account");
        assertTrue(account.isVisible());
        assertEquals("rider1", text(account.getView(), R.id.usernameView));
        assertFalse(fragment(main, "home").isVisible());

        main.onBackPressed();
        settle();
        click(main, R.id.compassCard);
        DialogFragment compass = (DialogFragment) fragment(main, "compassDialog");
        assertTrue(compass instanceof CompassDialog);
        assertTrue(compass.getDialog().isShowing());
        // The compass dialog's window background is transparent, so only its own content shows.
        assertEquals(PixelFormat.TRANSPARENT, compass.getDialog().getWindow().getDecorView().getBackground().getOpacity());
    }

    @Test
    public void createdSpotImageUploadsThenFeedReloadsOnce() throws IOException {
        me();
        spot("Old Mill", "rider1", "everyone", 1);
        String id = spot("Bench", "rider1", "everyone", 2);
        signIn("rider1@example.com");
        // imagesToUpload and imageNames are static lists on MainActivity, filled here as the
        // creating screen would before starting it. The name is the spot's document id.
        MainActivity.imagesToUpload.add(photo("bench.jpg"));
        MainActivity.imageNames.add(id);
        MainActivity main = created("spot");

        assertEquals("1/1", text(main.getWindow().getDecorView(), R.id.noOfImagesUploading));
        assertEquals(100, ((ProgressBar) main.findViewById(R.id.progressBarHome)).getProgress());
        assertEquals("Image uploaded successfully.", ShadowToast.getTextOfLatestToast());
        // The image lands at Images/<spot id> with the four bytes photo wrote, and the spot's
        // imageUrl equals that object's download URL.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, await(FirebaseStorage.getInstance().getReference("Images/" + id).getBytes(1024)));
        assertEquals(await(FirebaseStorage.getInstance().getReference("Images/" + id).getDownloadUrl()).toString(),
                doc("Spots/" + id).getString("imageUrl"));
        // The feed reloads once after the upload: Bench, then Old Mill, with no duplicates. The
        // upload queue ends empty.
        assertEquals(Arrays.asList("Bench", "Old Mill"), feed(main));
        assertTrue(MainActivity.imagesToUpload.isEmpty());
    }

    @Test
    public void createdTourImagesUploadThenToursReloadOnce() throws IOException {
        me();
        tour("Coast Walk", "rider1", 1);
        signIn("rider1@example.com");
        MainActivity.imagesToUpload.add(photo("cp1.jpg"));
        MainActivity.imagesToUpload.add(photo("cp2.jpg"));
        MainActivity.imageNames.add("Coast Walk");
        MainActivity main = created("tour");

        assertEquals("All images uploaded successfully.", ShadowToast.getTextOfLatestToast());
        for (int i = 1; i <= 2; i++) {
            // Two images queued for one tour are stored as Checkpoint 1 and Checkpoint 2 under
            // Images/Tours/<tour name>. Afterwards home lists tours, with the tour shown once.
            assertNotNull(await(FirebaseStorage.getInstance().getReference("Images/Tours/Coast Walk/Checkpoint " + i).getBytes(1024)));
        }
        assertEquals(Collections.singletonList("Coast Walk"), feed(main));
    }

    @Test
    public void failedImageUploadIsNotReportedAsUploaded() {
        me();
        String id = spot("Bench", "rider1", "everyone", 2);
        signIn("rider1@example.com");
        // The file was never written, so the upload fails.
        MainActivity.imagesToUpload.add(Uri.fromFile(new File(app.getCacheDir(), "gone.jpg")));
        MainActivity.imageNames.add(id);
        MainActivity main = created("spot");

        assertEquals("Failed to upload, try again later.", ShadowToast.getTextOfLatestToast());
        // The failure leaves the spot without imageUrl and the feed still lists it once.
        assertNull(doc("Spots/" + id).getString("imageUrl"));
        assertEquals(Collections.singletonList("Bench"), feed(main));
    }

    @Test
    public void unpaidUserHasNoBadgeAndSupportIsAskedAfterTenLaunches() {
        me();
        Map<String, Object> premium = new HashMap<>();
        premium.put("premium", true);
        // premium is set true directly in Firestore. After the start, the badge is hidden and the
        // stored profile reads not premium, so the flag alone does not survive MainActivity's
        // start.
        await(FirebaseFirestore.getInstance().collection("Users").document("rider1").update(premium));
        signIn("rider1@example.com");
        SharedPreferences prefs = app.getSharedPreferences("APP_SUPPORT", Context.MODE_PRIVATE);
        // A stored count of 10 makes this start show the support dialog, as
        // supportDialogCountsLaunchesAndRestartsTheCount traces.
        prefs.edit().putInt("LAUNCHES", 10).commit();

        MainActivity main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.premiumHome).getVisibility());
        assertFalse(user("rider1").isPremium());
        DialogFragment support = (DialogFragment) fragment(main, "support");
        assertTrue(support.getDialog().isShowing());
        View dialog = support.getView();
        for (int id : new int[]{R.id.buy99Btn, R.id.buy149Btn, R.id.buy299Btn}) {
            assertFalse(((TextView) dialog.findViewById(id)).getText().toString().isEmpty());
        }
        // Each price button has text. Tapping one still leaves no badge and premium false.
        dialog.findViewById(R.id.buy149Btn).performClick();
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.premiumHome).getVisibility());
        assertFalse(user("rider1").isPremium());
    }

    @Test
    public void supportDialogCountsLaunchesAndRestartsTheCount() {
        me();
        signIn("rider1@example.com");
        MainActivity main = startMain();
        SharedPreferences prefs = app.getSharedPreferences("APP_SUPPORT", Context.MODE_PRIVATE);
        // The first start records one launch. Nine more show calls raise the count to 10 without a
        // dialog; the eleventh finds 10, shows the dialog and resets the count to 0.
        assertEquals(1, prefs.getInt("LAUNCHES", 0));
        for (int launch = 2; launch <= 10; launch++) {
            SupportDialog.show(main, main.getSupportFragmentManager());
        }
        settle();
        assertNull(fragment(main, "support"));
        assertEquals(10, prefs.getInt("LAUNCHES", 0));

        SupportDialog.show(main, main.getSupportFragmentManager());
        settle();
        assertNotNull(fragment(main, "support"));
        assertEquals(0, prefs.getInt("LAUNCHES", 0));
    }

    private void me() {
        createUser("rider1", "rider1@example.com");
    }

    /** A spot saved the given number of minutes after a fixed start, so feeds order it by that. */
    private String spot(String name, String username, String visibility, int minute) {
        String id = addSpot(name, username, visibility, 54.9, -1.6);
        Map<String, Object> time = new HashMap<>();
        time.put("timestamp", new Date(1600000000000L + minute * 60000L));
        await(FirebaseFirestore.getInstance().collection("Spots").document(id).update(time));
        return id;
    }

    private void tour(String name, String username, int minute) {
        Tour tour = new Tour();
        tour.setTourName(name);
        tour.setUsername(username);
        tour.setUserId(user(username).getUserId());
        tour.setVisibility("everyone");
        tour.setTimestamp(new Date(1600000000000L + minute * 60000L));
        // The tour's document id is its name, which is also what imageNames and the storage path
        // use. userId is read from the existing profile of that username.
        await(FirebaseFirestore.getInstance().collection("Tours").document(name).set(tour));
    }

    private Uri photo(String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Four known bytes, so the stored object can be compared exactly after upload.
            out.write(new byte[]{1, 2, 3, 4});
        }
        return Uri.fromFile(file);
    }

    /** MainActivity as CreateSpot / CreateTour start it after saving, with images queued. */
    private MainActivity created(String type) {
        // The extras mark a just-created item with images queued, of type "spot" or "tour". settle
        // and then one second of looper time let upload and reload finish before anything is read.
        Intent intent = new Intent(app, MainActivity.class).putExtra("spotCreated", true)
                .putExtra("imagesToUpload", true).putExtra("type", type);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        pass(1000);
        return main;
    }

    private static void pass(long millis) {
        // Runs main-looper tasks due within millis, including delayed posts, then settles whatever
        // they started.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    /** The names on the feed's cards, top to bottom, as the feed's adapter binds them. */
    private static List<String> feed(MainActivity main) {
        RecyclerView rv = fragment(main, "home").getView().findViewById(R.id.rv);
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound into a new holder, so off-screen items count too. A spot
            // card's title is homeSpotName and a tour card's is homeTourName. A position whose
            // view has neither adds nothing.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView name = holder.itemView.findViewById(R.id.homeSpotName);
            if (name == null) {
                name = holder.itemView.findViewById(R.id.homeTourName);
            }
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
