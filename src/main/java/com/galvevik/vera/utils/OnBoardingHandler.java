/*
 * Tracks, in a private SharedPreferences file, whether onboarding has been shown, and decides
 * whether to show it. shouldDisplay(Context) returns true only when no timestamp key is stored,
 * the session credentials report a logged-in user, and CallState holds no calls.
 * setHasBeenDisplayed(Context) stores the current time under that key, after which
 * isHasBeenDisplayed returns true and shouldDisplay returns false. The page-based overload of
 * shouldDisplay always returns false, and reset only writes a log line.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.Credentials;

public class OnBoardingHandler {

    /**
     * Prefix for per-page keys: the page id is appended, so page 3 gives "OnBoardingDisplayPage3".
     */
    private static String ONBOARDING_DISPLAY_PAGE = "OnBoardingDisplayPage";
    private static final String ONBOARDING_SHARED_PREFERENCE_FILENAME = "OnBoardingSharedPreferences";
    private static final String ONBOARDING_DISPLAY_TIMESTAMP = "obLastDisplay";

    /**
     * Minimal condition for onboarding display
     * 1/ User's connected
     * 2/ No call state
     *
     * @return true if onboarding should be displayed. False otherwise
     */
    public static boolean shouldDisplay(final Context context) {
        // ONBOARDING ALREADY DISPLAYED :
        if (isHasBeenDisplayed(context))
            return false;
        // USER IS NOT LOGGED :
        if (!new Credentials().getSessionCredentials(context.getApplicationContext()).isLogged())
            return false;

        // WITHOUT CALLS :
        return CallState.initialize().getCalls().size() <= 0;
    }

    /**
     * Returns false for every page id. It reads none of the per-page keys that
     * setHasBeenDisplayed(Context, int[]) writes.
     */
    public static boolean shouldDisplay(final Context context, int pageId) {
        return false;
    }


    /**
     * Returns 0 when no display has been recorded; otherwise it returns the
     * System.currentTimeMillis() value stored by setHasBeenDisplayed.
     */
    public static long getTimestampLastDisplay(final Context context) {
        return context.getSharedPreferences(OnBoardingHandler.ONBOARDING_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getLong(OnBoardingHandler.ONBOARDING_DISPLAY_TIMESTAMP, 0);
    }

    /**
     * Only the presence of the timestamp key counts, not its value.
     */
    public static boolean isHasBeenDisplayed(final Context context) {

        SharedPreferences settings = context.getSharedPreferences(ONBOARDING_SHARED_PREFERENCE_FILENAME,
                Context.MODE_PRIVATE);
        return (settings.contains(ONBOARDING_DISPLAY_TIMESTAMP));
    }

    public static void setHasBeenDisplayed(final Context context) {
        SharedPreferences settings = context.getSharedPreferences(ONBOARDING_SHARED_PREFERENCE_FILENAME,
                Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but SharedPreferences updates its in-memory copy
        // at once, so a following isHasBeenDisplayed call already sees the key.
        settings.edit().putLong(ONBOARDING_DISPLAY_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    /**
     * Each id is stored under prefix plus id, with the id as the value: {2, 5} writes
     * OnBoardingDisplayPage2=2 and OnBoardingDisplayPage5=5. The timestamp key is not touched, so
     * isHasBeenDisplayed is unaffected, and an empty array writes nothing.
     */
    public static void setHasBeenDisplayed(final Context context, int[] pagesId) {
        for (int pageId : pagesId) {
            SharedPreferences settings = context.getSharedPreferences(ONBOARDING_SHARED_PREFERENCE_FILENAME,
                    Context.MODE_PRIVATE);
            settings.edit().putInt(OnBoardingHandler.ONBOARDING_DISPLAY_PAGE.concat(String.valueOf(pageId)), pageId).apply();
        }
    }


    /**
     * Writes only a log line; no stored preference is changed.
     */
    public static void reset(final Context context) {
        Logger.i("Onboarding disabled!");
    }


}
