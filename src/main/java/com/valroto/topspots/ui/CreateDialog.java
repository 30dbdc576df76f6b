/*
 * Two buttons each start their own activity from the host and then dismiss the dialog, so it
 * closes once a choice is made. The title and frame are removed and the window background is made
 * transparent, so only the layout's own shape shows.
 */
package com.valroto.topspots.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valroto.topspots.R;

/**
 * Opened by the bottom bar's create item: create a spot or create a tour.
 */
public class CreateDialog extends DialogFragment {

    private Button createSpotBtn, createTourBtn;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity, taken once the fragment is attached; both buttons start their
        // activity from it.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);

        // Both ids must exist in create_dialog, because the listeners below are set without a null
        // check.
        createSpotBtn = view.findViewById(R.id.createSpotChoice);
        createTourBtn = view.findViewById(R.id.createTourChoice);

        createSpotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss follows startActivity, so the dialog is already gone when the user comes
                // back to the host.
                startActivity(new Intent(mContext, CreateSpot.class));
                dismiss();
            }
        });

        createTourBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, CreateTour.class));
                dismiss();
            }
        });
    }
}
