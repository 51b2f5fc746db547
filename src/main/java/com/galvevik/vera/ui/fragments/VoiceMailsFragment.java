/*
 * Shows a paged list of voicemails in a RecyclerView and plays them. Scrolling asks for windows of
 * 50 items, and the results come back as Voicemails events that fill the adapter, all handled on
 * the main thread. A PlayMessage event starts playback, turns off the speakerphone and checks only
 * the matching visible play button; player change events move that row's time. Each start, pause,
 * completion, resume with nothing playing, or destroy posts a call-control event that turns the
 * proximity sensor on or off. onCreateView must run before any handler, since all of them read
 * mManager and mRecyclerView.
 */
package com.galvevik.vera.ui.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.MediaPlayerWrapper;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.voicemail.VoicemailDetail;
import com.galvevik.vera.core.models.voicemail.Voicemails;
import com.galvevik.vera.ui.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.ui.adapters.VoiceMailRecyclerViewAdapter;
import com.galvevik.vera.ui.views.VariableScrollSpeedLinearLayoutManager;
import com.galvevik.vera.utils.CallControlUIHelper;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.notifications.NotificationShower;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoiceMailsFragment extends EventBusSubscriberFragment {

    /**
     * Size of every fetched window: the page size given to the scroll listener and the width of
     * the saved range.
     */
    final static int LOG_RESULT_NR_OF_VALUES = 50;

    VoiceMailRecyclerViewAdapter mAdapter;
    RecyclerView mRecyclerView;
    VariableScrollSpeedLinearLayoutManager mManager;
    MediaPlayerWrapper mPlayer;

    /**
     * Saved window [start, end) that the sticky Log handler refetches; it begins as the first 50
     * items.
     */
    int mSavedRangeStart = 0;
    int mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;

    public VoiceMailsFragment() {
    }

    public static VoiceMailsFragment newInstance() {
        return new VoiceMailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the player exists before onStart subscribes it and before onDestroy
        // unsubscribes it.
        mPlayer = new MediaPlayerWrapper();
    }

    /**
     * When nothing is playing, unchecks the play buttons of the visible items
     * and turns off the proximity sensor.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!mPlayer.isPlaying()) {
            int firstIndex = mManager.findFirstVisibleItemPosition();
            int lastIndex = mManager.findLastVisibleItemPosition();
            Logger.d("visible " + firstIndex+" /"+lastIndex);
            // The check against -1 skips the loop when nothing is laid out, because both find
            // calls then return NO_POSITION.
            while(firstIndex > -1 && firstIndex <= lastIndex){
                VoiceMailRecyclerViewAdapter.ViewHolder holder = (VoiceMailRecyclerViewAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(firstIndex);
                if(holder!=null) {
                    holder.mPlayButton.setChecked(false);
                }
                firstIndex++;
            }

            activateProxymitySensor(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.in();
        // Subscribed on every start and unsubscribed in cleanStopMediaPlayer, which onDestroy
        // calls.
        mPlayer.subscribe();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.in();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.in();
        // Ends the player subscription and turns the sensor off when the fragment goes away.
        cleanStopMediaPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.in();
    }

    /**
     * Unsubscribes the media player and turns off the proximity sensor.
     */
    public void cleanStopMediaPlayer() {
        Logger.in();
        if (mPlayer != null)
            mPlayer.unSubscribe();
        activateProxymitySensor(false);
    }


    /**
     * Centres a 50-item window on the middle visible row, clamped at 0. For example, rows 30..40
     * give middle 35 and window 10..60, while rows 5..9 give middle 7, start max(-18, 0) = 0 and
     * window 0..50.
     */
    private void setSavedRange() {
        int startVisible = mManager.findFirstVisibleItemPosition();
        int endVisible = mManager.findLastVisibleItemPosition();
        int middleIndex = startVisible + (endVisible - startVisible) / 2;

        mSavedRangeStart = Math.max(middleIndex - LOG_RESULT_NR_OF_VALUES / 2, 0);
        mSavedRangeEnd = mSavedRangeStart + LOG_RESULT_NR_OF_VALUES;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voicemail_list, container, false);
        final Context context = view.getContext();
        mRecyclerView = (RecyclerView) view;
        mManager = new VariableScrollSpeedLinearLayoutManager(context, 5f);
        mRecyclerView.setLayoutManager(mManager);

        // The subclass turns each range the listener asks for into a fetch; the extra arguments
        // are passed as they stand.
        UpdatingRangeRecyclerViewScrollListener rangeRecyclerViewScrollListener = new UpdatingRangeRecyclerViewScrollListener(
                mManager,
                LOG_RESULT_NR_OF_VALUES,
                0,
                16,//startheight
                0,//endHeight,
                false
        ) {
            @Override
            public void onLoadRange(Range range) {
                // Saves the window around the current view before fetching, so a later Log event
                // refetches where the user is. The fetch asks for endIndex - startIndex items from
                // startIndex, and the result arrives in onMessageEvent(Voicemails).
                setSavedRange();
                Voicemails.fetch(getContext(), range.endIndex - range.startIndex, range.startIndex);
            }
        };

        VoiceMailRecyclerViewAdapter adapter = new VoiceMailRecyclerViewAdapter(rangeRecyclerViewScrollListener, new VoicemailDetail());
        mAdapter = adapter;
        mRecyclerView.setAdapter(adapter);
        // The same listener is given to the adapter and attached for scrolling, so both share its
        // range state.
        mRecyclerView.addOnScrollListener(rangeRecyclerViewScrollListener);
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Voicemails voicemails) {
        // A failed fetch is ignored and the shown content stays as it was.
        if (!voicemails.failedFetch) {
            // An empty result clears the list and the expanded item, then redraws every row.
            if (voicemails.count == 0) {
                mAdapter.setContent(new ArrayList<>(0));
                mAdapter.resetExpandedItem();
                mAdapter.notifyDataSetChanged();
                return;
            }
            if (voicemails.offset == 0) {
                mAdapter.setContent(new ArrayList<>(0)); // a fetch from the start replaces the content
            }
            // Hands the page to the adapter along with the count and offset, so the items are
            // placed at their position in the list.
            mAdapter.addContentToRange(new ArrayList<>(Arrays.asList(voicemails.items)), voicemails.count,
                    voicemails.offset);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MediaPlayerWrapper.ChangingEvent event) {
        // Only visible rows are checked; the row whose id matches the event gets the new playback
        // position.
        int firstIndex = mManager.findFirstVisibleItemPosition();
        int lastIndex = mManager.findLastVisibleItemPosition();
        while(firstIndex <= lastIndex){
            VoiceMailRecyclerViewAdapter.ViewHolder holder = (VoiceMailRecyclerViewAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(firstIndex);
            if(holder!=null && holder.getId().equals(event.getId())) {
                holder.changeTime(event.getPosition());
            }
            firstIndex++;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayVoiceMail(VoicemailDetail.PlayMessage message) {
        Logger.d("RCV onPlayVoicemail message can be read. / Play and activate sensor");
        // Without a context the speaker step is skipped and playback still starts.
        if (getContext() != null) {
            AudioManager mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (mAudioManager != null && mAudioManager.isSpeakerphoneOn()) {// disable loudspeaker mode
                mAudioManager.setSpeakerphoneOn(false);
            }
        }
        mPlayer.playVoiceMail(message, true);
        // The sensor is turned on together with playback and turned off again on pause, completion
        // or cleanup.
        activateProxymitySensor(true);

        //check only the play button of the item being played
        int firstIndex = mManager.findFirstVisibleItemPosition();
        int lastIndex = mManager.findLastVisibleItemPosition();
        // Every other visible row is unchecked, so at most one play button stays checked among
        // visible rows.
        while(firstIndex <= lastIndex){
            VoiceMailRecyclerViewAdapter.ViewHolder holder = (VoiceMailRecyclerViewAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(firstIndex);
            if(holder!=null) {
                holder.mPlayButton.setChecked(holder.getId().equals(message.id));
            }
            firstIndex++;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPauseVoicemail(MediaPlayerWrapper.PauseAudioPlaying pause) {
        Logger.d("RCV Pause voicemail playing. stop proximitySensor.");
        activateProxymitySensor(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFullyReadVoicemail(MediaPlayerWrapper.CompleteAudioPlaying pause) {
        Logger.d("RCV voicemail fully read. stop proximitySensor.");
        activateProxymitySensor(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemExpanded(VoiceMailRecyclerViewAdapter.ExpandItem item) {
        // Copied into a final local so the transition listener can read it after this handler
        // returns.
        final int pos = item.position;
        final ChangeBounds transition = new ChangeBounds();
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // Scrolls only when the expanded row sits at or below the last visible row, so its
                // grown content comes into view; rows above are left alone.
                if(pos >= mManager.findLastVisibleItemPosition()) {
                    mManager.smoothScrollToPosition(mRecyclerView, null, pos);
                }
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });
        // The ChangeBounds transition animates the layout change that the adapter makes for the
        // expanded row.
        TransitionManager.beginDelayedTransition(mRecyclerView, transition);
    }

    /**
     * Being sticky, this also runs on registration with the last posted Log, refetching the saved
     * window. With defaults that is 50 items from offset 0.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Log log) {
        Voicemails.fetch(getContext(), mSavedRangeEnd - mSavedRangeStart, mSavedRangeStart);
    }

    /**
     * Initializes the helper, then posts an event carrying the flag on the default EventBus;
     * whatever receives it changes the sensor.
     */
    public void activateProxymitySensor(boolean activate){
        Logger.d("set proximitySensor " + activate);

        CallControlUIHelper.initialize();

        CallControlUIHelper.EventCallControlUI body =
                new CallControlUIHelper.EventCallControlUI("esbvoicemail", activate);
        EventBus.getDefault().post(body);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible, it removes the notification with this fixed id.
        if(isVisibleToUser){
            NotificationShower.removeNotification(App.getAppContext(), 988);
        }
    }
}
