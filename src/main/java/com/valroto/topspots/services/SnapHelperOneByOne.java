/*
 * Picks the fling target in a linear list from the visible items: a fling with velocityX above 400
 * lands on the last visible item, and most others land on the first visible one.
 */
package com.valroto.topspots.services;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SnapHelperOneByOne extends LinearSnapHelper{
    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // NO_POSITION is returned when no scroll vector is available or no view is found to snap
        // to.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider))
            return RecyclerView.NO_POSITION;

        final View currentView = findSnapView(layoutManager);

        if (currentView == null) {
            return RecyclerView.NO_POSITION;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

        final int firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

        final int lastItemPosition = linearLayoutManager.findLastVisibleItemPosition();

        final int currentPosition = layoutManager.getPosition(currentView);

        int targetPosition = firstItemPosition;

        if (velocityX > 400){
            targetPosition = lastItemPosition;
        }
        else if (velocityX >= 400) {
            targetPosition = currentPosition;
        }


        return targetPosition;
    }
}
