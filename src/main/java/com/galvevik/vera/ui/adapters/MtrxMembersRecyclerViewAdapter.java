/*
 * Binds a list of room members to rows that show a name, an avatar, an external-user label, a
 * state or role label and an actions button. Each row reads its MemberHeader fields, and the
 * actions popup calls that member's own methods (ban, unban, kick, power-level updates) or asks
 * the hosting MtrxRoomMembersActivity to confirm a promotion to admin. Two flags shape each row:
 * one is set from the first member at construction, the other through setKickAllowed. The view
 * context is cast to MtrxRoomMembersActivity, so the adapter must be shown inside that activity.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.MemberHeader;
import com.galvevik.vera.ui.activities.MtrxRoomMembersActivity;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

public class MtrxMembersRecyclerViewAdapter extends RecyclerView.Adapter<MtrxMembersRecyclerViewAdapter.MembersViewHolder> {

    class MembersViewHolder extends RecyclerView.ViewHolder {
        LinearLayout memberLine;
        ImageView memberAvatar;
        TextView labelWarningExternal;
        TextView memberName;
        TextView memberState;
        Button removeMemberButton;

        MembersViewHolder(View view) {
            super(view);
            memberLine = (LinearLayout) view.findViewById(R.id.member_line);
            memberAvatar = (ImageView) view.findViewById(R.id.member_avatar);
            memberName = (TextView) view.findViewById(R.id.member_name);
            labelWarningExternal = (TextView) view.findViewById(R.id.label_warning_member_ext);
            memberState = (TextView) view.findViewById(R.id.member_state);
            removeMemberButton = (Button) view.findViewById(R.id.remove_member);
        }
    }

    private List<MemberHeader> roomMembersList;
    /**
     * Read only while binding, so a call to setKickAllowed affects rows bound after it.
     */
    private boolean isMyselfHasPowerUser = false;
    private boolean canIMoveOutMemmber = false;

    public MtrxMembersRecyclerViewAdapter(List<MemberHeader> memberHeaders) {
        // Takes a copy of the given list; null gives an empty list.
        this.roomMembersList = (memberHeaders == null) ? new ArrayList<>(0) : new ArrayList<>(memberHeaders);
        // Whether ban and kick may be offered comes from the first entry's canIMoveOut(); an empty
        // list gives false.
        this.canIMoveOutMemmber = (this.roomMembersList.size() > 0) ? this.roomMembersList.get(0).canIMoveOut() : false;
    }

    @Override
    public MembersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mtrx_item_members, parent, false);
        return new MembersViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MembersViewHolder holder, int position) {
        final MemberHeader member = roomMembersList.get(position);
        // This context is cast to MtrxRoomMembersActivity in the click handlers, so it must be
        // that activity.
        final Context mContext = holder.memberName.getContext();
        // A null entry binds nothing and leaves the row's views as they were last set.
        if (member != null) {
            holder.labelWarningExternal.setVisibility((member.isInternalUser) ? View.GONE : View.VISIBLE);
            holder.memberName.setText(member.name);
            if (!TextUtils.isEmpty(member.name)) {
                // The avatar opens the member-actions popup for this member's id only when the
                // name is non-empty.
                holder.memberAvatar.setOnClickListener( v -> {
                    ((MtrxRoomMembersActivity) mContext).getMtrxPopupMemberActions().setPopupMenu(member.id, (MtrxRoomMembersActivity) mContext);
                });
            } else {
                // Holders are reused, so the listener from an earlier binding is dropped here.
                holder.memberAvatar.setOnClickListener(null);
            }
            Ui.setMtrxAvatar(mContext, holder.memberAvatar, member.urlAvatar, member.name);

            // State: 2 = pending, 1 = kicked, 3 = banned; power level: 100 = admin, 50 = moderator
            String stateText = "";
            if (member.state == 2) { stateText = mContext.getResources().getString(R.string.mtrx_member_pending); }
            else if (member.state == 1) { stateText = mContext.getResources().getString(R.string.mtrx_member_kicked); }
            else if (member.state == 3) { stateText = mContext.getResources().getString(R.string.mtrx_member_banned); }
            else {
                // Role labels apply only when the state is not 2, 1 or 3. For example, state 0
                // with power level 100 gives the admin label, and power level 0 leaves the text
                // empty.
                if (member.getMemberPowerLevel() == 100) {
                    stateText = mContext.getResources().getString(R.string.mtrx_user_power_admin);
                }
                if (member.getMemberPowerLevel() == 50) {
                    stateText = mContext.getResources().getString(R.string.mtrx_user_power_moderator);
                }
            }
            holder.memberState.setText(stateText);
            // INVISIBLE keeps the label's space in the row. The button below is hidden unless
            // setKickAllowed(true) was called and the member is not myself, not kicked (matched by
            // the kicked label text) and not at power level 100.
            holder.memberState.setVisibility((TextUtils.isEmpty(stateText)) ? View.INVISIBLE : View.VISIBLE);

            // Remove/Customize button
            holder.removeMemberButton.setVisibility(
                (!this.isMyselfHasPowerUser || member.isMyself || stateText.equals(mContext.getResources().getString(R.string.mtrx_member_kicked)) || member.getMemberPowerLevel() == 100)
                    ? View.INVISIBLE
                    : View.VISIBLE);
            // For myself the button is hidden above, so its background is left unchanged.
            if (!member.isMyself) {
                holder.removeMemberButton.setBackgroundResource(R.drawable.ic_more_vert);
            }
            holder.removeMemberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.in();
                    PopupMenu popupMenu = null;
                    try {
                        // The popup is themed from the application context wrapped in the popup
                        // style, not from the activity.
                        ContextThemeWrapper ctw = new ContextThemeWrapper(App.getAppContext(), R.style.MtrxPopupMenuStyle);
                        popupMenu = new PopupMenu(ctw, holder.removeMemberButton);
                        popupMenu.inflate(R.menu.menu_mtrx_room_detail_users);
                        // For a moderator the moderator item is relabelled to the "normal user"
                        // title, which matches the toggle in the click handler.
                        if (member.getMemberPowerLevel() == 50) {
                            popupMenu.getMenu().findItem(R.id.action_moderator).setTitle(R.string.mtrx_user_normal_menu_item);
                        }
                        // Ban and kick follow the flag taken from the first member at
                        // construction.
                        popupMenu.getMenu().findItem(R.id.action_ban).setVisible(canIMoveOutMemmber);
                        popupMenu.getMenu().findItem(R.id.action_kick).setVisible(canIMoveOutMemmber);
                        // For a banned member only the ban item stays, relabelled as unban. Admin,
                        // moderator and kick are hidden even when the flag allowed kick.
                        if (member.state == 3) {
                            popupMenu.getMenu().findItem(R.id.action_ban).setTitle(R.string.mtrx_user_unban_menu_item);
                            popupMenu.getMenu().findItem(R.id.action_admin).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_moderator).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_kick).setVisible(false);
                        }

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case R.id.action_admin:
                                        // Promotion from below 100 goes through the activity's
                                        // confirmation step. A member already at 100 gets
                                        // updateMemberPowerLevels(id, 100) directly.
                                        if (member.getMemberPowerLevel() < 100) {
                                            ((MtrxRoomMembersActivity) mContext).confirmUpdateUserPowerLevels(member, 100);
                                            return true;
                                        }
                                        member.updateMemberPowerLevels(member.id, 100);
                                        return true;
                                    case R.id.action_moderator:
                                        // Toggle between moderator and normal user
                                        int existingLevel = 50;
                                        // Toggles the level. For example, 50 becomes 0, while 0 or
                                        // 100 becomes 50.
                                        if (member.getMemberPowerLevel() == existingLevel) existingLevel = 0;
                                        member.updateMemberPowerLevels(member.id, existingLevel);
                                        return true;
                                    case R.id.action_ban:
                                        // State 3 marks a banned member, so the same item unbans;
                                        // otherwise it bans.
                                        if (member.state == 3) {
                                            member.unban();
                                        } else {
                                            member.ban();
                                        }
                                        return true;
                                    case R.id.action_kick:
                                        member.kick();
                                        return true;
                                }
                                // Item ids not handled above report the click as unconsumed.
                                return false;
                            }
                        });
                        popupMenu.show();
                    } catch (Exception e) {
                        // Any failure while building or showing the menu is logged as a warning,
                        // and no menu appears.
                        Logger.w("Error : " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return roomMembersList.size();
    }

    /**
     * Sets the power-user flag that decides whether the actions button is visible. Nothing is
     * redrawn here.
     */
    public void setKickAllowed(boolean allowed) {
        this.isMyselfHasPowerUser = allowed;
    }
}
