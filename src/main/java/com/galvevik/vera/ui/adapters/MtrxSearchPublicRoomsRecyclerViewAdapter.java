/*
 * Lists public community rooms, each row showing its name, an optional description and a fixed
 * public-room icon, with the unread counter hidden. Tapping a row posts a RoomSelected event with
 * the room's id and name on the default EventBus, so whichever subscriber listens handles opening
 * the room. addItem and clearItem change the adapter's own copy of the list without notifying the
 * RecyclerView, so the caller has to trigger a refresh for the change to show.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.CommunityRooms;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MtrxSearchPublicRoomsRecyclerViewAdapter extends RecyclerView.Adapter<MtrxSearchPublicRoomsRecyclerViewAdapter.RoomsViewHolder> {

    class RoomsViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout roomLayout;
        ImageView roomAvatar;
        TextView roomName;
        TextView roomTopic;
        TextView unreadMessages;

        RoomsViewHolder(View view) {
            super(view);
            roomLayout      = (ConstraintLayout) view.findViewById(R.id.room_line);
            roomAvatar      = (ImageView)        view.findViewById(R.id.room_avatar);
            roomName        = (TextView)         view.findViewById(R.id.room_name);
            roomTopic       = (TextView)         view.findViewById(R.id.room_topic);
            unreadMessages  = (TextView)         view.findViewById(R.id.notification_number);
        }
    }

    private List<CommunityRooms.CommunityRoom> roomsItemList;
    /**
     * Used only to load the public-room drawable with the current theme.
     */
    private Context mContext;

    public MtrxSearchPublicRoomsRecyclerViewAdapter(Context context, List<CommunityRooms.CommunityRoom> rooms) {
        // Takes a copy, so later changes to the caller's list do not reach the adapter; null gives
        // an empty list.
        this.roomsItemList = (rooms == null) ? new ArrayList<>(0) : new ArrayList<>(rooms);
        this.mContext = context;
    }

    /**
     * Null entries are accepted and bound as empty rows.
     */
    public void addItem(CommunityRooms.CommunityRoom room) {
        // Appends without notifying the RecyclerView, so the new row appears only after a refresh.
        roomsItemList.add(room);
    }

    public void clearItem() {
        // Empties the list without notifying the RecyclerView.
        roomsItemList.clear();
    }

    @Override
    public RoomsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mtrx_item_rooms, parent, false);
        return new RoomsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RoomsViewHolder holder, int position) {
        final CommunityRooms.CommunityRoom room = roomsItemList.get(position);
        if (room != null) {
            RoomsViewHolder itemHolder = holder;
            itemHolder.roomName.setText(room.roomName);
            itemHolder.roomTopic.setText(room.description);
            // GONE removes the topic's space, so rooms without a description show a single-line
            // row.
            itemHolder.roomTopic.setVisibility((TextUtils.isEmpty(room.description)) ? View.GONE : View.VISIBLE);
            itemHolder.roomAvatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.public_room, mContext.getTheme()));
            itemHolder.roomAvatar.setVisibility(View.VISIBLE);
            // Public search results carry no unread count, so the counter is always hidden.
            itemHolder.unreadMessages.setVisibility(View.INVISIBLE);

            itemHolder.roomLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The click only posts the event. Opening the room is left to subscribers on
                    // the default bus.
                    EventBus.getDefault().post(new MtrxRooms.RoomSelected(room.communityChatRoomID, room.roomName));
                }
            });
        } else {
            // Recycled holders may still show an earlier room, so a null entry clears the text and
            // hides the topic. The avatar and counter keep their last state.
            holder.roomName.setText(null);
            holder.roomTopic.setText(null);
            holder.roomTopic.setVisibility(View.GONE);
            // Dropping the listener stops a reused row from selecting the room it showed before.
            holder.roomLayout.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // Counts null entries too, since they are bound as empty rows.
        return roomsItemList.size();
    }
}
