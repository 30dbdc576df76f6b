/*
 * Tests the spot editor that an owner reaches from the spot screen: changing fields, taking a
 * bench direction from the compass, replacing the picture, leaving unsaved and deleting.
 * openEditor signs in, opens the spot from the home feed with SpotTest.openFromFeed and builds
 * SpotEdit from the intent the edit button starts, so every test covers that path. pick answers
 * the picture request with a file URI, and answer taps a button on the newest alert dialog. Native
 * graphics mode lets the PNG files written by SpotTest.png decode as real images.
 */
package com.valroto.topspots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.storage.FirebaseStorage;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.SpotEdit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpotEditTest extends AppTest {

    /** The owner opens the spot from the home feed and taps its edit button. */
    private SpotEdit openEditor(String email, String name) {
        signIn(email);
        MainActivity main = startMain();
        View spot = SpotTest.openFromFeed(main, name);
        // The review entry must be hidden for the spot's own owner.
        assertEquals(View.GONE, spot.findViewById(R.id.reviewContainer).getVisibility());
        spot.findViewById(R.id.editButton3).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(SpotEdit.class.getName(), edit.getComponent().getClassName());
        SpotEdit screen = Robolectric.buildActivity(SpotEdit.class, edit).setup().get();
        settle();
        return screen;
    }

    private static void pick(SpotEdit screen, File picture) {
        click(screen, R.id.fullSAddButton);
        // The add button must start an activity for result; replying with RESULT_OK and a file URI
        // is what a picture pick returns.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    @Test
    public void ownerChangesNameDescriptionBenchAndVisibilityAndSaves() {
        String uid = createUser("ann", "ann@example.com");
        String id = addSpot("Pond", "ann", "everyone", 50.5, -3.75);
        SpotTest.update("Spots/" + id, "bench", true);
        SpotTest.update("Spots/" + id, "directionOfBench", "N  (5)°");
        SpotEdit screen = openEditor("ann@example.com", "Pond");
        assertEquals("Pond", text(screen.findViewById(android.R.id.content), R.id.fullSpotName));
        // The stored direction is shown with a "- " prefix, so "N  (5)°" reads "- N  (5)°".
        assertEquals("- N  (5)°", text(screen.findViewById(android.R.id.content), R.id.directionOfBench));
        assertTrue(((CheckBox) screen.findViewById(R.id.hasBench)).isChecked());

        click(screen, R.id.benchDirectionButton);
        assertEquals("You are facing:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Cancelling the reading leaves the stored direction alone; it is cleared below only by
        // unticking the bench.
        answer(AlertDialog.BUTTON_NEGATIVE);

        type(screen, R.id.fullSpotName, "Big Pond");
        type(screen, R.id.fullSDescriptionEdit, "Reeds all round");
        // Unticking the bench makes the save write bench false and an empty direction rather than
        // the old value.
        click(screen, R.id.hasBench);
        click(screen, R.id.setVisibilityBtn);
        // The visibility chooser is a DialogFragment tagged "visibility", whose buttons live in
        // the dialog's window, not in the activity's views.
        View choice = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("visibility"))
                .getDialog().getWindow().getDecorView();
        choice.findViewById(R.id.friendsSelection).performClick();
        choice.findViewById(R.id.saveVisibility).performClick();
        settle();
        click(screen, R.id.saveSpotEditBtn);

        Spot saved = doc("Spots/" + id).toObject(Spot.class);
        assertEquals("Big Pond", saved.getName());
        assertEquals("Reeds all round", saved.getDescription());
        assertFalse(saved.getBench());
        assertEquals("", saved.getDirectionOfBench());
        assertEquals("friends", saved.getVisibility());
        // No picture was picked, so image stays false, and the save keeps the owner's uid.
        assertFalse(saved.getImage());
        assertEquals(uid, saved.getUserId());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void confirmedBenchDirectionGoesToThisSpotOnlyAndIsSaved() {
        createUser("ann", "ann@example.com");
        createUser("abe", "abe@example.com");
        createUser("bea", "bea@example.com");
        // Three spots share the name Bench under different owners, so a direction stored by name
        // alone would reach the wrong documents; only the signed-in owner's spot may get it.
        addSpot("Bench", "abe", "everyone", 51.0, 0.5);
        String id = addSpot("Bench", "ann", "you", 50.5, -3.75);
        addSpot("Bench", "bea", "everyone", 51.5, 0.5);
        ShadowSensorManager compass = SpotTest.compass();
        SpotEdit screen = openEditor("ann@example.com", "Bench");
        assertFalse(((CheckBox) screen.findViewById(R.id.hasBench)).isChecked());

        SpotTest.facingEast(compass);
        click(screen, R.id.benchDirectionButton);
        // Confirming writes the direction to the stored spot at once, before save is tapped, and
        // ticks the bench box.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("- E  (90)°", text(screen.findViewById(android.R.id.content), R.id.directionOfBench));
        assertTrue(((CheckBox) screen.findViewById(R.id.hasBench)).isChecked());
        assertEquals("E  (90)°", doc("Spots/" + id).getString("directionOfBench"));
        // The other owners' documents never had the field, so getString gives null for them.
        assertNull(doc("Spots/Bench-abe").getString("directionOfBench"));
        assertNull(doc("Spots/Bench-bea").getString("directionOfBench"));

        click(screen, R.id.saveSpotEditBtn);
        Spot saved = doc("Spots/" + id).toObject(Spot.class);
        assertTrue(saved.getBench());
        assertEquals("E  (90)°", saved.getDirectionOfBench());
    }

    @Test
    public void cancelledReadingKeepsTheBenchDirection() {
        createUser("ann", "ann@example.com");
        String id = addSpot("Pond", "ann", "everyone", 50.5, -3.75);
        SpotTest.update("Spots/" + id, "bench", true);
        SpotTest.update("Spots/" + id, "directionOfBench", "N  (5)°");
        SpotEdit screen = openEditor("ann@example.com", "Pond");
        click(screen, R.id.benchDirectionButton);
        answer(AlertDialog.BUTTON_NEGATIVE);
        click(screen, R.id.saveSpotEditBtn);
        // A cancelled reading followed by a save must write back the direction that was already
        // stored.
        assertEquals("N  (5)°", doc("Spots/" + id).getString("directionOfBench"));
    }

    @Test
    public void renameWithNewPictureStoresTheNewPicture() throws Exception {
        createUser("ann", "ann@example.com");
        String id = addSpot("Lake", "ann", "everyone", 50.5, -3.75);
        // Puts bytes at Images/<id> and points imageUrl at their download URL, so the spot starts
        // with a picture.
        await(FirebaseStorage.getInstance().getReference("Images").child(id).putBytes(new byte[]{1, 2, 3}));
        SpotTest.update("Spots/" + id, "image", true);
        SpotTest.update("Spots/" + id, "imageUrl", await(FirebaseStorage.getInstance().getReference("Images").child(id).getDownloadUrl()).toString());
        // The rating document holds the spot's name, which the rename below must update.
        SpotTest.rate(id, "cid", 4);
        SpotEdit screen = openEditor("ann@example.com", "Lake");

        File gone = SpotTest.png("gone");
        pick(screen, gone);
        // The file is deleted after picking, so the upload on save finds nothing to send.
        assertTrue(gone.delete());
        click(screen, R.id.saveSpotEditBtn);
        assertEquals("Failed to upload, try again later.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed upload must show the toast, close the progress dialog and keep the editor open
        // for another try.
        assertFalse(screen.isFinishing());

        File picked = SpotTest.png("new");
        pick(screen, picked);
        type(screen, R.id.fullSpotName, "Blue Lake");
        click(screen, R.id.saveSpotEditBtn);

        Spot saved = doc("Spots/" + id).toObject(Spot.class);
        assertEquals("Blue Lake", saved.getName());
        assertTrue(saved.getImage());
        // The stored URL here is a file URI, so its path can be read back and compared byte for
        // byte with the picked PNG.
        File stored = new File(Uri.parse(saved.getImageUrl()).getPath());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(stored.toPath()));
        // Renaming also rewrites the spot name held in each of its ratings.
        assertEquals("Blue Lake", doc("Spots/" + id + "/Ratings/cid").getString("name"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingWithoutSavingAsksAndDeleteRemovesTheSpot() {
        createUser("ann", "ann@example.com");
        String id = addSpot("Dune", "ann", "everyone", 50.5, -3.75);
        await(FirebaseStorage.getInstance().getReference("Images").child(id).putBytes(new byte[]{1, 2, 3}));
        SpotEdit screen = openEditor("ann@example.com", "Dune");

        screen.onBackPressed();
        assertEquals("Do you want to leave without saving?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Saying no keeps the editor open; saying yes to the same question closes it without
        // saving.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        // The first editor has finished, so deleting needs a fresh one opened the same way.
        screen = openEditor("ann@example.com", "Dune");
        click(screen, R.id.fullSDeleteButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(doc("Spots/" + id).exists());
        // Deleting also removes the picture, which the storage used in these tests keeps as a file
        // under blob-store in the app's files directory.
        assertFalse(new File(app.getFilesDir(), "blob-store/Images/" + id).exists());
        // After a delete the editor starts MainActivity rather than returning to the removed spot.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
