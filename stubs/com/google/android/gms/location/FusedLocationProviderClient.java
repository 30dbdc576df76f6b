// Stand-in for Google Play services' fused location client: the last location is the platform
// LocationManager's last known one (GPS, then network, then passive provider; null when none has
// one), so a location given to the device reaches the app. A missing location permission shows as
// the platform's SecurityException, thrown by getLastLocation itself.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.valroto.topspots.stubs.StubTasks;

import java.util.List;

public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        if (manager != null) {
            List<String> providers = manager.getAllProviders();
            for (String provider : PROVIDERS) {
                if (location == null && providers.contains(provider)) {
                    location = manager.getLastKnownLocation(provider);
                }
            }
        }
        return StubTasks.answer(location);
    }
}
