/*
 * Gives the app id and the sid; UserProfile implements it.
 */
package com.obrorio.android.params;

public interface BasicConfig {
    String getAppId();

    String getSid();
}
