package com.valroto.topspots.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valroto.topspots.R;
import com.valroto.topspots.adapters.RatingAdapter;
import com.valroto.topspots.models.Rating;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.Tour;
import com.valroto.topspots.services.OnBackPressed;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads ratings in a chain: the Spots query, then rating queries per spot, then the Tours query
 * and rating queries per tour, and finally both lists are shown.
 */
public class ReviewsFragment extends Fragment implements OnBackPressed {
    private RecyclerView receivedReviewsRv, givenReviewsRv;
    private TextView receivedText, givenText, numberOfReceived, numberOfGiven;
    private RatingAdapter reviewsAdapter;
    private Spinner reviewsSpinner;
    private FirebaseAuth fAuth;
    private FirebaseStorage storage;
    private StorageReference storageReference;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NestedScrollView scrollView;
    private FragmentActivity mContext;

    private int tempSpotsListSize;
    /**
     * Rating queries of the current pass (spots, then tours) still to finish. Whichever finishes
     * last moves the chain on.
     */
    private int queriesLeft;

    private final List<Rating> receivedRatingsList = new ArrayList<>();
    private final List<Rating> givenRatingsList = new ArrayList<>();
    /**
     * Every loaded Spot and Tour goes into this list. It is shared with both adapters.
     */
    private final List<Object> spotsAndTours = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity is kept from onCreate and used later for colours and layout managers.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reviews, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fAuth = FirebaseAuth.getInstance();
        storage = FirebaseStorage.getInstance();
        scrollView = view.findViewById(R.id.reviewsScrollView);
        numberOfReceived = view.findViewById(R.id.numberOfReceived);
        numberOfGiven = view.findViewById(R.id.numberOfGiven);

        swipeRefreshLayout = view.findViewById(R.id.swipeToRefresh);
        // The refresh spinner stays on from the first load until loadGivenRatings turns it off.
        swipeRefreshLayout.setRefreshing(true);

        receivedReviewsRv = view.findViewById(R.id.receivedReviewsRv);
        givenReviewsRv = view.findViewById(R.id.givenReviewsRv);

        receivedText = view.findViewById(R.id.receivedReviews);
        givenText = view.findViewById(R.id.givenReviews);

        // Hide given reviews recycler view on start-up
        givenReviewsRv.setVisibility(View.GONE);
        // Alpha 0 makes the first switch to the given tab fade in from fully transparent.
        givenReviewsRv.setAlpha(0f);

        /*
         * Received/Given Ratings text view click listeners for display update
         */
        receivedText.setOnClickListener(v -> {
            // The guard skips the swap when this tab is already showing.
            if (receivedReviewsRv.getVisibility() != View.VISIBLE) {
                receivedText.setTextColor(ContextCompat.getColor(mContext, R.color.secondaryTextColor));
                givenText.setTextColor(ContextCompat.getColor(mContext, R.color.tertiaryTextColor));
                givenReviewsRv.setAlpha(1f);
                givenReviewsRv.animate().alpha(0f).setDuration(250);
                givenReviewsRv.setVisibility(View.GONE);
                // Alpha is set to 0 before the view becomes VISIBLE so that it does not flash at
                // full opacity before the fade.
                receivedReviewsRv.setAlpha(0f);
                receivedReviewsRv.setVisibility(View.VISIBLE);
                receivedReviewsRv.animate().alpha(1f).setDuration(250);
            }
        });

        givenText.setOnClickListener(v -> {
            if (givenReviewsRv.getVisibility() != View.VISIBLE) {
                givenText.setTextColor(ContextCompat.getColor(mContext, R.color.secondaryTextColor));
                receivedText.setTextColor(ContextCompat.getColor(mContext, R.color.tertiaryTextColor));
                receivedReviewsRv.setAlpha(1f);
                receivedReviewsRv.animate().alpha(0f).setDuration(250);
                receivedReviewsRv.setVisibility(View.GONE);
                givenReviewsRv.setAlpha(0f);
                givenReviewsRv.setVisibility(View.VISIBLE);
                givenReviewsRv.animate().alpha(1f).setDuration(250);
            }
        });

        /*
         * Swipe to refresh
         */
        swipeRefreshLayout.setOnRefreshListener(() -> getSpotDocument(view));
        // The first load uses the same chain as swipe-to-refresh.
        getSpotDocument(view);
    }

    /**
     * Function requests all spots to read received and given ratings
     * @param v Main view
     */
    private void getSpotDocument(View v) {
        CollectionReference collectionRef = FirebaseFirestore.getInstance().collection("Spots");
        final ArrayList<String> spotsByUser = new ArrayList<>();
        final ArrayList<String> allSpotsList = new ArrayList<>();
        // The rating lists and spotsAndTours are cleared at the start of each load. The ID lists
        // are local, so they start empty on every call.
        receivedRatingsList.clear();
        givenRatingsList.clear();
        spotsAndTours.clear();

        // The complete listener reads the ID lists that the success listener registered before it
        // fills in.
        collectionRef.orderBy("timestamp", Query.Direction.DESCENDING).get()
            .addOnSuccessListener(queryDocumentSnapshots -> {
                for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                    Spot spot = document.toObject(Spot.class);
                    spotsAndTours.add(spot);

                    // Spots owned by the signed-in user feed received ratings. Every spot is
                    // scanned for given ratings.
                    if (spot.getUsername().equals(MainActivity.username)) {
                        spotsByUser.add(document.getId());
                    }

                    allSpotsList.add(document.getId());
                }
            })
            .addOnCompleteListener(task -> {
                // With no own spots, no received query runs for spots, so the count is set to "0"
                // here.
                if (spotsByUser.size() == 0) numberOfReceived.setText("0");
                // Both loops' queries are counted; the one that finishes last starts getTours.
                queriesLeft = spotsByUser.size() + allSpotsList.size();
                // Get received reviews
                for (String documentId : spotsByUser) {
                    getReceivedRatings(documentId, "Spots", v);
                }
                // Get given reviews
                for (String documentId : allSpotsList) {
                    getGivenRatings(documentId, "Spots", v);
                }
                if (allSpotsList.isEmpty()) getTours(v);
            });
    }

    /**
     * Function gets all tours to read received and given ratings
     * @param v Main view
     */
    private void getTours(View v) {
        CollectionReference collectionRef = FirebaseFirestore.getInstance().collection("Tours");
        final ArrayList<String> toursByUser = new ArrayList<>();
        final ArrayList<String> allToursList = new ArrayList<>();

        collectionRef.orderBy("timestamp", Query.Direction.DESCENDING).get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                            Tour tour = document.toObject(Tour.class);
                            spotsAndTours.add(tour);

                            if (tour.getUsername().equals(MainActivity.username)) {
                                // Tours are keyed by tourName. getReceivedRatings and
                                // getGivenRatings use it as the Tours document ID, so the name
                                // must match that ID.
                                toursByUser.add(tour.getTourName());
                            }

                            allToursList.add(tour.getTourName());
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // The query that finishes last shows both lists.
                        queriesLeft = toursByUser.size() + allToursList.size();
                        // Get received reviews
                        for (String documentId : toursByUser) {
                            getReceivedRatings(documentId, "Tours", v);
                        }
                        // Get given reviews
                        for (String documentId : allToursList) {
                            getGivenRatings(documentId, "Tours", v);
                        }
                        // With no tours at all, no query runs, so the lists are shown here.
                        if (allToursList.isEmpty()) {
                            loadReceivedRatings();
                            loadGivenRatings();
                        }
                    }
                });
    }

    /**
     * Function gets all the ratings given to a specific tour/spot
     * @param uid Document uid
     * @param type "Tours" type or "Spots" type
     * @param view Main view to be passed to next function call
     */
    private void getReceivedRatings (String uid, String type, View view) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Ratings live in a "Ratings" subcollection under each spot or tour document.
        CollectionReference ratingCollectionRef = db.collection(type).document(uid).collection("Ratings");

        ratingCollectionRef.orderBy("timestamp", Query.Direction.DESCENDING).get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        // Fill rating with document data
                        Rating rating = document.toObject(Rating.class);

                        // Add rating to holding list
                        receivedRatingsList.add(rating);
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // Only the pass's last query to finish advances the chain: "Spots" hands
                        // over to the tours pass, and any other type shows both lists.
                        if (--queriesLeft == 0) {
                            if (type.equals("Spots")) getTours(view);
                            else {
                                loadReceivedRatings();
                                loadGivenRatings();
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(mContext, "Unable to get internet connection.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Function inflates recycler view with ratings data
     */
    private void loadReceivedRatings () {
        // Load reviews
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        receivedReviewsRv.setLayoutManager(linearLayoutManager);
        // A new adapter is built over the member list on each load.
        reviewsAdapter = new RatingAdapter(mContext, receivedRatingsList, spotsAndTours, "reviews");
        receivedReviewsRv.setAdapter(reviewsAdapter);

        numberOfReceived.setText(String.valueOf(receivedRatingsList.size()));
    }

    /**
     * Function gets all the ratings given by the signed-in user
     * @param uid Document uid
     * @param type "Spots" type or "Tours" type
     * @param v Main view to be passed to next function call (specifically getTours() function)
     */
    private void getGivenRatings (String uid, String type, View v) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference ratingCollectionRef = db.collection(type).document(uid).collection("Ratings");

        ratingCollectionRef.orderBy("timestamp", Query.Direction.DESCENDING).get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        // Fill rating with document data
                        Rating rating = document.toObject(Rating.class);

                        // Add rating to holding list only if user has given it
                        if (rating.username.equals(MainActivity.username))
                            givenRatingsList.add(rating);
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // Same as getReceivedRatings: the pass's last query advances the chain.
                        if (--queriesLeft == 0) {
                            if (type.equals("Spots")) getTours(v);
                            else {
                                loadReceivedRatings();
                                loadGivenRatings();
                            }
                        }
                    }
                })
                .addOnFailureListener(e -> Toast.makeText(mContext, "Unable to get internet connection.", Toast.LENGTH_SHORT).show());
    }

    /**
     * Function inflates recycler view with given ratings per signed-in user
     */
    private void loadGivenRatings() {
        // Load reviews
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        givenReviewsRv.setLayoutManager(linearLayoutManager);
        reviewsAdapter = new RatingAdapter(mContext, givenRatingsList, spotsAndTours, "reviews");
        givenReviewsRv.setAdapter(reviewsAdapter);

        numberOfGiven.setText(String.valueOf(givenRatingsList.size()));
        // Loading finishes here, so the refresh spinner stops.
        swipeRefreshLayout.setRefreshing(false);

        // Show components only if hidden
        if (scrollView.getAlpha() == 0f) {
            // Animate views in
            scrollView.animate().alpha(1f).setDuration(250);
        }
    }

    @Override
    public void onBackPressed() {
        // Back press hides the fragment tagged "reviews" and shows the one tagged "account", in
        // two separate transactions. It does nothing unless reviews is visible.
        Fragment reviewsFrag = getActivity().getSupportFragmentManager().findFragmentByTag("reviews");

        if (reviewsFrag != null && reviewsFrag.isVisible()) {
            getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(reviewsFrag).commit();
            getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("account")).commit();
        }
    }
}
