/*
 * Linear layout manager whose smooth scrolls use one reusable LinearSmoothScroller with its time
 * per pixel multiplied by speedFactor. A new scroll request is ignored while that scroller is
 * running or waiting for its first run.
 */
package com.galvevik.vera.ui.views;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class VariableScrollSpeedLinearLayoutManager extends LinearLayoutManager {

    final LinearSmoothScroller linearSmoothScroller;


    public VariableScrollSpeedLinearLayoutManager(Context context, final float speedFactor) {
        super(context);
        linearSmoothScroller =
                new LinearSmoothScroller(context) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Delegates to the layout manager, which gives the scroll direction for
                        // the target from its orientation and the current first position.
                        return VariableScrollSpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                    }

                    //This returns the milliseconds it takes to scroll one pixel.
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // A factor above 1 slows the scroll and below 1 speeds it up, e.g. 2
                        // doubles the milliseconds per pixel.
                        return super.calculateSpeedPerPixel(displayMetrics) * speedFactor;
                    }
                };
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Requests arriving mid-scroll are dropped, not queued, so the first target is reached and
        // later ones are lost.
        if (linearSmoothScroller.isRunning() || linearSmoothScroller.isPendingInitialRun()) {
            return;
        }
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
