/*
 * Keeps at most one floating call-control menu on screen as a system overlay while the app is in
 * the background. Sticky CallState events arrive on the main thread and go to executeShow, which
 * picks the active call and then either shows the menu for it or hides it. Showing reuses the
 * existing menu by updating its call; otherwise it checks the user setting and the overlay
 * permission, then builds the window. All instances share the static fabMenu field. initialize
 * must run before any events arrive, and destroy hides the menu before unregistering.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.calls.Call;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallFloatingButtonShower {

    /**
     * Eagerly created single subscriber. EventBus holds this object, while the static methods work
     * on the shared fabMenu.
     */
    private static CallFloatingButtonShower instance = new CallFloatingButtonShower();
    /**
     * Non-null only while a menu has been built and handed to the window manager. It is reset to
     * null on any creation failure and by hide, so show can tell whether to reuse the menu or
     * create one.
     */
    private static MovableFloatingActionMenu fabMenu = null;

    private CallFloatingButtonShower() {
    }

    /**
     * The isRegistered guard allows repeated calls, because EventBus rejects registering the same
     * subscriber twice. Since the handler is sticky, registering also delivers the last posted
     * CallState right away.
     */
    public static CallFloatingButtonShower initialize() {
        if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    public static void destroy() {
        hide();
        EventBus.getDefault().unregister(instance);
    }

    /**
     * The menu is built with a themed application context because it lives outside any activity.
     * Any Throwable is logged and leaves fabMenu null, so a later show simply tries again.
     */
    private static void createCallFloatingButton(Call callToDisplay) {

        try {
            ContextThemeWrapper ctw = new ContextThemeWrapper(App.getAppContext(), R.style.AppTheme);

            fabMenu = new MovableFloatingActionMenu(ctw);

            int LAYOUT_FLAG;
            // Android O and later require TYPE_APPLICATION_OVERLAY for overlay windows; older
            // versions use TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            WindowManager windowManager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            // FLAG_NOT_FOCUSABLE leaves key input to whatever is underneath. The other flags keep
            // the screen on and let the window appear over the lock screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
            // LEFT is already absolute, so this resolves to LEFT and params.x counts from the left
            // edge whatever the layout direction.
            params.gravity = Gravity.getAbsoluteGravity(Gravity.LEFT, View.LAYOUT_DIRECTION_RTL);
            // Uses the saved position when there is one, otherwise the window origin (0, 0).
            Point pt = Settings.getFloatingButtonPosition(App.getAppContext());
            if (pt != null) {
                params.x = pt.x;
                params.y = pt.y;
            } else {
                params.x = 0;
                params.y = 0;
            }

            // init receives the window manager and the same params object before the view is
            // added.
            fabMenu.init(windowManager, params, callToDisplay);

            // Without a window manager nothing is shown, and fabMenu is cleared so the next show
            // retries.
            if (windowManager != null) {
                windowManager.addView(fabMenu, params);
            } else {
                fabMenu = null;
            }
        } catch (Throwable e) {
            Logger.e(e.getLocalizedMessage());
            fabMenu = null;
        }
    }

    /**
     * An existing menu is updated even if the setting or permission has since changed. Only a new
     * menu is gated by the setting and then the permission.
     */
    private static void show(Call callToDisplay) {
        Logger.in();

        if (fabMenu != null) {
            fabMenu.setCurrentCall(callToDisplay);
            Logger.d("Floating button already displayed.");
            return;
        }

        if (!Settings.isOverlayCallButton(App.getAppContext())) {
            Logger.d("Call floating setting not enabled.");
            return;
        }

        if (!Permission.isOverlayPermissionGranted(App.getAppContext())) {
            Logger.w("Call floating setting enabled, but no permissions.");
            return;
        }

        createCallFloatingButton(callToDisplay);
    }

    /**
     * While the app is in the foreground, events are ignored entirely, so they neither show nor
     * hide the menu.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState cs) {
        if (!LifeCycleFactory.isAppBackground()) {
            return;
        }

        executeShow(cs.getCalls());
    }

    /**
     * calls must be non-null. For a non-empty list, getActiveCallIndex returns 0 or 1, never -1.
     */
    private static void executeShow(List<Call> calls) {
        Call callToDisplay = null;
        if (calls.size() > 0) {
            int indexCall = CallsUtils.getActiveCallIndex(calls);
            callToDisplay = calls.get(indexCall);
        }

        // only call states 1 and 4 keep the floating button on screen
        boolean validStateToDisplay = callToDisplay != null && (callToDisplay.getCallState() == 1 || callToDisplay.getCallState() == 4);
        if (validStateToDisplay) {
            show(callToDisplay);
        } else {
            hide();
        }
    }

    /**
     * Re-evaluates from the current CallState without waiting for an event. Unlike the event path,
     * it does not check whether the app is in the background.
     */
    public static void show() {
        executeShow(CallState.initialize().getCalls());
    }

    /**
     * Safe to call repeatedly. removeView runs only when the view is attached, and fabMenu is
     * cleared in every case.
     */
    public static void hide() {
        Logger.in();
        if (fabMenu != null) {
            WindowManager windowManager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null && fabMenu.isAttachedToWindow()) {
                windowManager.removeView(fabMenu);
            }
        }

        fabMenu = null;
    }

}
