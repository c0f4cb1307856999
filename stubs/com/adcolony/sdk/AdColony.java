/*
 * Stand-in for the AdColony ad SDK, an ad service that is not served here. It shows no ads: it
 * only logs, under the "AdColony" tag, what the SDK's adapter asks of it.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.util.Log;

public final class AdColony {
    private static final String TAG = "AdColony";

    private AdColony() {
    }

    public static void configure(Activity activity) {
        Log.i(TAG, "configured for " + activity.getPackageName());
    }

    public static void resume(Activity activity) {
        Log.i(TAG, "resumed");
    }

    public static void pause() {
        Log.i(TAG, "paused");
    }

    public static void setCustomId(String id) {
        Log.i(TAG, "custom id " + id);
    }
}
