/*
 * Failure listener for Firestore tasks that shows a no-connection toast on the given
 * HomeFragment's activity.
 */
package com.valroto.topspots.ui;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

class InternetFailureListener implements OnFailureListener {

    final HomeFragment fragment;

    InternetFailureListener(HomeFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        Toast.makeText(fragment.getActivity(), "Unable to get internet connection.", Toast.LENGTH_SHORT).show();
    }
}
