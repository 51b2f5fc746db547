/*
 * A draggable overlay card that shows the caller's photo, name and number for a call. Each
 * constructor inflates the card layout through a theme wrapper. init then stores the window
 * manager and layout params, fills in the call details and registers the view as its own touch and
 * click listener. Dragging moves the window by rewriting the layout params. On release, the card
 * jumps to the left or right edge. A release within the tap tolerance counts as a click, and the
 * click asks PreCallFloatingShower to remove the card. init must run before any touch arrives,
 * because onTouch reads the stored window manager and params.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.graphics.Point;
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
import com.galvevik.vera.core.models.calls.Call;

import de.hdodenhof.circleimageview.CircleImageView;

public class PreCallFloating extends LinearLayout implements View.OnTouchListener, View.OnClickListener {

    /**
     * Raw pixel movement allowed between press and release for the gesture to still count as a
     * tap. Both axes must stay under it: moving 4 px right and 7 px down is a click, while moving
     * 12 px is a drag.
     */
    private static final float CLICK_DRAG_TOLERANCE = 10;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Raw screen position of the finger at ACTION_DOWN; every move and the tap test are measured
     * from here, not from the previous event.
     */
    private float initialTouchX;
    private float initialTouchY;
    /**
     * Window offsets at ACTION_DOWN, to which the drag distance is added.
     */
    private int initialX;
    private int initialY;

    public PreCallFloating(Context context) {
        super(context);
        // The theme wrapper is used only for inflating the layout; the view itself keeps the
        // context handed to super.
        context = new ContextThemeWrapper(context, Ui.getCurrentThemeId(context));
        inflate(context, R.layout.precall_floating, this);
    }

    public PreCallFloating(Context context, AttributeSet attrs) {
        super(context, attrs);
        context = new ContextThemeWrapper(context, Ui.getCurrentThemeId(context));
        inflate(context, R.layout.precall_floating, this);
    }

    public PreCallFloating(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        context = new ContextThemeWrapper(context, Ui.getCurrentThemeId(context));
        inflate(context, R.layout.precall_floating, this);
    }

    /**
     * Stores what onTouch needs to move the window, so this must be called before the view is
     * added or touched.
     */
    public void init(WindowManager windowManager, WindowManager.LayoutParams layoutParams, Call call) {
        this.windowManager = windowManager;
        this.layoutParams = layoutParams;

        setCurrentCall(call);

        setOnTouchListener(this);
        setOnClickListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = layoutParams.x;
                initialY = layoutParams.y;
                initialTouchX = motionEvent.getRawX();
                initialTouchY = motionEvent.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                // Jumps to whichever half the card was released in. With a 1080 px display, x=600
                // is at least 540 and becomes 1080, while x=300 becomes 0. This runs before the
                // tap test, so taps also snap.
                layoutParams.x = layoutParams.x >= size.x / 2 ? size.x : 0;
                windowManager.updateViewLayout(view, layoutParams);
                float xDiff = motionEvent.getRawX() - initialTouchX;
                float yDiff = motionEvent.getRawY() - initialTouchY;
                if (Math.abs(xDiff) < CLICK_DRAG_TOLERANCE && Math.abs(yDiff) < CLICK_DRAG_TOLERANCE) {
                    // performClick triggers onClick, which tears the overlay down.
                    return this.performClick();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Offsets are relative to the press. A press at raw (200,500) with the window at
                // (0,100), then a move to (250,480), places the window at (50,80).
                int newX = Math.round(motionEvent.getRawX() - initialTouchX);
                int newY = Math.round(motionEvent.getRawY() - initialTouchY);
                layoutParams.x = initialX + newX;
                layoutParams.y = initialY + newY;
                windowManager.updateViewLayout(view, layoutParams);
                return true;
            default:
                // Any other action, such as cancel, falls back to the view's default touch
                // handling.
                return super.onTouchEvent(motionEvent);
        }
    }

    public void setCurrentCall(Call call) {
        // With a null call the card keeps whatever it showed before.
        if (call == null) {
            Logger.w("Call is null. Unexpected");
            return;
        }

        final CircleImageView profileImage = findViewById(R.id.profile_image);
        // Loads the call's photo when one is set, and otherwise shows the launcher icon.
        if (!TextUtils.isEmpty(call.displayedPhoto)) {
            Ui.setImageView(App.getAppContext(), profileImage, call.displayedPhoto);
        } else {
            profileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
        }

        // A null name or number is shown as an empty string below.
        String callerName = Ui.formatDisplayCallRemoteLabel(call, profileImage.getContext());

        String callerNumber = Ui.formatDisplayCallRemoteNumber(call);

        ((TextView) findViewById(R.id.caller_name)).setText(callerName == null ? "" : callerName);
        ((TextView) findViewById(R.id.caller_number)).setText(callerNumber == null ? "" : callerNumber);
    }

    @Override
    public void onClick(View v) {
        // Removes the window and unregisters the shower from the event bus.
        Logger.d("On click. Hide me!!!");
        PreCallFloatingShower.destroy();
    }
}
