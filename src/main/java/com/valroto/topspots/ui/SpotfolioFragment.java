package com.valroto.topspots.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
    private RecyclerView portfolioRv;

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

        portfolioRv = view.findViewById(R.id.portfolioRv);

        portfolioRv.setLayoutManager(new LinearLayoutManager(mContext));
        // "portfolio" becomes MainActivity.previousFragment when a card opens a spot or the map,
        // so Back from there returns to this tab.
        accountAdapter = new AccountAdapter(mContext, spotsList, "portfolio");
        portfolioRv.setAdapter(accountAdapter);

        getSpots();
    }

    /**
     * Reads Spots newest first and keeps those whose username is the signed-in user's, as
     * AccountFragment does.
     */
    private void getSpots() {
        FirebaseFirestore.getInstance().collection("Spots")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        Spot s = document.toObject(Spot.class);
                        if (MainActivity.username.equals(s.getUsername())) {
                            spotsList.add(s);
                        }
                    }
                    accountAdapter.notifyDataSetChanged();
                });
    }
}
