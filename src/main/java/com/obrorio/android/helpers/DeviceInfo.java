/*
 * Reports device and app facts for request URLs, each read fresh on every call: the OS version,
 * the system user agent, the screen size in pixels from the context's display metrics, the default
 * locale, and the app's version name and code from its own package info.
 */
package com.obrorio.android.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obrorio.android.Obrorio;

import java.util.Locale;

/**
 * What the URL builder sends about the device and the app. No advertising-id provider is bundled,
 * so there is no gaid.
 */
public final class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getSdkVersion() {
        return Obrorio.getSdkVersion();
    }

    public String getOs() {
        return "android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The "http.agent" system property, which is null if the runtime has not set it.
     */
    public String getUserAgent() {
        return System.getProperty("http.agent");
    }

    public String getGaid() {
        return null;
    }

    public boolean isGaidEnabled() {
        return false;
    }

    public int getWidth() {
        return this.context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getHeight() {
        return this.context.getResources().getDisplayMetrics().heightPixels;
    }

    public String getAppVersion() {
        return getPackageInfo().versionName;
    }

    public int getAppVersionCode() {
        return getPackageInfo().versionCode;
    }

    /**
     * Locale.toString joins language and country with an underscore, for example "en_US".
     */
    public String getLocalization() {
        return Locale.getDefault().toString();
    }

    /**
     * Looks up the app's own package with flags 0, so no extra sections are filled in.
     * NameNotFoundException is rethrown as IllegalStateException, so callers handle no checked
     * exception.
     */
    private PackageInfo getPackageInfo() {
        try {
            return this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
