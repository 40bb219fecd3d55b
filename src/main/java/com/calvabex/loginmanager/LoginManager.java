package com.calvabex.loginmanager;

import android.content.Context;
import android.content.Intent;

import com.calvabex.utils.UserPrefs;

/**
 * The sign-in as the rest of the app sees it. The sign-in service itself is not part of this
 * build; a signed-in user's state is in UserPrefs.
 */
public class LoginManager {

    /** Announces the signed-in user again after a refresh, as a new sign-in would. */
    public static void reLogin(Context context) {
        if (UserPrefs.isLoggedIn()) {
            Intent intent = new Intent(context.getPackageName() + ".WHIZ_LOGGED_IN");
            intent.setPackage(context.getPackageName());
            intent.putExtra("arc_subs_id", UserPrefs.getUserID());
            context.sendBroadcast(intent);
        }
    }
}
