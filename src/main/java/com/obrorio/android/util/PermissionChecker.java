/*
 * Tells whether the app holds WRITE_EXTERNAL_STORAGE; any result other than PERMISSION_GRANTED
 * counts as not held.
 */
package com.obrorio.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {
    private final Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    public boolean hasStoragePermission() {
        return this.context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
