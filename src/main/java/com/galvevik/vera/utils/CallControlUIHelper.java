/*
 * A singleton that subscribes to the EventBus and turns EventCallControlUI messages into
 * call-related UI work. That work is opening the call control screen, showing or removing
 * persistent call notifications, and switching proximity-based screen-off on or off. initialize
 * must run before any event is received, and LOG_OFF unregisters the helper. Two flags keep the
 * local and incoming notifications from overlapping. The proximity listener takes a screen-off
 * wake lock when something is near, but only while the call screen is in front or voicemail has
 * asked for the sensor.
 */
package com.galvevik.vera.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.utils.notifications.NotificationShower;
import com.galvevik.vera.utils.notifications.NotificationsIncomingCallAndroid10Service;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
 * Helper to centralize UI responsibilities outside the call control activity.
 * It reacts to events posted on the EventBus.
 * It acquires or releases the proximity wake lock to turn the screen off during a call.
 */
public class CallControlUIHelper {
	
	/**
	 * Message posted on the EventBus. type selects the branch in onMessageEvent and active says
	 * whether to turn the feature on or off. The other fields are read only by the notification
	 * branches.
	 */
	public static class EventCallControlUI {
		public final String type;
		public String number = null;
		public String label = null;
		public String bodyMessage = null;
		public final boolean active;
		public boolean isIncoming = false;
		public boolean isGsm = false;
		public String callId = null;

		public EventCallControlUI(String type, boolean active) {
			this.type = type;
			this.active = active;
		}
	}
	
	/**
	 * Values matched against EventCallControlUI.type in onMessageEvent.
	 */
	public static final String START_UI = "ccui";
	public static final String SHOW_INCOMING_NOTIFICATION = "ccnni";
	public static final String SHOW_INCOMING_VOIP_NOTIFICATION_ANDROID10 = "ccnni10";
	public static final String SWITCH_INCOMING_VOIP_ANDROID10_TOLOCAL = "sw10ToLocal";
	public static final String SHOW_LOCAL_NOTIFICATION = "ccln";
	public static final String NATIVE_CALL_ONGOING = "ccnative";
	public static final String ENABLE_SENSOR_PROXIMITY_CALLCONTROL = "esb";
	public static final String ENABLE_SENSOR_PROXIMITY_VOICEMAIL = "esbvoicemail";
	public static final String RESET = "ccsanitize";
	public static final String SHOW_FLOATING_BUTTON = "flb";
	public static final String LOG_OFF = "cclogoff";

	/**
	 * Notification ids. The local id differs from the incoming id, so removing one notification
	 * leaves the other in place.
	 */
	public final int ID_INCOMING_NOTIFICATION = 877;
	public final int ID_LOCAL_NOTIFICATION = 888;
	public final int ID_SERVER_UNREACHABLE_NOTIFICATION = 899;

	/**
	 * Records which screens asked for the proximity sensor. A true voicemail entry lets
	 * turnScreenOff act outside call control; only reset clears the map.
	 */
	private static Map<String, Boolean> sensorUI = new HashMap<String, Boolean>(2);
	/**
	 * Created eagerly when the class loads, so the constructor's sensor lookup runs on first use
	 * of the class.
	 */
	private static final CallControlUIHelper instance = new CallControlUIHelper();
	
	/**
	 * True while the local notification is shown, which stops it being posted twice.
	 */
	private boolean isNotificationShowing = false;
	/**
	 * True while an incoming call notification is up. While it is true, the local notification is
	 * not shown.
	 */
	private boolean isIncomingNotificationShowing = false;
	private Sensor proximitySensor = null;
	private SensorManager sensorManager = null;
	/**
	 * Non-null only between turnScreenOff and turnScreenOn; null means no screen-off lock is kept.
	 */
	private PowerManager.WakeLock proximityLock = null;
	private SensorEventListener proximityListener = null;
	//indicates if service is binded, avoid to multiplication binding when the same call comes.
	private boolean isServiceAndroid10Bind = false;

	private CallControlUIHelper() {
		// getDefaultSensor returns null on devices without a proximity sensor.
		if (proximitySensor == null) {
			sensorManager = (SensorManager) App.getAppContext().getSystemService(Context.SENSOR_SERVICE);
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
	}

	public static void initialize() {
		// subscribe to EventBus to listen for UI events
		if (instance != null && !EventBus.getDefault().isRegistered(instance)) {
			EventBus.getDefault().register(instance);
		}
	}

	private void reset() {
		// Clears all sensor requests, stops the listener (which also turns the screen back on),
		// and removes both the incoming and local notifications.
		sensorUI.clear();
		listenProximitySensor(false);
		showLocalNotification(false, null, false, false);
	}

	/**
	 * MUST be public : receives the events posted on the EventBus.
	 * See {@link GroupCallControlActivity}
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onMessageEvent(EventCallControlUI event) {

		if (event == null) {
			return;
		}

		switch (event.type) {
			case SHOW_INCOMING_VOIP_NOTIFICATION_ANDROID10:		
			{
				Logger.d("Intent SHOW_INCOMING_NOTIFICATION ANDROID 10" +event.active);	
							
				// Binding happens only while no bind is recorded. A second active event while the
				// flag is set goes to the else branch, which clears both flags without removing
				// the notification.
				if (event.active && !isServiceAndroid10Bind) {
					
					// bind to the service which shows the incoming call notification
					Bundle bundle = new Bundle();
					bundle.putString("message" ,event.bodyMessage);
					bundle.putString("callId",event.callId);
					Intent intent = new Intent(App.getAppContext(), NotificationsIncomingCallAndroid10Service.class);
					intent.putExtras(bundle); 
					
					// The service is bound only above API level 26. Otherwise the flag is cleared
					// and only a warning is logged.
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
						App.getAppContext().bindService(intent, new ServiceConnection() {

							@Override
							public void onServiceConnected(ComponentName name, IBinder service) {
								if(service instanceof NotificationsIncomingCallAndroid10Service.LocalBinder){
									Logger.d("Service Bind -> connected!");
									// The notification is shown through the bound service, and the
									// connection is then unbound at once.
									isServiceAndroid10Bind = true;
									((NotificationsIncomingCallAndroid10Service.LocalBinder)service).getService().showNotification(intent);
									App.getAppContext().unbindService(this);
								}
							}

							@Override
							public void onServiceDisconnected(ComponentName name) {
								Logger.d("Service Bind -> disconnected!");
							}
						}, Context.BIND_AUTO_CREATE);

						// The notification is marked as showing right after bindService, before
						// the connection arrives, so the local notification is held back
						// immediately.
						isIncomingNotificationShowing = true;
					}else {
						isIncomingNotificationShowing = false;					
						Logger.w("Android version < 10. Something wrong here!");
					}
					
				} else {
					// Only an inactive event removes the notification that the service posted.
					if (!event.active) {
						//Clean incoming call notification
						NotificationShower.removeNotification(App.getAppContext(), 992);
					}
					isServiceAndroid10Bind = false;		
					isIncomingNotificationShowing = false;
				}
				break;
			}					
			//Android 10 incoming call notification is removed so local notification should be displayed.   
			case SWITCH_INCOMING_VOIP_ANDROID10_TOLOCAL:		
			{
				// Clearing the flag first lets showLocalNotification post the local notification
				// in place of the incoming one.
				isIncomingNotificationShowing = false;
				showLocalNotification(true, event.bodyMessage != null ? event.bodyMessage : "", event.isIncoming, event.isGsm);
				break;
			}		
			
			case SHOW_INCOMING_NOTIFICATION: {
				// show a persistent notification when there is an incoming call
				Logger.d("Intent SHOW_INCOMING_NOTIFICATION " + event.active);
				// A missing number or label becomes an empty string before the notification is
				// posted.
				if (event.active) {
					// present persistant notification
					showIncomingNotification(true, event.number != null ? event.number : "",
							event.label != null ? event.label : "");
				} else {
					// remove it when the call ends
					showIncomingNotification(false, null, null);
				}

				return;
			}
			case SHOW_LOCAL_NOTIFICATION: {
				Logger.d("Intent SHOW_LOCAL_NOTIFICATION " + event.active);
				if (event.active) {
					showLocalNotification(true, event.bodyMessage != null ? event.bodyMessage : "", event.isIncoming,
							event.isGsm);
				} else {
					// Hiding also removes the incoming notification, because showLocalNotification
					// removes it on every call.
					showLocalNotification(false, null, event.isIncoming, event.isGsm);
				}
				break;
			}
			case START_UI: {
				Logger.d("Intent START_UI");
				startCallControlActivity();
				break;
			}
			case ENABLE_SENSOR_PROXIMITY_CALLCONTROL: {
				Logger.d("Intent ENABLE_SENSOR_PROXIMITY_CALLCONTROL" + event.active);
				// Each screen's request is recorded separately, but both screens share one
				// listener, so disabling either one stops the sensor for both.
				sensorUI.put(ENABLE_SENSOR_PROXIMITY_CALLCONTROL, event.active);
				listenProximitySensor(event.active);
				break;
			}
			case ENABLE_SENSOR_PROXIMITY_VOICEMAIL: {
				Logger.d("Intent ENABLE_SENSOR_PROXIMITY_VOICEMAIL" + event.active);
				sensorUI.put(ENABLE_SENSOR_PROXIMITY_VOICEMAIL, event.active);
				listenProximitySensor(event.active);
				break;
			}
			case RESET: {
				Logger.d("Intent RESET");
				reset();
				break;
			}
			case LOG_OFF: {
				Logger.d("Intent LOG_OFF");
				reset();
				// After unregistering, no events arrive until initialize is called again.
				EventBus.getDefault().unregister(instance);
				break;
			}
			default: {
				Logger.w("Event not handled! " + event.type);
			}
		}
	}

	public static void destroy() {
		// Runs reset without unregistering, so the helper still receives events afterwards.
		instance.reset();
	}

	private void startCallControlActivity() {
		Intent callControlIntent = new Intent(App.getAppContext(), GroupCallControlActivity.class);

		// NEW_TASK is required because the activity is started from the application context rather
		// than from an activity.
		callControlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		App.getAppContext().startActivity(callControlIntent);
	}

	private void showIncomingNotification(boolean show, String number, String label) {
		Logger.in("Show incoming notification ? " + show);

		if (show) {
			// intent which opens the call control activity
			Intent startModemActivity = new Intent(App.getAppContext(), GroupCallControlActivity.class);
			startModemActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NotificationShower.showNotificationChannelPersistent(ID_INCOMING_NOTIFICATION , number, label, startModemActivity);
		} else {
			NotificationShower.removeNotification(App.getAppContext(), ID_INCOMING_NOTIFICATION);
		}
	}

	private void showLocalNotification(boolean show, String bodyMessage, boolean isIncoming, boolean isGsm) {
		
		Logger.d("show local notification ? " + show);
		// The incoming notification is removed on every call, whether showing or hiding.
		NotificationShower.removeNotification(App.getAppContext(), ID_INCOMING_NOTIFICATION);
		
		if (show) {
			// For example, after an incoming VoIP notification sets isIncomingNotificationShowing,
			// a show request only logs until SWITCH_INCOMING_VOIP_ANDROID10_TOLOCAL clears that
			// flag.
			if (!isNotificationShowing && !isIncomingNotificationShowing) {
				// intent which opens the call control activity
				Intent startModemActivity = new Intent(App.getAppContext(), GroupCallControlActivity.class);
				startModemActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				NotificationShower.showNotificationChannelPersistent(ID_LOCAL_NOTIFICATION, 
						App.getAppContext().getResources().getString(R.string.non_softphone_notification_title), 
						bodyMessage == null ? "" : bodyMessage, startModemActivity);
				
				isNotificationShowing = true;
			} else
				Logger.d("Local notification already visible");
		} else {
			isNotificationShowing = false;
			NotificationShower.removeNotification(App.getAppContext(), ID_LOCAL_NOTIFICATION);
		}
	}

	private synchronized void listenProximitySensor(boolean listen) {
		
		Logger.d((listen ? "start Listening" : "stop Listening") + "listener  running ? " + (proximityListener != null));
		
		if (listen) {
			
			// The listener is registered only when none exists, so there is one listener even if
			// both screens enable the sensor.
			if (proximityListener == null) {
				proximityListener = createProximityListener();
				sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
			
		} else {
			
			// The wake lock is released before the listener is removed, so the screen comes back
			// on when sensing stops.
			turnScreenOn();

			if (proximityListener != null) {
				sensorManager.unregisterListener(proximityListener);
				proximityListener = null;
			}
		}
	}

	private synchronized void turnScreenOff() {
		
		boolean isCallControlInForeground = GroupCallControlActivity.isIsCallControlInForeground();
		Logger.d("proximityLock null ? " + (proximityLock == null) + " callcontrol UI is foreground ? " + isCallControlInForeground);
		
		// A lock is taken only if none is stored, the listener is still registered, and either the
		// call screen is in front or voicemail asked for the sensor.
		if (proximityLock == null && proximityListener != null && (isCallControlInForeground || Boolean.TRUE.equals(sensorUI.get(ENABLE_SENSOR_PROXIMITY_VOICEMAIL)))) {
			
			PowerManager powerManager = (PowerManager) App.getAppContext().getSystemService(Context.POWER_SERVICE);
			if (powerManager != null) {
				proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "vera:CallControlUIHelper");
				// With a 60000 ms timeout, the system releases the lock after one minute if no far
				// reading arrives first.
				proximityLock.acquire(60000);
				Logger.d("Proxymity acquired For 1 minute");
			} else {
				proximityLock = null;
			}
		}
	}

	private synchronized void turnScreenOn() {
		
		Logger.d("Is screen is already on ? " + (proximityLock == null));
		
		if (proximityLock != null) {
			// A lock already released by its timeout is not released again. A RuntimeException
			// from release is logged, and the field is cleared either way.
			if (proximityLock.isHeld()) {
				try {
					proximityLock.release();
				} catch (RuntimeException e) {
					Logger.w("Cannot release proximity sensor." + e.getMessage());
				}
			}
			proximityLock = null;
		}
	}

	private SensorEventListener createProximityListener() {
		
		return new SensorEventListener() {
			
			@Override
			public void onSensorChanged(SensorEvent event) {
				
				if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
					return;
				}
				
				// A reading below the maximum range counts as near. With a range of 5, a reading
				// of 0 turns the screen off and a reading of 5 turns it back on.
				if (event.values[0] < event.sensor.getMaximumRange()) {
					turnScreenOff();
				} else {
					turnScreenOn();
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

		};
	}

}
