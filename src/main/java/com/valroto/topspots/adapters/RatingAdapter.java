package com.valroto.topspots.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valroto.topspots.R;
import com.valroto.topspots.models.Rating;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.Tour;

import java.util.List;

/**
 * One row per review: who wrote it, the stars and the text. On the spot and tour screens the type
 * is "spot". On the reviews screen it is "reviews", and each row also names the spot or tour that
 * was rated, looked up in spotsAndTours (the Spot and Tour objects ReviewsFragment loaded).
 */
public class RatingAdapter extends RecyclerView.Adapter<RatingAdapter.ViewHolder> {

    private final Context context;
    private final List<Rating> ratingsList;
    private final List<Object> spotsAndTours;
    private final String type;
    private final LayoutInflater layoutInflater;

    public RatingAdapter(Context context, List<Rating> ratings, List<Object> spotsAndTours, String type) {
        this.context = context;
        this.ratingsList = ratings;
        this.spotsAndTours = spotsAndTours;
        this.type = type;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.rating_card_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Rating rating = ratingsList.get(position);

        holder.username.setText(rating.getUsername());
        holder.ratingBar.setRating(rating.getRating());

        // An empty review leaves only the stars
        if (rating.getReviewText() != null && !rating.getReviewText().isEmpty()) {
            holder.reviewText.setVisibility(View.VISIBLE);
            holder.reviewText.setText(rating.getReviewText());
        } else {
            holder.reviewText.setVisibility(View.GONE);
        }

        if ("reviews".equals(type)) {
            holder.ratedItem.setVisibility(View.VISIBLE);
            holder.ratedItem.setText(getRatedItem(rating));
        } else {
            holder.ratedItem.setVisibility(View.GONE);
        }
    }

    /**
     * Names the rated spot or tour, e.g. "Spot: Sunset Point" or "Tour: Old Town", by finding the
     * rating's name among the loaded spots and tours. The rating's type ("spot" or "tour"), when
     * set, says which kind to look for. Without a match only the stored name is shown.
     */
    private String getRatedItem(Rating rating) {
        String name = rating.getName();
        if (spotsAndTours != null && name != null) {
            for (Object item : spotsAndTours) {
                if (item instanceof Spot && !"tour".equals(rating.getType())
                        && name.equals(((Spot) item).getName())) {
                    return String.format("%s %s", "Spot:", name);
                }
                if (item instanceof Tour && !"spot".equals(rating.getType())
                        && name.equals(((Tour) item).getTourName())) {
                    return String.format("%s %s", "Tour:", name);
                }
            }
        }
        return name;
    }

    @Override
    public int getItemCount() {
        return ratingsList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView ratedItem;
        final TextView username;
        final RatingBar ratingBar;
        final TextView reviewText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ratedItem = itemView.findViewById(R.id.ratingRatedItem);
            username = itemView.findViewById(R.id.ratingUsername);
            ratingBar = itemView.findViewById(R.id.ratingStars);
            reviewText = itemView.findViewById(R.id.ratingReviewText);
        }
    }
}
