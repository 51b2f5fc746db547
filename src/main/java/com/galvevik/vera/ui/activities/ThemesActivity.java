/*
 * Lets the user pick one of three app themes from a radio group, storing the choice as an integer
 * in Settings and logging an analytics event for it. The stored value checks its button before the
 * change listener is attached, so opening the screen neither logs nor recreates. Each later
 * selection stores its value and recreates the activity, and back navigation goes to MainActivity.
 */
package com.galvevik.vera.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Ui;

public class ThemesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_themes);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.settings_themes_activity_title);

        RadioGroup radioGroupThemes = (RadioGroup) findViewById(R.id.radiogroup_themes);
        // Stored theme values: 1 = default, 2 = black, 3 = white
        switch (Settings.getPreferedTheme(this)) {
            case 3:
                ((RadioButton) findViewById(R.id.theme_white)).setChecked(true);
                break;
            case 2:
                ((RadioButton) findViewById(R.id.theme_black)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.theme_app)).setChecked(true);
                break;
        }

        // Attached only after the initial check, so the setChecked call above does not fire it.
        radioGroupThemes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.theme_app:
                        FirebaseHandler.logAnalytics(App.getAppContext(), "theme_default_activated");
                        Settings.setPreferedTheme(App.getAppContext(), 1);
                        break;
                    case R.id.theme_black:
                        FirebaseHandler.logAnalytics(App.getAppContext(), "theme_black_activated");
                        Settings.setPreferedTheme(App.getAppContext(), 2);
                        break;
                    case R.id.theme_white:
                        FirebaseHandler.logAnalytics(App.getAppContext(), "theme_white_activated");
                        Settings.setPreferedTheme(App.getAppContext(), 3);
                        break;
                }
                // Runs for any checked id, including one not matched above, and rebuilds the
                // activity so onCreate reads the stored theme again.
                recreate();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP finishes the activities above an existing MainActivity in the task instead of
        // stacking a new copy.
        Intent goMain = new Intent(App.getAppContext(), MainActivity.class);
        goMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goMain);
    }
}
