/*
 * Combines device biometric state, stored credentials and two app settings to decide whether to
 * offer biometric login or its onboarding screen. It also switches the biometric setting on or
 * off. Every check reads live state through App.getAppContext(), so results follow the latest
 * settings.
 */
package com.galvevik.vera.utils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.device.biometric.Biometric;
import com.galvevik.vera.core.models.Settings;

/**
 * This class encapsulates conditions about the biometric state and user credential state on the device. 
 * It is used to determine if the user has to be proposed to enable or disable biometric authentication. 
 */
public class BiometricUtils {
	
	public static boolean canDisplayLoginByBiometrics() {
		
		Logger.in(Biometric.isActivatedOnDevice() +" "+Settings.isBiometricAuthenticationAllowed(App.getAppContext()) +" "+Biometric.hasCredentials());
		
		// All three must hold: biometrics active on the device, the user opted in, and credentials
		// saved.
		return Biometric.isActivatedOnDevice() 
				&& Settings.isBiometricAuthenticationAllowed(App.getAppContext()) 
				&& Biometric.hasCredentials();
	}

	public static boolean shouldDisplayOnBoarding() {
		
		Logger.d(Biometric.isActivatedOnDevice() +" "+Settings.isBiometricOnBoardDisplayed(App.getAppContext()) +" "+Settings.isBiometricAuthenticationAllowed(App.getAppContext()) +" "+Biometric.hasCredentials());
		
		// Onboarding is offered only once, and only to a user with saved credentials who has not
		// yet opted in.
		return Biometric.isActivatedOnDevice() 
				&& !Settings.isBiometricOnBoardDisplayed(App.getAppContext()) 
				&& !Settings.isBiometricAuthenticationAllowed(App.getAppContext()) 
				&& Biometric.hasCredentials();
	}
	
	public static void displayOnBoarding() {
		// The flag is set before navigating, so shouldDisplayOnBoarding returns false afterwards
		// even if the user leaves the screen without choosing.
		Settings.setBiometricOnBoardDisplayed(App.getAppContext(), true);
		NavigateTo.biometricActivity(App.getAppContext());
	}

	public static void linkToBiometric() {
		
		if (Biometric.isActivatedOnDevice()) {
			
			Settings.setBiometricAuthenticationAllowed(App.getAppContext(), true);
			
		} else {
			
			Settings.setBiometricAuthenticationAllowed(App.getAppContext(), false);
			// When biometrics are off on the device, linking is refused and the saved credentials
			// are also deleted.
			Biometric.deleteUserCredentials();
		}
	}
	
	public static void unlinkToBiometric() {
		Settings.setBiometricAuthenticationAllowed(App.getAppContext(), false);
	}
}
