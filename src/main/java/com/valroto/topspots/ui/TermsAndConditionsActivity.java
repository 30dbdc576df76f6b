package com.valroto.topspots.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valroto.topspots.R;

/**
 * Shows the terms and conditions. The text is the string resource set in the layout.
 */
public class TermsAndConditionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
    }
}
