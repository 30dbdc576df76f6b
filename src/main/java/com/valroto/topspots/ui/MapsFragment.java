/*
 * Shows a map of spots loaded from Firestore, filtered by who may see them, and opens a spot's
 * detail screen when a marker's info window is tapped. Setup is a chain of callbacks. onCreateView
 * loads premium usernames, their completion loads the friends list, and that completion checks
 * location permission. The permission check leads, directly or through onRequestPermissionsResult,
 * to initialiseMap and then onMapReady. onMapReady stores the map and fetches the spots; each
 * visible spot becomes a marker, using the owner's profile picture for premium owners when it
 * downloads and a coloured default pin otherwise. The premium, friends, spot and marker lists are
 * shared across these callbacks, and static fields on MainActivity supply the signed-in username,
 * document id, pin colours and back-navigation state.
 */
package com.valroto.topspots.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.valroto.topspots.R;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.User;
import com.valroto.topspots.services.MLRoundedImageView;
import com.valroto.topspots.services.OnBackPressed;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) hands the map to onMapReady, and
 * OnBackPressed so the host activity can route back presses here.
 */
public class MapsFragment extends Fragment implements OnMapReadyCallback, OnBackPressed {

    //initialize variables
    public GoogleMap mMap;
    /**
     * Every marker placed by addMarker, in the order they arrive; getDirections searches it by
     * title. It is never cleared in this class, so entries accumulate for the fragment's lifetime.
     */
    final List<Marker> markers = new ArrayList<Marker>();
    /**
     * Every spot that passed the visibility filter, recorded even when no marker could be drawn.
     * The info-window click handler finds a spot here by exact coordinates.
     */
    private final ArrayList<Spot> spotsList = new ArrayList<Spot>();
    /**
     * Usernames from the signed-in user's Friends subcollection. getFriends fills it before
     * getLocationPermission runs, so it is complete before getMarkers filters spots.
     */
    final ArrayList<String> friendsList = new ArrayList<>();
    /**
     * Owners whose markers first try a downloaded profile picture as their icon.
     */
    private List<String> premiumUsers = new ArrayList<>();
    /**
     * Snapshot of the activity's fragments, taken once in onCreateView and not refreshed
     * afterwards.
     */
    private List<Fragment> fragments;
    private static final String FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Set true only when both location permissions were already held or every requested result
     * came back granted. It gates getDirections, getDeviceLocation and the info-window wiring.
     */
    private Boolean mLocationPermissionGranted = false;
    /**
     * Zoom level passed to newLatLngZoom on every camera move made by moveCamera.
     */
    private static final float DEFAULT_ZOOM = 14f;
    private FusedLocationProviderClient client;
    private SupportMapFragment mapFragment;
    private FirebaseAuth fAuth;
    protected LocationManager locationManager;
    /**
     * The host activity, captured in onCreate. Later callbacks use it for permission checks, the
     * location client, toasts and fragment transactions.
     */
    protected FragmentActivity context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored once so the asynchronous callbacks below can reach the activity without calling
        // getActivity each time.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //setup maps
        super.onCreate(savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view =  inflater.inflate(R.layout.fragment_maps, container, false);
        // Read from the activity's fragment manager, which requires context to have been set in
        // onCreate.
        fragments = context.getSupportFragmentManager().getFragments();
        // Starts the loading chain. No permission check, map setup or marker loading happens until
        // these Firestore calls complete.
        getPremiumMembers();
        return view;
    }

    private void getPremiumMembers() {
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
        // Reads every document in Users. The chain moves on through a completion listener rather
        // than a success listener, so a failed query still reaches getFriends, just with an empty
        // premium list, and every marker then uses a default pin.
        firebaseFirestore.collection("Users").get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        User user = document.toObject(User.class);
                        // Only users whose premium flag is true contribute their username;
                        // everyone else is skipped.
                        if(user.isPremium()) {
                            premiumUsers.add(user.username);
                        }
                    }
                })
                .addOnCompleteListener(task -> getFriends());
    }

    private void getFriends(){
        //get friends
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
        // When MainActivity.documentId is null, no query runs and the chain stops here. In that
        // case permission is never checked and the map is never initialised.
        if(MainActivity.documentId != null) {
            // Reads the Friends subcollection under the signed-in user's document. As with the
            // premium query, completion rather than success moves on to getLocationPermission, so
            // a failed read proceeds with an empty friends list.
            firebaseFirestore.collection("Users").document(MainActivity.documentId).collection("Friends").get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                            User user = document.toObject(User.class);
                            // Entries with no username, and entries with the placeholder username
                            // temp, are skipped, so friendsList holds only real names.
                            if (user.getUsername() != null && !user.getUsername().equals("temp")) {
                                //add document title to friends list
                                friendsList.add(user.getUsername());
                            }
                        }
                    })
                    .addOnCompleteListener(task -> getLocationPermission());
        }
    }

    public void getLocationPermission() {
        //called once the friends list has been loaded
        //get location permission from user
        String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

        //if fine location has already been granted
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //if course location has already been granted
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Both permissions are already held, so the flag is set before initialiseMap.
                // Later, onMapReady reads the flag to decide on directions and the location layer.
                mLocationPermissionGranted = true;
                // The LocationManager is obtained here. The camera and markers use the fused
                // client rather than this manager.
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                initialiseMap(); //when location permission has been granted, we can initialise the map and access the location
            } else {
                // Fine location is held but coarse is not. Both are requested together, so the
                // result covers the full set and onRequestPermissionsResult can require all of
                // them.
                requestPermissions(
                        permissions,
                        1234);
            }
        } else {
            // Request code 1234 must match the check in onRequestPermissionsResult. Because the
            // fragment's own requestPermissions is used, the answer comes back to this fragment
            // rather than to the activity.
            requestPermissions(
                    permissions,
                    1234);
        }
    }

    public void initialiseMap() {
        // The chain above finishes asynchronously, so the fragment may no longer be attached by
        // the time it gets here. getChildFragmentManager needs an attached fragment, so nothing
        // happens when it is not attached.
        if (isAdded()) {
            // The map is looked up in this fragment's child manager under R.id.map. If it is not
            // found, the map never loads and no markers appear.
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null) {
                // getMarkers starts from onMapReady, so mMap is set when the spots arrive.
                mapFragment.getMapAsync(this);
            }
        }


    }

    @SuppressLint("MissingPermission")
    private void getMarkers() {
        // Either permission is enough to load markers here, whereas getLocationPermission needs
        // both before it initialises the map.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            client = LocationServices.getFusedLocationProviderClient(context);
            // Asks for the last known location; the spot query below starts only once this task
            // finishes.
            @SuppressLint("MissingPermission") Task<Location> location = client.getLastLocation();
            location.addOnCompleteListener(task -> {
                // Only the task's success matters here. The location it returns is not read below,
                // so a null last location still loads spots, while a failed task shows a toast and
                // loads none.
                if (task.isSuccessful()) {
                    Location currentLocation = task.getResult();
                    //get markers from database
                    fAuth = FirebaseAuth.getInstance();
                    // This instance serves the whole Spots query below.
                    FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
                    // Visibility rules: friends spots show when the owner is a friend or the
                    // current user, you spots show only to their owner, and everyone spots show to
                    // all. A spot with any other visibility value is ignored. getVisibility must
                    // be non-null or the comparison throws; a spot without a username is nobody's.
                    firebaseFirestore.collection("Spots").get()
                            .addOnSuccessListener((queryDocumentSnapshots) -> {

                                //loop through all documents in the collection
                                for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                    //convert each document into a Spot object
                                    Spot spot = document.toObject(Spot.class);
                                    //compare the username of the spot to the friends list from getFriends
                                    //if the username is contained in friends list (they are a friend)
                                    //and the visibility of the spot is set to friends, then add it to markers
                                    //own spots with visibility set to you are added as well
                                    if (((friendsList.contains(spot.getUsername()) || (MainActivity.username != null && MainActivity.username.equals(spot.getUsername()))) && spot.getVisibility().equals("friends"))
                                            || (spot.getVisibility().equals("you") && MainActivity.username != null && MainActivity.username.equals(spot.getUsername()))) {
                                        // Friends and you branch. For example, a friends spot by a
                                        // friend, or by the current user, passes. A friends spot
                                        // by a stranger fails here and, not being everyone, is
                                        // dropped by the else-if below. The spot is recorded even
                                        // if mMap is null, so its info window can still be
                                        // resolved later.
                                        spotsList.add(spot);
                                        // Copied into locals so the anonymous download listeners
                                        // below can still use them after this loop has moved on.
                                        double latitude = spot.getLatitude();
                                        double longitude = spot.getLongitude();
                                        String title = spot.getName();
                                        String username = spot.getUsername();
                                        // Markers are drawn only when the map exists. addMarker
                                        // dereferences mMap, so this guard must stay ahead of
                                        // every path that reaches it.
                                        if(mMap != null) {
                                            MarkerOptions markerOptions;
                                            // Premium owners get a picture marker when the
                                            // download works. The download is asynchronous, so
                                            // these markers appear after the non-premium ones from
                                            // the same query.
                                            if(premiumUsers.contains(username)) {
                                                FirebaseStorage storage = FirebaseStorage.getInstance();
                                                // getBytes caps the download at 1024*1024 = 1048576
                                                // bytes. A picture over that limit, or no file at
                                                // Profile Pictures/username, fails the task and
                                                // falls through to the default pin in onFailure.
                                                storage.getReference().child("Profile Pictures/" + username).getBytes(1024*1024)
                                                        .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                                                    @Override
                                                    public void onSuccess(byte[] bytes) {
                                                        // The downloaded bytes are decoded into a bitmap,
                                                        // which is then turned into the marker's icon.
                                                        Bitmap preCircle = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
                                                        Bitmap circleMarker = MLRoundedImageView.getCroppedBitmap(preCircle,85);
                                                        //add marker with profile picture

                                                        MarkerOptions pictureMarkerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(username).icon(BitmapDescriptorFactory.fromBitmap(circleMarker));
                                                        // Picture markers are added in the order their
                                                        // downloads finish, not in the order of the query.
                                                        addMarker(pictureMarkerOptions);
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        //add marker (default)

                                                        MarkerOptions defaultMarkerOptions;
                                                        // Friend colour is checked before own colour. A
                                                        // username that is both in friendsList and equal to
                                                        // MainActivity.username therefore gets the friend
                                                        // colour.
                                                        if(friendsList.contains(username)) {
                                                            defaultMarkerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(username).icon(BitmapDescriptorFactory.defaultMarker(MainActivity.friendColour));
                                                        } else if(username.equals(MainActivity.username)) {
                                                            defaultMarkerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(username).icon(BitmapDescriptorFactory.defaultMarker(MainActivity.yourColour));
                                                        } else {
                                                            // Neither friend nor self: the pin keeps the map's
                                                            // default icon.
                                                            defaultMarkerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(username);
                                                        }

                                                        // Same fallback as the non-premium path, so a failed
                                                        // picture looks the same as an owner without
                                                        // premium.
                                                        addMarker(defaultMarkerOptions);
                                                    }
                                                });
                                            } else {
                                                //add marker (default)

                                                if(friendsList.contains(username)) {
                                                    // Non-premium owner who is a friend: pin tinted with
                                                    // MainActivity.friendColour.
                                                    markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(username).icon(BitmapDescriptorFactory.defaultMarker(MainActivity.friendColour));
                                                } else if(username.equals(MainActivity.username)) {
                                                    // The current user's own spot: pin tinted with
                                                    // MainActivity.yourColour.
                                                    markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(username).icon(BitmapDescriptorFactory.defaultMarker(MainActivity.yourColour));
                                                } else {
                                                    markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(username);
                                                }

                                                // Added immediately, since there is nothing to
                                                // download.
                                                addMarker(markerOptions);
                                            }

                                        }
                                    } else if(spot.getVisibility().equals("everyone")) {
                                        // Everyone branch, reached only when the first condition
                                        // failed. A friend's everyone spot therefore arrives here
                                        // and still gets the friend colour below.
                                        spotsList.add(spot);
                                        double latitude = spot.getLatitude();
                                        double longitude = spot.getLongitude();
                                        String title = spot.getName();
                                        String username = spot.getUsername();
                                        if(mMap != null) {
                                            MarkerOptions markerOptions;
                                            // Same premium picture attempt as above, applied to
                                            // public spots from any owner.
                                            if(premiumUsers.contains(username)) {
                                                FirebaseStorage storage = FirebaseStorage.getInstance();
                                                // Same 1048576-byte limit and path as above; a
                                                // failure falls back to a coloured or plain default
                                                // pin.
                                                storage.getReference().child("Profile Pictures/" + username).getBytes(1024*1024)
                                                        .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                                                            @Override
                                                            public void onSuccess(byte[] bytes) {
                                                                // Decoded the same way as in the first branch before
                                                                // being turned into the icon.
                                                                Bitmap preCircle = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
                                                                Bitmap circleMarker = MLRoundedImageView.getCroppedBitmap(preCircle,85);
                                                                //add marker with profile picture

                                                                MarkerOptions pictureMarkerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(username).icon(BitmapDescriptorFactory.fromBitmap(circleMarker));
                                                                // As above, added whenever the download finishes.
                                                                addMarker(pictureMarkerOptions);
                                                            }
                                                        }).addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        //add marker (default)

                                                        MarkerOptions defaultMarkerOptions;
                                                        if(friendsList.contains(username)) {
                                                            // Public spot by a friend whose picture failed:
                                                            // friend colour.
                                                            defaultMarkerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(username).icon(BitmapDescriptorFactory.defaultMarker(MainActivity.friendColour));
                                                        } else if(username.equals(MainActivity.username)) {
                                                            // Public spot by the current user whose picture
                                                            // failed: own colour.
                                                            defaultMarkerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(username).icon(BitmapDescriptorFactory.defaultMarker(MainActivity.yourColour));
                                                        } else {
                                                            // Public spot by anyone else: plain default pin.
                                                            defaultMarkerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(username);
                                                        }

                                                        // Falls back the same way as the non-premium path
                                                        // below.
                                                        addMarker(defaultMarkerOptions);
                                                    }
                                                });
                                            } else {
                                                //add marker (default)

                                                if(friendsList.contains(username)) {
                                                    // Public spot by a non-premium friend: friend
                                                    // colour.
                                                    markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(username).icon(BitmapDescriptorFactory.defaultMarker(MainActivity.friendColour));
                                                } else if(MainActivity.username != null && MainActivity.username.equals(username)) {
                                                    // This comparison checks MainActivity.username for
                                                    // null before calling equals, because public spots
                                                    // can come from any owner. Strangers' spots reach
                                                    // the plain pin below.
                                                    markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(username).icon(BitmapDescriptorFactory.defaultMarker(MainActivity.yourColour));
                                                } else {
                                                    markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(username);
                                                }

                                                // Added immediately, like the non-premium pins in
                                                // the first branch.
                                                addMarker(markerOptions);
                                            }
                                        }
                                    }

                                }

                            });


                } else {
                    // Shown only when the last-location task itself fails; no spots are queried in
                    // that case.
                    Toast.makeText(context, "Unable to get markers.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void addMarker(MarkerOptions markerOptions) {
        // Runs inside listener callbacks that started only after checking that mMap is non-null.
        Marker marker = mMap.addMarker(markerOptions);
        // Kept so getDirections can search the markers by title.
        markers.add(marker);
        // Markers arrive after getDirections has run, so the requested spot's window opens here.
        if (getArguments() != null && marker.getTitle().equals(getArguments().getString("name"))) {
            // When the fragment was opened with a spot name, each arriving marker whose title
            // matches opens its info window. This covers markers that show up after getDirections
            // has run.
            marker.showInfoWindow();
        }
    }

    public void getDeviceLocation() {
        //gets the current device location and moves the map camera to it
        client = LocationServices.getFusedLocationProviderClient(context);
        // getLastLocation throws SecurityException when permission is missing, so the call sits
        // inside this try.
        try {
            //when location permission has been granted...
            if (mLocationPermissionGranted) {
                //get location
                Task location = client.getLastLocation();
                // The camera moves only after the location task completes, never synchronously.
                location.addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        //if task location has been successfully found, move the map camera to it
                        if (task.isSuccessful()) {
                            //get location from task
                            Location currentLocation = (Location) task.getResult();
                            // A successful task can still return null when the device has no
                            // cached fix. That case gets the same toast as a failure.
                            if(currentLocation != null)
                                //move camera
                                moveCamera(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                            else
                            {
                                Toast.makeText(getActivity(), "Unable to get current location.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            //show error message as location has not been successfully found
                            Toast.makeText(getActivity(), "Unable to get current location.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            // Logged rather than shown, so a revoked permission leaves the camera where it was.
            Log.e("Maps", "getDeviceLocation: SecurityException: " + e.getMessage());
        }
    }

    /**
     * mMap must already be set; onMapReady assigns it before any path can reach here.
     */
    public void moveCamera(LatLng latLng) {
        //called in getDeviceLocation
        //allows the map camera to be moved using latitude and longitude using a certain zoom level
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
    }

    private void getDirections(){
        //if another fragment has requested directions to open the map, show that marker
        if(getArguments() != null) {
            //get the coordinates of the marker from the bundle
            double latitude = getArguments().getDouble("latitude");
            // Bundle.getDouble returns 0.0 for a missing key, so arguments without coordinates
            // move the camera to latitude 0, longitude 0.
            double longitude = getArguments().getDouble("longitude");
            //get marker title
            String title = getArguments().getString("name");
            //move camera to position
            moveCamera(new LatLng(latitude,longitude));
            //loop through each marker
            for(int i = 0; i < markers.size(); i++) {
                //if the marker has the title we want, display that markers description
                if(markers.get(i).getTitle().equals(title)) {
                    // Every marker whose title matches opens its window. Markers are usually still
                    // loading at this point, and addMarker opens the window when the matching
                    // marker arrives.
                    markers.get(i).showInfoWindow();
                }
            }
        } else {
            //get current device location
            getDeviceLocation();
        }
    }

    private void setInfoMarkerClick() {
        //called from onMapReady method
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            // The tapped marker is matched to spots by exact position rather than title. Every
            // spot at exactly that latitude and longitude triggers its own fragment transaction.
            @Override
            public void onInfoWindowClick(Marker marker) {
                //get marker clicked
                LatLng latLng = marker.getPosition();
                //loop through array list of markers
                for (Spot spot : spotsList) {
                    //if the marker has a corresponding spot object, we want to get the spot details
                    if (latLng.equals(new LatLng(spot.getLatitude(), spot.getLongitude()))) {
                        //create and open instance of the selected spot
                        SpotFragment spotFragment = new SpotFragment();
                        // The arguments passed to SpotFragment below, one key per spot field.
                        Bundle args = new Bundle();
                        args.putString("name", spot.getName());
                        args.putString("username", spot.getUsername());
                        args.putString("description", spot.getDescription());
                        args.putDouble("latitude", spot.getLatitude());
                        args.putDouble("longitude", spot.getLongitude());
                        args.putBoolean("bench", spot.getBench());
                        args.putString("directionOfBench", spot.getDirectionOfBench());
                        args.putBoolean("image", spot.getImage());
                        args.putString("imageUrl", spot.getImageUrl());
                        args.putString("visibility", spot.getVisibility());
                        // The timestamp is passed in its toString form.
                        args.putString("timestamp", spot.getTimestamp().toString());
                        spotFragment.setArguments(args);
                        //show selected spot
                        if (context.getSupportFragmentManager().findFragmentByTag("spot") != null) {
                            // Set to map so that back navigation from the spot screen knows the
                            // map opened it.
                            MainActivity.previousFragment = "map";
                            context.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(context.getSupportFragmentManager().findFragmentByTag("spot")).commit();
                            context.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.fragment_container, spotFragment, "spot").commit();

                        } else if (MainActivity.previousFragment != null) {
                            // previousFragment holding this spot's name selects a different path
                            // from opening a new screen.
                            if (MainActivity.previousFragment.equals(spot.getName())) {
                                MainActivity.previousFragment = "map";
                                context.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(context.getSupportFragmentManager().findFragmentByTag("spot")).commit();
                            } else {
                                // Any other previous screen: a new spot fragment is added over
                                // fragment_container under tag spot.
                                MainActivity.previousFragment = "map";
                                context.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.fragment_container, spotFragment, "spot").commit();
                            }
                        } else {
                            MainActivity.previousFragment = "map";
                            // No previous screen is recorded, so the same add as above is done and
                            // the map is recorded as the previous screen.
                            context.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.fragment_container, spotFragment, "spot").commit();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reset first, so any outcome other than full success leaves location treated as not
        // granted.
        mLocationPermissionGranted = false;
        //check permission has been granted
        if (requestCode == 1234) {
            //if the result length is not empty, check if each permission has been granted
            if (grantResults.length > 0) {
                // Every result must be granted. For example, [granted, denied] returns at the
                // second entry with the flag false and no map. An empty array, which happens when
                // the request is interrupted, skips this block entirely.
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        mLocationPermissionGranted = false;
                        return;
                    }
                }
                // Reached only when every entry was granted, which restarts setup through
                // initialiseMap.
                mLocationPermissionGranted = true;
                //make a call to initialise the map, referred to earlier
                initialiseMap();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap is assigned before anything else because getMarkers, getDirections and moveCamera
        // use it.
        mMap = googleMap;
        // Runs whether or not the permission flag is set, because getMarkers does its own check
        // and needs only one permission.
        getMarkers();
        //if the map is ready and permission has been granted, enable location
        if(mLocationPermissionGranted) {
            // Either centres on the spot named in the arguments or falls back to the device
            // location.
            getDirections();
            // Rechecks the system permissions directly, since setMyLocationEnabled throws
            // SecurityException when neither is held.
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //no location permission, so leave the map without the location layer
                return;
            }
            // Info-window taps are wired only on this path. Without the flag or a held permission,
            // tapping an info window does nothing.
            setInfoMarkerClick();
            // Turns on the blue-dot location layer, which needs at least one location permission.
            googleMap.setMyLocationEnabled(true);
        }

    }

    @Override
    public void onBackPressed() {
        // Looks up the fragment tagged with the name stored in MainActivity.previousFragment.
        Fragment previousFragment = this.getActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.previousFragment);
        Fragment spotFragment = this.getActivity().getSupportFragmentManager().findFragmentByTag("spot");
        Fragment mapFragment = this.getActivity().getSupportFragmentManager().findFragmentByTag("map");

        // Nothing happens unless the fragment tagged map is visible and a fragment tagged with the
        // stored previous name exists.
        if (mapFragment != null && mapFragment.isVisible() && previousFragment != null) {
            //if the previous fragment was the map, then we want to remove this fragment to return to the previous fragment (maps previous fragment)
            if (MainActivity.previousFragment.equals("map")) {
                //if the user is coming from a spot marker clicked, then show that spot fragment again (from before)
                if (spotFragment != null && spotFragment.isVisible()) {
                    // Map reached from a visible spot screen: the map is hidden and the previous
                    // fragment is shown, as two separate commits in that order.
                    this.getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(mapFragment).commit();
                    this.getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(previousFragment).commit();
                }
                //if the user is coming from a bottom navigation item
                else if (MainActivity.selectedMenuItem == R.id.nav_home) {
                    // Map opened from a bottom-navigation tab: the map is removed rather than
                    // hidden, and the tab's fragment is shown by its tag (home, search or
                    // portfolio).
                    this.getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(mapFragment).commit();
                    this.getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("home")).commit();
                } else if (MainActivity.selectedMenuItem == R.id.nav_search) {
                    this.getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(mapFragment).commit();
                    this.getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("search")).commit();
                } else if (MainActivity.selectedMenuItem == R.id.nav_portfolio) {
                    this.getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(mapFragment).commit();
                    this.getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("portfolio")).commit();
                }
                //if the previous fragment was not the map, then we simply want to hide this fragment and show the previous one (we are not opening any more fragments)
            } else {
                // previousFragment names some other tagged screen: the map is hidden rather than
                // removed, so it can be shown again later, and that screen is brought back.
                this.getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(mapFragment).commit();
                this.getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(previousFragment).commit();
            }

        }
    }

}
