/*
 * Shows the about screen under the subpage toolbar and counts taps on the logo. Every fifth tap
 * resets the count and calls QualarooHandler.showSurvey(true).
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.View;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.QualarooHandler;
import com.galvevik.vera.utils.Ui;

public class AboutActivity extends BaseActivity {
    private static final int FORCE_CLICK_DIAPLAY_QUALORO = 5;
    private volatile int clickQualaroo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.settings_about_activity_title);

        findViewById(R.id.menuLogo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clickQualaroo++;
                if(clickQualaroo >= FORCE_CLICK_DIAPLAY_QUALORO) {
                    clickQualaroo = 0;
                    QualarooHandler.showSurvey(true);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resetting on each start means taps from an earlier visit never carry over toward the
        // five.
        clickQualaroo = 0;
    }
}
