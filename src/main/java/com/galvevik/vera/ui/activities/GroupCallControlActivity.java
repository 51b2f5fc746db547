/*
 * Runs the in-call screen for up to two calls at once: a current call that fills the main panel
 * and that the action buttons use, and an optional inactive call shown in a smaller panel. Sticky
 * CallState events from EventBus drive the screen. Each event picks which call is current, and
 * setCurrentCall and setInactiveCall fill the views, choose the visible buttons from GSM/VoIP
 * type, direction and state, then hand off to setCallState. setCallState starts or stops a
 * one-second duration ticker; each call has its own Handler and Runnable. Button handlers get the
 * PhoneControls singleton and act on the current call. Picker actions open the contacts screen
 * with a PICKABLE_CONTACT bundle, and the options and conference-members fragments temporarily
 * replace the call layout.
 */
package com.galvevik.vera.ui.activities;

import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.NativeGSMCallListener;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.domain.calls.SoftphoneStateEvent;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.ui.fragments.CallOptionsFragment;
import com.galvevik.vera.ui.fragments.ConferenceMembersFragment;
import com.galvevik.vera.utils.CallControlUIHelper;
import com.galvevik.vera.utils.CallStateToColorConverter;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupCallControlActivity extends BaseActivity {

  /**
   * Tags for the two fragments placed in R.id.layout_fragment; the tickers and setCurrentCall look
   * them up by tag to push status text and member updates, and the remove methods use them to
   * close them.
   */
  private static final String TAG_FRAGMENT_CALL_OPTIONS = "CallOptionsFragment";
  private static final String TAG_FRAGMENT_CONFERENCE_MEMBERS = "ConferenceMembersFragment";

  /**
   * Static, so it is shared by every instance; it follows window focus and is read through
   * isIsCallControlInForeground.
   */
  private static boolean isCallControlInForeground = false;

  /**
   * Only matters for an empty first CallState: if no state has been seen yet and this is the task
   * root, the main activity is opened before finishing. Any handled event sets it to true.
   */
  boolean hasGottenFirstCallState = false;

  private EditText mDialValue;
  /**
   * Tracks whether the DTMF dial field is open; onDialClicked toggles on it.
   */
  private boolean mShowSoftKeyboard = false;

  /**
   * Null until the first non-empty CallState. setCallState also clears it when the current call
   * reports state 3.
   */
  private Call mCurrentCall = null;
  /**
   * Null whenever only one call exists.
   */
  private Call mInactiveCall = null;

  /**
   * The current and inactive calls each get their own Handler/Runnable pair, so removeCallbacks on
   * one ticker never cancels the other.
   */
  private Handler mHandlerCurrentCall;
  private Runnable mTimerTickCurrentCall;
  private Handler mHandlerInactiveCall;
  private Runnable mTimerTickInactiveCall;

  /**
   * Set to the current time in milliseconds when askForUnlockAPI26 asks the system to dismiss the
   * keyguard; -1 before any request.
   */
  private long KEYGUARD_REQUIRED = -1L;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_call_control);
    Ui.setupToolBar(this, R.id.toolbar_subpage);

    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      supportActionBar.setDisplayShowTitleEnabled(false);
    }
    hasGottenFirstCallState = false;
    // Handlers must exist before the init methods run, because each Runnable captures its handler
    // to repost itself. Handler() binds to the Looper of the calling thread, so ticks run on the
    // main thread here.
    mHandlerCurrentCall = new Handler();
    mHandlerInactiveCall = new Handler();
    initTimerTickCurrentCall(mHandlerCurrentCall);
    initTimerTickInactiveCall(mHandlerInactiveCall);

    initDialPanel();
    // Hidden until setCurrentCall sees an incoming, ringing VoIP call.
    showAnswerButton(false);
  }

  @Override
  protected void onStart() {
    super.onStart();
    CallState.initialize();
    EventBus.getDefault().post(new PhoneControls.EventControl("PCSSync", null));
  }

  @Override
  protected void onStop() {
    Logger.in();
    super.onStop();
    Logger.in("this hashcode " + hashCode());
    // Stops both tickers while the screen is not visible. They restart only when a later
    // setCurrentCall or setInactiveCall reaches setCallState with an established call.
    if (mHandlerCurrentCall != null) {
      mHandlerCurrentCall.removeCallbacks(mTimerTickCurrentCall);
    }
    if (mHandlerInactiveCall != null) {
      mHandlerInactiveCall.removeCallbacks(mTimerTickInactiveCall);
    }
  }

  @Override
  protected void onDestroy() {
    Logger.in();
    super.onDestroy();
    mInactiveCall = null;
    mCurrentCall = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    Logger.in();

    // Called before the extras are handled, so the window can show over the lock screen and wake
    // the display.
    displayUnlockScreen();
    EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI("ccnni10", false));
    // The extras are read once and then replaced with an empty bundle. A PICKABLE_CONTACT request
    // is forwarded only once, and later resumes with the same intent take the else branch.
    Bundle b = getIntent().getExtras();
    setIntent(getIntent().replaceExtras(new Bundle()));
    if (b != null && b.getBoolean("PICKABLE_CONTACT", false)) {
      Logger.d("Navigate To concat for call action");
      // When the keyguard is locked, the bundle goes through askForUnlockAPI26, which requests
      // dismissal and still opens contacts as a new task.
      if (isDeviceLocked()) {
        askForUnlockAPI26(b);
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NavigateTo.contactsActivityAsNewTask(App.getAppContext(), b);
        } else {
          NavigateTo.contactsActivityAsNewTask(App.getAppContext(), b);
        }
      }
    } else {
      // Closes any members or options fragment left open from before the activity was left.
      removeConferenceMembersFragment();
      removeOptionsFragment();
    }
  }

  private void displayUnlockScreen() {
    // Make sure the screen will be activated. When the phone is locked
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    Logger.d("Is device is interative " + pm.isInteractive());
    // The wake lock is only taken when the screen is off. ACQUIRE_CAUSES_WAKEUP turns the display
    // on, and ON_AFTER_RELEASE keeps it lit briefly afterwards.
    if (!pm.isInteractive()) {
      PowerManager.WakeLock w = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
              PowerManager.ACQUIRE_CAUSES_WAKEUP |
              PowerManager.ON_AFTER_RELEASE,
          "vera:GroupCC");
      // Nothing in this code releases the lock; the timeout ends it.
      w.acquire(20000); //acquire 20sec lock
    }
    // Below O_MR1 the window flag makes the activity show over the lock screen. From O_MR1 the
    // Activity methods are used instead, and they also turn the screen on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    } else {
      setTurnScreenOn(true);
      setShowWhenLocked(true);
    }
    // Keeps the display from timing out while this window is shown.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  protected void onPause() {
    super.onPause();
    Logger.in();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Logger.in();
    switch (item.getItemId()) {
      case android.R.id.home:
        // The check short-circuits. The members fragment is removed first, and the options
        // fragment only if there was none. The app goes to the main activity only when neither
        // fragment was removed, so Home first closes an open fragment. super is still called in
        // every case.
        if (!removeConferenceMembersFragment() && !removeOptionsFragment()) {
          NavigateTo.mainActivity(this);
        }
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    Logger.in("hasFocus " + hasFocus);

    // Each focus change records foreground state in the static flag and posts an "esb" UI event
    // that carries the new focus value.
    CallControlUIHelper.EventCallControlUI uimsg;
    if (hasFocus) {
      isCallControlInForeground = true;
      uimsg = new CallControlUIHelper.EventCallControlUI("esb", true);
      Logger.d("focus true / isCallControlInForeground true, set sensor-proximity true");
    } else {
      isCallControlInForeground = false;
      uimsg = new CallControlUIHelper.EventCallControlUI("esb", false);
      Logger.d("GCC focus false / isCallControlInForeground false, set sensor-proximity false");
    }

    EventBus.getDefault().post(uimsg);
  }

  /**
   * Posts the same "esb" event with false that focus loss posts, then finishes. Used when
   * PhoneControls is missing during a hang-up or drop.
   */
  private void sanitize() {
    //force CloseEsb if CC need to close
    EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI("esb", false));
    finish();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(SoftphoneStateEvent softphoneStateEvent) {
    Logger.i("RCV sofpthoneStateEvent - isMusted" + softphoneStateEvent.isMuted);
    boolean isMuted = softphoneStateEvent.isMuted;
    CheckBox btn = findViewById(R.id.microphone_button);
    btn.setChecked(isMuted);

  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onMessageEvent(CallState callState) {
    Logger.i("RCV callState " + (callState == null ? "null " : callState.toString()));
    if (callState == null || callState.getCalls().size() == 0) {
      EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI("ccsanitize", false));

      if (!hasGottenFirstCallState && isTaskRoot()) {
        hasGottenFirstCallState = true;
        NavigateTo.mainActivity(this);
        finish();
      } else {
        finish();
      }
      return;
    }

    List<Call> calls = callState.getCalls();
    int active = 0;
    // With two calls, getActiveCallIndex picks the current call and the other becomes inactive:
    // index 0 makes calls.get(1) inactive, and any other index makes calls.get(0) inactive. Any
    // count other than 1 or 2 leaves the screen unchanged but still marks a state as received.
    switch (callState.getCalls().size()) {
      case 2:
        showInactiveCallLayout(true);
        active = CallsUtils.getActiveCallIndex(calls);
        setCurrentCall(calls.get(active));
        setInactiveCall(active == 0 ? calls.get(1) : calls.get(0));
        break;
      case 1:
        // Clearing the inactive call first hides its panel before the remaining call fills the
        // main one.
        setInactiveCall(null);
        setCurrentCall(calls.get(0));
        break;
      default:
        break;
    }
    hasGottenFirstCallState = true;
  }

  private void initDialPanel() {
    mDialValue = findViewById(R.id.toolbar_dial_value);
    mDialValue.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the newly inserted characters are sent. For example, typing 5 after 12 gives start
        // 2 and count 1, so "5" is sent. Deletions and the clear() calls in show/hideDialPanel
        // have count 0, give an empty string, and send nothing.
        sendDTMFToSoftPhone(s.subSequence(start, count + start));
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Nothing to do
      }
    });
    mDialValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done closes the panel. Returning false lets the default editor handling run as well.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          hideDialPanel();
        }
        return false;
      }
    });
  }

  public void onDialClicked(View view) {
    if (!mShowSoftKeyboard) {
      showDialPanel();

    } else {
      hideDialPanel();
    }
  }

  private void showDialPanel() {
    mShowSoftKeyboard = true;

    // Cleared before showing, so the field starts empty.
    mDialValue.getText().clear();

    mDialValue.setVisibility(View.VISIBLE);

    // The soft keyboard is only opened when the field actually gets focus.
    if (mDialValue.requestFocus()) {
      Ui.showSoftKeyboard(this);
    }
  }

  private void hideDialPanel() {
    mShowSoftKeyboard = false;
    mDialValue.getText().clear();
    mDialValue.setVisibility(View.GONE);
    Ui.hideSoftKeyboard(mDialValue);
  }

  private void showDialButton(boolean show) {
    findViewById(R.id.dial_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    // Hiding the dial button also closes an open dial field and its keyboard.
    if (!show) {
      hideDialPanel();
    }
  }

  /**
   * DTMF goes only to the current call. It is dropped for null or empty input, a missing
   * PhoneControls or no current call.
   */
  private void sendDTMFToSoftPhone(CharSequence charSeq) {
    if (charSeq == null) {
      return;
    }
    String dtmf = charSeq.toString();
    if (dtmf.isEmpty()) {
      return;
    }

    PhoneControls phoneControls = PhoneControls.getInstance();
    if (phoneControls == null) {
      Logger.w("PhoneControls is null. this should never happen.");
      return;
    }

    Call activeCall = getCurrentCall();
    if (activeCall == null) {
      return;
    }

    phoneControls.sendDTMF(activeCall, dtmf);
  }

  public void onAnswerClicked(View view) {
    PhoneControls phoneControls = PhoneControls.getInstance();
    if (phoneControls == null) {
      Logger.w("PhoneControls is null. this should never happen.");
      return;
    }

    try {
      Call call = getCurrentCall();
      if (call == null) {
        Logger.w("Call is null. This is unexpected.");
        return;
      }
      // 2: ringing
      if (call.getCallState() == 2) {
        phoneControls.answerCall(call);
      }
      //to avoid double tap
      Ui.blockButtonInputTemporarily(view, 1000);
    } catch (Exception e) {
      Logger.e("Unexpected exception", e);
      ErrorManager.showPopup(this, R.string.error_phonecontrol_genericError,
          e.getMessage(),
          ErrorManager.ErrorLevel.ERROR);
    }
  }

  public void onOptionsClicked(View view) {
    // The call layout is hidden and the options fragment placed in its container. Adding to the
    // back stack lets system Back pop it.
    showCallControlView(false);

    Fragment fragment = new CallOptionsFragment();
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.layout_fragment, fragment, TAG_FRAGMENT_CALL_OPTIONS);
    transaction.addToBackStack(null);
    transaction.commit();
  }

  public void onExitClicked(View view) {
    // With no current call the exit button does nothing.
    if (this.getCurrentCall() != null) {
      moveTaskToBack(true);
    }
  }

  public void onHangUpClicked(View view) {
    PhoneControls phoneControls = PhoneControls.getInstance();
    if (phoneControls == null) {
      Logger.w("PhoneControls is null. this should never happen.");
      // sanitize finishes the activity. The null check below then skips the disconnect.
      this.sanitize();
    }

    Call call = getCurrentCall();
    if (call != null && phoneControls != null) {
      phoneControls.disconnect(call);
    }
  }

  public void onSpeakerClicked(View view) {
    PhoneControls phoneControls = PhoneControls.getInstance();
    if (phoneControls == null) {
      Logger.w("PhoneControls is null. this should never happen.");
      return;
    }

    // Acts on the audio route without needing a current call.
    phoneControls.switchLoudspeaker();
  }

  private void showAudioOutputLayout(boolean show) {
    findViewById(R.id.audioOutput_layout).setVisibility(show ? View.VISIBLE : View.GONE);
  }

  private void showOptionLayout(boolean show) {
    findViewById(R.id.options_layout).setVisibility(show ? View.VISIBLE : View.GONE);
  }

  private void showMicrophoneLayout(boolean show) {
    // Each time it is shown, the button is re-enabled, made fully opaque, and synced to the
    // current mute state.
    if (show) {
      findViewById(R.id.microphone_layout).setVisibility(View.VISIBLE);
      CheckBox microphoneButton = findViewById(R.id.microphone_button);
      microphoneButton.setEnabled(true);
      microphoneButton.setChecked(PhoneControls.getInstance().isMuted());
      microphoneButton.setAlpha(1f);
    } else {
      findViewById(R.id.microphone_layout).setVisibility(View.GONE);
    }
  }

  public void onMicrophoneClicked(View view) {
    PhoneControls phoneControls = PhoneControls.getInstance();
    if (phoneControls == null) {
      Logger.w("PhoneControls is null. this should never happen.");
      return;
    }
    CheckBox microphoneButton = findViewById(R.id.microphone_button);
    Logger.in("isChecked" + microphoneButton.isChecked());
    // A CheckBox toggles before its click handler runs, so isChecked is already the state the user
    // wants: checked mutes. Unmuting while a native GSM call is ongoing shows a warning, but still
    // unmutes.
    if (microphoneButton.isChecked()) {
      phoneControls.mute();
    } else {
      if (NativeGSMCallListener.hasCallOngoing()) {
        ErrorManager.showPopup(this, R.string.phonecontrol_info_unMteSoftphoneCall,
            "",
            ErrorManager.ErrorLevel.WARNING);
      }
      phoneControls.unMute();
    }
  }

  public void onSwitchCallClicked(View view) {
    Call inactiveCall = getInactiveCall();
    if (inactiveCall != null) {
      PhoneControls phoneControls = PhoneControls.getInstance();
      if (phoneControls == null) {
        Logger.w("PhoneControls is null. this should never happen.");
        return;
      }
      // Avoid switching a GSM call with a Voip call
      Call currentCall = getCurrentCall();
      if (currentCall == null) {
        return;
      }
      // When one call is GSM and the other VoIP, only the two panels swap and no call state
      // changes.
      if (currentCall.isGSMCall() != inactiveCall.isGSMCall()) {
        // Just swap the positions of the calls
        setInactiveCall(currentCall);
        setCurrentCall(inactiveCall);
        return;
      }

      // For same-type calls, an established inactive call is held and a held one is unheld. For
      // example, current VoIP established and inactive VoIP on hold calls unholdCall on the
      // inactive one. The next CallState then decides which call is current. Any other state just
      // swaps the panels.
      int state = inactiveCall.getCallState();
      switch (state) {
        case 1: // established
          phoneControls.holdCall(inactiveCall);
          break;
        case 4: // on hold
          phoneControls.unholdCall(inactiveCall);
          break;
        default:
          setInactiveCall(currentCall);
          setCurrentCall(inactiveCall);
          break;
      }
    }
  }

  /**
   * Colors the status text from state and direction. The ticker is stopped first so restarting it
   * never leaves two pending posts. States 1 and 3 set no text here; the ticker fills it for 1.
   */
  private void setCallState(Call call, TextView callState, Handler handlerTimer, Runnable ticker) {
    Logger.in();

    int state = call.getCallState();
    boolean isIncoming = call.isIncoming;
    callState.setTextColor(CallStateToColorConverter.getColorResource(this, state, isIncoming));

    stopCallDuration(handlerTimer, ticker);
    // Display the appropriate call state
    switch (state) {
      case 2: // ringing
        callState.setText("");
        // Only an incoming ringing GSM call gets the GSM ringing text, and its color is overridden
        // with R.color.text.
        if (isIncoming && call.isGSMCall()) {
          callState.setText(R.string.callcontrol_text_ringing_GSM);
          callState.setTextColor(ContextCompat.getColor(this, R.color.text));
        } else {
          callState.setText(R.string.callcontrol_text_ringing);
        }
        break;
      case 5: // dialing
        callState.setText(R.string.callcontrol_text_dialing);
        break;
      case 1: // established
        Logger.d("Call established");
        startCallDuration(handlerTimer, ticker);
        break;
      case 3: // disconnected
        // Compared by reference. Only when the disconnected call is the current one does the field
        // clear, which ends the current-call ticker and makes the action buttons skip.
        if (call == mCurrentCall) {
          mCurrentCall = null;
        }
        stopCallDuration(handlerTimer, ticker);
        break;
      case 4: // on hold
        callState.setText(R.string.label_on_hold);
        break;
      default:
        break;
    }
  }

  private void initTimerTickCurrentCall(Handler handler) {
    // Each tick computes elapsed time as now minus the call's talking time, formats it, and writes
    // it to the main status view and to either fragment that is visible. It then reposts itself
    // after 1000 ms. Once there is no current call, it stops reposting.
    mTimerTickCurrentCall = new Runnable() {
      @Override
      public void run() {
        if (getCurrentCall() != null) {
          long currentDate = System.currentTimeMillis();
          String callDuration = Date
              .getCallDuration(currentDate - getCurrentCall().getTalkingTime());
          setCallStatusText(getDurationLabel(getCurrentCall(), callDuration), R.id.caller_status);

          FragmentManager fragmentManager = getSupportFragmentManager();
          Fragment fragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT_CONFERENCE_MEMBERS);
          if (fragment != null && fragment.isVisible()) {
            ((ConferenceMembersFragment) fragment)
                .setCallStatusText(getDurationLabel(getCurrentCall(), callDuration));
          }

          Fragment callOptionFragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT_CALL_OPTIONS);
          if (callOptionFragment != null && callOptionFragment.isVisible()) {
            ((CallOptionsFragment) callOptionFragment).setCallStatusText(getCurrentCall().getCallId(),
                getDurationLabel(getCurrentCall(), callDuration));
          }
          handler.postDelayed(this, 1000);
        }
      }
    };
  }

  private void initTimerTickInactiveCall(Handler handler) {
    // Same loop as the current-call ticker, but it updates only the inactive caller's status view
    // and stops when there is no inactive call.
    mTimerTickInactiveCall = new Runnable() {
      @Override
      public void run() {
        if (getInactiveCall() != null) {
          long currentDate = System.currentTimeMillis();
          String callDuration = Date
              .getCallDuration(currentDate - getInactiveCall().getTalkingTime());
          setCallStatusText(getDurationLabel(getInactiveCall(), callDuration),
              R.id.inactive_caller_status);
          handler.postDelayed(this, 1000);
        }
      }
    };
  }

  private void startCallDuration(Handler handler, Runnable runnable) {
    // The first tick comes 100 ms after start; later ticks come every 1000 ms.
    handler.postDelayed(runnable, 100);
  }

  private void stopCallDuration(Handler handler, Runnable runnable) {
    if (handler != null) {
      handler.removeCallbacks(runnable);
    }
  }

  /**
   * Null gives "". State 4 gives the on-hold label, state 1 keeps the formatted duration, and
   * every other state, such as 2, gives "".
   */
  private String getDurationLabel(Call call, String callDuration) {
    if (call == null) {
      return "";
    }
    if (call.getCallState() == 4) {
      callDuration = getString(R.string.label_on_hold);
    } else if (call.getCallState() != 1) {
      callDuration = "";
    }
    return callDuration;
  }

  private void showInactiveCallLayout(boolean show) {
    // INVISIBLE rather than GONE keeps the panel's space in the layout.
    findViewById(R.id.layout_inactive_caller).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
  }

  private void showAnswerButton(boolean show) {
    findViewById(R.id.answer_layout).setVisibility(show ? View.VISIBLE : View.GONE);
  }

  private void showRecordText(boolean show) {
    findViewById(R.id.caller_record_notification).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
  }

  private void showHangupButton(boolean show) {
    // Hang-up and exit are exclusive: exactly one of them is visible.
    findViewById(R.id.hang_up_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    findViewById(R.id.exit_layout).setVisibility(show ? View.GONE : View.VISIBLE);
  }

  private void setCallStatusText(String value, int resourceId) {
    TextView longCallDuration = findViewById(resourceId);
    longCallDuration.setText(value);
  }

  /**
   * With false, all call panels are hidden and R.id.label is shown while a fragment covers the
   * screen. With true, the inactive panel needs an inactive call, the controls need a current
   * call, and the dial button also needs an established VoIP call.
   */
  public void showCallControlView(boolean show) {
    findViewById(R.id.layout_caller).setVisibility(show ? View.VISIBLE : View.GONE);
    findViewById(R.id.layout_inactive_caller).setVisibility(
        show && getInactiveCall() != null ? View.VISIBLE : View.INVISIBLE);
    findViewById(R.id.call_control_layout).setVisibility(
        show && getCurrentCall() != null ? View.VISIBLE : View.GONE);
    findViewById(R.id.precall_control_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    findViewById(R.id.dial_layout)
        .setVisibility(show && getCurrentCall() != null
            && getCurrentCall().getCallState() == 1
            && !getCurrentCall().isGSMCall()
            ? View.VISIBLE : View.GONE);
    findViewById(R.id.label).setVisibility(show ? View.GONE : View.VISIBLE);
  }

  public Call getCurrentCall() {
    return mCurrentCall;
  }

  private void setCurrentCall(Call call) {
    // Assigned before the null check, so passing null clears the current call without touching the
    // views.
    mCurrentCall = call;
    if (call == null) {
      Logger.w("Call is null this is unexpected");
      return;
    }
    // Conference master needs both flags. It turns off the circular crop so the conference
    // drawable shows square.
    boolean isConferenceMaster = call.isConference() && call.isConferenceMaster();
    TextView callerNumber = findViewById(R.id.caller_number);
    TextView callerName = findViewById(R.id.caller_name);
    TextView externalCallerName = findViewById(R.id.caller_extra_name);
    ImageView profileImage = findViewById(R.id.profile_image);
    ((CircleImageView) profileImage).setDisableCircularTransformation(isConferenceMaster);
    TextView callStatus = findViewById(R.id.caller_status);

    // Setup buttons (states: 1 established, 2 ringing, 4 on hold)
    showHangupButton(!call.isGSMCall() || 2 != call.getCallState());
    showAnswerButton(call.getCallState() == 2
        && !call.isGSMCall()
        && call.isIncoming);
    showDialButton(call.getCallState() == 1
        && !call.isGSMCall());
    showRecordText(call.isRecording);
    showOptionLayout(!call.isGSMCall()
        || !call.isIncoming
        || call.getCallState() != 2);
    showMicrophoneLayout((!call.isGSMCall()
        && (call.getCallState() == 1))
        || call.getCallState() == 4);
    showAudioOutputLayout(!call.isGSMCall()
        || (call.getCallState() == 1)
        || call.getCallState() == 4);

    // Set caller info
    // Internal or external
    String callerExtraName = Ui.formatDisplayCallExtraName(call, this);
    // An empty extra name hides the view and leaves its old text in place.
    if (!TextUtils.isEmpty(callerExtraName)) {
      externalCallerName.setText(callerExtraName);
    }
    externalCallerName.setVisibility(TextUtils.isEmpty(callerExtraName) ? View.GONE : View.VISIBLE);

    if (isConferenceMaster) {
      Logger.i("This is a conference. I'm the conference master");
      Call.Party[] conferenceParties = call.getConferencesParties();
      callerName.setText(getResources().getString(R.string.callcontrol_text_conference));
      // With null or empty parties, the number view keeps the text it already had.
      if (conferenceParties != null && conferenceParties.length > 0) {
        callerNumber.setText(getResources().getString(R.string.callcontrol_text_conference_number_members, conferenceParties.length));
      }
      profileImage.setImageDrawable(getResources().getDrawable(R.drawable.conference_button_style,
          profileImage.getContext().getTheme()));

      // Visible fragments are refreshed so their member lists match the new call state.
      Fragment membersFragment = getSupportFragmentManager()
          .findFragmentByTag(TAG_FRAGMENT_CONFERENCE_MEMBERS);
      if (membersFragment != null && membersFragment.isVisible()) {
        ((ConferenceMembersFragment) membersFragment).updateMembers();
      }

      Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CALL_OPTIONS);
      if (fragment != null && fragment.isVisible()) {
        ((CallOptionsFragment) fragment).updateMembers();
      }

      // For a conference, tapping the avatar opens the members fragment in place of the call
      // layout, on the back stack.
      profileImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showCallControlView(false);
          Fragment fragment = new ConferenceMembersFragment();
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.layout_fragment, fragment, TAG_FRAGMENT_CONFERENCE_MEMBERS);
          transaction.addToBackStack(null);
          transaction.commit();
        }
      });
    } else {
      // Both fragments close whenever the current call is not a conference master.
      removeConferenceMembersFragment();
      removeOptionsFragment();
      callerNumber.setText(Ui.formatDisplayCallRemoteNumber(call));
      callerName.setText(call.displayedLabel != null ? call.displayedLabel : "");
      // Photo for defined contacts
      if (call.displayedPhoto != null) {
        Ui.setImageView(this, profileImage, call.displayedPhoto);
      } else {
        profileImage.setImageDrawable(getResources()
            .getDrawable(R.drawable.profile_placeholder, profileImage.getContext().getTheme()));
      }
      // The listener is cleared so the avatar of an ordinary call opens nothing.
      profileImage.setOnClickListener(null);

      // Display the secure call shield
      final View shield = findViewById(R.id.secure_call_shield);
      // The shield is only updated here, in the non-conference branch.
      shield.setVisibility(call.isSecuredCall() ? View.VISIBLE : View.GONE);
    }

    // Run last, after the views are filled, so the state text and ticker reflect this call.
    setCallState(call, callStatus, mHandlerCurrentCall, mTimerTickCurrentCall);
  }

  public Call getInactiveCall() {
    return mInactiveCall;
  }

  private void setInactiveCall(Call call) {
    mInactiveCall = call;
    // Only the panel is hidden here. The inactive ticker stops on its next run because
    // getInactiveCall is then null.
    if (call == null) {
      showInactiveCallLayout(false);
      return;
    }
    boolean isConferenceMaster = call.isConference() && call.isConferenceMaster();
    TextView callerNumber = findViewById(R.id.inactive_caller_number);
    TextView callerName = findViewById(R.id.inactive_caller_name);
    ImageView profileImage = findViewById(R.id.inactive_profile_image);
    ((CircleImageView) profileImage).setDisableCircularTransformation(isConferenceMaster);
    TextView callStatus = findViewById(R.id.inactive_caller_status);

    // Set caller info
    // Internal or external
    if (isConferenceMaster) {
      Call.Party[] conferenceParties = call.getConferencesParties();
      callerName.setText(getResources().getString(R.string.callcontrol_text_conference));
      if (conferenceParties != null && conferenceParties.length > 0) {
        callerNumber.setText(getResources().getString(R.string.callcontrol_text_conference_number_members, conferenceParties.length));
      }
      profileImage.setImageDrawable(getResources().getDrawable(R.drawable.conference_button_style,
          profileImage.getContext().getTheme()));

    } else {
      callerNumber.setText(Ui.formatDisplayCallRemoteNumber(call));
      callerName.setText(call.displayedLabel != null ? call.displayedLabel : "");
      if (call.displayedPhoto != null) {
        Ui.setImageView(this, profileImage, call.displayedPhoto);
      } else {
        profileImage.setImageDrawable(getResources()
            .getDrawable(R.drawable.profile_placeholder, profileImage.getContext().getTheme()));
      }
    }

    // Uses the inactive call's own handler and runnable, so the current call's timer is not
    // affected.
    setCallState(call, callStatus, mHandlerInactiveCall, mTimerTickInactiveCall);
  }

  public void onHoldClicked(View view) {
    Logger.in();
    // Each option action first closes the options fragment and then logs an analytics event.
    removeOptionsFragment();
    FirebaseHandler.logAnalytics(this, "hold_unhold");
    final PhoneControls pcs = PhoneControls.getInstance();
    if (pcs == null) {
      Logger.w("PhoneControls is null. this should never happen.");
      return;
    }
    if (getCurrentCall() != null) {
      pcs.holdCall(getCurrentCall());
    }
  }

  public void onUnHoldClicked(View view) {
    Logger.in();
    removeOptionsFragment();
    FirebaseHandler.logAnalytics(this, "hold_unhold");
    final PhoneControls pcs = PhoneControls.getInstance();
    if (pcs == null) {
      Logger.w("PhoneControls is null. this should never happen.");
      return;
    }
    if (getCurrentCall() != null) {
      // Unholding a VoIP call while a native GSM call is ongoing needs confirmation. OK reads the
      // current call at tap time, which can differ from the call shown when the dialog opened.
      if (NativeGSMCallListener.hasCallOngoing() && !getCurrentCall().isGSMCall()) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
            android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        builder
            .setMessage(getString(R.string.phonecontrol_info_unholdSoftphoneCall))
            .setTitle("")
            .setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                })
            .setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    pcs.unholdCall(getCurrentCall());
                    dialog.dismiss();
                  }
                }).create().show();
      } else {
        pcs.unholdCall(getCurrentCall());
      }
    }
  }

  public void onMergeClicked(View view) {
    Logger.in();
    removeOptionsFragment();
    FirebaseHandler.logAnalytics(getApplicationContext(), "merges");
    final PhoneControls pcs = PhoneControls.getInstance();
    if (pcs == null) {
      Logger.w("PhoneControls is null. this should never happen.");
      return;
    }
    if (getCurrentCall() != null) {
      // The inactive call is passed as it is and is null when only one call exists.
      pcs.merge(getCurrentCall(), getInactiveCall());
    }
  }

  public void onTransferClicked(View view) {
    Logger.in();
    removeOptionsFragment();
    FirebaseHandler.logAnalytics(this, "transfers");
    final PhoneControls pcs = PhoneControls.getInstance();
    if (pcs == null) {
      Logger.w("PhoneControls is null. this should never happen.");
      return;
    }
    if (getCurrentCall() != null) {
      pcs.transfer(getCurrentCall(), getInactiveCall());
    }
  }

  public void onRecordStartClicked(View view) {
    Logger.in();
    removeOptionsFragment();
    FirebaseHandler.logAnalytics(getApplicationContext(), "records");
    final PhoneControls pcs = PhoneControls.getInstance();
    if (pcs == null) {
      Logger.w("PhoneControls is null. this should never happen.");
      return;
    }
    if (getCurrentCall() != null) {
      pcs.startRecording(getCurrentCall());
    }
  }

  public void onRecordStopClicked(View view) {
    Logger.in();
    removeOptionsFragment();
    FirebaseHandler.logAnalytics(getApplicationContext(), "records");
    final PhoneControls pcs = PhoneControls.getInstance();
    if (pcs == null) {
      Logger.w("PhoneControls is null. this should never happen.");
      return;
    }
    if (getCurrentCall() != null) {
      pcs.stopRecording(getCurrentCall());
    }
  }

  /**
   * Opens the contact picker with a "new_call" action tied to the current call's id. This path has
   * no keyguard check and does not use a new task.
   */
  public void onNewCallClicked(View view) {
    Logger.in();
    removeOptionsFragment();
    String title = getResources().getString(R.string.contact_title_selectionfor_new_call);
    Bundle data = new Bundle();
    data.putBoolean("PICKABLE_CONTACT", true);
    data.putString("PICKABLE_ACTION", "new_call");
    data.putString("PICKABLE_DATA", title);
    data.putString("PICKABLE_CALLID", getCurrentCall().getCallId());
    NavigateTo.contactsActivity(this, data);
  }

  public void onSwitchVoipClicked(View view) {
    if (getCurrentCall() != null) {
      PhoneControls pcs = PhoneControls.getInstance();
      // Passes the current call to toggleTermninal and then closes the options fragment.
      pcs.toggleTermninal(mCurrentCall);
    }
    removeOptionsFragment();
  }

  /**
   * Closes the options fragment and logs entry; nothing else is done.
   */
  public void onSendToSubstituteClicked(View view) {
    Logger.in();
    removeOptionsFragment();
  }

  public void onSendToSwitchboardClicked(View view) {
    Logger.in();
    removeOptionsFragment();
  }

  public void onSendToVoicemailClicked(View view) {
    Logger.in();
    removeOptionsFragment();
  }

  public void onSendMessageClicked(View view) {
    Logger.in();
    removeOptionsFragment();
  }

  /**
   * Returns false when no KeyguardManager is available.
   */
  private boolean isDeviceLocked() {
    KeyguardManager myKM = (KeyguardManager) App.getAppContext()
        .getSystemService(KEYGUARD_SERVICE);
    if (myKM != null) {
      boolean phoneLocked = myKM.isKeyguardLocked();
      Logger.d("Is phoe Locked ? " + phoneLocked);
      return phoneLocked;
    } else {
      return false;
    }
  }

  private void askForUnlockAPI26(Bundle data) {
    final KeyguardManager myKM = (KeyguardManager) App.getAppContext()
        .getSystemService(KEYGUARD_SERVICE);
    // On API 26 and up, keyguard dismissal is requested and the time recorded. In both branches
    // the contacts screen opens as a new task right away, without waiting for the callback, whose
    // methods only log.
    if (myKM != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
      Logger.d("Rquest for dismiss keygrard");
      KEYGUARD_REQUIRED = System.currentTimeMillis();
      myKM.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
        @Override
        public void onDismissError() {
          Logger.w("On error !!");
          super.onDismissError();
        }

        @Override
        public void onDismissSucceeded() {
          Logger.d("On success !!");
          super.onDismissSucceeded();
          myKM.isKeyguardLocked();
        }

        @Override
        public void onDismissCancelled() {
          Logger.d("On dismiss. Cancelled");
          super.onDismissCancelled();
          myKM.isKeyguardLocked();
        }
      });

      NavigateTo.contactsActivityAsNewTask(this, data);
    } else {
      NavigateTo.contactsActivityAsNewTask(this, data);
    }
  }

  public void onRedirectClicked(View view) {
    Logger.in();
    removeOptionsFragment();
    // The picker title uses the call's label, or the formatted remote number when there is no
    // label. When locked, the request goes through askForUnlockAPI26; otherwise contacts opens
    // normally.
    String title = getCurrentCall().displayedLabel != null ? getCurrentCall().displayedLabel
        : Ui.formatDisplayCallRemoteNumber((getCurrentCall()));
    Bundle data = new Bundle();
    data.putBoolean("PICKABLE_CONTACT", true);
    data.putString("PICKABLE_ACTION", "redirect");
    data.putString("PICKABLE_DATA", title);
    data.putString("PICKABLE_CALLID", getCurrentCall().getCallId());
    if (isDeviceLocked()) {
      askForUnlockAPI26(data);
    } else {
      NavigateTo.contactsActivity(this, data);
    }
  }

  /**
   * Same path as hang-up, but the options fragment is closed first.
   */
  public void onDropClicked(View view) {
    Logger.in();
    removeOptionsFragment();
    PhoneControls phoneControls = PhoneControls.getInstance();
    if (phoneControls == null) {
      Logger.w("PhoneControls is null. this should never happen.");
      this.sanitize();
    }

    Call call = getCurrentCall();
    if (call != null && phoneControls != null) {
      phoneControls.disconnect(call);
    }
  }

  public void onAddPartyClicked(View view) {
    Logger.in();
    removeOptionsFragment();
    // Builds the same bundle as redirect with the "addParty" action, and uses the same lock check.
    String title = getCurrentCall().displayedLabel != null ? getCurrentCall().displayedLabel
        : Ui.formatDisplayCallRemoteNumber((getCurrentCall()));
    Bundle data = new Bundle();
    data.putBoolean("PICKABLE_CONTACT", true);
    data.putString("PICKABLE_ACTION", "addParty");
    data.putString("PICKABLE_DATA", title);
    data.putString("PICKABLE_CALLID", getCurrentCall().getCallId());
    if (isDeviceLocked()) {
      askForUnlockAPI26(data);
    } else {
      NavigateTo.contactsActivity(this, data);
    }
  }

  /**
   * Returns true only when the fragment existed and was not already being removed. commitNow
   * removes it synchronously, so a lookup by tag right after no longer finds it. Home handling
   * relies on this.
   */
  private boolean removeOptionsFragment() {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CALL_OPTIONS);
    if (fragment != null) {
      if (fragment.isRemoving()) {
        return false;
      }
      getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
      return true;
    }
    return false;
  }

  /**
   * Same contract as removeOptionsFragment, for the conference members fragment.
   */
  private boolean removeConferenceMembersFragment() {
    Fragment fragment = getSupportFragmentManager()
        .findFragmentByTag(TAG_FRAGMENT_CONFERENCE_MEMBERS);
    if (fragment != null) {
      if (fragment.isRemoving()) {
        return false;
      }
      getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
      return true;
    }
    return false;
  }

  /**
   * Static accessor for the focus-driven foreground flag.
   */
  public static boolean isIsCallControlInForeground() {
    return isCallControlInForeground;
  }
}
