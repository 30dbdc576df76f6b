/*
 * Tests MapsFragment and the flows into it. One test checks which spots become markers for the
 * signed-in user, given each spot's visibility and the owner's friendship. It also checks how each
 * owner's marker icon is chosen, where the camera starts, and that an info-window click opens the
 * spot. Further tests cover directions from a spot, which centre the map on it, and the location
 * permission request the map makes before loading. Waiting on the map and placing the device use
 * SpotTest helpers, so the map is polled until its markers exist rather than read straight after a
 * click.
 */
package com.valroto.topspots;

import android.content.pm.PackageManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.storage.FirebaseStorage;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.MapsFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppTest {

    /**
     * The wait needs at least four markers because the first test expects exactly four. Reading
     * mMap right after the click could find it null or only partly filled.
     */
    private static GoogleMap openMap(MainActivity main) {
        click(main, R.id.nav_map);
        Fragment map = fragment(main, "map");
        assertTrue(map instanceof MapsFragment && map.isVisible());
        SpotTest.until(() -> ((MapsFragment) map).mMap != null && ((MapsFragment) map).mMap.getMarkers().size() >= 4);
        return ((MapsFragment) map).mMap;
    }

    /**
     * A TreeMap keyed by title gives a sorted key set, so the expected string does not depend on
     * marker order. Two markers with one title would keep only the last.
     */
    private static Map<String, Marker> byTitle(GoogleMap map) {
        Map<String, Marker> markers = new TreeMap<>();
        for (Marker m : map.getMarkers()) {
            markers.put(m.getTitle(), m);
        }
        return markers;
    }

    @Test
    public void mapShowsVisibleSpotsInOwnerColoursAndOpensThem() throws Exception {
        createUser("ann", "ann@example.com");
        createUser("bob", "bob@example.com");
        createUser("cid", "cid@example.com");
        createUser("dan", "dan@example.com");
        // ann is friends with bob only. Her friendColour 120 and yourColour 240 should become the
        // hues of friend and own markers.
        befriend("ann", "bob");
        SpotTest.update("Users/ann", "friendColour", 120.0);
        SpotTest.update("Users/ann", "yourColour", 240.0);
        // cid is premium and has a profile picture, so cid's marker is expected to carry a bitmap
        // icon instead of a hue.
        SpotTest.update("Users/cid", "premium", true);
        await(FirebaseStorage.getInstance().getReference("Profile Pictures/cid")
                .putBytes(Files.readAllBytes(SpotTest.png("cid").toPath())));
        // Expected markers: ann's own "you" spot, bob's "friends" spot (he is a friend), and both
        // "everyone" spots. Hidden: bob's "you" spot and dan's "friends" spot, since dan is not a
        // friend.
        addSpot("Mine", "ann", "you", 50.1, -1.1);
        addSpot("Bobs", "bob", "friends", 50.2, -1.2);
        addSpot("Bobs secret", "bob", "you", 50.3, -1.3);
        addSpot("Cids", "cid", "everyone", 50.4, -1.4);
        addSpot("Dans", "dan", "everyone", 50.5, -1.5);
        addSpot("Dans friends", "dan", "friends", 50.6, -1.6);
        grantAll();
        SpotTest.atDevice(50.0, -1.0);
        signIn("ann@example.com");
        MainActivity main = startMain();
        // The spot SpotTest.ownerless creates, titled "Old", must not appear among the four
        // markers checked below.
        SpotTest.ownerless("Old", "friends");

        GoogleMap map = openMap(main);
        Map<String, Marker> markers = byTitle(map);
        assertEquals("[Bobs, Cids, Dans, Mine]", markers.keySet().toString());
        // Own spot uses yourColour 240, friend's spot uses friendColour 120, and a non-friend,
        // non-premium owner's marker has no icon set.
        assertEquals(240f, markers.get("Mine").getIcon().getHue(), 0f);
        assertEquals(120f, markers.get("Bobs").getIcon().getHue(), 0f);
        assertNotNull(markers.get("Cids").getIcon().getBitmap());
        assertNull(markers.get("Dans").getIcon());
        assertEquals("bob", markers.get("Bobs").getSnippet());
        // The camera starts on the device position given to atDevice, not on any spot.
        assertEquals(new LatLng(50.0, -1.0), map.getCameraPosition().target);

        map.performInfoWindowClick(markers.get("Bobs"));
        settle();
        Fragment spot = fragment(main, "spot");
        assertTrue(spot.isVisible());
        assertEquals("Bobs", text(spot.getView(), R.id.fullSpotName));
    }

    @Test
    public void directionsFromASpotOpenTheMapOnIt() {
        createUser("ann", "ann@example.com");
        createUser("bob", "bob@example.com");
        befriend("ann", "bob");
        addSpot("Tor", "bob", "everyone", 50.5, -3.75);
        addSpot("Cove", "bob", "everyone", 50.1, -5.1);
        grantAll();
        SpotTest.atDevice(50.0, -1.0);
        signIn("ann@example.com");
        MainActivity main = startMain();
        View spot = SpotTest.openFromFeed(main, "Tor");

        spot.findViewById(R.id.fullSDirectionButton).performClick();
        settle();
        MapsFragment map = (MapsFragment) fragment(main, "map");
        assertTrue(map.isVisible());
        SpotTest.until(() -> map.mMap != null && map.mMap.getMarkers().size() == 2);
        assertEquals(new LatLng(50.5, -3.75), map.mMap.getCameraPosition().target);
        assertEquals(14f, map.mMap.getCameraPosition().zoom, 0f);
        Map<String, Marker> markers = byTitle(map.mMap);
        assertTrue(markers.get("Tor").isInfoWindowShown());
        assertFalse(markers.get("Cove").isInfoWindowShown());
    }

    @Test
    public void mapAsksForLocationAndLoadsOnceGranted() {
        createUser("ann", "ann@example.com");
        addSpot("Mine", "ann", "everyone", 51.0, -1.1);
        signIn("ann@example.com");
        MainActivity main = startMain();
        click(main, R.id.nav_map);
        MapsFragment map = (MapsFragment) fragment(main, "map");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(asked.requestedPermissions[0].endsWith("LOCATION"));
        assertNull(map.mMap);

        grantAll();
        SpotTest.atDevice(50.0, -1.0);
        // The answer reuses the recorded request code and permissions, with two grants, just as
        // the system would report them back to the activity.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        SpotTest.until(() -> map.mMap != null && map.mMap.getMarkers().size() == 1);
        assertEquals("Mine", map.mMap.getMarkers().get(0).getTitle());
        assertTrue(map.mMap.isMyLocationEnabled());
    }
}
