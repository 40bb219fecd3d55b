/*
 * Tints views with the publication's colour from AppConfig and starts the section front; each
 * setAppColor overload ignores a null view.
 */
package com.calvabex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.utils.AppConfig;

/**
 * Gives views the publication's colour, and opens the section front.
 */
public class UIUtils {

    public static void setAppColor(ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
        }
    }

    public static void setAppColor(Button button) {
        if (button != null) {
            button.setBackgroundTintList(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
        }
    }

    public static void setAppColor(TextView textView) {
        if (textView != null) {
            textView.setTextColor(AppConfig.getAppColorScheme());
        }
    }

    public static void setAppColor(ImageView imageView) {
        if (imageView != null) {
            // SRC_IN paints every opaque pixel in the colour and keeps the image's transparency,
            // so an icon shows as a flat shape.
            imageView.setColorFilter(AppConfig.getAppColorScheme(), PorterDuff.Mode.SRC_IN);
        }
    }

    public static void launchSectionFront(Context context) {
        Intent intent = new Intent(context, SectionFrontActivity.class);
        // NEW_TASK allows a context that is not an activity; CLEAR_TOP returns to a section front
        // already in the stack and finishes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
