package com.galvevik.vera.ui.adapters;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fires onLoadMore once each time scrolling nears the end. Since loading starts true, nothing
 * fires until the owner calls setLoading(false).
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    // Number of items before the end of the list at which a new load is fired
    private int visibleThreshold = 20;
    // Indicates the current page
    private int currentPage = 0;
    // Indicates whether the data is currently loading
    private boolean loading = true;
    // Layout manager
    LinearLayoutManager mLayoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, int visibleThreshold) {
        this.mLayoutManager = layoutManager;
        this.visibleThreshold = visibleThreshold;
    }

    // allow to set the offset manually
    public void setOffset(int offset) {
        this.currentPage = offset;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Resets only the page counter. The loading flag keeps its current value.
     */
    public void invalidate() {
        this.currentPage = 0;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // Get the total item count
        int totalItemCount = mLayoutManager.getItemCount();

        // Get the first visible item
        int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

        // Check if the threshold has been reached
        // If it has, fires a new load
        if ( !loading && ( firstVisibleItemPosition + visibleThreshold ) > totalItemCount) {
            // For example, with a threshold of 20, 50 items and first visible position 31, 51 >
            // 50, so the next page loads. Setting loading blocks repeat calls until
            // setLoading(false).
            currentPage ++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    // Defines the load method modified and concrete recyclers
    public abstract void onLoadMore(int page, int totalItemsCount);

}
