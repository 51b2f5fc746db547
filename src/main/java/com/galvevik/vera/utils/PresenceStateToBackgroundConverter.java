/*
 * Maps a presence tag to the drawable used as its background. Available is green; working,
 * customer meeting, lunch, travelling and course training are yellow; away, sick and holidays are
 * red. Null, empty and unrecognised tags return 0.
 */
package com.galvevik.vera.utils;

import com.galvevik.vera.R;

public class PresenceStateToBackgroundConverter {
    public static int getPresenceBackgroundResourceId(String presenceStateTag) {
        int resourceId = 0;

        if (presenceStateTag == null || presenceStateTag.isEmpty()) {
            return resourceId;
        }

        // The tag is trimmed, so surrounding spaces still match, but the match is exact and
        // case-sensitive. A tag with no matching case leaves 0.
        switch (presenceStateTag.trim()) {
            case "$professionalActivity$atDesk$available":
                resourceId = R.drawable.layout_background_presence_green;
                break;
            case "$professionalActivity$atDesk$working":
                resourceId = R.drawable.layout_background_presence_yellow;
                break;
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                resourceId = R.drawable.layout_background_presence_yellow;
                break;
            case "$professionalActivity$notAtDesk$lunch":
                resourceId = R.drawable.layout_background_presence_yellow;
                break;
            case "$professionalActivity$notAtDesk$travelling":
                resourceId = R.drawable.layout_background_presence_yellow;
                break;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                resourceId = R.drawable.layout_background_presence_yellow;
                break;
            case "$personalActivity$away":
                resourceId = R.drawable.layout_background_presence_red;
                break;
            case "$personalActivity$sick":
                resourceId = R.drawable.layout_background_presence_red;
                break;
            case "$personalActivity$holidays":
                resourceId = R.drawable.layout_background_presence_red;
                break;
        }

        return resourceId;
    }
}
