/*
 * Holds a radio group, an int value and three radio buttons captured at construction. On every
 * checked-state change it passes them, with the changed button and its new state, to a handler
 * method on the room settings activity, which makes all the decisions.
 */
package com.galvevik.vera.ui.activities;

import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class MtrxRoomSettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final MtrxRoomSettingsActivity activity;
    public final RadioGroup group;
    /**
     * Passed through unchanged on every callback; its meaning comes from the activity handler.
     */
    public final int value;
    public final RadioButton firstButton;
    public final RadioButton secondButton;
    public final RadioButton thirdButton;

    public MtrxRoomSettingsCheckedListener(MtrxRoomSettingsActivity activity, RadioGroup group,
                                                  int value,
                                                  RadioButton firstButton,
                                                  RadioButton secondButton,
                                                  RadioButton thirdButton) {
        this.activity = activity;
        this.group = group;
        this.value = value;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
    }

    @Override
    final public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The handler runs for each change, whether the button became checked or unchecked.
        activity._lambda$setupNotifications$4$MtrxRoomSettingsActivity(group, value, firstButton, secondButton, thirdButton, compoundButton, isChecked);
    }
}
