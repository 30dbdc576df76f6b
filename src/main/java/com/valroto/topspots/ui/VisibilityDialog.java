/*
 * Lets the user choose one of three visibility values, "everyone", "friends" or "you", and passes
 * the choice to the host activity through VisibilitySelection when Save is tapped. newInstance
 * stores the type and the starting visibility in static fields, which the view setup reads to
 * check the matching radio button. Each button's click listener records its value and unchecks the
 * other two itself. onAttach takes the host as the callback that Save calls.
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
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.valroto.topspots.R;
import com.valroto.topspots.services.VisibilitySelection;

public class VisibilityDialog extends DialogFragment {

    private RadioButton everyoneSelection;
    private RadioButton friendsSelection;
    private RadioButton justYouSelection;

    private CardView everyoneCard, friendsCard, justYouCard;

    private Button saveBtn;
    private VisibilitySelection mCallback;
    /**
     * These fields are static, so every instance shares them and they keep their values from one
     * dialog to the next. mVisibility holds the current choice until Save.
     */
    private static String mVisibility;
    private static String mType;
    private static String mName;
    private Context mContext;

    public static VisibilityDialog newInstance(String type, String visibility) {
        final VisibilityDialog fragment = new VisibilityDialog();
        Bundle args = new Bundle();
        mType = type;
        mVisibility = visibility;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.visibility_dialog, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);

        everyoneCard = view.findViewById(R.id.everyoneCard);
        friendsCard = view.findViewById(R.id.friendsSelectionCard);
        justYouCard = view.findViewById(R.id.justYouCard);

        everyoneSelection = view.findViewById(R.id.everyoneSelection);
        friendsSelection = view.findViewById(R.id.friendsSelection);
        justYouSelection = view.findViewById(R.id.justYouSelection);

        saveBtn = view.findViewById(R.id.saveVisibility);

        // A null value falls back to "everyone". Any other unknown value leaves all three buttons
        // unchecked and mVisibility unchanged.
        if (mVisibility == null) {
            mVisibility = "everyone";
            everyoneSelection.setChecked(true);
        } else if (mVisibility.equals("everyone")) {
            mVisibility = "everyone";
            everyoneSelection.setChecked(true);
        } else if (mVisibility.equals("friends")) {
            mVisibility = "friends";
            friendsSelection.setChecked(true);
        } else if (mVisibility.equals("you")) {
            mVisibility = "you";
            justYouSelection.setChecked(true);
        }

        // Each listener unchecks the other two buttons, so only one choice stays checked.
        everyoneSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVisibility = "everyone";
                friendsSelection.setChecked(false);
                justYouSelection.setChecked(false);
            }
        });

        friendsSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVisibility = "friends";
                everyoneSelection.setChecked(false);
                justYouSelection.setChecked(false);
            }
        });

        justYouSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVisibility = "you";
                everyoneSelection.setChecked(false);
                friendsSelection.setChecked(false);
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the last value chosen, for example "friends" after the friends button was
                // tapped, then closes the dialog.
                mCallback.onSelectedData(mVisibility);
                dismiss();
            }
        });
    }

    /**
     * Keeps the host context as the receiver of the choice. If the host does not implement
     * VisibilitySelection, the failed cast is only logged.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (VisibilitySelection) context;
        } catch (ClassCastException e) {
            Log.d("MyDialog", "Activity doesn't implement the ISelectedData interface");
        }
    }
}
