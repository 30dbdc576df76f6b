/*
 * Shows one spot from its arguments bundle: name, coordinates in degrees/minutes/seconds, owner,
 * bench details, description, timestamp and an optional image with a blurred copy behind it.
 * onViewCreated fills the views, then starts two separate async chains. Glide loads the image and
 * starts a staggered fade-in, while a fetch of the whole Spots collection finds this spot's
 * document id and loads its Ratings into the average bar and list. Navigation adds, shows, hides
 * or removes tagged fragments, steered by the static MainActivity.previousFragment and
 * selectedMenuItem and by the fragment list captured in onCreateView.
 */
package com.valroto.topspots.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valroto.topspots.R;
import com.valroto.topspots.adapters.RatingAdapter;
import com.valroto.topspots.models.Rating;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.services.OnBackPressed;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

/**
 * Implements OnBackPressed; its onBackPressed below decides which tagged fragment to reveal when
 * this one goes away, using the same tags ("spot", "map", "home", "search", "portfolio") that the
 * navigation buttons here use.
 */
public class SpotFragment extends Fragment implements OnBackPressed {

    /**
     * View references bound once in onViewCreated; later methods read the displayed text back out
     * of several of them (name, username, description), so these views double as the source of
     * truth for edits, sharing, uploads and the Firestore match.
     */
    private TextView spotName, latitude, longitude, username, description, directionOfBench, ratings, timestampText;
    private RecyclerView ratingsRv;
    private TableRow ratingsRow;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private PhotoView imageView;
    private ImageButton directionsButton, editButton;
    private CheckBox hasBench;
    private LinearLayout reviewContainer;
    /**
     * True only when the "image" argument was true; getImages needs both this flag and a non-null
     * "imageUrl" argument before it tries to load anything.
     */
    private boolean image = false;
    private Double latitudeNumber, longitudeNumber;
    /**
     * spotUid stays null until getSpotDocument finds the matching Firestore document, so anything
     * that reads it earlier, such as the edit button, passes null.
     */
    private String previousFragment,tempSpotName,tempSpotDescription,spotUid,benchDirection,direction,tempUid,imageUrl,visibility,timestamp;
    private Uri filePath;
    private Bundle args;
    /**
     * Each call of getSpotDocument appends every Spot in the collection here, not only the
     * matching one; the whole list is handed to RatingAdapter.
     */
    private List<Object> spotsAndTours = new ArrayList<>();
    private RatingAdapter ratingAdapter;
    private StorageReference storageReference;
    private ImageView writeAReviewImage, bgImage;
    private TextView writeAReviewText;
    /**
     * The logged-in user's own rating for this spot, found in getRatings; it stays 0 until then
     * and is passed to the review dialog as the starting value.
     */
    private float existingRating = 0;
    private CardView spotInfoCard, shareButton, spotImageCard;
    /**
     * Looked up by the "map" tag once in onViewCreated; whether it is visible picks the
     * translucent-black styling there and whether getImages blurs the image into the background.
     */
    private Fragment mapFragment;
    private Boolean bench;
    /**
     * Snapshot of the activity's fragments taken in onCreateView; the navigation handlers loop
     * over it to hide everything else, so fragments added after that moment are not covered by
     * those loops.
     */
    private List<Fragment> fragments;
    final FirebaseFirestore db = FirebaseFirestore.getInstance();
    FirebaseStorage storage;
    private Context mContext;
    /**
     * Request code that onActivityResult must see before it treats the returned data as a picked
     * image.
     */
    private final int PICK_IMAGE_REQUEST = 71;


    /*********FOR COMPASS FUNCTIONALITY***********/
    private SensorManager mSensorManager;
    /**
     * Filled in onViewCreated via getDefaultSensor, which returns null on a device without that
     * sensor type.
     */
    private Sensor mSensorAccelerometer;
    private Sensor mSensorMagnetometer;
    /**
     * Three-element buffers, one value per device axis, matching the size of accelerometer and
     * magnetometer sensor events.
     */
    private float[] mAccelerometerData = new float[3];
    private float[] mMagnetometerData = new float[3];
    private final Boolean stopCompass = false;
    private double azimuthDegrees;
    private DecimalFormat df;
    private BottomNavigationView bottomNavigationView;
    /**
     * Name of the private preferences file opened in onViewCreated; the static field below holds
     * the opened instance.
     */
    public static final String MyPREFERENCES = "nightModePrefs";
    public static final String KEY_ISNIGHTMODE = "isNightMode";
    public static SharedPreferences sharedPreferences;


    /**
     * Captures the arguments, the host activity as context and the fragment list before inflating;
     * the cast to AppCompatActivity means the host must be one, or this throws ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getArguments();
        mContext = getActivity();
        FragmentManager fm = ((AppCompatActivity)mContext).getSupportFragmentManager();
        fragments = fm.getFragments();
        return inflater.inflate(R.layout.fragment_spot, container, false);
    }

    /**
     * Runs after inflation: binds views, fills them from the arguments, applies owner/admin
     * visibility rules, starts the image and ratings loads and wires every click and refresh
     * listener.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        /*****INITIALISING SENSORS FOR THE COMPASS*****/
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensorAccelerometer = mSensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER);
        mSensorMagnetometer = mSensorManager.getDefaultSensor(
                Sensor.TYPE_MAGNETIC_FIELD);

        spotName = view.findViewById(R.id.fullSpotName);
        latitude = view.findViewById(R.id.fullLatitude);
        longitude = view.findViewById(R.id.fullLongitude);
        username = view.findViewById(R.id.fullUsername);
        imageView = view.findViewById(R.id.fullImageView);
        directionsButton = view.findViewById(R.id.fullSDirectionButton);
        description = view.findViewById(R.id.fullSDescription);
        swipeRefreshLayout = view.findViewById(R.id.swipeToRefresh);
        hasBench = view.findViewById(R.id.hasBench);
        directionOfBench = view.findViewById(R.id.directionOfBench);
        NestedScrollView scrollView = view.findViewById(R.id.nestedScrollView3);
        editButton = view.findViewById(R.id.editButton3);
        reviewContainer = view.findViewById(R.id.reviewContainer);
        ratings = view.findViewById(R.id.ratings);
        progressBar = view.findViewById(R.id.progressBar4);
        writeAReviewImage = view.findViewById(R.id.reviewImage);
        writeAReviewText = view.findViewById(R.id.writeAReviewText);
        bottomNavigationView = view.findViewById(R.id.bottomNavigationView);
        bgImage = view.findViewById(R.id.bgImage);
        spotInfoCard = view.findViewById(R.id.spotInfoCard);
        ratingsRow = view.findViewById(R.id.ratingsRow);
        ratingsRv = view.findViewById(R.id.ratingsRv);
        shareButton = view.findViewById(R.id.shareButtonCard);
        spotImageCard = view.findViewById(R.id.spotImageCard);
        timestampText = view.findViewById(R.id.timestampOfSpot2);

        // The date is taken as the first 10 characters and the time as the last 4, so a
        // 20-character timestamp shows characters 0–9, a space, then 16–19; a non-null value
        // shorter than 10 characters throws StringIndexOutOfBoundsException.
        timestamp = getArguments().getString("timestamp");
        System.out.println(timestamp);
        if(timestamp != null){
            String date = timestamp.substring(0, 10);
            String time = timestamp.substring(timestamp.length() - 4);
            timestampText.setText(String.format("%s %s", date, time));
        }

        /*****FIND THE MAP FRAGMENT*****/
        mapFragment = getActivity().getSupportFragmentManager().findFragmentByTag("map");

        /***IF THE MAP IS SHOWING THEN SET BACKGROUND TO TRANSLUCENT BLACK AND THE REVIEW TEXT TO WHITE*****/
        sharedPreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // With the map visible underneath, the spot is drawn over it on a translucent black
        // background, so the review text and icon switch to white to stay readable; otherwise
        // getImages later supplies a blurred background instead.
        if( mapFragment != null && mapFragment.isVisible()) {
            bgImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent_black));
            bgImage.animate().alpha(1f).setDuration(250);
            ratings.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            writeAReviewImage.setColorFilter(Color.argb(255, 255, 255, 255));
            writeAReviewText.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        }

        // Name and description are shown in read-only form; editing happens in SpotEdit instead.
        spotName.setFocusable(false);
        description.setFocusable(false);

        // Same bundle as the args field; Bundle.getDouble and getBoolean return 0.0 and false for
        // missing keys, so a spot without coordinates shows 0° 0' 0'' S / W.
        Bundle mArgs = getArguments();

        spotName.setText(mArgs.getString("name"));
        latitudeNumber = mArgs.getDouble("latitude");
        // latitudeNumber and longitudeNumber keep the raw decimal values, because the directions,
        // edit, picks and upload code need numbers rather than the formatted text.
        latitude.setText(String.format("%s %s", "Latitude: ", latLngToDms(latitudeNumber, "latitude")));
        longitudeNumber = mArgs.getDouble("longitude");
        longitude.setText(String.format("%s %s", "Longitude: ", latLngToDms(longitudeNumber, "longitude")));
        username.setText(mArgs.getString("username"));
        bench = mArgs.getBoolean("bench");
        hasBench.setChecked(bench);
        benchDirection = mArgs.getString("directionOfBench");

        // Both null and empty strings hide the direction line; otherwise it is prefixed with a
        // dash, e.g. "North" becomes "- North".
        if (benchDirection == null || benchDirection.equals("")) {
            directionOfBench.setVisibility(View.GONE);
        } else {
            directionOfBench.setVisibility(View.VISIBLE);
            directionOfBench.setText(String.format("%s %s", "-", benchDirection));
        }

        // imageUrl is only copied when the flag is set, so it stays null for spots without an
        // image and is passed on as null.
        if (mArgs.getBoolean("image")) {
            image = true;
            imageUrl = mArgs.getString("imageUrl");
        }

        visibility = mArgs.getString("visibility");

        // display the description if there is one
        String desc = mArgs.getString("description");
        // TextUtils.isEmpty treats null and "" alike, so a missing description hides the view and
        // leaves its text empty.
        if (!TextUtils.isEmpty(desc)) {
            description.setVisibility(View.VISIBLE);
            description.setText(mArgs.getString("description"));
        } else {
            description.setVisibility(View.GONE);
        }


        // if the user who posted the spot is logged in then they can edit it
        if (mArgs.getString("username").equals(MainActivity.username)) {
            reviewContainer.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // starts a new spot edit activity
                    Intent goToSpotEdit = new Intent(mContext, SpotEdit.class);
                    //initialize Bundle with details about spot
                    Bundle args = new Bundle();
                    // pass details to SpotEdit class so they are displayed on edit screen
                    goToSpotEdit.putExtra("name", spotName.getText().toString().trim());
                    // Values are read back from the views and fields at click time, so a hidden
                    // description is sent as an empty string and spotUid is null if the Firestore
                    // lookup has not finished.
                    goToSpotEdit.putExtra("description", description.getText().toString().trim());
                    goToSpotEdit.putExtra("username", username.getText().toString().trim());
                    goToSpotEdit.putExtra("latitude", latitudeNumber);
                    goToSpotEdit.putExtra("longitude", longitudeNumber);
                    goToSpotEdit.putExtra("bench", bench);
                    goToSpotEdit.putExtra("directionOfBench", benchDirection);
                    goToSpotEdit.putExtra("spotUid", spotUid);
                    goToSpotEdit.putExtra("userId", MainActivity.userId);
                    goToSpotEdit.putExtra("image", image);
                    goToSpotEdit.putExtra("imageUrl", imageUrl);
                    goToSpotEdit.putExtra("visibility", visibility);
                    goToSpotEdit.putExtra("timestamp", timestamp);
                    goToSpotEdit.putExtras(args);
                    // start the SpotEdit activity
                    startActivity(goToSpotEdit);

                }
            });
        } else {
            editButton.setVisibility(View.GONE);
        }

        // Initialize variables for firebase storage
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference("Images");

        // Run get image method
        getImages(view);
        getSpotDocument(view);
        setUsernameButton(view);
        setDirectionsButton(view);

        // A swipe reruns both loads; the spinner is stopped at once here, and
        // getRatings/loadRatings stop it again when the ratings arrive.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            getImages(view);
            getSpotDocument(view);
            swipeRefreshLayout.setRefreshing(false);
        });


        // The dialog gets the trimmed spot name, the "spot" type and existingRating, which is
        // still 0 if getRatings has not yet found the user's previous review.
        reviewContainer.setOnClickListener(view1 -> {

            FragmentManager fm = getActivity().getSupportFragmentManager();
            WriteAReviewDialog writeAReviewDialog = WriteAReviewDialog.newInstance("Write a Review", spotName.getText().toString().trim(), "spot", existingRating);
            writeAReviewDialog.show(fm, "review");

        });


        // Sharing only proceeds when the app's own package has a launch intent; the chooser opens
        // only after the short dynamic link builds successfully, and a failed build shows nothing.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext().getPackageManager().getLaunchIntentForPackage("com.valroto.topspots") != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TITLE, spotName.getText().toString().trim());

                    // shorten the link with dynamic links
                    FirebaseDynamicLinks.getInstance().createDynamicLink()
                            .setLink(Uri.parse("https://www.topspots.example/"))
                            .setDomainUriPrefix("https://topspots.example/spot")
                            .setAndroidParameters(
                                    new DynamicLink.AndroidParameters.Builder("com.valroto.topspots")
                                            .setMinimumVersion(70)
                                            .build())
                            .setSocialMetaTagParameters(
                                    new DynamicLink.SocialMetaTagParameters.Builder()
                                            .setTitle(spotName.getText().toString().trim())
                                            .build())
                            .setGoogleAnalyticsParameters(
                                    new DynamicLink.GoogleAnalyticsParameters.Builder()
                                            .setSource(spotName.getText().toString().trim().replace(" ", "-").toLowerCase())
                                            .setMedium("social")
                                            .build())
                            .buildShortDynamicLink()
                            .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                                @Override
                                public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                                    if (task.isSuccessful()) {
                                        // The short link is appended to fixed text in EXTRA_TEXT,
                                        // while EXTRA_TITLE already holds the spot name set before
                                        // the request.
                                        Uri link = task.getResult().getShortLink();
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out this Spot! " + link);
                                        startActivity(Intent.createChooser(shareIntent, "Share Spot using"));
                                    }
                                }
                            });
                }
            }
        });

        //add a document to creator picks
        DocumentReference docRef = db.collection("Creator Picks").document();

            // docRef is created once per view with a generated id, so pressing the button again in
            // the same view overwrites that same Creator Picks document rather than adding
            // another.
            ImageButton addToPicks = view.findViewById(R.id.addToPicks);
            // Only the one hard-coded admin username sees this button; the null check comes first
            // because no user may be logged in.
            if (MainActivity.username != null && MainActivity.username.equals("siteadmin")) {
                addToPicks.setVisibility(View.VISIBLE);
                addToPicks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The pick is a copy of the displayed fields plus image and visibility;
                        // timestamp and the spot's document id are not set on it.
                        Spot spot = new Spot();
                        spot.setName(spotName.getText().toString().trim());
                        spot.setDescription(description.getText().toString().trim());
                        spot.setUsername(username.getText().toString().trim());
                        spot.setLatitude(latitudeNumber);
                        spot.setLongitude(longitudeNumber);
                        spot.setBench(bench);
                        spot.setDirectionOfBench(benchDirection);
                        spot.setImage(image);
                        spot.setImageUrl(imageUrl);
                        spot.setVisibility(visibility);
                        // set replaces the whole document at docRef; the listener below fires
                        // whether the write succeeded or failed.
                        docRef.set(spot).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // The toast tells whether the write succeeded or failed.
                                Toast.makeText(mContext, task.isSuccessful() ? "Added to Creator Picks."
                                        : "Unable to add to Creator Picks.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });

        } else {
                addToPicks.setVisibility(View.GONE);
        }


        // Opens the fullscreen viewer with whatever imageUrl holds; for spots without an image the
        // view is hidden, so this click cannot happen.
        imageView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
            Intent intent = new Intent(getContext(), FullscreenImageActivity.class);
            intent.putExtra("imageUrl", imageUrl);
            startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    // method to convert decimal degrees latitude and longitude coordinates to degrees/minutes/seconds
    // N/S E/W indicate if its north or south or east or west
    private String latLngToDms(double latlng, String direction) {
        // Splits the decimal value into whole degrees, minutes and seconds by truncation, e.g.
        // 51.5074 gives 51, then 0.5074 × 60 = 30.444 → 30, then 0.444 × 60 = 26.64 → 26, shown as
        // "51° 30' 26'' N".
        int degrees = (int) latlng;
        double latlngMinutes = (latlng - degrees) * 60;
        int minutes = (int) (latlngMinutes);
        double latlngSeconds = (latlngMinutes - minutes) * 60;
        int seconds = (int) (latlngSeconds);

        // The int casts truncate toward zero, so every part of a negative input stays negative;
        // e.g. -0.1278 gives 0, -7 and -40, turned positive here so the sign is shown only by the
        // letter: "0° 7' 40'' W".
        if (degrees < 0) {
            degrees *= -1;
        }
        if (minutes < 0) {
            minutes *= -1;
        }
        if (seconds < 0) {
            seconds *= -1;
        }

        String nsweDirection;

        // the sign of the original value decides the hemisphere
        if (direction.equals("latitude")) {
            // Only strictly positive values count as north or east, so exactly 0 is labelled S for
            // latitude or W for longitude.
            if (latlng > 0) {
                nsweDirection = "N";
            } else {
                nsweDirection = "S";
            }
        } else if (direction.equals("longitude")) {
            if (latlng > 0) {
                nsweDirection = "E";
            } else {
                nsweDirection = "W";
            }
        } else {
            // Any other direction string gets no letter, leaving a trailing space after the
            // seconds.
            nsweDirection = "";
        }

        return (String.format("%s%s %s%s %s%s %s", degrees, "°", minutes, "'", seconds, "''", nsweDirection));
    }


    // method to get spot image
    @SuppressLint("CheckResult")
    private void getImages(View view) {
        // The image view starts fully transparent so the staggered fade-in below can reveal it;
        // the URL comes from the arguments bundle, not from the imageUrl field.
        imageView = view.findViewById(R.id.fullImageView);
        imageView.setAlpha(0f);

        String url = args.getString("imageUrl");

        // if the spot has an image
        if (image && url != null) {
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // load the image url into simple target so it can be converted into a bitmap
            Glide.with(mContext)
                    .asBitmap()
                    .load(url)
                    .into(new SimpleTarget<Bitmap> () {
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // On failure both the image and spinner are hidden, and the fade-in
                            // sequence in onResourceReady does not start on this path.
                            imageView.setVisibility( View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                            // once the image has loaded
                            Glide.with(mContext).asBitmap().load(resource).into(imageView);
                            progressBar.setVisibility(View.GONE);

                            // The blurred background is drawn only when no map is showing; over a
                            // visible map the translucent black set in onViewCreated is kept
                            // instead.
                            if (mapFragment == null || (mapFragment != null && !mapFragment.isVisible())) {
                                // Half-size input keeps blurring cheap; e.g. a 1200×800 image
                                // requests 600×400, aspect 1.5 keeps width 600 and height 600 /
                                // 1.5 = 400.
                                Bitmap resizedBitmap = getResizedBitmap(resource,resource.getWidth()/2, resource.getHeight()/2);

                                // Blurs off the main thread with radius 10 after downsampling by
                                // 8, cross-fading into bgImage over 250 ms; the alpha animation
                                // then fades bgImage in over 750 ms.
                                Blurry.with(mContext)
                                        .radius(10)
                                        .sampling(8)
                                        .async()
                                        .animate(250)
                                        .from(resizedBitmap)
                                        .into(bgImage);

                                bgImage.animate().alpha(1f).setDuration(750);
                            }

                            // fade the views in one after another
                            Handler handler = new Handler();
                            spotInfoCard.animate().alpha(1f).setDuration(250);
                            handler.postDelayed(() -> {
                                imageView.animate().alpha(1f).setDuration(250);
                                handler.postDelayed(() -> {
                                    ratingsRow.animate().alpha(1f).setDuration(250);
                                    handler.postDelayed(() -> {
                                        reviewContainer.animate().alpha(1f).setDuration(250);
                                        handler.postDelayed(() -> {
                                            ratingsRv.animate().alpha(1f).setDuration(250);
                                        },100);
                                    },100);
                                },100);
                            },100);
                        }
                    });
            // if there is not image then hide the imageview
        } else {
            // Clearing the Glide target drops any image from an earlier load, which matters on
            // refresh; the same staggered fade-in then runs so the other cards still appear.
            Glide.with(mContext).clear(imageView);
            imageView.setVisibility( View.GONE);
            progressBar.setVisibility(View.GONE);
            Handler handler = new Handler();
            spotInfoCard.animate().alpha(1f).setDuration(250);
            handler.postDelayed( () -> {
                imageView.animate().alpha(1f).setDuration(250);
                handler.postDelayed(() -> {
                    ratingsRow.animate().alpha(1f).setDuration(250);
                    handler.postDelayed(() -> {
                        reviewContainer.animate().alpha(1f).setDuration(250);
                        handler.postDelayed(() -> {
                            ratingsRv.animate().alpha(1f).setDuration(250);
                        },100);
                    },100);
                },100);
            },100);
        }
    }

    /**
     * Scales the whole bitmap to a single filtered pixel, whose colour is a blend of all pixels,
     * reads that ARGB value and recycles the temporary 1×1 bitmap.
     */
    public static int getDominantColor(Bitmap bitmap) {
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        final int color = newBitmap.getPixel(0, 0);
        newBitmap.recycle();
        return color;
    }

    /**
     * Fits the bitmap inside newWidth × newHeight keeping its aspect ratio: wide images keep
     * newWidth, tall or square ones keep newHeight; e.g. 1000×500 into 500×500 gives aspect 2 and
     * a 500×250 result.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        float aspectRatio = bm.getWidth() / (float) bm.getHeight();
        int width = newWidth;
        int height = newHeight;
        if (aspectRatio > 1) {
            height = (int) (width / aspectRatio);
        } else {
            width = (int) (height * aspectRatio);
        }
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    private void setUsernameButton(View view) {

        // Opens the poster's profile; MainActivity.previousFragment must be non-null here, or
        // equals throws NullPointerException.
        username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // open the userFragment and set whatever other fragments could be open to hidden
                UserFragment userFragment = new UserFragment();
                Bundle bundle = new Bundle();
                bundle.putString("username", username.getText().toString().trim());
                // "map" is left in place so going back from the user screen can return to the map;
                // otherwise the spot is recorded as where the user came from.
                if(!MainActivity.previousFragment.equals("map")){
                    MainActivity.previousFragment = "spot";
                }
                userFragment.setArguments(bundle);

                // if the userFragment has been opened
                if (((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("user") != null) {
                    // hide the spot and show the existing user fragment
                    ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("spot")).commit();
                    ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("user")).commit();

                    //if the previous fragment was the map then just display the user fragment over the top of the map
                } else if(MainActivity.previousFragment.equals("map")) {
                    ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.fragment_container, userFragment, "user").commit();


                }else{
                    // if the userFragment does not exist then create a new one
                    ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("spot")).commit();
                    ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.fragment_container, userFragment, "user").commit();

                }

                // hide any other fragments that had been opened
                for (Fragment fragment: fragments){
                    // Each other fragment is hidden in its own committed transaction; the loop
                    // skips every UserFragment so the one just shown or added stays visible.
                    if(!(fragment instanceof UserFragment)){
                        ((AppCompatActivity)mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(fragment).commit();
                    }
                }

            }
        });
    }


    // method to open the MapsFragment at the spot's location
    private void setDirectionsButton(View view){
        // Sends the spot's coordinates and name to a fresh MapsFragment; an existing map fragment
        // is removed first so the new one, with these arguments, takes the "map" tag.
        directionsButton = view.findViewById(R.id.fullSDirectionButton);
        directionsButton.setOnClickListener(view1 -> {
            // open MapFragment and set other fragments to be hidden
            MapsFragment mapsFragment = new MapsFragment();
            Bundle mapArgs = new Bundle();
            mapArgs.putDouble("latitude", latitudeNumber);
            mapArgs.putDouble("longitude", longitudeNumber);
            mapArgs.putString("name", spotName.getText().toString().trim());
            MainActivity.previousFragment = "spot";
            mapsFragment.setArguments(mapArgs);
            if (((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("map") != null) {
                ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("spot")).commit();
                ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("map")).commit();
                ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.fragment_container, mapsFragment, "map").commit();
            } else {
                ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("spot")).commit();
                ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.fragment_container, mapsFragment, "map").commit();
            }

            // Hides everything in the snapshot except map fragments, which skips both the new map
            // and any removed one still listed there.
            for (Fragment fragment : fragments) {
                if (!(fragment instanceof MapsFragment)) {
                    ((AppCompatActivity)mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(fragment).commit();
                }
            }
        });
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Acts only on an OK result for PICK_IMAGE_REQUEST that carries a content URI; cancelled
        // picks and other request codes are ignored.
        super.onActivityResult(requestCode,resultCode,data);
        // checks if the user has selected a photo and uploads it if one was selected
        if(requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK)
        {
            if(data != null && data.getData() != null)
            {
             filePath = data.getData();
             // sets the image to be uploaded
             try
                {
                 // The decoded bitmap is not kept; if decoding throws IOException the upload is
                 // skipped and only a stack trace is printed.
                 MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), filePath);
                   uploadImage();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    // method to upload chosen image to firebase storage and then show the spot fragment
    private void uploadImage()
    {

        // The upload is keyed by the trimmed spot name under "Images", so a second upload for the
        // same name replaces the stored file.
        if(filePath != null)
        {
            final ProgressDialog progressDialog = new ProgressDialog(mContext);
            progressDialog.setTitle("Uploading...");
            progressDialog.show();

            final StorageReference ref = storageReference.child(spotName.getText().toString().trim());
            ref.putFile(filePath)
                    .addOnSuccessListener(taskSnapshot -> {
                        Toast.makeText(mContext,"Image Uploaded Successfully.", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        // The rebuilt bundle carries no "image", "imageUrl", "visibility" or
                        // "timestamp" keys, so a fragment created from it shows no image or
                        // timestamp.
                        SpotFragment spotFragment = new SpotFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("name", spotName.getText().toString().trim());
                        bundle.putString("username", username.getText().toString().trim());
                        bundle.putString("description", description.getText().toString().trim());
                        bundle.putDouble("latitude", latitudeNumber);
                        bundle.putDouble("longitude", longitudeNumber);
                        bundle.putBoolean("bench", bench);
                        bundle.putString("directionOfBench", benchDirection);
                        MainActivity.previousFragment = "spot";
                        // adds the spot fragment if it does not already exist, if it does then show it
                        spotFragment.setArguments(bundle);

                        // If a "spot" fragment already exists it is just shown and the freshly
                        // built spotFragment is discarded; only when none exists is the new one
                        // added.
                        if (((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("spot") != null) {
                            ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("spot")).commit();
                        } else {
                            ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.fragment_container, spotFragment, "spot").commit();
                        }

                        // Hides every non-spot fragment from the onCreateView snapshot, one
                        // transaction each.
                        for (Fragment fragment : fragments) {
                            if (!(fragment instanceof SpotFragment)) {
                                ((AppCompatActivity)mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(fragment).commit();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(mContext, "Failed to upload, try again later.", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        else
        {

            // Reached only when no file URI was stored by onActivityResult.
            Toast.makeText(mContext,"error", Toast.LENGTH_SHORT).show();
        }
    }

    // method to query firestore to get ID of the spot so its ratings can be found
    private void getSpotDocument(View view) {

        // Fetches the whole Spots collection and matches on the displayed name and owner, because
        // the arguments carry no document id. Every such document sets spotUid and triggers its own
        // ratings query, so the last match wins.
        FirebaseFirestore.getInstance()
                .collection("Spots")
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {

                    // Matching compares the trimmed view text with the stored name and username
                    // exactly, so a stored name with surrounding spaces or different case never
                    // matches; if no document matches, no ratings load and the count stays as laid
                    // out.
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        Spot spot = document.toObject(Spot.class);
                        spotsAndTours.add(spot);
                        if (spotName.getText().toString().trim().equals(spot.getName())
                                && username.getText().toString().trim().equals(spot.getUsername())) {
                            spotUid = document.getId();
                            getRatings(spotUid, view);
                        }
                    }
                });
    }

    // method to get the ratings that are linked to the spotUid
    private void getRatings(String spotUid, View view) {
        // One-element arrays let the lambdas below change these totals, since Java lambdas may
        // only capture effectively final locals.
        float[] sum = new float[1];
        float[] avg = new float[1];
        ArrayList<Rating> ratingsList = new ArrayList<>();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        TextView noOfRatings = view.findViewById(R.id.noOfRatings);

        db.collection("Spots")
                .document(spotUid)
                .collection("Ratings")
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        Rating rating = document.toObject(Rating.class);
                        ratingsList.add(rating);
                        sum[0] += rating.getRating();
                        // If the current user appears more than once, the last matching rating
                        // wins; every rating document needs a username, or equals throws
                        // NullPointerException.
                        if (rating.getUsername().equals(MainActivity.username)) {
                            existingRating = rating.getRating();
                        }
                    }
                }).addOnCompleteListener(task -> {
            // The average is computed on completion, e.g. ratings 4, 5 and 3 give sum 12, average
            // 4.0 and a count of "3"; with no ratings the float division 0/0 yields NaN.
            avg[0] = sum[0] / ratingsList.size();
            RatingBar ratingBar = view.findViewById(R.id.avgRating);
            ratingBar.setRating(avg[0]);
            noOfRatings.setText(String.valueOf(ratingsList.size()));
            // Only a non-empty list replaces the adapter; an empty result leaves any earlier list
            // in place and just resets the count and spinner.
            if (ratingsList.size() > 0) {
                loadRatings(ratingsList, view);
            } else {
                noOfRatings.setText("0");
                swipeRefreshLayout.setRefreshing(false);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failed query reports zero ratings and leaves the RatingBar and list unchanged.
                noOfRatings.setText("0");
            }
        });
    }

    // method to load ratings
    private void loadRatings(ArrayList<Rating> ratingsList, View view) {
        // A new adapter is built on every load, so a refresh replaces the list rather than
        // appending to it.
        LinearLayoutManager manager = new LinearLayoutManager(mContext);

        ratingsRv.setLayoutManager(manager);
        ratingAdapter = new RatingAdapter(mContext, ratingsList, spotsAndTours, "spot");
        ratingsRv.setAdapter(ratingAdapter);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onBackPressed() {

        // Both fragments are looked up by tag; currentItem is the bottom-navigation item that
        // decides which tab's root fragment to reveal.
        Fragment spotFragment = getActivity().getSupportFragmentManager().findFragmentByTag("spot");
        Fragment mapsFragment = getActivity().getSupportFragmentManager().findFragmentByTag("map");
        this.getActivity().getSupportFragmentManager().findFragmentByTag("home");
        int currentItem = MainActivity.selectedMenuItem;

            // Nothing happens unless a "spot" fragment exists.
            if (spotFragment != null) {
                if(mapsFragment != null) {
                    // When the spot is showing over the map, removing it reveals the map beneath
                    // without touching any other fragment.
                    if (spotFragment.isVisible() && mapsFragment.isVisible()) {
                        getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(spotFragment).commit();
                    } else if (spotFragment.isVisible() && !mapsFragment.isVisible()) {
                        // "spot" as previous means the spot was opened from a tab, so it is
                        // removed and that tab's root fragment ("home", "search" or "portfolio")
                        // is shown; an unmatched currentItem leaves the spot in place.
                        if(MainActivity.previousFragment.equals("spot")){
                            if (currentItem == R.id.nav_home) {
                                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(spotFragment).commit();
                                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("home")).commit();
                            } else if (currentItem == R.id.nav_search) {
                                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(spotFragment).commit();
                                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("search")).commit();
                            } else if (currentItem == R.id.nav_portfolio) {
                                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(spotFragment).commit();
                                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("portfolio")).commit();
                            }
                        }else{
                            // Otherwise the spot is only hidden and the fragment tagged by
                            // previousFragment, e.g. "user", is shown again.
                            getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(spotFragment).commit();
                            getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.previousFragment)).commit();
                        }
                    } else if (MainActivity.previousFragment != null && (MainActivity.previousFragment.equals("spot") && spotFragment.isVisible())) {
                        if (currentItem == R.id.nav_home) {
                            getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(spotFragment).commit();
                            getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("home")).commit();
                        } else if (currentItem == R.id.nav_search) {
                            getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(spotFragment).commit();
                            getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("search")).commit();
                        } else if (currentItem == R.id.nav_portfolio) {
                            getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(spotFragment).commit();
                            getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("portfolio")).commit();
                        }
                    }
                }else if(MainActivity.previousFragment != null){
                    Fragment fragment = this.getActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.previousFragment);
                    if(fragment != null){
                        // Same tab-return rule as above: the spot is removed and the root fragment
                        // for the selected tab is shown.
                        if(MainActivity.previousFragment.equals("spot")  && spotFragment.isVisible()){
                            if(currentItem == R.id.nav_home){
                                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(spotFragment).commit();
                                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("home")).commit();
                            }else if(currentItem == R.id.nav_search){
                                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(spotFragment).commit();
                                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("search")).commit();
                            }else if(currentItem == R.id.nav_portfolio){
                                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(spotFragment).commit();
                                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("portfolio")).commit();
                            }
                        }else if(spotFragment.isVisible()){
                            // e.g. previousFragment "user" with an existing user fragment: the
                            // spot is hidden and that user fragment shown again.
                            getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(spotFragment).commit();
                            getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(fragment).commit();
                        }
                    }else{
                        // When no fragment carries the recorded tag, back closes the whole
                        // activity.
                        getActivity().finish();
                    }
                }
            }
        }
    }
