/*
 * BlueConic plugin that shows a dialog whose title and message come from the interaction's "title"
 * and "content" parameters. init stores the client and context that onLoad later reads, so it must
 * come first.
 */
package com.calvabex.blueconic;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.blueconic.BlueConicClient;

import java.util.List;

public class BlueconicAlertPlugin implements BlueConicClient.Plugin {

    private BlueConicClient myBlueConicClient;
    private BlueConicClient.InteractionContext myContext;

    @SuppressWarnings("SameParameterValue")
    private String getParameterValue(String paramName) {
        List<String> parameter = myContext.getParameters().get(paramName);
        if (parameter != null && !parameter.isEmpty()) {
            return parameter.get(0);
        }
        return null;
    }

    @Override
    public void init(BlueConicClient blueConicClient, BlueConicClient.InteractionContext interactionContext) {
        this.myBlueConicClient = blueConicClient;
        this.myContext = interactionContext;
    }

    @Override
    public void onLoad() {
        String title = getParameterValue("title");
        String content = getParameterValue("content");

        // No dialog appears without content; the title may be null.
        if (content != null && !content.isEmpty()) {
            Activity activity = myBlueConicClient.getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(content)
                    .setTitle(title);

            View rootView = activity.getWindow().getDecorView().getRootView();
            // The dialog is shown only while the activity's root view is on screen, and it is
            // created and shown on the UI thread.
            if (rootView.isShown()) {
                activity.runOnUiThread(() -> builder.create().show());
            }
        }
    }

    /**
     * Nothing to release.
     */
    @Override
    public void onDestroy() {

    }
}
