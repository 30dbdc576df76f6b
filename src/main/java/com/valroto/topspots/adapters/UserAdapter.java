/*
 * Fills a RecyclerView with one card per User in the supplied list, showing the username and the
 * average rating already stored on that User, and fades each card in with a delay that grows with
 * its position. Tapping a card opens a UserFragment for that username in R.id.fragment_container
 * under the tag "user", replacing any earlier fragment with that tag. It then hides every other
 * fragment the activity held at the moment of the tap. A separate private routine can instead
 * compute a user's rating from Firestore by averaging the ratings of every spot posted under that
 * username.
 */
package com.valroto.topspots.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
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
import com.valroto.topspots.models.User;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.UserFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The "UserAdapter" class is used to show a card for each user in the results
 */
public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {

    private final LayoutInflater layoutInflater;
    /**
     * The caller's list is held by reference, so the item count and bindings follow its current
     * contents.
     */
    private final ArrayList<User> usersList;
    private final Context context;
    private FirebaseStorage storage;
    private List<Fragment> fragments;

    private String mUsername;

    /**
     * Base time in milliseconds for the staggered start delays computed in setAnimation.
     */
    final long DURATION = 250;
    final boolean on_attach = true;


    /**
     * The context must be an AppCompatActivity, because the card click handler casts it to reach
     * the support fragment manager; any other context fails with a ClassCastException on the first
     * tap.
     */
    public UserAdapter(Context context, ArrayList<User> userList) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.usersList = userList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself; parent is
        // passed so the layout params resolve.
        View view = layoutInflater.inflate(R.layout.user_card_layout, parent, false);
        // Runs for every new holder; FirebaseStorage.getInstance returns the default instance each
        // time.
        storage = FirebaseStorage.getInstance();
        return new ViewHolder(view);
    }

    /**
     * Reads all spots newest first, keeps those whose username matches the user at position, and
     * reads each one's Ratings subcollection. The totals live in one-element arrays so the lambdas
     * can change them, and all matching spots share them, so each finished read sets the bar to
     * the mean so far. For example, ratings 4 and 5 on one spot and 3 on another show 4.5 if the
     * first spot finishes first, and 12 / 3 = 4 once both are done.
     */
    private void getSpots(ViewHolder holder, final int position){

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String userID = FirebaseAuth.getInstance().getUid();


        final float[] sumOfRatings = new float[1];
        final int[] noOfRatings = new int[1];


        db.collection("Spots")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    for(QueryDocumentSnapshot documentSnapshot: queryDocumentSnapshots){
                        Spot spot = documentSnapshot.toObject(Spot.class);
                        if(spot.getUsername().equals(usersList.get(position).getUsername())){
                            String documentID = documentSnapshot.getId();
                            db.collection("Spots")
                                    .document(documentID)
                                    .collection("Ratings")
                                    .get()
                                    .addOnSuccessListener(ratingSnapshots -> {
                                        for(QueryDocumentSnapshot ratingSnapshot: ratingSnapshots){
                                            Rating rating = ratingSnapshot.toObject(Rating.class);
                                            sumOfRatings[0] += rating.getRating();
                                            noOfRatings[0]++;
                                        }


                                    })
                                    .addOnCompleteListener(task2 -> {
                                        // With no ratings counted, the bar is set to 0 instead of
                                        // dividing by zero.
                                        if(noOfRatings[0] > 0){

                                            if(sumOfRatings[0]<0){
                                                holder.ratingBar.setRating(sumOfRatings[0]);
                                            }
                                            else{
                                                holder.ratingBar.setRating(sumOfRatings[0] / noOfRatings[0]);
                                            }
                                        }
                                        else {
                                            holder.ratingBar.setRating(0);
                                        }
                                    });
                        }
                    }//End for
                });
    }

    /**
     * Fades a card in after a delay that grows with its position. Position -1 uses the local
     * noPosition case, waiting DURATION / 2 = 125 ms. Otherwise the delay is (position + 1) * 250 /
     * 3 in whole milliseconds, so position 0 waits 83 ms and position 2 waits 250 ms, and no card
     * waits more than DURATION * 2 = 500 ms.
     */
    private void setAnimation(View viewToAnimate, int position) {
        boolean noPosition = position == RecyclerView.NO_POSITION;

        final float ALPHA_VALUE_TO = 1F;
        final float ALPHA_VALUE_FROM = 0F;
        final long ANIMATION_DURATION = 500;

        viewToAnimate.setAlpha(0);
        AnimatorSet animatorSet = new AnimatorSet();
        // Keyframes 0, 0.5 and 1 are spread evenly over the 500 ms run, so the 0.5 keyframe falls
        // at its midpoint.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(viewToAnimate, "alpha", ALPHA_VALUE_FROM,
                ALPHA_VALUE_FROM + 0.5F, ALPHA_VALUE_TO);

        // This single-value animator starts now from the alpha of 0 set above and targets 0, so
        // the card stays hidden while the delayed fade waits.
        ObjectAnimator.ofFloat(viewToAnimate, "alpha", ALPHA_VALUE_FROM).start();

        long startDelay;
        startDelay = noPosition ? DURATION / 2 : Math.min((position + 1) * DURATION / 3, DURATION * 2);


        alphaAnimator.setStartDelay(startDelay);
        alphaAnimator.setDuration(ANIMATION_DURATION);
        animatorSet.play(alphaAnimator);
        alphaAnimator.start();

    }


    @Override
    public int getItemCount() {
        return usersList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Captured once per bind so the click listener opens the user shown when this card was
        // bound.
        String username = usersList.get(position).getUsername();
        holder.mUsername.setText(username);
        // Shows the average already held by the User object; no Firestore read happens here.
        holder.ratingBar.setRating((float) usersList.get(position).getAvgRating());
        setAnimation(holder.cardUser, position);


        holder.cardUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragments present at the moment of the click; the loop below hides these.
                fragments = ((AppCompatActivity) context).getSupportFragmentManager().getFragments();

                Fragment userFragment = new UserFragment();
                Bundle args = new Bundle();
                args.putString("username", username);
                MainActivity.previousFragment = "search";

                userFragment.setArguments(args);
                // If a fragment tagged "user" exists, it is removed in its own transaction before
                // the new one is added, so the tag stays on a single fragment. Both commits are
                // asynchronous and run in the order queued.
                Fragment currentFragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("user");
                if(currentFragment != null){

                    ((FragmentActivity)context).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(currentFragment).commit();
                    ((FragmentActivity)context).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.fragment_container, userFragment, "user").commit();
                }
                else{
                    ((FragmentActivity)context).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.fragment_container, userFragment, "user").commit();
                }

                // Hides every listed fragment except UserFragment instances, one
                // transaction each.
                Iterator<Fragment> iter = fragments.iterator();
                while(iter.hasNext()){
                    Fragment fr = iter.next();
                    // The list was taken before these commits run, so it cannot hold the new
                    // UserFragment; this check spares only UserFragments already present.
                    if(fr instanceof UserFragment)
                        continue;
                    ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(fr).commit();
                }
            }
        });

    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * The adapter position serves as the id, so a user's id changes whenever items before it are
     * inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Looks up the card, the username text and the rating bar once per inflated view, so binding
     * does not repeat the findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        final TextView mUsername;
        final CardView cardUser;
        final RatingBar ratingBar;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardUser = itemView.findViewById(R.id.spotCard);
            mUsername = itemView.findViewById(R.id.username);
            ratingBar = itemView.findViewById(R.id.avgUserCardRating);

        }
    }
}
