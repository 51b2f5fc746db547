// Stand-in for com.qualaroo.QualarooSurveyEventReceiver (the survey SDK, not served here): a
// BroadcastReceiver for survey events broadcast with the action intentFilter() returns, the survey
// alias in EXTRA_SURVEY_ALIAS and the event type (1 shown, 2 dismissed, 3 finished) in
// EXTRA_EVENT_TYPE.
package com.qualaroo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class QualarooSurveyEventReceiver extends BroadcastReceiver {

    public static final String ACTION_SURVEY_EVENT = "com.qualaroo.action.SURVEY_EVENT";
    public static final String EXTRA_SURVEY_ALIAS = "com.qualaroo.extra.SURVEY_ALIAS";
    public static final String EXTRA_EVENT_TYPE = "com.qualaroo.extra.EVENT_TYPE";

    public static final int EVENT_TYPE_SHOWN = 1;
    public static final int EVENT_TYPE_DISMISSED = 2;
    public static final int EVENT_TYPE_FINISHED = 3;

    public QualarooSurveyEventReceiver() {
    }

    public static String intentFilter() {
        return ACTION_SURVEY_EVENT;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_SURVEY_EVENT.equals(intent.getAction())) {
            return;
        }
        onSurveyEvent(intent.getStringExtra(EXTRA_SURVEY_ALIAS), intent.getIntExtra(EXTRA_EVENT_TYPE, 0));
    }

    public abstract void onSurveyEvent(String surveyCode, int eventType);
}
