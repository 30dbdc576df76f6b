/*
 * Turns accelerometer and magnetometer events into a compass heading. onStart registers this
 * fragment for both sensors and onStop unregisters it. In between, each event updates the stored
 * vector for its sensor, rebuilds the rotation matrix, shifts the azimuth into 0–360 degrees and
 * maps it to one of eight 45° sectors. The text goes into the protected reading field, and into
 * compassReading when that view exists, so a subclass that inflates its own layout with this id
 * gets the same display and can read the latest value.
 */
package com.valroto.topspots.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valroto.topspots.R;

import java.text.DecimalFormat;

/**
 * Shows the direction the device faces, from the accelerometer and the magnetometer, as
 * "{direction} ({degrees})°", the reading SpotEdit's bench compass gives.
 */
public class CompassDialog extends DialogFragment implements SensorEventListener {

    // array to store the accelerometer readings
    private float[] mAccelerometerData = new float[3];
    // Array to store magnetometer readings
    private float[] mMagnetometerData = new float[3];
    /**
     * Either sensor is null on a device without it; onStart then skips that registration.
     */
    private Sensor mSensorAccelerometer;
    private Sensor mSensorMagnetometer;
    private SensorManager mSensorManager;
    /**
     * Kept across events: an azimuth that matches no sector leaves the previous direction in
     * place, and it stays null until the first match.
     */
    private String direction;
    private double azimuthDegrees;
    private DecimalFormat df;
    /**
     * Null until onViewCreated finds it, or for good in a layout lacking this id; onSensorChanged
     * checks before writing to it.
     */
    protected TextView compassReading;
    /**
     * The latest reading as shown, or null until the sensors have given one.
     */
    protected String reading;
    protected Context mContext;

    public static CompassDialog newInstance() {
        CompassDialog fragment = new CompassDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken here because the fragment is attached by onCreate; in this class it is used only
        // to reach the sensor service.
        mContext = getActivity();

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.compass_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        compassReading = view.findViewById(R.id.compassReading);
    }

    //add the accelerometer and magnetometer listeners and unlisteners
    @Override
    public void onStart() {
        super.onStart();
        if (mSensorAccelerometer != null) {
            mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (mSensorMagnetometer != null) {
            mSensorManager.registerListener(this, mSensorMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This one call removes the listener from both sensors, so no readings arrive while the
        // dialog is stopped.
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // first, check to see which sensor triggered the event
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // The framework may reuse event.values for later events, so the vector is copied
                // rather than kept.
                mAccelerometerData = event.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mMagnetometerData = event.values.clone();
                break;
        }
        // we need to use the rotation matrix for the orientation
        float[] rotationMatrix = new float[9];
        // Needs both vectors and returns false when they give no usable matrix, for instance while
        // the magnetometer array still holds its initial zeros; orientation then stays all zeros.
        boolean rotationOK = SensorManager.getRotationMatrix(rotationMatrix, null,
                mAccelerometerData, mMagnetometerData);
        float[] orientation = new float[3];
        if (rotationOK) {
            SensorManager.getOrientation(rotationMatrix, orientation);
        }
        // The pattern keeps at most two decimals and drops trailing zeros, e.g. 123.456 gives
        // "123.46" and 90.0 gives "90".
        df = new DecimalFormat("#.##");

        // getOrientation gives the azimuth in radians from -π to π. Negative values are shifted by
        // 360 after conversion, e.g. -45° becomes 315°, which falls in the NW sector.
        azimuthDegrees = orientation[0] * (180 / Math.PI);
        if (azimuthDegrees < 0.0d) {
            azimuthDegrees += 360;
        }
        // Same sectors and names as SpotEdit's compass.
        if (azimuthDegrees < 360f && azimuthDegrees > 360f - 22.5f || azimuthDegrees > 0.0f && azimuthDegrees < 0.0f + 22.5f) {
            // North wraps around zero, so it takes both ends of the range: above 337.5 or below
            // 22.5. Every other branch is 22.5° either side of its heading. One-letter names carry
            // a trailing space so that every direction is two characters wide.
            direction = "N ";
        } else if (azimuthDegrees > 45.0f - 22.5f && azimuthDegrees < 45.0f + 22.5f) {
            direction = "NE";
        } else if (azimuthDegrees > 90.0f - 22.5f && azimuthDegrees < 90.0f + 22.5f) {
            direction = "E ";
        } else if (azimuthDegrees > 135.0f - 22.5f && azimuthDegrees < 135.0f + 22.5f) {
            direction = "SE";
        } else if (azimuthDegrees > 180.0f - 22.5f && azimuthDegrees < 180.0f + 22.5f) {
            direction = "S ";
        } else if (azimuthDegrees > 225.0f - 22.5f && azimuthDegrees < 225.0f + 22.5f) {
            direction = "SW";
        } else if (azimuthDegrees > 270.0f - 22.5f && azimuthDegrees < 270.0f + 22.5f) {
            direction = "W ";
        } else if (azimuthDegrees > 315.0f - 22.5f && azimuthDegrees < 315.0f + 22.5f) {
            direction = "NW";
        }

        // Nothing is shown until a reading falls in a sector.
        if (direction != null) {
            // For example, direction "W " and azimuth 270 give "W  (270)°", with two spaces.
            reading = String.format("%s %s%s%s%s", direction, "(", df.format(azimuthDegrees), ")", "°");
            if (compassReading != null) {
                compassReading.setText(reading);
            }
        }
    }
}
