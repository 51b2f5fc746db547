/*
 * Lists contacts that can be invited to a chat room or picked for a new direct chat, and
 * highlights the search words in each name and in a multi-line summary of matched fields. Binding
 * asks the owning fragment for the mode (direct-chat creation or room invite) and for which
 * contacts are already selected. Checkbox changes and direct-chat clicks are reported back to the
 * fragment. The room is looked up once by ID at construction. searchText is only read during
 * binding, so rows must be rebound after setSearchText to show new highlights. Highlighting is
 * case-insensitive and marks only the first occurrence of each search word.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.ui.fragments.MtrxInviteMemberFragment;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MtrxInviteMembersRecyclerViewAdapter extends RecyclerView.Adapter<MtrxInviteMembersRecyclerViewAdapter.InviteMembersViewHolder>
{

    // -- Class to handle matching text things -- //
    public class MatchingText
    {

        // -- Data members -- //
        String matchingLabel;
        /**
         * Paired with matchingLabel to form one "Label: value" line of the summary.
         */
        String matchingText;


        // -- Constructor -- //
        MatchingText(String label, String text)
        {
            matchingLabel = label;
            matchingText = text;
        }


        // -- Custom functions -- //
        String getFullText()
        {
            // The length of this string drives the offsets in getMatchingResultText. A label of 7
            // characters plus "Engineer" plus the newline gives 16.
            return matchingLabel + matchingText + "\n";
        }

        int getMatchingLabelLength()
        {
            // A null label counts as length 0.
            return (null == matchingLabel ? 0 : matchingLabel.length());
        }

        String getMatchingText()
        {
            return matchingText;
        }

    }


    // -- View holder class -- //
    class InviteMembersViewHolder extends RecyclerView.ViewHolder
    {
        // Data members
        LinearLayout memberLine;
        TextView userName;
        TextView matchingsResult;
        CheckBox buttonInvite;
        CircleImageView userAvatar;
        /**
         * Shown instead of the invite checkbox when the fragment is creating a direct chat.
         */
        Button buttonDirectChat;


        // Constructor
        InviteMembersViewHolder(View itemView)
        {
            super(itemView);

            memberLine = itemView.findViewById(R.id.member_line);
            userName = itemView.findViewById(R.id.member_name);
            matchingsResult = itemView.findViewById(R.id.matchings_result);
            buttonInvite = itemView.findViewById(R.id.button_invite_member);
            userAvatar = itemView.findViewById(R.id.member_avatar);
            buttonDirectChat = itemView.findViewById(R.id.button_direct_chat);
        }

    }


    // -- Data members -- //
    private List<Contact> contactList;
    private MtrxInviteMemberFragment fragment;
    private MtrxRoom room;
    private String searchText;


    // -- Constructors -- //
    public MtrxInviteMembersRecyclerViewAdapter(List<Contact> list, String roomID, MtrxInviteMemberFragment frg)
    {
        // Copies the list, so later changes to the caller's list do not affect the rows. Null
        // becomes an empty list.
        contactList = (null != list ? new ArrayList<>(list) : new ArrayList<>(0));
        fragment = frg;
        // The room may be null. Rows are then skipped in onBindViewHolder unless the fragment is
        // creating a direct chat.
        room = MtrxRooms.getRoom(roomID);
    }


    // -- Custom functions -- //
    public void setSearchText(String text)
    {
        // Takes effect only on rows bound after this call.
        searchText = text;
    }


    // -- Override/implement superclass/interface functions -- //
    @NonNull
    @Override
    public InviteMembersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_invite_members, parent, false);
        return new InviteMembersViewHolder(v);
    }


    @Override
    public void onBindViewHolder(@NonNull InviteMembersViewHolder holder, int position)
    {
        Contact contact = contactList.get(position);
        Context context = holder.userName.getContext();

        // Returns before any view is set, so a recycled row keeps its earlier content.
        if (null == contact)
        {
            Logger.w("Contact is null. This is unexpected");
            return;
        }

        // Outside direct-chat mode, invite eligibility depends on the room, so rows cannot be
        // bound without one.
        if (null == room && !fragment.isCreateDirectChat())
        {
            Logger.w("Room is null. This is unexpected");
            return;
        }

        // The name is highlighted only for contacts that carry matchings, meaning they came from a
        // search.
        holder.userName.setText((null == contact.matchings ? contact.displayName : getMatchingNameText(context, searchText,  contact.displayName)));

        // Set the matching result
        if (null != contact.matchings)
        {
            // The matched-field summary is shown only when matchings exist and is hidden
            // otherwise, so recycled rows do not keep an old summary.
            holder.matchingsResult.setText(getMatchingResultText(context, contact.matchings, searchText));
            holder.matchingsResult.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.matchingsResult.setVisibility(View.GONE);
        }

        // Determine user status for inviting/adding user as follow
        Contact.Matrix matrix = (null == contact.externalServices ? null : contact.externalServices.Matrix);
        boolean allowInvite = false;
        if (null != matrix && null != matrix.userID)
        {
            // An encrypted room needs secureAllowed and the user not already a member. A plain
            // room needs a non-null userType and the user not already a member. For example, an
            // encrypted room with secureAllowed true but the user already a member gives false.
            boolean canInvite = (null != room && (room.isEncrytped ? (matrix.secureAllowed && !room.isInMemberList(matrix.userID)) : (null != matrix.userType && !room.isInMemberList(matrix.userID))));
            // In direct-chat mode, any contact with a Matrix user ID is allowed, and every such
            // bind asks the fragment to hide its multi-invite button.
            if (fragment.isCreateDirectChat())
            {
                allowInvite = true;
                fragment.hideMultiInviteButton();
            }
            else
            {
                allowInvite = canInvite;
            }
        }

        // Set the invite button as "add as room member" or "Direct chat" in case of createDirectChat
        holder.buttonDirectChat.setVisibility((fragment.isCreateDirectChat() ? View.VISIBLE : View.GONE));
        // The listener is attached even when the button is hidden, so it always points at this
        // row's contact.
        holder.buttonDirectChat.setOnClickListener(view -> fragment.createDirectChatRoom(contact));
        holder.buttonInvite.setVisibility((fragment.isCreateDirectChat() ? View.GONE : View.VISIBLE));
        // Button is visible, set the invite button state and click listener
        holder.buttonInvite.setOnCheckedChangeListener(null);
        // The checked state comes from the fragment's selection rather than the view, so recycling
        // never carries a checkmark over to another contact.
        holder.buttonInvite.setChecked(fragment.isContactInvited(contact));
        holder.buttonInvite.setEnabled(allowInvite);
        // Disabled rows keep a null listener, so they never report changes.
        if (allowInvite)
        {
            holder.buttonInvite.setOnCheckedChangeListener((b, checked) -> fragment.updateListInvite(contact, checked));
        }

        // Clear any previous avatar request
        Glide.with(holder.userAvatar.getContext()).clear(holder.userAvatar);
        // A contact without publicInfo gets no new avatar set here.
        if (null != contact.publicInfo)
        {
            if (null != contact.publicInfo.urlPhoto)
            {
                // Get the user avatar if any
                Ui.setImageView(context, holder.userAvatar, contact.publicInfo.urlPhoto);
            }
            else
            {
                // Set default image
                holder.userAvatar.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_placeholder, holder.userAvatar.getContext().getTheme()));
            }
        }

        // Contact/CallerId click listener
        holder.userAvatar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens contact details only when the contact has a REST URI, passed under the key
                // "CONTACT_URI".
                if (null != contact.restUri)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("CONTACT_URI", contact.restUri);
                    NavigateTo.contactDetailsActivity(view.getContext(), bundle);
                }
            }
        });

    }


    @Override
    public int getItemCount()
    {
        return contactList.size();
    }

    /**
     * The search text is split on single spaces. For each word, the first case-insensitive
     * occurrence in the name receives both a background and a foreground span. For example, name
     * "Anna Berg" with search "ber an" highlights 5 to 8 and 0 to 2.
     */
    private Spannable getMatchingNameText(Context context, String srcText, String matchingName)
    {
        Spannable spannableResult = new SpannableString(matchingName);

        // An empty or null search returns the name with no spans.
        if(TextUtils.isEmpty(srcText))
        {
            return spannableResult;
        }

        // Define the highlight colors
        int highlight_background = ContextCompat.getColor(context, R.color.highlight_background);
        int highlight_foreground = ContextCompat.getColor(context, R.color.highlight_foreground);

        String[] words = srcText.split(" ");
        for (String word :words)
        {
            int start = matchingName.toLowerCase().indexOf(word.toLowerCase());
            if (start > -1)
            {
                int end = start + word.length();

                // Highlight foundation
                BackgroundColorSpan bcs = new BackgroundColorSpan(highlight_background);
                spannableResult.setSpan(bcs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ForegroundColorSpan fcs = new ForegroundColorSpan(highlight_foreground);
                spannableResult.setSpan(fcs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannableResult;
    }

    /**
     * Builds one "Label: value" line per non-null matched field, in the fixed order below, then
     * highlights each search word's first case-insensitive occurrence inside each value.
     */
    private Spannable getMatchingResultText(Context context, Contact.Matchings matching, String srcText)
    {
        // With no search text the summary is empty, even when matchings exist.
        if (TextUtils.isEmpty(srcText))
        {
            return new SpannableString("");
        }

        // Define the highlight colors
        int highlight_background = ContextCompat.getColor(context, R.color.highlight_background);
        int highlight_foreground = ContextCompat.getColor(context, R.color.highlight_foreground);

        String[] srcWords = srcText.split(" ");

        List<MatchingText> matchingTextList = new ArrayList<>();
        if (null != matching.firstName)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_firstName), matching.firstName));
        }

        if (null != matching.lastName)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_lastName), matching.lastName));
        }

        if (null != matching.nickName)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_nickName), matching.nickName));
        }

        if (null != matching.title)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_title), matching.title));
        }

        if (null != matching.label)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_label), matching.label));
        }

        if (null != matching.addressNumber)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_addressNumber), matching.addressNumber));
        }

        if (null != matching.ivrName)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_ivrName), matching.ivrName));
        }

        if (null != matching.location)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_location), matching.location));
        }

        if (null != matching.company)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_company), matching.company));
        }

        if (null != matching.department)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_department), matching.department));
        }

        if (null != matching.emails)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_emails), matching.emails));
        }

        if (null != matching.workNumbers)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_workNumbers), matching.workNumbers));
        }

        if (null != matching.homeNumbers)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_homeNumbers), matching.homeNumbers));
        }

        if (null != matching.mobileNumbers)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_mobileNumbers), matching.mobileNumbers));
        }

        if (null != matching.websites)
        {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_websites), matching.websites));
        }

        // Tag names are joined with ", ", so ["a","b"] becomes "a, b". Unlike the arrays below, an
        // empty tag array still adds a line with an empty value.
        if (null != matching.tagNames)
        {
            String label = formatMatchingLabel(context, R.string.search_matching_tagNames);

            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < matching.tagNames.length; i++)
            {
                builder.append(matching.tagNames[i]);
                if (i < (matching.tagNames.length - 1))
                {
                    builder.append(", ");
                }
            }

            String text = builder.toString();
            matchingTextList.add(new MatchingText(label, text));
        }

        // Duties are skipped when empty and otherwise joined with ", ".
        if (null != matching.duties && matching.duties.length > 0)
        {
            String label = formatMatchingLabel(context, R.string.search_matching_duties);

            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < matching.duties.length; i++)
            {
                builder.append(matching.duties[i]);
                if (i < (matching.duties.length - 1))
                {
                    builder.append(", ");
                }
            }

            String text = builder.toString();
            matchingTextList.add(new MatchingText(label, text));
        }

        if (null != matching.pstnNumbers && matching.pstnNumbers.length > 0)
        {
            String label = formatMatchingLabel(context, R.string.search_matching_pstnNumbers);

            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < matching.pstnNumbers.length; i++)
            {
                // Spaces are removed from each number, so "+47 22 33" becomes "+472233".
                // Highlighting then searches this stripped text.
                builder.append(matching.pstnNumbers[i].replace(" ", ""));
                if (i < (matching.pstnNumbers.length - 1))
                {
                    builder.append(", ");
                }
            }

            String text = builder.toString();
            matchingTextList.add(new MatchingText(label, text));
        }

        if (null != matching.plmnNumbers && matching.plmnNumbers.length > 0)
        {
            String label = formatMatchingLabel(context, R.string.search_matching_plmnNumbers);

            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < matching.plmnNumbers.length; i++)
            {
                builder.append(matching.plmnNumbers[i].replace(" ", ""));
                if (i < (matching.plmnNumbers.length - 1))
                {
                    builder.append(", ");
                }
            }

            String text = builder.toString();
            matchingTextList.add(new MatchingText(label, text));
        }

        // The text for spans is assembled from exactly the same strings measured in the loop
        // below, so the computed offsets line up.
        StringBuilder builder = new StringBuilder();
        for(MatchingText matchingText : matchingTextList)
        {
            builder.append(matchingText.getFullText());
        }

        // Apply highlight on matching results
        Spannable spannableResult = new SpannableString(builder.toString());
        // Holds where the current entry starts within the full text: the total length of all
        // earlier entries.
        int globalLengthSum = 0;

        for(MatchingText matchingText : matchingTextList)
        {
            int labelLength = matchingText.getMatchingLabelLength();

            for(String word : srcWords)
            {
                int start = matchingText.getMatchingText().toLowerCase().indexOf(word.toLowerCase());
                if (start > -1)
                {
                    // The match index in the value is shifted by the label length and by the
                    // earlier entries. For example, "gin" at index 2 of "Engineer", with a
                    // 7-character label and 16 characters before it, spans 25 to 28.
                    int matching_start = start + labelLength + globalLengthSum;
                    int end = matching_start + word.length();

                    // Highlight foundation
                    BackgroundColorSpan bcs = new BackgroundColorSpan(highlight_background);
                    spannableResult.setSpan(bcs, matching_start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ForegroundColorSpan fcs = new ForegroundColorSpan(highlight_foreground);
                    spannableResult.setSpan(fcs, matching_start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // Advances by the entry's full length, newline included, so the next entry's offsets
            // start right after it.
            globalLengthSum += matchingText.getFullText().length();
        }

        return spannableResult;
    }

    private String formatMatchingLabel(Context context, int labelID)
    {
        // The appended ": " counts toward the label length used for offsets.
        return context.getResources().getString(labelID) + ": ";
    }


}
