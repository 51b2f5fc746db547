package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.TextMessage;
import com.galvevik.vera.ui.activities.IstraChatDetailActivity;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

/**
 * Lists message threads. A thread with one remote shows that remote's name and photo. A thread
 * with several remotes shows a group icon and a receiver list.
 */
public class TextMessageRecyclerViewAdapter extends BaseHistoryRecyclerViewAdapter<TextMessageRecyclerViewAdapter.ViewHolder, TextMessage> {

    public TextMessageRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener scrollListener, TextMessage item) {
        super(scrollListener, item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_textmessage_list_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Counts above 9 show as "9+" (e.g. 12 gives "9+"). Zero or negative counts hide the circle.
     */
    private void setNotificationNumber(View notificationCircle, int number) {
        if (number > 0) {
            notificationCircle.setVisibility(View.VISIBLE);
            TextView textView = notificationCircle.findViewById(R.id.notification_number);
            if (number > 9) {
                textView.setText("9+");
            } else {
                textView.setText(String.valueOf(number));
            }
        } else {
            notificationCircle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // bind runs first so mItem belongs to this position before initBaseHolder.
        holder.bind(position);
        initBaseHolder(holder);
    }

    public class ViewHolder extends BaseHistoryViewHolder<TextMessage> {
        final TextView mName;
        final TextView mDate;
        final TextView mMessage;
        final TextView mReceivers;
        final ImageView mImage;
        final View mItemLayout;
        final View mNotificationCircle;


        /**
         * Read at click time. Each bind with remotes overwrites it, so a recycled holder never
         * keeps another thread's numbers.
         */
        private String smsNumbers = "";

        public ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.name);
            mMessage = (TextView) view.findViewById(R.id.message);
            mDate = (TextView) view.findViewById(R.id.date);
            mImage = (ImageView) view.findViewById(R.id.profile_image);
            mItemLayout = view.findViewById(R.id.item_layout);
            mReceivers = (TextView) view.findViewById(R.id.multi_message_receivers);
            mNotificationCircle = view.findViewById(R.id.notification_circle);
        }

        private void bind(int position)
        {
            mItem = mValues.get(position);

            final Context context = mName.getContext();

            // Holders are recycled, so fields from the previous thread are cleared first.
            mName.setText("");
            mReceivers.setText("");
            mReceivers.setVisibility(View.GONE);
            // With no remotes, bind returns before the message text, the receivers and the click
            // listener are set.
            if ( (mItem.remotes == null) || (mItem.remotes.length == 0) ) {
                mImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_placeholder, mImage.getContext().getTheme()));
                setNotificationNumber(mNotificationCircle, 0); // hide if no remotes
                mDate.setText("");
                return;
            }

            setNotificationNumber(mNotificationCircle, mItem.unreadMessageCount);
            mMessage.setText(mValues.get(position).messageContent);
            // With one remote, smsNumbers takes that remote's number as is, even when it is null
            // or empty.
            if(mItem.remotes.length == 1) {
                // SMS
                smsNumbers = mItem.remotes[0].smsNumber;

                // The label is preferred, then the number. If both are empty, the name stays blank
                // from the reset above.
                String name = null;
                if ( (mItem.remotes[0].remoteLabel != null) && (mItem.remotes[0].remoteLabel.length() > 0) )
                    name = mItem.remotes[0].remoteLabel;
                else if ( (mItem.remotes[0].smsNumber != null) && (mItem.remotes[0].smsNumber.length() > 0) )
                    name = mItem.remotes[0].smsNumber;

                if (name != null) {
                    mName.setText(name);
                    mName.setVisibility(View.VISIBLE);
                }

                if ( (mItem.remotes[0].remoteUrlPhoto != null) && (! mItem.remotes[0].remoteUrlPhoto.isEmpty()) )
                    Ui.setImageView(context, mImage, mItem.remotes[0].remoteUrlPhoto);
                else
                    mImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_placeholder, mImage.getContext().getTheme()));
            }

            if(mItem.remotes.length > 1) {
                // multirecipient
                mImage.setImageDrawable(context.getResources().getDrawable(R.drawable.group_icon, context.getTheme()));
                // The receiver list starts with this prefix string, and each non-empty name is
                // appended after it.
                String nameReceivers = context.getResources().getString(R.string.multi_target_message_receivers);
                int prefixLength = nameReceivers.length();
                String separator = context.getResources().getString(R.string.comma_separation);
                // Non-empty numbers are joined with ';'. For example, "111", "" and "333" give
                // "111;333".
                smsNumbers = "";

                for (int i = 0; i < mItem.remotes.length; i++) {
                    TextMessage.Remote remote = mItem.remotes[i];
                    boolean isLast = (i == mItem.remotes.length - 1);

                    // sms
                    if ((remote.smsNumber != null) && (remote.smsNumber.length() > 0)) {
                        smsNumbers += remote.smsNumber;
                        if (! isLast)
                            smsNumbers += ";";
                    }

                    // name
                    String name = null;

                    if ( (remote.remoteLabel != null) && (remote.remoteLabel.length() > 0) )
                        name = remote.remoteLabel;
                    else if ( (remote.smsNumber != null) && (remote.smsNumber.length() > 0) )
                        name = remote.smsNumber;

                    if (name != null) {
                        if (nameReceivers.length() > prefixLength)
                            nameReceivers += separator;
                        nameReceivers += name;
                    }

                }
                mReceivers.setText(nameReceivers);
                mReceivers.setVisibility(View.VISIBLE);
            }

            String date = Date.getDateTimeWithDayShortTime(context, mItem.creationTimeStamp);
            mDate.setText(date);

            mItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isSms is computed on each tap from the holder's current mItem.
                    boolean isSms = IstraChatDetailActivity.isSmsMessage(mItem.remotes);
                    NavigateTo.messagesActivity(context, mItem.threadID, isSms, smsNumbers);
                }
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mMessage.getText() + "'";
        }
    }
}
