/*
 * Runs the app's start-up sequence and holds app-wide objects. onCreate first stores the
 * application context in a static field so that code which reads it later can use it. It then sets
 * up crash reporting and decides whether stored credentials need clearing. Next it starts the
 * connectivity, contacts and call helpers and creates the realtime listeners and authentication.
 * Whether the device is rooted picks logout or login, and a final analytics event records the
 * starting theme.
 */
package com.galvevik.vera;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.galvevik.vera.core.device.LocalContactsFinderService;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.utils.CallControlUIHelper;
import com.galvevik.vera.utils.CrashlyticsUtils;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.LifeCycleFactory;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.QualarooHandler;
import com.galvevik.vera.utils.RootDetection;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.notifications.NotificationsDispatcher;

import net.danlew.android.joda.JodaTimeAndroid;

public class App extends Application {

    private Authentication authentication;
    public boolean isRooted = false;
    private RealtimeListeners realtimeListeners;

    /**
     * Stays null until onCreate runs, so getAppContext returns null before then.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        //create all lifecycles
        LifeCycleFactory.initialize();
        //initialize Token instance and init
        VeraFirebaseMessagingService.initializeToken();

        isRooted = RootDetection.isRooted(this);
        //init crashlytics
        CrashlyticsUtils.init(this);
        Logger.in();

        CrashlyticsUtils.setDeviceKey();

        //check if domain and creds has changed
        if (Domain.reset(getApplicationContext())) {
            //reset all credentials
            new Credentials().resetCredentials(getApplicationContext());
            Logger.w("Domain and credentials has been reseted. New version and platform arget detected.");
        }

        Settings.setPreferedTheme(App.getAppContext(), 1);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so the receiver lives as long as the process
        // rather than one screen.
        getApplicationContext().registerReceiver(new ConnectivityReceiver(), filter);

        final Intent intent = new Intent(this, LocalContactsFinderService.class);
        intent.putExtra("readLocalContact", true);
        // Queues the contact read as background work instead of running it inside onCreate.
        LocalContactsFinderService.enqueueWork(this, intent);

        //start global UI listeners
        CallControlUIHelper.initialize();
        PhoneControls.getInstance();

        CallState.initialize();

        CallMaker.getInstance();
        NotificationsDispatcher.initialize();
        realtimeListeners = new RealtimeListeners(this);
        authentication = new Authentication(this);

        // On a rooted device the session is ended rather than restored.
        if (isRooted) {
            Logger.i("Device rooted. Logout.");
            authentication.logout();
        } else {
            authentication.whiteLogin();
        }

        FirebaseHandler.init(this);

        JodaTimeAndroid.init(this);

        QualarooHandler.init(this);

        setAnaylitcs();
    }
    /**
     * Falls back to lazy creation when called before onCreate has set the field.
     */
    public  Authentication getAuthentication() {

        if (authentication == null) {
            authentication = new Authentication(this.getApplicationContext());
        }

       return authentication;
    }

    /**
     * Same lazy pattern as getAuthentication, and it logs each time it has to build the instance.
     */
    public RealtimeListeners getRealtimeListeners() {
        if (realtimeListeners == null) {
            Logger.d("Realtime not exists. create it.");
            realtimeListeners = new RealtimeListeners(this.getApplicationContext());
        }

        return realtimeListeners;
    }

    /**
     * Turns the theme id found at start-up into an event name, for example 3 gives
     * "theme_white_applied_at_start", while id 1 or any unlisted id gives the default name.
     */
    private void setAnaylitcs() {
        int theme = Ui.getCurrentThemeId(App.this);
        String message;
        // theme ids: 2 = black, 3 = white
        switch (theme) {
            case 2 :
                message = "theme_black_applied_at_start";
                break;
            case 3 :
                message = "theme_white_applied_at_start";
                break;
            default: message = "theme_default_applied_at_start";

        }

        FirebaseHandler.logAnalytics(App.getAppContext(), message);
    }
}
