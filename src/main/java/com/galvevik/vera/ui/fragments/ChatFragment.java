/*
 * Shows one chat thread in a reversed RecyclerView with the newest messages at the bottom, paging
 * in older ones 40 at a time as the user scrolls up. init starts the first fetch. Each result
 * arrives as a sticky ChatMessages event, which replaces the content when the thread's total
 * changed or else appends a page, and is then removed from the bus. Loaded messages, remotes,
 * offset and total are written as JSON into the saved-instance bundle and reloaded in
 * onCreateView. A global layout listener watches for the soft keyboard so the list position
 * survives it opening and closing.
 */
package com.galvevik.vera.ui.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ChatMessage;
import com.galvevik.vera.core.models.ChatMessages;
import com.galvevik.vera.core.models.TextMessage;
import com.galvevik.vera.ui.adapters.ChatRecyclerViewAdapter;
import com.galvevik.vera.ui.adapters.EndlessRecyclerViewScrollListener;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatFragment extends EventBusSubscriberFragment {

    /**
     * Layout manager state saved when the keyboard opens or the bundle is written;
     * restoreListPosition applies it once and then clears it.
     */
    private Parcelable recyclerViewState;
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardLayoutListener;
    private boolean mKeypadShown = false;
    /**
     * Snapshot written with Gson under CACHED_MESSAGES; offset is the offset of the last appended
     * page.
     */
    private static class SavedState implements Serializable {
        ArrayList<ChatMessage> messages;
        TextMessage.Remote[] remotes;
        int offset = 0;
        int totalNumberOfMessages = 0;
    }

    /**
     * Page size for every fetch, and the divisor that turns an offset into a page number.
     */
    public static final int CHAT_RESULT_NR_OF_VALUES = 40;

    public static final String CACHED_MESSAGES = "cashedMessages";

    RecyclerView mRecyclerView;

    String mThreadId;

    SavedState mSavedState;
    int mTotalNumberOfMessages = 0;
    int mOffset = 0;

    LinearLayoutManager mLayoutManager;
    ChatRecyclerViewAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_chat_list, container, false);

        Logger.in();
        // Set the adapter
        Context context = view.getContext();
        mRecyclerView = (RecyclerView) view;
        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);

        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager , 30) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page number times 40 gives the fetch offset. Example: page 2 gives offset
                // 80, fetched only if the thread holds more than 80 messages; otherwise the
                // adapter is told no more content is coming.
                int currentOffset = page * CHAT_RESULT_NR_OF_VALUES;
                if (mTotalNumberOfMessages > currentOffset) {
                    ChatMessages.fetchThread(getContext(), mThreadId, CHAT_RESULT_NR_OF_VALUES, currentOffset);
                }
                else {
                    mAdapter.dontAddContent();
                }
            }
        };

        mAdapter = new ChatRecyclerViewAdapter(scrollListener);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(scrollListener);

        mLayoutManager.setStackFromEnd(true);
        // With reverse layout, adapter position 0 is drawn at the bottom, which is why
        // scrollToBottom targets position 0.
        mLayoutManager.setReverseLayout(true);

        if (savedInstanceState != null) {
            String originalMessageJsonString = savedInstanceState.getString(CACHED_MESSAGES, "");
            if (originalMessageJsonString.length() > 0) {
                mSavedState = new Gson().fromJson(originalMessageJsonString, SavedState.class);
                if (mSavedState != null) {
                    // The cached page count is the offset divided by 40; for example, offset 80
                    // gives page 2.
                    mAdapter.setCachedContent(mSavedState.messages , mSavedState.offset / CHAT_RESULT_NR_OF_VALUES);
                    mTotalNumberOfMessages = mSavedState.totalNumberOfMessages;
                    mOffset = mSavedState.offset;
                    mAdapter.setRemotes(mSavedState.remotes);
                }
                restoreListPosition();
            }
        }
        else {
            scrollToBottom();
        }

        mKeyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                int screenHeight = view.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                Logger.d("keypadHeight = " + keypadHeight);

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // Only the first layout after the keyboard opens saves state. Later layouts
                    // would otherwise overwrite it with the already shifted position.
                    if (!mKeypadShown) {
                        mKeypadShown = true;
                        // Save the list position before the list is hidden to the user (because of the visible keyboard)
                        saveRecycleViewState();
                        mRecyclerView.scrollBy(0, keypadHeight);
                    }
                }
                else {
                    mKeypadShown = false;
                    // Runs on every layout while the keyboard is hidden, but it acts only once,
                    // since restoreListPosition clears the saved state.
                    restoreListPosition();
                }
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardLayoutListener);

        return view;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatMessages chatMessages) {

        if (!chatMessages.failedFetch) {
            // A changed total means the thread itself changed, so the list is replaced and
            // scrolled to the bottom instead of appended.
            if (chatMessages.count != mTotalNumberOfMessages) {
                mAdapter.setContent(chatMessages);
                resetPosition();

            } else if (mSavedState != null && mSavedState.offset > chatMessages.offset) {
                mAdapter.dontAddContent();
            }
            else {
                mAdapter.addContent(chatMessages);
                mOffset = chatMessages.offset;
            }

            mAdapter.setRemotes(chatMessages.remotes);
            mTotalNumberOfMessages = chatMessages.count;

            // Removing the sticky event stops it being delivered again when the fragment
            // re-registers.
            EventBus.getDefault().removeStickyEvent(chatMessages);
        }
        else {
            mAdapter.dontAddContent();
        }
    }

    public void init(String threadId) {
        mThreadId = threadId;
        // The first page starts at offset 0; later pages come from the scroll listener using the
        // same thread id.
        ChatMessages.fetchThread(getContext(), mThreadId, CHAT_RESULT_NR_OF_VALUES, 0);
    }

    public void scrollToBottom() {
        mRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savePosition(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mKeyboardLayoutListener != null) {
            // The listener is removed from both the list's observer and the window decor view's
            // observer, then dropped.
            mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardLayoutListener);
            if (getActivity() != null) {
                getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardLayoutListener);
            }
            mKeyboardLayoutListener = null;
        }
        mKeypadShown = false;
        super.onDestroyView();
    }

    public void resetPosition() {
        recyclerViewState = null;
        scrollToBottom();
    }

    /**
     * Does nothing before the view exists; otherwise it replaces mSavedState with a fresh snapshot
     * of the adapter and counters.
     */
    public void savePosition(Bundle outState) {
        if (null != mRecyclerView) {
            saveRecycleViewState();
            mSavedState = new SavedState();
            mSavedState.messages = mAdapter.getMessages();
            mSavedState.totalNumberOfMessages = mTotalNumberOfMessages;
            mSavedState.offset = mOffset;
            mSavedState.remotes = mAdapter.getRemotes();
            outState.putString(CACHED_MESSAGES, new Gson().toJson(mSavedState));
        }
    }

    private void saveRecycleViewState() {
        recyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
    }

    private void restoreListPosition() {
        if (recyclerViewState != null) {
            mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            recyclerViewState = null;
        }
    }
}
