// Stand-in for the Google Maps SDK's UiSettings: no map is drawn, so there are no gestures to turn off.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
