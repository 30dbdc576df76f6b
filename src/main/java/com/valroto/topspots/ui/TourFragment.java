/*
 * Shows a single tour. The tour's fields come from the fragment arguments and fill the header
 * views. Once the map is ready, the code reads the Tours collection from Firestore, finds the tour
 * by name, puts a marker on each checkpoint and draws the route, either from stored points or from
 * walking-directions requests. It then lists the checkpoints and the ratings. The tour's owner
 * gets edit and delete buttons, while other users get the review container. Moving between screens
 * uses show, hide, add and remove transactions on fragments found by tag, together with
 * MainActivity's static previousFragment and selectedMenuItem.
 */
package com.valroto.topspots.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valroto.topspots.R;
import com.valroto.topspots.adapters.RatingAdapter;
import com.valroto.topspots.adapters.TourCheckpointsAdapter;
import com.valroto.topspots.models.Checkpoint;
import com.valroto.topspots.models.FLatLng;
import com.valroto.topspots.models.Rating;
import com.valroto.topspots.models.Tour;
import com.valroto.topspots.services.OnBackPressed;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageReference;
import com.google.maps.DirectionsApi;
import com.google.maps.DirectionsApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.internal.PolylineEncoding;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.TravelMode;

import java.util.ArrayList;
import java.util.List;

public class TourFragment extends Fragment implements OnMapReadyCallback, OnBackPressed {

    /**
     * View references, all assigned in onViewCreated; none may be touched before that runs.
     */
    private TextView mUsername,totalDuration,mTimestamp,mTourName,mTourDescription,noOfCheckpoints,noOfRatings;
    private CheckBox mIsCircuit;
    /**
     * Name of the tour; it also serves as the Firestore document id and the Storage folder name in
     * the fetch, rating and delete calls.
     */
    String tourName;
    private String description,username,timestamp,duration;
    private boolean isCircuit;
    private MapView mapView;
    private GoogleMap mMap;
    private GeoApiContext mGeoApiContext;
    private TourCheckpointsAdapter tourCheckpointsAdapter;
    private RatingAdapter ratingAdapter;
    /**
     * The current user's own rating, found by getRatings and handed to the review dialog so it can
     * open with that value; stays 0 when the user has not rated.
     */
    private float existingRating = 0;
    FragmentActivity mContext;
    /**
     * Markers added for the current tour in checkpoint order; getMarkers rebuilds this list on
     * each load, and the edit button copies it into CreateTour.
     */
    private List<Marker> markerList = new ArrayList<>();
    /**
     * Route points saved with the tour; null or empty means the route must be built from
     * Directions requests instead.
     */
    private List<FLatLng> polylines = new ArrayList<>();
    private ImageButton editButton,deleteButton;
    private RatingBar avgRatingBar;
    private List<Checkpoint> checkpointList = new ArrayList<>();
    /**
     * Holds at most one Tour, the match found in getMarkers; RatingAdapter receives it.
     */
    private ArrayList<Object> toursList = new ArrayList<>();
    private RecyclerView recyclerView,ratingsRv;
    private LinearLayout reviewContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static and public, so every instance of this fragment shares these lists; the edit button
     * copies them into CreateTour's lists.
     */
    public static List<Uri> checkpointImages = new ArrayList<>();
    public static List<String> checkpointNames = new ArrayList<>();
    /**
     * Snapshot of the activity's fragments, taken in onCreateView; the username click hides each
     * of them except UserFragment instances, so fragments added later are not included.
     */
    private static List<Fragment> fragments = new ArrayList<>();
    private NestedScrollView scrollView;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Reads the arguments early so the fields are already set when onViewCreated fills the
        // views.
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle!=null){
            tourName=bundle.getString("name");
            description=bundle.getString("description");
            username=bundle.getString("username");
            isCircuit=bundle.getBoolean("circuit");
            duration = bundle.getString("duration");
            timestamp=bundle.getString("timestamp");
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Lists the fragments at the moment the view is created, for later use by the username
        // click handler.
        fragments = mContext.getSupportFragmentManager().getFragments();
        return inflater.inflate(R.layout.fragment_tour,container,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the arguments again on each resume. Because onResume runs after onViewCreated, the
        // new values reach only later callbacks, such as the click handlers and the next refresh,
        // not the text already shown.
        Bundle bundle = this.getArguments();

        if(bundle==null){
            // With no arguments there is no tour to show, so the app goes back to the main screen.
            startActivity(new Intent(mContext,MainActivity.class));
        }
        else{
            tourName=bundle.getString("name");
            description=bundle.getString("description");
            username=bundle.getString("username");
            isCircuit=bundle.getBoolean("circuit");
            duration = bundle.getString("duration");
            timestamp=bundle.getString("timestamp");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        mTourName = view.findViewById(R.id.tourNameText);
        mTourDescription = view.findViewById(R.id.tourDescription);
        mUsername = view.findViewById(R.id.tourUsername);
        mIsCircuit = view.findViewById(R.id.isCircuit);
        mTimestamp = view.findViewById(R.id.timestampOfTour);
        noOfCheckpoints = view.findViewById(R.id.noOfCheckpoints);
        totalDuration = view.findViewById(R.id.totalDuration);
        recyclerView = view.findViewById(R.id.tourCheckpointsRv);
        mapView = view.findViewById(R.id.lite_map);
        swipeRefreshLayout = view.findViewById(R.id.swipeToRefresh);
        editButton = view.findViewById(R.id.editButton);
        deleteButton = view.findViewById(R.id.deleteButton);
        avgRatingBar = view.findViewById(R.id.avgRating);
        noOfRatings = view.findViewById(R.id.noOfRatings);
        ratingsRv = view.findViewById(R.id.ratingsRv);
        reviewContainer = view.findViewById(R.id.reviewContainer);
        scrollView = view.findViewById(R.id.nestedScrollView3);

        // onViewCreated needs the fields set in onCreate; tourName and username must be non-null,
        // since username.equals is called further down.
        mTourName.setText(tourName);



        // An empty description leaves the view at its layout visibility; only a null description
        // hides it.
        if(description != null){
            if(!description.equals("")){
                mTourDescription.setVisibility(View.VISIBLE);
                mTourDescription.setText(description);
            }
        }
        else{
            mTourDescription.setVisibility(View.GONE);
        }



        totalDuration.setText(String.format("%s %s","Duration:",duration));
        mUsername.setText(username);
        mUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the author's profile. previousFragment is set to "tour" so that the back
                // handling can return to this tour.
                UserFragment userFragment = new UserFragment();
                Bundle bundle = new Bundle();
                bundle.putString("username",username);
                MainActivity.previousFragment = "tour";
                userFragment.setArguments(bundle);
                // Reuses an existing "user" fragment by showing it; otherwise it adds a new one
                // under that tag. Each action is committed as its own transaction.
                if(mContext.getSupportFragmentManager().findFragmentByTag("user")!=null){
                    mContext.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(mContext.getSupportFragmentManager().findFragmentByTag("tour")).commit();
                    mContext.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(mContext.getSupportFragmentManager().findFragmentByTag("user")).commit();
                }
                else{
                    mContext.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(mContext.getSupportFragmentManager().findFragmentByTag("tour")).commit();
                    mContext.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.fragment_container,userFragment,"user").commit();
                }

                // After the switch, every fragment from the earlier snapshot that is not a
                // UserFragment is hidden, so only the profile stays visible.
                for (Fragment fragment:
                        fragments) {

                    if(fragment instanceof UserFragment){

                    }
                    else{
                        mContext.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(fragment).commit();
                    }

                }
            }
        });
        if(timestamp != null){
            // The timestamp needs at least ten characters. The date is its first ten and the time
            // its last four; a 24-character string, for example, yields characters 0 to 9 and 20
            // to 23.
            String date = timestamp.substring(0,10);
            String time = timestamp.substring(timestamp.length()-4);
            mTimestamp.setText(String.format("%s %s",date,time));
        }

        mIsCircuit.setChecked(isCircuit);

        if (mapView != null) {
            // A MapView inside a fragment must be given its onCreate and onResume calls by hand
            // before getMapAsync will deliver a map.
            mapView.onCreate(null);
            mapView.onResume();
            // onMapReady loads the tour once the map is there to take its markers.
            mapView.getMapAsync(this);
        }

        // The owner of the tour cannot review it, but gets the edit and delete controls; every
        // other user gets the review container.
        if(username.equals(MainActivity.username)){
            reviewContainer.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empties CreateTour's static lists before refilling them, so data from an
                    // earlier tour cannot mix in. The markers, names and image URIs are then
                    // copied in for the editor to prefill.
                    CreateTour.filePaths.clear();
                    CreateTour.checkpointMarkers.clear();
                    CreateTour.checkpointImages.clear();
                    CreateTour.checkpointNames.clear();
                    CreateTour.checkpointNamesText.clear();
                    CreateTour.images.clear();
                    CreateTour.checkpointMarkers.addAll(markerList);
                    CreateTour.checkpointNamesText.addAll(checkpointNames);
                    CreateTour.filePaths.addAll(checkpointImages);
                    Intent intent = new Intent(mContext, CreateTour.class);
                    Bundle bundle = new Bundle();
                    intent.putExtra("name",tourName);
                    // The description extra is left out when it is null. Only "edit" set to true
                    // tells CreateTour to edit rather than create.
                    if(description!=null){
                        intent.putExtra("description",description);
                    }
                    intent.putExtra("edit",true);
                    intent.putExtra("circuit",isCircuit);
                    intent.putExtras(bundle);


                    startActivity(intent);
                }
            });
            deleteButton.setVisibility(View.VISIBLE);
            // Handles both dialog buttons. Only the positive one does anything; the negative one
            // just closes the dialog.
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // The Firestore document is deleted first. If that fails, a toast is shown
                        // and the images are left alone.
                        FirebaseFirestore.getInstance().collection("Tours").document(tourName).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    Toast.makeText(mContext, "Unable to delete the tour.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Lists every file under the tour's image folder in Storage and
                                // starts deleting each one without waiting for the deletes to
                                // finish.
                                FirebaseStorage.getInstance().getReference().child("Images/Tours/" + tourName).listAll().addOnSuccessListener(new OnSuccessListener<ListResult>() {
                                    @Override
                                    public void onSuccess(ListResult listResult) {
                                        for (StorageReference item:listResult.getItems()) {
                                            item.delete();
                                        }
                                    }
                                }).addOnCompleteListener(new OnCompleteListener<ListResult>() {
                                    // Runs whether the listing succeeded or failed, so the app
                                    // always goes back to the main screen after a successful
                                    // document delete.
                                    @Override
                                    public void onComplete(@NonNull Task<ListResult> task) {
                                        Intent intent = new Intent(mContext,MainActivity.class);
                                        startActivity(intent);
                                    }
                                });

                            }
                        });
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            };
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(mContext).setIcon(R.drawable.ic_baseline_delete_24).setTitle("Delete Tour").setMessage("Are you sure you want to delete this Tour?").setPositiveButton("Yes",dialogClickListener).setNegativeButton("No",dialogClickListener).show();
                }
            });
        }
        else{
            reviewContainer.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }

        // Opens the review dialog with the user's current rating. The container is hidden for the
        // owner, so in practice only other users can tap it.
        reviewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                WriteAReviewDialog writeAReviewDialog = WriteAReviewDialog.newInstance("Write a Review",tourName,"tour",existingRating);
                writeAReviewDialog.show(fm,"review");
            }
        });
        // Refresh reloads everything through initialiseMap, which needs mMap; before onMapReady
        // has run, mMap is still null.
        swipeRefreshLayout.setOnRefreshListener(this::initialiseMap);





    }
    /**
     * Shows the checkpoints, ends the refresh spinner and fades the scroll view in to full opacity
     * over 250 ms.
     */
    private void addToList(List<Checkpoint> arrayList){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        tourCheckpointsAdapter = new TourCheckpointsAdapter(mContext,tourName,arrayList);
        recyclerView.setAdapter(tourCheckpointsAdapter);
        swipeRefreshLayout.setRefreshing(false);
        scrollView.animate().alpha(1).setDuration(250);
    }
    public void initialiseMap(){

        // The Directions context is built only once and then reused on every refresh. The key and
        // base URL come from system properties, with defaults used when they are not set.
        if (mGeoApiContext == null) {
            mGeoApiContext = new GeoApiContext.Builder()
                    .apiKey(System.getProperty("directions.apiKey", "YOUR_MAPS_API_KEY"))
                    .baseUrlOverride(System.getProperty("directions.baseUrl", "https://maps.googleapis.com"))
                    .build();
        }
        getMarkers();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map, then starts loading the tour; every later step of the load depends on
        // mMap being set here.
        MapsInitializer.initialize(mContext);
        mMap = googleMap;
        initialiseMap();

    }
    private void getMarkers(){
        // Clears the lists and the map first so that a refresh does not add a second set of
        // markers or polylines.
        toursList.clear();
        markerList.clear();
        checkpointList.clear();
        if(polylines!=null){
            polylines.clear();
        }
        mMap.clear();
        CollectionReference reference = FirebaseFirestore.getInstance().collection("Tours");

        // Fetches every tour, newest first, and keeps only the first one whose name equals
        // tourName; the loop breaks after that match.
        reference.orderBy("timestamp",Query.Direction.DESCENDING).get().addOnSuccessListener(queryDocumentSnapshots -> {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (QueryDocumentSnapshot documentSnapshot :
                    queryDocumentSnapshots) {
                Tour tour = documentSnapshot.toObject(Tour.class);
                if(tour.getTourName().equals(tourName)){
                    Tour arrTour = new Tour();
                    arrTour.setTourName(tour.getTourName());
                    arrTour.setDescription(tour.getDescription());
                    arrTour.setCheckpoints(tour.getCheckpoints());
                    arrTour.setPolylines(tour.getPolylines());
                    polylines = tour.getPolylines();
                    // The first checkpoint gets the checkered pin and every later one the place
                    // pin. Both icons are scaled to 90 by 90 pixels. With three checkpoints, for
                    // example, the icons run checkered, place, place.
                    int counter = 0;
                    for (Checkpoint checkpoint:
                            arrTour.getCheckpoints()) {
                        BitmapDescriptor icon;
                        if(counter == 0){
                            icon = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(drawableToBitmap(mContext.getResources().getDrawable(R.drawable.ic_checkered_pin,mContext.getTheme())),90,90,false));
                        }
                        else{
                            icon = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(drawableToBitmap(mContext.getResources().getDrawable(R.drawable.ic_place_pin,mContext.getTheme())),90,90,false));
                        }

                        checkpointList.add(checkpoint);


                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(new LatLng(checkpoint.getLatitude(), checkpoint.getLongitude()))
                                .title(checkpoint.getTitle()).snippet(checkpoint.getSnippet()).icon(icon);
                        Marker marker = mMap.addMarker(markerOptions);
                        // Each marker position is added to the bounds builder, so the camera can
                        // later frame every checkpoint.
                        builder.include(marker.getPosition());
                        markerList.add(marker);
                        counter++;
                    }
                    arrTour.setUsername(tour.getUsername());
                    arrTour.setUserId(tour.getUserId());
                    arrTour.setCircuit(tour.isCircuit());
                    arrTour.setTimestamp(tour.getTimestamp());

                    toursList.add(arrTour);
                    break;
                }

            }
            // Drawing waits for the map to finish loading, because newLatLngBounds needs the map's
            // size. With no markers, only the spinner is stopped.
            if(markerList.size()>0){
                mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        noOfCheckpoints.setText(String.format("%s %s","Checkpoints:",markerList.size()));
                        // The bounds get a 20-pixel margin on top of the map padding (50 left, 150
                        // top, 50 right, 50 bottom) set below.
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),20);
                        mMap.setPadding(50,150,50,50);

                        // Saved route points are drawn as a single red polyline.
                        if(polylines!=null){
                            List<LatLng> latLngs = new ArrayList<>();
                            for (FLatLng latLng:
                                    polylines) {
                                latLngs.add(new LatLng(latLng.lat,latLng.lng));
                            }
                            Polyline polyline = mMap.addPolyline(new PolylineOptions().addAll(latLngs));
                            polyline.setColor(getContext().getColor(R.color.red));
                            polyline.setClickable(true);

                        }

                        else {
                            // With no saved points, one walking request is sent per pair of
                            // neighbouring checkpoints, plus a closing leg for a circuit. Four
                            // markers, for example, give the legs 0 to 1, 1 to 2 and 2 to 3, plus
                            // 3 to 0 when isCircuit is true.
                            for (int i = 0; i <markerList.size()-1 ; i++) {
                                calculateDirections(markerList.get(i),markerList.get(i+1),mMap);
                            }
                            if(isCircuit){
                                calculateDirections(markerList.get(markerList.size()-1),markerList.get(0),mMap);
                            }
                        }
                        if(mMap!=null){
                            mMap.moveCamera(cameraUpdate);
                            // The map is a fixed preview: gestures are turned off, and returning
                            // true from the marker click handler consumes the click, so no info
                            // window opens and the camera does not move.
                            mMap.getUiSettings().setAllGesturesEnabled(false);
                            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker) {
                                    return true;
                                }
                            });

                        }
                        else{

                            // Tries the same camera move and settings again after one second.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mMap.moveCamera(cameraUpdate);
                                    mMap.getUiSettings().setAllGesturesEnabled(false);
                                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                        @Override
                                        public boolean onMarkerClick(Marker marker) {
                                            return true;
                                        }
                                    });

                                }
                            },1000);
                        }

                    }
                });

            }
            else{
                swipeRefreshLayout.setRefreshing(false);
            }




        }).addOnCompleteListener(task -> {
            // Runs after the success listener above has filled checkpointList.
            addToList(checkpointList);
            getRatings();
            swipeRefreshLayout.setRefreshing(false);
        }).addOnFailureListener(e -> Toast.makeText(getActivity(),"Unable to get internet connection.",Toast.LENGTH_SHORT).show());



    }
    private void getRatings(){
        // One-element arrays let the lambda below add to values that are declared outside it.
        final float[] avgRating = {0};
        final float[] sumRating = {0};
        ArrayList<Rating> ratingsList = new ArrayList<>();
        FirebaseFirestore.getInstance().collection("Tours").document(tourName).collection("Ratings").get().addOnSuccessListener(queryDocumentSnapshots -> {
            for (QueryDocumentSnapshot queryDocumentSnapshot :
                    queryDocumentSnapshots) {
                Rating rating = queryDocumentSnapshot.toObject(Rating.class);
                ratingsList.add(rating);
                // Adds every rating to the sum, and records the current user's own rating when one
                // is found.
                sumRating[0] +=rating.getRating();
                if(rating.getUsername().equals(MainActivity.username)){
                    existingRating =rating.getRating();
                }
            }
        }).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // The average is the sum divided by the count; ratings of 4, 5 and 3, for example,
                // give 12 / 3 = 4.0.
                avgRating[0] = sumRating[0] /ratingsList.size();
                avgRatingBar.setRating(avgRating[0]);
                noOfRatings.setText(String.valueOf(ratingsList.size()));
                // The ratings list is built only when there is at least one rating; otherwise just
                // the spinner is stopped.
                if(ratingsList.size()>0){
                    loadRatings(ratingsList);
                }
                else{
                    swipeRefreshLayout.setRefreshing(false);
                }



            }
        });
    }
    private void loadRatings(ArrayList<Rating> arrayList){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        ratingsRv.setLayoutManager(linearLayoutManager);
        // Passes the tour found by getMarkers to the adapter along with the ratings.
        ratingAdapter = new RatingAdapter(mContext,arrayList,toursList,"spot");
        ratingsRv.setAdapter(ratingAdapter);
        swipeRefreshLayout.setRefreshing(false);
    }



    /**
     * A BitmapDrawable already holds a bitmap, which is returned directly. Any other drawable,
     * such as a vector pin, is drawn onto a new ARGB_8888 bitmap of its own size. That size must
     * be positive, because createBitmap rejects a width or height of zero.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
    /**
     * Sends an asynchronous request for one walking route, with alternatives turned off, between
     * the two marker positions; the result is drawn by addPolyLinesToMap.
     */
    private void calculateDirections(Marker originMarker,Marker destinationMarker,GoogleMap map){
        com.google.maps.model.LatLng  destination = new com.google.maps.model.LatLng(destinationMarker.getPosition().latitude,destinationMarker.getPosition().longitude);
        DirectionsApiRequest directions = DirectionsApi.newRequest(mGeoApiContext);
        directions.alternatives(false);
        directions.origin(new com.google.maps.model.LatLng(originMarker.getPosition().latitude,originMarker.getPosition().longitude));

        directions.mode(TravelMode.WALKING);
        directions.destination(destination).setCallback(new PendingResult.Callback<DirectionsResult>() {
            @Override
            public void onResult(DirectionsResult result) {
                addPolyLinesToMap(result,map);

            }

            @Override
            public void onFailure(Throwable e) {
                // A failed leg is only logged, so that part of the route is left undrawn.
                Log.d("directionserror",e.getMessage());

            }
        });

    }
    private void addPolyLinesToMap(DirectionsResult result,GoogleMap map) {
        // The Directions callback does not run on the main thread, and the map may only be changed
        // there, so the drawing is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {


                for (DirectionsRoute route : result.routes) {
                    // Decodes each route's overview path and turns the Directions library
                    // coordinates into Maps coordinates before drawing them in red.
                    List<com.google.maps.model.LatLng> decodedPath = PolylineEncoding.decode(route.overviewPolyline.getEncodedPath());
                    List<LatLng> newDecodedPath = new ArrayList<>();
                    for (com.google.maps.model.LatLng latLng : decodedPath) {

                        newDecodedPath.add(new LatLng(latLng.lat, latLng.lng));
                    }
                    com.google.android.gms.maps.model.Polyline polyline = map.addPolyline(new PolylineOptions().addAll(newDecodedPath));
                    polyline.setColor(mContext.getColor(R.color.red));
                    polyline.setClickable(true);


                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back handling depends on which tab is selected and on MainActivity.previousFragment.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("tour");
        Fragment previousFragment = getActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.previousFragment);
        int selectedItem = MainActivity.selectedMenuItem;




        System.out.println(selectedItem);

        if(fragment!=null&&MainActivity.previousFragment!=null){
            // When previousFragment is "tour" and this tour is visible, the tour fragment is
            // removed and the fragment for the selected tab is shown. If the selected tab is none
            // of home, search or portfolio, nothing happens.
            if(MainActivity.previousFragment.equals("tour") && fragment.isVisible()){
                if(selectedItem==R.id.nav_home){
                    getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(fragment).commit();
                    getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("home")).commit();
                }
                else if(selectedItem == R.id.nav_search){
                    getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(fragment).commit();
                    getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("search")).commit();
                }
                else if(selectedItem==R.id.nav_portfolio){
                    getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(fragment).commit();
                    getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("portfolio")).commit();
                }




            }
            else{
                // Otherwise this tour is hidden rather than removed, and the fragment tagged with
                // previousFragment is shown again.
                if(fragment.isVisible()){
                    getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(fragment).commit();
                    getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(previousFragment).commit();
                }
            }
        }






    }
}
