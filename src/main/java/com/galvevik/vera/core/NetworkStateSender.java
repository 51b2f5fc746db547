/*
 * Decides whether the current user profile should use the softphone instead of GSM, based on data
 * connectivity and user settings, and writes that choice to the profile. sendNetworkState
 * registers this object on the default EventBus and posts a TriggerSend event. onMessageEvent then
 * runs on a background thread, unregisters, and computes the flag from the current connectivity
 * state. When the feature is unsupported, there is no profile, or the profile is camel,
 * sendNetworkState only makes sure the object is unregistered.
 */
package com.galvevik.vera.core;

import android.content.Context;

import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkStateSender {
    final Context context;

    public NetworkStateSender(Context context) {
        this.context = context;
    }

    /**
     * Writes only when the computed value differs from the profile's current one, which skips a
     * redundant update.
     */
    private void updateProfile(UserProfile userProfile, boolean softphoneOverGSM) {

        Logger.d("softphoneOverGSM computed: " + softphoneOverGSM + " userProfile.softphoneOverGSM: " + userProfile.useSoftphoneOverGSM);

        if (userProfile.useSoftphoneOverGSM != softphoneOverGSM) {
            userProfile.updateSoftphoneOverGSM(context, softphoneOverGSM);
        }
    }


    //
    // eventbus consumer
    //
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(TriggerSend event) {
        // Unregistering first means each post is handled at most once by this object, until
        // sendNetworkState registers it again.
        EventBus.getDefault().unregister(this);
        ConnectivityReceiver.DataNetworkState dataNetworkState = ConnectivityReceiver.getDataNetworkState();

        Logger.d("DataNetwork state " + dataNetworkState);

        // Without a data network, the profile keeps its current value.
        if (!dataNetworkState.isDataNetwork) {
            Logger.d("No network data. Cannot publish new state");
            return;
        }

        UserProfile userProfile = UserProfile.getCurrent();

        if (userProfile == null) {
            return;
        }

        // When roaming, the softphone is used only over Wi-Fi and only if the roaming setting
        // allows it; roaming on 4G gives false whatever the setting says.
        if (dataNetworkState.isRoaming) {
            boolean softphoneOverGSM = Settings.isSoftphoneOverRoaming(context) && dataNetworkState.isWifi;
            updateProfile(userProfile, softphoneOverGSM);
        } else {
            // On the home network, Wi-Fi or 4G plus the home-network setting enables it; this path
            // calls the profile update without the change check.
            boolean softphoneOverGSM = (dataNetworkState.isWifi || dataNetworkState.is4G) && Settings.isSoftphoneOverHomeNetwork(context);
            userProfile.updateSoftphoneOverGSM(context, softphoneOverGSM);
        }
    }


    class TriggerSend {

    }

    public void sendNetworkState() {
        ApplicationCapabilities applicationCapabilities = new ApplicationCapabilities(context);
        boolean featureNetworkState = applicationCapabilities.isSoftphoneOverGSMNewAPISupported();
        UserProfile userProfile = UserProfile.getCurrent();

        if (featureNetworkState && userProfile != null && !userProfile.isCamel) {
            // Registering only when not already registered avoids the exception EventBus throws on
            // a double registration.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            EventBus.getDefault().post(new TriggerSend());
        } else {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }
    }
}
