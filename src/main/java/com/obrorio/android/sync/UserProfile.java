package com.obrorio.android.sync;

import com.obrorio.android.params.BasicConfig;

/**
 * The app id and the sid, which is also the user id; the sid is "" until set.
 */
public final class UserProfile implements BasicConfig {
    private volatile String appId;
    /**
     * Starts as "", not null. appId stays null until setAppId is called.
     */
    private volatile String sid = "";

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String getAppId() {
        return this.appId;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    @Override
    public String getSid() {
        return this.sid;
    }
}
