/*
 * Reports whether the device looks rooted by running six RootBeer checks and logging the outcome.
 */
package com.galvevik.vera.utils;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

public class RootDetection {

    public static boolean isRooted(Context context) {
        Logger.i("is Rooted detection enabled ?" + true);
        boolean isRooted;

        RootBeer rootbeer = new RootBeer(context);
        boolean isRooting = rootbeer.detectRootManagementApps();
        boolean isPotentiallyDangerous = rootbeer.detectPotentiallyDangerousApps();
        // Looks for a binary named "su".
        boolean isRootedBinary = rootbeer.checkForBinary("su");
        boolean checkForRWPaths = rootbeer.checkForRWPaths();
        boolean checkSuExists = rootbeer.checkSuExists();
        boolean checkForRootNative = rootbeer.checkForRootNative();
        // All six checks run before combining, and any single positive result marks the device as
        // rooted.
        isRooted = isRooting || isPotentiallyDangerous || isRootedBinary || checkForRWPaths || checkSuExists || checkForRootNative;

        Logger.i("Device is rooted ? " + isRooted);
        return isRooted;
    }
}
