package com.valroto.topspots.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valroto.topspots.R;
import com.valroto.topspots.adapters.AccountAdapter;
import com.valroto.topspots.models.Spot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;

/**
 * The bottom bar's portfolio tab (tag "portfolio"): the signed-in user's own spots, newest first,
 * as AccountAdapter cards. MainActivity scrolls R.id.portfolioScrollView to the top on a second
 * tap of the tab.
 */
public class SpotfolioFragment extends Fragment {
    private NestedScrollView scrollView;
    private RecyclerView portfolioRv;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView noSpots;

    private AccountAdapter accountAdapter;
    private final ArrayList<Spot> spotsList = new ArrayList<>();

    Context mContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_spotfolio, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = view.findViewById(R.id.portfolioScrollView);
        portfolioRv = view.findViewById(R.id.portfolioRv);
        swipeRefreshLayout = view.findViewById(R.id.portfolioSwipeRefresh);
        noSpots = view.findViewById(R.id.noPortfolioSpots);

        portfolioRv.setLayoutManager(new LinearLayoutManager(mContext));
        // "portfolio" becomes MainActivity.previousFragment when a card opens a spot or the map,
        // so Back from there returns to this tab.
        accountAdapter = new AccountAdapter(mContext, spotsList, "portfolio");
        portfolioRv.setAdapter(accountAdapter);

        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(this::getSpots);

        getSpots();
    }

    /**
     * Reads Spots newest first and keeps those whose username is the signed-in user's, as
     * AccountFragment does. The adapter's list is replaced only when the read is done.
     */
    private void getSpots() {
        final ArrayList<Spot> ownSpots = new ArrayList<>();

        FirebaseFirestore.getInstance().collection("Spots")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        Spot s = document.toObject(Spot.class);
                        if (MainActivity.username != null && MainActivity.username.equals(s.getUsername())) {
                            ownSpots.add(s);
                        }
                    }
                    spotsList.clear();
                    spotsList.addAll(ownSpots);
                    accountAdapter.notifyDataSetChanged();

                    noSpots.setVisibility(spotsList.size() == 0 ? View.VISIBLE : View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                })
                .addOnFailureListener(e -> {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), "Unable to get internet connection.", Toast.LENGTH_SHORT).show();
                });
    }
}
