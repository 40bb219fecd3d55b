package com.calvabex.activity;

import android.content.pm.ActivityInfo;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvabex.utils.MFApp;

/**
 * Base of the app's screens.
 */
public class MFFragmentActivity extends AppCompatActivity {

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
