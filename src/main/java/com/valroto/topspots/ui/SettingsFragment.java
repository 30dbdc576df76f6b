package com.valroto.topspots.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valroto.topspots.R;
import com.valroto.topspots.services.OnBackPressed;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the signed-in user, opened from the account screen under the tag "settings": bio,
 * profile picture, the two marker hues and signing out. Values start from the MainActivity
 * statics and are written back to Users/<MainActivity.documentId>.
 */
public class SettingsFragment extends Fragment implements OnBackPressed {
    private static final int PICK_IMAGE_REQUEST = 71;
    // The picture is read back with a 1 MiB limit, so it is scaled down before the upload
    private static final int MAX_PICTURE_SIDE = 512;

    private CircleImageView profilePic;
    private EditText bioBox;
    private SeekBar yourColourBar, friendColourBar;
    private View yourColourPreview, friendColourPreview;
    private Button changePictureBtn, saveBtn, signOutBtn;

    FirebaseStorage storage;
    Context mContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        storage = FirebaseStorage.getInstance();

        profilePic = view.findViewById(R.id.settingsProfilePic);
        changePictureBtn = view.findViewById(R.id.changePictureBtn);
        bioBox = view.findViewById(R.id.bioBox);
        yourColourBar = view.findViewById(R.id.yourColourBar);
        friendColourBar = view.findViewById(R.id.friendColourBar);
        yourColourPreview = view.findViewById(R.id.yourColourPreview);
        friendColourPreview = view.findViewById(R.id.friendColourPreview);
        saveBtn = view.findViewById(R.id.saveSettingsBtn);
        signOutBtn = view.findViewById(R.id.signOutBtn);

        // The bars run from 0 to 359 (set in the layout), the hues defaultMarker takes
        if (MainActivity.profilePic != null) profilePic.setImageBitmap(MainActivity.profilePic);
        bioBox.setText(MainActivity.bio);
        yourColourBar.setProgress((int) MainActivity.yourColour);
        friendColourBar.setProgress((int) MainActivity.friendColour);
        showHue(yourColourPreview, yourColourBar.getProgress());
        showHue(friendColourPreview, friendColourBar.getProgress());

        yourColourBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showHue(yourColourPreview, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        friendColourBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showHue(friendColourPreview, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        changePictureBtn.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
        });

        saveBtn.setOnClickListener(v -> saveSettings());

        signOutBtn.setOnClickListener(v -> signOut());
    }

    private void showHue(View preview, int hue) {
        preview.setBackgroundColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
    }

    /**
     * Writes the bio and both hues in one update of the user's document. The statics change only
     * once the write has succeeded.
     */
    private void saveSettings() {
        final String bio = bioBox.getText().toString().trim();
        final float yourColour = yourColourBar.getProgress();
        final float friendColour = friendColourBar.getProgress();

        Map<String, Object> data = new HashMap<>();
        data.put("bio", bio);
        data.put("yourColour", yourColour);
        data.put("friendColour", friendColour);

        FirebaseFirestore.getInstance().collection("Users").document(MainActivity.documentId).update(data)
                .addOnSuccessListener(aVoid -> {
                    MainActivity.bio = bio;
                    MainActivity.yourColour = yourColour;
                    MainActivity.friendColour = friendColour;

                    // The account screen only reads the bio when it loads, so its text is set here
                    Fragment account = getActivity().getSupportFragmentManager().findFragmentByTag("account");
                    ((AccountFragment) account).profileBio.setText(bio);
                    Toast.makeText(mContext, "Settings saved.", Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> Toast.makeText(mContext, "Unable to get internet connection.", Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            uploadProfilePicture(data.getData());
        }
    }

    /**
     * Uploads a scaled JPEG copy to "Profile Pictures/<username>", the path MainActivity,
     * HomeFragment and AccountFragment read.
     */
    private void uploadProfilePicture(Uri picked) {
        final Bitmap newPicture;
        try {
            newPicture = getResizedBitmap(MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), picked), MAX_PICTURE_SIDE);
        } catch (IOException e) {
            Log.d("error", String.valueOf(e));
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        newPicture.compress(Bitmap.CompressFormat.JPEG, 90, out);

        StorageReference ref = storage.getReference().child("Profile Pictures/" + MainActivity.username);
        ref.putBytes(out.toByteArray())
                .addOnSuccessListener(taskSnapshot -> {
                    MainActivity.profilePic = newPicture;
                    HomeFragment.addBitmapToMemoryCache(MainActivity.username, newPicture);
                    profilePic.setImageBitmap(newPicture);
                    AccountFragment.profilePic.setImageBitmap(newPicture);
                    Toast.makeText(mContext, "Profile picture updated.", Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> Toast.makeText(mContext, "Failed to upload, try again later.", Toast.LENGTH_SHORT).show());
    }

    /**
     * Keeps the aspect ratio; the longer side becomes at most maxSide.
     */
    private Bitmap getResizedBitmap(Bitmap image, int maxSide) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= maxSide && height <= maxSide) {
            return image;
        }
        float ratio = width / (float) height;
        if (ratio > 1) {
            width = maxSide;
            height = Math.max(1, (int) (maxSide / ratio));
        } else {
            height = maxSide;
            width = Math.max(1, (int) (maxSide * ratio));
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Signs out and opens Login on a new task, so Back cannot return to the signed-in screens.
     * The next user's start loads the other statics again, but a picture only when one is stored,
     * so the cached one is cleared.
     */
    private void signOut() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(String.format("%s%s", MainActivity.username, "RatingTopic"));
        FirebaseAuth.getInstance().signOut();
        MainActivity.profilePic = null;

        Intent intent = new Intent(mContext, Login.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Acts only while "settings" is visible: it is hidden and "account" is shown, in two separate
     * transactions like the other screens.
     */
    @Override
    public void onBackPressed() {
        Fragment settingsFrag = getActivity().getSupportFragmentManager().findFragmentByTag("settings");
        Fragment accountFrag = getActivity().getSupportFragmentManager().findFragmentByTag("account");

        if (settingsFrag != null && settingsFrag.isVisible()) {
            getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(settingsFrag).commit();
            getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(accountFrag).commit();
        }
    }
}
