// Stand-in for Firebase Dynamic Links' data of a link that opened the app: the extensions bundle
// scionData -> dynamic_link_app_open -> source / medium / campaign (from the link's utm_* parameters),
// as the real service delivers them.
package com.google.firebase.dynamiclinks;

import android.os.Bundle;

public class PendingDynamicLinkData {

    private final Bundle extensions;

    PendingDynamicLinkData(Bundle extensions) {
        this.extensions = extensions;
    }

    public Bundle getExtensions() {
        return extensions;
    }
}
