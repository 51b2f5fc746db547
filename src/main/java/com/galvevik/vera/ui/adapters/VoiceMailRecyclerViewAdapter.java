/*
 * Binds voicemail entries from the inherited list into expandable rows that show caller, called
 * party, date and duration, plus a detail panel with play, seek, call-back, share and delete
 * controls. Which rows are expanded is kept in an adapter-wide set of item ids, so a recycled
 * holder restores the right state on each bind, and one shared flag drops row taps that come
 * within 200 ms of the last accepted one. Pausing, download progress and expansion are announced
 * as EventBus events, while playback, download and marking as read are delegated to the item
 * itself. Deleting removes the local file, asks the server to delete the entry, and on success
 * removes it from the list on the main thread and refetches the log.
 */
package com.galvevik.vera.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.MediaPlayerWrapper;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.core.models.voicemail.VoicemailDetail;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.FileUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.io.File;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class VoiceMailRecyclerViewAdapter extends BaseHistoryRecyclerViewAdapter<VoiceMailRecyclerViewAdapter.ViewHolder, VoicemailDetail> {


    /**
     * Keyed by item id rather than position, so the open state follows the entry when rows are
     * recycled or shifted; adding an id twice has no extra effect.
     */
    private Set<String> mExpandedItems = new HashSet<>();
    /**
     * Shared by every holder, so a tap on any row within 200 ms of the last accepted tap on any
     * row is ignored.
     */
    private boolean blockExpansion = false;

    public VoiceMailRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener listener, VoicemailDetail newData) {
        super(listener, newData);
    }

    /**
     * Replaces the set, so every row renders collapsed on its next bind; rows already on screen
     * keep their current look until they are rebound.
     */
    public void resetExpandedItem() {
        mExpandedItems = new HashSet<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_voicemail_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Cancels any pending Glide load into this recycled image view, so a photo requested for
        // an earlier row cannot land on this one.
        Glide.with(holder.mImage.getContext()).clear(holder.mImage);
        holder.bind(position);
        // Runs after bind, so the base setup sees the item for the current position.
        super.initBaseHolder(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }


    /**
     * mItem is reassigned on every bind, and the listeners set in bind read that field, so they
     * always act on the entry the holder is currently showing.
     */
    public class ViewHolder extends BaseHistoryViewHolder<VoicemailDetail> {


        final TextView mName;
        final TextView mAcd;
        final TextView mPhoneNumber;
        final TextView mDate;
        final ImageView mImage;
        final ImageView mExpandIcon;
        final TextView mDuration;
        final View mDetailsView;
        public final CheckBox mPlayButton;
        final Button mCallButton;
        final Button mDownloadButton;
        final Button mDeleteButton;
        final SeekBar mSeekBar;
        final TextView mCurrentTime;
        final TextView mDurationExpanded;
        final TextView call_button_explanation;

        /**
         * Stops markAsRead from marking the same entry twice within one bind; bind clears it for
         * the new entry.
         */
        boolean markedRead = false;
        /**
         * Set while a share download is pending, so repeated taps do not start a second download;
         * bind does not clear it, so it stays with the holder across recycling.
         */
        boolean downloadInProgress = false;


        public ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.name);
            mAcd = (TextView) view.findViewById(R.id.acd);
            mPhoneNumber = (TextView) view.findViewById(R.id.phone_number);
            mDate = (TextView) view.findViewById(R.id.date);
            mImage = (ImageView) view.findViewById(R.id.profile_image);
            mExpandIcon = (ImageView) view.findViewById(R.id.expand_icon);
            mDuration = (TextView) view.findViewById(R.id.duration);
            mDetailsView = view.findViewById(R.id.details_layout);
            mPlayButton = (CheckBox) view.findViewById(R.id.play_button);
            mCallButton = (Button) view.findViewById(R.id.call_button);
            mDownloadButton = (Button) view.findViewById(R.id.send_to_email_button);
            mDeleteButton = (Button) view.findViewById(R.id.delete_button);
            mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
            mCurrentTime = (TextView) view.findViewById(R.id.currentTime);
            mDurationExpanded = (TextView) view.findViewById(R.id.maxDuration);
            call_button_explanation = (TextView) view.findViewById(R.id.call_button_explanation);
        }


        private void bind(final int position) {
            // Final so the listeners below can use it
            final Context context = mDetailsView.getContext();

            mItem = mValues.get(position);
            markedRead = false;
            String name = mItem.remoteLabel;
            mName.setText(name);

            mAcd.setVisibility(View.GONE);
            // The called-party text is considered only when calledLabel is non-null; an empty
            // label falls back to calledNumber. For example, a label of "" with number "200" shows
            // "(200)", and if both are empty the view stays GONE.
            if (mItem.calledLabel != null) {
                String calledBy = "";
                if (!TextUtils.isEmpty(mItem.calledLabel)) {
                    calledBy = mItem.calledLabel;
                } else if (mItem.calledNumber != null && !TextUtils.isEmpty(mItem.calledNumber)) {
                    calledBy = mItem.calledNumber;
                }

                if (!TextUtils.isEmpty(calledBy)) {
                    calledBy = "(" + calledBy + ")";
                    mAcd.setText(calledBy);
                    mAcd.setVisibility(View.VISIBLE);
                }
            }

            mPhoneNumber.setText(mValues.get(position).remoteNumber);
            // Hidden when the number is empty, is "anonymous" in any letter case, the entry links
            // to a contact, or it equals the shown name. For example, label "0123" with number
            // "0123" hides it. isEmpty accepts null, so the later checks never see a null number.
            mPhoneNumber.setVisibility(
                    TextUtils.isEmpty(mItem.remoteNumber)
                            || mItem.remoteNumber.equalsIgnoreCase("anonymous")
                            || !TextUtils.isEmpty(mItem.restUriContact)
                            || mItem.remoteNumber.equals(mItem.remoteLabel)
                            ? View.GONE
                            : View.VISIBLE
            );

            String date = Date.getDateTimeWithDayShortTime(context, mItem.timestamp);
            mDate.setText(date);

            String duration = Date.getDuration(context, mItem.durationSecond);
            mDuration.setText(duration);
            mDurationExpanded.setText(Date.getDurationOnlyNumbers(mItem.durationSecond));


            if (mItem.remoteUrlPhoto != null) {
                Ui.setImageView(context, mImage, mItem.remoteUrlPhoto);
            } else {
                mImage.setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.profile_placeholder, mImage.getContext().getTheme()));
            }

            // The bar counts milliseconds, so a 45 s message gives a maximum of 45000.
            mSeekBar.setMax(mItem.durationSecond * 1000);

            // Restores the expansion state from the shared set, because the holder may have last
            // shown a different entry.
            if (mExpandedItems.contains(mItem.id)) {
                showDetails(context);
            } else {
                hideDetails(context);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (blockExpansion) return;

                    blockExpansion = true;
                    // The unlock is posted to the looper of the thread running this click handler,
                    // which is the main thread for view clicks.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            blockExpansion = false;
                        }
                    }, 200);
                    // Read before toggling: a visible panel means this tap collapses the row.
                    boolean expanded = mDetailsView.getVisibility() == View.VISIBLE;

                    ChangeBounds transition = new ChangeBounds();
                    transition.setDuration(200);

                    if (expanded) {
                        mExpandedItems.remove(mItem.id);
                        hideDetails(context);

                    } else {
                        mExpandedItems.add(mItem.id);
                        showDetails(context);
                        // Posted only when a row opens. It carries the position captured at bind
                        // time.
                        EventBus.getDefault().post(new ExpandItem(position));

                    }

                    // Animates the bounds change of the list over 200 ms.
                    TransitionManager.beginDelayedTransition((ViewGroup) itemView.getParent(), transition);

                    itemView.setActivated(expanded);
                }
            });

            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CheckBox checkBox = (CheckBox) v;
                    // Without storage permission the request is shown and the box is unchecked
                    // again, so the button does not look as if it is playing. The context is cast
                    // to Activity, so the rows must be inflated from an Activity context.
                    if (!Permission.checkStoragePermission(context)) {
                        Permission.requestStoragePermissions((Activity) context);
                        checkBox.setChecked(false);
                        return;
                    }
                    // The checked state here is the state after the tap: checked starts playback
                    // and marks the entry read, unchecked posts a pause event.
                    if (checkBox.isChecked()) {
                        mItem.play(context);
                        markAsRead();
                    } else {
                        // pause the playback
                        EventBus.getDefault().post(new MediaPlayerWrapper.PauseAudioPlaying());

                    }

                }
            });

            // Call-back is offered only for a non-empty number that is not "anonymous". Otherwise
            // the button becomes INVISIBLE, keeping its space in the layout, while the explanation
            // is removed with GONE.
            if (!TextUtils.isEmpty(mItem.callbackNumber) && !"anonymous".equalsIgnoreCase(mItem.callbackNumber)) {
                mCallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Playback is paused before dialling, so the message does not keep playing
                        // during the call.
                        EventBus.getDefault().post(new MediaPlayerWrapper.PauseAudioPlaying());
                        // make the call.
                        CallLocal callStatusLocal = CallLocal.createOutgoingCall(mItem.callbackNumber, 512, null, false);
                        CallMaker.getInstance().makeCall(callStatusLocal);
                        Ui.blockButtonInputTemporarily(v);  // prevent flooding
                    }
                });

                mCallButton.setVisibility(View.VISIBLE);
                call_button_explanation.setVisibility(View.VISIBLE);
            } else {
                mCallButton.setVisibility(View.INVISIBLE);
                call_button_explanation.setVisibility(View.GONE);
            }

            mDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Permission.checkStoragePermission(context)) {
                        Permission.requestStoragePermissions((Activity) context);
                        return;
                    }

                    // The downloading event is posted before either branch, so each branch that
                    // shares a file also posts the downloaded event to end that state.
                    if (!downloadInProgress) {
                        downloadInProgress = true;
                        EventBus.getDefault().post(new VoicemailDetail.DownloadingVoiceMailMessage());
                        // A copy already on disk is shared at once, without a network request.
                        if (mItem.isFileExists(context, true)) {
                            downloadInProgress = false;
                            EventBus.getDefault().post(new VoicemailDetail.DownloadedVoiceMailMessage());
                            shareIntent(context, mItem.getFile(context, true));
                        } else { // download and share once downloaded
                            FileUtils.FileDownloadedCallBack callBack = new FileUtils.FileDownloadedCallBack() {
                                @Override
                                public void onFileDownloaded(File file) {
                                    // The flag is cleared whatever arrives, so later taps on this
                                    // holder can try again.
                                    downloadInProgress = false;
                                    if (file != null && file.exists()) {
                                        EventBus.getDefault().post(new VoicemailDetail.DownloadedVoiceMailMessage());
                                        shareIntent(context, file);
                                    }
                                }
                            };
                            // Downloads asynchronously. The callback clears the flag and shares
                            // the file only if it arrives and exists.
                            mItem.download(context, true, callBack);
                        }
                    }

                }
            });

            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the OK button pauses playback and deletes; Cancel just closes the
                    // dialog.
                    new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                        .setMessage(context.getString(R.string.voicemail_dialog_delete_message))
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                EventBus.getDefault().post(new MediaPlayerWrapper.PauseAudioPlaying());
                                confirmDeleteVoiceMail(context);
                                dialogInterface.dismiss();
                            }
                        })
                        .create()
                        .show();
                }
            });

            // Restores the position stored on the item, so a row that scrolled away and back keeps
            // its progress.
            mSeekBar.setProgress(mItem.currentTimeMilliseconds);
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A drag while playing stores the new position on the item and calls play
                    // again. A drag while paused only moves the bar and the time label through
                    // changeTime.
                    if (fromUser) {
                        if (mPlayButton.isChecked()) {
                            mItem.currentTimeMilliseconds = progress;
                            mItem.play(context);
                        } else {
                            changeTime(progress);
                        }
                    }
                    // Reaching the end unchecks play and rewinds to zero. setChecked does not
                    // trigger the click listener, so no pause event is posted from here.
                    if(progress >= seekBar.getMax()) {
                        mPlayButton.setChecked(false);
                        changeTime(0);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        public String getId() {
            return mItem.id;
        }

        /**
         * Keeps the bar, the time label and the item's stored position in step. For example, 75500
         * ms becomes 75 s and is formatted by getDurationOnlyNumbers(75); anything under 1000 ms
         * shows "0:00".
         */
        public void changeTime(final int currentTimeMilliseconds) {
            mSeekBar.setProgress(currentTimeMilliseconds);
            String time = "0:00";
            if(currentTimeMilliseconds >= 1000){
                time = Date.getDurationOnlyNumbers(currentTimeMilliseconds / 1000);
            }
            mCurrentTime.setText(time);

            // Update the item with the time
            mItem.currentTimeMilliseconds = currentTimeMilliseconds;

            // needed to change back to zero at the end of playing
            if(mSeekBar.getMax() > 0 && currentTimeMilliseconds >= mSeekBar.getMax()){
                changeTime(0);
            }
        }

        private void markAsRead() {
            // Acts only for an unread entry not yet marked during this bind. It turns the read
            // marker to the base colour and asks the item to mark itself read.
            if (!mItem.getRead() && !markedRead) {
                Context mContext = mReadMarker.getContext();

                mReadMarker.setBackgroundColor(ContextCompat.getColor(mContext, R.color.history_item_base_color));
                mItem.markAsRead(mCurrentTime.getContext());
                markedRead = true;
            }

        }

        /**
         * Collapsed rows show the short duration beside the down arrow; showDetails below reverses
         * all three settings.
         */
        private void hideDetails(final Context context) {
            mDetailsView.setVisibility(View.GONE);
            mDuration.setVisibility(View.VISIBLE);
            mExpandIcon.setImageDrawable(context.getDrawable(R.drawable.down_arrow));
        }

        private void showDetails(final Context context) {
            mDetailsView.setVisibility(View.VISIBLE);
            mDuration.setVisibility(View.GONE);
            mExpandIcon.setImageDrawable(context.getDrawable(R.drawable.up_arrow));
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mName.getText() + "'";
        }


        /**
         * On API 22 and later the file is exposed through a FileProvider content URI, and on
         * earlier versions as a file URI. The read-grant flag lets the chosen app open it, and the
         * chooser is given an empty title.
         */
        private void shareIntent(Context context, File file) {
            Uri uri;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                uri = FileProvider.getUriForFile(context, "uk.co.genesistelecom.luminaapp.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            Intent shareInt = new Intent(Intent.ACTION_SEND);
            shareInt.setType("audio/mp3");
            shareInt.putExtra(Intent.EXTRA_STREAM, uri);
            shareInt.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareInt, ""));
        }

        /**
         * The local file is deleted first, whatever the server later answers. The request path is
         * built from the item's restUri.
         */
        private void confirmDeleteVoiceMail(final Context context) {

            // remove from file system
            FileUtils.deleteFileInternal(context, mItem.filename);

            // send to server to delete item
            String url = "/restletrouter/" + mItem.restUri;
            // Captured because the holder may be rebound to another entry before the response
            // arrives.
            final VoicemailDetail deletedItem = mItem;
            RestClient.getInstance().executeDelete(context, url, null, new RestCallback() {
                @Override
                public void onSuccess(Reader reader) {
                    Logger.d("delete success!");
                    // On success, the first entry equal to this item is dropped on the main
                    // thread, where the adapter may be notified, then the log is refetched.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < mValues.size(); i++) {
                                // Removes only the first entry equal to the deleted one. The log
                                // is refetched only when a match is found.
                                if (mValues.get(i).equals(deletedItem)) {
                                    mValues.remove(i);
                                    VoiceMailRecyclerViewAdapter.this.notifyItemRemoved(i);
                                    Log.fetch(context, false);
                                    break;
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    Logger.d("delete failed!");
                    // On failure the log is still refetched, so the list matches the server again.
                    Log.fetch(context, false);
                }
            });

        }
    }

    /**
     * Event carrying the bind-time position of the row that was just expanded.
     */
    public static class ExpandItem {
        public int position;
        ExpandItem(int position) {
            this.position = position;
        }
    }

}
