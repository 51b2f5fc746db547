/*
 * Base for history list adapters whose items report a read flag. Items come either all at once
 * through setContent or in chunks through addContentToRange, which writes a loaded page into place
 * and tells the scroll listener that its range has finished loading. initBaseHolder colors a
 * holder's read marker from the item bound to it.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.HistoryItemInterface;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseHistoryRecyclerViewAdapter<
	T extends BaseHistoryViewHolder<T2>,
	T2 extends HistoryItemInterface
> extends RecyclerView.Adapter<T> {

    /**
     * Receives onLoadingDone with the range number after each chunk is written.
     */
    private final UpdatingRangeRecyclerViewScrollListener mListener;
    private final T2 mEmptyItem;
    List<T2> mValues;

    BaseHistoryRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener listener, final T2 emptyItem) {
        this.mValues = new ArrayList<T2>();
        this.mListener = listener;
        this.mEmptyItem = emptyItem;
    }

    /**
     * Stores the caller's list itself; later addContentToRange calls write into it, so it must be
     * modifiable and not null.
     */
    public void setContent(List<T2> list) {
        this.mValues = list;
        this.notifyDataSetChanged();
    }

    /**
     * Writes items from startIndex on, overwriting existing slots and appending past the end: with
     * 3 values, startIndex 2 and two items, slot 2 is replaced and the second item becomes slot 3.
     * A startIndex beyond the size just appends, so no gaps form. A null list does nothing, not
     * even onLoadingDone.
     */
    public void addContentToRange(final List<T2> items, final int range, int startIndex) {
        if (items != null) {
            int index = 0;
            for (final T2 item: items) {
                final int currentIndex = startIndex + index;
                if (currentIndex >= this.mValues.size()) {
                    ((List<T2>) mValues).add(item);
                } else {
                    ((List<T2>) mValues).set(currentIndex, item);
                }
                index += 1;
            }
            this.mListener.onLoadingDone(range);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    void initBaseHolder(final BaseHistoryViewHolder<T2> holder) {
        setReadMarker(holder);
    }

    /**
     * holder.mItem must be set first: unread items get the highlight color and read ones the base
     * color, so recycled rows are recolored on every bind.
     */
    private void setReadMarker(@NonNull BaseHistoryViewHolder<T2> holder) {
        Context ctx = holder.mReadMarker.getContext();
        if (!holder.mItem.getRead()) {
            holder.mReadMarker.setBackgroundColor(ContextCompat.getColor(ctx, R.color.history_item_highlight_color));
        } else {
            // set the value of the read marker
            // to the base item color.
            holder.mReadMarker.setBackgroundColor(ContextCompat.getColor(ctx, R.color.history_item_base_color));
        }
    }

    /**
     * Returns the live list, so changes made through it change what the adapter shows.
     */
    public List<T2> getItems() {
        return this.mValues;
    }
}
