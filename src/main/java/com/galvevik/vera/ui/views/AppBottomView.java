package com.galvevik.vera.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.OnBoardingHandler;
import com.galvevik.vera.utils.Ui;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Bottom navigation bar. It highlights the tab set by the index attribute, opens the other tabs on
 * click, and shows unread badges from Log events and an ongoing-call banner from CallState events.
 * It listens to the bus only while its window has focus.
 */
public class AppBottomView extends ConstraintLayout {

    /**
     * These values are compared with the integer read from the styleable. -1, or any value not
     * listed, highlights no tab and lets every tab navigate.
     */
    private static final int INDEX_UNSELECTED = -1;
    private static final int INDEX_MAIN = 0;
    private static final int INDEX_CONTACTS = 1;
    private static final int INDEX_CALLS = 2;
    private static final int INDEX_CHAT = 3;
    private static final int INDEX_KEYPAD = 4;

    private Bundle pickableBundle = null;
    private int index;

    /**
     * This constructor skips initView, so index stays 0 and the home tab is highlighted.
     */
    public AppBottomView(Context context) {
        super(context);
        inflate(context, R.layout.view_app_bottom, this);
    }

    public AppBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_app_bottom, this);
        initView(context, attrs);
    }

    public AppBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_app_bottom, this);
        initView(context, attrs);
    }

    private void initView(final Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AppBottomView);
        // Reads the first attribute of the styleable; when it is absent the default 0 selects
        // INDEX_MAIN. recycle must follow the read.
        setIndex(a.getInteger(0, 0));
        a.recycle();
    }

    public void setPickableBundle(Bundle pickableBundle) {
        this.pickableBundle = pickableBundle;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Styles and listeners are applied again on every focus gain. Because the Log and
        // CallState subscriptions are sticky, registering again replays the latest values, so
        // badges and the banner catch up after another window had focus.
        if (hasWindowFocus) {
            setButtonState();
            setOnClickListener();

            // EventBus throws when an already registered subscriber registers again, and focus can
            // be gained repeatedly.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } else {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Only the selected tab gets its pressed icon and tint; the separator is hidden only for the
     * home tab.
     */
    private void setButtonState() {
        switch (getIndex()) {
            case INDEX_MAIN:
                ((ImageView) findViewById(R.id.icon_home)).setImageDrawable(getContext().getDrawable(R.drawable.ic_app_bottom_view_home_pressed));
                ((TextView) findViewById(R.id.label_home)).setTextColor(Ui.getThemeAttrColor(getContext(), R.attr.themeToolbarIconTint));
                findViewById(R.id.separator).setVisibility(View.INVISIBLE);
                break;
            case INDEX_CONTACTS:
                ((ImageView) findViewById(R.id.icon_contact)).setImageDrawable(getContext().getDrawable(R.drawable.ic_app_bottom_view_contacts_pressed));
                ((TextView) findViewById(R.id.label_contact)).setTextColor(Ui.getThemeAttrColor(getContext(), R.attr.themeToolbarIconTint));
                findViewById(R.id.separator).setVisibility(View.VISIBLE);
                break;
            case INDEX_CALLS:
                ((ImageView) findViewById(R.id.icon_calls)).setImageDrawable(getContext().getDrawable(R.drawable.ic_app_bottom_view_calls_pressed));
                ((TextView) findViewById(R.id.label_calls)).setTextColor(Ui.getThemeAttrColor(getContext(), R.attr.themeToolbarIconTint));
                findViewById(R.id.separator).setVisibility(View.VISIBLE);
                break;
            case INDEX_CHAT:
                ((ImageView) findViewById(R.id.icon_chat)).setImageDrawable(getContext().getDrawable(R.drawable.ic_app_bottom_view_chat_pressed));
                ((TextView) findViewById(R.id.label_chat)).setTextColor(Ui.getThemeAttrColor(getContext(), R.attr.themeToolbarIconTint));
                findViewById(R.id.separator).setVisibility(View.VISIBLE);
                break;
            case INDEX_KEYPAD:
                ((ImageView) findViewById(R.id.icon_keypad)).setImageDrawable(getContext().getDrawable(R.drawable.keypad_pressed));
                ((TextView) findViewById(R.id.label_keypad)).setTextColor(Ui.getThemeAttrColor(getContext(), R.attr.themeToolbarIconTint));
                findViewById(R.id.separator).setVisibility(View.VISIBLE);
                break;
            case INDEX_UNSELECTED:
            default:
                break;
        }
    }

    /**
     * setOnClickListener replaces any earlier listener, so calling this on each focus gain does
     * not stack handlers. Tapping the current tab does nothing.
     */
    private void setOnClickListener() {
        findViewById(R.id.layout_home).setOnClickListener(view -> {
            if (getIndex() == INDEX_MAIN) {
                return;
            }
            NavigateTo.mainActivity(view.getContext());
        });
        findViewById(R.id.layout_contact).setOnClickListener(view -> {
            if (getIndex() == INDEX_CONTACTS) {
                return;
            }
            // Contacts gets pickableBundle only when one was set, while keypad always receives it,
            // possibly null.
            if (pickableBundle != null) {
                NavigateTo.contactsActivity(view.getContext(), pickableBundle);
            } else {
                NavigateTo.contactsActivity(view.getContext());
            }
        });
        findViewById(R.id.layout_calls).setOnClickListener(view -> {
            if (getIndex() == INDEX_CALLS) {
                return;
            }
            NavigateTo.historyActivity(view.getContext());
        });
        findViewById(R.id.layout_chat).setOnClickListener(view -> {
            if (getIndex() == INDEX_CHAT) {
                return;
            }
            onChatClicked(view);
        });
        findViewById(R.id.layout_keypad).setOnClickListener(view -> {
            if (getIndex() == INDEX_KEYPAD) {
                return;
            }
            NavigateTo.dialActivity(view.getContext(), pickableBundle);
        });
        findViewById(R.id.onOngoingCallStatus).setOnClickListener(view -> NavigateTo.groupCallControlActivity(view.getContext()));
    }

    private int getIndex() {
        return index;
    }

    private void setIndex(int index) {
        this.index = index;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Log log) {
        // One badge covers both missed calls and voicemails.
        findViewById(R.id.calls_notification).setVisibility(log.unreadMissedCalls > 0 || log.unreadVoiceMails > 0 ? VISIBLE : GONE);
        final UserProfile profile = UserProfile.getCurrent();
        // The chat counter depends on the profile: Matrix users use Log's static invite and
        // message counts, and others use this event's unreadTextMessages. With no profile the
        // badge is hidden.
        if(profile == null){
            findViewById(R.id.chat_notification).setVisibility(GONE);
        } else {
            boolean isUnreadNotification = profile.isMatrixSupported
                    ?
                    (Log.getMtrxNewInvites() > 0 || Log.getMrxUnreadMessages() > 0)
                    :
                    (log.unreadTextMessages > 0);
            findViewById(R.id.chat_notification)
                    .setVisibility(
                            isUnreadNotification
                            ?
                            VISIBLE
                            :
                            GONE
                    );
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState state) {

        List<Call> calls = state.getCalls();
        int indexCall = CallsUtils.getActiveCallIndex(calls);
        // A negative index means there is no active call, so the banner is hidden.
        if (indexCall < 0) {
            findViewById(R.id.onOngoingCallStatus).setVisibility(GONE);
            return;
        }

        Call call = calls.get(indexCall);

        if (call == null) {
            findViewById(R.id.onOngoingCallStatus).setVisibility(GONE);
            return;
        }

        // A conference master sees the conference icon and text. Other calls show the photo, then
        // the label, falling back to the number and finally to an empty string.
        if (call.isConference() && call.isConferenceMaster()) {
            //show the conference icon
            ((ImageView) findViewById(R.id.call_in_progress_icon))
                    .setImageDrawable(getResources().getDrawable(R.drawable.conference_button_style,
                            findViewById(R.id.call_in_progress_icon).getContext().getTheme()));
            //show the text
            ((TextView) findViewById(R.id.call_in_progress_text)).setText(getResources().getString(R.string.callcontrol_text_conference));
        } else {

            //show the photo if exists
            if (!TextUtils.isEmpty(call.displayedPhoto)) {
                // With no photo, the icon keeps whatever image it showed before.
                Ui.setImageView(getContext(), (ImageView) findViewById(R.id.call_in_progress_icon), call.displayedPhoto);
            }
            //show the Label if exists
            String sourceName = Ui.formatDisplayCallRemoteLabel(call, getContext());
            //show the Number if exists
            if (TextUtils.isEmpty(sourceName)) {
                sourceName = Ui.formatDisplayCallRemoteNumber(call);
            }
            ((TextView) findViewById(R.id.call_in_progress_text)).setText(
                    !TextUtils.isEmpty(sourceName) ? sourceName : ""
            );
        }
        //Show the State
        int resourceState = -1;
        // Codes not listed are only logged, and call_state_text keeps its earlier text and
        // visibility.
        switch (call.getCallState()) {
            case 4:
                resourceState = R.string.label_on_hold;
                break;
            case 5:
                resourceState = R.string.callcontrol_text_dialing;
                break;
            case 2:
                resourceState = R.string.callcontrol_text_ringing;
                break;
            case 1:
                resourceState = R.string.main_activity_on_going_call;
                break;
            default:
                Logger.d("State not managed" + call.getCallState());
        }

        if (resourceState != -1) {
            ((TextView) findViewById(R.id.call_state_text)).setText(resourceState);
            findViewById(R.id.call_state_text).setVisibility(VISIBLE);
        }

        //set the container visible now
        findViewById(R.id.onOngoingCallStatus).setVisibility(VISIBLE);
    }

    /**
     * With no profile, an info popup is shown and nothing opens. Matrix users are sent to
     * onboarding page 4 while it still has to be shown, and to Matrix chat after that. All other
     * users go to Istra chat.
     */
    private void onChatClicked(View view) {

        final UserProfile profile = UserProfile.getCurrent();
        Logger.in();
        //if profile is null just go back we dont have any selected user
        if (profile == null) {
            ErrorManager.showPopup(view.getContext(), R.string.istra_or_mtrx_chat_error_notready, "", ErrorManager.ErrorLevel.INFO);
            Logger.w("Profile not ready yet! Unexpected. Cannot navigate to messages. ");
            return;
        }

        if (profile.isMatrixSupported) {
            //the chat onboarding page may still have to be shown
            if (OnBoardingHandler.shouldDisplay(view.getContext(), 4)) {
                //matrix user need to see chat page on onboarding
                int[] screenListOnBoaring = new int[]{4};
                Bundle bundleOnBoarding = new Bundle();
                bundleOnBoarding.putIntArray("onBoardingPages", screenListOnBoaring);
                NavigateTo.onBoardingActivity(view.getContext(), bundleOnBoarding);
            } else {
                //go to matrix chat
                NavigateTo.mtrxMainActivity(view.getContext());
            }
        } else {
            //Istra user
            NavigateTo.istraChatActivity(view.getContext());
        }
    }

}
