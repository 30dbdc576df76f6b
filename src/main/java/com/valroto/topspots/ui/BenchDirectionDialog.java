package com.valroto.topspots.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valroto.topspots.R;
import com.valroto.topspots.services.BenchDirectionConfirmation;

/**
 * The compass reading with a confirm button. Confirm hands the reading shown to the host activity,
 * which must implement BenchDirectionConfirmation.
 */
public class BenchDirectionDialog extends CompassDialog {

    private Button confirmBtn;
    private BenchDirectionConfirmation mCallback;

    public static BenchDirectionDialog newInstance() {
        BenchDirectionDialog fragment = new BenchDirectionDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bench_direction_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        confirmBtn = view.findViewById(R.id.confirmBenchDirection);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a reading yet there is nothing to hand over; the dialog just closes.
                if (reading != null && mCallback != null) {
                    mCallback.onSelectedData(reading);
                }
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
            mCallback = (BenchDirectionConfirmation) context;
        } catch (ClassCastException e) {
            Log.d("BenchDirectionDialog", "Activity doesn't implement BenchDirectionConfirmation");
        }
    }
}
