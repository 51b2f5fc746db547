/*
 * Lists the parties of a conference call with photo, name and number. When the app capability
 * allows it, each party other than the user gets an options button that disconnects that party.
 * The party array is copied once in the constructor and the capability is read there too, so the
 * list and the option stay fixed for the adapter's lifetime.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Arrays;

public class ConferenceMembersRecyclerViewAdapter extends RecyclerView.Adapter<ConferenceMembersRecyclerViewAdapter.ConferenceMembersHolder> {

    public class ConferenceMembersHolder extends RecyclerView.ViewHolder {
        CircleImageView conferenceMemberImage;
        TextView conferenceMemberName;
        TextView conferenceMemberNumber;
        TextView conferenceMemberStatus;
        View conferenceMemberOptionsLayout;
        Button conferenceMemberOptionsButton;

        ConferenceMembersHolder(View rootView) {
            super(rootView);
            conferenceMemberImage = rootView.findViewById(R.id.conference_member_image);
            conferenceMemberName = rootView.findViewById(R.id.conference_member_name);
            conferenceMemberNumber = rootView.findViewById(R.id.conference_member_number);
            conferenceMemberStatus = rootView.findViewById(R.id.conference_member_status);
            conferenceMemberOptionsLayout = rootView.findViewById(R.id.conference_member_options_layout);
            conferenceMemberOptionsButton = rootView.findViewById(R.id.conference_member_options_button);
        }
    }
    /**
     * Copied at construction; a null argument becomes an empty array, so getItemCount returns 0.
     */
    private Call.Party[] parties;
    /**
     * Taken from isCallPartiesNotificationSupported and read once, in the constructor.
     */
    boolean isRemovePartySupported = false;

    public ConferenceMembersRecyclerViewAdapter(Context context, Call.Party[] parties) {
        this.parties = (parties != null) ? Arrays.copyOf(parties, parties.length) : new Call.Party[0];
        ApplicationCapabilities applicationCapabilities = new ApplicationCapabilities(context);
        isRemovePartySupported = applicationCapabilities.isCallPartiesNotificationSupported();
    }

    @Override
    public ConferenceMembersHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_conference_members_item, parent, false);
        return new ConferenceMembersHolder(view);
    }

    @Override
    public void onBindViewHolder(ConferenceMembersHolder holder, int position) {
        final Call.Party party = parties[position];
        holder.conferenceMemberName.setText(party.label);

        holder.conferenceMemberNumber.setText(party.number);

        // Loads the party's photo when a URL exists, otherwise the placeholder drawable, so a
        // recycled row never keeps another party's image.
        if (party.urlPhoto != null)
            Ui.setImageView(holder.itemView.getContext(), holder.conferenceMemberImage, party.urlPhoto);
        else
            holder.conferenceMemberImage.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.profile_placeholder, holder.conferenceMemberImage.getContext().getTheme()));

        // The user's own party never gets the option. A tap passes the party's restUri to
        // PhoneControls.disconnectParty, and in every other case the options layout is hidden.
        if (isRemovePartySupported && !party.isMyself) {
            holder.conferenceMemberOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("drop conference party " + party.partyId);
                    PhoneControls.getInstance().disconnectParty(party.restUri);
                }
            });
            holder.conferenceMemberOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            holder.conferenceMemberOptionsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return parties.length;
    }

}
