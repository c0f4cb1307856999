/*
 * Stand-in for the HyprMX ad SDK, an ad service that is not served here. It shows no ads: it only
 * logs, under the "HyprMX" tag, that the SDK's adapter started it.
 */
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.util.Log;

public final class HyprMX {

    private HyprMX() {
    }

    public static void initialize(Activity activity) {
        Log.i("HyprMX", "initialized for " + activity.getPackageName());
    }
}
