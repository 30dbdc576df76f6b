/*
 * Robolectric tests that drive the tour screens and check what ends up in Firestore and Firebase
 * Storage: creating a tour from home, refusing an incomplete tour, walking times, picture slots,
 * viewing as a friend, and deleting or editing as the owner. Each test writes its users, tours and
 * ratings first, opens a screen, then feeds it clicks, map taps and faked camera or gallery
 * results. waitFor and settle let asynchronous work finish before anything is asserted. Points A,
 * B and C form the shared route: legs of 12, 12 and 17 minutes, so 24 minutes one way and 41 as a
 * circuit. The tests read the static lists CreateTour.images and MainActivity.imagesToUpload and
 * imageNames between screens.
 */
package com.valroto.topspots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.valroto.topspots.models.Checkpoint;
import com.valroto.topspots.models.FLatLng;
import com.valroto.topspots.models.Rating;
import com.valroto.topspots.models.Tour;
import com.valroto.topspots.ui.CreateTour;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.TourEdit;
import com.valroto.topspots.ui.TourFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TourTest extends AppTest {
    // 1001 m north (12 mins at the stand-in's 5 km/h), 1001 m east (12 mins), back 1415 m (17 mins)
    private static final LatLng A = new LatLng(0, 10), B = new LatLng(0.009, 10), C = new LatLng(0.009, 10.009);

    /**
     * Runs before every test and is paired with stopDirections after it, so each test starts with
     * the services running and leaves none running.
     */
    @Before
    public void directions() throws Exception {
        // Permissions are granted up front, so no screen stops on a permission request.
        grantAll();
        LaunchApp.startServices();
    }

    @After
    public void stopDirections() {
        LaunchApp.stopServices();
    }

    @Test
    public void createTourFromHomeSavesCheckpointsRouteAndPictures() {
        createUser("walker", "walker@example.com");
        signIn("walker@example.com");
        MainActivity main = startMain();
        click(main, R.id.createTourBtn);
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call returns
        // the next one or null.
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateTour.class.getName(), start.getComponent().getClassName());
        CreateTour tour = Robolectric.buildActivity(CreateTour.class, start).setup().get();
        // Lets the activity's startup work and map callbacks run before the map is fetched.
        settle();
        GoogleMap map = map(tour);
        for (LatLng point : Arrays.asList(A, B, C)) {
            map.performMapClick(point);
        }
        // Three taps give two legs of 12 minutes each, so the total should read 24 mins once both
        // walking times arrive.
        waitFor(() -> text(tour.getWindow().getDecorView(), R.id.tourTotalDuration).equals("Total walking time: 24 mins"));
        // One marker per tap and a single polyline drawn for the whole route.
        assertEquals(3, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());

        type(tour, R.id.tourNameBox, "River Walk");
        type(tour, R.id.tourDescriptionBox, "Along the water");
        ((TextView) card(tour, 0).findViewById(R.id.checkpointName)).setText("Old Bridge");
        Uri picked = Uri.parse("content://media/external/images/media/71");
        // Checkpoint 1 gets a gallery picture and Checkpoint 3 a camera photo, and Checkpoint 2
        // gets none, which is what the null in the middle of the image lists below stands for.
        pick(tour, 0, picked);
        Uri taken = photo(tour, 2);
        click(tour, R.id.tourVisibilityBtn);
        DialogFragment visibility = (DialogFragment) fragment(tour, "visibility");
        visibility.getDialog().findViewById(R.id.friendsSelection).performClick();
        visibility.getDialog().findViewById(R.id.saveVisibility).performClick();
        settle();
        assertEquals("Visibility: friends", text(tour.getWindow().getDecorView(), R.id.tourVisibilityBtn));

        click(tour, R.id.saveTourBtn);
        // The document id is the tour name, so the path is built from River Walk.
        Tour saved = doc("Tours/River Walk").toObject(Tour.class);
        assertEquals("Along the water", saved.getDescription());
        assertEquals("walker", saved.getUsername());
        assertEquals(user("walker").getUserId(), saved.getUserId());
        assertEquals("friends", saved.getVisibility());
        assertFalse(saved.isCircuit());
        assertEquals("24 mins", saved.getTotalDuration());
        assertEquals(Arrays.asList("Old Bridge", "Checkpoint 2", "Checkpoint 3"), titles(saved));
        assertEquals(B.latitude, saved.getCheckpoints().get(1).getLatitude(), 1e-9);
        // The test expects each checkpoint's snippet to hold the creator's username.
        assertEquals("walker", saved.getCheckpoints().get(2).getSnippet());
        // Four stored route points are expected for these three checkpoints, although the map
        // shows a single polyline.
        assertEquals(4, saved.getPolylines().size());

        Intent home = shadowOf(tour).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The default false means the extra must be present and true for this to pass.
        assertTrue(home.getBooleanExtra("spotCreated", false));
        assertTrue(home.getBooleanExtra("imagesToUpload", false));
        assertEquals("tour", home.getStringExtra("type"));
        // One slot per checkpoint in order, with null where the checkpoint has no picture.
        assertEquals(Arrays.asList(picked, null, taken), MainActivity.imagesToUpload);
        assertEquals(Arrays.asList("River Walk"), MainActivity.imageNames);

        // Registered before home starts, so uploading the picked gallery URI can read one byte, 7;
        // the camera URI was registered by photo.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{7}));
        Robolectric.buildActivity(MainActivity.class, home).setup();
        // Home drains the static upload list, so an empty list means every queued picture has been
        // handled.
        waitFor(() -> MainActivity.imagesToUpload.isEmpty());
        StorageReference folder = FirebaseStorage.getInstance().getReference("Images/Tours/River Walk");
        // getBytes(10) allows at most 10 bytes; the single byte 7 shows the gallery picture went
        // to Checkpoint 1.
        assertEquals(7, await(folder.child("Checkpoint 1").getBytes(10))[0]);
        // Files are named by 1-based checkpoint position, and the null slot for checkpoint 2
        // produces no file.
        assertEquals(Arrays.asList("Checkpoint 1", "Checkpoint 3"), names(await(folder.listAll()).getItems()));
    }

    @Test
    public void tourWithoutNameOrSecondCheckpointIsRefused() {
        CreateTour tour = Robolectric.buildActivity(CreateTour.class).setup().get();
        settle();
        GoogleMap map = map(tour);
        map.performMapClick(A);
        settle();
        // The first save has no name, so the name box is expected to show an error.
        click(tour, R.id.saveTourBtn);
        assertTrue(((TextView) tour.findViewById(R.id.tourNameBox)).getError() != null);

        type(tour, R.id.tourNameBox, "Short");
        // Now named, but one map tap is a single checkpoint, so the save is refused with a toast.
        click(tour, R.id.saveTourBtn);
        assertEquals("A tour needs at least two checkpoints.", ShadowToast.getTextOfLatestToast());
        assertFalse(doc("Tours/Short").exists());
        // A refused save starts no activity, so nothing waits on the shadow's queue.
        assertNull(shadowOf(tour).getNextStartedActivity());
    }

    @Test
    public void walkingTimesFollowTheLegsAndTheCircuitAddsTheWayBack() {
        CreateTour tour = Robolectric.buildActivity(CreateTour.class).setup().get();
        settle();
        GoogleMap map = map(tour);
        for (LatLng point : Arrays.asList(A, B, C)) {
            map.performMapClick(point);
        }
        View screen = tour.getWindow().getDecorView();
        // A to B is 1001 m and B to C 1001 m, 12 minutes each, so 24 mins.
        waitFor(() -> text(screen, R.id.tourTotalDuration).endsWith("24 mins"));
        assertEquals("Walk to next checkpoint: 12 mins", text(card(tour, 0), R.id.timeTillArrival));
        assertEquals("Walk to next checkpoint: 12 mins", text(card(tour, 1), R.id.timeTillArrival));
        // The last card of an open route has no next leg.
        assertEquals("End of Tour", text(card(tour, 2), R.id.timeTillArrival));

        // Making it a circuit adds the 1415 m walk from C back to A, 17 minutes: 24 + 17 gives 41
        // mins.
        click(tour, R.id.circuitBox);
        waitFor(() -> text(screen, R.id.tourTotalDuration).endsWith("41 mins"));
        assertEquals("Walk to start: 17 mins", text(card(tour, 2), R.id.timeTillArrival));
        // The way back is expected in the same single polyline, whose last point is A again.
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(1, map.getPolylines().size());
        assertEquals(A, route.get(route.size() - 1));

        type(tour, R.id.tourNameBox, "Square");
        click(tour, R.id.saveTourBtn);
        Tour saved = doc("Tours/Square").toObject(Tour.class);
        assertTrue(saved.isCircuit());
        assertEquals("41 mins", saved.getTotalDuration());
        FLatLng last = saved.getPolylines().get(saved.getPolylines().size() - 1);
        // Stored coordinates are compared within 1e-5 degrees rather than exactly.
        assertEquals(A.latitude, last.lat, 1e-5);
        assertEquals(A.longitude, last.lng, 1e-5);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureGoesToItsOwnCheckpointAndItsPreviewIsRounded() {
        CreateTour tour = Robolectric.buildActivity(CreateTour.class).setup().get();
        settle();
        GoogleMap map = map(tour);
        for (LatLng point : Arrays.asList(A, B, C)) {
            map.performMapClick(point);
        }
        settle();
        Uri third = photo(tour, 2);
        // A photo fills only its own card's slot; the others stay null.
        assertEquals(Arrays.asList(null, null, third), CreateTour.images);
        Uri first = photo(tour, 0);
        assertEquals(Arrays.asList(first, null, third), CreateTour.images);
        // A second photo for the same card replaces its slot instead of adding an entry.
        Uri retaken = photo(tour, 2);
        assertEquals(Arrays.asList(first, null, retaken), CreateTour.images);
        Uri picked = Uri.parse("content://media/external/images/media/71");
        // A gallery pick also replaces whatever the slot held before.
        pick(tour, 2, picked);
        assertEquals(Arrays.asList(first, null, picked), CreateTour.images);

        waitFor(() -> preview(tour, 0).getVisibility() == View.VISIBLE && preview(tour, 0).getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) preview(tour, 0).getDrawable()).getBitmap();
        // The corner pixel is fully transparent because the preview is drawn with rounded corners,
        // while the centre stays opaque (alpha 255).
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(255, Color.alpha(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
    }

    @Test
    public void friendViewsTourWithMapCheckpointsPicturesAndReviews() {
        createUser("anna", "anna@example.com");
        createUser("ben", "ben@example.com");
        befriend("anna", "ben");
        // Not a circuit, with the stored route, so the map below should show the three stored
        // points as one polyline.
        addTour("Harbour Loop", "anna", false, true);
        // The only rating, 4 stars, gives a count of 1 and an average of 4.
        rate("Harbour Loop", "carl", 4, "Lovely views");
        signIn("ben@example.com");
        MainActivity main = startMain();
        TourFragment fragment = openTourFromHome(main, "Harbour Loop");
        View view = fragment.getView();

        assertEquals("Harbour Loop", text(view, R.id.tourNameText));
        assertEquals("anna", text(view, R.id.tourUsername));
        assertEquals("Duration: 24 mins", text(view, R.id.totalDuration));
        assertEquals("Checkpoints: 3", text(view, R.id.noOfCheckpoints));
        GoogleMap map = map((MapView) view.findViewById(R.id.lite_map));
        assertEquals(Arrays.asList("Start", "Mill", "Church"), markerTitles(map));
        assertEquals(1, map.getPolylines().size());
        assertEquals(3, map.getPolylines().get(0).getPoints().size());

        RecyclerView list = view.findViewById(R.id.tourCheckpointsRv);
        assertEquals(3, list.getAdapter().getItemCount());
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Mill", text(second, R.id.tourCheckpointTitle));
        // addTour uploads a picture only for Checkpoint 2, so only the second card shows an image.
        assertEquals(View.VISIBLE, second.findViewById(R.id.tourCheckpointImage).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tourCheckpointImage).getVisibility());
        assertEquals("1", text(view, R.id.noOfRatings));
        assertEquals(4f, ((RatingBar) view.findViewById(R.id.avgRating)).getRating(), 0.01);
        // Ben is a friend, not the owner, so the edit and delete buttons stay hidden.
        assertEquals(View.GONE, view.findViewById(R.id.editButton).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.deleteButton).getVisibility());

        view.findViewById(R.id.reviewContainer).performClick();
        settle();
        DialogFragment review = (DialogFragment) fragment(main, "review");
        ((RatingBar) review.getDialog().findViewById(R.id.ratingBar2)).setRating(5);
        ((TextView) review.getDialog().findViewById(R.id.reviewText)).setText("Worth it");
        review.getDialog().findViewById(R.id.saveReview).performClick();
        settle();
        // A review is stored under the reviewer's username in the tour's Ratings collection.
        Rating saved = doc("Tours/Harbour Loop/Ratings/ben").toObject(Rating.class);
        assertEquals(5f, saved.getRating(), 0.01);
        assertEquals("Worth it", saved.getReviewText());
        assertEquals("tour", saved.getType());
    }

    @Test
    public void ownerSeesEditAndDeleteAndRouteWithWayBackIsAskedFor() {
        createUser("anna", "anna@example.com");
        // A circuit with no stored route, so the expected polylines here are not the stored
        // points.
        addTour("Harbour Loop", "anna", true, false);
        signIn("anna@example.com");
        MainActivity main = startMain();
        TourFragment fragment = openTourFromHome(main, "Harbour Loop");
        View view = fragment.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.editButton).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.deleteButton).getVisibility());
        // The owner is not offered a review of their own tour.
        assertEquals(View.GONE, view.findViewById(R.id.reviewContainer).getVisibility());
        assertTrue(((CheckBox) view.findViewById(R.id.isCircuit)).isChecked());
        GoogleMap map = map((MapView) view.findViewById(R.id.lite_map));
        // Three polylines are expected: the two legs and the way back, the last ending at A.
        waitFor(() -> map.getPolylines().size() == 3);
        List<LatLng> back = map.getPolylines().get(2).getPoints();
        assertEquals(A, back.get(back.size() - 1));

        view.findViewById(R.id.deleteButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the deletion; the negative button would leave the tour in place.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(doc("Tours/Harbour Loop").exists());
        // Deleting the tour is expected to remove its pictures in Storage too.
        assertTrue(await(FirebaseStorage.getInstance().getReference("Images/Tours/Harbour Loop").listAll()).getItems().isEmpty());
        // After deletion the app returns to home.
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownerEditsTourOverTheSameDocument() {
        createUser("anna", "anna@example.com");
        // A tour written with friends visibility and no circuit, whose stored duration is 24 mins.
        addTour("Harbour Loop", "anna", false, true);
        signIn("anna@example.com");
        MainActivity main = startMain();
        TourFragment fragment = openTourFromHome(main, "Harbour Loop");
        fragment.getView().findViewById(R.id.editButton).performClick();
        Intent start = shadowOf(main).getNextStartedActivity();
        // The edit extra opens CreateTour with the stored tour's data instead of an empty form.
        assertTrue(start.getBooleanExtra("edit", false));
        CreateTour edit = Robolectric.buildActivity(CreateTour.class, start).setup().get();
        settle();
        assertEquals("Harbour Loop", text(edit.getWindow().getDecorView(), R.id.tourNameBox));
        // The name box is disabled while editing, because the name is the document id and saving
        // writes over the same document.
        assertFalse(edit.findViewById(R.id.tourNameBox).isEnabled());
        assertEquals("Mill", text(card(edit, 1), R.id.checkpointName));
        ((TextView) card(edit, 1).findViewById(R.id.checkpointName)).setText("Old Mill");
        // Adds a fourth point 1001 m south of Church (C), a 12 minute leg: 24 + 12 gives 36 mins.
        map(edit).performMapClick(new LatLng(0, 10.009));
        waitFor(() -> text(edit.getWindow().getDecorView(), R.id.tourTotalDuration).endsWith("36 mins"));

        click(edit, R.id.saveTourBtn);
        Tour saved = doc("Tours/Harbour Loop").toObject(Tour.class);
        assertEquals(Arrays.asList("Start", "Old Mill", "Church", "Checkpoint 4"), titles(saved));
        // Visibility is expected to carry over from the stored tour, since the edit never touched
        // it.
        assertEquals("friends", saved.getVisibility());
        assertEquals("36 mins", saved.getTotalDuration());
        Intent home = shadowOf(edit).getNextStartedActivity();
        // The default true means the extra must be present and false: no new pictures were chosen,
        // so nothing is queued.
        assertFalse(home.getBooleanExtra("imagesToUpload", true));
        assertTrue(MainActivity.imagesToUpload.isEmpty());
    }

    @Test
    public void tourEditScreenOpensItsLayout() {
        TourEdit screen = Robolectric.buildActivity(TourEdit.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Only checks that the layout's first view shows the edit title string.
        assertEquals(app.getString(R.string.tour_edit_title), ((TextView) root.getChildAt(0)).getText().toString());
    }

    // --- helpers ---

    private static void waitFor(BooleanSupplier done) {
        // At most 200 rounds of 25 ms, about 5 seconds. The main looper is idled each round so
        // posted callbacks can run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        }
        // Runs even when the condition held from the start, so work still pending is flushed
        // before the final check.
        settle();
        assertTrue("waited in vain", done.getAsBoolean());
    }

    private static GoogleMap map(CreateTour tour) {
        // A one-element array, because the lambda can only write to an effectively final holder.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) tour.getSupportFragmentManager().findFragmentById(R.id.tourMap)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers through a callback, so settle must let it run; without it the
        // returned map would be null.
        settle();
        return map[0];
    }

    private static GoogleMap map(MapView view) {
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        settle();
        return map[0];
    }

    private static View card(Activity tour, int position) {
        RecyclerView list = tour.findViewById(R.id.checkpointsRv);
        // Only works for cards the RecyclerView has laid out, since the holder lookup returns null
        // for positions not on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ImageView preview(Activity tour, int position) {
        return card(tour, position).findViewById(R.id.checkpointImagePreview);
    }

    /** The camera button of a card, answered with a photo. */
    private Uri photo(CreateTour tour, int position) {
        card(tour, position).findViewById(R.id.takeImageBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(tour).getNextStartedActivityForResult();
        // 1337 is the request code the camera button is expected to use.
        assertEquals(1337, request.requestCode);
        // The activity is expected to have put the photo's output URI into this card's slot before
        // the result comes back, so the test reads the URI from there.
        Uri uri = CreateTour.images.get(position);
        // A picture the size of the card's preview, which Glide then shows uncropped
        View frame = (View) preview(tour, position).getParent();
        // Width is the frame's inner width and height is 160 dp in pixels, for example 160 px at
        // density 1, so the image matches the preview box.
        Bitmap picture = Bitmap.createBitmap(frame.getWidth() - frame.getPaddingLeft() - frame.getPaddingRight(),
                Math.round(160 * app.getResources().getDisplayMetrics().density), Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG is served as the content of the URI, so the preview loads a real picture from
        // it.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // A camera result has no data intent, because the photo was written to the output URI
        // already set.
        shadowOf(tour).receiveResult(request.intent, Activity.RESULT_OK, null);
        settle();
        return uri;
    }

    /** The gallery button of a card, answered with a picked picture. */
    private static void pick(CreateTour tour, int position, Uri uri) {
        card(tour, position).findViewById(R.id.chooseImageBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(tour).getNextStartedActivityForResult();
        // 71 is the request code the gallery button is expected to use.
        assertEquals(71, request.requestCode);
        // A gallery result carries the picked URI as the data of the result intent.
        shadowOf(tour).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    /** A tour as CreateTour saves it: checkpoints Start, Mill, Church at A, B, C; a picture at Mill. */
    private void addTour(String name, String username, boolean circuit, boolean withRoute) {
        Tour tour = new Tour();
        tour.setTourName(name);
        tour.setUsername(username);
        // The user must already exist, since the id is read from the stored user.
        tour.setUserId(user(username).getUserId());
        tour.setCircuit(circuit);
        tour.setVisibility("friends");
        tour.setTotalDuration("24 mins");
        List<Checkpoint> checkpoints = new ArrayList<>();
        String[] titles = {"Start", "Mill", "Church"};
        LatLng[] points = {A, B, C};
        List<FLatLng> route = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Checkpoint checkpoint = new Checkpoint();
            checkpoint.setTitle(titles[i]);
            checkpoint.setSnippet(username);
            checkpoint.setLatitude(points[i].latitude);
            checkpoint.setLongitude(points[i].longitude);
            checkpoints.add(checkpoint);
            route.add(new FLatLng(points[i].latitude, points[i].longitude));
        }
        tour.setCheckpoints(checkpoints);
        // Passing false stores no route at all (null), so the screens have to show the tour
        // without stored route points.
        tour.setPolylines(withRoute ? route : null);
        await(FirebaseFirestore.getInstance().collection("Tours").document(name).set(tour));
        // Only the second checkpoint gets a picture, three bytes under the name Checkpoint 2,
        // matching the file naming CreateTour uploads use.
        await(FirebaseStorage.getInstance().getReference("Images/Tours").child(name).child("Checkpoint 2")
                .putBytes(new byte[]{1, 2, 3}));
    }

    private void rate(String tourName, String username, float stars, String text) {
        Rating rating = new Rating();
        rating.setUsername(username);
        rating.setRating(stars);
        rating.setReviewText(text);
        rating.setName(tourName);
        rating.setType("tour");
        // The rating document id is the reviewer's username, so a user has at most one rating per
        // tour.
        await(FirebaseFirestore.getInstance().collection("Tours").document(tourName)
                .collection("Ratings").document(username).set(rating));
    }

    /** Home's switch to tours, then a tap on the tour's card. */
    private static TourFragment openTourFromHome(MainActivity main, String name) {
        // Switches home's feed to tours before the feed is read.
        click(main, R.id.spots);
        RecyclerView feed = main.findViewById(R.id.rv);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        View card = feed.findViewHolderForAdapterPosition(0).itemView;
        // Takes the first card, so this only works when the named tour is the first one in the
        // feed.
        assertEquals(name, text(card, R.id.homeTourName));
        card.findViewById(R.id.homeTourCard).performClick();
        settle();
        // The tour screen is looked up by its fragment tag tour once the tap has settled.
        return (TourFragment) fragment(main, "tour");
    }

    private static List<String> titles(Tour tour) {
        List<String> titles = new ArrayList<>();
        for (Checkpoint checkpoint : tour.getCheckpoints()) {
            titles.add(checkpoint.getTitle());
        }
        return titles;
    }

    private static List<String> names(List<StorageReference> items) {
        List<String> names = new ArrayList<>();
        for (StorageReference item : items) {
            names.add(item.getName());
        }
        return names;
    }

    private static List<String> markerTitles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }
}
