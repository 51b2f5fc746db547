package com.galvevik.vera.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.calls.Call;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Floating call menu rendered through a {@link WindowManager} layer. This view is movable,
 * hence it also handles its own onTouch events. Since it extends the {@link LinearLayout},
 * the event will be propagated correctly to all of its children.
 *
 * @see MovableFloatingActionMenu#init(WindowManager, WindowManager.LayoutParams, Call)
 */

public class MovableFloatingActionMenu extends LinearLayout implements View.OnTouchListener {

    /**
     * this view should be dragged before deciding to avoid the content layer visibility.
     */
    private static final float CLICK_DRAG_TOLERANCE = 10; // Often, there will be a slight, unintentional, drag when the user taps the FAB, so we need to account for this.
    private Call call;
    /**
     * this flag will take care of the delicate work of handling the draggable vs non-draggable
     * state of the current view.
     */
    private boolean isDraggable = true; // Variable where you can stop the drag-ability
    /* to handle the drag behaviour of this level of view, we need to keep our initial state */
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    /**
     * holds the current window manager layer. this act as the render engine for this layer.
     */
    private WindowManager windowManager;
    /**
     * holds the current {@link WindowManager.LayoutParams}, other names, layer configuration parameters.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * this is the container for all the extra buttons. the @ attr id should be `popup_buttons`
     */
    LinearLayout popup_buttons;

    /**
     * @param context current app context. or an activity could be passed eiter.
     */
    public MovableFloatingActionMenu(Context context) {
        super(context);
        //make sure al views created by this activity will useProfile the same app/activity theme
        Context contextThemeWrapper = new ContextThemeWrapper(context, Ui.getCurrentThemeId(context));
        // The layout is inflated through the app theme wrapper, so its children are styled with
        // the current theme whatever context is passed.
        inflate(contextThemeWrapper, R.layout.call_floating_menu, this);
    }


    /**
     * @param context current app context. or an activity could be passed eiter.
     * @param attrs   @attrs attributes passed from the parent creator
     */
    public MovableFloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        //make sure al views created by this activity will useProfile the same app/activity theme
        Context contextThemeWrapper = new ContextThemeWrapper(context, Ui.getCurrentThemeId(context));
        inflate(contextThemeWrapper, R.layout.call_floating_menu, this);
    }

    /**
     * @param context  current app context. or an activity could be passed eiter.
     * @param attrs    view attributes.
     * @param defStyle the default style to assign to this.
     */
    public MovableFloatingActionMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // make sure al views created by this activity will useProfile the same app/activity theme
        Context contextThemeWrapper = new ContextThemeWrapper(context, Ui.getCurrentThemeId(context));
        //will attach this customized inflation layout as a child of @this. which is MovableFloatingActionMenu
        inflate(contextThemeWrapper, R.layout.call_floating_menu, this);
    }

    /**
     * this should be called after during the activity initialization. the reason this is just about registering
     * some layout parameter, and set the onTouch listener to self.
     *
     * @param windowManager the WindowManager instance that will use to render this view.
     * @param _layoutParams the layout parameters to use/register!
     * @param call          the current active call instance
     */
    public void init(WindowManager windowManager, WindowManager.LayoutParams _layoutParams, Call call) {
        // init must run before any touch or menu toggle. onTouch uses windowManager and
        // layoutParams, and popup_buttons stays null until this finds it.
        this.windowManager = windowManager;
        this.layoutParams = _layoutParams;
        popup_buttons = this.findViewById(R.id.popup_buttons);
        // apply the current call data to this view.
        setCurrentCall(call);
        // The listener is set after the call data is applied, so touches are handled only once the
        // buttons are configured.
        setOnTouchListener(MovableFloatingActionMenu.this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Remember where we started (for dragging)
                initialX = layoutParams.x;
                initialY = layoutParams.y;
                // Record the position of the touch
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:

                // update the floatingActionButton location once is dropped.
                Point point = new Point();
                windowManager.getDefaultDisplay().getSize(point);
                // Snap to the nearest side edge when released. With a 1080 px wide display, x =
                // 600 goes to 1080 and x = 400 goes to 0. This runs before the click check, so a
                // tap also snaps and stores the position.
                layoutParams.x = (layoutParams.x >= point.x / 2) ? point.x : 0;
                windowManager.updateViewLayout(view, layoutParams);
                // The snapped position is saved so the button can reappear where it was dropped.
                // Only x is snapped; y is saved as dragged.
                Settings.setFloatingButtonPosition(App.getAppContext(), new Point(layoutParams.x, layoutParams.y));

                float Xdiff = event.getRawX() - initialTouchX;
                float Ydiff = event.getRawY() - initialTouchY;


                // The check for Xdiff & Ydiff < CLICK_DRAG_TOLERANCE pixels
                // is necessary to distinguish between a click and a drag.
                // If it is a drag, no click event should occur. If it is a click, the event
                // should be passed on to the Android SDK to handle accordingly. (Call the performClick() method.)
                if (Math.abs(Xdiff) < CLICK_DRAG_TOLERANCE && Math.abs(Ydiff) < CLICK_DRAG_TOLERANCE) {
                    // A tap toggles the popup buttons between shown and hidden. A release that
                    // moved 6 px in x and 3 px in y counts as a tap. A release that moved 12 px in
                    // either axis counts as a drag and leaves the menu as it is.
                    setMenuVisibility(((getMenuVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE));
                    // The menu can be dragged only while its buttons are hidden. An open menu
                    // stays in place until it is closed.
                    setDraggable(getMenuVisibility() == View.GONE);// revert the current draggable status.
                    FirebaseHandler.logAnalytics(view.getContext(), "floatingButton_clicked");


                    return this.performClick();
                }
                // we add this return to mute linter errors. the current ACTION_UP will be handled in the if statement above.
                return true;

            // While dragging is off, moves are still consumed but the window is not repositioned.
            case MotionEvent.ACTION_MOVE:

                //prevent the view from being dragged hence, we need to only not change the X and Y coord's.
                // lets set set it draggable only when all the controls has been hidden.
                if (isDraggable) {
                    // Calculate the X and Y coordinates of the view.
                    // commonly called as translation.
                    int x = Math.round(event.getRawX() - initialTouchX);
                    int y = Math.round(event.getRawY() - initialTouchY);

                    // Update the layout with new X & Y coordinate
                    layoutParams.x = initialX + x;
                    layoutParams.y = initialY + y;
                    windowManager.updateViewLayout(view, layoutParams);
                }
                return true;
        }

        // Other actions, such as a cancel, go to the default touch handling.
        return super.onTouchEvent(event);
    }

    /**
     * @param newValue sets the draggable status of this view.
     */
    private void setDraggable(boolean newValue) {
        isDraggable = newValue;
    }

    /**
     * @return will retrieve the current visibility state of the _content_ parts of this view.
     * generally the _content_ is the layout which will hold some buttons/views. except if a different
     * holder has been provided, now it's limited to `popup_buttons`.
     */
    private int getMenuVisibility() {
        return popup_buttons.getVisibility();
    }

    /**
     * @param visibility sets the current view `visibility status`
     */
    private void setMenuVisibility(int visibility) {
        popup_buttons.setVisibility(visibility);
    }

    /**
     * this method will set the action's state to loading. this basically is used to improve the
     * visual user experience.
     */
    private void actionLoading() {
        // Hides every action and shows the loading indicator, so a second action cannot be started
        // while navigation or a call operation runs.
        findViewById(R.id.button_call_control_page).setVisibility(GONE);
        findViewById(R.id.button_redirect).setVisibility(GONE);
        findViewById(R.id.button_newCall).setVisibility(GONE);
        findViewById(R.id.button_merge).setVisibility(GONE);
        findViewById(R.id.button_transfer).setVisibility(GONE);
        findViewById(R.id.loading).setVisibility(VISIBLE);

    }

    /**
     * this method sets the current active call data
     *
     * @param call the call will be used to create the view states.
     */
    public void setCurrentCall(Call call) {

        // A null call leaves the view exactly as it was last configured.
        if (call == null) {
            Logger.w("Call is null. Unexpected");
            return;
        }

        Logger.in();

        // The conference look is used only when the call is a conference and also its master.
        // Other conference legs are shown like a single call.
        boolean isCallConference = (call.isConference() && call.isConferenceMaster());

        CircleImageView circleImageView = this.findViewById(R.id.fab_avatar_button);
        if (isCallConference) {
            circleImageView.setDisableCircularTransformation(true);
            Drawable circulous = getResources()
                    .getDrawable(R.drawable.conference_button_style, circleImageView.getContext().getTheme());
            circleImageView.setImageDrawable(circulous);

            ((TextView) findViewById(R.id.display_label)).setText(getResources().getString(R.string.callcontrol_text_conference));
        } else {
            // a single call shows a circular avatar image
            circleImageView.setDisableCircularTransformation(false);
            if (!TextUtils.isEmpty(call.displayedPhoto)) {
                Ui.setImageView(App.getAppContext(), circleImageView, call.displayedPhoto);
            } else {
                circleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
            }


            // The label falls back from the formatted remote label to the remote number. If both
            // are empty, it ends as an empty string.
            String displayLabel = Ui
                    .formatDisplayCallRemoteLabel(call, circleImageView.getContext());
            if (TextUtils.isEmpty(displayLabel)) {
                displayLabel = Ui.formatDisplayCallRemoteNumber(call);
            }

            ((TextView) findViewById(R.id.display_label)).setText(displayLabel == null ? "" : displayLabel);
        }

        //this view always performs a click action, in order to cancel the click event on this view
        //an empty listener is set
        findViewById(R.id.display_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Each setup re-evaluates its button against the current call list, so calling
        // setCurrentCall again refreshes which actions are visible.
        setupRedirectButton(findViewById(R.id.button_redirect), call);

        setupNewCallButton(findViewById(R.id.button_newCall), call);

        setupMergeButton(findViewById(R.id.button_merge), call);

        setupTransferButton(findViewById(R.id.button_transfer), call);
        setupCallControlButton(findViewById(R.id.button_call_control_page));

    }

    public void setupCallControlButton(View btn) {

        // The old listener is cleared first, so a hidden button never keeps a listener bound to an
        // earlier call.
        btn.setOnClickListener(null);// make sure all old event listener has been removed.

        // The resource string is formatted with the application name.
        String label = String.format(getResources()
                .getString(R.string.call_floating_menu_back_to_call), getResources().getString(R.string.application_name)

        );

        ((TextView) btn).setText(label);
        btn.setVisibility(View.VISIBLE);
        findViewById(R.id.loading).setVisibility(GONE);

        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.in("Floating callcontrol clicked! ");
                actionLoading();

                // A null bundle opens the call control page without the contact picker.
                NavigateTo.groupCallControlActivityAsNewTask(App.getAppContext(), null);
            }


        });

    }


    public void setupRedirectButton(View btn, Call call) {

        btn.setOnClickListener(null);// make sure all old event listener has been removed.

        boolean withMultiple = CallState.initialize().getCalls().size() > 1;

        // Redirect is offered only when there is exactly one call or none, and the call supports
        // action 406.
        if (!withMultiple && call.isCallSupportAction(406)) {
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.in("Floating Redirect clicked! ");
                    actionLoading();

                    FirebaseHandler.logAnalytics(App.getAppContext(), "floatingButton_clicked_redirect");

                    // Falls back to the formatted remote number when the call has no displayed
                    // label.
                    String label = call.displayedLabel != null ? call.displayedLabel : Ui.formatDisplayCallRemoteNumber(call);
                    Bundle data = new Bundle();
                    data.putBoolean("PICKABLE_CONTACT", true);
                    data.putString("PICKABLE_ACTION", "redirect");
                    data.putString("PICKABLE_DATA", label);
                    data.putString("PICKABLE_CALLID", call.getCallId());

                    NavigateTo.groupCallControlActivityAsNewTask(App.getAppContext(), data);

                }
            });

            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }

    }

    public void setupNewCallButton(View btn, Call call) {

        btn.setOnClickListener(null);// make sure all old event listener has been removed.

        boolean withMultiple = CallState.initialize().getCalls().size() > 1;

        // A new call is offered only without other calls and when the current call is not secured.
        if (!withMultiple && !call.isSecuredCall()) {
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.in("Floating New Call clicked! ");
                    actionLoading();

                    FirebaseHandler.logAnalytics(App.getAppContext(), "floatingButton_clicked_newCall");
                    String label = getResources().getString(R.string.contact_title_selectionfor_new_call);
                    Bundle data = new Bundle();
                    data.putBoolean("PICKABLE_CONTACT", true);
                    data.putString("PICKABLE_ACTION", "new_call");
                    data.putString("PICKABLE_DATA", label);
                    data.putString("PICKABLE_CALLID", call.getCallId());

                    NavigateTo.groupCallControlActivityAsNewTask(App.getAppContext(), data);

                }
            });

            btn.setVisibility(View.VISIBLE);

        } else {
            btn.setVisibility(View.GONE);
        }
    }

    public void setupMergeButton(View btn, Call currentCall) {
        Logger.in();
        boolean withMultiple = CallState.initialize().getCalls().size() > 1;

        btn.setOnClickListener(null);

        // Merge needs at least two calls and support for action 409 on this call.
        if (withMultiple && currentCall.isCallSupportAction(409)) {
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.in("Floating Merge clicked ");
                    actionLoading();

                    FirebaseHandler.logAnalytics(App.getAppContext(), "floatingButton_clicked_merge");
                    // The list is read again at click time, because calls may have ended since the
                    // button was set up.
                    List<Call> calls = CallState.initialize().getCalls();

                    if (calls.size() > 1) {

                        // The other call is the first entry whose id differs from the current one,
                        // looking only at the first two entries. With [A, B] and current B, A is
                        // chosen.
                        Call otherCall = currentCall.getCallId().equals(calls.get(0).getCallId()) ? calls.get(1) : calls.get(0);
                        PhoneControls phoneControls = PhoneControls.getInstance();
                        if (phoneControls == null) {
                            Logger.w("PhoneControls is null. this should never happen.");
                            // The loading state has already been shown at this point, so the menu
                            // is restored before returning.
                            setCurrentCall(currentCall);
                            return;
                        }

                        phoneControls.merge(currentCall, otherCall);
                    } else {
                        Logger.w("A single call is available. cannot execute merge!");
                        setCurrentCall(currentCall);
                    }

                }
            });
            btn.setVisibility(View.VISIBLE);

        } else {
            btn.setVisibility(View.GONE);
        }


    }

    public void setupTransferButton(View btn, Call currentCall) {

        boolean withMultiple = CallState.initialize().getCalls().size() > 1;

        btn.setOnClickListener(null);

        // Transfer needs at least two calls and support for action 408 on this call.
        if (withMultiple && currentCall.isCallSupportAction(408)) {
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.in("Floating Merge clicked ");
                    actionLoading();

                    FirebaseHandler.logAnalytics(App.getAppContext(), "floatingButton_clicked_transfer");
                    List<Call> calls = CallState.initialize().getCalls();

                    if (calls.size() > 1) {

                        // The target is chosen the same way as for merge, from the first two
                        // entries of the current call list.
                        Call otherCall = currentCall.getCallId().equals(calls.get(0).getCallId()) ? calls.get(1) : calls.get(0);
                        PhoneControls phoneControls = PhoneControls.getInstance();
                        if (phoneControls == null) {
                            Logger.w("PhoneControls is null. this should never happen.");
                            setCurrentCall(currentCall);
                            return;
                        }

                        phoneControls.transfer(currentCall, otherCall);
                    } else {
                        Logger.w("A single call is available. cannot execute merge!");
                        setCurrentCall(currentCall);
                    }

                }
            });
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }


    }


}
