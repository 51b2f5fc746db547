/*
 * Shows chat messages as bubbles on two sides: each row's layout holds both an own-message view
 * and an other-message view, and binding reveals one according to eventType. Sender names come
 * from the remotes array, matched by the message's threadID. Messages arrive through setContent
 * (replace), addContent (append a page, or replace when the offset is 0) and setCachedContent
 * (swap the whole list). Each of these updates the EndlessRecyclerViewScrollListener's loading
 * flag or offset, so that further pages can be requested.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ChatMessage;
import com.galvevik.vera.core.models.ChatMessages;
import com.galvevik.vera.core.models.TextMessage;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.Arrays;

public class ChatRecyclerViewAdapter extends RecyclerView.Adapter<ChatRecyclerViewAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mOwnView;
        final View mOtherView;
        final TextView mName;
        final TextView mMessage;
        final TextView mDate;
        final TextView mNameOther;
        final TextView mMessageOther;
        final TextView mDateOther;
        final TextView mReceivers;
        ChatMessage mItem;

        public ViewHolder(View view) {
            super(view);
            mOwnView = view.findViewById(R.id.own_message);
            mOtherView = view.findViewById(R.id.other_message);
            mName = view.findViewById(R.id.name);
            mMessage = view.findViewById(R.id.message);
            mDate = view.findViewById(R.id.date);
            mNameOther = view.findViewById(R.id.name_other);
            mMessageOther = view.findViewById(R.id.message_other);
            mDateOther = view.findViewById(R.id.date_other);
            mReceivers = view.findViewById(R.id.multi_message_receivers);
        }
    }

    /**
     * The list the adapter displays; getMessages returns this same list, and setCachedContent
     * replaces it with the caller's list.
     */
    ArrayList<ChatMessage> mValues = new ArrayList<>();

    private EndlessRecyclerViewScrollListener mListener;
    private TextMessage.Remote[] remotes;
    public ChatRecyclerViewAdapter(EndlessRecyclerViewScrollListener listener) {
        mListener = listener;
    }

    /**
     * Stores a copy, and a null argument becomes an empty array.
     */
    public void setRemotes(TextMessage.Remote[] remotes) {
        this.remotes = (remotes != null) ? Arrays.copyOf(remotes, remotes.length) : new TextMessage.Remote[0];
    }

    public TextMessage.Remote[] getRemotes() {
        return (remotes != null) ? Arrays.copyOf(remotes, remotes.length) : new TextMessage.Remote[0];
    }

    /**
     * Searches linearly for the remote whose remoteContactID equals threadID. It returns null when
     * the remotes are unset or none matches, and binding then shows an empty name.
     */
    private TextMessage.Remote findRemote(String threadID) {
        if(remotes == null)
            return null;
        for(TextMessage.Remote remote : remotes) {
            if(remote.remoteContactID != null && remote.remoteContactID.equals(threadID))
                return remote;
        }
        return null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_chat_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Context context = holder.mName.getContext();
        holder.mItem = mValues.get(position);

        // Both bubbles are hidden first, so a message with a null or empty eventType binds as a
        // blank row.
        holder.mOwnView.setVisibility(View.GONE);
        holder.mOtherView.setVisibility(View.GONE);
        if (holder.mItem.eventType != null && holder.mItem.eventType.length() > 0) {
            // Messages from today show only the time; older ones show the date and time with the
            // day.
            String messageDate = Date.isToday(holder.mItem.creationTimeStamp) ? Date.getTimeDefault(context, holder.mItem.creationTimeStamp) : Date.getDateTimeWithDay(context, holder.mItem.creationTimeStamp);
            TextMessage.Remote remote = findRemote(holder.mItem.threadID);
            // Only "Sended" goes to the own bubble; any other non-empty eventType is shown on the
            // other side.
            if (holder.mItem.eventType.equals("Sended")) {
                holder.mName.setText(remote != null ? remote.label : "");
                holder.mDate.setText(messageDate);
                holder.mMessage.setText(mValues.get(position).messageContent);
                holder.mOwnView.getBackground().setColorFilter(Ui.getThemeAttrColor(context, R.attr.themeIconTint), PorterDuff.Mode.SRC_ATOP);
                holder.mOwnView.setVisibility(View.VISIBLE);
            } else {
                holder.mNameOther.setText(remote != null ? remote.label : "");
                holder.mDateOther.setText(messageDate);
                holder.mMessageOther.setText(mValues.get(position).messageContent);
                holder.mOtherView.getBackground().setColorFilter(Ui.getThemeAttrColor(context, R.attr.themeIconTint), PorterDuff.Mode.SRC_ATOP);
                holder.mOtherView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }


    /**
     * Replaces the list with the cached one and tells the listener the offset to continue loading
     * from.
     */
    public void setCachedContent(ArrayList<ChatMessage> messages, int offset) {
        mValues = messages;
        notifyDataSetChanged();
        mListener.setOffset(offset);
    }

    /**
     * Replaces the content with this page, clears the listener's loading flag and invalidates the
     * listener so paging starts over.
     */
    public void setContent(ChatMessages messages) {
        mValues.clear();   // delete the local chat cache and add messages
        mValues.addAll(Arrays.asList(messages.items));
        notifyDataSetChanged();
        mListener.setLoading(false);
        mListener.invalidate();
    }

    /**
     * Ends the listener's loading state without touching the list.
     */
    public void dontAddContent() {
        mListener.setLoading(false);
    }

    public void addContent(ChatMessages messages) {
        // Offset 0 marks a first page and replaces everything. Otherwise the items are appended
        // and only the new range is announced; for example, with 20 items and 10 new, positions 20
        // to 29 are announced as inserted.
        if(messages.offset == 0) {
            setContent(messages);
        } else {
            int insertOffset = mValues.size();
            mValues.addAll(Arrays.asList(messages.items));
            notifyItemRangeInserted(insertOffset, messages.items.length);
            mListener.setLoading(false);
        }
    }

    public ArrayList<ChatMessage> getMessages() {
        return mValues;
    }

}
