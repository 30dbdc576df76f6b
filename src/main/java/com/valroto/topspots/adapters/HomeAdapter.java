package com.valroto.topspots.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valroto.topspots.R;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.Tour;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.SpotFragment;
import com.valroto.topspots.ui.TourFragment;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * The card list of the home feed ("home"), the search screen ("search") and a user's profile
 * ("user"). The list may mix spots, tours, native ads, and null, which stands for the "loading
 * more" row. It is held by reference: callers add and remove items and then call notify...
 * themselves. Tapping a spot or a tour opens its screen, and the type is kept in
 * MainActivity.previousFragment so Back returns to the screen with that tag.
 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_SPOT = 0;
    private static final int VIEW_TYPE_TOUR = 1;
    private static final int VIEW_TYPE_LOADING = 2;
    private static final int VIEW_TYPE_AD = 3;

    private final Context context;
    private final List<Object> items;
    private final String type;
    private final LayoutInflater layoutInflater;

    /**
     * The context must be a FragmentActivity, because a tap adds the spot or tour screen to its
     * fragment manager.
     */
    public HomeAdapter(Context context, List<Object> items, String type) {
        this.context = context;
        this.items = items;
        this.type = type;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item == null) {
            return VIEW_TYPE_LOADING;
        } else if (item instanceof Spot) {
            return VIEW_TYPE_SPOT;
        } else if (item instanceof Tour) {
            return VIEW_TYPE_TOUR;
        } else {
            return VIEW_TYPE_AD;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_SPOT:
                return new SpotViewHolder(layoutInflater.inflate(R.layout.home_spot_card_layout, parent, false));
            case VIEW_TYPE_TOUR:
                return new TourViewHolder(layoutInflater.inflate(R.layout.home_tour_card_layout, parent, false));
            case VIEW_TYPE_LOADING:
                return new LoadingViewHolder(layoutInflater.inflate(R.layout.home_loading_layout, parent, false));
            default:
                return new AdViewHolder(layoutInflater.inflate(R.layout.home_ad_layout, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);

        if (holder instanceof SpotViewHolder) {
            bindSpot((SpotViewHolder) holder, (Spot) item);
        } else if (holder instanceof TourViewHolder) {
            bindTour((TourViewHolder) holder, (Tour) item);
        } else if (holder instanceof AdViewHolder) {
            String headline = ((UnifiedNativeAd) item).getHeadline();
            if (headline != null) {
                ((AdViewHolder) holder).headline.setText(headline);
                ((AdViewHolder) holder).headline.setVisibility(View.VISIBLE);
            } else {
                ((AdViewHolder) holder).headline.setVisibility(View.GONE);
            }
        }
    }

    private void bindSpot(final SpotViewHolder holder, final Spot spot) {
        holder.spotName.setText(spot.getName());
        holder.spotUsername.setText(spot.getUsername());

        // The picture is the download URL HomeFragment stores in imageUrl after the upload, loaded
        // as the spot screen and the Spotfolio cards load it. A null image flag counts as false.
        if (spot.getImage() != null && spot.getImage() && spot.getImageUrl() != null) {
            holder.spotImage.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(spot.getImageUrl())
                    .into(holder.spotImage);
        } else {
            // Clearing cancels a request still pending for a reused holder
            Glide.with(context).clear(holder.spotImage);
            holder.spotImage.setVisibility(View.GONE);
        }

        holder.spotCard.setOnClickListener(v -> openSpot(spot));
    }

    private void bindTour(final TourViewHolder holder, final Tour tour) {
        holder.tourName.setText(tour.getTourName());
        holder.tourUsername.setText(tour.getUsername());

        int noOfCheckpoints = tour.getCheckpoints() == null ? 0 : tour.getCheckpoints().size();
        holder.noOfCheckpoints.setText(String.format("%s %s", "Checkpoints:", noOfCheckpoints));

        holder.tourCard.setOnClickListener(v -> openTour(tour));
    }

    /**
     * Opens SpotFragment with the arguments it reads.
     */
    private void openSpot(Spot spot) {
        Fragment spotFragment = new SpotFragment();
        Bundle args = new Bundle();

        args.putString("name", spot.getName());
        args.putString("username", spot.getUsername());
        args.putString("description", spot.getDescription());
        args.putDouble("latitude", spot.getLatitude());
        args.putDouble("longitude", spot.getLongitude());
        args.putBoolean("bench", spot.getBench());
        args.putString("directionOfBench", spot.getDirectionOfBench());
        if (spot.getTimestamp() != null) {
            args.putString("timestamp", spot.getTimestamp().toString());
        }
        if (spot.getImage() != null && spot.getImage()) {
            args.putBoolean("image", true);
            args.putString("imageUrl", spot.getImageUrl());
        } else {
            args.putBoolean("image", false);
        }
        args.putString("visibility", spot.getVisibility());
        MainActivity.previousFragment = type;
        spotFragment.setArguments(args);

        showFragment(spotFragment, "spot", SpotFragment.class);
    }

    /**
     * Opens TourFragment with the arguments it reads: name, description, username, circuit,
     * duration and timestamp (as Date.toString() text).
     */
    private void openTour(Tour tour) {
        Fragment tourFragment = new TourFragment();
        Bundle args = new Bundle();

        args.putString("name", tour.getTourName());
        args.putString("description", tour.getDescription());
        args.putString("username", tour.getUsername());
        args.putBoolean("circuit", tour.isCircuit());
        args.putString("duration", tour.getTotalDuration());
        if (tour.getTimestamp() != null) {
            args.putString("timestamp", tour.getTimestamp().toString());
        }
        MainActivity.previousFragment = type;
        tourFragment.setArguments(args);

        showFragment(tourFragment, "tour", TourFragment.class);
    }

    /**
     * Replaces any fragment under the tag, so at most one carries it, then hides every other
     * fragment of the activity, as AccountAdapter does.
     */
    private void showFragment(Fragment fragment, String tag, Class<? extends Fragment> fragmentClass) {
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        // Taken before the new fragment is added, so it is not hidden
        List<Fragment> fragments = new ArrayList<>(fm.getFragments());

        if (fm.findFragmentByTag(tag) != null) {
            fm.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .remove(fm.findFragmentByTag(tag))
                    .commit();
        }
        fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(R.id.fragment_container, fragment, tag)
                .commit();

        for (Fragment fr : fragments) {
            if (!fragmentClass.isInstance(fr)) {
                fm.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .hide(fr)
                        .commit();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class SpotViewHolder extends RecyclerView.ViewHolder {
        final CardView spotCard;
        final TextView spotName;
        final TextView spotUsername;
        final ImageView spotImage;

        public SpotViewHolder(@NonNull View itemView) {
            super(itemView);
            spotCard = itemView.findViewById(R.id.homeSpotCard);
            spotName = itemView.findViewById(R.id.homeSpotName);
            spotUsername = itemView.findViewById(R.id.homeSpotUsername);
            spotImage = itemView.findViewById(R.id.homeSpotImage);
        }
    }

    public static class TourViewHolder extends RecyclerView.ViewHolder {
        final CardView tourCard;
        final TextView tourName;
        final TextView tourUsername;
        final TextView noOfCheckpoints;

        public TourViewHolder(@NonNull View itemView) {
            super(itemView);
            tourCard = itemView.findViewById(R.id.homeTourCard);
            tourName = itemView.findViewById(R.id.homeTourName);
            tourUsername = itemView.findViewById(R.id.homeTourUsername);
            noOfCheckpoints = itemView.findViewById(R.id.homeTourCheckpoints);
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {
        final TextView headline;

        public AdViewHolder(@NonNull View itemView) {
            super(itemView);
            headline = itemView.findViewById(R.id.homeAdHeadline);
        }
    }
}
