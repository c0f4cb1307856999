package com.obrorio.android.util;

import android.Manifest;
import android.app.Activity;

public final class PermissionRequester {
    private static final int REQUEST_CODE = 1;

    private final Activity activity;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks for external storage, where partial downloads go, when it is not granted; then posts the
     * callback to the worker thread without waiting for the answer.
     */
    public void request(Runnable callback) {
        if (!new PermissionChecker(this.activity).hasStoragePermission()) {
            // Returns at once. The user's answer comes to the activity later, under request code
            // 1.
            this.activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        }
        // Posted in every case, so the callback runs whether or not permission is granted.
        WorkerThread.getInstance().post(callback);
    }
}
