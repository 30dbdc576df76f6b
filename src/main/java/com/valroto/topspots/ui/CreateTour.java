/*
 * Builds a walking tour on a map. Each map click adds a numbered checkpoint marker. Each added
 * checkpoint or circuit toggle makes calculateDirections fetch the legs on a worker thread, after
 * which drawRoute redraws the line and the total time. Markers, names and pictures live in static
 * lists shared with TourFragment and CheckpointsAdapter, so onCreate empties them for a new tour
 * and keeps them for an edit. saveTour writes the document first, and only after that succeeds
 * does uploadImages queue the pictures in MainActivity's static fields and restart MainActivity.
 */
package com.valroto.topspots.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valroto.topspots.R;
import com.valroto.topspots.adapters.CheckpointsAdapter;
import com.valroto.topspots.models.Checkpoint;
import com.valroto.topspots.models.FLatLng;
import com.valroto.topspots.models.Tour;
import com.valroto.topspots.services.VisibilitySelection;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.internal.PolylineEncoding;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.Duration;
import com.google.maps.model.TravelMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a tour, or edits one when started by TourFragment with the extra edit=true. Map clicks
 * add checkpoints; the walking time of each leg (and back to the start for a circuit) comes from
 * the Directions API. Saving writes Tours/<tour name> and hands the checkpoint pictures to
 * HomeFragment's upload through MainActivity.
 */
public class CreateTour extends AppCompatActivity implements OnMapReadyCallback, VisibilitySelection {
    // Filled by TourFragment before an edit: the tour's markers, names and stored pictures
    public static List<Marker> checkpointMarkers = new ArrayList<>();
    /**
     * Names typed in the cards, one per marker by position; saveTour falls back to "Checkpoint n"
     * where an entry is blank.
     */
    public static List<String> checkpointNamesText = new ArrayList<>();
    /**
     * Pictures already stored for the tour being edited; uploadImages skips any entry of images
     * equal to the one at the same position here.
     */
    public static List<Uri> filePaths = new ArrayList<>();
    // One picture per checkpoint position (null where there is none); CheckpointsAdapter writes
    // the camera's URI here before it starts the camera.
    public static List<Uri> images = new ArrayList<>();
    // The card whose gallery button was tapped; CheckpointsAdapter sets it before it starts the picker.
    public static int pickPosition;
    // Cleared by TourFragment before an edit
    public static List<Uri> checkpointImages = new ArrayList<>();
    /**
     * In this file it is only cleared, together with the other lists, when a new tour starts.
     */
    public static List<String> checkpointNames = new ArrayList<>();

    /**
     * Both codes are matched in onActivityResult; CAMERA_REQUEST_CODE also tags the permission
     * request in getCameraPermissions.
     */
    private static final int PICK_IMAGE_REQUEST = 71, CAMERA_REQUEST_CODE = 1337;
    private static final float DEFAULT_ZOOM = 15f;

    private EditText tourNameBox, descriptionBox;
    private CheckBox circuitBox;
    private Button visibilityBtn, saveBtn;
    private TextView totalDurationText;
    private RecyclerView checkpointsRv;
    private CheckpointsAdapter checkpointsAdapter;

    private GoogleMap mMap;
    private GeoApiContext mGeoApiContext;
    /**
     * One entry per leg, in leg order. It is handed to CheckpointsAdapter and later cleared and
     * refilled in place rather than replaced, so the list object stays the same.
     */
    private final List<Duration> durations = new ArrayList<>();
    /**
     * The decoded points of all legs, appended in leg order; they are drawn as one line and saved
     * with the tour.
     */
    private final List<FLatLng> polylines = new ArrayList<>();
    /**
     * The lines now on the map, kept so drawRoute can remove them before drawing again.
     */
    private final List<Polyline> routeLines = new ArrayList<>();
    /**
     * False after a failed lookup; saveTour then stores null polylines.
     */
    private boolean routeFound = true;
    // Only the newest directions request may update the screen
    private int routeRequest = 0;

    private boolean edit;
    /**
     * Replaced by the stored value on an edit, or by the user's choice through onSelectedData.
     */
    private String visibility = "everyone";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_tour);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        tourNameBox = findViewById(R.id.tourNameBox);
        descriptionBox = findViewById(R.id.tourDescriptionBox);
        circuitBox = findViewById(R.id.circuitBox);
        visibilityBtn = findViewById(R.id.tourVisibilityBtn);
        saveBtn = findViewById(R.id.saveTourBtn);
        totalDurationText = findViewById(R.id.tourTotalDuration);
        checkpointsRv = findViewById(R.id.checkpointsRv);

        // The key and base URL come from system properties when set, otherwise from the fallback
        // values given here.
        mGeoApiContext = new GeoApiContext.Builder()
                .apiKey(System.getProperty("directions.apiKey", "YOUR_MAPS_API_KEY"))
                .baseUrlOverride(System.getProperty("directions.baseUrl", "https://maps.googleapis.com"))
                .build();

        Bundle extras = getIntent().getExtras();
        // Edit mode needs both an extras bundle and edit=true in it.
        edit = extras != null && extras.getBoolean("edit");

        if (edit) {
            tourNameBox.setText(extras.getString("name"));
            // The name is the document id, so an edit keeps it and saves over the same document
            tourNameBox.setEnabled(false);
            if (extras.getString("description") != null) {
                descriptionBox.setText(extras.getString("description"));
            }
            circuitBox.setChecked(extras.getBoolean("circuit"));

            // images is static and may still hold pictures from an earlier run of this screen, so
            // it is filled from filePaths only when empty.
            if (images.isEmpty()) {
                images.addAll(filePaths);
            }
            getStoredVisibility(extras.getString("name"));
        } else {
            // The static lists outlive this activity, so a new tour must not inherit markers,
            // names or pictures from an earlier one.
            checkpointMarkers.clear();
            checkpointNamesText.clear();
            filePaths.clear();
            images.clear();
            checkpointImages.clear();
            checkpointNames.clear();
        }
        // CheckpointsAdapter sets names by position, so there is one entry per marker
        while (checkpointNamesText.size() < checkpointMarkers.size()) {
            // Missing names are taken from the marker titles. For example, with three markers and
            // one name, the titles of markers two and three are appended.
            String title = checkpointMarkers.get(checkpointNamesText.size()).getTitle();
            checkpointNamesText.add(title != null ? title : "");
        }

        checkpointsRv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the same list objects that later steps change in place before calling
        // notifyDataSetChanged.
        checkpointsAdapter = new CheckpointsAdapter(this, checkpointMarkers, durations, images, checkpointNamesText);
        checkpointsRv.setAdapter(checkpointsAdapter);

        showVisibility();
        visibilityBtn.setOnClickListener(view -> {
            VisibilityDialog dialog = VisibilityDialog.newInstance("Tour", visibility);
            dialog.show(getSupportFragmentManager(), "visibility");
        });

        // Toggling the circuit adds or drops the closing leg, so the route is fetched again.
        circuitBox.setOnCheckedChangeListener((compoundButton, b) -> calculateDirections());

        saveBtn.setOnClickListener(view -> saveTour());

        getCameraPermissions();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.tourMap);
        // onMapReady runs later. Until then drawRoute updates only the total text, because mMap is
        // still null.
        mapFragment.getMapAsync(this);

        calculateDirections();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // An edit brings TourFragment's markers; they are drawn again on this map
        for (int i = 0; i < checkpointMarkers.size(); i++) {
            // Markers brought by TourFragment belong to another map. Each one is added here again
            // and replaces the old entry, so later steps read markers on this map.
            Marker old = checkpointMarkers.get(i);
            Marker marker = mMap.addMarker(new MarkerOptions().position(old.getPosition())
                    .title(old.getTitle()).snippet(old.getSnippet()));
            checkpointMarkers.set(i, marker);
        }
        // Draws any route that arrived before the map was ready.
        drawRoute();

        if (checkpointMarkers.size() > 0) {
            // The camera goes to the first checkpoint; with no checkpoints it tries the device
            // location instead.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(checkpointMarkers.get(0).getPosition(), DEFAULT_ZOOM));
        } else {
            getDeviceLocation();
        }

        mMap.setOnMapClickListener(this::addCheckpoint);
    }

    private void getDeviceLocation() {
        // Without either location permission it returns silently; no permission is requested here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
            client.getLastLocation().addOnSuccessListener(location -> {
                // Skips the move if a checkpoint was added while the location was pending, so the
                // camera does not jump away from it.
                if (location != null && mMap != null && checkpointMarkers.isEmpty()) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), DEFAULT_ZOOM));
                }
            });
        } catch (SecurityException e) {
            Log.e("Maps", "getDeviceLocation: SecurityException: " + e.getMessage());
        }
    }

    private void getCameraPermissions() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
    }

    private void addCheckpoint(LatLng latLng) {
        // The number is one past the current count, e.g. a third click gives "Checkpoint 3"; the
        // snippet records the current username.
        int number = checkpointMarkers.size() + 1;
        Marker marker = mMap.addMarker(new MarkerOptions().position(latLng)
                .title(String.format("%s %s", "Checkpoint", number))
                .snippet(MainActivity.username));
        checkpointMarkers.add(marker);
        // An empty name keeps checkpointNamesText aligned with the markers by position.
        checkpointNamesText.add("");
        checkpointsAdapter.notifyDataSetChanged();
        calculateDirections();
    }

    /**
     * Asks for a walking route for every leg in turn on a background thread; for a circuit the
     * last leg goes back to the first checkpoint. The result replaces durations and polylines on
     * the UI thread unless a newer request has started meanwhile.
     */
    private void calculateDirections() {
        // Each call bumps the counter, and a result is applied only if its number is still
        // current. After two quick clicks, only the second request's route is shown.
        final int request = ++routeRequest;
        // Positions are copied on the UI thread, so the worker thread neither touches Marker
        // objects nor sees checkpoints added later.
        final List<LatLng> positions = new ArrayList<>();
        for (Marker marker : checkpointMarkers) {
            positions.add(marker.getPosition());
        }
        final boolean circuit = circuitBox.isChecked();

        // With fewer than two checkpoints there are no legs. Since the counter was already bumped,
        // any request still running is ignored too.
        if (positions.size() < 2) {
            routeFound = true;
            durations.clear();
            polylines.clear();
            drawRoute();
            checkpointsAdapter.notifyDataSetChanged();
            return;
        }

        // For example, four checkpoints give three legs, or four as a circuit, where (i + 1) % 4
        // makes the last leg run from the fourth back to the first.
        final int legs = circuit ? positions.size() : positions.size() - 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Duration> legDurations = new ArrayList<>();
                final List<FLatLng> route = new ArrayList<>();
                boolean found = true;
                try {
                    for (int i = 0; i < legs; i++) {
                        LatLng from = positions.get(i);
                        LatLng to = positions.get((i + 1) % positions.size());
                        DirectionsResult result = DirectionsApi.newRequest(mGeoApiContext)
                                .alternatives(false)
                                .mode(TravelMode.WALKING)
                                .origin(new com.google.maps.model.LatLng(from.latitude, from.longitude))
                                .destination(new com.google.maps.model.LatLng(to.latitude, to.longitude))
                                .await();
                        // A leg without a route ends the loop, and the whole result counts as not
                        // found.
                        if (result.routes == null || result.routes.length == 0
                                || result.routes[0].legs == null || result.routes[0].legs.length == 0) {
                            found = false;
                            break;
                        }
                        DirectionsRoute directionsRoute = result.routes[0];
                        // With no waypoints each request yields one leg, so the first leg of the
                        // first route is the whole hop.
                        legDurations.add(directionsRoute.legs[0].duration);
                        for (com.google.maps.model.LatLng latLng : PolylineEncoding.decode(directionsRoute.overviewPolyline.getEncodedPath())) {
                            route.add(new FLatLng(latLng.lat, latLng.lng));
                        }
                    }
                } catch (Exception e) {
                    Log.d("directionserror", String.valueOf(e.getMessage()));
                    // Any failure, such as a network or API error, is logged and handled like a
                    // missing route.
                    found = false;
                }

                final boolean routeOk = found;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A stale request, or one finishing after the activity is closing, changes
                        // nothing on screen.
                        if (request != routeRequest || isFinishing()) {
                            return;
                        }
                        routeFound = routeOk;
                        // Cleared even on failure, so a failed lookup leaves no route line and no
                        // leg times.
                        durations.clear();
                        polylines.clear();
                        if (routeOk) {
                            durations.addAll(legDurations);
                            polylines.addAll(route);
                        } else {
                            Toast.makeText(CreateTour.this, "Unable to get walking directions.", Toast.LENGTH_SHORT).show();
                        }
                        drawRoute();
                        checkpointsAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private void drawRoute() {
        String total = getTotalDuration();
        // With no legs the text is empty rather than a zero time.
        totalDurationText.setText(total != null ? String.format("%s %s", "Total walking time:", total) : "");

        if (mMap == null) {
            return;
        }
        // Old lines are removed first; otherwise each redraw would stack another line on the map.
        for (Polyline line : routeLines) {
            line.remove();
        }
        routeLines.clear();
        if (polylines.size() > 0) {
            List<LatLng> latLngs = new ArrayList<>();
            for (FLatLng latLng : polylines) {
                latLngs.add(new LatLng(latLng.lat, latLng.lng));
            }
            Polyline polyline = mMap.addPolyline(new PolylineOptions().addAll(latLngs));
            polyline.setColor(getColor(R.color.red));
            routeLines.add(polyline);
        }
    }

    /**
     * The sum of the legs in the API's own style, e.g. "1 hour 5 mins"; null without legs.
     */
    private String getTotalDuration() {
        if (durations.isEmpty()) {
            return null;
        }
        // Null leg durations add nothing to the sum.
        long seconds = 0;
        for (Duration duration : durations) {
            if (duration != null) seconds += duration.inSeconds;
        }
        // For example, 3900 s gives 1 hour and 300 s, hence "1 hour 5 mins". 7170 s leaves 3570 s,
        // which rounds to 60 minutes and is carried, hence "2 hours".
        long hours = seconds / 3600;
        long mins = Math.round((seconds % 3600) / 60.0);
        if (mins == 60) {
            hours++;
            mins = 0;
        }
        String text = "";
        if (hours > 0) {
            text = hours + (hours == 1 ? " hour" : " hours");
        }
        // Minutes are shown when nonzero or when there are no hours, so 20 s gives "0 mins".
        if (mins > 0 || hours == 0) {
            text += (text.isEmpty() ? "" : " ") + mins + (mins == 1 ? " min" : " mins");
        }
        return text;
    }

    private void showVisibility() {
        visibilityBtn.setText(String.format("%s %s", "Visibility:", visibility));
    }

    /**
     * An edit keeps the tour's stored visibility, which TourFragment does not pass on.
     */
    private void getStoredVisibility(String tourName) {
        if (tourName == null) {
            return;
        }
        FirebaseFirestore.getInstance().collection("Tours").document(tourName).get()
                .addOnSuccessListener(documentSnapshot -> {
                    // The stored value replaces the default only when the document exists and has
                    // a visibility.
                    Tour tour = documentSnapshot.toObject(Tour.class);
                    if (tour != null && tour.getVisibility() != null) {
                        visibility = tour.getVisibility();
                        showVisibility();
                    }
                });
    }

    @Override
    public void onSelectedData(String data) {
        visibility = data;
        showVisibility();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera result carries nothing to read here; the picture's URI is already at the
        // card's position in images.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
            // CheckpointsAdapter put the camera's URI at the card's position before it started
            checkpointsAdapter.notifyDataSetChanged();
        } else if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            Uri picked = data.getData();
            try {
                // HomeFragment uploads it after this activity has gone
                getContentResolver().takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.d("error", String.valueOf(e));
            }
            // pickPosition was set by CheckpointsAdapter when the card's gallery button was
            // tapped.
            setImage(pickPosition, picked);
        }
    }

    private void setImage(int position, Uri uri) {
        // Pads with nulls so set() can reach the position. For example, with size 1 and position
        // 3, three nulls are added, then index 3 is set.
        while (images.size() <= position) {
            images.add(null);
        }
        images.set(position, uri);
        checkpointsAdapter.notifyDataSetChanged();
    }

    private void saveTour() {
        final String tourName = tourNameBox.getText().toString().trim();
        final String desc = descriptionBox.getText().toString().trim();

        // The name is the document id, so it cannot be empty.
        if (TextUtils.isEmpty(tourName)) {
            tourNameBox.setError("Tour must have a name.");
            Toast.makeText(this, "Tour must have a name.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Fewer than two checkpoints would give no leg to walk.
        if (checkpointMarkers.size() < 2) {
            Toast.makeText(this, "A tour needs at least two checkpoints.", Toast.LENGTH_SHORT).show();
            return;
        }

        List<Checkpoint> checkpoints = new ArrayList<>();
        for (int i = 0; i < checkpointMarkers.size(); i++) {
            Marker marker = checkpointMarkers.get(i);
            // A blank name falls back to the marker's number, e.g. an empty second card saves as
            // "Checkpoint 2".
            String title = i < checkpointNamesText.size() ? checkpointNamesText.get(i) : null;
            if (title == null || title.trim().isEmpty()) {
                title = String.format("%s %s", "Checkpoint", i + 1);
            }
            Checkpoint checkpoint = new Checkpoint();
            checkpoint.setLatitude(marker.getPosition().latitude);
            checkpoint.setLongitude(marker.getPosition().longitude);
            checkpoint.setTitle(title.trim());
            // The snippet is the username recorded when the marker was added.
            checkpoint.setSnippet(marker.getSnippet());
            checkpoints.add(checkpoint);
        }

        final Tour tour = new Tour();
        tour.setTourName(tourName);
        if (!TextUtils.isEmpty(desc)) {
            tour.setDescription(desc);
        }
        tour.setCheckpoints(checkpoints);
        // Without a route TourFragment asks the Directions API itself (it does so for null only)
        tour.setPolylines(routeFound && polylines.size() > 0 ? new ArrayList<>(polylines) : null);
        tour.setUsername(MainActivity.username);
        tour.setUserId(FirebaseAuth.getInstance().getUid());
        tour.setCircuit(circuitBox.isChecked());
        tour.setVisibility(visibility);
        // Null when there are no legs.
        tour.setTotalDuration(getTotalDuration());

        // Blocks a second save while the write runs; only a failure turns the button back on.
        saveBtn.setEnabled(false);
        // An edit keeps the name, so it saves over the same document
        FirebaseFirestore.getInstance().collection("Tours").document(tourName).set(tour).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Pictures are queued only after the document is written, so a failed save uploads
                // nothing.
                uploadImages(tourName);
            } else {
                saveBtn.setEnabled(true);
                Toast.makeText(CreateTour.this, "Error! " + (task.getException() != null ? task.getException().getMessage() : ""),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Queues one entry per checkpoint (null where nothing is new) for HomeFragment, which uploads
     * entry i to Images/Tours/<tour name>/Checkpoint i+1, then restarts MainActivity.
     */
    private void uploadImages(String tourName) {
        List<Uri> toUpload = new ArrayList<>();
        for (int i = 0; i < checkpointMarkers.size(); i++) {
            // Positions past the end of images count as having no picture.
            Uri uri = i < images.size() ? images.get(i) : null;
            // Pictures TourFragment passed in are stored already
            if (uri != null && i < filePaths.size() && uri.equals(filePaths.get(i))) {
                uri = null;
            }
            toUpload.add(uri);
        }
        // HomeFragment finishes the upload on the last entry, so that one must be a picture
        while (!toUpload.isEmpty() && toUpload.get(toUpload.size() - 1) == null) {
            // For example, [a, null, null] becomes [a], and a list of only nulls becomes empty,
            // which sets the imagesToUpload extra to false.
            toUpload.remove(toUpload.size() - 1);
        }

        // MainActivity gets its own copy, so it is unaffected by later changes to this activity's
        // list.
        MainActivity.imagesToUpload = new ArrayList<>(toUpload);
        MainActivity.imageNames = new ArrayList<>();
        // A single name, the tour's, which serves as the folder for all queued pictures.
        MainActivity.imageNames.add(tourName);

        Toast.makeText(CreateTour.this, edit ? "Tour saved." : "Tour created.", Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(CreateTour.this, MainActivity.class);
        // Clearing the task leaves a fresh MainActivity with this screen and the old back stack
        // gone.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("spotCreated", true);
        intent.putExtra("imagesToUpload", !toUpload.isEmpty());
        intent.putExtra("type", "tour");
        startActivity(intent);
    }
}
