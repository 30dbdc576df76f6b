// Stand-in for the Places SDK's AutocompleteSupportFragment (no Places service here): a search field
// (places_autocomplete_search_input) and a search button (places_autocomplete_search_button). On the
// keyboard's search or done action the text is looked up with the platform Geocoder; the first
// address found is reported to the listener as a Place (only the fields asked for with
// setPlaceFields), else onError(Status) is called. Answers are posted to the main thread.
package com.google.android.libraries.places.widget;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.valroto.topspots.R;
import com.valroto.topspots.stubs.StubTasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AutocompleteSupportFragment extends Fragment {

    private final List<Place.Field> placeFields = new ArrayList<>();
    private PlaceSelectionListener listener;

    public AutocompleteSupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout holds a plain text field and button; the real fragment instead opens the
        // Places autocomplete screen when its field is tapped.
        View view = inflater.inflate(R.layout.places_autocomplete_fragment, container, false);
        EditText input = view.findViewById(R.id.places_autocomplete_search_input);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    lookUp(textView.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    public void setPlaceFields(List<Place.Field> placeFields) {
        this.placeFields.clear();
        this.placeFields.addAll(placeFields);
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void lookUp(String query) {
        final PlaceSelectionListener target = listener;
        if (target == null || query.isEmpty()) {
            return;
        }
        Place place = null;
        Status status;
        try {
            // The real fragment asks the Places service; here the platform Geocoder resolves the
            // typed text, asking for at most one address.
            List<Address> addresses = new Geocoder(requireContext()).getFromLocationName(query, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).hasLatitude()
                    && addresses.get(0).hasLongitude()) {
                place = toPlace(query, addresses.get(0));
            }
            // This status reaches the listener only when no place was built, because the posted
            // runnable prefers a found place.
            status = new Status(CommonStatusCodes.ERROR, "No place found for \"" + query + "\".");
        } catch (IOException e) {
            status = new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage());
        }
        final Place found = place;
        final Status error = status;
        StubTasks.post(new Runnable() {
            @Override
            public void run() {
                if (found != null) {
                    target.onPlaceSelected(found);
                } else {
                    target.onError(error);
                }
            }
        });
    }

    private Place toPlace(String query, Address address) {
        LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
        String name = address.getFeatureName() != null ? address.getFeatureName() : query;
        Place.Builder builder = Place.builder();
        if (placeFields.contains(Place.Field.ID)) {
            // Real ids come from the Places service; here the id is made from the coordinates, so
            // latitude 48.85 and longitude 2.35 give "geocoder:48.85,2.35".
            builder.setId("geocoder:" + latLng.latitude + "," + latLng.longitude);
        }
        if (placeFields.contains(Place.Field.NAME)) {
            builder.setName(name);
        }
        if (placeFields.contains(Place.Field.LAT_LNG)) {
            builder.setLatLng(latLng);
        }
        return builder.build();
    }
}
