/*
 * Hosts the app's screens as fragments in one container and picks the first screen from the launch
 * intent, a Firebase Dynamic Link, or the extras passed by other screens. onCreate starts three
 * asynchronous jobs: the signed-in user's profile lookup, a Play update check, and the
 * dynamic-link lookup that leads to continueApp and, for a link, on to getSpots and loadSpot.
 * After that, the bottom navigation listener switches tabs by showing one fragment and hiding the
 * rest. The static fields hold the current user's profile data, which setUsername fills on every
 * create and resume.
 */
package com.valroto.topspots.ui;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.valroto.topspots.R;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.User;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private final CollectionReference databaseSpots = db.collection("Spots");
    private final List<Object> allSpots = new ArrayList<>();
    /**
     * Static, so the values outlive this activity instance. They stay null until setUsername finds
     * the user's record, and the picture stays null until its download succeeds.
     */
    public static Bitmap profilePic;
    /**
     * documentId is the Firestore id of the user's record, which can differ from userId. A null
     * documentId makes the bottom navigation ignore every tap. previousFragment becomes "home"
     * when a linked spot is opened and null when the home tab is chosen.
     */
    public static String userId, documentId, previousFragment, username, bio, email;
    /**
     * Holds the bottom-bar item id that matches the screen most recently put in front by this
     * class.
     */
    public static int selectedMenuItem;
    public static List<Uri> imagesToUpload = new ArrayList<>();
    public static List<String> imageNames = new ArrayList<>();
    FirebaseStorage storage;
    StorageReference storageReference;
    /**
     * Passed to startUpdateFlowForResult so that the update flow's result can be matched to this
     * request.
     */
    private static final int APP_UPDATE_REQUEST_CODE = 420;
    /**
     * Filled once in onCreate. continueApp later hides the fragments in this list, so a fragment
     * added after onCreate is not in it.
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Copied from the user's record in setUsername and left at 0 until then.
     */
    public static float friendColour, yourColour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getSupportFragmentManager().getFragments() is read before setContentView. On a fresh
        // launch no fragments are attached at that point, so the list is empty.
        super.onCreate(savedInstanceState);
        // continueApp hides the non-target fragments from this list rather than asking the manager
        // again.
        fragments = getSupportFragmentManager().getFragments();

        // storage must be set before setUsername runs. Its success path calls setProfilePic, which
        // reads this field inside a callback.
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference("Profile Pictures");

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }
            String token = task.getResult().getToken();
        });

        // Starts the asynchronous user lookup before the layout exists. onResume runs right after
        // onCreate, so the lookup is issued twice at startup.
        setUsername();

        // Initialises the ads SDK with the app id stored in string resources.
        MobileAds.initialize(this, getString(R.string.admod_app_id));

        // The layout must be set before findViewById below and before any transaction targets
        // R.id.fragment_container.
        setContentView(R.layout.activity_main);

        BottomNavigationView bottomNav = findViewById(R.id.bottomNavigationView);
        // From here on, tab taps go through navigationItemSelectedListener, which returns false
        // until documentId is known.
        bottomNav.setOnNavigationItemSelectedListener(navigationItemSelectedListener);

        // Runs in parallel with the link lookup and does not block startup.
        checkForAppUpdate();

        // A resolved link with data goes to handleIntent. No link data, or a failed lookup, goes
        // to continueApp. The link path calls continueApp too, and loadSpot hides that home under
        // the linked spot.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(pendingDynamicLinkData -> {
                    if (pendingDynamicLinkData != null) {
                        handleIntent(pendingDynamicLinkData);
                    } else {
                        continueApp();
                    }
                })
                .addOnFailureListener(e -> continueApp());
    }

    /**
     * Picks the first screen from the launch intent. No extras gives home. A "latitude" extra
     * gives the map at that point. A true "spotCreated" gives a home fragment carrying creation
     * arguments. Any other extras give plain home. Every commit uses commitAllowingStateLoss
     * because this runs from asynchronous callbacks that may fire after the activity state was
     * saved.
     */
    private void continueApp() {
        if (getIntent().getExtras() == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new HomeFragment(), "home")
                    .commitAllowingStateLoss();
            selectedMenuItem = R.id.nav_home;
        } else {
            Bundle extras = getIntent().getExtras();
            // The coordinates may come as numbers or as text (a notification's data), so both are
            // read through their text.
            if (extras.get("latitude") != null) {
                Bundle args = new Bundle();
                // Example: an extra "51.5", held as text, passes through String.valueOf and parses
                // to 51.5. A missing "longitude" becomes the text "null", and parseDouble throws
                // NumberFormatException on it.
                args.putDouble("latitude", Double.parseDouble(String.valueOf(extras.get("latitude"))));
                args.putDouble("longitude", Double.parseDouble(String.valueOf(extras.get("longitude"))));
                args.putString("name", extras.getString("name"));
                MapsFragment mapsFragment = new MapsFragment();
                mapsFragment.setArguments(args);

                // An existing map is removed before the new one is added, so the shown map always
                // uses these arguments. Both branches tag the new fragment "map" and select the
                // map tab.
                if (getSupportFragmentManager().findFragmentByTag("map") != null) {
                    getSupportFragmentManager().beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .remove(getSupportFragmentManager().findFragmentByTag("map"))
                            .commitAllowingStateLoss();
                    getSupportFragmentManager().beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .add(R.id.fragment_container, mapsFragment, "map")
                            .commitAllowingStateLoss();
                    selectedMenuItem = R.id.nav_map;
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .add(R.id.fragment_container, mapsFragment, "map")
                            .commitAllowingStateLoss();
                    selectedMenuItem = R.id.nav_map;
                }
                // Only fragments captured in onCreate are hidden here. The freshly added
                // mapsFragment is not in that list, so it stays visible.
                for (Fragment fragment : fragments) {
                    if (!(fragment instanceof MapsFragment)) {
                        getSupportFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .hide(fragment)
                                .commitAllowingStateLoss();
                    }
                }

            } else if (extras.getBoolean("spotCreated")) {
                Fragment fragment = new HomeFragment();
                Bundle bundle = new Bundle();
                // Forwards the upload flag and the spot type from the intent to the new home
                // fragment's arguments.
                bundle.putBoolean("imageToUpload", extras.getBoolean("imagesToUpload"));
                bundle.putString("type", extras.getString("type"));
                fragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .replace(R.id.fragment_container, fragment, "home")
                        .commitAllowingStateLoss();
                selectedMenuItem = R.id.nav_home;
            } else {
                // Extras were present but carried neither coordinates nor a true "spotCreated", so
                // the plain home screen is used.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new HomeFragment(), "home")
                        .commitAllowingStateLoss();
                selectedMenuItem = R.id.nav_home;
            }
        }
    }

    /**
     * Reads the link's "source" value from the nested bundles "scionData" and then
     * "dynamic_link_app_open", and treats it as a spot's slug. continueApp runs first so that a
     * screen is in place while getSpots queries Firestore.
     */
    private void handleIntent(PendingDynamicLinkData pendingDynamicLinkData) {
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        String source;

        if (pendingDynamicLinkData != null) {
            Bundle extensionData = pendingDynamicLinkData.getExtensions();
            Bundle scionData = extensionData.getBundle("scionData");
            Bundle dynamicAppOpenData = scionData.getBundle("dynamic_link_app_open");
            source = dynamicAppOpenData.getString("source");

            continueApp();
            // Example: a source of "sunset-point" opens the spot named "Sunset Point" if one
            // exists.
            getSpots(source);
        }
    }

    /**
     * Downloads every spot, newest first, and opens the first one whose name, with spaces changed
     * to hyphens and lower-cased, equals spotId. For example, "Sunset Point" matches
     * "sunset-point". Because of the ordering, the newest spot wins when two names give the same
     * slug. When nothing matches, home stays shown.
     */
    private void getSpots(String spotId) {
        allSpots.clear();
        databaseSpots.orderBy("timestamp", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot snapshot : queryDocumentSnapshots) {
                        Spot spot = snapshot.toObject(Spot.class);
                        String name = spot.getName().replace(" ", "-").toLowerCase();
                        if (name.equals(spotId)) {
                            // The loop breaks after the first match, so at most one spot screen is
                            // opened per link.
                            loadSpot(spot);
                            break;
                        }
                    }
                })
                .addOnCompleteListener(task -> {
                })
                .addOnFailureListener(e -> Toast.makeText(this, "Unable to get internet connection.", Toast.LENGTH_SHORT).show());
    }

    /**
     * Copies every field of the spot into the arguments of a new SpotFragment. The timestamp is
     * passed as its toString text, and "imageUrl" is set only when the spot has an image. The home
     * tab is recorded as the screen the spot was opened from.
     */
    private void loadSpot(Spot spot) {
        SpotFragment spotFragment = new SpotFragment();
        Bundle args = new Bundle();
        args.putString("name", spot.getName());
        args.putString("userId", spot.getUserId());
        args.putString("username", spot.getUsername());
        args.putString("description", spot.getDescription());
        args.putDouble("latitude", spot.getLatitude());
        args.putDouble("longitude", spot.getLongitude());
        args.putBoolean("bench", spot.getBench());
        args.putString("directionOfBench", spot.getDirectionOfBench());
        args.putString("timestamp", spot.getTimestamp().toString());
        if (spot.getImage()) {
            args.putBoolean("image", spot.getImage());
            args.putString("imageUrl", spot.getImageUrl());
        } else {
            // With no image, "imageUrl" is left out of the bundle entirely, so the image flag
            // alone tells the spot screen what it has.
            args.putBoolean("image", false);
        }
        args.putString("visibility", spot.getVisibility());
        previousFragment = "home";
        spotFragment.setArguments(args);

        // The existing spot fragment is looked up before the hide loop, so it can be removed
        // below.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("spot");
        // Hides every attached fragment that is not a SpotFragment, including the home screen that
        // continueApp put in place.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (!(f instanceof SpotFragment)) {
                getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .hide(f)
                        .commitAllowingStateLoss();
            }
        }

        Handler handler = new Handler();
        // An old spot fragment is removed first, so the "spot" tag points to the new one. Both
        // branches add the new fragment 100 ms later on the main thread's looper, through a
        // Handler created here.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .remove(fragment)
                    .commitAllowingStateLoss();
            handler.postDelayed(() -> {
                getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .add(R.id.fragment_container, spotFragment, "spot")
                        .commitAllowingStateLoss();
            }, 100);
        } else {
            handler.postDelayed(() -> {
                getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .add(R.id.fragment_container, spotFragment, "spot")
                        .commitAllowingStateLoss();
            }, 100);
        }
    }

    /**
     * Overrides only the PersistableBundle overload, with an empty body and no super call. The
     * one-argument onSaveInstanceState is left to the base class.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the profile lookup each time the activity returns to the foreground. This
        // refreshes the static fields and retries the account checks in setUsername.
        setUsername();
    }

    /**
     * Asks Play for update information and, once the task succeeds, may start the update flow tied
     * to APP_UPDATE_REQUEST_CODE. If the info task fails, nothing happens.
     */
    private void checkForAppUpdate() {
        // Creates instance of the manager.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // Both the availability check and the type check must pass before any flow is started.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            // Pass the intent that is returned by 'getAppUpdateInfo()'.
                            appUpdateInfo,
                            AppUpdateType.FLEXIBLE,
                            // The current activity making the update request.
                            this,
                            // Include a request code to later monitor this update request.
                            APP_UPDATE_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    // A failure to launch the flow is only printed, and the app carries on.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the activity's default back behaviour does not
        // run. Only the fragments react.
        tellFragments();
    }

    private void tellFragments() {
        // Every attached fragment of a listed type gets the call, hidden or not, in the manager's
        // order. The else-if chain gives each fragment only one call. SearchFragment and
        // SpotfolioFragment are not in the chain.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                ((SettingsFragment) fragment).onBackPressed();
            } else if (fragment instanceof UserFragment) {
                ((UserFragment) fragment).onBackPressed();
            } else if (fragment instanceof MapsFragment) {
                ((MapsFragment) fragment).onBackPressed();
            } else if (fragment instanceof SpotFragment) {
                ((SpotFragment) fragment).onBackPressed();
            } else if (fragment instanceof AccountFragment) {
                ((AccountFragment) fragment).onBackPressed();
            } else if (fragment instanceof ReviewsFragment) {
                ((ReviewsFragment) fragment).onBackPressed();
            } else if (fragment instanceof TourFragment) {
                ((TourFragment) fragment).onBackPressed();
            } else if (fragment instanceof HomeFragment) {
                ((HomeFragment) fragment).onBackPressed();
            }
        }
    }

    /**
     * The return value decides whether the tapped item becomes selected in the bottom bar. Each
     * tab case shows or adds its own fragment by tag, then hides every other fragment that was
     * attached when the tap began.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener =
            item -> {

                if (documentId == null) {
                    // Ignores every tap until setUsername has found the user's Firestore document.
                    return false;
                }

                Fragment homeFragment = getSupportFragmentManager().findFragmentByTag("home");
                Fragment searchFragment = getSupportFragmentManager().findFragmentByTag("search");
                Fragment mapFragment = getSupportFragmentManager().findFragmentByTag("map");
                Fragment portfolioFragment = getSupportFragmentManager().findFragmentByTag("portfolio");
                Fragment spotFragment = getSupportFragmentManager().findFragmentByTag("spot");
                Fragment tourFragment = getSupportFragmentManager().findFragmentByTag("tour");
                Fragment userFragment = getSupportFragmentManager().findFragmentByTag("user");
                Fragment settingsFragment = getSupportFragmentManager().findFragmentByTag("settings");
                boolean showCreateDialog = false;

                // Captured before this tap's commits run, so a fragment added during this tap is
                // not in the list and is not hidden.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();

                switch (item.getItemId()) {
                    case R.id.nav_home:
                        // Clears the marker that loadSpot sets, because the user is now on the
                        // home tab.
                        previousFragment = null;

                        selectedMenuItem = R.id.nav_home;
                        if (homeFragment != null) {
                            getSupportFragmentManager().beginTransaction()
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .show(homeFragment)
                                    .commit();
                            // commit is asynchronous, so isVisible still reports the state from
                            // before this tap. Tapping home while home is showing scrolls its list
                            // to the top. Coming from another tab, home was hidden, so it does not
                            // scroll.
                            if (homeFragment.isVisible()) {
                                RecyclerView homeRecyclerView = findViewById(R.id.rv);
                                homeRecyclerView.smoothScrollToPosition(0);
                            }
                        } else {
                            getSupportFragmentManager().beginTransaction()
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .add(R.id.fragment_container, new HomeFragment(), "home")
                                    .commit();
                        }
                        for (Fragment fragment : fragments) {
                            if (!(fragment instanceof HomeFragment)) {
                                getSupportFragmentManager().beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                        .hide(fragment)
                                        .commit();
                            }
                        }
                        break;
                    case R.id.nav_search:
                        selectedMenuItem = R.id.nav_search;
                        if (searchFragment != null) {
                            getSupportFragmentManager().beginTransaction()
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .show(searchFragment)
                                    .commit();
                            // Same rule as home: a repeated tap on the visible search tab scrolls
                            // the user list back to the top.
                            if (searchFragment.isVisible()) {
                                RecyclerView rvUsers = findViewById(R.id.rvUsersList);
                                rvUsers.smoothScrollToPosition(0);
                            }
                        } else {
                            getSupportFragmentManager().beginTransaction()
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .add(R.id.fragment_container, new SearchFragment(), "search")
                                    .commit();
                        }
                        for (Fragment fragment : fragments) {
                            if (!(fragment instanceof SearchFragment)) {
                                getSupportFragmentManager().beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                        .hide(fragment)
                                        .commit();
                            }
                        }
                        break;
                    case R.id.nav_map:
                        selectedMenuItem = R.id.nav_create;
                        if (mapFragment != null) {
                            getSupportFragmentManager().beginTransaction()
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .show(mapFragment)
                                    .commit();
                            // The fresh map is built with no arguments, unlike the one continueApp
                            // builds from coordinates. It is added 500 ms after the remove.
                            if (getSupportFragmentManager().findFragmentByTag("map").isVisible()) {
                                // Reload the map: remove it, then add a fresh one shortly after
                                getSupportFragmentManager().beginTransaction()
                                        .remove(getSupportFragmentManager().findFragmentByTag("map"))
                                        .commit();
                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getSupportFragmentManager().beginTransaction()
                                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                                .add(R.id.fragment_container, new MapsFragment(), "map")
                                                .commit();
                                    }
                                }, 500);
                            }
                        } else {
                            getSupportFragmentManager().beginTransaction()
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .add(R.id.fragment_container, new MapsFragment(), "map")
                                    .commit();
                        }
                        for (Fragment fragment : fragments) {
                            if (!(fragment instanceof MapsFragment)) {
                                getSupportFragmentManager().beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                        .hide(fragment)
                                        .commit();
                            }
                        }
                        break;
                    case R.id.nav_portfolio:
                        selectedMenuItem = R.id.nav_portfolio;
                        if (portfolioFragment != null) {
                            getSupportFragmentManager().beginTransaction()
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .show(portfolioFragment)
                                    .commit();
                            // A repeated tap on the visible portfolio tab scrolls its page to the
                            // top.
                            if (getSupportFragmentManager().findFragmentByTag("portfolio").isVisible()) {
                                NestedScrollView portfolioScrollView = findViewById(R.id.portfolioScrollView);
                                portfolioScrollView.fullScroll(View.FOCUS_UP);
                            }
                        } else {
                            // The portfolio tab is a SpotfolioFragment under the tag "portfolio",
                            // and the hide loop below checks for that class.
                            getSupportFragmentManager().beginTransaction()
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .add(R.id.fragment_container, new SpotfolioFragment(), "portfolio")
                                    .commit();
                        }
                        for (Fragment fragment : fragments) {
                            if (!(fragment instanceof SpotfolioFragment)) {
                                getSupportFragmentManager().beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                        .hide(fragment)
                                        .commit();
                            }
                        }
                        break;
                    case R.id.nav_create:
                        // Creating opens a dialog over the current screen. No fragment is shown or
                        // hidden, and the flag makes the listener return false.
                        showCreateDialog = true;
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        CreateDialog createDialog = new CreateDialog();
                        createDialog.show(fragmentManager, "create");
                        break;
                }
                // Example: a tap on create returns false, so the bar keeps its previous selection.
                // Any other item that passed the documentId check returns true.
                return !showCreateDialog;
            };

    /**
     * Reads the Firebase uid, downloads the whole Users collection and scans it for a record whose
     * userId field matches. On a match it fills the static profile fields and subscribes to the
     * user's rating topic, then starts the picture download and the token write. The AtomicBoolean
     * lets the success lambda report a match to the completion listener, because a lambda cannot
     * change a local boolean.
     */
    protected void setUsername() {
        final FirebaseAuth fAuth = FirebaseAuth.getInstance();
        userId = fAuth.getUid();
        AtomicBoolean userCreated = new AtomicBoolean(false);
        FirebaseFirestore.getInstance().collection("Users").get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot snapshot : queryDocumentSnapshots) {
                        User user = snapshot.toObject(User.class);
                        // The comparison is called on userId, so a record with a null userId field
                        // simply does not match.
                        if (userId.equals(user.getUserId())) {
                            documentId = snapshot.getId();
                            username = user.getUsername();
                            email = user.getEmail();
                            bio = user.getBio();
                            friendColour = user.getFriendColour();
                            yourColour = user.getYourColour();
                            // Example: the username "sam" subscribes to the topic
                            // "samRatingTopic".
                            FirebaseMessaging.getInstance().subscribeToTopic(String.format("%s%s", username, "RatingTopic"));
                            // Both calls run only after documentId and username are set, because
                            // setProfilePic builds its path from username and setToken writes to
                            // documentId.
                            setProfilePic();
                            setToken();
                            userCreated.set(true);
                            break;
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // A failed query proves nothing, so only a completed scan without a match
                        // goes on; onResume asks again.
                        if (task.isSuccessful() && !userCreated.get()) {
                            String email = getIntent().getStringExtra("email");
                            String idToken = getIntent().getStringExtra("idToken");
                            // Email and idToken extras from the launching intent send the user to
                            // account creation. FLAG_ACTIVITY_CLEAR_TOP clears activities above an
                            // existing copy of that screen.
                            if (email != null && idToken != null) {
                                Intent createIntent = new Intent(getApplicationContext(), UserCreationActivity.class);
                                createIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                createIntent.putExtra("email", email);
                                createIntent.putExtra("idToken", idToken);
                                startActivity(createIntent);
                            } else {
                                // Without those extras, the signed-in Firebase account is deleted
                                // and the user is sent to Register.
                                FirebaseAuth.getInstance().getCurrentUser().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // Sign-out and the move to Register run when the delete
                                        // completes, whether or not the delete succeeded.
                                        fAuth.signOut();
                                        Intent registerIntent = new Intent(getApplicationContext(), Register.class);
                                        startActivity(registerIntent);
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Returns the static username, which stays null until setUsername has found the user's record.
     */
    public String getUsername() {
        return username;
    }

    private void setProfilePic() {
        // Downloads "Profile Pictures/<username>" from the storage root, capped at 1048576 bytes
        // (1 MiB). A larger file makes the task fail, no success callback runs, and profilePic
        // keeps its old value.
        storage.getReference().child("Profile Pictures/" + username).getBytes(1048576L)
                .addOnSuccessListener(bytes -> {
                    // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so
                    // profilePic can end up null even after a successful download.
                    profilePic = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                });
    }

    /**
     * Fetches the device's instance-id token and writes it, with the current time as "lastLogin",
     * to the user's Firestore document. A failed token fetch is logged and nothing is written.
     */
    private void setToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w("TOKEN", "getInstanceId failed", task.getException());
                        return;
                    }

                    String token = task.getResult().getToken();

                    DocumentReference docRef = FirebaseFirestore.getInstance().collection("Users").document(documentId);
                    Map<String, Object> data = new HashMap<>();
                    data.put("deviceToken", token);
                    data.put("lastLogin", Calendar.getInstance().getTime());
                    // update changes only these two fields and leaves the rest of the user's
                    // document as it was.
                    docRef.update(data);
                });
    }

    /**
     * Returns the static bitmap, which stays null until setProfilePic's download and decode
     * succeed.
     */
    public Bitmap getProfilePic() {
        return profilePic;
    }
}
