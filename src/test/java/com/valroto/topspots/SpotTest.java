/*
 * Tests the spot screen reached from the home feed: its details, ratings and reviews, full-screen
 * picture, sharing, staff picks and the link to the owner's page. The static helpers also serve
 * SpotEditTest: they read and tap feed cards, poll for loads that finish later, write real PNG
 * files, feed the location and sensor shadows, and write Firestore documents directly. Spot
 * documents are addressed as "name-username", the ids the tests pass to doc and update. Ratings
 * sit in a Ratings subcollection keyed by username, so a second rating by one user replaces the
 * first.
 */
package com.valroto.topspots;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.valroto.topspots.models.Rating;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.ui.FullscreenImageActivity;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.SpotFragment;
import com.valroto.topspots.ui.UserFragment;
import com.valroto.topspots.ui.WriteAReviewDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpotTest extends AppTest {

    /** Spot names on the cards of the home feed, in order. */
    static List<String> feed(MainActivity main) {
        RecyclerView rv = fragment(main, "home").getView().findViewById(R.id.rv);
        List<String> names = new ArrayList<>();
        // Walks every adapter item, not just laid-out children, and keeps only items of view type
        // 0 as spot cards; other types are skipped.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            if (rv.getAdapter().getItemViewType(i) == 0) {
                names.add(text(card(rv, i).itemView, R.id.homeSpotName));
            }
        }
        return names;
    }

    private static RecyclerView.ViewHolder card(RecyclerView rv, int position) {
        // Creates and binds a fresh holder for the position instead of using an on-screen child,
        // so cards not yet laid out can still be read and clicked.
        RecyclerView.ViewHolder holder = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(position));
        rv.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    /** Taps the feed card of the named spot; answers the spot screen's view. */
    static View openFromFeed(MainActivity main, String name) {
        int at = feed(main).indexOf(name);
        // Fails with the spot's name when the feed has no card for it.
        assertTrue(name + " not in feed", at >= 0);
        RecyclerView rv = fragment(main, "home").getView().findViewById(R.id.rv);
        card(rv, at).itemView.performClick();
        settle();
        Fragment spot = fragment(main, "spot");
        // The tagged fragment must be a visible SpotFragment before its view is returned.
        assertTrue(spot instanceof SpotFragment && spot.isVisible());
        return spot.getView();
    }

    static void until(BooleanSupplier done) {
        // Checks up to 200 times, settling and sleeping 10 ms of real time between checks, about
        // two seconds in all. It returns without failing on timeout or interrupt, so callers
        // assert the condition afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static File png(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 80 by 60 ARGB bitmap compressed as PNG gives a small file that image loaders can
            // decode.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void atDevice(double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        // Only the GPS provider's last known location is set.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    /** Gives the device a compass; facing(east) then makes it read due east. */
    static ShadowSensorManager compass() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer and a magnetic field sensor, the pair SensorManager needs to
        // compute a heading.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return shadowOf(sensors);
    }

    static void facingEast(ShadowSensorManager compass) {
        // Sends one accelerometer and one magnetic reading to the registered listeners, which the
        // edit test expects to read as "E  (90)°"; the listening screen must already be open.
        compass.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(compass.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0)).setValues(new float[]{0f, 0f, 9.81f}).build());
        compass.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(compass.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).get(0)).setValues(new float[]{-20f, 0f, -40f}).build());
    }

    static void rate(String spotId, String username, float stars) {
        Rating rating = new Rating();
        rating.setUsername(username);
        rating.setRating(stars);
        // The rating is stored under the rater's username, so rating again under the same name
        // replaces the earlier one.
        await(FirebaseFirestore.getInstance().collection("Spots").document(spotId)
                .collection("Ratings").document(username).set(rating));
    }

    /** Sets one field of a document, path "Coll/id". */
    static void update(String path, String field, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        String[] at = path.split("/");
        // Like SearchTest.setField, this fails when the document does not exist yet.
        await(FirebaseFirestore.getInstance().collection(at[0]).document(at[1]).update(data));
    }

    /** A spot stored without a username, as one saved before the owner's name was known. */
    static void ownerless(String name, String visibility) {
        Spot spot = new Spot();
        spot.setName(name);
        spot.setVisibility(visibility);
        spot.setImage(false);
        // No username is given, so the document id ends in "-null".
        await(FirebaseFirestore.getInstance().collection("Spots").document(name + "-null").set(spot));
    }

    static float average(View spot) {
        return ((RatingBar) spot.findViewById(R.id.avgRating)).getRating();
    }

    @Test
    public void spotScreenShowsDetailsRatingsAndPictureFullScreen() throws Exception {
        createUser("ann", "ann@example.com");
        createUser("bob", "bob@example.com");
        befriend("ann", "bob");
        String id = addSpot("Tor", "bob", "everyone", 50.5, -3.75);
        update("Spots/" + id, "image", true);
        update("Spots/" + id, "imageUrl", Uri.fromFile(png("tor")).toString());
        update("Spots/" + id, "directionOfBench", "N  (5)°");
        // Ratings of 4 and 2 must show an average of (4 + 2) / 2 = 3.0 and a count of 2.
        rate(id, "cid", 4);
        rate(id, "dan", 2);
        signIn("ann@example.com");
        MainActivity main = startMain();

        View spot = openFromFeed(main, "Tor");
        assertEquals("Tor", text(spot, R.id.fullSpotName));
        assertEquals("bob", text(spot, R.id.fullUsername));
        assertEquals("About Tor", text(spot, R.id.fullSDescription));
        // 50.5 degrees is 50 degrees and 0.5 × 60 = 30 minutes with no seconds, and it is north
        // because the latitude is positive.
        assertEquals("Latitude:  50° 30' 0'' N", text(spot, R.id.fullLatitude));
        assertEquals("- N  (5)°", text(spot, R.id.directionOfBench));
        assertEquals(3.0f, average(spot), 0.01f);
        assertEquals("2", text(spot, R.id.noOfRatings));
        assertEquals(2, ((RecyclerView) spot.findViewById(R.id.ratingsRv)).getAdapter().getItemCount());
        // The signed-in user is not the owner, so the edit button stays hidden.
        assertEquals(View.GONE, spot.findViewById(R.id.editButton3).getVisibility());

        ImageView picture = spot.findViewById(R.id.fullImageView);
        ImageView backdrop = spot.findViewById(R.id.bgImage);
        // The pictures load asynchronously, so the test waits until both the picture and the
        // background image have a drawable.
        until(() -> picture.getDrawable() != null && backdrop.getDrawable() != null);
        assertNotNull(picture.getDrawable());
        assertNotNull(backdrop.getDrawable());
        picture.performClick();
        // Tapping the picture starts the full-screen viewer, which is built here from that intent
        // to check it loads the same picture.
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(FullscreenImageActivity.class.getName(), full.getComponent().getClassName());
        FullscreenImageActivity screen = Robolectric.buildActivity(FullscreenImageActivity.class, full).setup().get();
        ImageView big = screen.findViewById(R.id.fullscreenImage);
        until(() -> big.getDrawable() != null);
        assertNotNull(big.getDrawable());

        File gone = png("gone");
        // Hands the fragment a picture result directly for a file deleted before the upload runs,
        // so the upload must fail with a toast and a closed progress dialog.
        fragment(main, "spot").onActivityResult(71, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        assertTrue(gone.delete());
        settle();
        assertEquals("Failed to upload, try again later.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void review(MainActivity main, View spot, float before, float stars, String words) {
        // A null spot means the review dialog is already showing, as after the restore below, so
        // nothing is tapped.
        if (spot != null) spot.findViewById(R.id.reviewContainer).performClick();
        settle();
        View card = ((DialogFragment) fragment(main, "review")).getDialog().getWindow().getDecorView();
        RatingBar bar = card.findViewById(R.id.ratingBar2);
        // The bar must open at the rating this user gave before, or 0 when there is none.
        assertEquals(before, bar.getRating(), 0.01f);
        bar.setRating(stars);
        ((TextView) card.findViewById(R.id.reviewText)).setText(words);
        card.findViewById(R.id.saveReview).performClick();
        settle();
    }

    @Test
    public void reviewSetsTheAverageAndASecondOneReplacesIt() throws Exception {
        createUser("ann", "ann@example.com");
        createUser("bob", "bob@example.com");
        befriend("ann", "bob");
        addSpot("Tor", "bob", "friends", 50.5, -3.75);
        signIn("ann@example.com");
        MainActivity main = startMain();
        View spot = openFromFeed(main, "Tor");
        assertEquals(0f, average(spot), 0f);
        assertEquals("0", text(spot, R.id.noOfRatings));

        review(main, spot, 0, 2, "Windy");
        Rating mine = doc("Spots/Tor-bob/Ratings/ann").toObject(Rating.class);
        assertEquals(2f, mine.getRating(), 0.01f);
        assertEquals("Windy", mine.getReviewText());
        rate("Tor-bob", "cid", 4);
        spot = openFromFeed(main, "Tor");
        // With ratings 2 and 4 the average is 3.0 over 2 ratings; the spot is opened again so the
        // screen reloads them.
        assertEquals(3.0f, average(spot), 0.01f);
        assertEquals("2", text(spot, R.id.noOfRatings));

        review(main, spot, 2, 5, "Sunny now");
        spot = openFromFeed(main, "Tor");
        // Replacing 2 with 5 leaves two ratings, 5 and 4, so the average becomes 4.5 and the count
        // stays 2.
        assertEquals(4.5f, average(spot), 0.01f);
        assertEquals("2", text(spot, R.id.noOfRatings));

        // After process death the system makes the dialog anew from its arguments; statics are lost.
        spot.findViewById(R.id.reviewContainer).performClick();
        settle();
        DialogFragment open = (DialogFragment) fragment(main, "review");
        open.dismiss();
        // Nulls every non-primitive static field of the dialog class, as they would be in a fresh
        // process.
        for (Field f : WriteAReviewDialog.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        WriteAReviewDialog restored = new WriteAReviewDialog();
        restored.setArguments(open.getArguments());
        restored.show(main.getSupportFragmentManager(), "review");
        // The rebuilt dialog must still open at the stored 5 stars using only its arguments, and
        // its save must replace the rating with 1.
        review(main, null, 5, 1, "Cold");
        assertEquals(1f, doc("Spots/Tor-bob/Ratings/ann").toObject(Rating.class).getRating(), 0.01f);
    }

    @Test
    public void shareLinkOwnersProfileAndCreatorPick() {
        createUser("siteadmin", "admin@example.com");
        createUser("bob", "bob@example.com");
        befriend("siteadmin", "bob");
        addSpot("Sea View", "bob", "everyone", 50.5, -3.75);
        signIn("admin@example.com");
        MainActivity main = startMain();
        View spot = openFromFeed(main, "Sea View");

        spot.findViewById(R.id.shareButtonCard).performClick();
        settle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share intent is wrapped in a chooser, so the text to share sits in the wrapped
        // intent's EXTRA_TEXT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String message = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.startsWith("Check out this Spot! https://topspots.example/spot"));
        // The link's utm_source holds the spot name in lower case, with its space turned into a
        // hyphen.
        assertTrue(message, message.contains("utm_source=sea-view"));

        // Signed in as siteadmin, the add-to-picks button is visible, and one tap must store
        // exactly one pick that carries the spot's name.
        assertEquals(View.VISIBLE, spot.findViewById(R.id.addToPicks).getVisibility());
        spot.findViewById(R.id.addToPicks).performClick();
        settle();
        List<DocumentSnapshot> picks = await(FirebaseFirestore.getInstance().collection("Creator Picks").get()).getDocuments();
        assertEquals(1, picks.size());
        assertEquals("Sea View", picks.get(0).getString("name"));

        spot.findViewById(R.id.fullUsername).performClick();
        settle();
        Fragment user = fragment(main, "user");
        assertTrue(user instanceof UserFragment && user.isVisible());
        assertEquals("bob", user.getArguments().getString("username"));
        // Opening the owner's page hides the spot fragment instead of removing it.
        assertTrue(fragment(main, "spot").isHidden());
    }
}
