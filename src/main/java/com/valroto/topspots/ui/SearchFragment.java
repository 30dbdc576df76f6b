/*
 * Drives the search screen: with an empty box it shows staff-pick spots and a short row of top
 * spotters, and while text is present it filters cached spots or tours, plus users, by that text.
 * onViewCreated wires the header taps, the search box and pull-to-refresh, then starts getSpots,
 * getTours and getPicks. getSpots chains into getUsers because the top-spotter row needs the
 * poster names it collects. Filtering never queries Firestore: it reads the lists these fetches
 * filled and hands new lists to freshly built adapters through getSearchResults and addUsers.
 * Edits start the refresh spinner, and getSearchResults or addUsers stops it.
 */
package com.valroto.topspots.ui;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valroto.topspots.R;
import com.valroto.topspots.adapters.HomeAdapter;
import com.valroto.topspots.adapters.UserAdapter;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.Tour;
import com.valroto.topspots.models.User;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds the fetched data in fields so that each keystroke can be filtered without a new query; the
 * get methods clear and refill these lists.
 */
public class SearchFragment extends Fragment {

    // FIREBASE
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Spots and Creator Picks documents are both read as Spot objects, Tours as Tour and Users as
     * User; spots, tours and picks are read newest first by timestamp, users by avgRating.
     */
    private final CollectionReference databaseSpots = db.collection("Spots");
    private final CollectionReference databaseTours = db.collection("Tours");
    private final CollectionReference databaseUsers = db.collection("Users");
    private final CollectionReference databasePicks = db.collection("Creator Picks");

    // VIEWS
    private SwipeRefreshLayout searchSwipeRefreshLayout;
    /**
     * Pull-to-refresh container around the results; its spinner is the screen's one loading
     * signal, started by edits and pulls.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView spotsRv;
    private RecyclerView usersRv;
    private NestedScrollView scrollView;
    private NestedScrollView initialLayout;
    private ImageView clearSearch;
    private Context mContext;
    private HomeAdapter homeAdapter;
    private UserAdapter userAdapter;
    private TextView title;
    private TextView tours;
    private TextView users;
    private TextView noUsers;
    private TextView noSpots;

    // VARS
    private FirebaseAuth fAuth = FirebaseAuth.getInstance();
    private EditText search;
    /**
     * spotsList and toursList are the full search pools; allUsersList holds every user for name
     * search, while usersList holds only the top spotters shown when the box is empty.
     */
    private final ArrayList<Spot> spotsList = new ArrayList<>();
    private final ArrayList<Tour> toursList = new ArrayList<>();
    private final ArrayList<User> usersList = new ArrayList<>();
    private final ArrayList<User> allUsersList = new ArrayList<>();
    private final ArrayList<String> spotNames = new ArrayList<>();
    /**
     * Collects the posters of the loaded spots and is read only by getUsers, to pick top spotters.
     */
    private final ArrayList<String> usernames = new ArrayList<>();
    /**
     * Kept so that clearing the search can show the picks again without a new query.
     */
    private final List<Object> creatorPickSpots = new ArrayList<>();
    /**
     * Runs the search box's delayed updates; onDestroyView drops those still waiting.
     */
    private final Handler handler = new Handler();

    /**
     * Raised by getSpots and getTours, lowered by addUsers, addSpots and loadMore; while it is up,
     * clearing the box does not restore the picks view.
     */
    private boolean isLoading = false;
    boolean searchPage = false;
    /**
     * Chooses the pool filter searches: "Spots" means spotsList, any other value toursList; the
     * header taps and the first search keystroke set it.
     */
    private String type = "Spots";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is taken once here and used for colours, adapters, layout managers and the
        // input service; both adapters start empty and later loads replace them.
        mContext = getActivity();

        homeAdapter = new HomeAdapter(mContext, new ArrayList<>(), "search");
        userAdapter = new UserAdapter(mContext, usersList);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //region ------------------------------------- VIEWS -------------------------------------

        spotsRv = view.findViewById(R.id.rvSpotsList);
        usersRv = view.findViewById(R.id.rvUsersList);

        title = view.findViewById(R.id.creatorPicks);
        tours = view.findViewById(R.id.searchTours);
        users = view.findViewById(R.id.usersText);
        noUsers = view.findViewById(R.id.noUsers);
        noSpots = view.findViewById(R.id.noSpots);
        search = view.findViewById(R.id.search);

        // Acts only while the title reads "Spots", which is after a search began; under the "Staff
        // Picks" label a tap does nothing. A non-empty query is filtered again at once against the
        // newly chosen pool.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (title.getText().toString().trim().equals("Spots")) {

                    title.setTextColor(ContextCompat.getColor(mContext, R.color.spotColour));
                    tours.setTextColor(ContextCompat.getColor(mContext, R.color.tertiaryTextColor));

                    type = "Spots";

                    if (search.getText().toString().trim().length() > 0) {
                        filter(search.getText().toString().trim(), view);
                    }

                }

            }
        });

        tours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tours label fades to alpha 0 when the empty-box header returns and back to 1
                // when a search begins, so this test ignores taps while it is hidden or still
                // mid-fade.
                if (tours.getAlpha() == 1) {

                    title.setTextColor(ContextCompat.getColor(mContext, R.color.tertiaryTextColor));
                    tours.setTextColor(ContextCompat.getColor(mContext, R.color.tourColour));

                    type = "Tours";

                    if (search.getText().toString().trim().length() > 0) {
                        filter(search.getText().toString().trim(), view);
                    }

                }

            }
        });

        swipeRefreshLayout = view.findViewById(R.id.initialSwipeToRefresh);

        // The spinner runs from the first frame and stops when addUsers runs after the spot and
        // user fetches.
        swipeRefreshLayout.setRefreshing(true);

        swipeRefreshLayout.setOnRefreshListener(() -> {

            // With an empty box a pull fetches spots, tours and picks again; with text it only
            // refilters the lists already held.
            if (search.getText().toString().trim().equals("")) {
                getSpots(view);
                getTours(view);
                getPicks(view);
            }

            else {
                filter(search.getText().toString().trim(), view);
            }

        });

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // Done drops focus and closes the keyboard; returning true consumes that action,
                // and other actions keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    search.clearFocus();

                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {

                swipeRefreshLayout.setRefreshing(true);

                if (s.length() != 0) {
                    // Each keystroke posts its own callback and none is removed here, so fast
                    // typing runs one filter per change, each 250 ms after its edit.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // On the first non-empty text, the header switches from the
                            // staff-picks labels to search labels, with spots chosen.
                            if (!title.getText().toString().trim().equals("Spots")) {

                                title.animate()
                                        .alpha(0f)
                                        .setDuration(250);
                                title.setText(R.string.spots);
                                title.setTextColor(ContextCompat.getColor(mContext, R.color.spotColour));
                                type = "Spots";
                                title.animate()
                                        .alpha(1f)
                                        .setDuration(250);

                                tours.animate()
                                        .alpha(0f)
                                        .setDuration(250);
                                tours.setTextColor(ContextCompat.getColor(mContext, R.color.secondaryTextColor));
                                tours.animate()
                                        .alpha(1f)
                                        .setDuration(250);

                                // Set to 0 at once so the new users label fades in from hidden.
                                users.setAlpha(0f);
                                users.animate()
                                        .alpha(0f)
                                        .setDuration(250);
                                users.setText(getString(R.string.users));
                                users.animate()
                                        .alpha(1f)
                                        .setDuration(250);
                            }

                            filter(s.toString(), view);

                        }
                    }, 250);
                } else if (s.length() == 0) {
                    // Because this waits 500 ms against 250 ms for typing, any filter posted for
                    // earlier text has already run before this restore and cannot overwrite it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // While a fetch is still marked as loading, or once text was typed
                            // again, clearing the text leaves the screen as it is. In that case the
                            // picks and top spotters are not restored.
                            if (!isLoading && search.getText().length() == 0) {

                                noSpots.animate()
                                        .alpha(0f)
                                        .setDuration(250);

                                noUsers.animate()
                                        .alpha(0f)
                                        .setDuration(250);

                                // noSpots becomes GONE and gives up its space, while noUsers is
                                // INVISIBLE and keeps its place in the layout.
                                noSpots.setVisibility(View.GONE);
                                noUsers.setVisibility(View.INVISIBLE);

                                if (!title.getText().toString().trim().equals("Staff Picks")) {

                                    title.animate()
                                            .alpha(0f)
                                            .setDuration(250);
                                    title.setText(getString(R.string.staff_picks));
                                    title.setTextColor(ContextCompat.getColor(mContext, R.color.primaryTextColor));
                                    title.animate()
                                            .alpha(1f)
                                            .setDuration(250);

                                    // Leaving tours at alpha 0 here is what makes the tours tap
                                    // handler ignore taps until a new search begins.
                                    tours.animate()
                                            .alpha(0f)
                                            .setDuration(250);
                                    tours.setTextColor(ContextCompat.getColor(mContext, R.color.tertiaryTextColor));

                                    users.animate()
                                            .alpha(0f)
                                            .setDuration(250);
                                    users.setText(getString(R.string.top_spotters));
                                    users.animate()
                                            .alpha(1f)
                                            .setDuration(250);
                                }

                                // The cached picks and top spotters are shown again without a
                                // query; addUsers also stops the spinner this edit started.
                                addSpots(view, creatorPickSpots);
                                addUsers(usersList);

                            }

                        }
                    }, 500);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        clearSearch = view.findViewById(R.id.clearSearch);

        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty text fires the watcher's empty branch, which restores the picks view.
                search.setText("");
            }
        });



        //endregion

        getSpots(view);
        getTours(view);
        getPicks(view);

    }

    //region ------------------------------- BUTTON LISTENERS, POPUPS, SELECTION ---------------------------------

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        // The search box's delayed updates need this view and an attached fragment.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    //endregion

    //region ------------------------------- FIREBASE, SEARCH ---------------------------------

    // SEARCH FILTER METHOD
    private void filter(String searchEntry, View view) {


        // Each call builds new result lists and passes them to new adapters, so earlier results
        // are never modified.
        List<Object> searchResults = new ArrayList<>();
        ArrayList<User> userResults = new ArrayList<>();

        searchResults.clear();

        // A spot matches when its visibility is "everyone" and its name or location contains the
        // query, ignoring case; the contains test keeps a spot that matches on both fields from
        // being added twice.
        if (type.equals("Spots")) {

            for (Spot data : spotsList) {

                if (data.getVisibility() != null && data.getVisibility().equals("everyone")) {
                    if (searchEntry != null) {
                        if (data != null) {

                            // First search name of spot
                            if (data.getName().toLowerCase().contains(searchEntry.toLowerCase())) {

                                // Only add spot to results once and only if results are below the limit
                                if (!searchResults.contains(data) && searchResults.size() < 16) {
                                    searchResults.add(data);
                                }

                            }

                            // Matches follow spotsList order, newest first, so with 20 matching
                            // public spots only the 16 newest appear.
                            if (data.getLocation() != null && data.getLocation().toLowerCase().contains(searchEntry.toLowerCase())) {
                                if (!searchResults.contains(data) && searchResults.size() < 16) {
                                    searchResults.add(data);
                                }
                            }


                        }
                    }
                }
            }

        }

        else {

            // Tours match on name only, with the same visibility rule and the same cap of 16.
            for (Tour data : toursList) {

                if (data.getVisibility() != null && data.getVisibility().equals("everyone")) {
                    if (searchEntry != null) {

                        if (data.getTourName().toLowerCase().contains(searchEntry.toLowerCase()) && !searchResults.contains(data) && searchResults.size() < 16) {
                            searchResults.add(data);
                        }

                    }
                }
            }
        }

        // Users are matched by username over allUsersList with no cap and no visibility rule, so a
        // query of "a" lists every user whose name holds an "a".
        for (User data : allUsersList) {

            if (searchEntry != null) {

                if (data.getUsername().toLowerCase().contains(searchEntry.toLowerCase()) && !userResults.contains(data)) {
                    userResults.add(data);

                }


            }

        }

        // The no-users label depends only on the user matches, not on the spot or tour results.
        if (userResults.size() == 0) {
            noUsers.setVisibility(View.VISIBLE);
            noUsers.animate()
                    .alpha(1f)
                    .setDuration(250);
        }
        else {

            noUsers.animate()
                    .alpha(0f)
                    .setDuration(250);
            noUsers.setVisibility(View.INVISIBLE);
        }

        if (searchResults.size() == 0) {

            // One label serves both pools, so its text follows type.
            if (type.equals("Tours")) {
                noSpots.setText(getString(R.string.no_tours_found));
            }

            else {
                noSpots.setText(getString(R.string.no_spots_found));

            }

            noSpots.setVisibility(View.VISIBLE);
            noSpots.animate()
                    .alpha(1f)
                    .setDuration(250);
        }

        else {
            noSpots.animate()
                    .alpha(0f)
                    .setDuration(250);
            noSpots.setVisibility(View.GONE);

        }

        // getSearchResults replaces the list and stops the spinner; addUsers replaces the user row
        // and lowers isLoading.
        getSearchResults(searchResults);
        addUsers(userResults);

    }

    /**
     * Reverse-geocodes a coordinate in the device locale and builds the first match's address line
     * followed by country name, country code, admin area, postal code and sub-admin area, one per
     * line, the last one prefixed by a comma. A part that is absent prints as "null". Returns null
     * when no match is found or the lookup throws IOException.
     */
    public String getAddress(double lat, double lon) {
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(mContext, Locale.getDefault());

        String address = null;

        try {
            addresses = geocoder.getFromLocation(lat, lon, 1); // Request at most one result

            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0).getAddressLine(0);
                String country = addresses.get(0).getCountryName();
                String countryCode = addresses.get(0).getCountryCode();
                String state = addresses.get(0).getAdminArea();
                String zipcode = addresses.get(0).getPostalCode();
                String county = addresses.get(0).getSubAdminArea();

                address += "\n" + country + "\n" + countryCode + "\n" + state + "\n" + zipcode + "\n," + county;
                Log.v("IGA", "County: " + addresses.get(0).getSubAdminArea());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return address;
    }

    // GET SPOTS
    private void getSpots(final View view) {

        // Holds back the empty-box restore until addUsers lowers it after getUsers.
        isLoading = true;

        usernames.clear();
        List<Object> results = new ArrayList<>();
        spotsList.clear();

        final int[] spotCount = {0};

        // Completion fires after success or failure, so getUsers runs either way and the spinner
        // still stops when spots could not be read; a failure also shows a toast.
        databaseSpots.orderBy("timestamp", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {

                    for (QueryDocumentSnapshot doc : queryDocumentSnapshots) {

                        Spot data = doc.toObject(Spot.class);

                        String username = data.getUsername();

                        // A name is added when not yet present, and also while the list has 10 or
                        // fewer entries even if present, so each distinct poster ends up here;
                        // getUsers only tests membership, so repeats change nothing.
                        if (!usernames.contains(username) || usernames.size() <= 10) {
                            usernames.add(username);
                        }

                        spotsList.add(data);
                        spotNames.add(data.getName());
                        spotCount[0]++;

                    }

                })
                .addOnCompleteListener(task -> getUsers(view))
                .addOnFailureListener(e -> Toast.makeText(getActivity(), "Unable to get internet connection.", Toast.LENGTH_SHORT).show());

    }

    private void getTours(final View view) {

        // Nothing in this method lowers the flag; it stays up until addUsers or addSpots runs.
        isLoading = true;

        toursList.clear();

        // The tours pool is filled only on success and is not displayed here; filter reads it once
        // a search selects tours.
        databaseTours.orderBy("timestamp", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {

                    for (QueryDocumentSnapshot doc : queryDocumentSnapshots) {

                        Tour data = doc.toObject(Tour.class);

                        toursList.add(data);

                    }

                })
                .addOnCompleteListener(task -> {
                })
                .addOnFailureListener(e -> Toast.makeText(getActivity(), "Unable to get internet connection.", Toast.LENGTH_SHORT).show());

    }

    private void getPicks(final View view) {
        // The list is emptied before the query, so after a failure addSpots shows an empty list;
        // after success it shows the picks newest first.
        creatorPickSpots.clear();

        databasePicks.orderBy("timestamp", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {


                    for (QueryDocumentSnapshot doc : queryDocumentSnapshots) {

                        Spot data = doc.toObject(Spot.class);

                        creatorPickSpots.add(data);

                    }

                })
                .addOnCompleteListener(task -> {

                    addSpots(view, creatorPickSpots);

                })
                .addOnFailureListener(e -> Toast.makeText(getActivity(), "Unable to get internet connection.", Toast.LENGTH_SHORT).show());
    }

    private void getUsers(final View view) {

        // Both lists are rebuilt from a single query ordered by avgRating, highest first.
        usersList.clear();
        allUsersList.clear();

        databaseUsers.orderBy("avgRating", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {

                    // rank counts every user read, posters or not, so it is the user's place in
                    // the whole rating order; if the top-rated user posted no loaded spot, at most
                    // four users can qualify.
                    int rank = 0;

                    for (QueryDocumentSnapshot doc : queryDocumentSnapshots) {

                        User data = doc.toObject(User.class);

                        allUsersList.add(data);

                        // Only users who posted a loaded spot and rank among the first five
                        if (usernames.contains(data.getUsername())) {
                            if (rank < 5) {
                                usersList.add(data);
                            }
                        }

                        rank++;

                    }

                })
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    // No failure listener is attached, so this completion is the only route to
                    // addUsers after a failed user query.
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // addUsers is the step that stops the refresh indicator and clears
                        // isLoading, so it runs even when no user qualified.
                        addUsers(usersList);
                    }
                });

    }
    //endregion

    //region ------------------------------- ADVANCED RECYCLERVIEW METHODS ---------------------------------

    private void addUsers(ArrayList<User> list) {
        // A new wrapping row layout and a new adapter are built on each call, so whatever list is
        // passed, search matches or top spotters, replaces the row entirely.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(mContext);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        layoutManager.setAlignItems(AlignItems.STRETCH);
        layoutManager.setFlexWrap(FlexWrap.WRAP);

        usersRv.setLayoutManager(layoutManager);
        userAdapter = new UserAdapter(mContext, list);
        usersRv.setAdapter(userAdapter);

        // The recycled pool for view type 0 and the item view cache are both sized to the item
        // count, so with 5 users each can hold up to 5 views.
        usersRv.getRecycledViewPool().setMaxRecycledViews(0, userAdapter.getItemCount());
        usersRv.setItemViewCacheSize(userAdapter.getItemCount());

        // Fades the refresh container back in when it sits at alpha 0.
        if (swipeRefreshLayout.getAlpha() == 0) {
            swipeRefreshLayout.animate()
                    .alpha(1f)
                    .setDuration(250);
        }

        // Loading and filtering both end here: the spinner stops and isLoading is cleared.
        swipeRefreshLayout.setRefreshing(false);

        isLoading = false;
    }

    private void addSpots(View view, List<Object> list) {

        // Looks the list view up again from the given view and installs a fresh layout manager and
        // a HomeAdapter in search mode; unlike addUsers it leaves the spinner running.
        spotsRv = view.findViewById(R.id.rvSpotsList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);

        spotsRv.setLayoutManager(layoutManager);

        homeAdapter = new HomeAdapter(mContext, list, "search");
        spotsRv.setAdapter(homeAdapter);

        isLoading = false;

    }

    /**
     * Pages items from searchList into currentSearchList for homeAdapter: a null entry is appended
     * and announced at once, and 2000 ms later it is removed and the next batch copied in.
     */
    private void loadMore(List<Object> currentSearchList, List<Object> searchList) {

        // ADD A NULL PLACEHOLDER TO THE CURRENT LIST AND NOTIFY ADAPTER
        currentSearchList.add(null);
        homeAdapter.notifyItemInserted(currentSearchList.size() - 1);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // REMOVE PLACEHOLDER.
                currentSearchList.remove(currentSearchList.size() - 1);
                // After removal the size equals the index of the first item not yet copied, which
                // the loop starts from.
                int scrollPosition = currentSearchList.size();
                homeAdapter.notifyItemRemoved(scrollPosition);
                int currentSize = scrollPosition;
                // The loop runs while currentSize is at most nextLimit, so it copies up to six
                // items: with 10 shown and 30 available it copies indices 10 to 15 and ends at 16;
                // it stops sooner at the end of searchList.
                int nextLimit = currentSize + 5;

                ArrayList<Object> list = new ArrayList<>();

                int searchSize = searchList.size();


                // GENERATE MORE DATA ITEMS

                while (currentSize - 1 < nextLimit && currentSize < searchSize) {

                    currentSearchList.add(searchList.get(currentSize));
                    currentSize++;

                }

                // NOTIFY ADAPTER OF DATA CHANGE
                homeAdapter.notifyDataSetChanged();
                isLoading = false;

            }
        }, 2000);
    }

    /**
     * Installs a new layout manager and adapter over the given results and stops the spinner;
     * isLoading is left to addUsers, which filter calls right after.
     */
    private void getSearchResults(List<Object> searchResults) {

        spotsRv.setLayoutManager(new LinearLayoutManager(mContext));
        homeAdapter = new HomeAdapter(mContext, searchResults, "search");
        spotsRv.setAdapter(homeAdapter);
        swipeRefreshLayout.setRefreshing(false);


    }
    //endregion

}
