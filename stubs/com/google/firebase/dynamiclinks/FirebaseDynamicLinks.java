// Stand-in for Firebase Dynamic Links (no link service here). createDynamicLink() builds links under
// the domain prefix that carry every parameter as a query parameter (see DynamicLink).
// getDynamicLink(intent) reads such a link back from the intent's data: no "link" parameter means
// no dynamic link (the task answers null).
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.valroto.topspots.stubs.StubTasks;

public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent.getData();
        String link = data != null && data.isHierarchical() ? data.getQueryParameter("link") : null;
        if (link == null) {
            return StubTasks.answer(null);
        }
        Bundle appOpen = new Bundle();
        putIfPresent(appOpen, "source", data.getQueryParameter("utm_source"));
        putIfPresent(appOpen, "medium", data.getQueryParameter("utm_medium"));
        putIfPresent(appOpen, "campaign", data.getQueryParameter("utm_campaign"));
        Bundle scionData = new Bundle();
        scionData.putBundle("dynamic_link_app_open", appOpen);
        Bundle extensions = new Bundle();
        extensions.putBundle("scionData", scionData);
        return StubTasks.answer(new PendingDynamicLinkData(extensions));
    }

    private static void putIfPresent(Bundle bundle, String key, String value) {
        if (value != null) {
            bundle.putString(key, value);
        }
    }
}
