/*
 * Lets the user edit one saved spot whose values arrive as intent extras: its name, description,
 * bench flag and compass bearing, visibility and picture. onCreate fills the views from the extras
 * and wires each button; saving either uploads a newly picked image to Firebase Storage and then
 * writes the document through uploadSpot, or updates the Firestore document directly. A compass
 * fed by the accelerometer and magnetometer keeps the direction and azimuthDegrees fields current
 * until a bench reading is confirmed or cancelled. Every finished save calls restartCard, which
 * closes the screen. The back key asks before leaving unsaved.
 */
package com.valroto.topspots.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valroto.topspots.R;
import com.valroto.topspots.models.Rating;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.services.CheckImageRotation;
import com.valroto.topspots.services.VisibilitySelection;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class SpotEdit extends AppCompatActivity implements SensorEventListener, VisibilitySelection {

    /**
     * Shared Firestore handle used by both save paths; the delete and bench-direction handlers
     * fetch their own instance instead.
     */
    FirebaseFirestore db = FirebaseFirestore.getInstance();

    TextView latitude, longitude, username, directionOfBench;
    EditText topSpotName,description;
    PhotoView imageView;
    CheckBox hasBench;
    ImageButton deleteButton, imageButton, benchDirectionButton, visibilityButton;
    ProgressBar progressBar;
    Button saveBtn;
    /**
     * Plain copies of extras that the save paths write back unchanged, plus the bench reading;
     * previousBenchDirection holds the old reading while the confirm dialog is open, so Cancel can
     * restore it.
     */
    String timestamp, userId, benchDirection, visibility, previousBenchDirection;
    private Bundle extras;
    Boolean bench;
    Double latitudeNumber, longitudeNumber;
    FirebaseStorage storage;
    private StorageReference storageReference;
    /**
     * Request code that onActivityResult matches to recognise the result of the image picker.
     */
    private final int PICK_IMAGE_REQUEST = 71;
    /**
     * Stays null until an image is picked; uploadImage uses it to choose between uploading a file
     * and a plain field update.
     */
    Uri filePath;
    private String tempSpotName, tempSpotDescription;
    /**
     * Document id found by the delete lookup, read again inside its nested success callback.
     */
    private String tempUid;
    // array to store the accelerometer readings
    private float[] mAccelerometerData = new float[3];
    // Array to store magnetometer readings
    private float[] mMagnetometerData = new float[3];
    // Default sensor to get the accelerometer
    private Sensor mSensorAccelerometer;
    // Default sensor used to retrieve the magnetometer
    private Sensor mSensorMagnetometer;
    // need a reference to the sensor manager in order to register our listeners
    private SensorManager mSensorManager;
    /**
     * Compass sector label such as "NE" or "N " (single letters carry a trailing space), rewritten
     * by onSensorChanged and read when the bench direction button is tapped.
     */
    private String direction = "";
    /**
     * Heading in degrees, kept in the range 0 to 360 by onSensorChanged.
     */
    private double azimuthDegrees;
    private DecimalFormat df = new DecimalFormat("#.##");
    /**
     * While true, onSensorChanged ignores events, so direction and azimuthDegrees keep the reading
     * that was shown in the dialog.
     */
    private Boolean stopCompass=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spot_edit);

        // Fixing the screen to portrait means rotating the device does not recreate the activity
        // and reset unsaved edits or the compass state.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //initialises the sensors for rotating the compass
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices that lack the sensor; onStart checks for that
        // before registering.
        mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        topSpotName = findViewById(R.id.fullSpotName);
        latitude = findViewById(R.id.fullLatitude);
        longitude = findViewById(R.id.fullLongitude);
        username = findViewById(R.id.fullUsername);
        imageView = findViewById(R.id.fullImageView);
        deleteButton = findViewById(R.id.fullSDeleteButton);
        imageButton = findViewById(R.id.fullSAddButton);
        benchDirectionButton = findViewById(R.id.benchDirectionButton);
        description = findViewById(R.id.fullSDescriptionEdit);
        progressBar = findViewById(R.id.progressBar3);
        hasBench = findViewById(R.id.hasBench);
        directionOfBench = findViewById(R.id.directionOfBench);
        saveBtn = findViewById(R.id.saveSpotEditBtn);
        visibilityButton = findViewById(R.id.setVisibilityBtn);


        //Get the bundle from the intent
        extras = getIntent().getExtras();

        //set up the save button for this spot
        save(extras.getString("spotUid"));

        // The coordinates are shown in degrees, minutes and seconds, but the raw doubles are kept
        // as well because the save paths write numbers, not the display text.
        topSpotName.setText(extras.getString("name"));
        latitude.setText(String.format("%s %s","Latitude: ",latLngToDms(extras.getDouble("latitude"),"latitude")));
        latitudeNumber = extras.getDouble("latitude");
        longitude.setText(String.format("%s %s","Longitude: ",latLngToDms(extras.getDouble("longitude"),"longitude")));
        longitudeNumber = extras.getDouble("longitude");

        username.setText(extras.getString("username"));

        //check whether to set the hasBench button to true or false depending on the data from the spot
        bench = extras.getBoolean("bench");
        // The box is set here, before setHasBench attaches its change listener, so loading the
        // stored state does not trigger the uncheck handling. A missing "bench" extra reads as
        // false.
        hasBench.setChecked(bench);

        benchDirection = extras.getString("directionOfBench");
        visibility = extras.getString("visibility");
        timestamp = extras.getString("timestamp");
        userId = extras.getString("userId");

        // Both null and empty mean that no bearing was recorded, so the label is hidden rather
        // than showing a lone dash.
        if ((benchDirection != null) && (!benchDirection.equals(""))){
            directionOfBench.setVisibility(View.VISIBLE);
            directionOfBench.setText(String.format("%s %s","-", benchDirection));
        } else { directionOfBench.setVisibility(View.GONE);}

        //call the setHasBench() which controls the hasBench button.
        setHasBench();

        //call the imageButton method to add images to the spot
        imageButton();
        // Registers the delete and visibility handlers; neither acts until the user taps.
        setDeleteButton();
        setVisibilityButton();

        //show the description, or a hint to the owner when there is none
        if (TextUtils.isEmpty(extras.getString("description"))) {
            // Only the spot's owner, matched by username against MainActivity.username, gets an
            // empty field with a hint; for anyone else an empty description is hidden.
            if (extras.getString("username").equals(MainActivity.username)) {
                description.setHint("Enter a description...");
            } else {
                description.setVisibility(View.GONE);
            }
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(extras.getString("description"));
        }

        // Root folder for spot images; uploadImage stores each file at Images/<spotUid>, the same
        // path the delete handler removes.
        storage  = FirebaseStorage.getInstance();
        storageReference = storage.getReference("Images");

        getImages();
        }

    /**
     * Shows the stored picture when the "image" extra is true, otherwise clears and hides the
     * view. The view starts fully transparent so it can fade in once the bitmap is ready.
     */
    private void getImages() {
        imageView.setAlpha(0f);

        if (extras != null && extras.getBoolean("image")) {

            String url = extras.getString("imageUrl");

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            // Loads the URL as a raw bitmap so it can be reshaped before display; on failure both
            // the image and the spinner are hidden.
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(url)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            imageView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            // Draws the source through a clamped BitmapShader into a rounded
                            // rectangle with 50 px corners, which leaves the corners transparent.
                            Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                            Canvas canvas = new Canvas(rounded);
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                            canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 50, 50, paint);

                            // Downscales to a quarter of the original size, so a 4000×3000 photo
                            // shows at 1000×750 and its 50 px corners appear at about 12.5 px.
                            Bitmap resizedBitmap = getResizedBitmap(rounded, bitmap.getWidth() / 4, bitmap.getHeight() / 4);

                            Glide.with(getApplicationContext())
                                    .asBitmap()
                                    .load(resizedBitmap)
                                    .into(imageView);
                            imageView.animate().alpha(1f).setDuration(250);
                            progressBar.setVisibility(View.GONE);

                        }
                    });
        } else {
            // Clearing cancels any earlier Glide request aimed at this view, so a late load cannot
            // show a picture for a spot that has none.
            Glide.with(getApplicationContext()).clear(imageView);
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Fits the image inside maxWidth × maxHeight while keeping its aspect ratio. Landscape images
     * (ratio above 1) take the full width; square and portrait images take the full height. For
     * example, 1200×900 with limits 300×225 gives a ratio of 1.333, so the result is 300 ×
     * (int)(300/1.333) = 300×225.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxWidth, int maxHeight) {
        float bitmapRatio = ((float) image.getWidth() / (float) image.getHeight());
        int newWidth, newHeight;
        if (bitmapRatio > 1) {
            newWidth = maxWidth;
            newHeight = (int) (maxWidth / bitmapRatio);
        } else {
            newHeight = maxHeight;
            newWidth = (int) (maxHeight * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
    }

    /**
     * Opens a chooser for any image type; the chosen Uri comes back in onActivityResult under
     * PICK_IMAGE_REQUEST.
     */
    private void imageButton(){
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
            }
        });
    }


    /**
     * Tapping delete asks for confirmation; Yes removes the Firestore document and then its
     * Storage image, and afterwards opens MainActivity.
     */
    private void setDeleteButton(){
        deleteButton = findViewById(R.id.fullSDeleteButton);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        FirebaseFirestore db = FirebaseFirestore.getInstance();

                        // The whole Spots collection is read and scanned, because the document is
                        // matched by the on-screen values rather than by the spotUid extra.
                        db.collection("Spots").get().addOnSuccessListener(queryDocumentSnapshots -> {
                            for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                String uid = document.getId();

                                Spot spot = document.toObject(Spot.class);

                                Log.d("timestamp2", spot.getTimestamp().toString());

                                // A document matches only when its name, the string form of its
                                // timestamp and its username all equal the values on this screen;
                                // the text fields are trimmed first.
                                if(topSpotName.getText().toString().trim().equals(spot.getName()) && timestamp.equals(spot.getTimestamp().toString()) && username.getText().toString().trim().equals(spot.getUsername())){
                                    tempUid = uid;
                                    //Delete the spot from the Spots collection
                                    db.collection("Spots").document(tempUid)
                                            .delete()
                                            .addOnSuccessListener(aVoid -> {
                                        // The image is deleted only after the document delete
                                        // succeeds, from Images/<uid>, the same path uploadImage
                                        // uses.
                                        storage = FirebaseStorage.getInstance();
                                        StorageReference storageReference = storage.getReference();

                                        // Create a reference to the file to delete
                                        StorageReference imageRef = storageReference.child("Images/" + tempUid);

                                        // Delete the file
                                        imageRef.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                // MainActivity is opened from the complete listener,
                                                // so navigation happens whether the file deletion
                                                // succeeded or failed, for example when the spot had
                                                // no image.
                                                Intent i = new Intent(getApplicationContext(),MainActivity.class);
                                                startActivity(i);
                                            }
                                        });
                                    });

                                    // Leaves the scan after the first match, so at most one
                                    // document is deleted.
                                    break;
                                }
                            }

                        });

                        // Ends the switch for the Yes case.
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        deleteButton.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_baseline_delete_24)
                    .setTitle("Delete Spot")
                    .setMessage("Are you sure you want to delete this Spot?")
                    .setPositiveButton("Yes", listener)
                    .setNegativeButton("No", listener)
                    .show();

        });
    }

    /**
     * Wires the bench checkbox and the compass button. Unchecking hides and empties the direction
     * label; the compass button freezes the current heading into benchDirection and asks for
     * confirmation.
     */
    private void setHasBench(){
        hasBench.setClickable(true);
        hasBench.setFocusable(true);
        hasBench.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only unchecking is handled here; checking happens through a confirmed compass
                // reading, which sets the box itself.
                if (!isChecked){
                    directionOfBench.setAlpha(1f);
                    directionOfBench.animate().alpha(0f).setDuration(250);
                    directionOfBench.setVisibility(View.GONE);
                    directionOfBench.setText("");

                }
            }
        });

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        FirebaseFirestore db = FirebaseFirestore.getInstance();


                                    //add the data
                                    DocumentReference spotRef = db.collection("Spots").document(extras.getString("spotUid"));

                                    // Confirming writes just directionOfBench to the document at
                                    // once, separately from the main save button.
                                    Map<String, Object> updates = new HashMap<>();
                                    updates.put("directionOfBench", benchDirection);
                                    Log.d("updates", String.valueOf(updates));

                                    //this will update only the fields in the updates hashmap.
                                    spotRef.update(updates)
                                            .addOnCompleteListener(task -> {
                                                // The keyboard is hidden when the write completes,
                                                // whatever the outcome.
                                                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
                                            });

                        //stop the compass
                        stopCompass=true;
                        // The label is rebuilt from the confirmed reading and faded in from
                        // transparent.
                        directionOfBench.setText(String.format("%s %s","-", benchDirection));
                        directionOfBench.setAlpha(0f);
                        directionOfBench.setVisibility(View.VISIBLE);
                        directionOfBench.animate().alpha(1f).setDuration(250);
                        //set the hasbench checkbox to true
                        hasBench.setChecked(true);

                        break;

                    //Cancel button clicked
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel also freezes the compass, then swaps back the bearing saved
                        // before this tap, so a later save writes the old value.
                        stopCompass=true;
                        //keep the direction the spot had before this reading
                        benchDirection = previousBenchDirection;
                        break;
                }
            }
        };

        benchDirectionButton.setOnClickListener(v -> {
            //restart the compass so the reading is current
            stopCompass = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            previousBenchDirection = benchDirection;
            // Builds text such as "NE (47.26)°" from direction "NE" and azimuth 47.256; with the
            // two-character "N " label it becomes "N  (12.5)°".
            benchDirection = String.format("%s %s%s%s%s", direction, "(", df.format(azimuthDegrees), ")", "°");
            builder.setIcon(R.drawable.ic_baseline_360_24)
                    .setTitle("You are facing:")
                    .setMessage(benchDirection)
                    .setPositiveButton("Confirm", listener)
                    .setNegativeButton("Cancel",listener)
                    .show();

        });
    }

    private void setVisibilityButton(){
        visibilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            FragmentManager manager = getSupportFragmentManager();
            //change the selection data through the new instance method in the Visibility Dialog
            VisibilityDialog dialog = VisibilityDialog.newInstance("Spot", visibility);
            dialog.show(manager, "visibility");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Only a successful pick from this screen's own chooser that carries a Uri is handled;
        // anything else leaves filePath and the preview as they were.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null){
            filePath = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);

                Bitmap rotatedBitmap = null;

                // CheckImageRotation receives the decoded bitmap and a new stream on the same Uri;
                // a null result keeps the unrotated bitmap.
                rotatedBitmap = CheckImageRotation.rotateImage(bitmap,getApplication().getContentResolver().openInputStream(filePath));

                if(rotatedBitmap != null){
                    bitmap = rotatedBitmap;
                }

                //TRANSFORM THE IMAGE INTO THE SHAPE OF THE CARDVIEW
                Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas canvas = new Canvas(rounded);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 50, 50, paint);

                //RESIZE THE IMAGE FOR THE CARDVIEW
                Bitmap resizedBitmap = getResizedBitmap(rounded, bitmap.getWidth() / 4, bitmap.getHeight() / 4);

                //SET THE IMAGE
                Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(resizedBitmap)
                        .into(imageView);

                imageView.setVisibility(View.VISIBLE);
                imageView.animate().alpha(1f).setDuration(250);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    //Here we add the spot to the database.
    private void save(final String spotUid) {
        // Saving waits for the button; onCreate only registers this listener.
        saveBtn.setOnClickListener(v -> {

            new ProgressDialog(this);
            uploadImage(spotUid);

        });


    }

    /**
     * With a picked image, uploads it to Images/<spotUid>, fetches its download URL and passes
     * that on to uploadSpot, which writes the document. With no pick, updates the document's
     * fields directly and keeps the image fields from the extras.
     */
    private void uploadImage(String spotUid) {
        if (filePath != null) {

            final ProgressDialog progressDialog = new ProgressDialog(SpotEdit.this);
            progressDialog.setTitle("Uploading...");
            progressDialog.show();

            // Stored under the document id, as CreateSpot's upload is, so delete finds it.
            StorageReference ref = storageReference.child(spotUid);

            // The dialog stays open through the upload and the URL lookup; uploadSpot or the
            // failure handler dismisses it.
            ref.putFile(filePath)
                    .addOnSuccessListener(taskSnapshot -> {

                        Toast.makeText(SpotEdit.this, "Image uploaded successfully.", Toast.LENGTH_SHORT).show();

                        // The download URL can only be requested after the upload succeeds, which
                        // is why uploadSpot runs inside this callback.
                        taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                String uriString =  uri.toString();
                                System.out.println("here" + uriString);

                             uploadSpot(spotUid, uriString, progressDialog); //This line of code calls the following method.

                            }
                        });

                    })

                    .addOnFailureListener( e -> {
                        // After a failed upload the screen stays open with the edits intact, so
                        // the user can save again.
                        progressDialog.dismiss();
                        Toast.makeText(SpotEdit.this, "Failed to upload, try again later.", Toast.LENGTH_SHORT).show();
                    });
        } else {
            //set spot data in firebase
            DocumentReference spotRef = db.collection("Spots").document(spotUid);


            //Build the spot data
            Map<String, Object> spot = new HashMap<>();
            // update() changes only the listed fields and fails if the document no longer exists;
            // restartCard runs from the complete listener either way.
            spot.put("name",topSpotName.getText().toString().trim());
            spot.put("userId", userId);
            spot.put("latitude", latitudeNumber);
            spot.put("longitude", longitudeNumber);
            spot.put("description",description.getText().toString().trim());
            spot.put("bench",hasBench.isChecked());

            // An unchecked bench always stores an empty direction, even if a reading was confirmed
            // earlier.
            if (!hasBench.isChecked()) {
                spot.put("directionOfBench","");
            } else {
                spot.put("directionOfBench", benchDirection);
            }

            // The image fields are copied from the extras so this path keeps whatever picture the
            // spot already had.
            spot.put("imageUrl", extras.getString("imageUrl"));
            spot.put("image", extras.getBoolean("image"));
            spot.put("visibility",visibility);
            Log.d("updates", String.valueOf(spot));

            spotRef.update(spot)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            restartCard(spotUid, extras.getString("imageUrl"));
                        }
                    });
        }
    }

    /**
     * Writes the spot after a new image upload. A changed name takes the first branch, which also
     * renames every rating. An unchanged name writes only when the stored URL differs, or when it
     * is null or equal but the spot had no image before. Each path dismisses the dialog and
     * finishes.
     */
    final void uploadSpot(String spotUid, String uriString, ProgressDialog progressDialog) {



        DocumentReference spotRef = db.collection("Spots").document(spotUid);

        // The name is compared with the original extra; any difference after trimming counts as a
        // rename.
        if (!extras.getString("name").equals(topSpotName.getText().toString().trim())) {
                                        //Build the spot data
                                        Map<String, Object> spot = new HashMap<>();
                                        spot.put("name", topSpotName.getText().toString().trim());
                                        spot.put("userId", userId);
                                        spot.put("latitude", latitudeNumber);
                                        spot.put("longitude", longitudeNumber);
                                        spot.put("description", description.getText().toString().trim());
                                        spot.put("bench", hasBench.isChecked());

                                        if (!hasBench.isChecked()) {
                                            spot.put("directionOfBench", "");
                                        } else {
                                            spot.put("directionOfBench", benchDirection);
                                        }

                                        // When reached from uploadImage, filePath is set, so this
                                        // stores the new URL and marks the spot as having an
                                        // image.
                                        if (filePath != null){
                                            spot.put("imageUrl", uriString);
                                            spot.put("image", true);
                                        } else {
                                            spot.put("image", false);
                                        }
                                        spot.put("visibility", visibility);
                                        Log.d("updates", String.valueOf(spot));


                                        // A merge-set keeps any fields of the document that this
                                        // map does not list.
                                        spotRef.set(spot, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {

                                                        //UPDATE THE RATINGS COLLECTION/DOCUMENT WITH THE NEW NAME
                                                        db.collection("Spots").document(spotUid).collection("Ratings").get()
                                                                .addOnSuccessListener(queryDocumentSnapshots -> {

                                                                    // Each rating under the spot is rewritten with its
                                                                    // own username and rating, the new spot name and
                                                                    // type "spot", merged into the same document id.
                                                                    // These writes are started but not awaited.
                                                                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                                                        String uid = document.getId();

                                                                        DocumentReference ratingRef = db.collection("Spots").document(spotUid).collection("Ratings").document(uid);

                                                                        Rating rating = document.toObject(Rating.class);

                                                                        //Update the current document with the new information as it will match a spot.
                                                                        Map<String, Object> ratingInfo = new HashMap<>();

                                                                        ratingInfo.put("username", rating.getUsername());
                                                                        ratingInfo.put("rating", rating.getRating());
                                                                        ratingInfo.put("name", topSpotName.getText().toString().trim());
                                                                        ratingInfo.put("type", "spot");

                                                                        //this will update only the fields in the updates hashmap.
                                                                        ratingRef.set(ratingInfo, SetOptions.merge());

                                                                    }
                                                                }).addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                progressDialog.dismiss();
                                                                restartCard(spotUid, uriString);
                                                            }
                                                        }).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                            // A complete listener runs on success and on
                                                            // failure, so the dialog is closed and the screen
                                                            // finished once the ratings query ends.
                                                            @Override
                                                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                progressDialog.dismiss();
                                                                restartCard(spotUid, uriString);
                                                            }
                                                        });

                                                    }
                                                });



        } else {

            // With an unchanged name, a null stored URL or one equal to the new URL means the
            // image reference itself has not moved.
            if (extras.getString("imageUrl") == null || extras.getString("imageUrl").equals(uriString)){
                // The document is still written when the spot previously had no image, so its
                // image flag and URL get set.
                if(filePath!=null && !extras.getBoolean("image")) {
                        //Build the spot data
                        Map<String, Object> spot = new HashMap<>();
                        spot.put("name",topSpotName.getText().toString().trim());
                        spot.put("userId", userId);
                        spot.put("latitude", latitudeNumber);
                        spot.put("longitude", longitudeNumber);
                        spot.put("description",description.getText().toString().trim());
                        spot.put("bench",hasBench.isChecked());

                        if (!hasBench.isChecked()) {
                            spot.put("directionOfBench","");
                        } else {
                            spot.put("directionOfBench", benchDirection);
                        }

                        if (filePath != null) {
                            spot.put("imageUrl", uriString);
                            spot.put("image", true);
                        } else {
                            spot.put("image", false);
                        }
                        spot.put("visibility", visibility);

                        spotRef.set(spot, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                progressDialog.dismiss();
                                restartCard(spotUid, uriString);
                            }
                        });

                } else {
                    // In this case no fields are written, so the other edits are not saved on this
                    // path before the screen closes.
                    progressDialog.dismiss();
                    restartCard(spotUid, uriString);
                }
            } else {
                //Build the spot data
                Map<String, Object> spot = new HashMap<>();
                // The stored URL differs from the new one, so the full field set is merged with
                // the new URL.
                spot.put("name",topSpotName.getText().toString().trim());
                spot.put("userId", userId);
                spot.put("latitude", latitudeNumber);
                spot.put("longitude", longitudeNumber);
                spot.put("description",description.getText().toString().trim());
                spot.put("bench",hasBench.isChecked());

                if (!hasBench.isChecked()) {
                    spot.put("directionOfBench","");
                } else {
                    spot.put("directionOfBench", benchDirection);
                }

                if (filePath != null) {
                    spot.put("imageUrl", uriString);
                    spot.put("image", true);
                } else {
                    spot.put("image", false);
                }
                spot.put("visibility", visibility);

                spotRef.set(spot, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        progressDialog.dismiss();
                        restartCard(spotUid, uriString);
                    }
                });


            }
        }



    }

    /**
     * Every save path ends here; it finishes the activity, which returns to the previous screen.
     */
    final void restartCard(String spotUid, String imageUrl) {
        finish();
    }

   /**
    * Splits a decimal coordinate into whole degrees, minutes and seconds, all truncated. For
    * example, -33.8688 gives deg -33, then 0.8688×60 = 52.128 so min -52, then 0.128×60 = 7.68 so
    * sec -7; the signs are dropped and "S" is added, giving "33° 52' 7'' S".
    */
   private String latLngToDms(double toConvert, String latOrLng) {
        Integer deg = (int) toConvert;
        double d = toConvert - deg;
        double temp = (d * 60);
        Integer min = (int) temp;
        d = temp - min;
        Integer sec = (int) (d * 60);

       // The integer casts keep the sign of a negative input, so each part is made positive and
       // the hemisphere letter carries the sign instead.
       if (deg<0) {
           deg*=-1;
       }
       if (min<0) {
           min*=-1;
       }
       if (sec<0) {
           sec*=-1;
       }

       String direction ="";

       // the hemisphere comes from the sign of the original value
       if (latOrLng.equals("latitude")){
           // Exactly 0 is not greater than 0, so it is labelled S for latitude and W for
           // longitude.
           if (toConvert>0){
               direction="N";
           } else { direction="S"; }
       } else if (latOrLng.equals("longitude")){
           if (toConvert>0){
               direction="E";
           } else { direction="W"; }
       }
        // Any latOrLng other than "latitude" or "longitude" leaves the direction letter empty.
        return String.format("%s%s %s%s %s%s %s",deg, "°", min, "'", sec, "''", direction);
    }

    //add the accelerometer and magnetometer listners and unlisteners
    @Override
    protected void onStart() {
        super.onStart();
        // Both sensors report to this activity; a missing sensor is skipped, and the compass then
        // never gets a valid rotation matrix.
        if (mSensorAccelerometer != null) {
            mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (mSensorMagnetometer != null) {
            mSensorManager.registerListener(this, mSensorMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // One call removes this listener from both sensors, so no readings arrive while the screen
        // is stopped.
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are dropped entirely while frozen, including the stored raw readings.
        if(stopCompass == false) {
            // first, check to see which sensor triggered the event
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // The values are cloned so later events cannot change the stored arrays from
                    // underneath; each array holds the latest reading of its own sensor.
                    mAccelerometerData = event.values.clone();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mMagnetometerData = event.values.clone();
                    break;
            }
            // we need to use the mRotationM matrix for the orientation
            float[] mRotationM = new float[9];
            // getRotationMatrix returns false when the readings cannot give a matrix, such as
            // while one array still holds its initial zeros.
            boolean rotationOK = SensorManager.getRotationMatrix(mRotationM, null,
                    mAccelerometerData, mMagnetometerData);
            float[] mOrientation = new float[3];
            // With no matrix, mOrientation stays all zeros, the azimuth becomes 0, no sector
            // matches, and direction keeps its previous label.
            if (rotationOK) {
                SensorManager.getOrientation(mRotationM, mOrientation);
            }
            df = new DecimalFormat("#.##");

            // The azimuth comes in radians from -π to π; for example, -1.0 rad gives -57.3°, which
            // becomes 302.7° after adding 360 and falls in the NW sector.
            azimuthDegrees = mOrientation[0] * (180 / Math.PI);
            if (azimuthDegrees < 0.0d) {
                azimuthDegrees += 360;
            }
            // Checking degrees to display to the user the current direction.
            if (azimuthDegrees < 360f && azimuthDegrees > 360f - 22.5f || azimuthDegrees > 0.0f && azimuthDegrees < 0.0f + 22.5f) {
                direction = "N ";
            } else if (azimuthDegrees > 45.0f - 22.5f && azimuthDegrees < 45.0f + 22.5f) {
                direction = "NE";
            } else if (azimuthDegrees > 90.0f - 22.5f && azimuthDegrees < 90.0f + 22.5f) {
                direction = "E ";
            } else if (azimuthDegrees > 135.0f - 22.5f && azimuthDegrees < 135.0f + 22.5f) {
                direction = "SE";
            } else if (azimuthDegrees > 180.0f - 22.5f && azimuthDegrees < 180.0f + 22.5f) {
                direction = "S ";
            } else if (azimuthDegrees > 225.0f - 22.5f && azimuthDegrees < 225.0f + 22.5f) {
                direction = "SW";
            } else if (azimuthDegrees > 270.0f - 22.5f && azimuthDegrees < 270.0f + 22.5f) {
                direction = "W ";
            } else if (azimuthDegrees > 315.0f - 22.5f && azimuthDegrees < 315.0f + 22.5f) {
                direction = "NW";
                }
        }
    }

    @Override
    public void onSelectedData(String data) {
        // Stores the value chosen in the visibility dialog (the VisibilitySelection callback); it
        // is saved only when the user presses save.
        visibility = data;
        System.out.println(data);
    }

    /**
     * Calls super.onBackPressed directly, skipping this class's override, so choosing Yes leaves
     * without showing the confirmation dialog again.
     */
    final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                //Yes button clicked
                super.onBackPressed();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                break;
        }
    };

    @Override
    public void onBackPressed() {

        // Back never leaves straight away; the user must confirm leaving without saving, and No
        // keeps the screen open with its edits.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_baseline_save_24)
                .setTitle("Save Settings")
                .setMessage("Do you want to leave without saving?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener)
                .show();

    }


}
