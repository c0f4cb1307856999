package com.obrorio.android.configuration;

import com.obrorio.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A URL template ("template", with %key% placeholders) and the names of the url infos whose params
 * are added to it ("url_infos").
 */
public final class UrlConfig extends BaseConfig {
    /**
     * The constant names are the strings used in url_infos, so renaming one breaks configurations
     * that use it.
     */
    public enum UrlInfo {
        System, Localization, SdkVersion, UserAgent, Os, OsVersion, DeviceIds, Completions, Video,
        CustomParams, ExtendedApi, Timestamp, Base, Display, App, AppVersion, AppId, User, Sid
    }

    public UrlConfig(JsonInterface config) {
        super(config);
    }

    @Override
    public JSONObject getDefaults() {
        // No defaults: without JSON, the config starts empty and the template is "".
        return null;
    }

    public String getUrl() {
        return json.getString("template", "");
    }

    /**
     * Unknown names are logged and skipped.
     */
    public UrlInfo[] getUrlInfos() {
        ArrayList<UrlInfo> infos = new ArrayList<UrlInfo>();
        JSONArray names = json.object.optJSONArray("url_infos");
        for (int i = 0; names != null && i < names.length(); i++) {
            try {
                // Names must match a constant exactly, including case, e.g. "DeviceIds".
                infos.add(UrlInfo.valueOf(names.optString(i)));
            } catch (IllegalArgumentException e) {
                Logger.getInstance().forObject(this).warn("unknown url_info " + names.optString(i));
            }
        }
        // Listed order and duplicates are kept; a missing url_infos gives an empty array.
        return infos.toArray(new UrlInfo[0]);
    }
}
