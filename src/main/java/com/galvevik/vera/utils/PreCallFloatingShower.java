/*
 * Keeps one floating caller card on screen at a time and drives it from call-state events.
 * executeShow is the gate: it needs overlay permission, the app in the background, and a non-null
 * GSM call whose state value is 2, and it tears everything down if any check fails. When it
 * passes, the singleton instance registers on EventBus, and the card is either updated in place or
 * built and added. Each CallState event then picks the active call and runs executeShow again,
 * until destroy removes the view and unregisters.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.calls.Call;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PreCallFloatingShower {
    /**
     * The card currently shown, or null; non-null means the next show only refreshes its texts.
     */
    private static PreCallFloating preCallFloating = null;

    /**
     * Exists only to receive EventBus events; the private constructor keeps this the single
     * subscriber.
     */
    private static PreCallFloatingShower instance = new PreCallFloatingShower();

    private PreCallFloatingShower() {
    }

    /**
     * Any failure is logged and swallowed. preCallFloating is then cleared, so a later show builds
     * a fresh card.
     */
    private static void createPreCallServiceLayout(Call call) {
        // The view is built on the application context with the app theme, since no activity is
        // involved.
        try {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(App.getAppContext(), R.style.AppTheme);
            preCallFloating = new PreCallFloating(contextThemeWrapper);

            // From Android O, app overlays must use TYPE_APPLICATION_OVERLAY; older versions use
            // the toast window type.
            int type = WindowManager.LayoutParams.TYPE_TOAST;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            WindowManager windowManager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);

            // Full width and content height; the flags keep the card from taking focus, keep the
            // screen on and show it over the lock screen.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);

            // Gravity.LEFT carries no relative flag, so it stays left, and x counts from the left
            // edge as the snap in PreCallFloating expects.
            layoutParams.gravity = Gravity.getAbsoluteGravity(Gravity.LEFT, View.LAYOUT_DIRECTION_RTL);
            layoutParams.x = 0;
            layoutParams.y = 0;

            // init runs before addView so the touch handler has its window manager and params once
            // the view is live.
            preCallFloating.init(windowManager, layoutParams, call);

            // Without a window manager nothing is shown, and clearing the field lets the next show
            // try again.
            if (windowManager != null) {
                windowManager.addView(preCallFloating, layoutParams);
            } else {
                preCallFloating = null;
            }
        } catch (Throwable exc) {
            Logger.e("Unexpected error precall service display!" + exc);
            preCallFloating = null;
        }
    }

    private static void show(Call call) {
        if (preCallFloating != null) {
            preCallFloating.setCurrentCall(call);
        } else {
            createPreCallServiceLayout(call);
        }
    }

    public static void executeShow(Call call) {
        // Missing permission also unregisters, so no further events arrive.
        if (!Permission.isOverlayPermissionGranted(App.getAppContext())) {
            Logger.w("PreCallfloating setting enabled, but no permissions. Discard");
            destroy();
            return;
        }

        // In the foreground the card is removed and the subscription dropped.
        if (!LifeCycleFactory.isAppBackground()) {
            destroy();
            return;
        }
        // Only call state value 2 on a GSM call qualifies; null or any other call removes the
        // card.
        boolean isPossible = call != null &&
                call.getCallState() == 2 &&
                call.isGSMCall();

        if (isPossible) {
            // The check avoids registering twice, which EventBus rejects with an exception.
            if (!EventBus.getDefault().isRegistered(instance)) {
                EventBus.getDefault().register(instance);
            }
            show(call);
        } else {
            destroy();
        }
    }

    /**
     * Removes the view only if it is still attached, and always clears the field.
     */
    private static void hide() {
        if (preCallFloating != null) {
            WindowManager windowManager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null && preCallFloating.isAttachedToWindow()) {
                windowManager.removeView(preCallFloating);
            }
        }

        preCallFloating = null;
    }

    public static void destroy() {
        hide();

        if (instance != null && EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().unregister(instance);
        }
    }

    /**
     * Runs on the main thread because it adds, updates or removes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState state) {
        // Unlike destroy, hide keeps the subscription, so a later event in the background can show
        // the card again.
        if (!LifeCycleFactory.isAppBackground()) {
            hide();
            return;
        }

        List<Call> calls = state.getCalls();

        // An empty call list gives null, which makes executeShow destroy the card.
        Call currentCall = calls.size() > 0 ? calls.get(CallsUtils.getActiveCallIndex(calls)) : null;

        executeShow(currentCall);
    }
}
