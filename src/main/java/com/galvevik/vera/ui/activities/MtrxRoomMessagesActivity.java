/*
 * Shows one chat room's message timeline in one of four modes chosen by the launching intent: full
 * room, room opened at a given event, message search, or a reply thread. The lifecycle drives the
 * data flow. onCreate reads the mode and builds views. onStart creates the message loader, starts
 * a fetch and subscribes to typing status. onStop destroys the loader and empties the list.
 * Results come back as main-thread subscriber events that rebuild the shared mtrxMessageList,
 * inserting day separators of type 90000, before the adapter is told to redraw. The composer's
 * send, attach, typing and draft handling works alongside this flow, as does audio playback, which
 * is tracked by a stable row id.
 */
package com.galvevik.vera.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.MemberHeader;
import com.galvevik.vera.core.models.mtrx.MtrxMessage;
import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.models.mtrx.MtrxRoomMessages;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.core.mtrx.MtrxDraft;
import com.galvevik.vera.core.mtrx.MtrxMediaPlayer;
import com.galvevik.vera.core.mtrx.MtrxStatusTypingManager;
import com.galvevik.vera.ui.adapters.AutoCompleteAdapter;
import com.galvevik.vera.ui.adapters.MtrxRoomMessagesRecyclerViewAdapter;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FileUtils;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.MtrxMediasUtils;
import com.galvevik.vera.utils.mtrx.MtrxPopupMemberActions;
import com.galvevik.vera.utils.mtrx.MtrxPopupMessageAction;
import com.galvevik.vera.utils.mtrx.MtrxTokenizer;
import com.theartofdev.edmodo.cropper.CropImage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The display modes below are mutually exclusive and are fixed for one instance. The exception is
 * the since-id mode, which switches itself to room mode once its target event has loaded.
 */
public class MtrxRoomMessagesActivity extends BaseActivity
{
    /**
     * Values for BUNDLE_KEY_ACTION. Any other value, or a missing extra, leaves currentDisplay at
     * -1 or 0, and the switch statements below then take their default branches.
     */
    public static final int ACTION_DISPLAY_ROOM = 100;
    public static final int ACTION_DISPLAY_SEARCH = 101;
    public static final int ACTION_DISPLAY_SUB_THREAD = 102;
    public static final int ACTION_DISPLAY_SINCE_ID = 103;

    /**
     * Intent extra keys read in onCreate. Which of them matter depends on the mode: the thread
     * keys for the reply thread, SEARCH_TEXT for search, and EVENT_ID for since-id.
     */
    public static final String ROOM_ID = "ROOM_ID";
    public static final String SEARCH_TEXT = "SEARCH_TEXT";
    public static final String THREAD_ROOT_EVENT_ID = "THREAD_ROOTID";
    public static final String THREAD_REPLYON_EVENT_ID = "THREAD_REPLYONID";
    public static final String EVENT_ID = "EVENT_ID";
    public static final String BUNDLE_KEY_ACTION = "ACTION";
    /**
     * A boolean extra consumed once in onStart, so that the first list event after a chooser
     * returns leaves the progress popup visible.
     */
    public static final String START_BY_ON_ACTIVITY_RESULT = "BY_ACTIVITY_RESULT";
    public String roomId = null;
    /**
     * Starts at -1 until onCreate reads the mode. It is changed from since-id to room mode inside
     * the list event handler.
     */
    public int currentDisplay = -1;
    public String roomName = "";
    /**
     * Created in onStart and destroyed and nulled in onStop. It stays null in search mode, so
     * fetchPreviousMessages relies on swipe refresh being disabled outside room modes.
     */
    MtrxRoomMessages mtrxRoomMessages = null;
    /**
     * Written by setCurrentRowPosition, but getCurrentRowPosition recomputes the position from
     * currentRowUniqueID rather than reading this field.
     */
    int currentRowPosition = 0; // position data of current view
    /**
     * Stable adapter id of the row whose audio is playing. Zero means no row is selected.
     */
    long currentRowUniqueID = 0;
    TextView topBarLabel;
    ImageView topBarAvatar;
    // Start list data
    RecyclerView recyclerView;
    LinearLayoutManager mLinearLayoutManager;
    SwipeRefreshLayout mSwipeRefreshLayout;
    
    /**
     * Created once and reused, so repeated onResume calls re-add the same listener after clearing
     * the old ones.
     */
    RecyclerView.OnScrollListener recyclerScrollListener;

    MtrxRoomMessagesRecyclerViewAdapter adapter;
    /**
     * The same list instance is handed to the adapter and mutated in place by every event handler.
     * It is emptied in onStop and nulled in onDestroy.
     */
    List<MtrxMessage> mtrxMessageList;
    // End list data

    MtrxMediaPlayer mMediaPlayer;
    Menu topBarMenu = null;

    // Start manage floating message
    TextView floatingMessage;
    // End manage floating message

    // Start manage send message
    MultiAutoCompleteTextView messageEditText;
    /**
     * Set from the latest MembersList event and used as the mention auto-complete source. It stays
     * null until the first such event arrives.
     */
    ArrayList<MemberHeader> autoCompleteMembersList;
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Tracks the keyboard state across layout passes, so the scroll-to-bottom runs once per
     * opening and not on every layout.
     */
    AtomicBoolean keyboardOpen = new AtomicBoolean();
    /**
     * Pre-filled search term. It is submitted automatically after the options menu is built in
     * search mode.
     */
    String searchText = null;
    // End manage send message

    private static final int ROOM_SETTINGS_REQUEST = 3;
    private static final int PICK_FILE_REQUEST = 2;
    /**
     * The limit is 10,000,000 bytes, checked both for cropped images and for picked files before
     * upload.
     */
    private static final long MAX_FILE_SIZE_UPLOAD = 10 * 1000 * 1000;

    /**
     * Static, so the URI survives into the static permission callback. It holds only the last
     * image that needed a storage permission.
     */
    private static Uri mCropImageUri;
    /**
     * Event id of the thread root. In reply-thread mode, new messages whose thread root differs
     * from it are ignored.
     */
    String threadRootEventID = null;
    private String eventId = null;
    /**
     * Id of the message being replied to. When a list event contains a message with this id, that
     * message becomes messageToReplyOn.
     */
    private String replyOnEventId = null;
    /**
     * Passed to replyTo when sending in reply-thread mode. It stays null if no loaded message
     * matched replyOnEventId.
     */
    private MtrxMessage messageToReplyOn = null;
    private MtrxPopupMemberActions mtrxPopupMemberActions = null;
    private boolean waitNextEventLoadImage = false; // Force disabling the popup
    /**
     * Time in milliseconds of the last typing-status send. Zero means nothing has been sent since
     * the last send-button press.
     */
    private long typingInterval = 0;
    /**
     * Created fresh in every onStart. Typing events are unsubscribed in onStop.
     */
    private MtrxStatusTypingManager typingSubscriber = null;
    /**
     * Static and shared by all instances. It is true between onStart and onStop.
     */
    private static boolean isActivityForeground = false;

    /**
     * The cast requires context to be an Activity, because the crop library starts its screen from
     * it and delivers the result to that activity's onActivityResult.
     */
    private static void startCropImageActivity(Context context, Uri imageUri) {
        CropImage
                .activity(imageUri)
                .start((Activity) context);
    }

    /**
     * Static entry point that takes the context explicitly. It continues the crop flow only for
     * the crop library's permission request code, and only when a pending image URI exists and the
     * first permission was granted.
     */
    public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE)
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (mCropImageUri != null)
                    startCropImageActivity(context, mCropImageUri);
            }
    }
    
    /**
     * Reports the static flag toggled in onStart and onStop, so it reflects whichever instance
     * started or stopped last.
     */
    public static boolean isActivityForeground()
    {
        return (isActivityForeground);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_room_messages);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        topBarLabel = findViewById(R.id.label);
        topBarAvatar = findViewById(R.id.profilePic);
        recyclerView = findViewById(R.id.room_messages_list);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        messageEditText = findViewById(R.id.message_edit_text);
        // Start manage floating message
        floatingMessage = findViewById(R.id.floating_message);
        // End manage floating message
        Bundle bundle = getIntent().getExtras();
        // A missing bundle yields -1. A bundle without the key yields 0. Both fall into the
        // default branches below.
        currentDisplay = bundle != null ? bundle.getInt(BUNDLE_KEY_ACTION) : -1;
        roomId = bundle != null ? bundle.getString(ROOM_ID, null) : null;
        // Returning here skips the setup of the top bar, the list, swipe refresh and the composer,
        // so adapter and mLinearLayoutManager stay null for this instance.
        if (roomId == null)
        {
            Logger.w("Unexpected Error. Room Id is null ");
            return;
        }
        // The room must already be known to MtrxRooms. Without it there is no name, avatar or
        // write permission to configure the screen with.
        MtrxRoom mtrxRoom = MtrxRooms.getRoom(roomId);
        if (mtrxRoom == null)
        {
            Logger.w("Unexpected Error. Room does not exists." + roomId);
            return;
        }
        // Only the extras relevant to the selected mode are read. For example, searchText stays
        // null unless the mode is search.
        switch (currentDisplay)
        {
            case ACTION_DISPLAY_ROOM:
                break;
            case ACTION_DISPLAY_SUB_THREAD:
                threadRootEventID = bundle.getString(THREAD_ROOT_EVENT_ID);
                replyOnEventId = bundle.getString(THREAD_REPLYON_EVENT_ID);
                break;
            case ACTION_DISPLAY_SEARCH:
                searchText = bundle.getString(SEARCH_TEXT);
                break;
            case ACTION_DISPLAY_SINCE_ID:
                eventId = bundle.getString(EVENT_ID);
                break;
            default:
                break;
        }
        // The order matters: setupRecyclerView creates the adapter that the event handlers use,
        // and setupSwipeRefresh reads currentDisplay, which was set just above.
        setupTopBar(currentDisplay, mtrxRoom);
        setupRecyclerView();
        setupSwipeRefresh();
        setupWritingRules(currentDisplay, mtrxRoom);
    }

    /**
     * Room and since-id modes show the room name and avatar. Reply-thread mode shows a fixed
     * title. Search mode leaves the bar unchanged.
     */
    private void setupTopBar(int displayMode, MtrxRoom room)
    {
        switch (displayMode)
        {
            case ACTION_DISPLAY_ROOM:
            case ACTION_DISPLAY_SINCE_ID:
                {
                    roomName = room.name;
                    topBarLabel.setSelected(false);
                    topBarLabel.setEllipsize(TextUtils.TruncateAt.END);
                    CircleImageView roomAvatarCircle = findViewById(R.id.circle_profilePic);
                    // Direct chats use the circular avatar view, and other rooms use the plain
                    // image view. Only the chosen one is made visible.
                    if (room.isDirectChat)
                    {
                        Ui.setRoomAvatar(this, roomAvatarCircle, room);
                        roomAvatarCircle.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        Ui.setRoomAvatar(this, topBarAvatar, room);
                        topBarAvatar.setVisibility(View.VISIBLE);
                    }
                    setToolBarTitle(room.name);
                }
                
                break;
            case ACTION_DISPLAY_SUB_THREAD:
                setToolBarTitle(getResources().getString(R.string.mtrx_room_messages_reply_title));
                break;
            default:
                Logger.d("No setup top bar");
                break;
        }
    }

    /**
     * Builds an empty vertical list bound to mtrxMessageList. Messages arrive later through
     * events.
     */
    private void setupRecyclerView()
    {
        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mtrxMessageList = new ArrayList<>();
        adapter = new MtrxRoomMessagesRecyclerViewAdapter(mtrxMessageList, roomId);
        // Stable ids let getItemId and getItemPosition map between rows and ids, which the audio
        // row tracking depends on.
        adapter.setHasStableIds(true);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setAdapter(adapter);
        // With no item animator, whole-list notifications redraw without change animations.
        recyclerView.setItemAnimator(null);
        // At this point the list is empty, so the target position is -1.
        recyclerView.scrollToPosition(mtrxMessageList.size()-1);
    }

    /**
     * Called from onResume in room and since-id modes only. Each scroll then re-evaluates whether
     * to show the jump-to-bottom label.
     */
    private void initRecyclerViewListener()
    {
        // Lazily built once and kept across resumes, so the same listener object is re-attached.
        if(recyclerScrollListener == null)
        {
            recyclerScrollListener = new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
                    showFloatingMessageListener();
                }
            };
        }
        
        // This is null after onDestroy, or if onCreate returned early before the view lookup
        // finished.
        if(recyclerView == null)
        {
            return;
        }
        // Start manage swipe scroll item view
        recyclerView.clearOnScrollListeners();
        // Clearing first guarantees that exactly one scroll listener is attached, however many
        // times onResume runs.
        recyclerView.addOnScrollListener(recyclerScrollListener);
        // End manage swipe scroll item view
    }
    /**
     * Pull to refresh loads older messages only in room and since-id modes. Every other mode stops
     * any spinner and disables the gesture.
     */
    private void setupSwipeRefresh()
    {
        switch (this.currentDisplay)
        {
            case ACTION_DISPLAY_SINCE_ID:
            case ACTION_DISPLAY_ROOM:
                {
                    // A pull triggers fetchPreviousMessages. The spinner keeps running until a
                    // list event arrives or until no older messages remain.
                    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
                    {
                        @Override
                        public void onRefresh()
                        {
                            fetchPreviousMessages();
                        }
                    });
                    break;
                }
            // Disabling the layout here also guards fetchPreviousMessages, whose loader is null in
            // search mode.
            default:
                if (mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setEnabled(false);
                break;
        }
    }

    /**
     * Hides the input area in search mode or when the room is missing. Otherwise it uses the
     * room's write check to either show a reason or wire up the send, attach, keyboard and typing
     * handlers.
     */
    private void setupWritingRules(int displayMode, final MtrxRoom room)
    {
        // Reply-thread mode is allowed here, so threads get an input area too, but without the
        // image and file buttons.
        if ((room == null) || ((displayMode != ACTION_DISPLAY_ROOM) && (displayMode != ACTION_DISPLAY_SINCE_ID) && (displayMode != ACTION_DISPLAY_SUB_THREAD)))
        {
            (findViewById(R.id.line_bottom_messages)).setVisibility(View.GONE);
            (findViewById(R.id.im_input_layout)).setVisibility(View.GONE);
            return;
        }
        {
            (findViewById(R.id.im_input_layout)).setVisibility(View.VISIBLE);
            (findViewById(R.id.line_bottom_messages)).setVisibility(View.VISIBLE);
            // Rules are here to filter next action a user could do
            int cannotWriteReason = room.canIWriteWithReason();

            // A positive value means writing is not allowed. The edit area is hidden, and none of
            // the listeners below are installed.
            if (cannotWriteReason > 0)
            {
                (findViewById(R.id.mtrx_room_message_edit_text)).setVisibility(View.GONE);
                // Two specific codes each show their own explanatory string. Any other positive
                // code also hides the separator line, leaving no input hint.
                if (cannotWriteReason == 0xF)
                {
                    ((TextView) findViewById(R.id.textv_notallowedToWirte)).setText(R.string.mtrx_room_direct_cannotWrite);
                    (findViewById(R.id.textv_notallowedToWirte)).setVisibility(View.VISIBLE);
                }
                else if (cannotWriteReason == 0x11)
                {
                    ((TextView) findViewById(R.id.textv_notallowedToWirte)).setText(R.string.mtrx_room_direct_not_joined);
                    (findViewById(R.id.textv_notallowedToWirte)).setVisibility(View.VISIBLE);
                }
                else
                {
                    (findViewById(R.id.line_bottom_messages)).setVisibility(View.GONE);
                }
                return;
            }

            // Tapping the floating label hides it and jumps to the newest row.
            floatingMessage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showFloatingMessage(false);
                    // With an empty list the target is -1.
                    recyclerView.scrollToPosition(mtrxMessageList.size()-1);
                }
            });

            final ImageView imageIm = (ImageView) findViewById(R.id.button_image);

            final ImageView fileIm = (ImageView) findViewById(R.id.button_file);
            // Attachment buttons exist only outside reply-thread mode. The text watcher below
            // keeps them hidden in that mode too.
            if(currentDisplay != ACTION_DISPLAY_SUB_THREAD)
            {
                imageIm.setVisibility(View.VISIBLE);

                imageIm.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showFloatingMessage(false);
                        CropImage.startPickImageActivity(MtrxRoomMessagesActivity.this);
                    }
                });

                fileIm.setVisibility(View.VISIBLE);

                fileIm.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showFloatingMessage(false);
                        // The chooser offers any openable content of any type, plus an extra audio
                        // pick from external media. The result returns as PICK_FILE_REQUEST.
                        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        galleryIntent.setType("*/*");

                        // A second intent that picks from the device's external audio collection.
                        Intent intentMusic = new Intent(Intent.ACTION_PICK);
                        intentMusic.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "*/*");
                        // Shows the document picker as the main chooser entry.
                        Intent pickIntent = Intent.createChooser(galleryIntent, "Select File");
                        // The audio intent is added to the chooser as an additional initial
                        // option.
                        Intent intentArray[] = {intentMusic};
                        pickIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                        startActivityForResult(pickIntent, PICK_FILE_REQUEST);
                    }
                });
            }
            final ConstraintLayout mainContainer = findViewById(R.id.main_container);

            // Infers keyboard visibility from the visible window frame on every layout pass. For
            // example, with a root height of 2000 and r.bottom of 1200, the gap of 800 exceeds 300
            // (15%), so the keyboard counts as open.
            keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                public void onGlobalLayout()
                {
                    Rect r = new Rect();
                    mainContainer.getWindowVisibleDisplayFrame(r);
                    int screenHeight = mainContainer.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - r.bottom;

                    // The 15% margin keeps navigation bars or small insets from counting as a
                    // keyboard.
                    if (keypadHeight > screenHeight * 0.15)
                    {
                        // keyboard is opened
                        if (!keyboardOpen.get())
                        {
                            keyboardOpen.set(true);
                            // Scrolls once when the keyboard appears, so the newest message stays
                            // visible above it.
                            if (mtrxMessageList.size() > 0)
                                recyclerView.scrollToPosition(mtrxMessageList.size() - 1);
                        }
                    }
                    else
                    {
                        // keyboard is closed
                        if (keyboardOpen.get())
                        {
                            keyboardOpen.set(false);
                        }
                    }
                }
            };
            // Registered on the main container. Layout changes such as the keyboard opening invoke
            // the check above.
            mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

            Button sendText = findViewById(R.id.send_message_button);
            sendText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Empty text sends nothing, but typing status is still cleared below.
                    if (view != null)
                    {
                        final String textMsg = messageEditText.getText().toString();
                        if (TextUtils.isEmpty(textMsg) == false)
                        {
                            FirebaseHandler.logAnalytics(getApplicationContext(), "mtrx_send_message_text");
                            // In thread mode the text goes out as a reply to messageToReplyOn. In
                            // every other mode it is a plain message to the room.
                            if (currentDisplay == ACTION_DISPLAY_SUB_THREAD) // Reply mode
                            {
                                MtrxRoomMessages.replyTo(roomId, messageToReplyOn, textMsg);
                            }
                            else
                            {
                                MtrxRoomMessages.sendTextMessage(roomId, textMsg);
                            }
                            // Clearing the text fires the text watcher, which shows the attach
                            // buttons again outside thread mode.
                            messageEditText.setText("");
                        }
                    }
                    // Resetting typingInterval to zero lets the next keystroke announce typing
                    // immediately.
                    typingSubscriber.sendStatusTyping(false);
                    typingInterval = 0;
                }
            });

            // Mention suggestions start after a single character. The adapter and tokenizer are
            // attached later by the MembersList event.
            messageEditText.setThreshold(1); // min size of word to start trigger
            // auto complete setups

            messageEditText.addTextChangedListener(new TextWatcher()
            {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count)
                {
                    // Attachment buttons are hidden while text is present or in thread mode, so
                    // text and media are never composed together.
                    imageIm.setVisibility(s.length() > 0 || currentDisplay == ACTION_DISPLAY_SUB_THREAD ? View.GONE : View.VISIBLE);
                    fileIm.setVisibility(s.length() > 0 || currentDisplay == ACTION_DISPLAY_SUB_THREAD ? View.GONE : View.VISIBLE);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (!TextUtils.isEmpty(messageEditText.getText().toString()))
                    {
                        long timestamp = System.currentTimeMillis();
                        // Sends typing status at most once per second. For example, with
                        // keystrokes at 5000, 5600 and 6100 ms, the status is sent at 5000 and
                        // 6100 only.
                        if (typingInterval == 0 || (timestamp - typingInterval) >= 1000)
                        {
                            typingInterval = timestamp;
                            typingSubscriber.sendStatusTyping(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the jump-to-bottom label when the visible rows end more than one row above the last
     * index. For example, with 100 items, first visible 50 and 10 children, 60 is less than 99, so
     * the label shows.
     */
    private void showFloatingMessageListener()
    {
        if ((mLinearLayoutManager.findFirstVisibleItemPosition() + recyclerView.getChildCount()) < mtrxMessageList.size()-1)
        {
            floatingMessage.setText(R.string.mtrx_room_messages_jump_to_bottom);
            showFloatingMessage(true);
        }
        else
        {
            showFloatingMessage(false);
        }
    }

    /**
     * Triggered only by the pull-to-refresh gesture. The loaded page later arrives as a list event
     * that is prepended.
     */
    public void fetchPreviousMessages()
    {
        // When no older messages remain, the spinner is stopped here, because no list event will
        // follow.
        if (mtrxRoomMessages.hasOlderMessages())
        {
            mtrxRoomMessages.fetchMessages();
        }
        else
        {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Installs the mention source each time the member list arrives. It also reacts when the room
     * has become writable while the not-allowed notice is still shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoom.MembersList membersList)
    {
        Logger.in("RCV MembersList");
        if (membersList == null)
        {
            Logger.w("No members within this room. Unexpected");
            return;
        }
        (findViewById(R.id.label_warning_members)).setVisibility(View.GONE);
        // The member list object itself becomes the auto-complete source, so it is shared with the
        // adapter.
        autoCompleteMembersList = membersList;
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(this, R.layout.mtrx_mention_item, autoCompleteMembersList);
        messageEditText.setAdapter(adapter);
        MtrxTokenizer tokenizer = new MtrxTokenizer();
        messageEditText.setTokenizer(tokenizer);
        MtrxRoom room = MtrxRooms.getRoom(roomId);
        // If writing is now allowed but the screen was built in not-allowed state, the whole
        // activity is rebuilt to install the input listeners.
        if((room != null) && (room.canIwrite())
            && ((findViewById(R.id.textv_notallowedToWirte)).getVisibility() == View.VISIBLE))
        {
            // Recreating runs the full lifecycle again, including onStop, which destroys the
            // loader and clears the list.
            recreate();
        }
        else if((room != null) && (room.canIwrite()))
        {
            (findViewById(R.id.label_warning_members)).setVisibility(membersList.hasExternalMembers() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Loads or reloads the timeline each time the screen becomes visible, because onStop discards
     * the loader and the list.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        isActivityForeground = true;
        // When the extra is set on the intent, it is removed here so it applies to this start
        // only.
        if ((getIntent() != null) && getIntent().getBooleanExtra(START_BY_ON_ACTIVITY_RESULT, false))
        {
            getIntent().removeExtra(START_BY_ON_ACTIVITY_RESULT);
            waitNextEventLoadImage = true;
            Logger.d("Comes from a chooser!!! ");
        }
        else
            waitNextEventLoadImage = false;
        // This matches the early return in onCreate. Without a room id, nothing is fetched and no
        // typing subscription is made.
        if (roomId == null)
        {
            Logger.w("Unexpected roomId is null");
            return;
        }
        {
            // Members are requested on every start, and their arrival drives the MembersList
            // handler.
            MtrxRoom mtrxRoom =  MtrxRooms.getRoom(roomId);
            if (mtrxRoom != null)
                mtrxRoom.getMembers(true);
        }
        // Only since-id mode passes an event id to the loader. Every other mode starts from a null
        // id.
        String startFromEventId = null;
        if (currentDisplay == ACTION_DISPLAY_SINCE_ID)
        {
            startFromEventId = eventId;
        }
        switch (currentDisplay)
        {
            case ACTION_DISPLAY_ROOM:
            case ACTION_DISPLAY_SINCE_ID:
                // Usually null here because onStop nulls it. The check avoids a second loader when
                // onStart runs without a preceding stop.
                if (mtrxRoomMessages == null)
                    mtrxRoomMessages = new MtrxRoomMessages(roomId, startFromEventId);
                // If the room no longer exists, the screen closes instead of showing an empty
                // timeline.
                if (!mtrxRoomMessages.roomExist())
                {
                    mtrxRoomMessages = null;
                    finish();
                    return;
                }
                // The fetched page arrives as a MtrxRoomMessagesList event.
                mtrxRoomMessages.fetchMessages();
                break;
            case ACTION_DISPLAY_SUB_THREAD:
                // The thread search runs only when the loader is newly created, so one start
                // triggers one search.
                if (mtrxRoomMessages == null)
                {
                    mtrxRoomMessages = new MtrxRoomMessages(roomId, startFromEventId);
                    // Static call keyed by room and thread root. Its results are handled by the
                    // event methods below.
                    MtrxRoomMessages.searchThread(roomId, threadRootEventID);
                }
                break;
            default:
                Logger.d("Display not handled at start!");
                break;
        }
        // Replaces any previous manager. Typing events for this room then reach the TypingEvent
        // handler.
        typingSubscriber = new MtrxStatusTypingManager(roomId);
        typingSubscriber.subscribeTypingEvents(true);
    }

    /**
     * Re-attaches the scroll listener in room modes, recreates the media player that onPause
     * destroyed, and restores any saved draft into the composer.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if ((currentDisplay == ACTION_DISPLAY_ROOM) || (currentDisplay == ACTION_DISPLAY_SINCE_ID))
            initRecyclerViewListener();
        initMediaPlayer();
        // Runs after the player setup. Setting text here also fires the typing watcher if the
        // draft is non-empty.
        loadDraft();
    }

    /**
     * Releases the player on every pause, so audio never keeps playing behind another screen. It
     * also stores the current text as a draft.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        Logger.in();
        PopupLoadInProgress.hide(); // Hide popup when user change current activity
        // Nulling the reference lets initMediaPlayer create a fresh player on the next resume.
        if (mMediaPlayer != null)
        {
            mMediaPlayer.destroy();
            mMediaPlayer = null;
        }
        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);
        // Text that is empty or only whitespace is not saved, and any stored draft is left as it
        // was.
        saveDraft();
    }

    /**
     * Tears down everything created in onStart. The next onStart refetches from scratch.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        Logger.in();
        isActivityForeground = false;
        MtrxPopupMessageAction.hide();
        PopupLoadInProgress.hide(); // Hide popup when user change current activity
        if(mtrxPopupMemberActions != null)
        {
            mtrxPopupMemberActions.destroy();
            mtrxPopupMemberActions = null;
        }

        // The loader needs the application context to release its resources. Nulling it lets
        // onStart build a new one.
        if (mtrxRoomMessages != null)
        {
            mtrxRoomMessages.destroy(getApplicationContext());
            mtrxRoomMessages = null;
        }
        // The adapter still points at this list, so it shows no rows until new events refill it.
        if (mtrxMessageList != null)
            mtrxMessageList.clear();
        // Clears this user's typing state before unsubscribing, so others do not see a stale
        // indicator.
        if (typingSubscriber != null)
        {
            typingSubscriber.sendStatusTyping(false);
            typingSubscriber.subscribeTypingEvents(false);
        }
    }

    /**
     * The player is normally already null after onPause. The list and view references are dropped
     * here.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.in();
        if (mMediaPlayer != null)
        {
            mMediaPlayer.destroy();
        }
        // Event handlers that reach mtrxMessageList after this point would see null.
        mtrxMessageList = null;
        if(recyclerView != null)
        {
            recyclerView.destroyDrawingCache();
            recyclerView.clearOnScrollListeners();
            recyclerView = null;
        }

    }

    /**
     * Builds the top bar menu according to mode: nothing in reply-thread mode, settings plus a
     * non-expanding search icon in room modes, and an auto-expanded search box in search mode.
     * Search is hidden for encrypted rooms.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Logger.in("Display mode = " + currentDisplay);
        super.onCreateOptionsMenu(menu);
        topBarMenu = menu;
        // Thread mode keeps an empty menu, so topBarMenu has no search item in that mode.
        if (currentDisplay == ACTION_DISPLAY_SUB_THREAD)
        {
            return (true);
        }
        // Search is not available for encrypted rooms
        MtrxRoom mtrxRoom = MtrxRooms.getRoom(roomId);
        if (mtrxRoom == null)
        {
            Logger.w("Unexpected error room id is null.");
            return (true);
        }
        // Search is offered only when this flag is false.
        final boolean encryptedRoom = mtrxRoom.isEncrytped;

        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_mtrx_room_messages, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.search);

        final SearchView searchView = (SearchView) myActionMenuItem.getActionView();

        // In room modes the search icon cannot expand. Tapping it reaches onOptionsItemSelected,
        // which restarts the screen in search mode.
        if ((currentDisplay == ACTION_DISPLAY_ROOM) || (currentDisplay == ACTION_DISPLAY_SINCE_ID))
        {
            menu.findItem(R.id.item_open_settings).setVisible(true);
            if (!encryptedRoom)
            {
                // Keeps the search view collapsed to an icon in room modes.
                searchView.setIconified(true);

                // Returning false from the expand callback keeps the action view from opening.
                myActionMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
                {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item)
                    {
                        Logger.d("Forbid expand !");
                        return (false); // Limit expand here!
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item)
                    {
                        return (true); // allow collapse
                    }
                });
                return true;
            }
            else
                myActionMenuItem.setVisible(false);
        }

        // Reached in search mode, and in room modes for encrypted rooms.
        if (!encryptedRoom)
        {

            // Search mode hides settings and opens the search box immediately. Collapsing it
            // navigates back to the room view.
            if (currentDisplay == ACTION_DISPLAY_SEARCH)
            {
                menu.findItem(R.id.item_open_settings).setVisible(false);
                searchView.setIconified(false);
                // The expand callback recolors the query text to the toolbar theme color. The
                // collapse callback leaves search mode through onBackPressed.
                myActionMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
                {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item)
                    {
                        EditText et = searchView.findViewById(R.id.search_src_text);
                        et.setTextColor(Ui.getThemeAttrColor(searchView.getContext(), R.attr.themeToolbarTextColor));

                        Logger.d("Allow expand !");
                        return (true);
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item)
                    {
                        Ui.hideSoftKeyboard(searchView);
                        MtrxRoomMessagesActivity.this.onBackPressed();
                        return (true); // allow collapse
                    }
                });
                // Expanding runs the expand listener set just above, so the text color applies
                // from the start.
                myActionMenuItem.expandActionView();

                // A submitted non-empty query shows the progress popup and starts a room search.
                // The results arrive as a MtrxRoomMessagesSearchList event, which hides the popup.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
                {
                    @Override
                    public boolean onQueryTextSubmit(String search)
                    {
                        // An empty query is ignored, and no popup is shown.
                        if ((roomId != null) && (TextUtils.isEmpty(search) == false))
                        {
                            PopupLoadInProgress.show(MtrxRoomMessagesActivity.this);
                            MtrxRoomMessages.searchMessages(search, roomId);
                        }
                        return (true);
                    }

                    @Override
                    public boolean onQueryTextChange(String newText)
                    {
                        return (true);
                    }
                });
                // A term passed in the intent is submitted automatically one second later, through
                // the same query listener as a manual submit.
                if ((searchText != null) && !TextUtils.isEmpty(searchText))
                {
                    PopupLoadInProgress.show(MtrxRoomMessagesActivity.this);
                    // The delay lets the expanded search view settle before the query is set and
                    // submitted.
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            searchView.setQuery(searchText, true);
                            Ui.hideSoftKeyboard(searchView);
                        }
                    }, 1000);
                }
            }
            return true;
        }
        return true;
    }

    // Action on top item bar menu click
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only search and settings are handled here. Anything else goes to the base class.
        int id = item.getItemId();

        switch (id)
        {
            case R.id.search:
                // The current task is closed before the search-mode screen is started, so the two
                // are not stacked.
                finishAndRemoveTask(); // Restarts this screen in search mode
                NavigateTo.roomMessagesActivitySearchMode(this, roomId, null);
                return(false);
            case R.id.item_open_settings:
                Bundle bundle = new Bundle();
                bundle.putString(ROOM_ID, roomId);
                Intent i = new Intent(this, MtrxRoomSettingsActivity.class);
                i.putExtras(bundle);
                // If settings returns RESULT_OK, onActivityResult closes this screen.
                startActivityForResult(i, ROOM_SETTINGS_REQUEST);
                return(false);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * In thread and search modes, back opens the normal room view instead of leaving.
     */
    @Override
    public void onBackPressed()
    {
        Ui.hideSoftKeyboard(messageEditText);
        // Only room and since-id modes use the default back behavior.
        if ((currentDisplay == ACTION_DISPLAY_SUB_THREAD) || (currentDisplay == ACTION_DISPLAY_SEARCH))
            NavigateTo.roomMessagesActivity(this, roomId);
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Saves the trimmed composer text for this room. Nothing is written when the text is empty.
     */
    private void saveDraft()
    {
        // Trimming means that whitespace-only text counts as empty.
        final String textMsg = messageEditText.getText().toString().trim();
        if (TextUtils.isEmpty(textMsg))
            return;
        MtrxDraft.saveDraft(this, roomId, textMsg);
    }

    /**
     * Restores a stored draft and places the cursor at its end.
     */
    private void loadDraft()
    {
        // A room without a draft leaves the composer as it is.
        if (!MtrxDraft.hasDraftMessage(this, roomId))
            return;
        String textMsg =  MtrxDraft.loadDraft(this, roomId);
        if (TextUtils.isEmpty(textMsg))
            return;
        messageEditText.setText(textMsg);
        messageEditText.requestFocus();
        // The cursor moves to the end so that typing continues after the restored text.
        messageEditText.setSelection(messageEditText.getText().length());
    }

    /**
     * Restarts this screen in search mode for the given term.
     *
     * @param search the search term
     */
    public void searchText(String search)
    {
        // Uses the same close-and-relaunch sequence as the search menu item, but with a preset
        // term.
        finishAndRemoveTask();
        NavigateTo.roomMessagesActivitySearchMode(this, roomId, search);
    }

    /**
     * Returns null until the first MembersList event has arrived.
     */
    public ArrayList<MemberHeader> getAutoCompleteMembersList()
    {
        return (autoCompleteMembersList);
    }
    
    /**
     * Shows who is typing in this room. There are three phrasings, for one, two, or three or more
     * names.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxStatusTypingManager.TypingEvent typingEvents)
    {
        Logger.d("RCV TypingMessage roomId " + typingEvents.roomId);
        // Events for other rooms are ignored.
        if (roomId.equals(typingEvents.roomId) == false)
        {
            return;
        }
        String typingString = "";
        // With no names, the label is hidden and cleared. INVISIBLE keeps its space in the layout.
        switch (typingEvents.names.size())
        {
            case 0:
                Logger.d(" Typing to invisible.");
                (findViewById(R.id.label_typing)).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.label_typing)).setText(typingString);
                return;
            case 1:
                typingString = App.getAppContext().getString(R.string.mtrx_room_typing_one_user, typingEvents.names.get(0));
                break;
            case 2:
                typingString = App.getAppContext().getString(R.string.mtrx_room_typing_two_users, typingEvents.names.get(0), typingEvents.names.get(1));
                break;
            default:
                // For three or more typers, only the first two names are passed to the string.
                typingString = App.getAppContext().getString(R.string.mtrx_room_typing_severals_users, typingEvents.names.get(0), typingEvents.names.get(1));
                break;
        }
        Logger.d("Typing to visible "+typingString);
        ((TextView) findViewById(R.id.label_typing)).setText(typingString);
        (findViewById(R.id.label_typing)).setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the whole list with search results, inserting a day separator before each new
     * calendar day. The current query is passed to the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MtrxRoomMessages.MtrxRoomMessagesSearchList<MtrxMessage> mtrxSearchMessages)
    {
        Logger.d("RCV search message " + mtrxSearchMessages.size());
        PopupLoadInProgress.hide();

        // Relies on topBarMenu and its search item, which exist only after onCreateOptionsMenu has
        // built the search-mode menu.
        final MenuItem myActionMenuItem = topBarMenu.findItem(R.id.search);

        final SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        String txtQuery = searchView.getQuery().toString();
        adapter.setQuery(txtQuery);
        long currentMsgTimestamp = 0;
        // Search results are not merged with older contents; the list is rebuilt from scratch.
        mtrxMessageList.clear();
        int pos = 0;
        // Starting from timestamp 0, which falls around the start of 1970, the first result always
        // gets a separator unless it also dates from that day.
        for (MtrxMessage currentMsg : mtrxSearchMessages)
        {
            // Check if add separator
            if (!isSameDay(currentMsgTimestamp, currentMsg.timestamp))
            {
                // The separator carries the message timestamp plus one millisecond, so it lands on
                // the same day as the message that follows it.
                mtrxMessageList.add(pos, new MtrxMessage(90000, currentMsg.timestamp+1));
                pos++;
            }
            currentMsgTimestamp = currentMsg.timestamp;
            mtrxMessageList.add(pos, currentMsg);
            pos++;
        }
        // The adapter receives the same list instance it already holds, followed by a full redraw.
        adapter.setData(mtrxMessageList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the message whose id matches the redaction target. Only the first match is removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoomMessages.DeletedMessage deletedMessage)
    {
        Logger.d("RCV delete message");
        if (deletedMessage != null)
        {
            // Each row's id is compared, including separator rows, so a row with a null id would
            // throw here.
            for (MtrxMessage currentMsg : mtrxMessageList)
            {
                if (currentMsg.id.equals(deletedMessage.redacts))
                {
                    try
                    {
                        // Returning right after the removal stops the for-each loop, so it never
                        // advances over the modified list.
                        mtrxMessageList.remove(currentMsg);
                        adapter.setData(mtrxMessageList);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    catch (Exception e)
                    {
                        Logger.w("Error : " + e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Adds or updates one message as its send or receive state changes. It filters out search mode
     * and messages from other threads, and scrolls to the new message only if the view was already
     * at the bottom.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoomMessages.NewMessage newMessage)
    {
        String eventDetail = "";
        if (newMessage == null)
        {
            Logger.d("RCV new message null. discard.");
            return;
        }
        // Search results stay frozen, and live messages are not mixed in.
        if (currentDisplay == ACTION_DISPLAY_SEARCH)
        {
            Logger.d("Search mode.  new message discarded.");
            return;
        }
        // In thread mode, only messages whose thread root matches threadRootEventID pass. Messages
        // without thread data are dropped.
        if (currentDisplay == ACTION_DISPLAY_SUB_THREAD)
        {
            if ((newMessage.msg.repliedThread == null) || (!threadRootEventID.equals(newMessage.msg.repliedThread.root.eventId)))
            {
                Logger.d("Thread mode. new message discarded - not related to this thread.");
                return;
            }
        }
        // The image URL is used only for logging.
        if(newMessage.msg.imageDetail != null) eventDetail = newMessage.msg.imageDetail.originalurl;
        // Each state value is logged with its meaning. The sent state returns early, so it does
        // not change the list. The error state also shows a popup.
        switch (newMessage.state)
        {
            case 0:
                Logger.d("RCV new message state sending " + newMessage.msg.id + " transaction:" + newMessage.msg.transactionID + " url:"+eventDetail);
                break;
            case 2:
                Logger.d("RCV new message state sent " + newMessage.msg.id + " transaction:" + newMessage.msg.transactionID + " url:"+eventDetail);
                // This state skips the list update, so the row keeps its previous state until a
                // later one arrives.
                return;
            case 1:
                Logger.d("RCV new message state received " + newMessage.msg.id + " transaction " + newMessage.msg.transactionID + " url:"+eventDetail);
                break;
            case 4:
                Logger.d("RCV new message state roundtrip complete. sent and received from timeline " + newMessage.msg.id + " transaction " + newMessage.msg.transactionID + " url:"+eventDetail);
                break;
            case 3:
                Logger.d("RCV new message state error on sending " + newMessage.msg.id + " transaction " + newMessage.msg.transactionID+ " reason code:"+newMessage.errorReason);
                // Reasons 100 and 102 show the generic error, and 101 shows the size error. Other
                // reasons show no popup, but the row is still updated.
                switch(newMessage.errorReason)
                {
                    case 100:
                    case 102:
                    {
                        ErrorManager.showPopup(this, R.string.mtrx_error_generic,
                                "",
                                ErrorManager.ErrorLevel.ERROR, false);
                        break;
                    }
                    case 101:
                        ErrorManager.showPopup(this, R.string.mtrx_error_send_toolarge,
                                "",
                                ErrorManager.ErrorLevel.ERROR, false);
                        break;

                }
                break;
        }
        // Measured before the list changes. For example, with first visible 40, 10 children and 50
        // items, the view is at the bottom and will follow the new message.
        boolean needAutoScroll = false;
        // Uses the layout manager's item count, which still reflects the list before this event.
        if ((mLinearLayoutManager.findFirstVisibleItemPosition() + recyclerView.getChildCount()) == mLinearLayoutManager.getItemCount())
            needAutoScroll = true;
        newMessage.msg.state = newMessage.state;
        // Looks up an existing row with the same transaction id, so a local echo is replaced in
        // place rather than duplicated.
        int oldIndex = adapter.getItemPositionFromTransactionID(newMessage.msg.transactionID);
        if(oldIndex > 0)
        {
            // Modify an existing item
            this.mtrxMessageList.set(oldIndex, newMessage.msg);
            adapter.setData(mtrxMessageList);
            adapter.notifyItemChanged(oldIndex);
        }
        else // new item to add
        {
            // An empty list, or a message from a new day, gets a separator row before the message.
            if (this.mtrxMessageList.size() == 0)
            {
                this.mtrxMessageList.add(new MtrxMessage(90000, newMessage.msg.timestamp+1));
                this.mtrxMessageList.add(newMessage.msg);
            }
            else if(!isSameDay(this.mtrxMessageList.get(this.mtrxMessageList.size()-1).timestamp, newMessage.msg.timestamp))
            {
                // Compares against the last row, which may be a message or a separator. Both carry
                // a timestamp on their own day.
                this.mtrxMessageList.add(new MtrxMessage(90000, newMessage.msg.timestamp+1));
                this.mtrxMessageList.add(newMessage.msg);
            }
            else
            {
                this.mtrxMessageList.add(newMessage.msg);
            }
            // Notify adapter with appropriate notify methods
            adapter.setData(mtrxMessageList);
            adapter.notifyDataSetChanged();

        }
        // When the reader is scrolled up, the floating label offers a jump instead of moving the
        // view.
        if (!needAutoScroll)
        {
            floatingMessage.setText(R.string.mtrx_room_messages_jump_to_new_message);
            showFloatingMessage(true);
        }
        else
            recyclerView.scrollToPosition(mtrxMessageList.size()-1);

    }

    /**
     * Handles a fetched page. In room modes the page is older history and is inserted at the top.
     * The handler also adds day separators, picks the reply target in thread mode, and positions
     * the view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoomMessages.MtrxRoomMessagesList<MtrxMessage> mtrxMessages)
    {
        Logger.d("RCV messages List " + mtrxMessages.size());
        // A plain page clears any search highlight query on the adapter.
        adapter.setQuery(null);
        // After an image or file send, or a return from a chooser, the popup stays up for one
        // event. The flag is then cleared so that later events hide it.
        if(!waitNextEventLoadImage) PopupLoadInProgress.hide();
        waitNextEventLoadImage = false;
        // In thread mode, an empty result hides the composer, because there is nothing to reply
        // to.
        if (mtrxMessages.size() == 0)
        {
            Logger.d("No messages !");
            mSwipeRefreshLayout.setRefreshing(false);
            // This check is specific to thread mode. Other modes just stop the spinner.
            if (currentDisplay == ACTION_DISPLAY_SUB_THREAD)
            {
                (findViewById(R.id.mtrx_room_message_edit_text)).setVisibility(View.GONE);
            }
            return;
        }
        // Not add same day separator when first message is with a separatorInfo
        // when we paginate with only more messages (old messages at top)
        // page result >> Separator << Message1 >> Separator << Message2
        long currentMsgTimestamp = 0;
        // If the list currently starts with a separator for the same day as the first or last
        // message of the incoming page, that separator is dropped. The page brings its own
        // separator, so the day is not marked twice.
        if ((this.mtrxMessageList.size() > 0) && (this.mtrxMessageList.get(0).type == 90000))
        {
            // check if current day separator is same day as first search event list
            if (isSameDay(this.mtrxMessageList.get(0).timestamp, mtrxMessages.get(0).timestamp)
                    || isSameDay(this.mtrxMessageList.get(0).timestamp, mtrxMessages.get(mtrxMessages.size() - 1).timestamp))
                this.mtrxMessageList.remove(0);
        }
        // Index of the since-id target in the merged list. -1 means scroll to the bottom instead.
        int afterLoad = -1;
        int pos = 0;
        // Inserting at pos from 0 upward keeps the page in its own order while placing it above
        // the existing rows.
        for (MtrxMessage currentMsg : mtrxMessages)
        {
            // Check if add separator
            if (!isSameDay(currentMsgTimestamp, currentMsg.timestamp))
            {
                mtrxMessageList.add(pos, new MtrxMessage(90000, currentMsg.timestamp+1));
                pos++;
            }

            currentMsgTimestamp = currentMsg.timestamp;
            mtrxMessageList.add(pos, currentMsg);
            // Only the matching message from a loaded page can become the reply target. If none
            // matches, replies get a null target.
            if((currentDisplay == ACTION_DISPLAY_SUB_THREAD) && currentMsg.id.equals(replyOnEventId))
                messageToReplyOn = currentMsg;
            // Once the target event has loaded, the mode switches to room, so later pages no
            // longer search for it and the view scrolls to it just once.
            if((currentDisplay == ACTION_DISPLAY_SINCE_ID) && (eventId.equals(currentMsg.id)))
            {
                currentDisplay = ACTION_DISPLAY_ROOM;
                eventId = null;
                afterLoad = pos;
            }
            pos++;
        }

        // A single full redraw follows the batch of insertions.
        adapter.setData(mtrxMessageList);
        adapter.notifyDataSetChanged();
        // After a pull to refresh the view is left in place and only the spinner stops. Otherwise
        // it jumps to the since-id target or to the newest row.
        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);
        else
            recyclerView.scrollToPosition((afterLoad == -1) ? (mtrxMessageList.size()-1) : afterLoad);

    }

    /**
     * Room updates refresh the title and the non-circular avatar, whatever the current mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoom mtrxRoom)
    {
        if(mtrxRoom != null)
        {
            setToolBarTitle(mtrxRoom.name);
            Ui.setRoomAvatar(this, topBarAvatar, mtrxRoom);
        }
    }

    /**
     * Check if both timestamps fall on the same calendar day.
     *
     * @return true when year, month and day of month match
     */
    private boolean isSameDay(long d1, long d2)
    {
        // Both values are read in the device's default time zone. For example, 23:59 and 00:01
        // local time on consecutive dates count as different days.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(d1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(d2);
        boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
        return (sameDay);
    }

    public String getRoomId()
    {
        return (roomId);
    }

    public void setToolBarTitle(String title)
    {
        topBarLabel.setText(title);
    }

    public MtrxMediaPlayer getMediaPlayer()
    {
        return (mMediaPlayer);
    }

    /**
     * Converts the stored stable id back into a row position through the adapter. The result is
     * negative when that id is not in the list.
     */
    public int getCurrentRowPosition()
    {
        return (adapter.getItemPosition(getCurrentRowUniqueID()));
    }

    /**
     * Stores the row's stable id, so tracking survives rows being inserted above it. A negative
     * position clears the selection.
     */
    public void setCurrentRowPosition(int currentRowPos)
    {
        // Depends on stable ids from the adapter, which were enabled in setupRecyclerView.
        if (currentRowPos >= 0)
        {
            currentRowPosition = currentRowPos;
            setCurrentRowUniqueID(adapter.getItemId(currentRowPos));
        }
        else
        {
            // Zero is the no-selection value checked through getCurrentRowPosition.
            setCurrentRowUniqueID(0);
        }
    }

    public long getCurrentRowUniqueID()
    {
        return (currentRowUniqueID);
    }

    public void setCurrentRowUniqueID(long currentRowID)
    {
        currentRowUniqueID = currentRowID;
    }

    /**
     * Creates the player only when none exists. onPause nulls it after destroying it.
     */
    public void initMediaPlayer()
    {
        if (mMediaPlayer == null)
            mMediaPlayer = new MtrxMediaPlayer();
    }


    /**
     * Progress updates for the playing audio row. The visible holder's time labels and seek bar
     * are refreshed. If the row is gone from the list, playback stops.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMediaPlayer.ChangingEvent mediaEvent)
    {
        // getId is expected to be a row's stable id. An id not present in the list stops playback.
        if (adapter.getItemPosition(mediaEvent.getId()) >= 0)
        {
            // The cast assumes that this row uses the audio holder type. The holder is null when
            // the row is not on screen.
            MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder holder = (MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder) recyclerView.findViewHolderForAdapterPosition(adapter.getItemPosition(mediaEvent.getId()));
            if (holder != null)
            {
                // restore state audio
                int duration = mediaEvent.getDuration();
                String stru = "00:00";
                // Durations are in milliseconds. Anything under one second shows zeros, and longer
                // ones are passed as whole seconds, for example 65000 becomes 65.
                if (mediaEvent.getDuration() >= 1000)
                {
                    stru = Date.getDurationOnlyNumbers(duration / 1000);
                }
                holder.maxDuration.setText(stru);
                int mediaPos = mediaEvent.getPosition();
                // Marks the row as playing and shows its player controls.
                holder.playButton.setChecked(true);
                holder.playerlBar.setVisibility(View.VISIBLE);
                holder.seekBar.setEnabled(true);
                holder.seekBar.setMax(duration);
                holder.seekBar.setProgress(mediaPos);
                String strc = holder.currentTime.getText().toString();
                if (mediaPos >= 1000)
                {
                    strc = Date.getDurationOnlyNumbers(mediaPos / 1000);
                }
                holder.currentTime.setText(strc);
                // When the position reaches the maximum, playback is treated as finished and the
                // row's controls are reset.
                if (holder.seekBar.getMax() > 0)
                {
                    if (mediaPos >= holder.seekBar.getMax())
                    {
                        holder.resetTimeToolBar();
                    }
                }
            }


        }
        else
        {
            // A progress update for a row that is no longer listed stops the player.
            stopMedia();
        }

    }

    /**
     * Sent when the media is ready. The tracked row's time bar is initialised with the media
     * duration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMediaPlayer.MediaData mediaEvent)
    {
        Logger.d("RCV MediaData");
        // Requires a row selected by playMedia. Without one, playback stops.
        if (getCurrentRowPosition() >= 0)
        {
            MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder holder = (MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder) recyclerView.findViewHolderForAdapterPosition(getCurrentRowPosition());
            if (holder != null)
            {
                // Entry here on media ready
                holder.initTimeToolBar(mediaEvent.getDuration());
            }
        }
        else
        {
            stopMedia();
        }
    }

    /**
     * Resets the tracked row only if one is selected and still in the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMediaPlayer.ResetMedia resetMediaEvent)
    {
        Logger.d("RCV ResetMedia");
        if (getCurrentRowPosition() >= 0)
        {
            resetMedia();
        }
    }

    /**
     * A downloaded file of the audio type starts playing for the currently tracked row, if a
     * player exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMessage.Download downloadMessage)
    {
        if (downloadMessage.filePath != null)
        {
            // 12: downloaded audio media
            if (12 == downloadMessage.messageType)
            {
                // The player is null between onPause and onResume, so a download finishing in that
                // window does not play.
                if (mMediaPlayer != null)
                {
                    mMediaPlayer.play(downloadMessage.filePath, getCurrentRowUniqueID());
                }
            }
        }
    }

    /**
     * Records the row first, so that the later download and media events can find it, then starts
     * loading the audio file.
     */
    public void playMedia(MtrxMessage audioFile, long id)
    {
        setCurrentRowUniqueID(id);
        MtrxMediasUtils.loadAudio(audioFile, getApplicationContext());
    }

    /**
     * This stops the player but keeps both the player and the row tracking.
     */
    public void stopMedia()
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.stop();
        }
    }

    /**
     * Resets the visible controls of the tracked row, then clears the tracking.
     */
    public void resetMedia()
    {
        if (getCurrentRowPosition() >= 0)
        {
            MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder holder = (MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder) recyclerView.findViewHolderForAdapterPosition(getCurrentRowPosition());
            if (holder != null)
            {
                holder.resetTimeToolBar();
            }
            // Clearing after the reset stops later media events from targeting this row.
            setCurrentRowPosition(-1);
        }
    }

    // added for attaching media or documents
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Several independent checks follow, so one call can close the screen after settings and
        // handle picker or crop results.
        super.onActivityResult(requestCode, resultCode, data);
        Logger.in();
        // A successful return from settings closes this screen.
        if (requestCode == ROOM_SETTINGS_REQUEST && resultCode == Activity.RESULT_OK)
        {
            finish();
        }
        // Image pick: the chosen image goes to cropping, after a storage permission request when
        // the library reports that one is needed.
        if ((requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) && (resultCode == Activity.RESULT_OK))
        {
            try
            {
                // Extracts the picked image URI. If it is null, nothing more happens.
                Uri imageUri = CropImage.getPickImageResultUri(this, data);
                if (imageUri != null)
                    // For API >= 23 we need to check specifically that we have permissions to read external storage.
                    if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri))
                    {
                        // request permissions and handle the result in onRequestPermissionsResult()
                        mCropImageUri = imageUri;
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                    }
                    else
                    {
                        // no permissions required or already granted, can start crop image activity
                        startCropImageActivity(this, imageUri);
                    }
            }
            catch (Exception e)
            {
                Logger.w("ERROR : " + e.getMessage());
            }
        }
        // Crop result: on success the cropped file is size-checked and sent. On a crop error its
        // message is shown.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK)
            {
                final Uri resultUri = result.getUri();

                // Check the file size before sending

                if (resultUri == null)
                {
                    Logger.w("Unexpected error retrieving image URL to send.");
                    return;
                }
                // The size is read from the local file path of the crop output.
                File f = new File(resultUri.getPath());
                long fileSize = f.length();
                Logger.d("File size: " + fileSize);

                // Files over 10,000,000 bytes are refused with a popup, and nothing is sent.
                if (fileSize > MAX_FILE_SIZE_UPLOAD)
                {
                    ErrorManager.showPopup(this, R.string.mtrx_error_send_toolarge,
                            "",
                            ErrorManager.ErrorLevel.ERROR, false);
                }
                else
                {
                    // This marks the next list event so it does not hide the progress popup.
                    waitNextEventLoadImage = true;
                    MtrxRoomMessages.sendImageMessage(roomId, resultUri, result.getCropRect());
                    // Dont hide popup immediately!
                }
            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
            {
                ErrorManager.showPopup(this, result.getError().getMessage(), null, ErrorManager.ErrorLevel.ERROR);
            }

        }

        // File pick: the size is checked through the content resolver, then the file is sent with
        // its reported mime type.
        if ((requestCode == PICK_FILE_REQUEST) && (resultCode == Activity.RESULT_OK) && (data != null))
        {
            final Uri resultUri = data.getData();
            Logger.d("Pick file " + resultUri);
            // Check the file size before sending

            if (resultUri == null)
            {
                return;
            }
            // Size comes from the URI helper, because picked content may not be a plain file path.
            long fileSize = FileUtils.getFileSizeFromUri(this, resultUri);
            Logger.d("File size: " + fileSize);

            if (fileSize > MAX_FILE_SIZE_UPLOAD)
            {
                ErrorManager.showPopup(this, R.string.mtrx_error_send_toolarge,
                        "",
                        ErrorManager.ErrorLevel.ERROR, false);
            }
            else
            {
                ContentResolver cR = getContentResolver();
                // If the resolver reports no type, the file is silently not sent.
                String mime = cR.getType(resultUri);
                // Only send when the mime type is known
                if(!TextUtils.isEmpty(mime))
                {
                    waitNextEventLoadImage = true;
                    MtrxRoomMessages.sendFileMessage(roomId, resultUri, mime);
                    // Dont hide popup immediately!
                }
            }
        }

    }

    /**
     * INVISIBLE keeps the label's space in the layout while it is hidden.
     */
    public void showFloatingMessage(boolean value)
    {
        floatingMessage.setVisibility(value?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Hands the message to the media utilities' share flow, with the flag set to false.
     */
    public void shareFile(MtrxMessage mtrxMessage)
    {
        Logger.in();
        MtrxMediasUtils.shareFile(this, mtrxMessage, false);
    }

    /**
     * Returns this user's power level in the room, or 0 when the room id or the room is missing.
     */
    public int getMyPowerLevel()
    {
        int powerLavel = 0;
        if (roomId != null)
        {
            MtrxRoom room = MtrxRooms.getRoom(roomId);
            if (room != null)
                powerLavel = room.getMyPowerLevel();
        }
        return(powerLavel);
    }

    /**
     * Created on first use and destroyed in onStop, so each start after that gets a new instance.
     */
    public MtrxPopupMemberActions getMtrxPopupMemberActions()
    {
        if(mtrxPopupMemberActions == null)
        {
            mtrxPopupMemberActions = new MtrxPopupMemberActions();
        }
        return(mtrxPopupMemberActions);
    }
}
