/*
 * An activity that only shows the activity_tour_edit layout and holds no state or logic of its
 * own.
 */
package com.valroto.topspots.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valroto.topspots.R;

public class TourEdit extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_edit);
    }
}
