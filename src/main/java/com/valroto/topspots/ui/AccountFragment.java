/*
 * Shows the signed-in user's profile page. The name, bio and picture come from static fields on
 * MainActivity. Friend requests and friends are read from the user's Firestore subcollections, and
 * a rating summary is built from the Ratings subcollections of the user's spots and tours.
 * onViewCreated starts every load and turns on the swipe-to-refresh spinner, and a refresh reruns
 * the loads plus a picture download. Each load clears its shared lists, then refills them in
 * asynchronous Firestore callbacks; the callback that binds the friend lists, finds no friends, or
 * finds no spots and tours stops the spinner.
 */
package com.valroto.topspots.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valroto.topspots.R;
import com.valroto.topspots.adapters.AccountAdapter;
import com.valroto.topspots.adapters.FriendAdapter;
import com.valroto.topspots.adapters.FriendCardAdapter;
import com.valroto.topspots.models.Rating;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.Tour;
import com.valroto.topspots.models.User;
import com.valroto.topspots.services.OnBackPressed;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also registers as an OnBackPressed receiver, so the host can route back presses here while the
 * account page is showing.
 */
public class AccountFragment extends Fragment implements OnBackPressed {
    /**
     * Static, so the image view is shared across every instance of this fragment; onViewCreated
     * reassigns it from the newest inflated layout.
     */
    public static CircleImageView profilePic;
    TextView usernameView, profileBio, avgUserRating, friendRequests, friends;
    RecyclerView spotRv, friendReqRv, friendsCardRv, friendsRv;
    ImageButton settingBtn, changeFriendLayout;
    SwipeRefreshLayout swipeRefreshLayout;
    CardView friendsCard, friendReqCard, noOfReviews;
    NestedScrollView scrollView;
    ProgressBar progressBar;

    AccountAdapter accountAdapter;
    FriendAdapter friendAdapter;
    FriendCardAdapter friendCardAdapter;

    /**
     * Running totals summed across every getRatings callback for all spots and tours; getSpots
     * resets both to zero before querying.
     */
    int noOfRatings = 0;
    float sumOfRatings;

    RatingBar userRatingBar;

    private int tempSpotsListSize;

    FirebaseAuth fAuth;
    FirebaseStorage storage;
    StorageReference storageReference;

    /**
     * spotsList holds only the user's spots, while spotsAndTours holds spots first and then tours,
     * each group newest first by timestamp.
     */
    private final ArrayList<Spot> spotsList = new ArrayList<>();
    final List<Object> spotsAndTours = new ArrayList<>();
    private final ArrayList<User> friendReqList = new ArrayList<>();

    /**
     * Filled with documents from the Users collection, not the Friends subcollection, and shared
     * by both the horizontal and the card friend layouts.
     */
    final ArrayList<User> friendsList = new ArrayList<>();

    Context mContext;

    /**
     * Captured once in onViewCreated; the settings and reviews buttons hide each fragment in it
     * except the one being shown.
     */
    private List<Fragment> fragments;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is kept here and later cast to AppCompatActivity for its fragment
        // manager, so the host must be one.
        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read once here, so the hide loops in the click listeners work on the list obtained when
        // this view was created.
        fragments = ((AppCompatActivity) mContext).getSupportFragmentManager().getFragments();

        scrollView = view.findViewById(R.id.scrollView);
        friendsCardRv = view.findViewById(R.id.friendsCardRV);
        friendsRv = view.findViewById(R.id.friendRV);

        profilePic = view.findViewById(R.id.profilePic);
        // Shows the bitmap already held by MainActivity straight away; a fresh download only
        // happens in getProfilePicture on refresh.
        if (MainActivity.profilePic!=null) profilePic.setImageBitmap(MainActivity.profilePic);
        profileBio = view.findViewById(R.id.profileBio);

        friendsCard = view.findViewById(R.id.friendRvCard);
        friendReqCard = view.findViewById(R.id.friendReqCard);
        friends = view.findViewById(R.id.friends);
        friendRequests = view.findViewById(R.id.friendRequests);

        noOfReviews = view.findViewById(R.id.noOfReviewsCard);
        avgUserRating = view.findViewById(R.id.avgUserRating);
        userRatingBar = view.findViewById(R.id.userRatingBar);

        fAuth = FirebaseAuth.getInstance();

        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference("Profile Pictures");

        getUsername(view);
        getBio();
        getFriendsAndRequests(view);
        getSpots(view);

        swipeRefreshLayout = view.findViewById(R.id.swipeToRefresh2);
        // The spinner starts on before any data arrives and is turned off only inside the
        // Firestore callbacks below.
        swipeRefreshLayout.setRefreshing(true);

        settingBtn=view.findViewById(R.id.settingsButton);

        // A refresh reruns every initial load and also downloads the profile picture, which the
        // first display does not do.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            getUsername(view);
            getBio();
            getFriendsAndRequests(view);
            getSpots(view);
            getProfilePicture();
        });

        // Reuses an existing "settings" fragment by showing it, or adds a new one with that tag,
        // so repeated taps never stack duplicates.
        settingBtn.setOnClickListener(view1 -> {
            if (getActivity().getSupportFragmentManager().findFragmentByTag("settings") != null) {
                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .show(getActivity().getSupportFragmentManager().findFragmentByTag("settings")).commit();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .add(R.id.fragment_container, new SettingsFragment(), "settings").commit();
            }
            // Hides every other captured fragment, including this one, so only the settings screen
            // stays visible.
            for (Fragment fragment : fragments) {
                if (!(fragment instanceof SettingsFragment)) {
                    ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .hide(fragment).commit();
                }
            }
        });

        // Same show-or-add pattern as the settings button, using the "reviews" tag and
        // ReviewsFragment.
        noOfReviews.setOnClickListener(view1 -> {
            if (getActivity().getSupportFragmentManager().findFragmentByTag("reviews") != null) {
                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .show(getActivity().getSupportFragmentManager().findFragmentByTag("reviews")).commit();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .add(R.id.fragment_container, new ReviewsFragment(), "reviews").commit();
            }
            for (Fragment fragment : fragments) {
                if (!(fragment instanceof ReviewsFragment)) {
                    ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .hide(fragment).commit();
                }
            }
        });

        changeFriendLayout = view.findViewById(R.id.plus2);
        // Created on the main thread during onViewCreated, so the delayed runnables below run on
        // the UI thread and may touch views.
        Handler handler = new Handler();
        // Toggles between the horizontal friend list and the card list
        changeFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks stay disabled until the delayed runnable re-enables them, so a second tap
                // cannot start a swap while a fade is still running.
                changeFriendLayout.setClickable(false);
                // The button's rotation records which layout is showing: 90 degrees means the card
                // list, 0 means the horizontal list.
                if (changeFriendLayout.getRotation() == 90f) {
                    changeFriendLayout.animate().rotation(0f).setDuration(250);

                    friendsCardRv.setAlpha(1f);
                    friendsCardRv.animate().alpha(0f).setDuration(250);
                    // The 350 ms delay outlasts the 250 ms fade-out, so the old list is hidden
                    // only after it has become fully transparent.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            friendsCardRv.setVisibility(View.GONE);
                            friendsCard.setAlpha(0f);
                            friendsCard.setVisibility(View.VISIBLE);
                            friendsCard.animate().alpha(1f).setDuration(250);
                            addFriends(friendsList);
                            changeFriendLayout.setClickable(true);
                        }
                    }, 350);
                } else {
                    // Rotating to 90 marks the card layout as current for the next tap.
                    changeFriendLayout.animate().rotation(90f).setDuration(250);

                    friendsCard.setAlpha(1f);
                    friendsCard.animate().alpha(0f).setDuration(250);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            friendsCard.setVisibility(View.GONE);
                            friendsCardRv.setAlpha(0f);
                            friendsCardRv.setVisibility(View.VISIBLE);
                            friendsCardRv.animate().alpha(1f).setDuration(250);
                            // Rebinding here also calls setRefreshing(false) and fades the scroll
                            // view in, which is harmless when nothing is refreshing.
                            addCardFriends(friendsList);

                            changeFriendLayout.setClickable(true);
                        }
                    }, 350);
                }
            }
        });


    }

    /**
     * Looks the view up on every call and copies the static MainActivity username; if that is
     * still null the text is cleared.
     */
    private void getUsername(View view) {
        usernameView = view.findViewById(R.id.usernameView);
        usernameView.setText(MainActivity.username);

    }

    /**
     * Rebuilds spotsList, spotsAndTours and the rating totals: spots are fetched first, then
     * tours, and each match starts its own getRatings query.
     */
    private void getSpots(final View view) {
        fAuth.getUid();

        spotsList.clear();
        spotsAndTours.clear();
        sumOfRatings=0;
        noOfRatings=0;

        FirebaseFirestore firestoreDB = FirebaseFirestore.getInstance();

        // Every spot is fetched and filtered on the device by comparing its username with
        // MainActivity.username; a null username matches nothing.
        firestoreDB.collection("Spots")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots){
                        Spot s = document.toObject(Spot.class);
                        if (MainActivity.username != null && MainActivity.username.equals(s.getUsername())) {
                            spotsList.add(s);
                            spotsAndTours.add(s);

                            // Each spot's ratings load independently, so the totals keep growing
                            // while these callbacks return in any order.
                            getRatings(s.getName(), document.getId(), "Spots");
                        }
                    }
                }).addOnCompleteListener(task -> {
                    // Chained on completion rather than success, so the Tours query runs even when
                    // the Spots query fails.
                    firestoreDB.collection("Tours").orderBy("timestamp", Query.Direction.DESCENDING)
                            .get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        @Override
                        public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                            for (QueryDocumentSnapshot snapshot : queryDocumentSnapshots) {
                                Tour tour = snapshot.toObject(Tour.class);

                                if (tour.getUsername().equals(MainActivity.username)) {
                                    spotsAndTours.add(tour);
                                    getRatings(tour.getTourName(), snapshot.getId(), "Tours");
                                }
                            }
                        }
                    })
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // With no spots or tours, no getRatings call happens, so this branch
                            // sets the text to "0" and stops the spinner itself.
                            if (spotsAndTours.size() == 0) {
                                avgUserRating.setText("0");

                                swipeRefreshLayout.setRefreshing(false);
                                scrollView.animate().alpha(1).setDuration(250);
                            }
                        }
                    });
                }).addOnFailureListener(e -> Toast.makeText(getActivity(), "Unable to get internet connection.", Toast.LENGTH_SHORT).show());
    }

    /**
     * Leaves the existing text in place when MainActivity.bio is null.
     */
    private void getBio() {
        if (MainActivity.bio!=null) {
            profileBio.setText(MainActivity.bio);
        }
    }

    /**
     * Loads pending requests and friends for the document in MainActivity.documentId; nothing is
     * queried while that id is null.
     */
    private void getFriendsAndRequests(final View view) {
        fAuth.getUid();

        friendReqList.clear();
        friendsList.clear();

        final ArrayList<User> tempFriendsList = new ArrayList<>();

        FirebaseFirestore firestoreDB = FirebaseFirestore.getInstance();

        if (MainActivity.documentId!=null) {
            firestoreDB.collection("Users").document(MainActivity.documentId).collection("Friend Requests").get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                            User user = document.toObject(User.class);
                            User u = new User();
                            u.setUserId(user.getUserId());
                            u.setEmail(user.getEmail());
                            u.setUsername(user.getUsername());

                            Log.d("user", String.valueOf(user.getUsername()));

                            // Entries with a null username or the username "temp" are skipped, so
                            // an empty result hides the request card.
                            if (u.getUsername()!=null && !u.getUsername().equals("temp")) {
                                friendReqList.add(u);
                            }
                        }
                    }).addOnCompleteListener(task -> {
                // Runs whether the query succeeded or failed, so a failed fetch also hides the
                // request section.
                if (friendReqList.size() == 0) {
                    friendReqCard.setVisibility(View.GONE);
                    friendRequests.setVisibility(View.GONE);
                } else {
                    friendReqCard.setVisibility(View.VISIBLE);
                    friendRequests.setVisibility(View.VISIBLE);

                    addFriendRequests(view, friendReqList);
                }
            }).addOnFailureListener(e -> Toast.makeText(getActivity(), "Unable to get internet connection.", Toast.LENGTH_SHORT).show());

            // Reads the friend entries ordered by username into tempFriendsList, which is used
            // only to choose which Users documents to keep.
            firestoreDB.collection("Users").document(MainActivity.documentId).collection("Friends").orderBy("username").get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                            User user = document.toObject(User.class);
                            User u = new User();

                            u.setUserId(user.getUserId());
                            u.setEmail(user.getEmail());
                            u.setUsername(user.getUsername());
                            u.setAvgRating(user.getAvgRating());
                            u.setNoOfRatings(user.getNoOfRatings());

                            // The same null and "temp" filter as for requests keeps those entries
                            // from being matched against the Users collection.
                            if (u.getUsername()!=null && !u.getUsername().equals("temp")) {
                                tempFriendsList.add(u);
                            }
                        }
                    }).addOnCompleteListener(task -> {
                // Replace each friend entry with the current data from the Users collection
                firestoreDB.collection("Users").orderBy("username").get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        // For example, friends "ana" and "bo" pick out the two Users documents
                        // with those usernames, in Users-collection username order; a name listed
                        // twice is added twice.
                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                            for (User u : tempFriendsList) {
                                User user = document.toObject(User.class);
                                if (user.getUsername().equals(u.getUsername())) {
                                    friendsList.add(user);
                                }
                            }
                        }
                    }
                }).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // With no friends, the toggle is disabled and the refresh is ended here.
                        // Otherwise, binding the lists ends it.
                        TextView noFriends = view.findViewById(R.id.noFriends);
                        if (friendsList.size() == 0) {
                            noFriends.setVisibility(View.VISIBLE);
                            friendsRv.setVisibility(View.GONE);
                            changeFriendLayout.setClickable(false);
                            scrollView.animate().alpha(1).setDuration(250);
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            noFriends.setVisibility(View.GONE);
                            friends.setVisibility(View.VISIBLE);
                            friendsRv.setVisibility(View.VISIBLE);
                            changeFriendLayout.setClickable(true);

                            // Both lists are rebound, so whichever the toggle shows is current.
                            addCardFriends(friendsList);
                            addFriends(friendsList);
                        }
                    }
                });
            }).addOnFailureListener(e -> Toast.makeText(getActivity(), "Unable to get internet connection.", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Runs only when MainActivity already holds a bitmap; it then downloads the file named by the
     * username under "Profile Pictures".
     */
    private void getProfilePicture() {
        if (MainActivity.profilePic!=null) {
            StorageReference profilePicRef = storage.getReference().child("Profile Pictures/" + MainActivity.username);
            // 1024 * 1024 = 1,048,576 bytes is the largest download getBytes accepts; a bigger
            // file makes the task fail and takes the failure branch.
            final long ONE_MEGABYTE = 1024 * 1024;
            profilePicRef.getBytes(ONE_MEGABYTE).addOnSuccessListener(bytes -> {
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                profilePic.setImageBitmap(bmp);
            }).addOnFailureListener(e -> {
                // Handle any errors
                profilePic.setImageBitmap(null);
                // Falls back to a plain circle with the app background colour and a 2-pixel dark
                // border instead of a picture.
                profilePic.setCircleBackgroundColorResource(R.color.bgColor);
                profilePic.setBorderColor(ContextCompat.getColor(mContext, R.color.primaryDarkColor));
                profilePic.setBorderWidth(2);
            });
        }
    }

    /**
     * type is the collection name ("Spots" or "Tours") and documentId is the document id inside it. A
     * rating whose stored name differs from the current spot or tour name is rewritten to that
     * name.
     */
    final void getRatings (String name, final String documentId, final String type) {
        // Ratings live in a subcollection of the given spot or tour document, for example
        // Spots/<id>/Ratings.
        final CollectionReference ratings = FirebaseFirestore.getInstance().collection(type).document(documentId).collection("Ratings");

        // Every call adds to the shared totals and then redraws on completion, so the display
        // shows running totals until the last query returns.
        ratings.get()
                .addOnSuccessListener(queryDocumentSnapshots ->{
                    for (QueryDocumentSnapshot document: queryDocumentSnapshots) {
                        final Rating rating = document.toObject(Rating.class);
                        if (!rating.getName().equals(name)) {
                            // Rename the rating to the current name; it is counted below at once
                            final DocumentReference ref = ratings.document(document.getId());

                            HashMap<String, Object> fields = new HashMap<>();
                            fields.put("name", name);
                            ref.update(fields);
                        }
                        // The rating is counted even when its name is being rewritten, since the
                        // update is sent without waiting for it.
                        sumOfRatings+=rating.getRating();
                        noOfRatings++;
                    }

                }).addOnCompleteListener(task -> loadRatings());
    }

    /**
     * The bar shows the mean of all ratings found so far, for example 13 / 3 ≈ 4.33, while the
     * text view named avgUserRating shows the count, here "3".
     */
    private void loadRatings () {
        userRatingBar.setRating(sumOfRatings / noOfRatings);
        avgUserRating.setText(String.valueOf(noOfRatings));
    }

    /**
     * Binds the given spots to spotRv in a vertical list, using the "account" adapter mode.
     */
    private void addToList(View view, ArrayList<Spot> spots) {
        spotRv.setLayoutManager(new LinearLayoutManager(getContext()));
        accountAdapter = new AccountAdapter(mContext, spots, "account");

        spotRv.setAdapter(accountAdapter);
    }

    /**
     * Lays the requests out horizontally and stores the adapter in friendAdapter, the same field
     * addFriends assigns.
     */
    private void addFriendRequests(View view, ArrayList<User> friendReq) {
        friendReqRv = view.findViewById(R.id.friendReqRV);
        friendReqRv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        friendAdapter = new FriendAdapter(mContext, friendReq, "account");

        friendReqRv.setAdapter(friendAdapter);
    }

    /**
     * Builds a new card adapter on each call, then stops the spinner and fades the page in, which
     * ends a refresh when friends exist.
     */
    private void addCardFriends(ArrayList<User> friends) {
        friendsCardRv.setLayoutManager(new LinearLayoutManager(getContext()));
        friendCardAdapter = new FriendCardAdapter(mContext, friends, "account");

        friendsCardRv.setAdapter(friendCardAdapter);

        scrollView.animate().alpha(1).setDuration(250);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Binds friends to the horizontal list, then stops the spinner and fades the page in like
     * addCardFriends.
     */
    private void addFriends(ArrayList<User> friends) {
        friendsRv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        friendAdapter = new FriendAdapter(mContext, friends, "account");

        friendsRv.setAdapter(friendAdapter);

        // Sizes the recycled pool for view type 0 and the item cache to the friend count, so every
        // friend view can be kept and reused without rebinding.
        friendsRv.getRecycledViewPool().setMaxRecycledViews(0, friendAdapter.getItemCount());
        friendsRv.setItemViewCacheSize(friendAdapter.getItemCount());

        scrollView.animate().alpha(1).setDuration(250);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onBackPressed() {
        // Looks itself up by the "account" tag, so back handling only acts when this fragment was
        // added under that tag.
        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentByTag("account");
        Fragment reviewsFragment = getActivity().getSupportFragmentManager().findFragmentByTag("reviews");

        if (currentFragment != null) {
            if (currentFragment.isVisible()) {
                // Clears the stored previous fragment before switching, so the next navigation
                // starts without one.
                MainActivity.previousFragment = null;

                // While the reviews screen is visible, back does nothing here; otherwise this page
                // is hidden and the "home" fragment is shown.
                if (reviewsFragment!=null) {
                    if (!reviewsFragment.isVisible()) {
                        getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(currentFragment).commit();
                        getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("home")).commit();
                    }
                } else {
                    getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(currentFragment).commit();
                    getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(getActivity().getSupportFragmentManager().findFragmentByTag("home")).commit();
                }
            }
        }
    }
}
