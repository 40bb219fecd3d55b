/*
 * Stand-in for the BlueConic SDK, which is not served: a small working local replacement.
 * Hands out the one BlueConicClient of the process.
 */
package com.blueconic;

import android.app.Activity;

public final class BlueConicClientFactory {
    private static BlueConicClient client;

    private BlueConicClientFactory() {
    }

    /** Creates the client on the first call; later calls only update its activity. */
    public static synchronized BlueConicClient getInstance(Activity activity) {
        if (client == null) {
            client = new BlueConicClient(activity);
        } else {
            client.setActivity(activity);
        }
        return client;
    }
}
