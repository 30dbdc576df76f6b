/*
 * Robolectric tests of the create-spot flow, from the main screen's create dialog through
 * CreateSpot to the saved Spots document and the feeds that show it. FoundPlaces replaces the
 * Geocoder's two lookups with a static list that each test fills and that is cleared before every
 * test. Each test signs a user in and opens CreateSpot from the intent the main screen started. It
 * then drives the map, search, bench direction, photo and camera controls through small helpers.
 * Finally it checks what Firestore, the storage files and later MainActivity screens hold.
 */
package com.valroto.topspots;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.ui.CreateSpot;
import com.valroto.topspots.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics makes Bitmap.compress write real JPEG data, which ExifInterface in photo needs
 * to read and rewrite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CreateSpotTest.FoundPlaces.class)
public class CreateSpotTest extends AppTest {

    /** The device's geocoder, knowing the places listed here. */
    @Implements(Geocoder.class)
    public static class FoundPlaces {
        /**
         * Static, so every test in the class shares it; noPlacesFound empties it before each one.
         */
        static final List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Returns every listed place whatever the query and limit, so any search finds the
            // first of them.
            return places;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // A reverse lookup only succeeds when the first place's latitude equals the asked one
            // exactly: with Old Mill at 51.5, a pin at 51.5 gets the list, while an empty list or
            // a pin at 50.0 gets null.
            return places.isEmpty() || places.get(0).getLatitude() != lat ? null : places;
        }
    }

    @Before
    public void noPlacesFound() {
        // Runs after AppTest's @Before, since JUnit runs superclass set-up first.
        FoundPlaces.places.clear();
    }

    private static Address place(String name, double lat, double lng) {
        Address a = new Address(Locale.UK);
        a.setFeatureName(name);
        // The first test expects the saved location to begin with this line, e.g. "Old Mill Road".
        a.setAddressLine(0, name + " Road");
        a.setCountryName("United Kingdom");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    private MainActivity annSignedIn() {
        // Order matters: createUser leaves no one signed in, and the permissions and the device
        // position at 50.0, -1.0 are set before startMain builds the main screen.
        createUser("ann", "ann@example.com");
        grantAll();
        SpotTest.atDevice(50.0, -1.0);
        signIn("ann@example.com");
        return startMain();
    }

    private CreateSpot openCreateSpot(MainActivity main) {
        // The create button opens a dialog tagged create, whose createSpotChoice starts
        // CreateSpot; Robolectric only records that start, so the intent is checked and the
        // activity is built from it by hand.
        click(main, R.id.nav_create);
        ((DialogFragment) fragment(main, "create")).getDialog().findViewById(R.id.createSpotChoice).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateSpot.class.getName(), intent.getComponent().getClassName());
        CreateSpot screen = Robolectric.buildActivity(CreateSpot.class, intent).setup().get();
        settle();
        return screen;
    }

    private static String snackbar(Activity screen) {
        // Null when no snackbar is showing.
        TextView shown = screen.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (shown == null) return null;
        ((ViewGroup) shown.getParent().getParent().getParent()).removeView((View) shown.getParent().getParent());
        return shown.getText().toString();
    }

    private static GoogleMap map(CreateSpot screen) {
        // A one-element array lets the lambda store the map; settle runs the callback, and null
        // comes back if it never ran.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map2))
                .getMapAsync(m -> map[0] = m);
        settle();
        return map[0];
    }

    /** A JPEG in the app's files with the GPS position in its EXIF data. */
    private Uri photo(String name, double lat, double lng) throws Exception {
        // The 60 by 40 bitmap is written as a JPEG at quality 90, then ExifInterface writes the
        // GPS tags back into the same file.
        File file = new File(app.getFilesDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setLatLong(lat, lng);
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    private static void answer(CreateSpot screen, int button, int result, Uri data) {
        click(screen, button);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A null data Uri sends a null Intent, the shape a cancelled request takes.
        shadowOf(screen).receiveResult(request, result, data == null ? null : new Intent().setData(data));
        settle();
    }

    @Test
    public void spotPlacedBySearchIsSavedAndReachesOwnerAndFriendFeeds() {
        createUser("bob", "bob@example.com");
        createUser("cid", "cid@example.com");
        FoundPlaces.places.add(place("Old Mill", 51.5, -0.12));
        ShadowSensorManager compass = SpotTest.compass();
        MainActivity main = annSignedIn();
        // Friendship is added after the main screen starts, so it affects only the feeds read
        // later.
        befriend("ann", "bob");

        CreateSpot screen = openCreateSpot(main);
        GoogleMap map = map(screen);
        // Before any search the camera sits at the device latitude 50.0 set in annSignedIn.
        assertEquals(50.0, map.getCameraPosition().target.latitude, 1e-9);
        EditText search = screen.findViewById(R.id.places_autocomplete_search_input);
        search.setText("Old Mill");
        // FoundPlaces returns Old Mill for any text, so this search moves the camera to 51.5,
        // -0.12.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(new LatLng(51.5, -0.12), map.getCameraPosition().target);
        click(screen, R.id.confirmSpotPosBtn);
        // The newest marker is the one checked, so markers added earlier do not matter.
        assertEquals(new LatLng(51.5, -0.12), map.getMarkers().get(map.getMarkers().size() - 1).getPosition());

        type(screen, R.id.spotNameBox, "Old Mill");
        type(screen, R.id.descriptionBox, "Quiet pond");
        click(screen, R.id.getDirectionBtn);
        DialogFragment reading = (DialogFragment) fragment(screen, "benchDirection");
        SpotTest.facingEast(compass);
        // The reading is confirmed with the compass facing east; the screen shows it as E  (90)°
        // with two spaces and ticks the bench box.
        reading.getDialog().findViewById(R.id.confirmBenchDirection).performClick();
        settle();
        assertEquals("E  (90)°", text(screen.getWindow().getDecorView(), R.id.compassReadout));
        assertTrue(((CheckBox) screen.findViewById(R.id.bench)).isChecked());
        // This selection saves the visibility as friends.
        click(screen, R.id.friendsSelection2);
        click(screen, R.id.addSpotBtn);

        Spot spot = doc("Spots/Old Mill-ann").toObject(Spot.class);
        assertEquals("Quiet pond", spot.getDescription());
        assertEquals("friends", spot.getVisibility());
        assertTrue(spot.getBench());
        assertEquals("E  (90)°", spot.getDirectionOfBench());
        assertEquals(user("ann").getUserId(), spot.getUserId());
        assertEquals(51.5, spot.getLatitude(), 1e-9);
        assertEquals(-0.12, spot.getLongitude(), 1e-9);
        assertFalse(spot.getImage());
        // The reverse lookup at latitude 51.5 matches Old Mill, so the location starts with its
        // address line.
        assertTrue(spot.getLocation().startsWith("Old Mill Road"));

        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // MainActivity is built from the intent CreateSpot started; ann sees her own spot, bob
        // sees it as her friend, and cid, who is not her friend, sees none.
        assertEquals(Arrays.asList("Old Mill"), SpotTest.feed(Robolectric.buildActivity(MainActivity.class, home).setup().get()));
        // Signing in switches the current user without signing out first.
        signIn("bob@example.com");
        assertEquals(Arrays.asList("Old Mill"), SpotTest.feed(startMain()));
        signIn("cid@example.com");
        assertEquals(new ArrayList<String>(), SpotTest.feed(startMain()));
    }

    @Test
    public void photoPositionReplacesThePinAfterAskingAndThePictureIsUploaded() throws Exception {
        CreateSpot screen = openCreateSpot(annSignedIn());
        GoogleMap map = map(screen);
        click(screen, R.id.confirmSpotPosBtn);

        answer(screen, R.id.addPhotoButton2, Activity.RESULT_OK, photo("lake", 48.25, 2.5));
        DialogFragment ask = (DialogFragment) fragment(screen, "overwrite");
        // The dialog's window background must be fully transparent.
        assertEquals(PixelFormat.TRANSPARENT, ask.getDialog().getWindow().getDecorView().getBackground().getOpacity());
        ask.getDialog().findViewById(R.id.useImagePosition).performClick();
        settle();
        // Using the image position moves the existing pin instead of adding one: there is still
        // one marker, now at 48.25, and the camera follows it.
        assertEquals(1, map.getMarkers().size());
        assertEquals(48.25, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(48.25, map.getCameraPosition().target.latitude, 1e-6);

        type(screen, R.id.spotNameBox, "Lake");
        click(screen, R.id.addSpotBtn);
        Spot spot = doc("Spots/Lake-ann").toObject(Spot.class);
        assertEquals(48.25, spot.getLatitude(), 1e-6);
        assertEquals(2.5, spot.getLongitude(), 1e-6);
        assertTrue(spot.getImage());

        Intent home = shadowOf(screen).getNextStartedActivity();
        // The document is saved with image true before any upload; the extra flags waiting images,
        // and starting MainActivity with this intent writes the picture under the spot id.
        assertTrue(home.getBooleanExtra("imagesToUpload", false));
        Robolectric.buildActivity(MainActivity.class, home).setup();
        settle();
        // Uploads end up as files under blob-store in the app's files directory, named
        // Images/<spot id>.
        assertTrue(new File(app.getFilesDir(), "blob-store/Images/Lake-ann").length() > 0);
        assertTrue(doc("Spots/Lake-ann").getString("imageUrl").endsWith("blob-store/Images/Lake-ann"));
    }

    @Test
    public void nameIsRequiredAndShortAndRepeatedNamesGetNumberedIds() {
        createUser("bob", "bob@example.com");
        addSpot("Hill", "bob", "everyone", 50.0, -1.0);
        MainActivity main = annSignedIn();
        CreateSpot screen = openCreateSpot(main);
        click(screen, R.id.confirmSpotPosBtn);
        EditText name = screen.findViewById(R.id.spotNameBox);

        click(screen, R.id.addSpotBtn);
        // An empty box and one holding only spaces get the same error, so whitespace counts as no
        // name.
        assertEquals("Spot must have a name.", String.valueOf(name.getError()));
        type(screen, R.id.spotNameBox, "   ");
        click(screen, R.id.addSpotBtn);
        assertEquals("Spot must have a name.", String.valueOf(name.getError()));
        type(screen, R.id.spotNameBox, "abcdefghijklmnopqrstuvwxyz");
        click(screen, R.id.addSpotBtn);
        // 26 letters is one over the limit.
        assertEquals("Name cannot exceed 25 characters.", String.valueOf(name.getError()));
        // None of the rejected names saved anything: only bob's Hill is in Spots, and no screen
        // was started.
        assertEquals(1, await(FirebaseFirestore.getInstance().collection("Spots").get()).size());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        // Exactly 25 letters passes.
        type(screen, R.id.spotNameBox, "abcdefghijklmnopqrstuvwxy");
        click(screen, R.id.addSpotBtn);
        assertTrue(doc("Spots/abcdefghijklmnopqrstuvwxy-ann").exists());
        // Ann adds Hill twice while bob already has Hill; both of her Hill spots get a number in
        // the id, and Spots/Hill-bob is left as it was.
        for (int i = 0; i < 2; i++) {
            screen = openCreateSpot(main);
            click(screen, R.id.confirmSpotPosBtn);
            type(screen, R.id.spotNameBox, "Hill");
            click(screen, R.id.addSpotBtn);
        }
        List<DocumentSnapshot> ids = await(FirebaseFirestore.getInstance().collection("Spots").get()).getDocuments();
        assertEquals(4, ids.size());
        // Results come in document-id order: Hill-bob first, since '-' sorts before digits, then
        // the two Hill<n>-ann ids, then the lowercase abc... id, so indexes 1 and 2 hold the
        // numbered ones.
        assertTrue(ids.get(1).getId().matches("Hill[0-9]+-ann") && ids.get(2).getId().matches("Hill[0-9]+-ann"));
        assertEquals("bob", doc("Spots/Hill-bob").getString("username"));
    }

    @Test
    public void withoutLocationTheMapWorksAndAddingSaysSo() {
        // No permissions and no device position are set here, unlike in annSignedIn.
        createUser("ann", "ann@example.com");
        signIn("ann@example.com");
        CreateSpot screen = openCreateSpot(startMain());
        click(screen, R.id.confirmSpotPosBtn);
        // Confirming still places the pin, so the map works without a location.
        assertEquals(1, map(screen).getMarkers().size());
        type(screen, R.id.spotNameBox, "Field");
        click(screen, R.id.addSpotBtn);
        // Adding is refused with a toast, and nothing is written.
        assertEquals("Unable to get current location.", ShadowToast.getTextOfLatestToast());
        assertFalse(doc("Spots/Field-ann").exists());
    }

    @Test
    public void cameraPictureIsKeptWhenALaterCaptureIsCancelled() throws Exception {
        MainActivity main = annSignedIn();
        // After this call the map shows one marker before any pin is confirmed.
        SpotTest.ownerless("Old", "everyone");
        CreateSpot screen = openCreateSpot(main);
        assertEquals(1, map(screen).getMarkers().size());
        click(screen, R.id.confirmSpotPosBtn);

        // A cancelled first capture leaves no image, as the delete button's snackbar shows.
        answer(screen, R.id.cameraButton, Activity.RESULT_CANCELED, null);
        click(screen, R.id.deletePhotoButton);
        assertEquals("No image to remove.", snackbar(screen));

        click(screen, R.id.cameraButton);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The camera request wraps the capture intent in EXTRA_INTENT, and its EXTRA_OUTPUT Uri is
        // where the picture goes, so the test writes a JPEG there itself through the registered
        // media store.
        Uri shot = ((Intent) request.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(shot)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK arrives with no data because the picture is already at the output Uri.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        settle();
        // A second, cancelled capture must not drop the picture taken before it.
        answer(screen, R.id.cameraButton, Activity.RESULT_CANCELED, null);
        type(screen, R.id.spotNameBox, "Field");
        click(screen, R.id.addSpotBtn);
        Spot spot = doc("Spots/Field-ann").toObject(Spot.class);
        assertTrue(spot.getImage());
        // The saved spot points at the captured Uri itself.
        assertEquals(shot.toString(), spot.getImageUrl());
    }
}
