/*
 * Shows one user's profile, named by the "username" argument: picture, bio, premium badge, rating
 * summary, and a paged list of that user's Spots or Tours with their markers on a small map.
 * onViewCreated binds the views, wires the notification bell, the tab labels, the follow and
 * accept toggles and swipe-to-refresh, then starts several independent Firestore and Storage
 * loads. getFriends runs before the list loads because its friend names decide which
 * "friends"-only items show; it then calls getSpots or getTours according to spotsSelected. Both
 * loaders filter on the client and hand their first page to addToList, which builds the adapter,
 * pages on scroll through loadMore and starts animateMap.
 */
package com.valroto.topspots.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valroto.topspots.R;
import com.valroto.topspots.adapters.HomeAdapter;
import com.valroto.topspots.models.Checkpoint;
import com.valroto.topspots.models.Rating;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.Tour;
import com.valroto.topspots.models.User;
import com.valroto.topspots.services.OnBackPressed;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing OnMapReadyCallback lets initialiseMap pass this fragment to getMapAsync, and
 * OnBackPressed supplies the onBackPressed that removes the "user" fragment and shows the one to
 * return to.
 */
public class UserFragment extends Fragment implements OnMapReadyCallback, OnBackPressed {

    private TextView profileName;
    private CircleImageView profilePic;
    private TextView spotsText;
    private TextView toursText;
    private RatingBar userRatingBar;
    private TextView avgUserRating;
    private TextView profileBio;
    private ToggleButton followButton;
    private ToggleButton acceptButton;
    private RecyclerView recyclerView;
    private Parcelable recyclerViewState;
    /**
     * Rebuilt by every addToList call; the tab handlers and loadMore only notify whichever adapter
     * was built last, so they rely on a list load having already finished once.
     */
    private HomeAdapter homeAdapter;
    private TextView noSpots;
    private NestedScrollView scrollView;
    /**
     * The shown user's name. It is matched against the username of every User, Spot and Tour
     * document, and also serves as the messaging topic and the profile picture's storage file
     * name.
     */
    private String username;
    private CardView mapCard;
    /**
     * Preference key for this profile's notification state, built in onViewCreated as the username
     * followed by "Notifs", e.g. "ana" gives "anaNotifs".
     */
    private String TAG;
    private ImageView premiumBadge;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Filled by getUsers with the shown user's email, id, name, rating fields and premium flag.
     * Callbacks below declare locals of the same name; only the this.thisUser references reach
     * this field, e.g. when accepting a friend it is written into the MainActivity user's
     * "Friends".
     */
    final User thisUser = new User();
    FirebaseStorage storage;
    StorageReference storageReference;
    protected LocationManager locationManager;
    SupportMapFragment mapFragment;


    //Get location permission variables.
    private static final String FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private FusedLocationProviderClient client;
    private static final float DEFAULT_ZOOM = 14f;
    /**
     * Set to true only when getLocationPermission finds both location permissions granted;
     * onMapReady reads it before touching the my-location layer.
     */
    private Boolean mLocationPermissionGranted = false;

    //Get ratings variable.
    float sumOfRatings;
    /**
     * sumOfRatings and noOfRatings are shared totals: getSpots resets them, and every getRatings
     * callback adds the ratings of one shown spot to them.
     */
    int noOfRatings = 0;

    //Pagination variables.
    private boolean isLoading = false;
    /**
     * True while the Spots tab is active. It picks getSpots or getTours after friends load, and
     * animateMap checks it so a marker cycle stops once its tab is no longer the active one.
     */
    boolean spotsSelected = true;

    //Firebase variables.
    final FirebaseFirestore db = FirebaseFirestore.getInstance();
    final CollectionReference databaseSpots = db.collection("Spots");
    /**
     * Every user lookup below reads this whole collection and finds documents by comparing their
     * username field, rather than reading one document by id.
     */
    final CollectionReference databaseUsers = db.collection("Users");
    /**
     * Assigned in onViewCreated to the private "notifPrefs" preferences; the bell handler reads
     * and writes the TAG key through it.
     */
    public static SharedPreferences sharedPreferences;
    private FirebaseAuth fAuth;

    //The list objects.
    private List<Object> tempSpotsList = new ArrayList<>();
    private List<Object> tempToursList = new ArrayList<>();
    /**
     * allSpotsList and allToursList hold every item that passed the visibility filter, newest
     * first; the scroll listener pages only while the shown list is shorter than these.
     */
    private List<Object> allSpotsList = new ArrayList<>();
    private List<Object> allToursList = new ArrayList<>();
    /**
     * Names from the shown user's "Friends" subcollection, without null names and without entries
     * named "temp". An item with visibility "friends" shows only when MainActivity.username is in
     * here.
     */
    private List<String> friendsList = new ArrayList<>();

    /**
     * Captured once in onCreateView; views, ContextCompat lookups, preferences and the map
     * permission checks all use this activity.
     */
    private FragmentActivity mContext;

    /**
     * Null until onMapReady runs. The loaders add markers only when it is set, so any list that
     * loads before the map is ready has no markers and hides the map card.
     */
    public GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext must be set here, before onViewCreated, because everything that runs during
        // setup uses it as its context.
        mContext = getActivity();
        return inflater.inflate(R.layout.fragment_user, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments must carry a "username" string. Without one, the fragment opens
        // MainActivity and returns early, leaving every view and listener below unbound.
        username = getArguments().getString("username");
        if (username == null) {startActivity(new Intent(mContext, MainActivity.class)); return;}

        TAG = String.format("%s%s", username, "Notifs");

        //Get's permission for location functionality and
        // checks location services if permission has been granted.
        getLocationPermission();

        // The list view is bound here and bound again further down; addToList later replaces this
        // layout manager with a fresh one.
        recyclerView = view.findViewById(R.id.rvUsersSpots);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);

        ImageButton notifButton = view.findViewById(R.id.notifButton);

        // The bell is hidden only on the profile whose name equals MainActivity.username, and is
        // shown for every other profile, including when MainActivity.username is null.
        if (MainActivity.username != null && MainActivity.username.equals(username)) {
            notifButton.setVisibility(View.GONE);
        } else {
            notifButton.setVisibility(View.VISIBLE);
        }

        sharedPreferences = getActivity().getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // A missing or false key is written as false here. Without this write, a missing key would
        // read as true in the next check, whose default is true, and the bell would wrongly show
        // as active.
        if(!sharedPreferences.getBoolean(TAG, false)){
            editor.putBoolean(TAG, false);
            editor.apply();
            notifButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_baseline_notifications_off_24));
        }

        // After the seed above the key always exists, so this check reads the stored value: true
        // shows the active bell, false the muted one.
        if(sharedPreferences.getBoolean(TAG, true)){
            notifButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_baseline_notifications_active_24));
        }else {
            notifButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_baseline_notifications_off_24));
        }

        premiumBadge = view.findViewById(R.id.premiumBadge);

        // The stored flag decides the direction: true unsubscribes and false subscribes. The flag
        // and the icon change only when the messaging task succeeds; on failure only the snackbar
        // text differs and the stored state stays as it was.
        notifButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sharedPreferences.getBoolean(TAG, true)) {

                    // The topic name is the shown username, so turning the bell on or off affects
                    // every message sent to that user's topic.
                    FirebaseMessaging
                            .getInstance().unsubscribeFromTopic(username)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                    String msg = "Notifications for " + username + " are turned off.";
                                    if (!task.isSuccessful()) {
                                        msg = "Failed to disable notifications.";
                                    } else {
                                        notifButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_baseline_notifications_off_24));
                                        editor.putBoolean(TAG, false);
                                        editor.apply();
                                    }
                                    // The snackbar is anchored to scrollView, which is bound later
                                    // in onViewCreated; a click can only arrive after setup
                                    // finishes, so by then it is set.
                                    Snackbar.make(scrollView, msg, Snackbar.LENGTH_SHORT).show();
                                }
                            });

                } else {

                    FirebaseMessaging
                            .getInstance().subscribeToTopic(username)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                    String msg = "Notifications for " + username + " are turned on.";
                                    if (!task.isSuccessful()) {
                                        msg = "Failed to enable notifications.";
                                    } else {
                                        notifButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_baseline_notifications_active_24));
                                        editor.putBoolean(TAG, true);
                                        editor.apply();
                                    }
                                    Snackbar.make(scrollView, msg, Snackbar.LENGTH_SHORT).show();
                                }
                            });
                }
            }
        });

        //Assign xml variables.
        scrollView = view.findViewById(R.id.scrollView);
        recyclerView = view.findViewById(R.id.rvUsersSpots);
        swipeRefreshLayout = view.findViewById(R.id.swipeToRefresh);
        // The spinner keeps running until a loader's empty branch, getTours' markerless branch or
        // addToList turns it off.
        swipeRefreshLayout.setRefreshing(true);
        avgUserRating = view.findViewById(R.id.avgUserRating);
        userRatingBar = view.findViewById(R.id.userRatingBar);
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference("Profile Pictures");
        profileName = view.findViewById(R.id.spotsUsername);
        profileName.setText(username);
        profilePic = view.findViewById(R.id.profilePic2);
        profileBio = view.findViewById(R.id.userBio);
        spotsText = view.findViewById(R.id.userSpots);
        toursText = view.findViewById(R.id.userTours);
        noSpots = view.findViewById(R.id.noSpots);
        mapCard = view.findViewById(R.id.mapCard);

        // Acts only when switching away from Tours: it recolours both labels, clears the tour
        // lists, refreshes the adapter if any tours were shown, then reloads spots. getSpots
        // clears the spot lists itself.
        spotsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!spotsSelected) {
                    spotsSelected = true;
                    spotsText.setTextColor(ContextCompat.getColor(mContext, R.color.spotColour));
                    toursText.setTextColor(ContextCompat.getColor(mContext, R.color.tertiaryTextColor));

                    // The tour lists are cleared only when a tour page is showing, because
                    // notifying the adapter needs one to exist. If tempToursList is already empty,
                    // the next getTours clears allToursList anyway.
                    if (tempToursList.size() > 0) {
                        tempToursList.clear();
                        allToursList.clear();
                        homeAdapter.notifyDataSetChanged();
                    }

                    getSpots(view);
                }
            }
        });

        // Acts only when switching away from Spots, mirroring the Spots handler. Only the shown
        // spot page is cleared here; allSpotsList waits until the next getSpots clears it.
        toursText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (spotsSelected) {
                    spotsSelected = false;
                    toursText.setTextColor(ContextCompat.getColor(mContext, R.color.tourColour));
                    spotsText.setTextColor(ContextCompat.getColor(mContext, R.color.tertiaryTextColor));

                    if (tempSpotsList.size() > 0) {
                        tempSpotsList.clear();
                        homeAdapter.notifyDataSetChanged();
                    }

                    getTours(view);
                }
            }
        });

        // Starts the list load indirectly: getFriends fetches the shown user's friends and only
        // then calls getSpots or getTours.
        getFriends(view);

        followButton = view.findViewById(R.id.followButton);
        acceptButton = view.findViewById(R.id.acceptButton);

        setProfilePic();
        // checkIfPendingRequest sets the states of followButton and acceptButton, so it has to run
        // after both buttons are bound, which happens just above.
        checkIfPendingRequest();

        getUsers();

        // followButton, checked: removes every request in the shown user's "Friend Requests" whose
        // username matches MainActivity.username. Unchecked: writes the MainActivity user there
        // under the document id MainActivity.username. The setChecked calls in
        // checkIfPendingRequest's callbacks also reach this listener when they change the state,
        // since they run after it is attached.
        followButton.setOnCheckedChangeListener((compoundButton, b) -> {

            if (b) {

                databaseUsers.get().addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot user : queryDocumentSnapshots) {
                        User eachUser = user.toObject(User.class);
                        User thisUser = new User();
                        String eachUserDocumentId = user.getId();

                        thisUser.setEmail(MainActivity.email);
                        thisUser.setUserId(MainActivity.userId);
                        thisUser.setUsername(MainActivity.username);

                        // Only the document whose username equals the shown name is acted on; its
                        // document id addresses the "Friend Requests" subcollection.
                        if (eachUser.getUsername().equals(username)) {
                            databaseUsers.document(eachUserDocumentId)
                                    .collection("Friend Requests").get().addOnSuccessListener(requests -> {
                                for (QueryDocumentSnapshot requestDoc : requests) {
                                    User requester = requestDoc.toObject(User.class);

                                    if (requester.getUsername() != null) {
                                        if (requester.getUsername().equals(MainActivity.username)) {
                                            databaseUsers.document(eachUserDocumentId).collection("Friend Requests").document(requestDoc.getId()).delete();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            } else if (!b) {

                databaseUsers.get().addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot user : queryDocumentSnapshots) {
                        User eachUser = user.toObject(User.class);
                        User thisUser = new User();
                        User otherUser = new User();
                        String eachUserDocumentId = user.getId();

                        thisUser.setEmail(MainActivity.email);
                        thisUser.setUserId(MainActivity.userId);
                        thisUser.setUsername(MainActivity.username);
                        otherUser.setEmail(eachUser.getEmail());
                        otherUser.setUserId(eachUser.getUserId());
                        otherUser.setUsername(eachUser.getUsername());

                        if (eachUser.getUsername().equals(username)) {
                            databaseUsers.document(eachUserDocumentId)
                                    .collection("Friend Requests").get().addOnSuccessListener(requests -> {
                                for (QueryDocumentSnapshot requestDoc : requests) {
                                    User requester = requestDoc.toObject(User.class);
                                    // The set runs inside the loop, so it happens only when
                                    // "Friend Requests" already holds at least one document, and
                                    // it repeats the same write, to the same id, once per
                                    // document.
                                    databaseUsers.document(eachUserDocumentId).collection("Friend Requests").document(MainActivity.username).set(thisUser);
                                }

                            });
                        }
                    }
                });
            }
        });

        // acceptButton, checked: removes each user from the other's "Friends" and swaps the accept
        // toggle back for the follow toggle. Unchecked: adds each user to the other's "Friends"
        // and deletes the pending requests in both directions.
        acceptButton.setOnCheckedChangeListener((compoundButton, b) -> {

            if (b) {
                databaseUsers.get().addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot user : queryDocumentSnapshots) {
                        User eachUser = user.toObject(User.class);
                        User thisUser = new User();
                        User otherUser = new User();
                        String eachUserDocumentId = user.getId();

                        thisUser.setEmail(MainActivity.email);
                        thisUser.setUserId(MainActivity.userId);
                        thisUser.setUsername(MainActivity.username);
                        otherUser.setEmail(eachUser.getEmail());
                        otherUser.setUserId(eachUser.getUserId());
                        otherUser.setUsername(eachUser.getUsername());

                        // This branch edits the shown user's "Friends", deleting the entries named
                        // MainActivity.username; the branch after it edits the MainActivity user's
                        // own "Friends", deleting the entries named username.
                        if (eachUser.getUsername().equals(username)) {
                            databaseUsers.document(eachUserDocumentId).collection("Friends").
                                    get().addOnSuccessListener(friends -> {
                                for (QueryDocumentSnapshot friendDoc : friends) {
                                    User friend = friendDoc.toObject(User.class);

                                    if (friend.getUsername() != null) {
                                        if (friend.getUsername().equals(MainActivity.username)) {
                                            databaseUsers.document(eachUserDocumentId).collection("Friends").document(friendDoc.getId()).delete();
                                        }
                                    }
                                }
                            });
                        }

                        if (eachUser.getUsername().equals(MainActivity.username)) {
                            databaseUsers.document(eachUserDocumentId)
                                    .collection("Friends").get().addOnSuccessListener(friends -> {
                                for (QueryDocumentSnapshot friendDoc : friends) {
                                    User friend = friendDoc.toObject(User.class);

                                    if (friend.getUsername() != null) {
                                        if (friend.getUsername().equals(username)) {
                                            databaseUsers.document(eachUserDocumentId).collection("Friends").document(friendDoc.getId()).delete();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
                // These visibility changes happen at once, before the Firestore deletes above have
                // finished.
                acceptButton.setVisibility(View.GONE);
                followButton.setVisibility(View.VISIBLE);
            } else {
                databaseUsers.get().addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot user : queryDocumentSnapshots) {
                        User eachUser = user.toObject(User.class);
                        User thisUser = new User();
                        String eachUserDocumentId = user.getId();

                        thisUser.setEmail(MainActivity.email);
                        thisUser.setUserId(MainActivity.userId);
                        thisUser.setUsername(MainActivity.username);

                        // Each get() here only gates its write on a successful read; its result is
                        // not used. The document ids match the ones the follow toggle uses, so
                        // deleting MainActivity.username removes the request that toggle wrote.
                        if (eachUser.getUsername().equals(username)) {
                            databaseUsers.document(eachUserDocumentId)
                                    .collection("Friends").get().addOnSuccessListener(friends -> {
                                databaseUsers.document(eachUserDocumentId).collection("Friends").document(MainActivity.username).set(thisUser);
                            });
                            databaseUsers.document(eachUserDocumentId)
                                    .collection("Friend Requests").get().addOnSuccessListener(requests -> {
                                databaseUsers.document(eachUserDocumentId).collection("Friend Requests").document(MainActivity.username).delete();
                            });
                        }
                        if (eachUser.getUsername().equals(MainActivity.username)) {
                            databaseUsers.document(eachUserDocumentId)
                                    .collection("Friends").get().addOnSuccessListener(friends -> {
                                // Writes the field this.thisUser, which holds the shown user only
                                // after getUsers has finished, so accepting before that load
                                // completes stores an incomplete record.
                                databaseUsers.document(eachUserDocumentId).collection("Friends").document(username).set(this.thisUser);
                            });
                            databaseUsers.document(eachUserDocumentId)
                                    .collection("Friend Requests").get().addOnSuccessListener(requests -> {
                                databaseUsers.document(eachUserDocumentId).collection("Friend Requests").document(username).delete();
                            });
                        }
                    }
                });
            }


        });

        // A pull reruns the picture, button-state, profile and friends loads; getFriends then
        // reloads whichever tab is active.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            setProfilePic();
            checkIfPendingRequest();
            getUsers();
            getFriends(view);
        });
    }

    /**
     * Clears friendsList before the async read so that a refresh never keeps old names. If no user
     * document carries username, neither list loader runs and the spinner set in onViewCreated
     * stays on.
     */
    private void getFriends(View view) {
        friendsList.clear();

        FirebaseFirestore.getInstance().collection("Users").get().addOnSuccessListener(objects -> {

            for (QueryDocumentSnapshot object : objects) {
                User eachUser = object.toObject(User.class);

                if (username.equals(eachUser.getUsername())) {
                    String documentId = object.getId();

                    FirebaseFirestore.getInstance().collection("Users").document(documentId).collection("Friends").get().addOnSuccessListener(friends -> {
                        for (QueryDocumentSnapshot f : friends) {
                            User friend = f.toObject(User.class);

                            User temp = new User();
                            temp.setUsername(friend.getUsername());

                            if (temp.getUsername() != null) {
                                // Skips friend documents with no username and those whose username
                                // is "temp", so neither kind can grant "friends" visibility.
                                if (!temp.getUsername().equals("temp")) {
                                    friendsList.add(friend.getUsername());
                                }
                            }
                        }
                    }).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {

                            if (spotsSelected) {
                                getSpots(view);
                            } else {
                                getTours(view);
                            }

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(getActivity(), "Unable to get internet connection.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    final void getSpots(final View view) {
        allSpotsList.clear();
        tempSpotsList.clear();
        // The rating totals add up over all of this load's spots.
        sumOfRatings = 0;
        noOfRatings = 0;
        // Marker list for this load only; it goes to the map-loaded callback and then to addToList
        // for the camera cycle.
        List<Marker> markerList = new ArrayList<>();

        // Clearing the map removes markers left by an earlier load or by the Tours tab before this
        // load adds its own.
        if (mMap != null){
            mMap.clear();
        }

        //Gets all the Spots in the database and displays only the ones for the selected username.
        FirebaseFirestore.getInstance()
                .collection("Spots").orderBy("timestamp", Query.Direction.DESCENDING)
                .get().addOnSuccessListener(spots -> {

            // The collected bounds are built in the map callback, but the camera targets only the
            // first marker.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (QueryDocumentSnapshot o : spots) {
                Spot spot = o.toObject(Spot.class);

                // The visibility rules: null and "you" are never shown, "friends" is shown only
                // when MainActivity.username is in friendsList, "everyone" is always shown, and
                // any other value is skipped. E.g. "ana" has friends [bo]: a "friends" spot shows
                // when MainActivity.username is "bo", but not when it is "cy".
                if (spot.getUsername().equals(username)) {
                    if (spot.getVisibility() == null) {
                    } else {
                        if (!spot.getVisibility().equals("you")) {
                            if (friendsList.contains(MainActivity.username) && spot.getVisibility().equals("friends")) {
                                if (mMap != null) {
                                    MarkerOptions markerOptions = new MarkerOptions()
                                            .position(new LatLng(spot.getLatitude(), spot.getLongitude()))
                                            .title(spot.getName())
                                            .snippet(spot.getUsername());
                                    Marker marker = mMap.addMarker(markerOptions);
                                    builder.include(marker.getPosition());
                                    markerList.add(marker);
                                }
                                // Only the first six matches form the first page. E.g. 9 visible
                                // spots give a six-item tempSpotsList and a nine-item
                                // allSpotsList; loadMore adds the other three later.
                                if (tempSpotsList.size() < 6)
                                    tempSpotsList.add(spot);

                                allSpotsList.add(spot);
                                // Each shown spot starts its own rating read, and every read adds
                                // into the shared totals.
                                getRatings(o.getId());
                            } else if (spot.getVisibility().equals("everyone")) {
                                if (mMap != null) {
                                    MarkerOptions markerOptions = new MarkerOptions()
                                            .position(new LatLng(spot.getLatitude(), spot.getLongitude()))
                                            .title(spot.getName())
                                            .snippet(spot.getUsername());
                                    Marker marker = mMap.addMarker(markerOptions);
                                    builder.include(marker.getPosition());
                                    markerList.add(marker);
                                }
                                if (tempSpotsList.size() < 6)
                                    tempSpotsList.add(spot);

                                allSpotsList.add(spot);
                                getRatings(o.getId());
                            }
                        }
                    }
                }
            }

            // Markers are only ever added while mMap is set, so a non-empty list also means the
            // map exists. Once the map has loaded, the callback shows the card, zooms to the first
            // (newest) spot at zoom 10, adds top padding and locks gestures.
            if (markerList.size() > 0) {
                mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        if (mapCard.getVisibility() == View.GONE) {
                            mapCard.setVisibility(View.VISIBLE);
                        }

                        LatLngBounds bounds = builder.build();
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(markerList.get(0).getPosition(), 10);
                        mMap.setPadding(20, 130, 20, 0);
                        mMap.animateCamera(cameraUpdate);
                        mMap.getUiSettings().setAllGesturesEnabled(false);
                        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                // Returning true consumes the tap, so the map shows no info window
                                // and does not move the camera for it.
                                return true;
                            }
                        });
                    }
                });
            } else {
                // With no markers, which includes loads that ran before the map was ready, the
                // card is hidden; the completion listener then makes it visible again whenever
                // there are spots.
                mapCard.setVisibility(View.GONE);
            }
        }).addOnCompleteListener(task -> {

            // Reads allSpotsList as the success listener filled it; after a failed query it is
            // empty, so the empty message shows as well as the toast. The empty branch stops the
            // spinner and fades in the page itself, because addToList is not called.
            if (allSpotsList.size() == 0) {
                noSpots.setAlpha(0f);
                noSpots.setVisibility(View.VISIBLE);
                noSpots.animate().alpha(1f).setDuration(250);
                noSpots.setText("This user has no Spots.");
                avgUserRating.setText("0");
                swipeRefreshLayout.setRefreshing(false);
                scrollView.animate().alpha(1f).setDuration(250);
                mapCard.setVisibility(View.GONE);
            } else {
                noSpots.setVisibility(View.GONE);
                mapCard.setVisibility(View.VISIBLE);
                addToList(tempSpotsList, markerList, "Spots");
            }

        }).addOnFailureListener(e -> {
            Toast.makeText(getActivity(), "Unable to get internet connection.", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Same filtering as getSpots, but each kept tour is copied field by field into a new Tour,
     * each of its checkpoints becomes a marker, and the rating totals are left alone.
     */
    final void getTours(final View view) {
        allToursList.clear();
        tempToursList.clear();
        List<Marker> markerList = new ArrayList<>();

        if (mMap != null){
            mMap.clear();
        }

        //Gets all the Tours in the database and displays only the ones for the selected username.
        FirebaseFirestore.getInstance()
                .collection("Tours").orderBy("timestamp", Query.Direction.DESCENDING)
                .get().addOnSuccessListener(tours -> {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (QueryDocumentSnapshot t : tours) {
                Tour tour = t.toObject(Tour.class);

                if (tour.getUsername().equals(username)) {
                    if (tour.getVisibility() == null) {
                    } else {
                        if (!tour.getVisibility().equals("you")) {

                            if (friendsList.contains(MainActivity.username) && tour.getVisibility().equals("friends")) {
                                Tour temp = new Tour();
                                temp.setTourName(tour.getTourName());
                                temp.setDescription(tour.getDescription());
                                temp.setCheckpoints(tour.getCheckpoints());
                                temp.setTotalDuration(tour.getTotalDuration());

                                if (mMap != null) {
                                    // Every checkpoint becomes its own marker, so markerList holds
                                    // one entry per checkpoint across all shown tours; each shown
                                    // tour is expected to carry a checkpoint list whenever the map
                                    // exists.
                                    for (Checkpoint c : temp.getCheckpoints()) {
                                        MarkerOptions markerOptions = new MarkerOptions()
                                                .position(new LatLng(c.getLatitude(), c.getLongitude()))
                                                .title(c.getTitle())
                                                .snippet(c.getSnippet());
                                        Marker marker = mMap.addMarker(markerOptions);
                                        builder.include(marker.getPosition());
                                        markerList.add(marker);
                                    }
                                }

                                temp.setUsername(tour.getUsername());
                                temp.setUserId(tour.getUserId());
                                temp.setCircuit(tour.isCircuit());
                                temp.setTimestamp(tour.getTimestamp());
                                // Same six-item first page as spots, e.g. 8 visible tours give a
                                // six-item tempToursList and an eight-item allToursList.
                                if (tempToursList.size() < 6)
                                    tempToursList.add(temp);
                                allToursList.add(temp);
                            } else if (tour.getVisibility().equals("everyone")) {
                                Tour temp = new Tour();
                                temp.setTourName(tour.getTourName());
                                temp.setDescription(tour.getDescription());
                                temp.setCheckpoints(tour.getCheckpoints());
                                temp.setTotalDuration(tour.getTotalDuration());

                                if (mMap != null) {
                                    for (Checkpoint c : temp.getCheckpoints()) {
                                        MarkerOptions markerOptions = new MarkerOptions()
                                                .position(new LatLng(c.getLatitude(), c.getLongitude()))
                                                .title(c.getTitle())
                                                .snippet(c.getSnippet());
                                        Marker marker = mMap.addMarker(markerOptions);
                                        builder.include(marker.getPosition());
                                        markerList.add(marker);
                                    }
                                }

                                temp.setUsername(tour.getUsername());
                                temp.setUserId(tour.getUserId());
                                temp.setCircuit(tour.isCircuit());
                                temp.setTimestamp(tour.getTimestamp());
                                if (tempToursList.size() < 6)
                                    tempToursList.add(temp);
                                allToursList.add(temp);
                            }
                        }
                    }
                }
            }

            // Same map setup as for spots, and it also disables the map fragment's view. The
            // card's visibility is left to the completion listener.
            if (markerList.size() > 0) {
                mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {

                        LatLngBounds bounds = builder.build();
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(markerList.get(0).getPosition(), 10);
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getActivity().getWindowManager().
                                getDefaultDisplay().getMetrics(displayMetrics);
                        int height = displayMetrics.heightPixels;
                        mMap.setPadding(20, 130, 20, 0);
                        mMap.animateCamera(cameraUpdate);
                        mMap.getUiSettings().setAllGesturesEnabled(false);
                        mapFragment.getView().setEnabled(false);
                        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                return true;
                            }
                        });
                    }
                });
            } else {
                // With no markers, the spinner is stopped here; addToList in the completion
                // listener stops it again in either case.
                swipeRefreshLayout.setRefreshing(false);
            }

        }).addOnCompleteListener(task -> {

            // Unlike getSpots, addToList runs even when nothing is shown, so the adapter is
            // rebuilt over the empty tour page and any rows from the Spots tab disappear.
            if (allToursList.size() == 0) {
                noSpots.setAlpha(0f);
                noSpots.setVisibility(View.VISIBLE);
                noSpots.animate().alpha(1f).setDuration(250);
                noSpots.setText("This user has no Tours.");
                mapCard.setVisibility(View.GONE);
            } else {
                noSpots.setVisibility(View.GONE);
                mapCard.setVisibility(View.VISIBLE);
            }
            addToList(tempToursList, markerList, "Tours");

        }).addOnFailureListener(e -> {
            Toast.makeText(getActivity(), "Unable to get internet connection.", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Finds the first user document named username, copies its profile fields into this.thisUser,
     * then fills the bio and premium badge; break ends the scan after that first match.
     */
    private void getUsers() {
        databaseUsers.get().addOnSuccessListener(queryDocumentSnapshots -> {
            for (QueryDocumentSnapshot user : queryDocumentSnapshots) {
                User eachUser = user.toObject(User.class);
                User thisUser = new User();
                String eachUserDocumentId = user.getId();

                if (eachUser.getUsername().equals(username)) {
                    this.thisUser.setEmail(eachUser.getEmail());
                    this.thisUser.setUserId(eachUser.getUserId());
                    this.thisUser.setUsername(eachUser.getUsername());
                    this.thisUser.setAvgRating(eachUser.getAvgRating());
                    this.thisUser.setNoOfRatings(eachUser.getNoOfRatings());

                    // A null or empty bio hides the view; a later refresh sets the text but leaves
                    // the view's visibility as it is.
                    if (eachUser.getBio() != null && !eachUser.getBio().equals(""))
                        profileBio.setText(eachUser.getBio());
                    else
                        profileBio.setVisibility(View.GONE);

                    this.thisUser.setPremium(eachUser.isPremium());

                    if (this.thisUser.isPremium()) {
                        premiumBadge.setVisibility(View.VISIBLE);
                    } else {
                        premiumBadge.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        });
    }

    /**
     * Sets the button states from Firestore. Nothing happens when MainActivity.username is null,
     * and the follow toggle is hidden on one's own profile. Otherwise one pass over all users
     * looks at two documents: the shown user's requests, and the MainActivity user's requests and
     * friends.
     */
    private void checkIfPendingRequest() {

        if (MainActivity.username != null) {
            if (MainActivity.username.equals(username)) {
                followButton.setVisibility(View.GONE);
            } else {
                databaseUsers.get().addOnSuccessListener(queryDocumentSnapshots -> {

                    for (QueryDocumentSnapshot user : queryDocumentSnapshots) {
                        User eachUser = user.toObject(User.class);
                        User thisUser = new User();
                        String eachUserDocumentId = user.getId();

                        thisUser.setEmail(MainActivity.email);
                        thisUser.setUserId(MainActivity.userId);
                        thisUser.setUsername(MainActivity.username);

                        // A request from MainActivity.username in the shown user's "Friend
                        // Requests" leaves followButton unchecked, the state the follow listener
                        // uses for "request sent"; a request document named username itself leaves
                        // it checked. With no match the toggle keeps its laid-out state.
                        if (eachUser.getUsername().equals(username)) {
                            databaseUsers.document(eachUserDocumentId).collection("Friend Requests").get().addOnSuccessListener(requests -> {
                                for (QueryDocumentSnapshot requestDoc : requests) {
                                    User requester = requestDoc.toObject(User.class);

                                    if (requester.getUsername() != null) {
                                        if (requester.getUsername().equals(MainActivity.username)) {
                                            followButton.setChecked(false);
                                        } else if (requester.getUsername().equals(username)) {
                                            followButton.setChecked(true);
                                        }
                                    }
                                }
                            });
                        } else if (eachUser.getUsername().equals(MainActivity.username)) {
                            // Reads by MainActivity.documentId rather than by the id of the
                            // matched document. A request from the shown user here swaps the
                            // follow toggle for the accept toggle.
                            databaseUsers.document(MainActivity.documentId).collection("Friend Requests").get().addOnSuccessListener(requests -> {
                                for (QueryDocumentSnapshot requestDoc : requests) {
                                    User requester = requestDoc.toObject(User.class);

                                    if (requester.getUsername() != null) {
                                        if (requester.getUsername().equals(username)) {
                                            followButton.setVisibility(View.GONE);
                                            acceptButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });


                            // If the shown user is already among the MainActivity user's friends,
                            // the accept toggle shows unchecked, the state its listener uses for
                            // "friends".
                            databaseUsers.document(MainActivity.documentId).collection("Friends").get().addOnSuccessListener(friends -> {
                                for (QueryDocumentSnapshot friendDoc : friends) {
                                    User friend = friendDoc.toObject(User.class);

                                    if (friend.getUsername() != null) {
                                        if (friend.getUsername().equals(username)) {
                                            followButton.setVisibility(View.GONE);
                                            acceptButton.setVisibility(View.VISIBLE);
                                            acceptButton.setChecked(false);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    //Permission method to check if use has enabled location permission.
    public void getLocationPermission() {
        //Constant variables for fine and course location.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};

        //Checks if fine location has been granted.
        if (ContextCompat.checkSelfPermission(mContext, FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            //Checks if course location has been granted.
            if (ContextCompat.checkSelfPermission(mContext, COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                // Only this path initialises the map. When permission has to be requested instead,
                // mMap stays null for now and the loaders skip markers and hide the map card.
                mLocationPermissionGranted = true;
                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                initialiseMap();
            } else {
                // Both permissions are requested together, under request code 1234.
                ActivityCompat.requestPermissions(getActivity(),
                        permissions, 1234);
            }
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    permissions, 1234);
        }
    }

    //Method that initialises the map if location permission has been granted.
    public void initialiseMap() {

        // getChildFragmentManager needs the fragment to be attached, so initialiseMap does nothing
        // on a detached fragment.
        if (!isAdded()) {
            return;
        }
        // Expects the layout to contain a SupportMapFragment with the id map3; getMapAsync then
        // calls onMapReady on this fragment.
        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map3);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // From here on the loaders can add markers; a list whose callback ran before this point
        // has none until the next refresh or tab switch.
        mMap = googleMap;

        if (mLocationPermissionGranted) {

            // The explicit permission check comes before the call to setMyLocationEnabled; if
            // neither location permission is held the method returns, leaving the layer as it was.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            googleMap.setMyLocationEnabled(false);
        }
    }

    //Method that binds a LayoutManager the RecyclerView and instantiates an adapter for it.
    private void addToList(List<Object> list, final List<Marker> markerList, final String type) {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        homeAdapter = new HomeAdapter(mContext, list, "user");
        homeAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(homeAdapter);
        recyclerView.setNestedScrollingEnabled(false);
        scrollView.animate().alpha(1f).setDuration(250);
        swipeRefreshLayout.setRefreshing(false);

        // The camera cycle starts at the first marker, and only when this load produced markers.
        if (markerList.size() > 0) {
            animateMap(markerList, 0, type);
        }

        // Each call replaces the previous scroll listener, so paging always targets the type
        // passed to the latest addToList.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // on scroll change we are checking when users scroll as bottom.
                if (v.getChildAt(v.getChildCount() - 1) != null) {
                    // Fires only while moving down at or past the bottom. E.g. content 3000 px
                    // tall in an 1800 px viewport gives a bottom of 1200: scrolling from 1150 to
                    // 1200 passes, but scrolling up does not.
                    if (scrollY >= v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight() &&
                            scrollY > oldScrollY) {
                        if (scrollY > oldScrollY) {
                            Log.i("nested_sync", "Scroll DOWN");
                        }
                        if (scrollY < oldScrollY) {
                            Log.i("nested_sync", "Scroll UP");
                        }

                        if (scrollY == 0) {
                            Log.i("nested_sync", "TOP SCROLL");
                        }

                        // Paging needs scrollY to equal the bottom offset exactly, here measured
                        // on the first child; overshooting by a pixel does not trigger it.
                        if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                            Log.i("nested_sync", "BOTTOM SCROLL");
                            // Skips paging while a page is pending or a refresh is running, and
                            // when the shown list already holds every item, e.g. 14 of 14.
                            if (!isLoading && !swipeRefreshLayout.isRefreshing()) {
                                if (type.equals("Spots")) {
                                    if (tempSpotsList.size() != allSpotsList.size()) {
                                        loadMore(tempSpotsList, allSpotsList);
                                        isLoading = true;
                                    }
                                } else if (type.equals("Tours")) {
                                    if (tempToursList.size() != allToursList.size()) {
                                        loadMore(tempToursList, allToursList);
                                        isLoading = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        isLoading = false;
    }

    /**
     * Every three seconds, then over two seconds, pans to marker i at zoom 10, and when the pan
     * finishes, schedules the next index, going back to 0 after the last. E.g. with 3 markers it
     * visits 0, 1, 2, 0, … about every five seconds. The position is read now, when the step is
     * scheduled, not when it runs.
     */
    private void animateMap(final List<Marker> markerList, final int i, final String type) {
        Handler handler = new Handler();
        final LatLng latLng = markerList.get(i).getPosition();

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // && binds tighter than ||, so the step runs only for Spots on the Spots tab or
                // for Tours on the Tours tab; otherwise nothing is rescheduled and the cycle ends.
                if (spotsSelected && type.equals("Spots") || !spotsSelected && type.equals("Tours")) {

                    mMap.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(latLng, 10), 2000, new GoogleMap
                            .CancelableCallback() {
                        @Override
                        public void onFinish() {

                            if (i == (markerList.size() - 1)) {
                                animateMap(markerList, 0, type);
                            } else {
                                animateMap(markerList, i + 1, type);
                            }
                        }

                        // An interrupted pan, e.g. from a newer animateCamera call, lands here and
                        // schedules nothing, which ends this cycle.
                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        }, 3000);
    }

    //Method that loads more spots or tours for pagination.
    private void loadMore(final List<Object> current, final List<Object> all) {
        //Displays the loading progress bar.
        current.add(null);
        // The null entry is always appended last, so the delayed runnable below can take it back
        // off by removing the final element.
        homeAdapter.notifyItemInserted(current.size() - 1);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A tab switch or reload since has cleared the list, placeholder and all.
                if (!current.contains(null)) return;
                // Assumes the null entry is still the last element, which holds because nothing
                // else appends to the list while a page is pending.
                current.remove(current.size() - 1);
                int scrollPosition = current.size();
                homeAdapter.notifyItemRemoved(scrollPosition);
                int currentSize = scrollPosition;
                // The loop runs while currentSize is at most nextLimit, so a page adds up to six
                // items. E.g. 6 shown of 14: indices 6 to 11 are added, giving 12; the next page
                // adds 12 and 13 and stops at maxData, giving 14.
                int nextLimit = currentSize + 5;

                int maxData = all.size();

                while (currentSize - 1 < nextLimit && currentSize < maxData) {
                    current.add(all.get(currentSize));
                    currentSize++;
                }

                int currentScrollX = scrollView.getScrollX();
                int currentScrollY = scrollView.getScrollY();
                // The full refresh is posted to the list view's message queue, so it runs after
                // this runnable returns rather than in the middle of it.
                recyclerView.post(new Runnable() {
                    public void run() {
                        homeAdapter.notifyDataSetChanged();

                    }
                });

                isLoading = false;
            }
        }, 2000);
    }

    //Method that gets the profile picture of the username from
    // the Firebase database and displays it on screen.
    private void setProfilePic() {
        // The picture is read from "Profile Pictures/" followed by the username, e.g. "Profile
        // Pictures/ana".
        String filereference = "Profile Pictures/" + username;

        StorageReference ref = storage.getReference().child(filereference);

        // 1024 × 1024 = 1,048,576 bytes. Storage's getBytes fails for larger files, and with no
        // failure listener the picture keeps its layout image.
        final long ONE_MEGABYTE = 1024 * 1024;
        ref.getBytes(ONE_MEGABYTE).addOnSuccessListener(bytes -> {
            // decodeByteArray returns null for bytes it cannot decode, and a null bitmap clears
            // the image view.
            Bitmap toDisplay = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            profilePic.setImageBitmap(toDisplay);
        });
    }

    //Method that gets the ratings for each spot.
    private void getRatings(String spotUid) {
        // Reads one spot's "Ratings" subcollection and adds each rating to the shared totals;
        // every completion calls loadRatings, so the summary grows as each spot's ratings arrive.
        CollectionReference ratingsRef = FirebaseFirestore.getInstance()
                .collection("Spots").document(spotUid).collection("Ratings");

        ratingsRef.get().addOnSuccessListener(ratings -> {

            for (QueryDocumentSnapshot r : ratings) {
                Rating rating = r.toObject(Rating.class);

                sumOfRatings += rating.getRating();
                noOfRatings++;
            }
        }).addOnCompleteListener(task2 -> {
            loadRatings();
        });
    }

    //Method that loads the ratings for each spot.
    private void loadRatings() {

        if (noOfRatings > 0) {
            // E.g. spot A rated 4 and 5 and spot B rated 3: after both reads the sum is 12 and the
            // count 3, so the bar shows 4.0 while the text shows the count, "3".
            float averageRating = (sumOfRatings / noOfRatings);
            avgUserRating.setText(String.valueOf(noOfRatings));
            userRatingBar.setRating(averageRating);
        } else {
            // With no ratings yet, "0" is only written once the spinner has stopped; during a
            // refresh the previous text stays.
            if (!swipeRefreshLayout.isRefreshing()) {
                avgUserRating.setText("0");
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Looks the fragments up by tag, so it acts on whichever fragment carries the "user" tag,
        // and only when that fragment is visible.
        final Fragment userFrag = getActivity().getSupportFragmentManager().findFragmentByTag("user");
        final Fragment homeFrag = getActivity().getSupportFragmentManager().findFragmentByTag("home");

        if (userFrag != null && userFrag.isVisible()) {

            // Where to go back to: a previous "user" shows the fragment for the selected
            // bottom-nav item (home, search or portfolio); any other previous tag shows that
            // fragment, or home if it is missing; no previous tag shows home. Each case removes
            // and shows in two separate transactions.
            if (MainActivity.previousFragment != null) {

                if (MainActivity.previousFragment.equals("user")) {

                    // If the selected item is none of the three handled here, nothing is removed
                    // and the user fragment stays on screen.
                    if (MainActivity.selectedMenuItem == R.id.nav_home) {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .remove(userFrag).commit();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .show(getActivity().getSupportFragmentManager().findFragmentByTag("home")).commit();

                    } else if (MainActivity.selectedMenuItem == R.id.nav_search) {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .remove(userFrag).commit();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .show(getActivity().getSupportFragmentManager().findFragmentByTag("search")).commit();

                    } else if (MainActivity.selectedMenuItem == R.id.nav_portfolio) {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .remove(userFrag).commit();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .show(getActivity().getSupportFragmentManager().findFragmentByTag("portfolio")).commit();

                    }
                } else {
                    // A tag that matches no fragment falls back to home; if home is missing as
                    // well, the back press has no effect.
                    final Fragment specificFrag = getActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.previousFragment);

                    if (specificFrag != null) {

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .remove(userFrag).commit();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .show(specificFrag).commit();
                    } else if (homeFrag != null) {

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(userFrag).commit();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(homeFrag).commit();
                    }
                }
            } else if (homeFrag != null) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(userFrag).commit();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(homeFrag).commit();
            }
        }
    }
}
