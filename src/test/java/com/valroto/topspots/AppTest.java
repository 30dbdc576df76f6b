/*
 * Base class the Robolectric tests extend: before each test it resets the three Firebase entry
 * points, registers DeviceMediaStore under the media store authority and clears MainActivity's
 * static session fields. Its helpers build accounts, friendships and spots through the same
 * Firestore and Auth calls the app reads. Each Firebase helper goes through await, which settles
 * the main looper before reading the Task's result. The usual order is createUser, then signIn,
 * then startMain, because createUser leaves no one signed in.
 */
package com.valroto.topspots;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.User;
import com.valroto.topspots.ui.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the app's tests: empty stand-in data and the device's media store before
 * each test, accounts made as
 * Register makes them, and the main looper driven so the stand-ins' answers arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void emptyData() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        FirebaseFirestore.reset();
        FirebaseStorage.reset();
        FirebaseAuth.reset();
        // MainActivity keeps the session in static fields, which outlive a single test, so they
        // are cleared here or one test's user would carry into the next.
        MainActivity.userId = null;
        MainActivity.documentId = null;
        MainActivity.previousFragment = null;
        MainActivity.username = null;
        MainActivity.bio = null;
        MainActivity.email = null;
        MainActivity.profilePic = null;
        MainActivity.imagesToUpload = new ArrayList<>();
        MainActivity.imageNames = new ArrayList<>();
    }

    /** Runs what is due on the main thread, then lets the posted delays (up to 1 s) pass. */
    protected static void settle() {
        // Five rounds, each running due tasks and then moving the clock 300 ms, so 1.5 s passes in
        // all; later rounds also run work that earlier work posted, such as a callback that starts
        // another Task.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
    }

    protected static <T> T await(Task<T> task) {
        settle();
        // getResult throws if the Task has not finished after settling or has failed, so a hang or
        // an error shows up here as an exception.
        return task.getResult();
    }

    /** An account and its Users/<username> document, as Register writes them; left signed out. */
    protected String createUser(String username, String email) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Every account shares the password secret1, which signIn relies on.
        String uid = await(auth.createUserWithEmailAndPassword(email, "secret1")).getUser().getUid();
        User user = new User();
        user.setEmail(email);
        user.setUsername(username);
        user.setUserId(uid);
        user.setBio("");
        // The profile document is keyed by username, not uid, so a second user with the same
        // username replaces the first one's document.
        DocumentReference ref = FirebaseFirestore.getInstance().collection("Users").document(username);
        await(ref.set(user));
        User temp = new User();
        temp.setUsername("temp");
        temp.setEmail("temp@temp.com");
        temp.setUserId("temptemptemp");
        await(ref.collection("Friend Requests").document().set(temp));
        await(ref.collection("Friends").document().set(temp));
        // Later code picks the current user with signIn; without it, startMain runs with no one
        // signed in.
        auth.signOut();
        return uid;
    }

    protected void signIn(String email) {
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1"));
    }

    /** Makes both users friends, as accepting a request leaves them. */
    protected void befriend(String a, String b) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Each side stores a copy of the other's profile under the other's username, read through
        // user(), so both users must already exist.
        await(db.collection("Users").document(a).collection("Friends").document(b).set(user(b)));
        await(db.collection("Users").document(b).collection("Friends").document(a).set(user(a)));
    }

    protected User user(String username) {
        // toObject gives null when Users/<username> does not exist.
        return await(FirebaseFirestore.getInstance().collection("Users").document(username).get()).toObject(User.class);
    }

    /** A spot document as CreateSpot saves it, under Spots/<name>-<username>. */
    protected String addSpot(String name, String username, String visibility, double lat, double lng) {
        Spot spot = new Spot();
        spot.setName(name);
        spot.setUsername(username);
        // The owner must already exist: user(username) is null otherwise and getUserId throws.
        spot.setUserId(user(username).getUserId());
        spot.setDescription("About " + name);
        spot.setLatitude(lat);
        spot.setLongitude(lng);
        spot.setLocation("Somewhere");
        spot.setImage(false);
        spot.setVisibility(visibility);
        // For example, addSpot("Hill", "bob", ...) writes Spots/Hill-bob.
        String id = name + "-" + username;
        await(FirebaseFirestore.getInstance().collection("Spots").document(id).set(spot));
        return id;
    }

    protected DocumentSnapshot doc(String path) {
        // The path alternates collection and document, so it needs an even number of segments:
        // "Users/ann/Friends/bob" reads collection Users, document ann, then Friends and bob; an
        // odd count makes parts[i + 1] throw.
        String[] parts = path.split("/");
        DocumentReference ref = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            ref = ref.collection(parts[i]).document(parts[i + 1]);
        }
        // A missing document still returns a snapshot, whose exists() is false.
        return await(ref.get());
    }

    protected void grantAll() {
        // Granted to the application, so checks made by any activity built later see them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** MainActivity started as Login starts it, with the user's profile loaded. */
    protected MainActivity startMain() {
        // setup runs the activity through create, start and resume; settle then lets the Tasks
        // started in those callbacks complete before the activity is returned.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    protected static Fragment fragment(FragmentActivity activity, String tag) {
        // Null when no fragment has that tag.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Throws if the activity has no view with that id; the settle afterwards lets any work the
        // click started finish.
        view.performClick();
        settle();
    }

    /**
     * Sets the text without settling; listeners on the field run synchronously inside setText.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads from any root view, such as a dialog's or a window's decor view, not only an activity.
     */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
