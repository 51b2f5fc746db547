/*
 * Maps a presence tag to its icon drawable, with one distinct icon for each of the nine tags it
 * knows. Null or empty tags return 0 before any matching.
 */
package com.galvevik.vera.utils;

import com.galvevik.vera.R;

public class PresenceStateToIconConverter {
    public static int getPresenceIconResourceId(String presenceStateTag) {
        int resourceId = 0;

        if (presenceStateTag == null || presenceStateTag.isEmpty()) {
            return resourceId;
        }

        // The trimmed tag must match exactly and is case-sensitive; a tag with no matching case
        // returns 0, so callers must handle a missing icon.
        switch (presenceStateTag.trim()) {
            case "$professionalActivity$atDesk$available":
                resourceId = R.drawable.main_available;
                break;
            case "$professionalActivity$atDesk$working":
                resourceId = R.drawable.main_working;
                break;
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                resourceId = R.drawable.main_meeting;
                break;
            case "$professionalActivity$notAtDesk$lunch":
                resourceId = R.drawable.main_lunch;
                break;
            case "$professionalActivity$notAtDesk$travelling":
                resourceId = R.drawable.main_travel;
                break;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                resourceId = R.drawable.main_training;
                break;
            case "$personalActivity$away":
                resourceId = R.drawable.main_away;
                break;
            case "$personalActivity$sick":
                resourceId = R.drawable.main_sick;
                break;
            case "$personalActivity$holidays":
                resourceId = R.drawable.main_holiday;
                break;
        }

        return resourceId;
    }
}
