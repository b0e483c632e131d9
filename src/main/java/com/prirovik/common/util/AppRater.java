/*
 * Counts calls in private preferences and, from the third call on, shows a dialog asking for a
 * rating on the app's store page. Rate and No, thanks set a flag that ends all later prompts;
 * Later resets the count, so the next prompt comes three calls on.
 */
package com.prirovik.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been opened LAUNCHES_UNTIL_PROMPT times, until the
 * user rates it or declines for good.
 */
public class AppRater {
    static final String PREFS_NAME = "apprater";
    static final int LAUNCHES_UNTIL_PROMPT = 3;

    public static void promptUserToRate(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        // Counted before the check: calls one and two only store 1 and 2 and return, and the third
        // shows the dialog. Closing the dialog without a button leaves the count at 3, so the next
        // call prompts again.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        prefs.edit().putLong("launch_count", launchCount).apply();
        if (launchCount < LAUNCHES_UNTIL_PROMPT) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("If you enjoy this app, would you take a moment to rate it?")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                        // The flag is already set before the store page opens; if no app can show
                        // it, the exception is swallowed and the user is still not asked again.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prefs.edit().putLong("launch_count", 0).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                    }
                })
                .show();
    }
}
