/*
 * Shows a list of User objects as friend cards in a RecyclerView. Each card fades in with a delay
 * based on its position and shows the friend's name, rating bar and rating count. Each bind also
 * starts an asynchronous download of the friend's profile picture from Firebase Storage. Clicking
 * a card adds a UserFragment for that friend to fragment_container under the tag "user" and hides
 * the other fragments. A private helper walks the Spots and Tours collections in Firestore,
 * summing the Ratings subcollections of that friend's entries, and writes the count and average
 * into a holder.
 */
package com.valroto.topspots.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.valroto.topspots.R;
import com.valroto.topspots.models.Rating;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.Tour;
import com.valroto.topspots.models.User;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.UserFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FriendCardAdapter extends RecyclerView.Adapter<FriendCardAdapter.ViewHolder> {

    /**
     * The click handler casts this to AppCompatActivity and FragmentActivity, so it must be an
     * activity for card clicks to work.
     */
    final Context context;
    final String previousFragment;
    final ArrayList<User> friendsList;
    final LayoutInflater layoutInflater;
    /**
     * This field and the next are reassigned on every bind, so they hold whatever the latest bind
     * set.
     */
    private StorageReference storageReference;
    private FirebaseStorage storage;
    /**
     * Filled anew on each card click from the fragment manager, just before those fragments are
     * hidden.
     */
    private List<Fragment> fragments;

    /**
     * Base time in milliseconds from which setAnimation derives each card's start delay.
     */
    final long DURATION = 250;
    final boolean on_attach = true;

    /**
     * Looks up the card's views once when the holder is created, so each bind reuses them without
     * searching the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        final CardView friendCard;
        final CircleImageView friendPic;
        final TextView username;
        final TextView avgFriendRating;
        final RatingBar ratingBar;

        public ViewHolder(View itemView) {
            super(itemView);
            friendCard = itemView.findViewById(R.id.friendCard);
            friendPic = itemView.findViewById(R.id.friendProfilePic);
            username = itemView.findViewById(R.id.friendUsername);
            avgFriendRating = itemView.findViewById(R.id.avgFriendRating);
            ratingBar = itemView.findViewById(R.id.friendRatingBar);
        }
    }

    /**
     * Keeps a reference to the caller's list, so the cards follow whatever that list holds when
     * they are bound.
     */
    public FriendCardAdapter(Context context, ArrayList<User> friendsList, String previousFragment) {
        this.context = context;
        this.friendsList = friendsList;
        this.layoutInflater = LayoutInflater.from(context);
        this.previousFragment = previousFragment;
    }

    //inflation
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the item view itself; attaching it
        // here would add it twice.
        View view = layoutInflater.inflate(R.layout.friend_card_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The friend for this row; the callbacks below capture it to check whether the card still
        // belongs to this friend.
        final User user = friendsList.get(position);

        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference("Profile Pictures");

        // The adapter position drives the fade-in delay, so rows further down appear later.
        setAnimation(holder.friendCard, position);

        //load profile pic; the card is tagged with its friend, so an answer that arrives after the
        // card was rebound to another friend is dropped
        holder.friendPic.setTag(user.getUsername());
        // Downloads the object at "Profile Pictures/<username>" with a 1 MiB cap; Firebase fails a
        // download over that limit, so such a picture goes to the failure listener and shows the
        // grey box.
        storage.getReference().child("Profile Pictures/" + user.getUsername())
                .getBytes(1024*1024)
                .addOnSuccessListener(bytes -> {
                    if (!user.getUsername().equals(holder.friendPic.getTag())) return;
                    // BitmapFactory returns null for bytes it cannot decode, and setting a null
                    // bitmap leaves the view with no image.
                    Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);//decoding bytes to Bitmap
                    holder.friendPic.setImageBitmap(b);
                })
                .addOnFailureListener(exception -> {
                    if (user.getUsername().equals(holder.friendPic.getTag()))
                        holder.friendPic.setImageResource(R.drawable.ic_greybox);
                });

        // The lambda captures the bind-time position and reads friendsList at that index when
        // clicked.
        holder.friendCard.setOnClickListener(view -> {
            // The fragments present at the click; the loop below hides these, including those
            // added since binding.
            fragments = ((AppCompatActivity)context).getSupportFragmentManager().getFragments();
            // The new page learns which friend to show only from the "username" argument set in
            // this bundle.
            Fragment userFragment = new UserFragment();
            Bundle bundle = new Bundle();
            bundle.putString("username", friendsList.get(position).getUsername());
            bundle.putString("previousFragment", "account");
            userFragment.setArguments(bundle);
            // A static field on MainActivity, shared app-wide, that records "account" as the
            // screen the user page was opened from.
            MainActivity.previousFragment = "account";
            // If a "user" fragment already exists, it is removed in one transaction and the new
            // one is added in another. Commits run later, in the order they were queued, so the
            // removal goes first.
            if(((FragmentActivity)context).getSupportFragmentManager().findFragmentByTag("user") !=  null) {
                ((FragmentActivity)context).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(((FragmentActivity)context).getSupportFragmentManager().findFragmentByTag("user")).commit();
                ((FragmentActivity)context).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.fragment_container, userFragment, "user").commit();
            }
            else ((FragmentActivity)context).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.fragment_container, userFragment, "user").commit();
            // Hides every listed fragment except UserFragment instances, so the user page stays
            // visible. Each hide is its own transaction.
            for(Fragment fragment : fragments){
                if(!(fragment instanceof UserFragment))
                    ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(fragment).commit();
            }
        });

        holder.username.setText(user.getUsername());
        holder.ratingBar.setRating((float)user.getAvgRating());
        holder.avgFriendRating.setText(String.valueOf(user.getNoOfRatings()));

    }

    /**
     * Counts and averages every rating on the friend's spots and tours. The totals live in
     * one-element arrays because the Firestore callbacks are lambdas and inner classes, which may
     * only capture effectively final locals; the arrays let each callback add to the shared
     * totals.
     */
    private void getRatings(ViewHolder holder, int position) {
        final float[] sumOfRatings = {0};
        final int[] noOfRatings = {0};
        String username = friendsList.get(position).getUsername();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Fetches every spot, newest first, and keeps only the friend's spots by comparing
        // usernames on the device.
        db.collection("Spots")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        for (QueryDocumentSnapshot queryDocumentSnapshot : queryDocumentSnapshots) {
                            Spot s = queryDocumentSnapshot.toObject(Spot.class);
                            if (s.getUsername().equals(username)) {
                                String id = queryDocumentSnapshot.getId();
                                // Each matching spot has its own Ratings subcollection. One query
                                // is issued per spot, and each result adds to the shared sum and
                                // count.
                                db.collection("Spots").document(id).collection("Ratings").get().addOnSuccessListener(
                                        queryDocumentSnaps -> {
                                            for (QueryDocumentSnapshot snapshot : queryDocumentSnaps) {
                                                Rating rating = snapshot.toObject(Rating.class);//deserialize obj
                                                sumOfRatings[0] += rating.getRating();
                                                noOfRatings[0]++;
                                            }
                                        })
                                        .addOnCompleteListener(spotTask ->
                                                db.collection("Tours")
                                                        .orderBy("timestamp", Query.Direction.DESCENDING)
                                                        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                for (QueryDocumentSnapshot queryDocumentSnapshot : queryDocumentSnapshots) {
                                                    Tour t = queryDocumentSnapshot.toObject(Tour.class);
                                                    if (t.getUsername().equals(username)) {
                                                        String id = queryDocumentSnapshot.getId();
                                                        db.collection("Tours").document(id).collection("Ratings").get().addOnSuccessListener(
                                                                queryDocumentSnaps -> {
                                                                    for (QueryDocumentSnapshot snapshot : queryDocumentSnaps) {
                                                                        Rating rating = snapshot.toObject(Rating.class);//deserialize obj
                                                                        sumOfRatings[0] += rating.getRating();
                                                                        noOfRatings[0]++;
                                                                    }
                                                                })
                                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                        // With ratings, the label shows their count and the
                                                                        // bar their mean. For example, ratings 5, 4, 3 and 2
                                                                        // give a sum of 14 and a count of 4, so the bar
                                                                        // shows 3.5. A negative sum is shown directly
                                                                        // instead of averaged.
                                                                        if (noOfRatings[0] > 0) {
                                                                            holder.avgFriendRating.setText(String.valueOf(noOfRatings[0]));
                                                                            if(sumOfRatings[0]<0){
                                                                                holder.ratingBar.setRating(sumOfRatings[0]);
                                                                            }
                                                                            else {
                                                                                float avg = (sumOfRatings[0]) / (noOfRatings[0]);
                                                                                holder.ratingBar.setRating(avg);
                                                                            }
                                                                        } else {
                                                                            // No matching ratings leaves the label at "0" and
                                                                            // the bar empty.
                                                                            holder.avgFriendRating.setText("0");
                                                                            holder.ratingBar.setRating(0);
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                }

                                            }
                                        }));
                            }
                        }
                    }
                });
        // This runs as soon as the queries are issued; their listeners fire later, when Firestore
        // answers. The count is therefore read as it stands at this point.
        if(noOfRatings[0] == 0) {
            holder.avgFriendRating.setText("0");
        }
    }

    /**
     * Makes the view transparent first, so it stays hidden until its delayed fade-in starts.
     */
    private void setAnimation(View view_to_animate, int position) {
        boolean noPosition = position == RecyclerView.NO_POSITION;
        float alpha_start = 0f;
        view_to_animate.setAlpha(alpha_start);

        // Fade the view in, delayed according to its position
        AnimatorSet animatorSet = new AnimatorSet();
        // Animates alpha through 0, 0.5 and 1, so the card brightens evenly to fully opaque.
        ObjectAnimator animator_alpha = ObjectAnimator.ofFloat(view_to_animate, "alpha", 0f, 0.5f, 1f );
        // With a single value, ObjectAnimator animates from the view's current alpha to 0. It
        // starts at once, before the delayed fade-in.
        ObjectAnimator.ofFloat(view_to_animate, "alpha", 0f ).start();

        // The delay uses long integer math. Position -1 gives 250 / 2 = 125 ms. Otherwise it is
        // (position + 1) * 250 / 3, so 0 gives 83 ms, 1 gives 166 ms and 2 gives 250 ms. Later
        // rows therefore fade in progressively later, up to 500 ms from position 5 on.
        animator_alpha.setStartDelay(noPosition ? DURATION / 2 : Math.min((position + 1) * DURATION / (3), DURATION * 2));
        // The fade lasts 500 ms, whichever branch is taken.
        animator_alpha.setDuration((on_attach) ? 500 : 500);
        animatorSet.play(animator_alpha);
        animator_alpha.start();
    }

    @Override
    public int getItemCount() {
        // One card per user in the list; an empty list shows no cards.
        return friendsList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

}
