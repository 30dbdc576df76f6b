package com.valroto.topspots.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.valroto.topspots.R;

/**
 * Shows the picture from the "imageUrl" extra full screen, zoomable.
 */
public class FullscreenImageActivity extends AppCompatActivity {

    private PhotoView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);

        photoView = findViewById(R.id.fullscreenImage);

        // The extra is null when the spot has no picture; Glide then shows nothing.
        String imageUrl = getIntent().getStringExtra("imageUrl");
        Glide.with(this).load(imageUrl).into(photoView);
    }
}
