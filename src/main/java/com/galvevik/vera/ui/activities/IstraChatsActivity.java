/*
 * Hosts the chat history list. onCreate sets the layout and a toolbar with the back arrow hidden
 * and the chats title, and each onStart logs a "chat_history_view" analytics event. The other
 * overrides only delegate to the superclass.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;

import com.galvevik.vera.R;
import com.galvevik.vera.ui.fragments.TextMessagesFragment;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

public class IstraChatsActivity extends BaseActivity {
    private TextMessagesFragment chatsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.in();
        setContentView(R.layout.activity_istra_chats);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setupToolBarBackArrowVisible(this, false);
        Ui.setToolbarTitle(this, R.string.istra_chats_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged in onStart, so each return to this screen from another activity counts as a new
        // view.
        FirebaseHandler.logAnalytics(this, "chat_history_view");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
