/*
 * Shows a support dialog that offers three in-app purchases beside a small map with no gestures,
 * where the user's picture marks their first spot. The static show method uses a private
 * preference counter to decide whether the dialog appears at all. Inside the dialog, the map
 * (through getMapAsync) and the profile picture (from HomeFragment's memory cache or from Firebase
 * Storage) can arrive in either order. Both paths call setMapMarker, which acts only once mMap is
 * set; every call site first checks that profilePicBitmap is non-null. Purchases go through
 * HomeFragment's shared billing client, which must already be ready.
 */
package com.valroto.topspots.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.valroto.topspots.R;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.User;
import com.valroto.topspots.services.MLRoundedImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SupportDialog extends DialogFragment implements OnMapReadyCallback {

    /**
     * The preference file and its keys hold the launch counter, the time of the last prompt and an
     * opt-out flag that show reads.
     */
    private static final String PREF_NAME = "APP_SUPPORT";
    private static final String LAUNCHES = "LAUNCHES";
    private static final String LAST_PROMPT = "LAST_PROMPT";
    private static final String DISABLED = "DISABLED";
    /**
     * show displays the dialog on the call after this many counted launches. Counting from 0, that
     * is the 11th call, after which the counter resets.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    private static final int MILLIS_UNTIL_PROMPT = 3 * 24 * 60 * 60 * 1000;
    private static final int DAYS_UNTIL_PROMPT = 3;
    private FragmentActivity mContext;
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady runs. setMapMarker returns early while it is null.
     */
    public GoogleMap mMap;
    private CircleImageView profilePicCircle;
    /**
     * Set from the memory cache or from the storage download. setMapMarker builds the marker icon
     * from it, so it must be non-null before that call.
     */
    private Bitmap profilePicBitmap;

    public static SupportDialog newInstance() {
        return new SupportDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates into the dialog's container. The layout must hold the map fragment R.id.map3,
        // which initialiseMap later finds through the child fragment manager.
        return inflater.inflate(R.layout.support_dialog, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        // Starts the asynchronous map request first, so the map can load while the picture is
        // looked up.
        initialiseMap();
        profilePicCircle = view.findViewById(R.id.profilePic5);


        // MainActivity.username is a static field shared with other screens. When it is set, it
        // names the picture in both the cache and storage.
        if (MainActivity.username != null) {
            // getProfilePic returns a bitmap only on a cache hit. On a miss it returns null, and
            // its download listener shows the image and places the marker later.
            profilePicBitmap = getProfilePic(MainActivity.username);

            if (profilePicBitmap != null) {
                profilePicCircle.setImageBitmap(profilePicBitmap);
                // Marks the map now if getMapAsync has delivered it; otherwise onMapReady does.
                setMapMarker();
            }
        } else {
            // getUsername also copies the name it finds into MainActivity.username once its query
            // succeeds.
            String uname = getUsername();

            if (!uname.equals("")) {
                profilePicBitmap = getProfilePic(uname);

                if (profilePicBitmap != null) {
                    profilePicCircle.setImageBitmap(profilePicBitmap);
                    setMapMarker();
                }
            }
        }

        // Removes the title bar and makes the window background transparent, so only the layout's
        // own shape is visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);

        // Each button buys a different product id. Each id must appear in the list that buy
        // queries, or the purchase does nothing.
        Button buy99Btn = view.findViewById(R.id.buy99Btn);
        Button buy149Btn = view.findViewById(R.id.buy149Btn);
        Button buy299Btn = view.findViewById(R.id.buy299Btn);

        buy99Btn.setOnClickListener(v -> {
            buy("premium");
        });

        buy149Btn.setOnClickListener(v -> {
            buy("premium149");
        });

        buy299Btn.setOnClickListener(v -> {
            buy("premium299");
        });

        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Queries the details of all three products and launches the purchase flow for the one whose
     * id equals productID. Nothing happens if the shared client isn't ready, the query fails, or
     * no returned product matches.
     */
    private void buy(String productID) {

        if (HomeFragment.billingClient.isReady()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Arrays.asList("premium", "premium149", "premium299"))
                    .setType(BillingClient.SkuType.INAPP)
                    .build();

            HomeFragment.billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                    // Only an OK response is acted on; any other code is dropped without a
                    // message.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        for (SkuDetails sku : list) {
                            if (sku.getSku().equals(productID)) {

                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(sku)
                                        .build();

                                // Runs inside the async callback, so getActivity() is read when
                                // the response arrives rather than when the button was tapped.
                                HomeFragment.billingClient.launchBillingFlow(getActivity(), flowParams);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Meant to be called once per launch. It counts the launch, records the first prompt time
     * once, and shows the dialog when the count passes LAUNCHES_UNTIL_PROMPT, then resets the
     * count. With DISABLED set, nothing is counted and the dialog never shows.
     */
    public static void show(Context context, FragmentManager fm) {
        final SharedPreferences prefs = getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        final long now = System.currentTimeMillis();
        // A stored 0 means no time has been recorded yet, so the first call stamps the current
        // time.
        if (prefs.getLong(LAST_PROMPT, 0) == 0) {
            editor.putLong(LAST_PROMPT, now);
        }
        boolean shouldShow = false;
        if (!prefs.getBoolean(DISABLED, false)) {
            // Example: a stored 10 becomes 11, which is greater than 10, so shouldShow is true and
            // the count is reset to 0 below.
            final int launches = prefs.getInt(LAUNCHES, 0) + 1;
            shouldShow = launches > LAUNCHES_UNTIL_PROMPT;
            editor.putInt(LAUNCHES, launches);
        }
        // The reset is written with apply, which saves in the background. The path that doesn't
        // show the dialog uses commit, which writes synchronously.
        if (shouldShow) {
            editor
                    .putInt(LAUNCHES, 0)
                    .putLong(LAST_PROMPT, System.currentTimeMillis())
                    .apply();

            // FragmentManager's show throws IllegalStateException if the manager's state has
            // already been saved. That exception is only logged, and the counter has already been
            // reset.
            try {
                SupportDialog supportDialog = new SupportDialog();
                supportDialog.show(fm, "support");
            } catch (IllegalStateException e) {
                Log.d("State", "Exception", e);
            }
        } else {
            editor.commit();
        }
    }

    /**
     * Scans every Users document for one whose userId equals the signed-in uid and, on success,
     * copies its username into MainActivity.username. The one-element array lets the lambda write
     * the result. The method returns whatever username[0] holds at the moment of return, which is
     * "" unless it has already been set.
     */
    private String getUsername() {
        final String currentUID = FirebaseAuth.getInstance().getUid();
        final String[] username = {""};

        FirebaseFirestore.getInstance().collection("Users").get().addOnSuccessListener(queryDocumentSnapshots -> {
            for (QueryDocumentSnapshot snapshot : queryDocumentSnapshots) {
                User user = snapshot.toObject(User.class);
                String userID = user.getUserId();

                if (currentUID.equals(userID)) {
                    username[0] = user.getUsername();
                    MainActivity.username = username[0];
                    break;
                }
            }
        });

        return username[0];
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the cached bitmap for username, or null. On a cache miss while the fragment is
     * attached, it downloads "Profile Pictures/<username>", decodes and caches it, then shows it
     * and updates the marker from the completion listener. When the fragment is detached, it only
     * returns the cache result.
     */
    private Bitmap getProfilePic(final String username) {

        final FirebaseStorage fbStorage = FirebaseStorage.getInstance();

        Bitmap profilePicture = HomeFragment.getBitmapFromMemCache(username);

        if (isAdded()) {
            if (profilePicture != null) {
                return profilePicture;
            } else {
                StorageReference pathReference = fbStorage.getReference().child("Profile Pictures/" + username);

                final Bitmap[] fbProfilePicture = {null};

                // getBytes fails its task if the file exceeds this 1 MB limit, so the picture
                // stays unset.
                final long ONE_MEGABYTE = 1024 * 1024;
                pathReference.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // decodeByteArray returns null for bytes it cannot decode, and the
                        // completion listener then does nothing.
                        fbProfilePicture[0] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        HomeFragment.addBitmapToMemoryCache(username, fbProfilePicture[0]);
                    }
                }).addOnCompleteListener(new OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(@NonNull Task<byte[]> task) {
                        // onComplete runs after both success and failure; the non-null check is
                        // what tells the two apart.
                        if (fbProfilePicture[0] != null) {
                            profilePicBitmap = fbProfilePicture[0];
                            profilePicCircle.setImageBitmap(profilePicBitmap);
                            setMapMarker();
                        }
                    }
                });
            }
        }

        return profilePicture;
    }

    /**
     * Needs profilePicBitmap set; until onMapReady has set mMap it does nothing, and onMapReady
     * calls it then. Waits for the map to load, freezes interaction, then marks the user's first
     * spot or a fixed default.
     */
    private void setMapMarker() {
        if (mMap == null) {
            return;
        }

        // The callback runs once the map has rendered, so all setup waits for the load. A later
        // call to setMapMarker replaces any callback set earlier.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                mMap.getUiSettings().setAllGesturesEnabled(false);
                // Returning true consumes marker taps, so the map neither opens an info window nor
                // moves the camera.
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return true;
                    }
                });
                // The 75-pixel top padding moves the map's visible centre, and so the marked spot,
                // downward.
                mMap.setPadding(0, 75, 0, 0);

                // The marker icon is built from profilePicBitmap by
                // MLRoundedImageView.getCroppedBitmap with the argument 85.
                Bitmap mapIcon = MLRoundedImageView.getCroppedBitmap(profilePicBitmap, 85);

                FirebaseFirestore db = FirebaseFirestore.getInstance();
                CollectionReference spotsRef = db.collection("Spots");

                // The success and completion lambdas share this mutable flag, because a lambda
                // cannot reassign a captured local variable.
                AtomicBoolean found = new AtomicBoolean(false);

                // Reads every Spots document and marks only the first one whose username equals
                // MainActivity.username, then moves the camera there at zoom 5.
                spotsRef.get().addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot spotSnapshot : queryDocumentSnapshots) {
                        Spot spot = spotSnapshot.toObject(Spot.class);
                        String username = spot.getUsername();

                        // Compares against the static MainActivity.username, which can differ from
                        // the name passed to getProfilePic.
                        if (!username.equals(MainActivity.username)) {
                            continue;
                        }

                        MarkerOptions options = new MarkerOptions()
                                .position(new LatLng(spot.getLatitude(), spot.getLongitude()))
                                .icon(BitmapDescriptorFactory.fromBitmap(mapIcon));

                        mMap.addMarker(options);

                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(spot.getLatitude(), spot.getLongitude()), 5));
                        found.set(true);
                        break;
                    }
                }).addOnCompleteListener(task -> {
                    // No spot of the user found: fall back to a fixed default location
                    if (!found.get()) {
                        // found stays false when the read fails, so a failed query also gets the
                        // default marker.
                        MarkerOptions options = new MarkerOptions()
                                .position(new LatLng(54.978680, -1.622930))
                                .icon(BitmapDescriptorFactory.fromBitmap(mapIcon));

                        mMap.addMarker(options);

                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(54.978680, -1.622930), 5));
                    }
                });
            }
        });
    }

    /**
     * Finds the embedded SupportMapFragment and requests its map, which onMapReady receives. It
     * does nothing while the fragment is detached.
     */
    public void initialiseMap() {
        if (!isAdded()) {
            return;
        }
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map3);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // A profile picture that came before the map is marked now.
        if (profilePicBitmap != null) {
            setMapMarker();
        }
    }
}
