/*
 * Ties the app's process-wide lifecycle to call handling, sync and the floating call button.
 * initialize registers an observer on ProcessLifecycleOwner, so it must run before the events it
 * needs to see. One static bundle, actionToExecute, carries a pending redirect:
 * resumeOnCallRedirect sets it, onStart consumes it, and resumeOnCallControl, onResume and onPause
 * clear it. When the overlay setting is off and calls are active, onStart uses that bundle to
 * choose between the contacts screen and the call control screen.
 */
package com.galvevik.vera.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.services.PopupPromotingPrecallService;

public class LifeCycleFactory {

    /**
     * Pending redirect bundle. Null means the next foreground start opens call control if any
     * calls exist.
     */
    private static Bundle actionToExecute = null;

    public static void initialize() {

        /*-- Initialize the process lifecycle --*/
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {

            /**
             * Appli in foreground
             * * mtrx initialisation
             * * redirect to contacts or callcontrol while calls are ongoing
             * @param owner lifecycle owner
             */
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                Logger.in("state ? " + getCurrent());
                // launch mtrx
                MtrxControl.synch(new MtrxControl.MtrxSyncAction(1));

                // The redirect happens only when the overlay call button setting is off. Otherwise
                // the pending bundle is simply dropped at the end.
                if (!Settings.isOverlayCallButton(App.getAppContext())) {
                    // check again if callstate is emptyyy, we never knpow!
                    if (CallState.initialize().getCalls().size() == 0) {
                        // Cleared here because the early return skips the reset at the end of the
                        // method.
                        actionToExecute = null;
                        return;
                    }
                    if (CallState.initialize().getCalls().size() > 0) {
                        Logger.i("LifeCyle callstate size " + CallState.initialize().getCalls().size()
                                + "actionToExecute ?" + (actionToExecute!= null));
                        // A pending bundle sends the user to contacts to finish a redirect.
                        // Without one, the call control screen opens as a new task, and the bundle
                        // passed there is null.
                        if (actionToExecute != null) {
                            Logger.d("Navigate to contact for redirect");
                            NavigateTo.contactsActivity(App.getAppContext(), actionToExecute);
                        } else {
                            Logger.d("Navigate to callcontrol");
                            NavigateTo.groupCallControlActivityAsNewTask(App.getAppContext(), actionToExecute);
                        }
                    }
                }
                // Each start consumes the pending action, so a redirect that is requested once is
                // applied at most once.
                actionToExecute = null;
            }

            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                Logger.in();
                //check again for call state to make sure the display is ok
                Logger.i("LifeCyle callstate size " + CallState.initialize().getCalls().size());
                // Hidden while the app is resumed and shown again in onPause, so the floating
                // button appears only while the app is not resumed.
                CallFloatingButtonShower.hide();
                actionToExecute = null;
                // Queues work on PopupPromotingPrecallService with the "check" extra set to true
                // on each resume.
                Intent i = new Intent(App.getAppContext(), PopupPromotingPrecallService.class);
                i.putExtra("check", true);
                PopupPromotingPrecallService.enqueueWork(App.getAppContext(), i);
            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                Logger.in();
                actionToExecute = null;
                CallFloatingButtonShower.show();
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                Logger.in();
                // The ringer is stopped only when a PhoneControls instance exists.
                if (PhoneControls.getInstance() != null) {
                    PhoneControls.getInstance().stopRinger();
                }
                MtrxControl.synch(new MtrxControl.MtrxSyncAction(2));
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                Logger.in();
                CallFloatingButtonShower.destroy();
                CallControlUIHelper.destroy();
            }

            @Override
            public void onCreate(LifecycleOwner owner) {
                Logger.in();
                // Set up when the process lifecycle is created. onDestroy tears down both the
                // button and the call control helper.
                CallFloatingButtonShower.initialize();
            }
        });
    }

    public static Lifecycle.State getCurrent() {
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
    }

    /**
     * Any state below RESUMED counts as background, so STARTED (visible but not resumed) also
     * returns true.
     */
    public static boolean isAppBackground () {
        return !getCurrent().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * Stores the bundle for the next onStart. An onResume or onPause that comes before that start
     * discards it.
     */
    public static void resumeOnCallRedirect(Bundle action) {
        Logger.d("Add actionToExecute");
        actionToExecute = action;
    }

    /**
     * Drops any pending redirect, so the next onStart falls back to call control when calls exist.
     */
    public static void resumeOnCallControl() {
        actionToExecute = null;
    }


}
