/*
 * Provides the screen where a user places a new spot on a map, fills in its name, description,
 * bench direction, visibility and an optional photo, then saves it as a document in the Firestore
 * "Spots" collection. onCreate wires the views and starts several asynchronous loads: existing
 * spot names for document ID numbering, the user's friends followed by markers for existing spots,
 * the current username, and the device location for the camera. The saved position is the map's
 * camera target at the moment of saving, which a search result, a photo's EXIF GPS data or a
 * dialog choice can move. Two table layouts alternate: the initial one with a centre pin, and the
 * end one shown by confirmPosition, which back reverses. On save, a photo URI is queued in static
 * lists on MainActivity and an intent restarts MainActivity with flags describing what was
 * created.
 */
package com.valroto.topspots.ui;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.GpsDirectory;
import com.valroto.topspots.R;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.User;
import com.valroto.topspots.services.BenchDirectionConfirmation;
import com.valroto.topspots.services.CheckImageRotation;
import com.valroto.topspots.services.PositionSelectedData;
import com.google.android.gms.common.api.Status;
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
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Also receives results from two dialogs: the three-argument onSelectedData gets the
 * overwrite-position choice, and the one-argument overload gets the bench direction.
 */
public class CreateSpot extends AppCompatActivity implements OnMapReadyCallback,
        PositionSelectedData, BenchDirectionConfirmation {
    private static final String FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final float DEFAULT_ZOOM = 15f;
    SupportMapFragment mapFragment;
    protected Context context;
    Location currentLocation;
    private TextView topSpotName, description, compassReadout;
    private CheckBox bench;
    private ImageButton expandCardBtn;
    /**
     * Holds every spot name loaded from Firestore, with duplicates kept, so Collections.frequency
     * in addSpot can count how many spots already use a name.
     */
    private final ArrayList<String> topSpotNames = new ArrayList<>();
    private Boolean hasBench = false;
    /**
     * Usernames from the current user's Friends subcollection; getMarkers uses them to pick the
     * friend marker colour.
     */
    private final ArrayList<String> friendsList = new ArrayList<>();
    private TableRow extraInfo;
    private Button addSpot, confirmPositionBtn;
    /**
     * documentID is built in addSpot and is also the name paired with the queued image, so the
     * upload in MainActivity can match image to spot.
     */
    private String username, benchDirection, selectedFromDialog, documentID;
    FirebaseAuth fAuth;
    private TableLayout initialSpotTableLayout, endSpotTableLayout;
    private CardView initialSpotCard, imagePreviewCard;
    private ImageView pin;
    private ImageButton addImageBtn, getDirectionBtn, removeImage, addImageBtn2, cameraBtn;
    private ConstraintLayout createSpotConstraintLayout;
    /**
     * Request codes that tell the results apart in onActivityResult and
     * onRequestPermissionsResult.
     */
    private final int PICK_IMAGE_REQUEST = 71, LOCATION_REQUEST_CODE = 1234;
    private static final int CAMERA_REQUEST_CODE = 1337, STORAGE_REQUEST = 4321;
    /**
     * filePath is the currently chosen image; null means the spot is saved without one.
     * previousFilePath holds the earlier choice while a camera capture is pending.
     */
    private Uri filePath, photoURI, previousFilePath;
    private String currentPhotoPath;
    FirebaseStorage storage;
    private StorageReference storageReference;
    private Sensor mSensorAccelerometer, mSensorMagnetometer;
    private SensorManager mSensorManager;
    private ImageView imagePreview;
    private RadioButton everyone, friends, justYou;
    private GoogleMap mMap;
    protected LocationManager locationManager;
    /**
     * mLocationPermissionGranted gates the map's location layer, getDeviceLocation and saving a
     * spot.
     */
    private Boolean mLocationPermissionGranted = false, mCameraPermissionGranted = false;
    FusedLocationProviderClient client;
    private String visibility;
    private Boolean firstClick = true;
    /**
     * The single "New Spot" marker; confirmPosition removes it before adding a new one, so at most
     * one such marker is tracked.
     */
    private Marker marker;
    /**
     * Tracks whether the image preview card is in its expanded layout; each tap on the card flips
     * it.
     */
    private boolean imageExpanded = false;
    private float[] mAccelerometerData = new float[3];
    private float[] mMagnetometerData = new float[3];
    private Boolean stopCompass = false;

    /**
     * The calls at the end depend on order: getLocationPermission sets mLocationPermissionGranted
     * synchronously only when both permissions are already granted, and getDeviceLocation reads
     * that flag straight after, so on a first launch without permission no camera move happens
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_spot);

        // Initialize the SDK
        Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");

        // Create a new PlacesClient instance
        Places.createClient(this);

        // Selecting a place only moves the camera; because addSpot reads the camera target, the
        // search result becomes the saved position unless the map is moved again.
        AutocompleteSupportFragment autocompleteSupportFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);

        // These views belong to the autocomplete widget's own layout; the search icon is hidden
        // and the input restyled with a hint and centred text.
        View autocompleteSearchButton = findViewById(R.id.places_autocomplete_search_button);
        autocompleteSearchButton.setVisibility(View.GONE);
        EditText autocompleteInput = findViewById(R.id.places_autocomplete_search_input);
        autocompleteInput.setHint("Search for Spot");
        findViewById(R.id.places_autocomplete_search_input).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        autocompleteInput.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primaryTextColor));

        // Only ID, name and LatLng are requested; onPlaceSelected reads getLatLng, so that field
        // must stay in the list.
        autocompleteSupportFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG));

        // Set up a PlaceSelectionListener to handle the response.
        autocompleteSupportFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                Log.i("TAG", "Place: " + place.getName() + ", " + place.getId() + ", " + place.getLatLng());
                moveCamera(place.getLatLng());
            }


            @Override
            public void onError(@NonNull Status status) {
                Log.i("TAG", "An error occurred: " + status);
            }
        });

        // Locks the screen to portrait so the layout and constraint sets below are only used in
        // one orientation.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // The application context is used for the Glide calls, so image loads are tied to the
        // application rather than to this activity's lifecycle.
        context = this.getApplicationContext();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference("Images");

        // The query runs asynchronously; addSpot counts whatever names have arrived when the
        // button is clicked.
        allSpotNames();

        topSpotName = findViewById(R.id.spotName);
        // Only the Done action clears focus and hides the keyboard; returning true consumes it,
        // while any other action returns false so default handling continues.
        topSpotName.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                topSpotName.clearFocus();
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.topSpotName.getWindowToken(), 0);
                handled = true;
            }
            return handled;
        });

        createSpotConstraintLayout = findViewById(R.id.createSpotConstraintLayout);

        removeImage = findViewById(R.id.deletePhotoButton);
        removeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filePath != null) {
                    // Only DialogInterface.BUTTON_POSITIVE acts, so "No" shares this listener but
                    // does nothing.
                    DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // With filePath cleared, addSpot saves the spot with image set to
                            // false and queues no upload.
                            filePath = null;
                            Glide.with(context).clear(imagePreview);
                        }
                    };

                    new AlertDialog.Builder(CreateSpot.this)
                            .setIcon(R.drawable.ic_baseline_delete_24)
                            .setTitle("Delete Image")
                            .setMessage("Are you sure you want to delete this image?")
                            .setPositiveButton("Yes", positiveListener)
                            .setNegativeButton("No", positiveListener)
                            .show();
                } else {
                    Snackbar.make(createSpotConstraintLayout, "No image to remove.",
                            Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        pin = findViewById(R.id.pin);
        confirmPositionBtn = findViewById(R.id.confirmSpotPosBtn);
        bench = findViewById(R.id.bench);
        getDirectionBtn = findViewById(R.id.getDirectionBtn);
        addSpot = findViewById(R.id.addSpotBtn);
        initialSpotCard = findViewById(R.id.initialSpotCard);
        addImageBtn = findViewById(R.id.addPhotoButton);
        addImageBtn2 = findViewById(R.id.addPhotoButton2);

        addImageBtn.setOnClickListener(view -> chooseImage());
        addImageBtn2.setOnClickListener(view -> chooseImage());

        imagePreview = findViewById(R.id.createSpotImagePreview);
        imagePreviewCard = findViewById(R.id.imagePreviewCard);
        // Toggles the preview between an expanded layout pinned to the parent's start, top and
        // bottom with FIT_CENTER, and a collapsed one beside chooseImageText, between imageText
        // and visibilityText, with CENTER_CROP.
        imagePreviewCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConstraintLayout spotInfo = findViewById(R.id.spotInfoConstraintLayout);
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    // Enabling the CHANGING transition makes the card animate when its constraints
                    // change; that method exists only from API 16.
                    imagePreviewCard.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                }
                if (!imageExpanded) {
                    ConstraintSet constraintSetExpanded = new ConstraintSet();
                    // Cloning the current constraints means only the three connected sides change
                    // and every other constraint of the layout is kept.
                    constraintSetExpanded.clone(spotInfo);
                    constraintSetExpanded.connect(R.id.imagePreviewCard, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
                    constraintSetExpanded.connect(R.id.imagePreviewCard, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                    constraintSetExpanded.connect(R.id.imagePreviewCard, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                    constraintSetExpanded.applyTo(spotInfo);

                    imagePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageExpanded = true;
                } else {
                    ConstraintSet constraintSetCollapsed = new ConstraintSet();
                    constraintSetCollapsed.clone(spotInfo);
                    constraintSetCollapsed.connect(R.id.imagePreviewCard, ConstraintSet.START, R.id.chooseImageText, ConstraintSet.END, 20);
                    constraintSetCollapsed.connect(R.id.imagePreviewCard, ConstraintSet.TOP, R.id.imageText, ConstraintSet.TOP);
                    constraintSetCollapsed.connect(R.id.imagePreviewCard, ConstraintSet.BOTTOM, R.id.visibilityText, ConstraintSet.TOP);
                    constraintSetCollapsed.applyTo(spotInfo);
                    imagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageExpanded = false;
                }

            }
        });

        cameraBtn = findViewById(R.id.cameraButton);
        // The flag starts false and is only set inside getCameraPermissions, so this request path
        // runs each time the activity is created.
        if (!mCameraPermissionGranted) {
            getCameraPermissions();
        }
        cameraBtn.setOnClickListener((view) -> {
            takeImage();
        });

        everyone = findViewById(R.id.everyoneSelection2);
        friends = findViewById(R.id.friendsSelection2);
        justYou = findViewById(R.id.justYouSelection2);

        // Visibility starts as "everyone"; the three values stored with a spot are "everyone",
        // "friends" and "you".
        everyone.setChecked(true);
        visibility = "everyone";

        // Each button unchecks the other two itself and sets visibility, keeping the checked
        // button and the stored value in step.
        everyone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                visibility = "everyone";
                friends.setChecked(false);
                justYou.setChecked(false);
            }
        });

        friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                visibility = "friends";
                everyone.setChecked(false);
                justYou.setChecked(false);
            }
        });

        justYou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                visibility = "you";
                everyone.setChecked(false);
                friends.setChecked(false);
            }
        });

        initialSpotTableLayout = findViewById(R.id.initialTableLayout);
        endSpotTableLayout = findViewById(R.id.endSpotTableLayout);

        compassReadout = findViewById(R.id.compassReadout);

        // The first three calls only attach listeners; the later ones start permission checks, map
        // loading and the Firestore and location queries.
        setCompassButtons();
        setConfirmPositionBtn();
        addSpot();
        getLocationPermission();
        getFriends();
        getUsername();
        getDeviceLocation();
        onBackPressed();
    }

    /**
     * Clears the list, then fills it asynchronously with each spot's name, keeping duplicates so
     * counts reflect how many spots share a name.
     */
    private void allSpotNames() {
        fAuth = FirebaseAuth.getInstance();
        topSpotNames.clear();

        FirebaseFirestore fStore = FirebaseFirestore.getInstance();
        fStore.collection("Spots").get().addOnSuccessListener(queryDocumentSnapshots -> {
            for (QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                Spot spot = documentSnapshot.toObject(Spot.class);
                topSpotNames.add(spot.getName());
            }
        });
    }

    /**
     * Both fine and coarse location must be granted for the location layer. Otherwise both are
     * requested, the map is set up without it, and onRequestPermissionsResult sets it up again
     * with the layer when both are granted.
     */
    public void getLocationPermission() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};

        if ((ContextCompat.checkSelfPermission(getApplicationContext(), FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            if ((ContextCompat.checkSelfPermission(getApplicationContext(), COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)) {
                mLocationPermissionGranted = true;
                // The LocationManager is only obtained when both permissions are already granted;
                // the other branches request them and load the map without the location layer.
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                initialiseMap();
            } else {
                ActivityCompat.requestPermissions(this, permissions, LOCATION_REQUEST_CODE);
                initialiseMap();
            }
        } else {
            ActivityCompat.requestPermissions(this, permissions, LOCATION_REQUEST_CODE);
            initialiseMap();
        }
    }

    /**
     * Only location requests are handled here. Camera and storage results fall through without
     * effect. Any denied permission, or an empty result array from a cancelled dialog, leaves
     * mLocationPermissionGranted false and the map without the location layer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST_CODE: {
                // Resetting first means a partial grant, where one permission is denied, leaves
                // the flag false.
                mLocationPermissionGranted = false;
                if (grantResults.length > 0) {
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            mLocationPermissionGranted = false;
                            return;
                        }
                    }
                    mLocationPermissionGranted = true;
                    initialiseMap();
                }
            }
        }
    }

    /**
     * getMapAsync calls back into onMapReady on this activity; a second call, such as after
     * permissions are granted, runs onMapReady again with the flag now set.
     */
    private void initialiseMap() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map2);
        mapFragment.getMapAsync(this);
    }

    /**
     * Runs only when MainActivity.documentId is set; since getMarkers is only called from here, no
     * existing markers load otherwise.
     */
    private void getFriends() {
        FirebaseFirestore fStore = FirebaseFirestore.getInstance();

        if (MainActivity.documentId != null) {
            CollectionReference ref = fStore.collection("Users").
                    document(MainActivity.documentId).
                    collection("Friends");

            ref.get().addOnSuccessListener(queryDocumentSnapshots -> {
                for (QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                    User friend = documentSnapshot.toObject(User.class);
                    // Entries with no username or the username "temp" are skipped.
                    if (friend.getUsername() != null && !friend.getUsername().equals("temp")) {
                        friendsList.add(friend.getUsername());
                    }
                }
                // Markers are loaded once this query completes, so friendsList is filled first.
            }).addOnCompleteListener(task -> {
                // The complete listener runs on success and on failure, so markers still load
                // after a failed friends query, just without friend colours.
                getMarkers();
            });
        }
    }

    /**
     * Scans every user document for the one whose userId matches the signed-in uid; username stays
     * null until this query returns, and addSpot and markers read it whenever they run.
     */
    private void getUsername() {
        fAuth = FirebaseAuth.getInstance();
        String id = fAuth.getUid();

        FirebaseFirestore fStore = FirebaseFirestore.getInstance();
        fStore.collection("Users").get().addOnSuccessListener(queryDocumentSnapshots -> {
            for (QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                User user = documentSnapshot.toObject(User.class);
                if (id.equals(user.getUserId())) {
                    username = user.getUsername();
                }
            }
        });
    }

    /**
     * Validates the name, builds the document ID, checks location permission, then builds and
     * saves a Spot at the camera target; on success it queues any image and restarts MainActivity.
     */
    private void addSpot() {
        addSpot.setOnClickListener(view -> {
            fAuth = FirebaseAuth.getInstance();
            FirebaseFirestore fStore = FirebaseFirestore.getInstance();

            String id = fAuth.getCurrentUser().getUid();

            // topSpotName is rebound here to the name box on the end layout, so getImageUri, which
            // reads topSpotName, also takes its title from this box afterwards.
            topSpotName = findViewById(R.id.spotNameBox);
            String name = topSpotName.getText().toString().trim();

            description = findViewById(R.id.descriptionBox);
            String desc = description.getText().toString().trim();

            DocumentReference documentReference;

            // The length check uses the untrimmed text while the stored name is trimmed; for
            // example, a 24-letter name with two trailing spaces fails at 26 characters.
            if (topSpotName.length() > 25) {
                topSpotName.setError("Name cannot exceed 25 characters.");
            } else if (TextUtils.isEmpty(topSpotName.getText().toString().trim())) {
                topSpotName.setError("Spot must have a name.");
            } else {
                // Names already used get their count appended before the username: with two spots
                // named "Pier" loaded and username "user1", the ID is "Pier2-user1"; an unused
                // name gives "Pier-user1".
                if (topSpotNames.contains(name)) {
                    int count = Collections.frequency(topSpotNames, name);
                    documentID = name + count + "-" + username;
                    documentReference =
                            fStore.collection("Spots").document(documentID);
                } else {
                    documentID = name + "-" + username;
                    documentReference =
                            fStore.collection("Spots").document(documentID);
                }

                // Rechecks permission each click; when it is missing this also requests it and
                // reloads the map before the early return below.
                getLocationPermission();
                // Without a location permission getLastLocation throws, so creation stops here as
                // it does when no location is found.
                if (!mLocationPermissionGranted) {
                    Toast.makeText(CreateSpot.this,
                            "Unable to get current location.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name is recorded before the save completes, so a later save with the same
                // name in this session counts it.
                topSpotNames.add(name);

                // The last location result itself is not read; a successful task only gates the
                // save, and the position comes from the map camera.
                client.getLastLocation().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // The camera target is the map's centre, which is where the pin sits on
                        // the initial layout.
                        LatLng position = mMap.getCameraPosition().target;
                        MarkerOptions markerOptions = new MarkerOptions().position(position).
                                title(name).
                                snippet(username);
                        Spot spot = new Spot();
                        spot.setLatitude(position.latitude);
                        spot.setLongitude(position.longitude);
                        spot.setName(name);
                        spot.setUserId(id);
                        spot.setUsername(username);

                        // getAddress returns null when geocoding finds nothing or fails, in which
                        // case an empty string is stored.
                        String address = getAddress(position.latitude, position.longitude);

                        if (address != null) {
                            spot.setLocation(address);
                        } else {
                            spot.setLocation("");
                        }

                        // The document stores the chosen URI as it is now; the rotated copy
                        // created after saving only goes into the upload queue.
                        if (filePath != null) {
                            spot.setImage(true);
                            spot.setImageUrl(filePath.toString());
                        } else {
                            spot.setImage(false);
                        }

                        if (hasBench) {
                            spot.setBench(true);
                            // benchDirection is set by the direction dialog through
                            // onSelectedData(String).
                            spot.setDirectionOfBench(benchDirection);
                        } else {
                            spot.setBench(false);
                        }

                        // An empty description is left unset on the Spot rather than stored as an
                        // empty string.
                        if (!TextUtils.isEmpty(desc)) {
                            spot.setDescription(desc);
                        }

                        spot.setVisibility(visibility);

                        // set replaces any existing document with the same ID.
                        documentReference.set(spot).addOnCompleteListener(saveTask -> {
                            if (saveTask.isSuccessful()) {
                                mMap.addMarker(markerOptions);

                                // Queues the image for MainActivity: the static lists are created
                                // on first use, and the image at imagesToUpload index i belongs to
                                // the spot named at imageNames index i.
                                if (filePath != null) {
                                    if (MainActivity.imagesToUpload == null) {
                                        MainActivity.imagesToUpload = new ArrayList<>();
                                        MainActivity.imageNames = new ArrayList<>();
                                    }

                                    try {
                                        // Decodes the full bitmap, then lets CheckImageRotation
                                        // use the image stream to produce a rotated copy; a
                                        // non-null result is saved to MediaStore and filePath
                                        // points to that copy instead.
                                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), filePath);

                                        Bitmap rotated = CheckImageRotation.rotateImage(bitmap, getApplication().getContentResolver().openInputStream(filePath));

                                        if (rotated != null) {
                                            filePath = getImageUri(getApplicationContext(), rotated);
                                        } else if (bitmap != null) {
                                            filePath = getImageUri(getApplicationContext(), bitmap);
                                        }

                                        Log.d("filepath", filePath.toString());
                                    } catch (IOException e) {
                                        // On an IOException filePath keeps its original URI, which
                                        // is still queued below.
                                        e.printStackTrace();
                                    }

                                    MainActivity.imagesToUpload.add(filePath);
                                    MainActivity.imageNames.add(documentID);
                                } else {
                                    // With no image, the shared queue is set to null and the
                                    // intent below reports imagesToUpload as false.
                                    MainActivity.imagesToUpload = null;
                                }

                                Toast.makeText(CreateSpot.this,
                                        "Spot created.",
                                        Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(CreateSpot.this, MainActivity.class);
                                // NEW_TASK together with CLEAR_TASK clears the existing task, so
                                // this activity is gone and MainActivity starts fresh with the
                                // extras below.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("spotCreated", true);
                                if (filePath != null) {
                                    intent.putExtra("imagesToUpload", true);
                                } else {
                                    intent.putExtra("imagesToUpload", false);
                                }
                                intent.putExtra("type", "spot");
                                startActivity(intent);

                            } else {
                                Toast.makeText(CreateSpot.this,
                                        "Error!" + saveTask.getException().getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Log.d("Maps", "onComplete: current location is null");
                        Toast.makeText(CreateSpot.this,
                                "Unable to get current location.",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * The checkbox mirrors its state into hasBench, and the direction button opens the dialog
     * whose answer arrives in onSelectedData(String).
     */
    private void setCompassButtons() {
        bench.setOnCheckedChangeListener((compoundButton, b) -> hasBench = b);
        getDirectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BenchDirectionDialog benchDirectionDialog = BenchDirectionDialog.newInstance();
                benchDirectionDialog.show(getSupportFragmentManager(), "benchDirection");
            }
        });
    }

    private void setConfirmPositionBtn() {
        confirmPositionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPosition(false);
            }
        });
    }

    /**
     * Switches from the initial layout to the end layout. overwrite true means the caller has
     * already placed the marker, as the photo GPS path does, so no marker is taken from the camera
     * target.
     */
    private void confirmPosition(boolean overwrite) {
        pin.animate().alpha(0f).setDuration(250);

        initialSpotTableLayout.animate().alpha(0f).setDuration(250);
        // GONE takes effect at once, so the fade started on the line before is not seen; the end
        // layout starts fully transparent and fades in after the delay.
        initialSpotTableLayout.setVisibility(View.GONE);
        endSpotTableLayout.setVisibility(View.VISIBLE);
        endSpotTableLayout.setAlpha(0f);


        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) initialSpotCard.getLayoutParams();

        // Moves the card to 0.3 vertical bias; onBackPressed sets it back to 0.0.
        layoutParams.verticalBias = 0.3f;
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            initialSpotCard.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }
        initialSpotCard.setLayoutParams(layoutParams);

        // The 250 ms delay matches the fade durations above before the end layout fades in and the
        // marker is placed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                endSpotTableLayout.animate().alpha(1f).setDuration(250);
                pin.animate().alpha(0f).setDuration(250);
                pin.setVisibility(View.GONE);

                if (!overwrite) {
                    // The previous "New Spot" marker is removed so only one stays on the map.
                    if (marker != null) {
                        marker.remove();
                    }

                    LatLng position = mMap.getCameraPosition().target;
                    MarkerOptions markerOptions = new MarkerOptions().position(position).
                            title("New Spot").
                            snippet(username);

                    marker = mMap.addMarker(markerOptions);
                    moveCamera(position);
                }
            }
        }, 250);
    }

    /**
     * client is assigned even without permission; addSpot calls getLastLocation on it, so this
     * must run first, as onCreate does.
     */
    public void getDeviceLocation() {
        client = LocationServices.getFusedLocationProviderClient(this);
        try {
            if (mLocationPermissionGranted) {
                client.getLastLocation().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // The result can be null when the device has no known last location, which
                        // shows the "retrieve" toast.
                        currentLocation = task.getResult();
                        if(currentLocation != null) {
                            // The location may come before onMapReady, so the camera moves once
                            // the map is ready.
                            mapFragment.getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                            currentLocation.getLatitude(), currentLocation.getLongitude()),
                                    DEFAULT_ZOOM)));
                        } else {
                            Toast.makeText(CreateSpot.this,
                                    "Unable to retrieve current location.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Log.d("Maps", "onComplete: current location is null");
                        Toast.makeText(CreateSpot.this,
                                "Unable to get current location.",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (SecurityException e) {
            Log.e("Maps", "getDeviceLocation: SecurityException: " + e.getMessage());
        }
    }

    /**
     * Requests the camera permission when it is denied, and the storage permission when it is not
     * granted and no rationale is due; when a rationale is due, meaning the user denied it before,
     * no storage request is made.
     */
    private void getCameraPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        if(cameraPermission == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(CreateSpot.this,
                    new String[] {Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
            mCameraPermissionGranted = true;
        }
        int storagePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
        }
    }

    private void takeImage() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String fileName = "Spot";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.TITLE, "Spot");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Image taken for a Spot in Top Spots.");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());

        // The MediaStore row is created before launching so the camera app writes the full-size
        // photo to this URI. The earlier filePath is kept so a cancelled capture can restore it.
        previousFilePath = filePath;
        filePath = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); // Content resolver will process the contentvalues

        camera.putExtra(MediaStore.EXTRA_OUTPUT, filePath);
        startActivityForResult(Intent.createChooser(camera, "Take Picture"), CAMERA_REQUEST_CODE);

    }

    /**
     * Opens a picker for any image type; the result comes back under PICK_IMAGE_REQUEST.
     */
    private void chooseImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles three cases: a picked image with a URI, a camera result that succeeded, and a
        // cancelled camera capture.
        if(requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null) {

            filePath = data.getData();

            try {
                // The EXIF metadata is read from a fresh stream of the picked URI before the
                // preview is loaded.
                Metadata metadata = ImageMetadataReader.readMetadata(this.getContentResolver().openInputStream(filePath));

                // A missing GPS directory throws a NullPointerException, handled below
                GpsDirectory gpsDirectory = metadata.getFirstDirectoryOfType(GpsDirectory.class);
                GeoLocation geoLocation = gpsDirectory.getGeoLocation();
                Log.d("locationimage", String.valueOf(geoLocation));

                // A GPS directory can exist without usable coordinates, in which case
                // getGeoLocation returns null.
                if (geoLocation != null) {
                    double lat = geoLocation.getLatitude();
                    double lng = geoLocation.getLongitude();

                    // When a marker already sits elsewhere, OverwritePositionDialog asks which
                    // position to keep and answers through onSelectedData with -1 as the
                    // variation. LatLng equality compares exact doubles, so any tiny difference
                    // counts as elsewhere.
                    if(marker != null && !marker.getPosition().equals(new LatLng(lat, lng))) {
                        FragmentManager manager = getSupportFragmentManager();
                        OverwritePositionDialog overwritePosition = OverwritePositionDialog.newInstance(-1, new LatLng(lat, lng));
                        overwritePosition.show(manager, "overwrite");
                    } else {
                        LatLng latLng = new LatLng(lat, lng);

                        MarkerOptions markerOptions = new MarkerOptions().position(latLng).
                                title("New Spot").
                                snippet(username);

                        marker = mMap.addMarker(markerOptions);
                        moveCamera(new LatLng(lat, lng));
                        // Places the marker at the photo's coordinates and switches layouts
                        // without creating a second marker.
                        confirmPosition(true);
                    }

                } else {
                    // URIs containing "mediakey" get a longer message explaining that the photo
                    // must be downloaded before its location can be read.
                    if(String.valueOf(filePath).contains("mediakey")) {
                        Snackbar.make(createSpotConstraintLayout, "For security reasons, you must download the selected photo in order to read location information.",
                                Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(createSpotConstraintLayout, "Unable to get location from image.",
                                Snackbar.LENGTH_SHORT).show();
                    }
                }

                Glide.with(context).asBitmap().load(filePath).into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // Scales to one third: a 3000x2000 bitmap gives limits 1000x666, aspect
                        // 1.5, so the result is 1000x666.
                        resource = getResizedBitmap(resource, resource.getWidth() / 3, resource.getHeight() / 3);
                        Glide.with(context).asBitmap()
                                .override(Target.SIZE_ORIGINAL)
                                .load(resource)
                                .into(imagePreview);

                        imagePreview.animate().alpha(1f).setDuration(250);
                    }
                });
            } catch (IOException e) {
                // An IOException skips the preview and only logs the error.
                Log.d("error", String.valueOf(e));
            } catch (NullPointerException e) {

                // Reached when the image has no GPS directory, or when a marker call hits a null
                // map; the preview is still loaded and the user told no location was found.
                Glide.with(context).asBitmap().load(filePath)
                        .into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        resource = getResizedBitmap(resource, resource.getWidth() / 3, resource.getHeight() / 3);
                        Glide.with(context).asBitmap()
                                .override(Target.SIZE_ORIGINAL)
                                .load(resource)
                                .into(imagePreview);

                        imagePreview.animate().alpha(1f).setDuration(250);
                    }
                });

                if(String.valueOf(filePath).contains("mediakey")) {
                    Snackbar.make(createSpotConstraintLayout, "For security reasons, you must download the selected photo in order to read location information.",
                            Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(createSpotConstraintLayout, "Unable to get location from image.",
                            Snackbar.LENGTH_SHORT).show();
                }
            } catch (ImageProcessingException e ) {
                // An unreadable image format skips both the preview and the location lookup.
                e.printStackTrace();
            }

        } else if (requestCode == CAMERA_REQUEST_CODE) {
            // filePath already holds the MediaStore URI that takeImage gave the camera app.
            if (resultCode == RESULT_OK) {
                Glide.with(context).asBitmap()
                        .load(filePath).into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        resource = getResizedBitmap(resource, resource.getWidth() / 3, resource.getHeight() / 3);
                        Glide.with(context).asBitmap()
                                .override(Target.SIZE_ORIGINAL)
                                .load(resource)
                                .into(imagePreview);

                        imagePreview.animate().alpha(1f).setDuration(250);
                    }
                });
            } else {
                // A cancelled capture leaves the empty MediaStore row that takeImage inserted, so
                // it is deleted here and the earlier picture, if any, is kept.
                getContentResolver().delete(filePath, null, null);
                filePath = previousFilePath;
            }
        }
    }

    /**
     * Saves the bitmap as a new MediaStore image titled with the current name box text and returns
     * its URI for the upload queue.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(),
                inImage, topSpotName.getText().toString().trim(), "Image a Top Spot.");
        return(Uri.parse(path));
    }

    /**
     * Fits the image to the given limits keeping its aspect ratio: landscape is bound by width,
     * anything else by height. A 2000x3000 portrait with limits 666x1000 has aspect 0.667, giving
     * height 1000 and width 666.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxWidth, int maxHeight) {
        int width = image.getWidth();
        int height = image.getHeight();

        float aspectRatio = width / (float) height;

        if (aspectRatio > 1) {
            width = maxWidth;
            height = (int) (maxWidth / aspectRatio);
        } else {
            height = maxHeight;
            width = (int) (height * aspectRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Animates to the coordinates at DEFAULT_ZOOM; mMap must already be set by onMapReady.
     */
    private void moveCamera(LatLng coordinates) {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinates, DEFAULT_ZOOM));
    }

    /**
     * Returns only when neither fine nor coarse location is granted; one of them is enough to
     * continue.
     */
    private void getMarkers() {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        client = LocationServices.getFusedLocationProviderClient(this);
        // The location itself is not read; a successful task only gates the Spots query.
        client.getLastLocation().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                fAuth = FirebaseAuth.getInstance();

                FirebaseFirestore fStore = FirebaseFirestore.getInstance();


                fStore.collection("Spots").get().addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                        Spot spot = documentSnapshot.toObject(Spot.class);
                        double lat = spot.getLatitude();
                        double lng = spot.getLongitude();
                        String name = spot.getName();
                        // Names are appended here too, so the counts used by addSpot include
                        // entries from both allSpotNames and this loop.
                        topSpotNames.add(name);
                        String spotUsername = spot.getUsername();

                        MarkerOptions markerOptions;
                        // Markers are skipped while mMap is still null, before onMapReady has run.
                        if (mMap != null) {
                            // The friend colour is checked first, so a spot whose username is both
                            // in friendsList and equal to MainActivity.username gets the friend
                            // colour.
                            if(friendsList.contains(spotUsername)) {
                                Log.d("friends list, username", friendsList + "  " + spotUsername );
                                markerOptions = new MarkerOptions().position(new LatLng(lat, lng))
                                        .title(name)
                                        .snippet(spotUsername)
                                        .icon(BitmapDescriptorFactory.defaultMarker(MainActivity.friendColour));
                            } else if (MainActivity.username != null && MainActivity.username.equals(spotUsername)) {
                                markerOptions = new MarkerOptions().position(new LatLng(lat, lng))
                                        .title(name)
                                        .snippet(spotUsername)
                                        .icon(BitmapDescriptorFactory.defaultMarker(MainActivity.yourColour));
                            } else {
                                markerOptions = new MarkerOptions().position(new LatLng(lat, lng))
                                        .title(name)
                                        .snippet(spotUsername);
                            }
                            mMap.addMarker(markerOptions);
                        }
                    }

                });

            } else {
                Log.d("Maps", "onComplete: current markers is null");
                Toast.makeText(getApplicationContext(),
                        "Unable to get markers.",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reverse-geocodes one result into lines joined by newlines: address line, country name,
     * country code, admin area, postal code, then a comma and the sub-admin area. Missing parts
     * become the text "null" through string concatenation; returns null when nothing is found or
     * an IOException occurs.
     */
    public String getAddress(double lat, double lng) {
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

        String address = null;
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address firstAddress = addresses.get(0);
                address = firstAddress.getAddressLine(0);
                address += ("\n" + firstAddress.getCountryName());
                address += ("\n" + firstAddress.getCountryCode());
                address += ("\n" + firstAddress.getAdminArea());
                address += ("\n" + firstAddress.getPostalCode());
                address += ("\n," + firstAddress.getSubAdminArea());

                Log.v("IGA", "County: " + firstAddress.getSubAdminArea());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return address;
    }

    /**
     * mMap is reassigned on every callback; the location layer and click listener are only set
     * when the flag is true, and the permission recheck is what setMyLocationEnabled requires.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if(mLocationPermissionGranted) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            googleMap.setMyLocationEnabled(true);

            // Tapping the map recentres on the existing marker rather than moving it.
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if(marker != null) {
                        moveCamera(marker.getPosition());
                    }
                }
            });
        }
    }

    /**
     * "image" keeps the photo's position: the marker moves there, the map is cleared and the
     * marker re-added, then the layout switches without a new marker. Any other value calls
     * confirmPosition(false), which places the marker at the camera target instead. variation is
     * not read.
     */
    @Override
    public void onSelectedData(String position, int variation, LatLng geoLocation) {
        selectedFromDialog = position;
        if (position.equals("image")) {
            marker.setPosition(geoLocation);
            moveCamera(geoLocation);

            // clear removes every marker, including those added by getMarkers, so only the
            // re-added new marker remains.
            mMap.clear();
            marker = mMap.addMarker(new MarkerOptions().
                    position(marker.getPosition()).
                    title(marker.getTitle()).
                    snippet(username));

            confirmPosition(true);
        } else{
            confirmPosition(false);
        }
    }

    /**
     * While the end layout is showing, back reverses confirmPosition: bias 0.0, initial table and
     * pin visible again; the marker stays on the map. Otherwise default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if(endSpotTableLayout.getVisibility() == View.VISIBLE) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) initialSpotCard.getLayoutParams();
            layoutParams.verticalBias = 0.0f;
            initialSpotCard.setLayoutParams(layoutParams);
            endSpotTableLayout.animate().alpha(0.0f).setDuration(250);
            endSpotTableLayout.setVisibility(View.GONE);
            initialSpotTableLayout.setVisibility(View.VISIBLE);
            initialSpotTableLayout.animate().alpha(1.0f).setDuration(250);
            pin.setVisibility(View.VISIBLE);
            pin.animate().alpha(1.0f).setDuration(250);

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called by the bench direction dialog: the readout fades in with the direction, which is
     * stored for saving, and ticking the checkbox sets hasBench through its listener.
     */
    @Override
    public void onSelectedData(String direction) {
        compassReadout.setAlpha(0f);
        compassReadout.setText(direction);
        benchDirection = direction;
        compassReadout.animate().alpha(1f).setDuration(250);
        bench.setChecked(true);
    }
}
