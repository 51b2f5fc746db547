/*
 * Edits the name and topic of the room whose id arrives in the ROOM_ID extra, looked up through
 * MtrxRooms.getRoom. The save button starts disabled, and text watchers enable it when a field is
 * non-empty and differs from the room's stored value. Tapping save, or the Done key on the topic
 * field, calls submitRoom. That method sends a changed topic, then a changed name only for rooms
 * that are not direct chats, and it closes the screen only in that non-direct case.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.Ui;

/**
 * Edit room activity
 */
public class MtrxRoomEditActivity extends BaseActivity {

    /**
     * Intent extra key holding the id of the room to edit.
     */
    public static final String ROOM_ID = "ROOM_ID";

    /**
     * Stays null when the extra or the id is missing, or when the lookup returns null; the save
     * button then stays disabled and Done does nothing.
     */
    private MtrxRoom room;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_room_edit);


        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_edit_room_title);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String roomId = extras.getString(ROOM_ID);
            if (roomId != null) {
                room = MtrxRooms.getRoom(roomId);
            }
        }

        final EditText roomName = (EditText) findViewById(R.id.room_name);
        final EditText roomTopic = (EditText) findViewById(R.id.room_topic);
        final Button saveButton = (Button) findViewById(R.id.edit_room_button);

        // Plain text input with a Done action labelled OK, which the listener below uses as a
        // submit key.
        roomTopic.setRawInputType(InputType.TYPE_CLASS_TEXT);
        roomTopic.setImeActionLabel(getResources().getString(R.string.ok), EditorInfo.IME_ACTION_DONE);
        roomTopic.setImeOptions(EditorInfo.IME_ACTION_DONE);
        roomTopic.setOnEditorActionListener((TextView textView, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && room != null) {
                submitRoom(roomName.getText().toString(), roomTopic.getText().toString());
            }
            // Returning false lets the default Done handling still run after the submit.
            return false;
        });
        if (room != null) {
            roomName.setText(room.name);
            if(!TextUtils.isEmpty(room.topic)) {
                roomTopic.setText(room.topic);
            }
        }

        // The prefill above runs before the watchers are attached, so it does not enable the
        // button.
        saveButton.setEnabled(false);
        roomName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each watcher overwrites the enabled state using only its own field. For example,
                // after a name change, editing the topic back to its stored value disables the
                // button again.
                saveButton.setEnabled(room != null && s.length() > 0 && !room.name.equals(roomName.getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        roomTopic.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                saveButton.setEnabled(room != null && s.length() > 0 && !roomTopic.getText().toString().equals(room.topic));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        saveButton.setOnClickListener(vClick -> submitRoom(roomName.getText().toString(), roomTopic.getText().toString()));
    }

    /**
     * Update the room topic and name
     */
    private void submitRoom(String name, String topic) {
        // A null or empty stored topic counts as "", so leaving an empty topic empty sends no
        // update.
        if(!TextUtils.equals(TextUtils.isEmpty(room.topic) ? "" : room.topic, topic)) {
            room.setTopic(topic);
        }

        // Direct chats return here: the name is never changed and the screen stays open.
        if(room.isDirectChat) {
            return;
        }

        if (!room.name.equals(name)) {
            room.setName(name);
        }
        finish();
    }
}
