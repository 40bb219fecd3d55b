package com.calvabex.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvabex.fragments.AlarmFragment;
import com.calvabex.utils.MFApp;

/**
 * Base of the app's screens.
 */
public class MFFragmentActivity extends AppCompatActivity {
    /** Extra naming the fragment to show, as the settings open the alarm screen: AlarmFragment.TAG. */
    public static final String EXTRA_FRAGMENT = "fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && AlarmFragment.TAG.equals(getIntent().getStringExtra(EXTRA_FRAGMENT))) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new AlarmFragment(), AlarmFragment.TAG).commit();
        }
    }

    protected void setPortraitOnlyOnPhone() {
        if (MFApp.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** For background threads: shows the toast on the UI thread. */
    public void showToastOnUiThread(String message) {
        runOnUiThread(() -> showToast(message));
    }
}
