/*
 * Builds request URLs from a UrlConfig: placeholders in the URL template are filled from a map of
 * parameters, then the parameters picked by the config's UrlInfo list are appended as an encoded
 * query. The map is gathered from device info, basic, extended and reward configs and loaded
 * videos, and is cached in params. setRewardConfig, setLoadedVideos and setConfigs clear the cache
 * so the next buildUrl refills it, while setDeviceInfo refills it at once. Most entry points check
 * that they run on the WorkerThread, and each returned URL is added to a static set shared by all
 * instances.
 */
package com.obrorio.android.storage;

import android.net.Uri;

import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.helpers.DeviceInfo;
import com.obrorio.android.log.Logger;
import com.obrorio.android.params.BasicConfig;
import com.obrorio.android.params.ExtendedConfig;
import com.obrorio.android.params.StateInfo;
import com.obrorio.android.rewards.RewardConfig;
import com.obrorio.android.util.IoUtils;
import com.obrorio.android.util.WorkerThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class UrlBuilder2 {
    /**
     * Shared by every instance and only ever added to; it holds each URL string that buildUrl has
     * returned.
     */
    private static HashSet builtUrls = new HashSet();
    private Logger logger;
    private DeviceInfo deviceInfo;
    private BasicConfig basicConfig;
    private StateInfo stateInfo;
    private ExtendedConfig extendedConfig;
    private RewardConfig rewardConfig;
    private LoadedVideos loadedVideos;
    /**
     * A null value means stale, and buildUrl calls fillParams first in that case. Keys missing
     * from the map are left out of the query.
     */
    private Map<String, String> params;

    private static WorkerThread getExecutor() {
        return WorkerThread.getInstance();
    }

    public UrlBuilder2() {
        this.logger = Logger.getInstance().forObject(this);
    }

    // Replaces every %key% in the template with its value; unknown keys are left as they are.
    private static String replacePlaceholders(String template, Map<String, String> values, char delimiter) {
        StringBuffer result = new StringBuffer();

        int end;
        // Each pass copies text up to the next delimiter, then reads the key up to the following
        // one. Example: "a%x%b%y" with x mapped to 1 gives "a1b%y": %x% is replaced, and the
        // trailing %y is copied as it is because no closing delimiter follows it.
        for(int pos = 0; pos < template.length(); pos = end + 1) {
            end = template.indexOf(delimiter, pos);
            int keyStart;
            if(end == -1) {
                result.append(template.substring(pos));
                break;
            }

            result.append(template.substring(pos, end));
            keyStart = end + 1;
            end = template.indexOf(delimiter, keyStart);
            if(end == -1) {
                result.append(template.substring(keyStart - 1));
                break;
            }

            String value = values.get(template.substring(keyStart, end));
            if(value != null) {
                result.append(value);
            } else {
                result.append(template.substring(keyStart - 1, end + 1));
            }
        }

        return result.toString();
    }

    // Joins the values with commas, each new value being put in front.
    private static String joinValues(Object[] values) {
        StringBuilder builder = new StringBuilder();

        // Example: [10, 20, 30] builds "10", then "20,10", then "30,20,10". A null element is
        // added as the text null.
        for(int index = 0; index < values.length; ++index) {
            Object value = values[index];
            if(builder.length() == 0) {
                builder.append(value);
            } else {
                builder.insert(0, ",").insert(0, value);
            }
        }

        return builder.toString();
    }

    /**
     * Appends each key in the given order and skips keys whose value is null or absent, so
     * optional values such as tp_age appear only when set.
     */
    private void addParams(UrlQuery query, Map<String, String> source, String[] keys) {
        for(int index = 0; index < keys.length; ++index) {
            String key = keys[index];
            String value = source.get(key);
            if(value == null) {
                this.logger.verbose("Unknown param " + key + ", skip");
            } else {
                query.addParam(key, value);
            }
        }

    }

    private void addParamsWithFlag(UrlQuery query, Map<String, String> source, String[] keys, boolean flag) {
        for(int index = 0; index < keys.length; ++index) {
            String key = keys[index];
            String value = source.get(key);
            if(value == null) {
                this.logger.verbose("Unknown param " + key + ", skip");
            } else {
                query.addParam(key, value);
            }
        }

    }

    /**
     * Rebuilds the map from scratch on every call, so values from an earlier fill never linger.
     * Device keys are added only when deviceInfo is set and are skipped silently otherwise, while
     * the other missing sources are logged as warnings. tp_base_page is always 1.
     */
    private void fillParams() {
        getExecutor().checkThread();
        this.params = new HashMap<String, String>();
        this.params.put("tp_base_page", "1");
        if(this.deviceInfo != null) {
            this.params.put("sdkver", this.deviceInfo.getSdkVersion());
            this.params.put("os", this.deviceInfo.getOs());
            this.params.put("os_version", this.deviceInfo.getOsVersion());
            this.params.put("ua", this.deviceInfo.getUserAgent());
            this.params.put("gaid", this.deviceInfo.getGaid());
            // The enabled flag is sent as 1 or 0.
            this.params.put("gaid_en", this.deviceInfo.isGaidEnabled()?"1":"0");
            this.params.put("width", "" + this.deviceInfo.getWidth());
            this.params.put("height", "" + this.deviceInfo.getHeight());
            this.params.put("appver", this.deviceInfo.getAppVersion());
            this.params.put("appvercode", "" + this.deviceInfo.getAppVersionCode());
            this.params.put("localization", this.deviceInfo.getLocalization());
        }

        if(this.basicConfig == null) {
            this.logger.warn("no basic config was provided");
        } else {
            this.params.put("app_id", this.basicConfig.getAppId());
            this.params.put("sid", this.basicConfig.getSid());
        }

        if(this.extendedConfig == null) {
            this.logger.warn("no extended params config was provided");
        } else {
            Integer[] visitLengths;
            getExecutor().checkThread();
            this.params.put("tp_gender", String.valueOf(this.extendedConfig.getGender().getUrlChar()));
            Integer age = this.extendedConfig.getAge();
            if(age != null) {
                this.params.put("tp_age", String.valueOf(age.intValue()));
            }

            Integer level = this.extendedConfig.getLevel();
            if(level != null) {
                this.params.put("current_level", String.valueOf(level.intValue()));
            }

            this.params.put("payer_profile", this.extendedConfig.getPayerProfile().getValue());
            // balance is sent only when at least one balance exists.
            if(this.extendedConfig.getBalances().size() > 0) {
                this.params.put("balance", this.extendedConfig.getBalance());
            }

            Long creationTimestamp = this.extendedConfig.getUserCreationTimestamp();
            if(creationTimestamp != null) {
                this.params.put("user_creation_timestamp", String.valueOf(creationTimestamp.longValue()));
            }

            Long[] visitTimestamps = this.extendedConfig.getVisitTimestamps();
            if(visitTimestamps != null && visitTimestamps.length > 0) {
                this.params.put("visit_timestamps", joinValues(visitTimestamps));
            }

            visitLengths = this.extendedConfig.getVisitLengths();
            if(visitLengths != null && visitLengths.length > 0) {
                this.params.put("visit_lengths", joinValues(visitLengths));
            }
        }

        if(this.rewardConfig != null) {
            Set<Long> completionIds = this.rewardConfig.getCompletionIds();
            StringBuffer ids = new StringBuffer();
            ids.append("[");

            // Builds a bracketed list, and the length check skips the comma before the first id
            // because "[" is already there. Example: ids 5 and 7 give "[5,7]" in the set's
            // iteration order; null ids are dropped, and an empty set gives "[]".
            for(Long id : completionIds) {
                if(id != null) {
                    if(ids.length() > 1) {
                        ids.append(",");
                    }

                    ids.append(id);
                }
            }

            ids.append("]");
            this.params.put("completion_ids", ids.toString());
        } else {
            this.logger.warn("no reward event config was provided");
        }

        // loaded_vts is put only when loadedVideos is set, so the Video case adds nothing
        // otherwise.
        if(this.loadedVideos != null) {
            this.fillLoadedVideos();
        }

    }

    /**
     * Writes the same extended keys as fillParams into the existing map, so params and
     * extendedConfig must both be non-null.
     */
    private void fillExtendedParams() {
        getExecutor().checkThread();
        this.params.put("tp_gender", String.valueOf(this.extendedConfig.getGender().getUrlChar()));
        Integer age = this.extendedConfig.getAge();
        if(age != null) {
            this.params.put("tp_age", String.valueOf(age.intValue()));
        }

        Integer level = this.extendedConfig.getLevel();
        if(level != null) {
            this.params.put("current_level", String.valueOf(level.intValue()));
        }

        this.params.put("payer_profile", this.extendedConfig.getPayerProfile().getValue());
        if(this.extendedConfig.getBalances().size() > 0) {
            this.params.put("balance", this.extendedConfig.getBalance());
        }

        Long creationTimestamp = this.extendedConfig.getUserCreationTimestamp();
        if(creationTimestamp != null) {
            this.params.put("user_creation_timestamp", String.valueOf(creationTimestamp.longValue()));
        }

        Long[] visitTimestamps = this.extendedConfig.getVisitTimestamps();
        if(visitTimestamps != null && visitTimestamps.length > 0) {
            this.params.put("visit_timestamps", joinValues(visitTimestamps));
        }

        Integer[] visitLengths = this.extendedConfig.getVisitLengths();
        if(visitLengths != null && visitLengths.length > 0) {
            this.params.put("visit_lengths", joinValues(visitLengths));
        }

    }

    private void fillLoadedVideos() {
        getExecutor().checkThread();
        Set<String> videoIds = this.loadedVideos.getLoadedVideoIds();
        StringBuilder joined = new StringBuilder();

        String videoId;
        // The append sits in the loop's update step, so it runs after the separator check.
        // Example: ids a and b give "a-b"; no ids give an empty string.
        for(Iterator<String> iterator = videoIds.iterator(); iterator.hasNext(); joined.append(videoId)) {
            videoId = iterator.next();
            if(joined.length() > 0) {
                joined.append("-");
            }
        }

        this.params.put("loaded_vts", joined.toString());
    }

    /**
     * Writes the same device keys as fillParams and needs non-null params and deviceInfo.
     */
    private void fillDeviceParams() {
        this.params.put("sdkver", this.deviceInfo.getSdkVersion());
        this.params.put("os", this.deviceInfo.getOs());
        this.params.put("os_version", this.deviceInfo.getOsVersion());
        this.params.put("ua", this.deviceInfo.getUserAgent());
        this.params.put("gaid", this.deviceInfo.getGaid());
        this.params.put("gaid_en", this.deviceInfo.isGaidEnabled()?"1":"0");
        this.params.put("width", "" + this.deviceInfo.getWidth());
        this.params.put("height", "" + this.deviceInfo.getHeight());
        this.params.put("appver", this.deviceInfo.getAppVersion());
        this.params.put("appvercode", "" + this.deviceInfo.getAppVersionCode());
        this.params.put("localization", this.deviceInfo.getLocalization());
    }

    /**
     * Returns a shallow copy, so the caller can iterate over it without seeing later additions.
     */
    private static HashSet copyBuiltUrls() {
        return (HashSet)builtUrls.clone();
    }

    /**
     * Must run on the worker thread; params are filled here only when no setter has
     * filled them since the last reset.
     */
    public final String buildUrl(UrlConfig urlConfig) {
        getExecutor().checkThread();
        this.logger.debug("buildUrl");
        if(this.params == null) {
            this.fillParams();
        }

        String url = urlConfig.getUrl();
        this.logger.debug("urlStr: " + url);
        // ts is put first, so %ts% is replaced with the current time.
        this.params.put("ts", "" + IoUtils.currentTimeSeconds());
        // Placeholders are filled before the URL is split into base and query, so values put into
        // the template are not encoded by UrlQuery.
        String replacedUrl = replacePlaceholders(url, this.params, '%');
        this.logger.debug("urlStr(replaced): " + replacedUrl);
        // Any query text already in the replaced URL is kept, and the selected params are appended
        // after it with &.
        UrlQuery query = new UrlQuery(replacedUrl);
        UrlConfig.UrlInfo[] infos = urlConfig.getUrlInfos();

        // Params are appended in the order of the config's UrlInfo list; a UrlInfo listed twice
        // adds its keys twice.
        for(int index = 0; index < infos.length; ++index) {
            UrlConfig.UrlInfo info = infos[index];
            this.logger.logValue("info", info.toString());
            Map<String, String> source;
            String[] keys;
            switch(info) {
                case System:
                    source = this.params;
                    keys = new String[]{"sdkver", "os", "os_version", "ua"};
                    this.addParams(query, source, keys);
                    break;
                case Localization:
                    source = this.params;
                    keys = new String[]{"localization"};
                    this.addParams(query, source, keys);
                    break;
                case SdkVersion:
                    source = this.params;
                    keys = new String[]{"sdkver"};
                    this.addParams(query, source, keys);
                    break;
                case UserAgent:
                    source = this.params;
                    keys = new String[]{"ua"};
                    this.addParams(query, source, keys);
                    break;
                case Os:
                    source = this.params;
                    keys = new String[]{"os"};
                    this.addParams(query, source, keys);
                    break;
                case OsVersion:
                    source = this.params;
                    keys = new String[]{"os_version"};
                    this.addParams(query, source, keys);
                    break;
                case DeviceIds:
                    // Device ids are added only when the value is present and non-empty, and then
                    // the enabled flag goes in with it.
                    if(this.params.get("gaid") != null && !"".equals(this.params.get("gaid"))) {
                        source = this.params;
                        keys = new String[]{"gaid", "gaid_en"};
                        this.addParams(query, source, keys);
                    } else {
                        this.logger.warn("gaid was not provided, skip");
                    }
                    break;
                case Completions:
                    source = this.params;
                    keys = new String[]{"completion_ids"};
                    this.addParams(query, source, keys);
                    break;
                case Video:
                    source = this.params;
                    keys = new String[]{"loaded_vts"};
                    this.addParams(query, source, keys);
                    break;
                case CustomParams:
                    // Every state key is added with its current value; keys whose value is null
                    // are dropped by addParam.
                    if(this.stateInfo == null) {
                        this.logger.info("state is not provided, skip");
                    } else {
                        Iterator<String> iterator = this.stateInfo.getKeys().iterator();

                        while(iterator.hasNext()) {
                            String key = iterator.next();
                            query.addParam(key, this.stateInfo.getValue(key));
                        }
                    }
                    break;
                case ExtendedApi:
                    source = this.params;
                    keys = new String[]{"tp_gender", "tp_age", "current_level", "payer_profile", "balance", "user_creation_timestamp", "visit_timestamps", "visit_lengths"};
                    this.addParams(query, source, keys);
                    break;
                case Timestamp:
                    source = this.params;
                    keys = new String[]{"ts"};
                    this.addParams(query, source, keys);
                    break;
                case Base:
                    source = this.params;
                    keys = new String[]{"tp_base_page"};
                    this.addParams(query, source, keys);
                    break;
                case Display:
                    source = this.params;
                    keys = new String[]{"width", "height"};
                    this.addParams(query, source, keys);
                    break;
                case App:
                    source = this.params;
                    keys = new String[]{"app_id", "appver", "appvercode"};
                    this.addParams(query, source, keys);
                    break;
                case AppVersion:
                    source = this.params;
                    keys = new String[]{"appver"};
                    this.addParams(query, source, keys);
                    break;
                case AppId:
                    source = this.params;
                    keys = new String[]{"app_id"};
                    this.addParams(query, source, keys);
                    break;
                // User and Sid both send only sid.
                case User:
                case Sid:
                    source = this.params;
                    keys = new String[]{"sid"};
                    this.addParams(query, source, keys);
                    break;
                // UrlInfo values without a case here are logged and add nothing.
                default:
                    this.logger.info("Unknown url_info, skip");
                    this.logger.debug("url_info: " + info);
            }
        }

        // toString builds the string anew and logs it on each call, so it runs twice here.
        builtUrls.add(query.toString());
        return query.toString();
    }

    /**
     * Unlike the other setters, this refills params at once instead of clearing them, and
     * fillParams checks the worker thread, so this setter must run there too.
     */
    public final void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.fillParams();
    }

    /**
     * Clears params so that the next buildUrl rebuilds completion_ids from the new config.
     */
    public final void setRewardConfig(RewardConfig rewardConfig) {
        getExecutor().checkThread();
        this.rewardConfig = rewardConfig;
        this.params = null;
    }

    /**
     * Does not check the thread itself; the next buildUrl refills params on the worker thread.
     */
    public final void setLoadedVideos(LoadedVideos loadedVideos) {
        this.loadedVideos = loadedVideos;
        this.params = null;
    }

    /**
     * All three configs are replaced together and params is cleared; a null stateInfo later makes
     * CustomParams add nothing.
     */
    public final void setConfigs(BasicConfig basicConfig, StateInfo stateInfo, ExtendedConfig extendedConfig) {
        getExecutor().checkThread();
        this.basicConfig = basicConfig;
        this.stateInfo = stateInfo;
        this.extendedConfig = extendedConfig;
        this.params = null;
    }

    /**
     * Holds a URL as the text before the first '?' and the query text after it, and appends
     * encoded key=value pairs. Example: "p?a=1" plus addParam("b", "x y") prints as
     * "p?a=1&b=x%20y".
     */
    public static final class UrlQuery {
        private final StringBuilder base = new StringBuilder();
        private final StringBuilder query = new StringBuilder();
        private Logger logger;

        /**
         * A null url leaves both parts empty.
         */
        public UrlQuery(String url) {
            if(url != null) {
                if(url.contains("?")) {
                    // Only the first '?' splits base from query, later ones stay in the query text.
                    this.base.append(url.substring(0, url.indexOf('?')));
                    this.query.append(url.substring(url.indexOf('?') + 1));
                } else {
                    this.base.append(url);
                }
            }

            this.logger = Logger.getInstance().forObject(this);
        }

        private UrlQuery appendChar(String key, char value) {
            return this.addParam(key, String.valueOf(value));
        }

        private UrlQuery appendLong(String key, long value) {
            return this.addParam(key, String.valueOf(value));
        }

        // Appends the text to the part before the query, encoded if asked.
        private UrlQuery appendToBase(String text, boolean shouldEncode) {
            this.base.append(shouldEncode?encode(text):text);
            return this;
        }

        /**
         * Null or empty input gives an empty string; otherwise Uri.decode undoes percent-encoding.
         */
        public static String decode(String value) {
            return value != null && !value.equals("")?Uri.decode(value):"";
        }

        /**
         * Uri.encode leaves ( ) ! ' and * as they are, so they are percent-encoded here as well;
         * null or empty input gives an empty string.
         */
        private static String encode(String value) {
            return value != null && !value.equals("")?Uri.encode(value).replace("(", "%28").replace(")", "%29").replace("!", "%21").replace("\'", "%27").replace("*", "%2A"):"";
        }

        /**
         * A null value adds nothing, but an empty value still adds key= with nothing after it.
         * Pairs are joined with &.
         */
        public final UrlQuery addParam(String key, String value) {
            if(value == null) {
                return this;
            } else {
                String encodedKey = encode(key);
                String encodedValue = encode(value);
                if(this.query.length() > 0) {
                    this.query.append("&");
                }

                this.query.append(encodedKey).append('=').append(encodedValue);
                return this;
            }
        }

        @Override
        public final String toString() {
            StringBuilder builder;
            // With no query text the result is the base alone, with no trailing '?'.
            if(this.query.length() > 0) {
                builder = new StringBuilder();
                builder.append(this.base.toString()).append("?").append(this.query.toString());
            } else {
                builder = this.base;
            }

            String url = builder.toString();
            this.logger.debug("URL: " + url);
            return url;
        }
    }

    /**
     * Supplies the video ids that are joined into loaded_vts.
     */
    public interface LoadedVideos {
        Set<String> getLoadedVideoIds();
    }

}
