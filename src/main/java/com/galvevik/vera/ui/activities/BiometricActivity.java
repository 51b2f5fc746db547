/*
 * Onboarding choice screen: the skip button unlinks biometric login through BiometricUtils and the
 * confirm button links it. Both buttons then open the main activity and finish this one, so going
 * back does not return here.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.BiometricUtils;
import com.galvevik.vera.utils.NavigateTo;

public class BiometricActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biometric);

        findViewById(R.id.biometric_on_board_skip_button).setOnClickListener((view) -> {
            BiometricUtils.unlinkToBiometric();
            NavigateTo.mainActivity(this);
            finish();
        });
        findViewById(R.id.biometric_on_board_confirm_button).setOnClickListener((view) -> {
            BiometricUtils.linkToBiometric();
            NavigateTo.mainActivity(this);
            finish();
        });
    }

}
