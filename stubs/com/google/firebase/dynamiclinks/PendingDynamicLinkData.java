// Stand-in for Firebase Dynamic Links' data of a link that opened the app: the deep link, and the
// extensions bundle scionData -> dynamic_link_app_open -> source / medium / campaign (from the
// link's utm_* parameters), as the real service delivers them.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Bundle;

public class PendingDynamicLinkData {

    private final Uri link;
    private final Bundle extensions;

    PendingDynamicLinkData(Uri link, Bundle extensions) {
        this.link = link;
        this.extensions = extensions;
    }

    public Uri getLink() {
        return link;
    }

    public Bundle getExtensions() {
        return extensions;
    }
}
