/*
 * Builds one editable card per tour checkpoint: it numbers the card, shows the walking time, keeps
 * the typed name in CreateTour.checkpointNamesText and offers a camera shot or a picked picture,
 * with a rounded preview. The card count comes from checkpointMarkers. The durations, preview URIs
 * and names are read by the same position, and any of those lists may be shorter than the marker
 * list. Both picture actions are started with startActivityForResult on the context, so the
 * context must be an Activity, and the hosting activity gets the results under CAMERA_REQUEST_CODE
 * or PICK_IMAGE_REQUEST. The camera path stores its target URI in CreateTour.images before the
 * camera runs, while the picker path only records CreateTour.pickPosition.
 */
package com.valroto.topspots.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valroto.topspots.R;
import com.valroto.topspots.ui.CreateTour;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.model.Duration;

import java.util.List;

public class CheckpointsAdapter extends RecyclerView.Adapter<CheckpointsAdapter.ViewHolder> {
    private static final int STORAGE_REQUEST =4321;

    private final Context context;
    private final List<Duration> arrivalTimesList;
    private final List<Uri> imagePreviews;
    private final List<String> checkpointNamesText;
    private final LayoutInflater layoutInflater;
    private final List<Marker> checkpointMarkers;
    /**
     * Length in milliseconds of the preview fade-in.
     */
    final long DURATION = 250;
    final boolean on_attach = true;
    private Uri filePath;
    /**
     * Request code the activity matches to place a picked picture at CreateTour.pickPosition.
     */
    private final int PICK_IMAGE_REQUEST = 71;
    private Boolean mCameraPermissionGranted = false;

    /**
     * Request code the camera result comes back under; the URI is already in CreateTour.images by
     * then.
     */
    private static final int CAMERA_REQUEST_CODE = 1337;

    /**
     * Keeps references to the caller's lists and reads them again on every bind, so changes show
     * after the adapter is notified.
     */
    public CheckpointsAdapter(Context context, List<Marker> checkpointMarkers, List<Duration> arrivalTimesList,
                             List<Uri> imagePreviews, List<String> checkpointNamesText) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.checkpointMarkers = checkpointMarkers;
        this.checkpointNamesText = checkpointNamesText;
        this.arrivalTimesList = arrivalTimesList;
        this.imagePreviews = imagePreviews;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.checkpoint_card_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Holders are never reused, so the text watcher and the Glide target added below stay with
        // the one position they captured.
        holder.setIsRecyclable(false);
        // The label is 1-based, so position 0 reads "Checkpoint 1".
        holder.checkpointNumber.setText(String.format("%s %s", "Checkpoint", position + 1));

        // With as many durations as cards, the last duration is the walk back to the start. With 3
        // markers and 3 durations, card 3 reads "Walk to start: …", and with 3 markers and 2
        // durations it reads "End of Tour". Earlier cards without a duration keep their layout
        // text.
        if (position == getItemCount() - 1 && arrivalTimesList.size() == getItemCount()) {
            holder.timeToArrival.setText(String.format("%s %s", "Walk to start:", arrivalTimesList.get(position)));
        } else if (position == getItemCount() - 1) {
            holder.timeToArrival.setText(String.format("%s", "End of Tour"));
        } else if (position < arrivalTimesList.size()) {
            holder.timeToArrival.setText(String.format("%s %s", "Walk to next checkpoint:", arrivalTimesList.get(position)));
        }

        holder.checkpointName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println(s.toString());
                // Every edit writes the whole field into CreateTour.checkpointNamesText at this
                // card's index. List.set needs that index to exist already.
                CreateTour.checkpointNamesText.set(position, s.toString());
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A stored non-null name is put back into the field, which fires the watcher above and
        // writes the same text back. Otherwise the field's trimmed current text is stored, by set
        // when the adapter's name list has entries and by add at this position when it is empty.
        if (checkpointNamesText.size() > 0) {
            if (position < checkpointNamesText.size() && checkpointNamesText.get(position) != null) {
                holder.checkpointName.setText(checkpointNamesText.get(position));
            } else {
                CreateTour.checkpointNamesText.set(position, holder.checkpointName.getText().toString().trim());
            }
        } else {
            CreateTour.checkpointNamesText.add(position, holder.checkpointName.getText().toString().trim());
        }

        holder.addImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               takeImage(position);
            }
        });

        holder.chooseImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseImage(position);
            }
        });

        // Preview URIs are matched by position, so a checkpoint past the end of the list shows no
        // preview.
        if (imagePreviews != null && position < imagePreviews.size()) {
            Glide.with(context).asBitmap().load(imagePreviews.get(position))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // Hidden at alpha 0 first so the rounded picture can fade in rather
                            // than pop in.
                            holder.imagePreview.setAlpha(0f);
                            Bitmap bitmap = Bitmap.createBitmap(resource.getWidth(), resource.getHeight(), resource.getConfig());

                            Canvas canvas = new Canvas(bitmap);
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setShader(new BitmapShader(resource, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                            // The shader paints the source through a same-size round rectangle
                            // with 75 px corner radii, so only the corners are clipped.
                            canvas.drawRoundRect(new RectF(0, 0, resource.getWidth(), resource.getHeight()), 75, 75, paint);

                            holder.imagePreview.setVisibility(View.VISIBLE);
                            Glide.with(context).asBitmap().load(bitmap).into(holder.imagePreview);
                            holder.imagePreview.animate().alpha(1f).setDuration(DURATION);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        // The markers alone set the card count. The durations, names and previews are looked up by
        // that position.
        return checkpointMarkers.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * A new MediaStore image row with fixed metadata is inserted first, and its content URI is
     * handed to the camera as EXTRA_OUTPUT so the full picture is written there. The URI is
     * recorded before the camera returns, and filePath keeps only the latest one.
     */
    private void takeImage(int position) {
        Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "Tour");
        picture.put(MediaStore.Images.Media.TITLE, "Tour");
        picture.put(MediaStore.Images.Media.DESCRIPTION, "Image taken for a Tour in Top Spots.");
        picture.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        picture.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        filePath = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);

        // Pad the image list with empty entries at its end up to this checkpoint's position, then
        // replace any earlier picture at that position. For example, size 1 and position 3 gets
        // two nulls, then the URI goes in at index 3.
        while (position > CreateTour.images.size()) {
            CreateTour.images.add(null);
        }
        if (position < CreateTour.images.size()) CreateTour.images.set(position, filePath);
        else CreateTour.images.add(filePath);
        camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, filePath);
        ((Activity) context).startActivityForResult(Intent.createChooser(camera_intent,
                "Take Picture"), CAMERA_REQUEST_CODE);
    }

    private void chooseImage(int position) {
        // The result comes back to the activity under PICK_IMAGE_REQUEST, which puts the picture
        // at this checkpoint's position.
        CreateTour.pickPosition = position;
        // Opens the system document picker over images with read permission granted on the
        // returned URI.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    /**
     * Looks up the card's views once at creation. timeToArrival is bound to R.id.timeTillArrival
     * and addImageBtn to R.id.takeImageBtn.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CardView checkpointCard;
        final TextView checkpointNumber;
        final EditText checkpointName;
        final TextView timeToArrival;
        final ImageButton addImageBtn;
        final ImageButton chooseImageBtn;
        final ImageView imagePreview;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            checkpointCard = itemView.findViewById(R.id.checkpointCard);
            checkpointNumber = itemView.findViewById(R.id.checkpointNumber);
            checkpointName = itemView.findViewById(R.id.checkpointName);
            timeToArrival = itemView.findViewById(R.id.timeTillArrival);
            addImageBtn = itemView.findViewById(R.id.takeImageBtn);
            chooseImageBtn = itemView.findViewById(R.id.chooseImageBtn);
            imagePreview = itemView.findViewById(R.id.checkpointImagePreview);
        }
    }
}
