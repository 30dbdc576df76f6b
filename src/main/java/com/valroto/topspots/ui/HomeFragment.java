/*
 * Home screen that shows a feed of spots or tours posted by the signed-in user and their friends,
 * with native ads mixed in. It also shows sunrise and sunset times for the device position, a
 * premium badge driven by in-app billing, and progress for pending image uploads. A feed load runs
 * getFriends, which finds the user and their friends in Firestore, then getSpots or getTours,
 * which keep ten items for the first page and every match for paging; loadNativeAds or addToList
 * then shows them. The loadingFeed and isLoading flags and the clickable state of the two labels
 * keep loads from overlapping, and the labels' vertical offsets record which feed is showing.
 * getUsername must run before getFriends because it sets prefs.
 */
package com.valroto.topspots.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.rmen.sunrisesunset.SunriseSunset;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.valroto.topspots.R;
import com.valroto.topspots.adapters.EndlessRecyclerViewScrollListener;
import com.valroto.topspots.adapters.HomeAdapter;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.Tour;
import com.valroto.topspots.models.User;
import com.valroto.topspots.services.OnBackPressed;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment implements OnBackPressed, PurchasesUpdatedListener {

    private static final String FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    /**
     * Number of native ads requested per feed load; loadNativeAds also treats this many failures
     * as all of them having failed.
     */
    public static final int NUMBER_OF_ADS = 3;

    /**
     * The hosting activity, captured in onCreate; used as the context for views, billing,
     * location, intents and toasts.
     */
    private FragmentActivity mContext;

    View mView;

    /**
     * Set while loadMore's delayed append is pending, so scrolling to the bottom again does not
     * start a second page.
     */
    boolean isLoading = false;
    /**
     * True from getFriends until the feed is shown by addToList or found empty; refresh, resume
     * and first load do not start another feed while it is set.
     */
    boolean loadingFeed = false;
    private FirebaseStorage storage;
    private String username;
    private ProgressBar progressBar;

    private AdLoader adLoader;
    /**
     * Public and static: each onViewCreated replaces it with a newly connected client, and every
     * reader sees the latest one.
     */
    public static BillingClient billingClient;

    private RecyclerView recyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;
    private HomeAdapter homeAdapter;
    private NestedScrollView scrollView;
    private ImageView premiumBadge;
    /**
     * Static so the static showNotification can post a snackbar on it; it holds the view of the
     * most recently created fragment.
     */
    public static SwipeRefreshLayout swipeRefreshLayout;
    private TableRow sunriseSunsetRow;
    private TextView sunrise;
    private TextView sunset;
    private TextView noOfImages;
    private TextView spotsText;
    private TextView toursText;
    private TextView welcomeText;
    private TextView welcomePara;
    public static CircleImageView profilePic;

    private SharedPreferences prefs;


    // Spots and tours buttons
    private LinearLayout spotAndTourBtns;
    private CardView createSpot;
    private CardView createTour;

    // Compass Card
    private CardView compassCard;

    /**
     * Which feed is showing, "spots" or "tours"; addToList and loadMore read it to set label
     * clickability and to pick allSpots or allTours.
     */
    private String list = "spots";

    private int total;

    /**
     * The same list instance that HomeAdapter holds, so every change here must be followed by a
     * notify call; it holds Spot or Tour items, UnifiedNativeAd entries, and a trailing null while
     * loadMore is pending.
     */
    private List<Object> mRecyclerViewItems = new ArrayList<>();
    /**
     * Ads returned by the current AdLoader; cleared at the start of each loadNativeAds.
     */
    private final List<UnifiedNativeAd> mNativeAds = new ArrayList<>();

    /**
     * Usernames of the current user's friends, filled by getFriends and used by getSpots and
     * getTours to filter posts.
     */
    private final List<String> friendsList = new ArrayList<>();
    /**
     * Every matching spot, newest first; the first ten go on screen and loadMore pages through the
     * rest. allTours plays the same part for tours.
     */
    private final List<Object> allSpots = new ArrayList<>();
    private final List<Object> allTours = new ArrayList<>();

    // Get activities fragments
    private List<Fragment> fragments = new ArrayList<>();

    FusedLocationProviderClient client;

    protected LocationManager locationManager;

    public static Bitmap cachedProfilePic;

    /**
     * Static bitmap cache keyed by username, built in onCreate; entry sizes are counted in
     * kilobytes.
     */
    public static LruCache<String, Bitmap> memoryCache;

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private final CollectionReference databaseSpots = db.collection("Spots");
    private FirebaseAuth fAuth;

    // Get location
    private Boolean mLocationPermissionGranted = false;

    Location currentLocation;
    Double latitude;
    Double longitude;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        mContext = getActivity();

        storage = FirebaseStorage.getInstance();

        //Get max memory available
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        //Use 1/8th of available memory for memory cache
        final int cacheSize = maxMemory/8;

        // Sizes each entry in kilobytes to match cacheSize, which is one eighth of the heap limit
        // in kilobytes. A 256 MB limit gives 262144 KB and a 32768 KB cache; a 1080x1080 ARGB_8888
        // bitmap counts as 4556 KB, so about seven such bitmaps fit before the least recently used
        // is evicted.
        memoryCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap){
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Stores a bitmap under the key; when the key is already cached, the old entry is removed
     * first so the new bitmap takes its place. Needs onCreate to have built memoryCache, since the
     * static field is null before that.
     */
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap){
        if(getBitmapFromMemCache(key) == null){
            try{
                memoryCache.put(key, bitmap);
            }
            catch(Exception error){
                Log.d("error", String.valueOf(error));
            }
        }
        else{
            memoryCache.remove(key);
            memoryCache.put(key, bitmap);
        }
    }

    public static Bitmap getBitmapFromMemCache(String key){
        return memoryCache.get(key);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Binds the views, wires the label, card and button clicks, starts billing and the location
     * lookup, and loads the first feed. The adapter gets mRecyclerViewItems itself, so later list
     * changes reach the screen only through notify calls.
     */
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // initialize authorisation
        fAuth = FirebaseAuth.getInstance();

        //Initialize view and adapter
        mView = view;
        recyclerView = mView.findViewById(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        homeAdapter = new HomeAdapter(mContext, mRecyclerViewItems, "home");
        recyclerView.setAdapter(homeAdapter);
        // profilePic is static, so it points at the picture view of the most recently created
        // view.
        profilePic = mView.findViewById(R.id.profilePic4);

        // Get fragments
        fragments = mContext.getSupportFragmentManager().getFragments();

        //retrieve username for uploading spot
        getUsername();

        // Refresh feed
        swipeRefreshLayout = mView.findViewById(R.id.swipeToRefresh);
        // The spinner stays on until addToList or an empty result turns it off.
        swipeRefreshLayout.setRefreshing(true);

        sunrise = mView.findViewById(R.id.sunrise);
        sunset = mView.findViewById(R.id.sunset);
        progressBar = mView.findViewById(R.id.progressBarHome);
        sunriseSunsetRow = mView.findViewById(R.id.sunriseSunset);
        noOfImages = mView.findViewById(R.id.noOfImagesUploading);

        spotsText = view.findViewById(R.id.spots);
        toursText = view.findViewById(R.id.tours);
        // Starting the tours label at offset 120 marks spots as the showing feed. Every later
        // check reads the offsets: spotsText at -120 means tours are showing and toursText at 120
        // means spots are showing.
        toursText.setTranslationY(120);

        welcomeText = view.findViewById(R.id.welcomeText);
        welcomePara = view.findViewById(R.id.welcomePara);

        spotAndTourBtns = view.findViewById(R.id.spotAndTourBtns);
        createSpot = view.findViewById(R.id.createSpotBtn);
        createTour = view.findViewById(R.id.createTourBtn);

        premiumBadge = view.findViewById(R.id.premiumHome);

        compassCard = view.findViewById(R.id.compassCard);

        compassCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment compassDialog = CompassDialog.newInstance();

                compassDialog.show(getActivity().getSupportFragmentManager(), "compassDialog");
            }
        });

        createSpot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext.getApplicationContext(), CreateSpot.class));
            }
        });

        createTour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext.getApplicationContext(), CreateTour.class));
            }
        });

        // Hide premium badge until billing state is known
        premiumBadge.setVisibility(View.GONE);
        premiumBadge.setAlpha(0);

        //Setup billing client
        setUpBillingClient();

        // Pull to refresh clears the feed and reloads whichever list the label offsets show,
        // unless a load is already running; it also rereads the username and the location.
        swipeRefreshLayout.setOnRefreshListener(() -> {

            if(loadingFeed == false){
                // The size is read before clear so the adapter is told how many rows went.
                int size = mRecyclerViewItems.size();

                mRecyclerViewItems.clear();
                homeAdapter.notifyItemRangeRemoved(0, size);

                getUsername();
                getLocationPermission();

                if(spotsText.getTranslationY() == -120){
                    spotsText.setClickable(false);
                    getFriends("tours");
                }
                else if(toursText.getTranslationY() == 120){
                    toursText.setClickable(false);
                    getFriends("spots");
                }
            }
        });

        getLocationPermission();

        // First load; the checks mirror the refresh listener.
        if(loadingFeed == false){
            if (spotsText.getTranslationY() == -120) {
                spotsText.setClickable(false);
                getFriends("tours");
            } else if (toursText.getTranslationY() == 120) {
                toursText.setClickable(false);
                getFriends("spots");
            }
        }

        // Switches to tours. Both labels stay unclickable until addToList or an empty result
        // re-enables the one for the shown list, so a second tap cannot start an overlapping load.
        spotsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spotsText.setClickable(false);
                toursText.setClickable(false);

                swipeRefreshLayout.setRefreshing(true);

                spotsText.animate().translationY(-120).setDuration(250);
                spotsText.animate().alpha(0).setDuration(250);

                toursText.animate().alpha(1).setDuration(250);
                toursText.animate().translationY(0).setDuration(250);

                list = "tours";

                recyclerView.animate().alpha(0f).setDuration(250);

                int size = mRecyclerViewItems.size();

                mRecyclerViewItems.clear();
                homeAdapter.notifyItemRangeRemoved(0, size);

                getFriends(list);
            }
        });

        // Mirror of the spots label handler, switching back to the spots feed.
        toursText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spotsText.setClickable(false);
                toursText.setClickable(false);

                swipeRefreshLayout.setRefreshing(true);

                toursText.animate().translationY(120).setDuration(250);
                toursText.animate().alpha(0).setDuration(250);

                spotsText.animate().alpha(1).setDuration(250);
                spotsText.animate().translationY(0).setDuration(250);

                list = "spots";

                recyclerView.animate().alpha(0f).setDuration(250);

                int size = mRecyclerViewItems.size();

                mRecyclerViewItems.clear();
                homeAdapter.notifyItemRangeRemoved(0, size);

                getFriends(list);
            }
        });

        // After 500 ms, a type argument of "tour" switches the feed to tours the same way a tap on
        // the spots label does.
        new Handler().postDelayed(new Runnable(){
            public void run(){
                Bundle bundle = getArguments();

                if(bundle != null){
                    String type = bundle.getString("type");

                    if(type != null){
                        if(type.equals("tour")){
                            spotsText.setClickable(false);
                            toursText.setClickable(false);

                            swipeRefreshLayout.setRefreshing(true);

                            spotsText.animate().translationY(-120).setDuration(250);
                            spotsText.animate().alpha(0).setDuration(250);

                            toursText.animate().alpha(1).setDuration(250);
                            toursText.animate().translationY(0).setDuration(250);

                            list = "tours";

                            recyclerView.animate().alpha(0f).setDuration(250);

                            int size = mRecyclerViewItems.size();

                            mRecyclerViewItems.clear();

                            homeAdapter.notifyItemRangeRemoved(0, size);

                            getFriends(list);
                        }
                    }
                }
            }
        }, 500);

        sunriseSunsetRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Builds the billing client with this fragment as the purchase listener and connects. Once
     * connected, it shows the support dialog and syncs the user's premium field and the badge with
     * any completed in-app purchase. The Users document comes from MainActivity.documentId, or,
     * when that is null, from a scan of all users for one matching the signed-in uid.
     */
    private void setUpBillingClient(){
        billingClient = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    Log.d("Success", "Billing");

                    // call support dialog
                    SupportDialog.show(mContext, getFragmentManager());

                    // A null purchase list is treated as no purchase: premium is set false and the
                    // badge is hidden.
                    final List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();

                    FirebaseFirestore db = FirebaseFirestore.getInstance();

                    if(MainActivity.documentId != null){
                        final DocumentReference ref = db.collection("Users").document(MainActivity.documentId);

                        Map<String, Object> updates = new HashMap<>();

                        if(purchases != null){
                            if(hasCompletedPurchase(purchases)){
                                updates.put("premium", true);

                                ref.update(updates);

                                premiumBadge.setVisibility(View.VISIBLE);
                                premiumBadge.animate().alpha(1);
                            }
                            else{
                                updates.put("premium", false);

                                ref.update(updates);

                                premiumBadge.setVisibility(View.GONE);
                                premiumBadge.setAlpha(0);
                            }
                        }
                        else{
                            updates.put("premium", false);

                            ref.update(updates);

                            premiumBadge.setVisibility(View.GONE);
                            premiumBadge.setAlpha(0);
                        }
                    }
                    else{
                        // One-element array so the success listener can set it; an empty string
                        // after the scan means no user matched and nothing is written.
                        final String[] documentId = {""};

                        db.collection("Users").get()
                                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                    @Override
                                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                        for(QueryDocumentSnapshot document : queryDocumentSnapshots){
                                            User user = document.toObject(User.class);

                                            if(fAuth.getUid() != null && fAuth.getUid().equals(user.getUserId())){
                                                documentId[0] = document.getId();

                                                break;
                                            }
                                        }
                                    }
                                })
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        // Runs after the scan whether or not it succeeded; a
                                        // failed scan leaves the id empty.
                                        if(!documentId[0].equals("")){
                                            final DocumentReference ref = db.collection("Users").document(documentId[0]);

                                            Map<String, Object> updates = new HashMap<>();

                                            if(purchases != null){
                                                if(hasCompletedPurchase(purchases)){
                                                    updates.put("premium", true);

                                                    ref.update(updates);

                                                    premiumBadge.setVisibility(View.VISIBLE);
                                                    premiumBadge.animate().alpha(1);
                                                }
                                                else{
                                                    updates.put("premium", false);

                                                    ref.update(updates);

                                                    premiumBadge.setVisibility(View.GONE);
                                                    premiumBadge.setAlpha(0);
                                                }
                                            }
                                            else{
                                                updates.put("premium", false);

                                                ref.update(updates);

                                                premiumBadge.setVisibility(View.GONE);
                                                premiumBadge.setAlpha(0);
                                            }
                                        }
                                    }
                                });
                    }
                }
                else{
                    // Any response other than OK leaves the premium field untouched and only hides
                    // the badge.
                    Log.d("billing error", String.valueOf(billingResult.getResponseCode()));

                    premiumBadge.setVisibility(View.GONE);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * True once any purchase is in PURCHASED state; a pending purchase alone gives false, so the
     * user stays non-premium until payment completes.
     */
    private static boolean hasCompletedPurchase(List<Purchase> purchases){
        for(Purchase purchase : purchases){
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                return true;
            }
        }

        return false;
    }

    /**
     * Acknowledges each completed purchase and skips pending ones. A non-OK result or a null list,
     * such as a cancelled purchase flow, hides the badge instead.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
            for(Purchase purchase : purchases){
                if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED){
                    continue;
                }

                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
        else{
            premiumBadge.setVisibility(View.GONE);
            premiumBadge.setAlpha(0);
        }
    }

    /**
     * Runs when an acknowledge call answers. It sets premium on the MainActivity.documentId user,
     * so that id must already be set. If the support dialog is showing, it then closes it, thanks
     * the user and shows the badge.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            FirebaseFirestore db = FirebaseFirestore.getInstance();

            DocumentReference ref = db.collection("Users").document(MainActivity.documentId);

            Map<String, Object> updates = new HashMap<>();

            updates.put("premium", true);

            ref.update(updates).addOnCompleteListener(task -> {
                Fragment support = getFragmentManager().findFragmentByTag("support");

                if(support != null){
                    if(support.isVisible()){
                        ((DialogFragment) support).dismiss();

                        Toast.makeText(mContext, "Thank you for supporting Top Spots!", Toast.LENGTH_LONG).show();

                        premiumBadge.setVisibility(View.VISIBLE);
                        premiumBadge.animate().alpha(1);
                    }
                }

            });
        }
    };

    /**
     * Reloads the feed on return only if the view exists, the feed is empty and no load is
     * running.
     */
    @Override
    public void onResume(){
        super.onResume();

        if ((spotsText != null) && (toursText != null)) {
            if ((mRecyclerViewItems.size() == 0) && (loadingFeed == false)) {

                getLocationPermission();

                if (spotsText.getTranslationY() == -120) {
                    getFriends("tours");
                } else if (toursText.getTranslationY() == 120) {
                    getFriends("spots");
                }
            }
        }
    }

    /**
     * Shows the feed after trying to fetch NUMBER_OF_ADS native ads. With fewer than five items,
     * no ads are requested and the feed shows at once. Otherwise each ad is collected and, once
     * the loader stops loading, insertAdsInMenuItems places them and shows the feed.
     */
    private void loadNativeAds(){

        mNativeAds.clear();

        // Failure count, held in an array so the listener can change it.
        final Integer[] failedToLoad = {0};

        if(mRecyclerViewItems.size() < 5){
            addToList(mRecyclerViewItems);
        }
        else{
            // getString needs an attached fragment, so a detached one returns here.
            if(!isAdded()){
                return;
            }

            AdLoader.Builder builder = new AdLoader.Builder(mContext, getString(R.string.ad_unit_id));

            adLoader = builder.forUnifiedNativeAd(unifiedNativeAd -> {

                mNativeAds.add(unifiedNativeAd);

                if(!adLoader.isLoading()){
                    insertAdsInMenuItems();
                }
            }).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    failedToLoad[0]++;

                    // Shows the feed without ads when all three requests failed, or when loading
                    // has ended with no ad received.
                    if(failedToLoad[0] >= NUMBER_OF_ADS || (!adLoader.isLoading() && mNativeAds.isEmpty())){
                        addToList(mRecyclerViewItems);
                    }

                    Log.e("MainActivity", "The previous native ad failed to load. Attempting to load "
                            + "another.");

                    // If earlier ads did arrive and loading ended on this failure, they are still
                    // inserted; with none, insertAdsInMenuItems returns at once.
                    if(!adLoader.isLoading()){
                        insertAdsInMenuItems();
                    }

                }
            }).build();

            adLoader.loadAds(new AdRequest.Builder().build(), NUMBER_OF_ADS);
        }
    }

    /**
     * Spreads the ads through the feed, starting at position 4 and then every size/ads + 1
     * positions. With 10 items and 3 ads the spacing is 4, so ads go in at 4, 8 and 12; each
     * insert grows the list, which is why 12 still passes the bound and lands at the end. An ad
     * whose index passes the list size is left out.
     */
    private void insertAdsInMenuItems() {
        // With no ads there is nothing to place; the failure path shows the feed itself.
        if(mNativeAds.size() <= 0){
            return;
        }

        int spacing = (mRecyclerViewItems.size() / mNativeAds.size()) + 1;

        int index = 4;
        for(UnifiedNativeAd ad : mNativeAds){
            if(index <= mRecyclerViewItems.size()){
                mRecyclerViewItems.add(index, ad);
                index += spacing;
            }
        }

        addToList(mRecyclerViewItems);
    }

    /**
     * Needs both fine and coarse location. With both, it reads the last known position; otherwise
     * it opens PermissionsActivity and shows the times as unavailable.
     */
    public void getLocationPermission() {

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};

        if (ContextCompat.checkSelfPermission(mContext,
                FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(mContext,
                    COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                mLocationPermissionGranted = true;

                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

                getDeviceLocation();

            } else {
                startActivity(new Intent(mContext, PermissionsActivity.class));

                sunrise.setText(String.format("%s %s", "Sunrise: ", "Unavailable"));
                sunset.setText(String.format("%s  %s", "Sunset: ", "Unavailable"));
            }
        } else {
            startActivity(new Intent(mContext, PermissionsActivity.class));

            sunrise.setText(String.format("%s %s", "Sunrise: ", "Unavailable"));
            sunset.setText(String.format("%s  %s", "Sunset: ", "Unavailable"));
        }
    }

    /**
     * Reads the last known position and fills in today's sunrise and sunset times for it. It
     * returns early only when both permissions are missing, and asks for a position only when
     * mLocationPermissionGranted is set.
     */
    public void getDeviceLocation() {

        if ((ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        client = LocationServices.getFusedLocationProviderClient(mContext);

        try {
            if (mLocationPermissionGranted) {

                final Task locationTask = client.getLastLocation();

                locationTask.addOnCompleteListener(new OnCompleteListener<Location>() {

                    @Override
                    public void onComplete(Task<Location> task) {

                        if (task.isSuccessful()) {
                            currentLocation = task.getResult();

                            // getLastLocation can succeed with a null result when no position is
                            // known; that case shows the times as unavailable.
                            if (currentLocation != null) {
                                latitude = currentLocation.getLatitude();
                                longitude = currentLocation.getLongitude();

                                // Get sunrise/sunset times
                                Calendar[] calendars = SunriseSunset.getSunriseSunset(Calendar.getInstance(), latitude, longitude);

                                // Date.toString gives weekday, month, day, time, zone and year in
                                // that order; the first 20 characters keep weekday, month, day and
                                // time and drop the zone and year. The two calendars are sunrise,
                                // then sunset.
                                String sunriseTime = calendars[0].getTime().toString().substring(0, 20);
                                String sunsetTime = calendars[1].getTime().toString().substring(0, 20);

                                sunrise.setText(String.format("%s %s", "Sunrise: ", sunriseTime));
                                sunset.setText(String.format("%s  %s", "Sunset: ", sunsetTime));
                            }
                            else {
                                Toast.makeText(mContext, "Unable to get current location.", Toast.LENGTH_SHORT).show();

                                sunrise.setText(String.format("%s %s", "Sunrise: ", "Unavailable"));
                                sunset.setText(String.format("%s  %s", "Sunset: ", "Unavailable"));
                            }
                        } else {
                            Log.d("Maps", "onComplete: current location is null");
                            Toast.makeText(mContext, "Unable to get current location.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            Log.e("Maps", "getDeviceLocation: SecurityException: " + e.getMessage());
        }
    }

    /**
     * Sets the flag only when request code 1234 comes back with every result granted; any denial,
     * an empty result or another code leaves it false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //when answering permissions
        mLocationPermissionGranted = false;

        //check if result is accepted or denied
        switch (requestCode) {
            case 1234: {
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            mLocationPermissionGranted = false;
                            return;
                        }
                    }

                    mLocationPermissionGranted = true;
                }
            }
        }
    }

    /**
     * Starts a feed load. It sets loadingFeed, finds the signed-in user among all Users documents,
     * and stores their username in prefs. It then collects their friends' usernames and runs
     * getSpots or getTours. prefs must already be set by getUsername, which onViewCreated and the
     * refresh listener call first.
     */
    private void getFriends(String list){
        loadingFeed = true;

        final FirebaseFirestore db = FirebaseFirestore.getInstance();

        final String id = fAuth.getUid();

        db.collection("Users")
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {

                    for(QueryDocumentSnapshot document : queryDocumentSnapshots){
                        User user = document.toObject(User.class);

                        if(id != null && id.equals(user.getUserId())){
                            SharedPreferences.Editor editor = prefs.edit();

                            editor.putString("username", user.username);

                            editor.apply();

                            username = user.username;

                            final String documentId = document.getId();

                            db.collection("Users").document(documentId).collection("Friends").get()
                                    .addOnSuccessListener(friendSnapshots -> {

                                        for(QueryDocumentSnapshot friendDocument : friendSnapshots){
                                            User friend = friendDocument.toObject(User.class);

                                            // Friend entries with no username, or with the name
                                            // "temp", are skipped.
                                            if(friend.getUsername() != null && !friend.getUsername().equals("temp")){
                                                friendsList.add(friend.getUsername());
                                            }
                                        }
                                    })
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                            if(list.equals("spots")){
                                                getSpots();
                                            }
                                            else if(list.equals("tours")){
                                                getTours();
                                            }
                                        }
                                    })
                                    .addOnFailureListener(new InternetFailureListener(this));
                        }
                    }
                })
        ;
    }

    /**
     * Loads every spot newest first and keeps those posted by the user or a friend. The first ten
     * kept go to tempSpotsList for the first page, and all of them go to allSpots for loadMore.
     */
    private void getSpots(){
        allSpots.clear();

        final List<Spot> tempSpotsList = new ArrayList<>();

        databaseSpots.orderBy("timestamp", Query.Direction.DESCENDING).get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        for(QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots){
                            Spot spot = documentSnapshot.toObject(Spot.class);

                            // Only spots by friends or the current user
                            if(MainActivity.username != null){
                                if(friendsList.contains(spot.getUsername()) || spot.getUsername().equals(MainActivity.username)){
                                    // A null visibility enters this branch too, but the inner null
                                    // check lets only the owner's own "you" spots through, so a
                                    // spot with no visibility is not kept; any other visibility
                                    // value is kept.
                                    if(spot.getVisibility() == null || spot.getVisibility().equals("you")){
                                        // Only add visibility for you to your own spots
                                        if(spot.getVisibility() != null){
                                            if(spot.getVisibility().equals("you") && MainActivity.username.equals(spot.getUsername())){
                                                if(tempSpotsList.size() < 10){
                                                    tempSpotsList.add(spot);
                                                }

                                                allSpots.add(spot);
                                            }
                                        }
                                    }
                                    else{
                                        if(tempSpotsList.size() < 10){
                                            tempSpotsList.add(spot);
                                        }

                                        allSpots.add(spot);
                                    }
                                }
                            }
                            else{
                                // Without a username, no spot is kept from this document, and
                                // getUsername is asked again for each document.
                                getUsername();
                            }
                        }
                    }
                })
                .addOnCompleteListener(task -> {
                    // Completion runs even after a failed query and shows whatever was collected.
                    // With items, the welcome views hide and the feed goes out with ads, unless
                    // the user is "sampleuser" and the premium badge is visible.
                    if(tempSpotsList.size() != 0) {
                        welcomeText.setVisibility(View.GONE);
                        welcomePara.setVisibility(View.GONE);
                        spotAndTourBtns.setVisibility(View.GONE);

                        mRecyclerViewItems.addAll(tempSpotsList);

                        if(MainActivity.username.equals("sampleuser")){
                            if(premiumBadge.getVisibility() == View.GONE){
                                loadNativeAds();
                            }
                            else{
                                addToList(mRecyclerViewItems);
                            }
                        }
                        else{
                            loadNativeAds();
                        }
                    }
                    // Show welcome page
                    else{
                        // Fades the welcome views in only while the welcome text is transparent,
                        // so a repeated empty result does not restart the fade.
                        if(welcomeText.getAlpha() == 0){
                            welcomeText.setAlpha(0);
                            welcomeText.setVisibility(View.VISIBLE);
                            welcomeText.animate().alpha(1).setDuration(250);

                            welcomePara.setAlpha(0);
                            welcomePara.setVisibility(View.VISIBLE);
                            welcomePara.animate().alpha(1).setDuration(250);

                            spotAndTourBtns.setAlpha(0);
                            spotAndTourBtns.setVisibility(View.VISIBLE);
                            spotAndTourBtns.animate().alpha(1).setDuration(250);
                        }

                        // An empty feed never reaches addToList, so the load is ended here and the
                        // label for the current list made clickable.
                        loadingFeed = false;

                        swipeRefreshLayout.setRefreshing(false);

                        if(list.equals("spots")){
                            spotsText.setClickable(true);
                            toursText.setClickable(false);
                        }
                        else if(list.equals("tours")){
                            spotsText.setClickable(false);
                            toursText.setClickable(true);
                        }
                    }
                })
                .addOnFailureListener(e -> Toast.makeText(getActivity(), "Unable to get internet connection.", Toast.LENGTH_SHORT).show());
    }

    /**
     * Same flow as getSpots for tours, without the visibility rule: every tour by the user or a
     * friend is kept, the first ten for the first page and all for loadMore. Here "sampleuser"
     * gets no ads whatever the badge shows.
     */
    private void getTours(){
        allTours.clear();

        final List<Tour> tempToursList = new ArrayList<>();

        final List<LatLng> latLngs = new ArrayList<>();

        FirebaseFirestore.getInstance().collection("Tours")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    for(QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots){
                        Tour tour = documentSnapshot.toObject(Tour.class);

                        if(friendsList.contains(tour.getUsername()) || tour.getUsername().equals(MainActivity.username)){
                            // Add tours to list
                            if(tempToursList.size() < 10) tempToursList.add(tour);
                            allTours.add(tour);
                        }
                    }
                })
                .addOnCompleteListener(task -> {
                    if(tempToursList.size() != 0) {
                        welcomeText.setAlpha(0);
                        welcomeText.setVisibility(View.GONE);
                        welcomePara.setVisibility(View.GONE);
                        spotAndTourBtns.setVisibility(View.GONE);

                        mRecyclerViewItems.addAll(tempToursList);

                        // Load ads on tours feed
                        if("sampleuser".equals(MainActivity.username)){
                            addToList(mRecyclerViewItems);
                        }
                        else{
                            loadNativeAds();
                        }
                    }
                    else{
                        // An empty result ends the load here and leaves the welcome views as they
                        // were.
                        loadingFeed = false;

                        swipeRefreshLayout.setRefreshing(false);

                        if(list.equals("spots")){
                            spotsText.setClickable(true);
                            toursText.setClickable(false);
                        }
                        else if(list.equals("tours")){
                            spotsText.setClickable(false);
                            toursText.setClickable(true);
                        }
                    }
                });
    }

    /**
     * Sets username from the "UserData" preferences when it is stored there. Otherwise it takes it
     * from the Users document whose userId matches the signed-in uid, which also sets
     * MainActivity.username. Either way it then loads the profile picture.
     */
    private void getUsername(){
        // Get username for spot uploading
        final String id = fAuth.getUid();

        // prefs is assigned here, and getFriends writes the username into the same preferences.
        prefs = getActivity().getSharedPreferences("UserData", Context.MODE_PRIVATE);

        final String name = prefs.getString("username", "");

        if(name != null && !name.equals("")) {
            username = name;

            getProfilePicture();
        }
        else{
            FirebaseFirestore.getInstance().collection("Users")
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {

                        for(QueryDocumentSnapshot document : queryDocumentSnapshots){
                            User user = document.toObject(User.class);

                            if(id != null && id.equals(user.getUserId())){
                                username = user.getUsername();

                                MainActivity.username = username;

                                getProfilePicture();
                            }
                        }
                    });
        }
    }

    /**
     * Shows the profile picture for username. It uses the memory cache when it holds one;
     * otherwise it downloads "Profile Pictures/<username>" from Storage, decodes it and caches it.
     * Does nothing when the fragment is detached.
     */
    private void getProfilePicture(){

        FirebaseStorage storage = FirebaseStorage.getInstance();

        StorageReference profilePicRef;

        Bitmap bitmap = HomeFragment.getBitmapFromMemCache(username);

        if(isAdded()){
            // set image from memory cache if available
            if(bitmap != null){
                setProfilePic();
            }
            else{
                profilePicRef = storage.getReference().child("Profile Pictures/" + username);

                // getBytes fails for files above this limit, which falls into the grey placeholder
                // branch.
                final long ONE_MEGABYTE = 1024 * 1024;

                profilePicRef.getBytes(ONE_MEGABYTE).addOnSuccessListener(bytes -> {

                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                    // Cached under username, the key setProfilePic reads back.
                    HomeFragment.addBitmapToMemoryCache(username, bmp);

                    setProfilePic();
                }).addOnFailureListener(e -> {

                    profilePic.setImageResource(R.drawable.ic_greybox);
                    profilePic.setCircleBackgroundColorResource(R.color.bgColor);
                    profilePic.setBorderColor(ContextCompat.getColor(mContext, R.color.primaryDarkColor));
                    profilePic.setBorderWidth(2);

                    profilePicListener();
                });
            }
        }
    }

    /**
     * Reads the cached bitmap again rather than taking one as input, and falls back to the grey
     * placeholder with a border when the cache has none, for example after eviction.
     */
    private void setProfilePic(){
        Bitmap bitmap = HomeFragment.getBitmapFromMemCache(username);

        if(bitmap != null){
            profilePic.setImageBitmap(bitmap);
        }
        else{
            profilePic.setImageResource(R.drawable.ic_greybox);
            profilePic.setCircleBackgroundColorResource(R.color.bgColor);
            profilePic.setBorderColor(ContextCompat.getColor(mContext, R.color.primaryDarkColor));
            profilePic.setBorderWidth(2);
        }

        // Set profile picture as a button on toolbar
        profilePicListener();
    }

    /**
     * Tapping the picture shows the existing "account" fragment or adds a new one under that tag,
     * then hides every other fragment in the list captured when the view was created.
     */
    private void profilePicListener(){
        profilePic.setOnClickListener(view -> {

            AccountFragment accountFragment = new AccountFragment();

            Fragment fragment = mContext.getSupportFragmentManager().findFragmentByTag("account");;

            if(fragment != null){
                mContext.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(fragment).commit();
            }
            else{
                mContext.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.fragment_container, accountFragment, "account").commit();
            }

            for(int i = 0; i < fragments.size(); i++){
                if(!(fragments.get(i) instanceof AccountFragment)){
                    mContext.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(fragments.get(i)).commit();
                }
            }
        });
    }

    /**
     * Puts the loaded feed on screen and ends the load. It fades the list in, refreshes the
     * adapter, stops the spinner, makes the label for the current list clickable and clears
     * loadingFeed. It also replaces the scroll listener and starts uploadImage when the arguments
     * ask for it.
     */
    private void addToList(List<Object> mRecyclerViewItems){
        //Initialize view and adapter
        recyclerView = mView.findViewById(R.id.rv);

        recyclerView.animate().alpha(1f).setDuration(250);

        homeAdapter.notifyDataSetChanged();

        swipeRefreshLayout.setRefreshing(false);

        if(list.equals("spots")){
            spotsText.setClickable(true);
            toursText.setClickable(false);
        }
        else if(list.equals("tours")){
            spotsText.setClickable(false);
            toursText.setClickable(true);
        }

        // Clearing first keeps repeated loads from stacking one scroll listener per call.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

                TableRow header = mView.findViewById(R.id.header);
                TableRow sunriseSunset = mView.findViewById(R.id.sunriseSunset);

                // Fades the sunrise row out once the first item scrolls away, and back in at the
                // top.
                if(llm.findFirstVisibleItemPosition() > 0){
                    sunriseSunset.animate()
                            .alpha(0).setDuration(250);
                }
                else{
                    sunriseSunset.animate()
                            .alpha(1).setDuration(250);
                }

                // No paging while a page is pending or a refresh is running.
                if(isLoading || swipeRefreshLayout.isRefreshing()){
                    return;
                }

                // Pages only when the last row is fully visible and fewer spots or tours are shown
                // than were loaded. Ads are left out of the count so they cannot make shown and
                // loaded look equal.
                if(llm.findLastCompletelyVisibleItemPosition() == mRecyclerViewItems.size() -1){
                    if(list.equals("spots")){
                        if(feedItemCount() != allSpots.size()){
                            loadMore();
                            // loadMore only posts a delayed task, so setting the flag after the
                            // call still blocks the next scroll event.
                            isLoading = true;
                        }
                    }
                    else if(list.equals("tours")){
                        if(feedItemCount() != allTours.size()){
                            loadMore();
                            isLoading = true;
                        }
                    }
                }
            }
        });

        Bundle bundle = getArguments();

        // Uploads start only once the feed is shown, and only when the arguments carry
        // imageToUpload.
        if (bundle != null && bundle.getBoolean("imageToUpload")) uploadImage();

        loadingFeed = false;
    }

    /**
     * Adds a null entry at the end. After 2000 ms it removes that entry and appends the next spots
     * or tours from allSpots or allTours, continuing from the number of non-ad items shown.
     */
    private void loadMore(){
        mRecyclerViewItems.add(null);
        homeAdapter.notifyItemInserted(mRecyclerViewItems.size() -1);

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run(){
                // A refresh or a switch of list has replaced the list, placeholder and all
                if(mRecyclerViewItems.isEmpty() || mRecyclerViewItems.get(mRecyclerViewItems.size() -1) != null){
                    isLoading = false;

                    return;
                }

                mRecyclerViewItems.remove(mRecyclerViewItems.size() -1);

                int max = 0;

                int size = mRecyclerViewItems.size();

                // The null entry sat at the old last index, which equals the size after its
                // removal.
                homeAdapter.notifyItemRemoved(size);

                // Ads take no place in allSpots or allTours, so the next items follow the spots or tours shown
                int shown = feedItemCount();

                List<Object> allItems = new ArrayList<>();

                if(list.equals("spots")){
                    max = allSpots.size();

                    allItems = allSpots;
                }
                else if(list.equals("tours")){
                    max = allTours.size();

                    allItems = allTours;
                }

                // Increase I value to get more spots per load
                for(int i = shown; i -1 < (shown + 10); i++){
                    // The loop runs for i from shown to shown + 10, so a page adds up to 11 items.
                    // With 10 shown and 25 loaded it adds indices 10 to 20; with 10 shown and 14
                    // loaded the bound stops it after index 13.
                    if(i <= (max -1)){
                        mRecyclerViewItems.add(allItems.get(i));
                    }
                }

                homeAdapter.notifyDataSetChanged();

                isLoading = false;
            }
        }, 2000);
    }

    /** The spots or tours in mRecyclerViewItems, the ads among them not counted. */
    private int feedItemCount(){
        int count = 0;

        for(Object item : mRecyclerViewItems){
            if(!(item instanceof UnifiedNativeAd)){
                count++;
            }
        }

        return count;
    }

    /**
     * Uploads the images in MainActivity.imagesToUpload to Storage and reports progress in the row
     * that slides into view. A spot's images go under Images by their own names; a tour's go under
     * Images/Tours/<first name>/Checkpoint n, with n counting from 1. Any other type uploads
     * nothing. After the last upload finishes, it shows one result toast, clears the shared lists
     * and reloads the matching feed.
     */
    private void uploadImage(){
        if(MainActivity.imagesToUpload.size() > 0){
            sunriseSunsetRow.animate().translationY(125).setDuration(250);
            recyclerView.animate().translationY(125).setDuration(250);

            Bundle bundle = getArguments();

            // Reached only through addToList after its argument check, so the arguments are
            // present here.
            final String type = bundle.getString("type");

            // Uploads still running, and whether one failed; the last to finish reports them all
            final int[] uploading = {0};
            final boolean[] failed = {false};

            for(int i = 0; i < MainActivity.imagesToUpload.size(); i++) {

                StorageReference ref;

                if(type.equals("spot")){
                    ref = storage.getReference("Images")
                            .child(MainActivity.imageNames.get(i));
                }
                else if(type.equals("tour")){
                    ref = storage.getReference("Images/Tours")
                            .child(MainActivity.imageNames.get(0))
                            .child(String.format("%s %s", "Checkpoint", i + 1));
                }
                else{
                    ref = null;
                }

                if(ref != null){
                    // A null entry is skipped and never counted, so it cannot hold back the final
                    // report.
                    if(MainActivity.imagesToUpload.get(i) == null){
                        continue;
                    }

                    try{
                        final int finalI = i;
                        ref.putFile(MainActivity.imagesToUpload.get(i))
                                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                                        // Shows which image is moving, such as 2/3 for index 1 of
                                        // three, and its percentage: 512 of 2048 bytes gives 25.
                                        noOfImages.setText(String.format("%s%s%s", finalI + 1, "/", MainActivity.imagesToUpload.size()));

                                        double progressDouble = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();

                                        int progress = (int) progressDouble;

                                        progressBar.setProgress(progress);
                                    }
                                })
                                .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                        uploading[0]--;

                                        if(!task.isSuccessful()){
                                            failed[0] = true;
                                        }

                                        // Notification that images uploaded
                                        if(uploading[0] == 0 && failed[0]){
                                            Toast.makeText(mContext, "Failed to upload, try again later.", Toast.LENGTH_SHORT).show();
                                        }
                                        else if(uploading[0] == 0 && MainActivity.imagesToUpload.size() > 1){
                                            Toast.makeText(mContext, "All images uploaded successfully.", Toast.LENGTH_SHORT).show();
                                        }
                                        else if(uploading[0] == 0){
                                            Toast.makeText(mContext, "Image uploaded successfully.", Toast.LENGTH_SHORT).show();
                                        }

                                        // Slide the upload progress row away after the last upload to finish
                                        if(uploading[0] == 0){
                                            sunriseSunsetRow.animate().translationY(0).setDuration(250);
                                            recyclerView.animate().translationY(0).setDuration(250);

                                            // Fresh lists, so MainActivity holds nothing left to
                                            // upload.
                                            MainActivity.imagesToUpload = new ArrayList<>();
                                            MainActivity.imageNames = new ArrayList<>();

                                            // Refresh spot feed to add new spot
                                            final Handler handler = new Handler();

                                            // After 300 ms, reloads the feed for the uploaded
                                            // type, first switching labels if the other feed is
                                            // showing. Each reload waits 250 ms, the length of the
                                            // label animations, before clearing the list.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    if(getArguments() != null){
                                                        if(getArguments().getString("type") != null){
                                                            if(getArguments().getString("type").equals("spot")){
                                                                if(spotsText.getTranslationY() == -120){
                                                                    swipeRefreshLayout.setRefreshing(true);

                                                                    toursText.animate().translationY(120).setDuration(250);
                                                                    toursText.animate().alpha(0).setDuration(250);

                                                                    spotsText.animate().alpha(1).setDuration(250);
                                                                    spotsText.animate().translationY(0).setDuration(250);

                                                                    list = "spots";

                                                                    recyclerView.animate().alpha(0f).setDuration(250);

                                                                    handler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            int n = mRecyclerViewItems.size();
                                                                            mRecyclerViewItems.clear();
                                                                            homeAdapter.notifyItemRangeRemoved(0, n);
                                                                            getSpots();
                                                                        }
                                                                    }, 250);
                                                                }
                                                                else if(toursText.getTranslationY() == 120){
                                                                    swipeRefreshLayout.setRefreshing(true);

                                                                    handler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            int n = mRecyclerViewItems.size();
                                                                            mRecyclerViewItems.clear();
                                                                            homeAdapter.notifyItemRangeRemoved(0, n);
                                                                            getSpots();
                                                                        }
                                                                    }, 250);
                                                                }
                                                            }
                                                            else if(getArguments().getString("type").equals("tour")){
                                                                if(spotsText.getTranslationY() == -120){
                                                                    swipeRefreshLayout.setRefreshing(true);

                                                                    handler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            int n = mRecyclerViewItems.size();
                                                                            mRecyclerViewItems.clear();
                                                                            homeAdapter.notifyItemRangeRemoved(0, n);
                                                                            getTours();
                                                                        }
                                                                    }, 250);
                                                                }
                                                                else if(toursText.getTranslationY() == 120){
                                                                    swipeRefreshLayout.setRefreshing(true);

                                                                    spotsText.animate().translationY(-120).setDuration(250);
                                                                    spotsText.animate().alpha(0).setDuration(250);

                                                                    toursText.animate().alpha(1).setDuration(250);
                                                                    toursText.animate().translationY(0).setDuration(250);

                                                                    list = "tours";

                                                                    recyclerView.animate().alpha(0f).setDuration(250);

                                                                    handler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            int n = mRecyclerViewItems.size();
                                                                            mRecyclerViewItems.clear();
                                                                            homeAdapter.notifyItemRangeRemoved(0, n);
                                                                            getTours();
                                                                        }
                                                                    }, 250);
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // Clearing the arguments stops a later addToList
                                                    // from uploading again and stops the type from being
                                                    // read again.
                                                    if(getArguments() != null){
                                                        getArguments().clear();
                                                    }
                                                }
                                            }, 300);
                                        }
                                    }
                                })
                                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        // Add imageUrl field to spot
                                        if(type.equals("spot")){
                                            // The Spots document is the one whose id is the first
                                            // image name.
                                            final DocumentReference ref = db.collection("Spots").document(MainActivity.imageNames.get(0));

                                            final Map<String, Object> updates = new HashMap<>();

                                            taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                @Override
                                                public void onSuccess(Uri downloadUrl) {
                                                    updates.put("imageUrl", downloadUrl.toString());

                                                    ref.update(updates);
                                                }
                                            });
                                        }
                                    }
                                });

                        // Counted only after putFile and its listeners are set up; a
                        // SecurityException from putFile leaves the image uncounted.
                        uploading[0]++;
                    }
                    catch(SecurityException e){
                        Snackbar.make(swipeRefreshLayout, "For security reasons, you must download the selected photo in order to read location information.", Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Shows a long snackbar on the most recently created feed view; a view must have been created
     * first, since the static field starts null.
     */
    public static void showNotification(String notificationBody) {
        Snackbar.make(swipeRefreshLayout, notificationBody, Snackbar.LENGTH_LONG).show();
    }
}
