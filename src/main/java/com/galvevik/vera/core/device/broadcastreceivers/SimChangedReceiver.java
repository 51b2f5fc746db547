/*
 * Listens for SIM-state broadcasts and calls whiteLogin on the app's authentication object when
 * the state extra is LOADED or NOT_READY; intents without extras or without that extra are
 * ignored.
 */
package com.galvevik.vera.core.device.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvevik.vera.App;
import com.galvevik.vera.utils.Logger;

public class SimChangedReceiver extends BroadcastReceiver {

    /**
     * Name of the extra read for the SIM state; states other than the two matched below are only
     * logged.
     */
    private static final String EXTRA_SIM_STATE = "ss";

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.d("RCV SimChanged " + intent.toString());

        if (intent.getExtras() == null) {
            return;
        }

        String simState = intent.getExtras().getString(EXTRA_SIM_STATE);

        if (simState == null) {
            return;
        }

        Logger.d("sim changed! Type: " + simState);
        if ("LOADED".equals(simState) || "NOT_READY".equals(simState)) {
            Logger.i("Sim card loaded detected. Try a whiteLogin");
            ((App) context.getApplicationContext()).getAuthentication().whiteLogin();
        }

    }
}
