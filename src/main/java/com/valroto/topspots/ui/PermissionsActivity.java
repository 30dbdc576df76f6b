/*
 * Walks the user through granting location (fine and coarse), camera and external-storage write
 * permissions, with one check box for each. On start each permission already granted is shown as a
 * ticked box that can no longer be clicked. Clicking a box either confirms a grant made earlier or
 * asks the system for it with that box's request code. onRequestPermissionsResult maps the answer
 * back to the box by that code. checkIfContinue runs after each change and shows the continue
 * button, which opens MainActivity, only while all three boxes are ticked.
 */
package com.valroto.topspots.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valroto.topspots.R;

public class PermissionsActivity extends AppCompatActivity {
    private CheckBox location, camera, storage;
    private Button continueBtn;

    private static final String FINE_LOCATION = android.Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE_LOCATION = android.Manifest.permission.ACCESS_COARSE_LOCATION;

    /**
     * Request codes tell the three answers apart in onRequestPermissionsResult, so they must stay
     * distinct; they also fit in the lower 16 bits that FragmentActivity accepts.
     */
    private int LOCATION_PERM = 1234;
    private int CAMERA_PERM = 2345;
    private int STORAGE_PERM = 3456;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        location = findViewById(R.id.locationCheckBox);
        camera = findViewById(R.id.cameraCheckBox);
        storage = findViewById(R.id.storageCheckBox);
        continueBtn = findViewById(R.id.continueButton);

        // Runs before any listener is attached, so boxes for permissions granted earlier start
        // ticked and locked, and the button's first state is set.
        checkIfPermissionsEnabled();

        location.setOnClickListener(view -> getLocationPermission());

        camera.setOnClickListener(view -> getCameraPermission());

        storage.setOnClickListener(view -> getStoragePermission());

        continueBtn.setOnClickListener(view -> {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        });
    }

    private void checkIfPermissionsEnabled() {
        // Location counts as granted only when both fine and coarse are held; with only coarse
        // held the box stays unticked and clickable.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location.setChecked(true);
            // Locking a granted box keeps later clicks from toggling it or asking again.
            location.setClickable(false);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            camera.setChecked(true);
            camera.setClickable(false);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            storage.setChecked(true);
            storage.setClickable(false);
        }

        checkIfContinue();
    }

    public void getLocationPermission() {
        // Both location permissions are always requested together, whichever of them is missing.
        String[] permissions = {FINE_LOCATION, COARSE_LOCATION};

        if (ContextCompat.checkSelfPermission(getApplicationContext(), FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                location.setChecked(true);
                location.setClickable(false);
                checkIfContinue();
            } else {
                ActivityCompat.requestPermissions(PermissionsActivity.this, permissions, LOCATION_PERM);
            }
        } else {
            ActivityCompat.requestPermissions(PermissionsActivity.this, permissions, LOCATION_PERM);
        }
        // requestPermissions returns at once; onRequestPermissionsResult checks again after the
        // answer.
        checkIfContinue();
    }

    private void getCameraPermission() {
        String cameraPerm = android.Manifest.permission.CAMERA;
        String[] permissions = {cameraPerm};

        // A tap toggles the box before this listener runs, so a granted permission is only
        // re-ticked and locked here.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), cameraPerm) == PackageManager.PERMISSION_GRANTED) {
                camera.setChecked(true);
                camera.setClickable(false);
        } else
            ActivityCompat.requestPermissions(PermissionsActivity.this, permissions, CAMERA_PERM);
        checkIfContinue();
    }

    private void getStoragePermission() {
        String storagePerm = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String[] permissions = {storagePerm};

        if (ContextCompat.checkSelfPermission(getApplicationContext(), storagePerm) == PackageManager.PERMISSION_GRANTED) {
            storage.setChecked(true);
            storage.setClickable(false);
        } else
            ActivityCompat.requestPermissions(PermissionsActivity.this, permissions, STORAGE_PERM);
        checkIfContinue();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_PERM) {
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        location.setChecked(false);
                        checkIfContinue();
                        return;
                    }
                }
                location.setChecked(true);
                location.setClickable(false);
            } else location.setChecked(false);
        } else if (requestCode == CAMERA_PERM) {
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        camera.setChecked(false);
                        checkIfContinue();
                        return;
                    }
                }
                camera.setChecked(true);
                camera.setClickable(false);
            } else camera.setChecked(false);
        } else if (requestCode == STORAGE_PERM) {
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        storage.setChecked(false);
                        checkIfContinue();
                        return;
                    }
                }
                storage.setChecked(true);
                storage.setClickable(false);
            } else storage.setChecked(false);
        }
        // Reached after a full grant, an empty result or an unknown request code.
        checkIfContinue();
    }

    private void checkIfContinue() {
        // Both branches fade over 250 ms; the button is shown only when all three boxes are ticked
        // and hidden otherwise.
        if (location.isChecked() && camera.isChecked() && storage.isChecked()) {
            continueBtn.setVisibility(View.VISIBLE);
            continueBtn.animate().alpha(1f).setDuration(250);
        } else {
            continueBtn.animate().alpha(0f).setDuration(250);
            continueBtn.setVisibility(View.GONE);
        }
    }
}
