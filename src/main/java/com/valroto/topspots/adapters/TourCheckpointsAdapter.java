package com.valroto.topspots.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valroto.topspots.R;
import com.valroto.topspots.models.Checkpoint;
import com.valroto.topspots.ui.TourFragment;
import com.google.firebase.storage.FirebaseStorage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One row per checkpoint of a tour on the tour screen: its number, title, snippet and picture. The
 * pictures are the ones HomeFragment uploads to Storage "Images/Tours/<tourName>/Checkpoint <n>",
 * numbered from 1. The adapter also fills TourFragment.checkpointNames and checkpointImages in
 * checkpoint order (null where a checkpoint has no picture, or it hasn't loaded yet), which the
 * tour screen's edit button hands to CreateTour.
 */
public class TourCheckpointsAdapter extends RecyclerView.Adapter<TourCheckpointsAdapter.ViewHolder> {

    private final Context context;
    private final String tourName;
    private final List<Checkpoint> checkpoints;
    private final LayoutInflater layoutInflater;
    // Download URLs found so far, by position, and the positions already asked for
    private final Map<Integer, Uri> imageUris = new HashMap<>();
    private final Set<Integer> requested = new HashSet<>();

    /**
     * The list is held by reference. The shared lists of TourFragment are emptied here, so names
     * and pictures of a previously shown tour don't carry over.
     */
    public TourCheckpointsAdapter(Context context, String tourName, List<Checkpoint> checkpoints) {
        this.context = context;
        this.tourName = tourName;
        this.checkpoints = checkpoints;
        layoutInflater = LayoutInflater.from(context);

        TourFragment.checkpointNames.clear();
        TourFragment.checkpointImages.clear();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.tour_checkpoint_card_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The checkpoint list may still have been filling when the adapter was made, so the shared
        // lists are brought up to date on binding rather than in the constructor.
        fillCheckpointLists();

        Checkpoint checkpoint = checkpoints.get(position);

        // Positions are zero-based but labels are one-based, e.g. position 0 shows "Checkpoint 1".
        holder.checkpointNumber.setText(String.format("%s %s", "Checkpoint", position + 1));
        holder.checkpointTitle.setText(checkpoint.getTitle());

        if (checkpoint.getSnippet() != null && !checkpoint.getSnippet().isEmpty()) {
            holder.checkpointSnippet.setVisibility(View.VISIBLE);
            holder.checkpointSnippet.setText(checkpoint.getSnippet());
        } else {
            holder.checkpointSnippet.setVisibility(View.GONE);
        }

        Uri imageUri = imageUris.get(position);
        if (imageUri != null) {
            holder.checkpointImage.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(imageUri)
                    .into(holder.checkpointImage);
        } else {
            // Clearing cancels a request still pending for a reused holder
            Glide.with(context).clear(holder.checkpointImage);
            holder.checkpointImage.setVisibility(View.GONE);
        }
    }

    /**
     * Puts every checkpoint's title into TourFragment.checkpointNames and a place for its picture
     * into TourFragment.checkpointImages, by index, and asks Storage once per checkpoint for the
     * picture's download URL.
     */
    private void fillCheckpointLists() {
        for (int i = 0; i < checkpoints.size(); i++) {
            String title = checkpoints.get(i).getTitle();
            if (TourFragment.checkpointNames.size() <= i) {
                TourFragment.checkpointNames.add(title);
            } else {
                TourFragment.checkpointNames.set(i, title);
            }

            if (TourFragment.checkpointImages.size() <= i) {
                TourFragment.checkpointImages.add(imageUris.get(i));
            }

            if (!requested.contains(i)) {
                requested.add(i);
                getImageUrl(i);
            }
        }
    }

    private void getImageUrl(final int position) {
        FirebaseStorage.getInstance().getReference("Images/Tours")
                .child(tourName)
                .child(String.format("%s %s", "Checkpoint", position + 1))
                .getDownloadUrl()
                .addOnSuccessListener(uri -> {
                    imageUris.put(position, uri);
                    if (TourFragment.checkpointImages.size() > position) {
                        TourFragment.checkpointImages.set(position, uri);
                    }
                    if (position < checkpoints.size()) {
                        notifyItemChanged(position);
                    }
                });
        // A checkpoint without a picture has no file, so a failure just leaves its row without one
    }

    @Override
    public int getItemCount() {
        return checkpoints.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView checkpointNumber;
        final TextView checkpointTitle;
        final TextView checkpointSnippet;
        final ImageView checkpointImage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            checkpointNumber = itemView.findViewById(R.id.tourCheckpointNumber);
            checkpointTitle = itemView.findViewById(R.id.tourCheckpointTitle);
            checkpointSnippet = itemView.findViewById(R.id.tourCheckpointSnippet);
            checkpointImage = itemView.findViewById(R.id.tourCheckpointImage);
        }
    }
}
