/*
 * A title-less dialog with two buttons that hands the user's choice back to the host activity
 * through PositionSelectedData. newInstance stores the variation and position in the arguments,
 * onCreate reads them back, onAttach takes the host as the callback, and onViewCreated wires the
 * buttons. Each button passes its choice string with the unchanged variation and position, then
 * dismisses the dialog.
 */
package com.valroto.topspots.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valroto.topspots.R;
import com.valroto.topspots.services.PositionSelectedData;
import com.google.android.gms.maps.model.LatLng;

/**
 * Asks whether the photo's GPS position should replace the marker. The answer goes to the host
 * activity: "image" for the photo's position, "marker" to keep the marker, with the variation and
 * the position given to newInstance.
 */
public class OverwritePositionDialog extends DialogFragment {

    private Button useImageBtn, keepMarkerBtn;
    private PositionSelectedData mCallback;
    /**
     * Passed through untouched to the callback; its meaning belongs to the host.
     */
    private int mVariation;
    private LatLng mPosition;

    /**
     * The position must be non-null, since its latitude and longitude are read here.
     */
    public static OverwritePositionDialog newInstance(int variation, LatLng position) {
        OverwritePositionDialog fragment = new OverwritePositionDialog();
        Bundle args = new Bundle();
        args.putInt("variation", variation);
        // Kept as two doubles so the position survives the fragment being recreated.
        args.putDouble("latitude", position.latitude);
        args.putDouble("longitude", position.longitude);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework restores the same arguments bundle when it recreates the fragment, so
        // these values survive a configuration change.
        mVariation = getArguments().getInt("variation");
        mPosition = new LatLng(getArguments().getDouble("latitude"), getArguments().getDouble("longitude"));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog adds the returned view to its own window.
        return inflater.inflate(R.layout.overwrite_position_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removing the title and making the window background transparent leaves only the layout's
        // own drawing visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);

        useImageBtn = view.findViewById(R.id.useImagePosition);
        keepMarkerBtn = view.findViewById(R.id.keepMarkerPosition);

        useImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismiss, so the host handles the choice while the
                // dialog is still attached; the two buttons differ only in the first argument.
                mCallback.onSelectedData("image", mVariation, mPosition);
                dismiss();
            }
        });

        keepMarkerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.onSelectedData("marker", mVariation, mPosition);
                dismiss();
            }
        });
    }

    /**
     * The host activity itself serves as the callback; a mismatch is only logged.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The cast is repeated on each attach, so a recreated dialog binds to the new host
            // instance rather than the old one.
            mCallback = (PositionSelectedData) context;
        } catch (ClassCastException e) {
            Log.d("OverwritePositionDialog", "Activity doesn't implement PositionSelectedData");
        }
    }
}
