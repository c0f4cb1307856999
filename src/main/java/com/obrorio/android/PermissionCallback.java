package com.obrorio.android;

import com.obrorio.android.util.PermissionChecker;
import com.obrorio.android.util.PermissionRequester;

/**
 * Runs on the worker thread once the permission was asked for: logs the answer and runs the task
 * whatever it is.
 */
final class PermissionCallback implements Runnable {
    private final Obrorio owner;
    private final PermissionChecker checker;
    private final Runnable task;

    PermissionCallback(Obrorio owner, PermissionChecker checker, PermissionRequester requester, Runnable task) {
        this.owner = owner;
        this.checker = checker;
        this.task = task;
    }

    @Override
    public void run() {
        owner.logger.info("external storage permission " + (checker.hasStoragePermission() ? "granted" : "denied"));
        // The task runs whether or not the permission was granted, so it must cope with either.
        task.run();
    }
}
