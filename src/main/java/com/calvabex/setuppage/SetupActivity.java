package com.calvabex.setuppage;

import android.os.Bundle;
import android.widget.Button;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.UserPrefs;

/**
 * First-run setup: Continue marks the setup as done and opens the section front.
 */
public class SetupActivity extends MFFragmentActivity {
    /** Setup page positions above 2 mean the setup is done. */
    private static final int SETUP_DONE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText(R.string.setup_continue);
        button.setOnClickListener(v -> {
            UserPrefs.setSetupPagePosition(SETUP_DONE);
            UIUtils.launchSectionFront(this);
            finish();
        });
        setContentView(button);
    }
}
