/*
 * Backs a RecyclerView of spot cards for an account screen, binding each Spot in the caller's list
 * to a card. Each card shows the spot's name, its coordinates in degrees, minutes and seconds, a
 * bench checkbox, a visibility icon, a picture and a rating average. Each bind reads the whole
 * Spots collection from Firestore and finds the row's document by matching name, timestamp and
 * username; one read stores the document id on the holder and another reads the Ratings
 * subcollection. The delete dialog finds the document the same way and removes it and its stored
 * image. A card or directions click adds a SpotFragment or MapsFragment to the activity's fragment
 * container and hides the fragments present before it, while the edit button starts SpotEdit with
 * the spot's fields as extras.
 */
package com.valroto.topspots.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.valroto.topspots.R;
import com.valroto.topspots.models.Rating;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.MapsFragment;
import com.valroto.topspots.ui.SpotEdit;
import com.valroto.topspots.ui.SpotFragment;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {
    // Uploading to Firebase
    private final int PICK_IMAGE_REQUEST = 71;
    private Uri filePath;
    private FirebaseStorage storage;
    private StorageReference storageReference;

    /**
     * Holds the view inflated by the latest onCreateViewHolder call; each call overwrites it.
     */
    private View view;
    /**
     * Tag of the screen that built this adapter, copied into MainActivity.previousFragment before
     * a map or spot fragment is shown.
     */
    private String previousFragment;
    private String tempSpotName;
    /**
     * Document id of the spot most recently matched for deletion, written by the delete handler
     * just before the delete request goes out.
     */
    private String tempUid;
    /**
     * Fragments present in the activity at the latest card or directions click; the hiding loops
     * in those handlers walk this list.
     */
    private List<Fragment> fragments;
    /**
     * Length in milliseconds shared by the card and image fades, the delay before a rating is
     * shown, and the appearance timing in setAnimation.
     */
    final long DURATION = 250;
    private final boolean on_attach = true;


    private final Context context;
    private final ArrayList<Spot> spotsList;
    private final LayoutInflater layoutInflater;


    /**
     * The list is kept by reference, not copied, so removing a deleted row here also removes it
     * from the caller's list, and getItemCount follows it.
     */
    public AccountAdapter(Context context, ArrayList<Spot> spots, String previousFragment) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        spotsList = spots;
        this.previousFragment = previousFragment;
    }


    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the card itself; the parent is
        // passed only so the card's layout params are resolved against it.
        view = layoutInflater.inflate(R.layout.account_card_layout, parent, false);
        storage = FirebaseStorage.getInstance();

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Spot eachSpot = spotsList.get(position);

        // The lookup answers later, so holder.docId keeps its earlier value, null for a new
        // holder, until the query returns.
        getSpotDocument(position, holder);

        final String spotName = eachSpot.getName();
        holder.spotCardName.setText(spotName);

        Double spotLatitude = eachSpot.getLatitude();
        // For example, 12.5 comes back as 12° 30' 0'' N, and the card reads "Latitude:  12° 30'
        // 0'' N" with two spaces, one from the label and one from the format.
        String formattedLatitude = latLngToDms(spotLatitude, "latitude");
        holder.cardLatitude.setText(String.format("%s %s", "Latitude: ", formattedLatitude));

        Double spotLongitude = eachSpot.getLongitude();
        String formattedLongitude = latLngToDms(spotLongitude, "longitude");
        holder.cardLongitude.setText(String.format("%s %s", "Longitude: ", formattedLongitude));

        final String spotUser = eachSpot.getUsername();

        boolean isBench = eachSpot.getBench();
        holder.checkBox.setChecked(isBench);
        holder.spotCardName.setFocusable(false);

        holder.directionsBtn.setOnClickListener(view -> {
            // Reading the position at click time, not the bound position, keeps the handler on the
            // right spot after rows above it were removed; NO_POSITION means the holder is no
            // longer tied to a row.
            int p = holder.getAdapterPosition();
            if (p == RecyclerView.NO_POSITION) return;
            // The fragments present at the click are the ones hidden below. The context must be an
            // AppCompatActivity, or this cast fails.
            fragments = ((AppCompatActivity) context).getSupportFragmentManager().getFragments();
            Fragment fragment = new MapsFragment();
            Bundle args = new Bundle();
            args.putDouble("latitude", spotsList.get(p).getLatitude());
            args.putDouble("longitude", spotsList.get(p).getLongitude());
            args.putString("name", spotsList.get(p).getName());
            MainActivity.previousFragment = previousFragment;
            fragment.setArguments(args);



            // An existing fragment tagged "map" is removed first, so the new map with the current
            // spot's arguments takes over that tag.
            if(((AppCompatActivity)context).getSupportFragmentManager().findFragmentByTag("map") != null) {
                ((FragmentActivity)context).getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .remove(((FragmentActivity)context).getSupportFragmentManager().findFragmentByTag("map")).commit();

                ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .add(R.id.fragment_container, fragment, "map")
                        .commit();
            } else {
                ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, fragment, "map")
                        .commit();
            }

            // The loop uses the fragment list read at the click. The one just added is not in it
            // yet, and every MapsFragment is left visible.
            for (Fragment fr: fragments) {
                if(!(fr instanceof MapsFragment)){
                    ((AppCompatActivity)context).getSupportFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .hide(fr)
                            .commit();
                }
            }
        });

        // One listener serves both dialog buttons; only Yes acts, and No just lets the dialog
        // close.
        final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {

                final FirebaseFirestore db = FirebaseFirestore.getInstance();
                // The whole collection is scanned on the client. Timestamps are compared by their
                // toString text, and the break stops at the first matching document, so at most
                // one document is deleted.
                db.collection("Spots").get().addOnSuccessListener(queryDocumentSnapshots -> {
                    for(QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots){
                        Spot spot = documentSnapshot.toObject(Spot.class);

                        if(spotName.equals(spot.getName())
                                && eachSpot.getTimestamp().toString().equals(spot.getTimestamp().toString())
                                && spotUser.equals(spot.getUsername())){
                            tempUid = documentSnapshot.getId();
                            db.collection("Spots")
                                    .document(tempUid)
                                    .delete()
                                    .addOnSuccessListener(aVoid -> {
                                        // The spot's stored image, under "Images/" plus its document
                                        // id, goes once the spot itself is deleted.
                                        storage = FirebaseStorage.getInstance();
                                        StorageReference storageRef = storage.getReference();
                                        StorageReference imageRef = storageRef.child("Images/" + documentSnapshot.getId());
                                        imageRef.delete();
                                        // The card fades to transparent over 250 ms while the row
                                        // is also taken out of the list.
                                        holder.spotCard.animate().alpha(0.0f).setDuration(DURATION);
                                        // getAdapterPosition is -1 (NO_POSITION) once the holder
                                        // is no longer bound to a row. Then nothing is removed
                                        // from the list and a toast asks to retry, although the
                                        // document and image delete requests have already been
                                        // sent.
                                        if(holder.getAdapterPosition()  >= 0) {
                                            spotsList.remove(holder.getAdapterPosition());
                                            notifyItemRemoved(holder.getAdapterPosition());
                                        }
                                        else
                                            Toast.makeText(context,"Error deleting, try again later." ,Toast.LENGTH_SHORT).show();
                                    });
                            break;
                        }
                    }
                });
            }
        };

        // The dialog only asks for confirmation; all the work happens in dialogClickListener
        // above.
        holder.deleteBtn.setOnClickListener(v ->
                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.ic_baseline_delete_forever_24)
                        .setTitle("Delete Spot")
                        .setMessage("Are you sure you want to delete this Spot?")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show()
        );

        holder.editBtn.setOnClickListener(v -> {
            int p = holder.getAdapterPosition();
            if (p == RecyclerView.NO_POSITION) return;
            // Fields travel as intent extras. The timestamp goes as its toString text through a
            // Bundle merged in by putExtras under the key "timestamp".
            Intent intent = new Intent(context, SpotEdit.class);
            Bundle args = new Bundle();

            intent.putExtra("name", spotsList.get(p).getName());
            intent.putExtra("description", spotsList.get(p).getDescription());
            intent.putExtra("username", spotsList.get(p).getUsername());
            intent.putExtra("latitude", spotsList.get(p).getLatitude());
            intent.putExtra("longitude", spotsList.get(p).getLongitude());
            intent.putExtra("bench", spotsList.get(p).getBench());
            intent.putExtra("directionOfBench", spotsList.get(p).getDirectionOfBench());
            // Whatever the latest getSpotDocument answer for this holder set, or null if none has
            // arrived yet.
            intent.putExtra("spotUid", holder.docId);
            intent.putExtra("userId", spotsList.get(p).getUserId());
            intent.putExtra("image", spotsList.get(p).getImage());
            intent.putExtra("imageUrl", spotsList.get(p).getImageUrl());
            args.putString("timestamp", spotsList.get(p).getTimestamp().toString());
            intent.putExtra("visibility", spotsList.get(p).getVisibility());
            intent.putExtras(args);
            context.startActivity(intent);
        });

        holder.spotCard.setOnClickListener(v -> {
            int p = holder.getAdapterPosition();
            if (p == RecyclerView.NO_POSITION) return;
            FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
            fragments = fm.getFragments();

            // The arguments match the edit intent's without spotUid and userId, stored as Bundle
            // entries, and the timestamp again travels as text.
            Fragment spotFragment = new SpotFragment();
            Bundle args = new Bundle();

            args.putString("name", spotsList.get(p).getName());
            args.putString("username", spotsList.get(p).getUsername());
            args.putString("description", spotsList.get(p).getDescription());
            args.putDouble("latitude", spotsList.get(p).getLatitude());
            args.putDouble("longitude", spotsList.get(p).getLongitude());
            args.putBoolean("bench", spotsList.get(p).getBench());
            args.putString("directionOfBench", spotsList.get(p).getDirectionOfBench());
            args.putBoolean("image", spotsList.get(p).getImage());
            args.putString("imageUrl", spotsList.get(p).getImageUrl());
            args.putString("timestamp", spotsList.get(p).getTimestamp().toString());
            args.putString("visibility", spotsList.get(p).getVisibility());
            MainActivity.previousFragment = previousFragment;
            spotFragment.setArguments(args);

            // As with the map, a previous "spot" fragment is removed before the new one is added
            // under the same tag.
            if(fm.findFragmentByTag("spot") != null){

                ((FragmentActivity)context).getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .remove(((FragmentActivity)context).getSupportFragmentManager().findFragmentByTag("spot")).commit();
                ((FragmentActivity)context).getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .add(R.id.fragment_container, spotFragment, "spot")
                        .commit();
            } else {
                fm.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .add(R.id.fragment_container, spotFragment, "spot")
                        .commit();
            }

            // This is the same hiding pass as for the map: every fragment present at the click
            // except SpotFragment instances is hidden.
            for (Fragment fr: fragments) {
                if(!(fr instanceof SpotFragment)){
                    ((AppCompatActivity)context).getSupportFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .hide(fr)
                            .commit();
                }
            }
        });

        // Every branch sets the indicator's visibility, so a reused holder never keeps the icon of
        // the row it showed before; any value other than "friends" or "you", or null, hides it.
        if(eachSpot.getVisibility() != null) {
            if (eachSpot.getVisibility().equals("friends")) {
                holder.visibilityIndicator.setVisibility(View.VISIBLE);
                holder.visibilityIndicator.setImageDrawable(
                        ContextCompat.getDrawable(context,R.drawable.ic_baseline_people_24));
            } else if (eachSpot.getVisibility().equals("you")) {
                holder.visibilityIndicator.setVisibility(View.VISIBLE);
                holder.visibilityIndicator.setImageDrawable(
                        ContextCompat.getDrawable(context,R.drawable.ic_baseline_lock_24));
            } else {
                holder.visibilityIndicator.setVisibility(View.GONE);
            }
        } else holder.visibilityIndicator.setVisibility(View.GONE);

        // Both run on every bind, so scrolling back to a row loads its picture and ratings again.
        getImages(spotName, holder, position);
        getRatings(holder, position);
    }


    /**
     * Runs two Glide requests in sequence. The first downloads the full picture as a Bitmap into a
     * SimpleTarget. Its callback scales that Bitmap to a quarter of each side with
     * getResizedBitmap and hands it to a second request, which draws it into imageView, fades it
     * in and hides the spinner.
     */
    private void getImages(final String spotName, final ViewHolder holder, int position){
        // Clearing cancels the download still pending for a reused holder, so it cannot later
        // show another spot's picture.
        Glide.with(context).clear(holder.imageTarget);
        holder.progressBar.setVisibility(View.VISIBLE);
        // The image starts transparent so the second request's listener can fade it in from
        // nothing; on failure it is hidden instead.
        holder.imageView.setAlpha(0.0f);
        // getImage returns a Boolean that can be null; both null and false mean there is no
        // picture.
        if(spotsList.get(position).getImage() != null && spotsList.get(position).getImage()){
            holder.imageView.setVisibility(View.VISIBLE);
            // The target is kept on the holder so the next bind of this holder can clear it.
            holder.imageTarget = Glide.with(context)
                    .asBitmap()
                    .load(spotsList.get(position).getImageUrl())
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // For example, a 1600x800 download is asked for at 400x200; the ratio
                            // is 2, so the height becomes 400/2 = 200 and the bitmap is 400x200.
                            Bitmap resizedImage = getResizedBitmap(resource, (resource.getWidth() / 4), (resource.getHeight() / 4));

                            Glide.with(context)
                                    .asBitmap()
                                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                                    .load(resizedImage)
                                    .listener(new RequestListener<Bitmap>() {
                                        // Returning false from both callbacks leaves Glide's usual
                                        // handling in place: the bitmap is set on success, and the
                                        // failure is handled normally.
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                            holder.imageView.setVisibility(View.GONE);
                                            holder.progressBar.setVisibility(View.GONE);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                            holder.progressBar.setVisibility(View.GONE);
                                            holder.imageView.animate().alpha(1.0f).setDuration(DURATION);
                                            return false;
                                        }
                                    })
                                    .into(holder.imageView);
                        }
                    });

        } else {
            // Clearing cancels the display request still pending for a reused holder, so it cannot
            // later show another spot's picture. With no picture to load, no spinner is shown.
            Glide.with(context).clear(holder.imageView);
            holder.imageView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Fits the image inside maxWidth by maxHeight and keeps its aspect ratio. A wide image keeps
     * maxWidth and gets its height from it, while any other keeps maxHeight. For example, 800x400
     * into 200x100 gives a ratio of 2 and a height of 200/2 = 100. A 400x800 image into 100x200
     * gives a ratio of 0.5 and a width of 200*0.5 = 100, and a square image takes the else branch
     * with ratio 1.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxWidth, int maxHeight) {

        float bitmapRatio = (float) image.getWidth() / (float) image.getHeight();

        if (bitmapRatio > 1) {
            maxHeight = (int) (maxWidth / bitmapRatio);
        } else {
            maxWidth = (int) (maxHeight * bitmapRatio);
        }
        // The last argument turns on filtering for a smoother downscale.
        return Bitmap.createScaledBitmap(image, maxWidth, maxHeight, true);
    }



    /**
     * Finds this row's spot document, then reads its Ratings subcollection, adds up the rating
     * values and shows their average and count on the card.
     */
    private void getRatings(ViewHolder holder, int position) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        final Spot eachSpot = spotsList.get(position);
        // Ratings are read from the spot document that matches this row by name, timestamp and
        // username, as the delete matches it, and the break stops the search at that hit.
        db.collection("Spots").get().addOnSuccessListener(queryDocumentSnapshots -> {
            for(QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots){
                Spot spot = documentSnapshot.toObject(Spot.class);
                if(eachSpot.getName().equals(spot.getName())
                        && Objects.equals(eachSpot.getTimestamp(), spot.getTimestamp())
                        && eachSpot.getUsername().equals(spot.getUsername())){

                    String spotUid = documentSnapshot.getId();

                    // These are one-element arrays because the lambdas and anonymous classes below
                    // can capture only effectively final locals, yet they must update these
                    // totals.
                    final float[] sumOfRatings = new float[1];
                    final float[] avgRating = new float[1];
                    final ArrayList<Rating> ratingsList = new ArrayList<>();


                    db.collection("Spots")
                            .document(spotUid)
                            .collection("Ratings")
                            .get()
                            .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                @Override
                                public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                    for(QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots){
                                        Rating rating = documentSnapshot.toObject(Rating.class);

                                        ratingsList.add(rating);
                                        // For example, ratings of 4, 5 and 3 add up to 12, so the
                                        // bar later shows 12/3 = 4.0 and the count shows "3".
                                        sumOfRatings[0] += rating.getRating();
                                    }
                                }})
                            // Show the average once the ratings have been collected
                            .addOnCompleteListener(task -> new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // This runs 250 ms after the task completes, on a Handler
                                    // built on the thread that ran the completion listener.
                                    avgRating[0] = sumOfRatings[0] / ratingsList.size();
                                    holder.ratingBar.setRating(avgRating[0]);
                                    holder.noOfRatings.setText(String.valueOf(ratingsList.size()));
                                }
                            }, DURATION));
                    break;
                }
            }});
    }

    
    /**
     * Splits a decimal coordinate into whole degrees, minutes and seconds, each cut toward zero,
     * then drops the signs and lets the hemisphere letter show them. For example, -12.5 as a
     * longitude gives a degree of -12, a fraction of -0.5, minutes of -30 and seconds of 0,
     * printed as 12° 30' 0'' W. Seconds are cut, not rounded, and any label other than "latitude"
     * or "longitude" leaves the letter empty.
     */
    private String latLngToDms(double spotCoordinate, String latitudeOrLongitude) {
        // Convert double decimal values to DMS
        int degree = (int) spotCoordinate;
        int mins = (int) ((spotCoordinate - degree) * 60);
        int sec = (int) (((spotCoordinate - degree) * 60 - mins) * 60);

        // The absolute values are taken only after all three parts are worked out, because minutes
        // and seconds are derived from the signed degree.
        if (degree < 0) {
            degree = degree * -1;
        }

        if (mins < 0) {
            mins = mins * -1;
        }

        if (sec < 0) {
            sec = sec * -1;
        }


        // Establish the hemisphere letter for a latitude or longitude

        String letter = "";

        if (latitudeOrLongitude.equals("latitude")) {
            // The sign test uses the original value, so a coordinate between 0 and -1, whose
            // degree cuts to 0, still gets S.
            if (spotCoordinate >= 0) {
                letter = "N";
            } else {
                letter = "S";
            }
        } else if (latitudeOrLongitude.equals("longitude")) {
            if (spotCoordinate >= 0) {
                letter = "E";
            } else {
                letter = "W";
            }
        }

        // The result is degrees with the degree sign, then minutes with one quote, seconds with
        // two quotes and the letter, all separated by spaces.
        return degree + "\u00B0" + " " + mins + "'" + " " + sec + "''" + " " + letter;
    }

    /**
     * Sets holder.docId to the Firestore id of the document that matches this row. With no break
     * in the loop, the last matching document in the result wins when several match.
     */
    private void getSpotDocument(final int position, final ViewHolder holder) {
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        final Spot eachSpot = spotsList.get(position);
        db.collection("Spots").get().addOnSuccessListener(queryDocumentSnapshots -> {
            for(QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots){
                Spot spot = documentSnapshot.toObject(Spot.class);
                // The document that matches this row by name, timestamp and username, as in
                // getRatings, sets the row's docId.
                if (eachSpot.getName().equals(spot.getName())
                        && Objects.equals(eachSpot.getTimestamp(), spot.getTimestamp())
                        && eachSpot.getUsername().equals(spot.getUsername())) {
                    holder.docId = documentSnapshot.getId();
                }
            }
        });
    }

    /**
     * Fades a view in after a delay that grows with its position: (position+1)*250/3 ms, so row 0
     * waits 83 ms and row 2 waits 250 ms, while NO_POSITION waits 125 ms. The fade runs from 0
     * through 0.5 to 1 over 500 ms.
     */
    private void setAnimation(View viewToAnimate, int position) {

        boolean noPosition = (position == RecyclerView.NO_POSITION);
        viewToAnimate.setAlpha(0.0f);
        ObjectAnimator appearing, disappearing;

        AnimatorSet animSet = new AnimatorSet();

        appearing = ObjectAnimator.ofFloat(viewToAnimate, "alpha", 0.0f, 0.5f, 1.0f);
        // With a single value, the animator runs from the view's current alpha, already set to 0
        // above, down to 0.
        disappearing = ObjectAnimator.ofFloat(viewToAnimate, "alpha", 0.0f);
        disappearing.start();
        appearing.setStartDelay((noPosition) ? 125 : ((position + 1) * (DURATION))/3);
        appearing.setDuration(DURATION * 2);

        animSet.play(appearing);
        appearing.start();

    }

    @Override
    public int getItemCount() {
        // This follows the shared list, which shrinks each time a delete removes a row.
        return spotsList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Looks up each card view once when the holder is created, so later binds reuse these
     * references.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CardView spotCard;
        final TextView spotCardName;
        final TextView cardLatitude;
        final TextView cardLongitude;
        final ImageButton deleteBtn;
        final ImageButton editBtn;
        final ImageButton directionsBtn;
        final ImageButton addPhotoButton;

        final TextView noOfRatings;
        final CheckBox checkBox;

        // Image View
        final ImageView imageView;
        final ImageView visibilityIndicator;

        final RatingBar ratingBar;

        final ProgressBar progressBar;
        /**
         * Firestore id of the shown spot, set asynchronously by getSpotDocument and read by the
         * edit button.
         */
        String docId;
        // The pending download of this row's picture, cleared when the row is bound again.
        Target<Bitmap> imageTarget;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            spotCard = itemView.findViewById(R.id.spotCard);
            spotCardName = itemView.findViewById(R.id.spotName);
            cardLatitude = itemView.findViewById(R.id.latitude);
            cardLongitude = itemView.findViewById(R.id.longitude);
            deleteBtn = itemView.findViewById(R.id.deleteButton);
            editBtn = itemView.findViewById(R.id.editButton);
            directionsBtn = itemView.findViewById(R.id.directionsButton);
            addPhotoButton = itemView.findViewById(R.id.cameraButton);
            noOfRatings = itemView.findViewById(R.id.spotNoOfRatings);
            checkBox = itemView.findViewById(R.id.spotBench);
            imageView = itemView.findViewById(R.id.spotImagePreview);
            visibilityIndicator = itemView.findViewById(R.id.visibilityIndicator);
            ratingBar = itemView.findViewById(R.id.spotRating);

            progressBar = itemView.findViewById(R.id.accountImageProgressBar);

        }
    }


}
