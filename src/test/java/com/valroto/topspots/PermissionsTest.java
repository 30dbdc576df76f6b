/*
 * Tests PermissionsActivity, where a checkbox each asks for location, camera and storage access.
 * Continue appears only once all three are granted, then leads to MainActivity. Robolectric
 * records permission requests instead of showing a dialog, so answer grants them in the shadow
 * application and calls onRequestPermissionsResult itself. Permissions already held tick their
 * boxes on start, while a denied or cancelled answer unticks the box and keeps Continue hidden.
 */
package com.valroto.topspots;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;

import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.PermissionsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PermissionsTest extends AppTest {

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void tickingEachBoxAsksAndContinueOpensMain() {
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // Continue is hidden until every box is granted; two of three granted, as checked below,
        // is still not enough.
        assertEquals(View.GONE, screen.findViewById(R.id.continueButton).getVisibility());

        answer(screen, R.id.locationCheckBox, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, GRANTED);
        answer(screen, R.id.cameraCheckBox, new String[]{Manifest.permission.CAMERA}, GRANTED);
        assertEquals(View.GONE, screen.findViewById(R.id.continueButton).getVisibility());
        answer(screen, R.id.storageCheckBox, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, GRANTED);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.continueButton).getVisibility());
        // A box whose permission was granted is made unclickable, so it cannot be unticked again.
        assertFalse(screen.findViewById(R.id.cameraCheckBox).isClickable());
        click(screen, R.id.continueButton);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionsAlreadyHeldShowContinueAtOnce() {
        // Permissions are granted before the activity is built, so its creation already sees them
        // held.
        grantAll();
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        for (int id : new int[]{R.id.locationCheckBox, R.id.cameraCheckBox, R.id.storageCheckBox}) {
            assertTrue(((CheckBox) screen.findViewById(id)).isChecked());
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.continueButton).getVisibility());
    }

    @Test
    public void deniedOrCancelledAnswerUnticksAndHidesContinue() {
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        answer(screen, R.id.locationCheckBox, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, GRANTED);
        answer(screen, R.id.cameraCheckBox, new String[]{Manifest.permission.CAMERA}, GRANTED);
        CheckBox storage = screen.findViewById(R.id.storageCheckBox);
        storage.performClick();
        // The request code from the storage click is kept and reused for the cancelled answer
        // further down.
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{DENIED});
        assertFalse(storage.isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.continueButton).getVisibility());

        storage.performClick();
        // Empty arrays are what Android delivers when a permission request is interrupted or
        // cancelled. That must untick the box the same way a denial does.
        screen.onRequestPermissionsResult(code, new String[0], new int[0]);
        assertFalse(storage.isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.continueButton).getVisibility());
    }

    /** Ticks the box, checks what it asks for, and answers the request as the system would. */
    private void answer(PermissionsActivity screen, int box, String[] asked, int result) {
        // The click must request exactly the expected permissions, in order. Every result is
        // filled with the same value, one per permission.
        screen.findViewById(box).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        // Granting in the shadow application before the callback means any permission check the
        // activity runs inside onRequestPermissionsResult sees it held. A denial leaves it
        // ungranted.
        if (result == GRANTED) {
            shadowOf(app).grantPermissions(asked);
        }
        screen.onRequestPermissionsResult(request.requestCode, asked, results);
        settle();
    }
}
