package com.galvevik.vera.ui.adapters;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps a window of item indices to load. When scrolling brings the visible items within
 * visibleThreshold of a window edge, it moves the window and calls onLoadRange.
 */
public abstract class UpdatingRangeRecyclerViewScrollListener extends RecyclerView.OnScrollListener
{
    private LinearLayoutManager mLayoutManager;

    private final int loadingRange;
    private Range range;

    // in this layout, smaller index is at the end (so when scrolled down, then loading new element, we scroll up)
    private boolean mReverseLayout = false;

    // start loading new data when x items are ahead
    private int visibleThreshold;

    // overlap when sliding window
    private int overlap;

    // start and end index
    public class Range
    {
        public int startIndex;
        public int endIndex;
        int overlap;

        protected Range() {}

        void set(int range, int start, int overlap)
        {
            this.overlap = overlap;

            startIndex = start;
            // set makes endIndex inclusive: a range of 20 from 0 gives 0..19.
            endIndex = startIndex + range - 1;
        }

        void move(int range, int direction)
        {
            // direction: -1 left, 1 right

            startIndex += direction * (range - overlap);
            startIndex = Math.max(startIndex, 0);

            // Here endIndex is start + range, one past what set gives. With range 20 and overlap
            // 5: 0..19 moves right to 15..35, and moving left from 15 clamps to 0..20.
            endIndex = startIndex + range;
        }
    }

    private int totalNumberOfItemsInList = 0;

    public UpdatingRangeRecyclerViewScrollListener(LinearLayoutManager layoutManager, int loadingRange, int initIndex, int visibleThreshold, int overlap, boolean reverseLayout) {
        this.mLayoutManager = layoutManager;
        this.loadingRange = loadingRange;
        this.visibleThreshold = visibleThreshold;
        this.overlap = overlap;
        this.mReverseLayout = reverseLayout;
        this.range = new Range();
        this.range.set(loadingRange, initIndex, overlap); // init
    }

    public abstract void onLoadRange(Range range);

    /**
     * Callback method to be invoked when loading is done.
     */
    void onLoadingDone(int totalNumberOfItems) {
        // Until this is first called the total stays 0, so the window never moves forward.
        this.totalNumberOfItemsInList = totalNumberOfItems;
    }

    void reset() {
        this.range.set(loadingRange, 0, overlap);
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {

        // in reverse layout the scroll direction is inverted
        if (mReverseLayout)
            dy = -dy; // invert

        int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

        // moving down
        if(dy > 0){
            // With endIndex 19 and threshold 5, loading starts once item 14 is visible and more
            // items exist past endIndex.
            if (lastVisibleItem >= (range.endIndex - visibleThreshold)) {
                // check for maximum level
                if (totalNumberOfItemsInList > range.endIndex)
                {
                    range.move(loadingRange, 1); // right
                    onLoadRange(range);
                }
            }
        }

        // moving up
        else if (dy < 0 && range.startIndex > 0)
        {
            // Only reached while startIndex > 0, so the window never moves left past index 0.
            if (firstVisibleItem < (range.startIndex + visibleThreshold) ) {
                range.move(loadingRange, -1); // left
                onLoadRange(range);
            }
        }
    }
}
