// Stand-in for the Places SDK client. The app only creates it; no lookups go through it.
package com.google.android.libraries.places.api.net;

public interface PlacesClient {
}
