/*
 * Shows the forwarding rules screen, reloading the rules on every resume and offering the add
 * button only when the app capabilities report forwarding CRUD support.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.View;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.ForwardingRules;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

public class ForwardingRulesActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forwarding_rules);

        /*
        TOOLBAR
         */
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.title_activity_forwarding_rules);

        boolean isForwardingCRUDSupported = new ApplicationCapabilities(this).isForwardingCRUDSupported();
        // GONE rather than INVISIBLE, so the button takes no layout space when unsupported.
        findViewById(R.id.button_add_forwarding).setVisibility( isForwardingCRUDSupported ? View.VISIBLE :View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching in onResume rather than onCreate reloads the rules each time the screen returns
        // to the foreground.
        ForwardingRules.fetch(this);
    }

    public void addForwardingRule(View view) {
        NavigateTo.forwardingRuleCreationActivity(this, null);
    }
}
