/*
 * Shows a dialog where the user sets a star rating and types review text, then saves both as a
 * Rating document in Firestore under the chosen spot or tour. newInstance packs the name, type and
 * earlier rating into the fragment arguments, onCreate reads them back, and onViewCreated binds
 * the views, preloads the rating bar and wires the save button. On save, the code fetches the
 * whole Spots or Tours collection, finds the first entry whose name matches, and writes the review
 * under that entry's Ratings subcollection, keyed by MainActivity.username.
 */
package com.valroto.topspots.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valroto.topspots.R;
import com.valroto.topspots.models.Rating;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.Tour;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

/**
 * Create this through newInstance, because onCreate reads its values from getArguments(), which is
 * null for a fragment built with the bare constructor.
 */
public class WriteAReviewDialog extends DialogFragment {
    private EditText reviewText;
    private ImageButton saveReview;
    private Context mContext;
    private RatingBar ratingBar;
    /**
     * Read from the fragment arguments, which the system keeps when it restores the dialog.
     */
    private float mExistingRating;
    /**
     * Matched with case-sensitive String.equals against each fetched spot or tour name when
     * saving.
     */
    private String mName;
    /**
     * Expected to be "spot" or "tour"; any other value makes the save button do nothing, not even
     * dismiss the dialog.
     */
    private String mType;

    /**
     * Static method to create new instance of the class, pass in rating and names for saving in the dialog
     * @return : WriteAReviewDialog
     */
    public static WriteAReviewDialog newInstance(String title, String name, String type, float existingRating) {
        WriteAReviewDialog frag = new WriteAReviewDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("name", name);
        args.putString("type", type);
        // Passing 0 leaves the rating bar empty when the dialog opens.
        args.putFloat("existingRating", existingRating);
        frag.setArguments(args);
        return frag;
    }

    /**
     * On create, set the context and what is rated from the arguments
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mName = getArguments().getString("name");
        mType = getArguments().getString("type");
        // Bundle.getFloat falls back to 0 if the key is absent, so a missing rating shows no stars
        // rather than failing.
        mExistingRating = getArguments().getFloat("existingRating");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain reviewText, saveReview and ratingBar2, which onViewCreated looks
        // up by id.
        return inflater.inflate(R.layout.write_a_review_card, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reviewText = view.findViewById(R.id.reviewText);
        saveReview = view.findViewById(R.id.saveReview);
        ratingBar = view.findViewById(R.id.ratingBar2);
        // Only the rating is preloaded; the review text box starts empty even when the user has
        // reviewed before.
        ratingBar.setRating(mExistingRating);

        //Request no title on dialog and remove background
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);

        //force focus onto edittext and request the keyboard
        reviewText.requestFocus();
        // SOFT_INPUT_STATE_VISIBLE opens the keyboard as the dialog window gains focus, so the
        // user can type straight into the focused box.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        //On save review click, add review to database
        saveReview.setOnClickListener(v -> {

            if(mType.equals("spot")) {
                //Location being rated - save in database
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                // Every spot document is downloaded and filtered on the device, and the rating and
                // text are read from the views only when this result arrives.
                db.collection("Spots")
                        .get()
                        .addOnSuccessListener(queryDocumentSnapshots -> {
                            for (QueryDocumentSnapshot snapshot : queryDocumentSnapshots) {
                                Spot spot = snapshot.toObject(Spot.class);
                                // The break after the write means only the first spot with this
                                // name gets the review; later spots with the same name are
                                // skipped.
                                if (spot.getName().equals(mName)) {
                                    String spotId = snapshot.getId();

                                    // Using the username as the document id makes set() replace
                                    // this user's earlier review of the spot instead of adding a
                                    // second one.
                                    DocumentReference reviewDocument = db
                                            .collection("Spots")
                                            .document(spotId)
                                            .collection("Ratings")
                                            .document(MainActivity.username);
                                    Rating review = new Rating();
                                    review.setUsername(MainActivity.username);
                                    review.setRating(ratingBar.getRating());
                                    review.setReviewText(reviewText.getText().toString().trim());
                                    review.setName(mName);
                                    review.setType("spot");
                                    reviewDocument.set(review);
                                    break;
                                }
                            }
                        });

                //Close the dialog
                dismiss();
            }

            else if (mType.equals("tour")) {
                //Tour being rated - save in database
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                db.collection("Tours")
                        .get()
                        .addOnSuccessListener(queryDocumentSnapshots -> {
                            for (QueryDocumentSnapshot snapshot : queryDocumentSnapshots) {
                                Tour tour = snapshot.toObject(Tour.class);
                                // Tours are matched on getTourName, while spots are matched on
                                // getName.
                                if (tour.getTourName().equals(mName)) {


                                    // This path uses the tour name as the document id rather than
                                    // snapshot.getId(), giving Tours/name/Ratings/username.
                                    DocumentReference reviewDocument = db
                                            .collection("Tours")
                                            .document(mName)
                                            .collection("Ratings")
                                            .document(MainActivity.username);
                                    Rating review = new Rating();
                                    review.setUsername(MainActivity.username);
                                    review.setRating(ratingBar.getRating());
                                    review.setReviewText(reviewText.getText().toString().trim());
                                    review.setName(mName);
                                    review.setType("tour");
                                    reviewDocument.set(review);



                                    break;
                                }
                            }
                        });

                // Runs as soon as the query has been started, so the dialog closes without waiting
                // for the query or the write to finish.
                dismiss();
            }
        });
    }
}
