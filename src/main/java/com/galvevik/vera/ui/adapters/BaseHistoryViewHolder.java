/*
 * Holder for a history row: keeps the bound item and the read-marker view, which the adapter
 * colors from that item's read flag.
 */
package com.galvevik.vera.ui.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.HistoryItemInterface;

class BaseHistoryViewHolder<T extends HistoryItemInterface> extends RecyclerView.ViewHolder {
    T mItem;

    final View mReadMarker;

    BaseHistoryViewHolder(final View view) {
        super(view);
        mReadMarker = view.findViewById(R.id.read_marker);
    }
}
