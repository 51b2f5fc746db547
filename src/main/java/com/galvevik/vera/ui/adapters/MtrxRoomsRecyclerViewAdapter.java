package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.MtrxInvitation;
import com.galvevik.vera.core.models.mtrx.MtrxMessage;
import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.fragments.MtrxRoomsFragment;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * A single list mixes invitations, section headers, rooms and a footer. Each item's
 * CompositeItem.type selects its layout.
 */
public class MtrxRoomsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private class RoomsViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout roomLayout;
        ImageView roomAvatar;
        CircleImageView roomAvatarCircle;
        ImageView notificationMention;
        TextView roomName;
        TextView lastEvent;
        TextView roomTopic;
        TextView unreadMessages;

        RoomsViewHolder(View view) {
            super(view);
            roomLayout      = (ConstraintLayout) view.findViewById(R.id.room_line);
            roomAvatar      = (ImageView)        view.findViewById(R.id.room_avatar);
            roomAvatarCircle = (CircleImageView)  view.findViewById(R.id.circle_room_avatar);
            roomName        = (TextView)         view.findViewById(R.id.room_name);
            lastEvent       = (TextView)         view.findViewById(R.id.last_event);
            roomTopic       = (TextView)         view.findViewById(R.id.room_topic);
            unreadMessages  = (TextView)         view.findViewById(R.id.notification_number);
            notificationMention = (ImageView)   view.findViewById(R.id.notification_mention);
        }
    }

    private class RoomsHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView        headerLabel;

        RoomsHeaderViewHolder(View view) {
            super(view);
            headerLabel = (TextView) view.findViewById(R.id.header_label);
        }
    }

    private class InvitationsViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout lineInvitation;
        ImageView       roomAvatar;
        TextView        roomName;
        TextView        userName;
        Button          acceptButton;
        Button          declineButton;

        InvitationsViewHolder(View view) {
            super(view);
            lineInvitation = (ConstraintLayout) view.findViewById(R.id.room_line);
            roomAvatar     = (ImageView)        view.findViewById(R.id.room_avatar);
            roomName       = (TextView)         view.findViewById(R.id.room_name);
            userName       = (TextView)         view.findViewById(R.id.user_name);
            acceptButton   = (Button) view.findViewById(R.id.accept_button);
            declineButton  = (Button)view.findViewById(R.id.decline_button);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Stays empty when the constructor receives null. Otherwise it holds a copy of the caller's
     * list.
     */
    private List<MtrxRoomsFragment.CompositeItem> roomsItemList = new ArrayList<>(0);

    public MtrxRoomsRecyclerViewAdapter(List<MtrxRoomsFragment.CompositeItem> compositeList) {
        if (compositeList != null) {
            roomsItemList = new ArrayList<>(compositeList);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types: 0 = invitation, 1/2 = rooms, 3/4/5 = headers, 6 = footer
        switch (viewType) {
            case 0: {
                View v0 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mtrx_item_invitations, parent, false);
                return new InvitationsViewHolder(v0);
            }
            case 1:
            case 2: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mtrx_item_rooms, parent, false);
                return new RoomsViewHolder(v);
            }
            case 3:
            case 4:
            case 5: {
                View v0 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mtrx_item_rooms_header, parent, false);
                return new RoomsHeaderViewHolder(v0);
            }
            case 6: {
                View v1 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mtrx_item_footer_fab_action, parent, false);
                return new FooterViewHolder(v1);
            }
            // Any unknown view type falls back to the room layout.
            default:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mtrx_item_rooms, parent, false);
                return new RoomsViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return roomsItemList.get(position).type;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Headers and the footer are chosen by type, but invitations and rooms are chosen by which
        // field is non-null. A type 0 item must carry mtrxInvitation, and a type 1 or 2 item must
        // carry mtrxRoom, or the holder cast below fails. An item with neither field is left
        // unbound.
        MtrxRoomsFragment.CompositeItem compositeItem = roomsItemList.get(position);
        if (compositeItem.type == 6) {
            // The R.id.room_line tag holds a Boolean. It is true only when the next item is of the
            // same kind as this one. Headers and the footer always get false.
            holder.itemView.setTag(R.id.room_line, false);
        }
        else if (compositeItem.type == 3) {
            ((RoomsHeaderViewHolder)holder).headerLabel.setText(R.string.mtrx_rooms_separator_invitations);
            holder.itemView.setTag(R.id.room_line, false);
        }
        else if (compositeItem.type == 4) {
            ((RoomsHeaderViewHolder)holder).headerLabel.setText(R.string.mtrx_rooms_separator_starred_chats);
            holder.itemView.setTag(R.id.room_line, false);
        }
        else if (compositeItem.type == 5) {
            ((RoomsHeaderViewHolder)holder).headerLabel.setText(R.string.mtrx_rooms_separator_all_chats);
            holder.itemView.setTag(R.id.room_line, false);
        }
        else if (compositeItem.mtrxInvitation != null) {
            final MtrxInvitation invitation = compositeItem.mtrxInvitation;
            InvitationsViewHolder itemHolder = ((InvitationsViewHolder)holder);
            itemHolder.roomName.setText(invitation.name);
            // A null or empty sender name shows an empty string.
            itemHolder.userName.setText((invitation.senderInviteDisplayName != null && !TextUtils.isEmpty(invitation.senderInviteDisplayName)) ? invitation.senderInviteDisplayName : "");
            Ui.setMtrxAvatar(itemHolder.roomName.getContext(), itemHolder.roomAvatar, invitation.urlAvatar, invitation.name);
            itemHolder.acceptButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The cast requires the host to be MtrxMainActivity. The loading popup is
                    // shown before the accept request is made.
                    PopupLoadInProgress.show((MtrxMainActivity)v.getContext());
                    FirebaseHandler.logAnalytics(v.getContext(), "mtrx_accept_invitation");
                    invitation.accept();
                }
            });
            itemHolder.declineButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    PopupLoadInProgress.show((MtrxMainActivity)v.getContext());
                    FirebaseHandler.logAnalytics(v.getContext(), "mtrx_decline_invitation");
                    invitation.decline();
                }
            });
            // Tag whether the next item is also an invitation
            boolean lineEnabled = false;
            // The last item has no successor, so its tag stays false.
            if (position+1 < getItemCount()) {
                MtrxRoomsFragment.CompositeItem nextCompositeItem = roomsItemList.get(position+1);
                // Only an invitation (type 0) counts. An invitation followed by a header or a room
                // gets false.
                lineEnabled =   (nextCompositeItem != null &&
                                 nextCompositeItem.type == 0);
            }
            holder.itemView.setTag(R.id.room_line, lineEnabled);
        }
        else if (compositeItem.mtrxRoom != null) {
            RoomsViewHolder itemHolder = ((RoomsViewHolder)holder);
            final Context context = itemHolder.roomName.getContext();
            final MtrxRoom room = compositeItem.mtrxRoom;
            String roomTopicText = "";
            final MtrxMessage latestEvent = room.getLatestEvent();

            // Room Name
            itemHolder.roomName.setText((room.name));
            // Group rooms use the ImageView and direct chats use the CircleImageView. The unused
            // view is set to GONE so only one avatar shows.
            if (!compositeItem.mtrxRoom.isDirectChat) {
                Ui.setRoomAvatar(context, itemHolder.roomAvatar, room);
                itemHolder.roomAvatar.setVisibility(View.VISIBLE);
                itemHolder.roomAvatarCircle.setVisibility(View.GONE);
            } else {
                Ui.setRoomAvatar(context, itemHolder.roomAvatarCircle, room);
                itemHolder.roomAvatar.setVisibility(View.GONE);
                itemHolder.roomAvatarCircle.setVisibility(View.VISIBLE);
                // Room Name Strike through (Only if Direct Chat)
                if (!room.canIwrite()) {
                    SpannableString spannableString = new SpannableString(room.name);
                    // The spans cover the whole name; for a name "Ann" they run from 0 to 3.
                    // room.name must be non-null here.
                    spannableString.setSpan(new StrikethroughSpan(), 0, room.name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    int colorSpan = Ui.getThemeAttrColor(context, R.attr.themeOffTextColor);
                    spannableString.setSpan(new ForegroundColorSpan(colorSpan), 0, room.name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    itemHolder.roomName.setText(spannableString);
                }
            }

            // Notification Mentions
            itemHolder.notificationMention.setVisibility((room.highlightsCount > 0) ? View.VISIBLE : View.INVISIBLE);

            // Last Event
            itemHolder.lastEvent.setVisibility((latestEvent != null) ? View.VISIBLE : View.GONE);
            // Both lines are hidden when the room has no latest event. In that case the topic text
            // is not updated.
            itemHolder.roomTopic.setVisibility((latestEvent != null) ? View.VISIBLE : View.GONE);
            if (latestEvent != null) {
                itemHolder.lastEvent.setText(Utils.formatDateTimeEvent(latestEvent.timestamp));
                String senderName = !TextUtils.isEmpty(latestEvent.senderDisplayName) ? latestEvent.senderDisplayName : context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name);
                // An event type not listed here leaves the topic empty while it stays visible.
                switch (latestEvent.type) {
                    case 10:
                    case 16:
                        roomTopicText = latestEvent.text;
                        break;
                    case 11:
                        roomTopicText = context.getResources().getString(R.string.mtrx_rooms_last_event_image);
                        break;
                    case 12:
                        roomTopicText = context.getResources().getString(R.string.mtrx_rooms_last_event_audio);
                        break;
                    case 17:
                        roomTopicText = context.getResources().getString(R.string.mtrx_rooms_last_event_video);
                        break;
                    case 15:
                        roomTopicText = context.getResources().getString(R.string.mtrx_rooms_last_event_file);
                        break;
                    case 13:
                        // Member event: sender name followed by the action
                        if (latestEvent.systemDetail != null) {
                            // The sender name comes first, then the action text. A memberEvent
                            // outside 0–4 leaves only the name and a trailing space, for example
                            // "Bob ".
                            roomTopicText = senderName + " ";
                            switch (latestEvent.systemDetail.memberEvent) {
                                case 0:
                                    roomTopicText += context.getResources().getString(R.string.mtrx_system_member_invite);
                                    break;
                                case 2:
                                    roomTopicText += context.getResources().getString(R.string.mtrx_system_member_leave_room);
                                    break;
                                case 1:
                                    roomTopicText += context.getResources().getString(R.string.mtrx_system_member_join_room);
                                    break;
                                case 3:
                                    roomTopicText += context.getResources().getString(R.string.mtrx_system_member_ban_room);
                                    break;
                                case 4:
                                    roomTopicText += context.getResources().getString(R.string.mtrx_system_member_na);
                                    break;
                            }
                        } else {
                            roomTopicText = (context.getResources().getString(R.string.mtrx_rooms_last_event_default_system));
                        }
                        break;
                    case 14:
                        roomTopicText = context.getResources().getString(R.string.mtrx_room_messages_encrypted_message);
                        break;
                }
                itemHolder.roomTopic.setText(roomTopicText);
            }

            // Notification Number
            if (room.unreadMessages > 0) {
                // The count is shown as it is, with no cap; 1200 shows "1200". Both branches set
                // the count, typeface and date colour so a recycled row does not keep the previous
                // room's look.
                itemHolder.unreadMessages.setText(String.valueOf(room.unreadMessages));
                itemHolder.unreadMessages.setVisibility(View.VISIBLE);
                itemHolder.roomName.setTypeface(itemHolder.roomName.getTypeface(), Typeface.BOLD);
                itemHolder.lastEvent.setTextColor(Ui.getThemeAttrColor(context, R.attr.themeTextColor));
            } else {
                itemHolder.unreadMessages.setVisibility(View.INVISIBLE);
                itemHolder.roomName.setTypeface(itemHolder.roomName.getTypeface(), Typeface.NORMAL);
                itemHolder.lastEvent.setTextColor(Ui.getThemeAttrColor(context, R.attr.themeMtrxQuoteDate));
            }

            itemHolder.roomLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opening a room is not done here. The id and name are posted on the default
                    // EventBus for subscribers to handle.
                    EventBus.getDefault().post(new MtrxRooms.RoomSelected(room.roomId, room.name));
                }
            });

            // Tag whether the next item is also a room
            boolean lineEnabled = false;
            if (position+1 < getItemCount()) {
                MtrxRoomsFragment.CompositeItem nextCompositeItem = roomsItemList.get(position+1);
                // Types 1 and 2 both count as rooms. A room followed by a header or the footer
                // gets false.
                lineEnabled =   (nextCompositeItem != null &&
                                (nextCompositeItem.type == 2 ||
                                nextCompositeItem.type == 1));
            }
            holder.itemView.setTag(R.id.room_line, lineEnabled);
        }
    }

    @Override
    public int getItemCount() {
        return roomsItemList.size();
    }
}
