/*
 * Public entry point of the SDK. initAppWithSid builds the service graph once (stores, caches,
 * configuration, brain, tracker, rewards, sync), wires the config and brain listeners, settles the
 * user sid and hands a startup task to the permission request. createEvent turns a name plus an
 * info map into an ObrorioEvent: it reuses a live pending task with the same name and serialized
 * info, or else posts a CreateEventTask to the worker thread. pendingEvents is shared with
 * BrainListener and CreateEventTask and is guarded by this object's monitor. Many calls rely on
 * fields that stay null until initAppWithSid has run.
 */
package com.obrorio.android;

import android.app.Activity;
import android.util.Log;

import com.obrorio.android.adcolony.AdColonyAdapter;
import com.obrorio.android.asset.AssetCache;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.cache.CacheManager;
import com.obrorio.android.cache.PersistentStore;
import com.obrorio.android.configuration.ConfigurationManager;
import com.obrorio.android.configuration.SettingsManager;
import com.obrorio.android.configuration.SettingsStorage;
import com.obrorio.android.event.EventTask;
import com.obrorio.android.helpers.DeviceInfo;
import com.obrorio.android.hyprmx.HyprMxAdapter;
import com.obrorio.android.log.Logger;
import com.obrorio.android.log.LoggerConfig;
import com.obrorio.android.manager.AssetManager;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.sdk.SdkRegistry;
import com.obrorio.android.sdk.Tracker;
import com.obrorio.android.storage.AssetFileStorage;
import com.obrorio.android.storage.PartialsStorage;
import com.obrorio.android.storage.UrlBuilder2;
import com.obrorio.android.sync.SyncManager;
import com.obrorio.android.sync.UserProfile;
import com.obrorio.android.tracking.EventTracker;
import com.obrorio.android.util.IoUtils;
import com.obrorio.android.util.PermissionChecker;
import com.obrorio.android.util.PermissionRequester;
import com.obrorio.android.util.SessionManager;
import com.obrorio.android.util.WorkerThread;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class Obrorio {
    private static String sdkVersion = "sdk.android.3.2016110";

    static WorkerThread getExecutor() {
        return WorkerThread.getInstance();
    }

    /**
     * One instance is handed to every EventTask and to RewardsManager at creation, so the app's
     * listener can be swapped later through setEventListener. Each call is synchronized, so a swap
     * never interleaves with a dispatch. With no delegate, notifications are dropped and
     * isEventAllowed answers true.
     */
    static final class ForwardingListener implements EventTask.Listener {
        private EventTask.Listener delegate;

        private ForwardingListener() {
        }

        public final synchronized void setDelegate(EventTask.Listener delegate) {
            this.delegate = delegate;
        }

        @Override
        public final synchronized void onEventMessage(EventTask event, String details) {
            if (delegate != null) {
                delegate.onEventMessage(event, details);
            }
        }

        @Override
        public final synchronized boolean isEventAllowed(EventTask event) {
            if (delegate != null) {
                return delegate.isEventAllowed(event);
            }
            return true;
        }

        @Override
        public final synchronized void onEventOpened(EventTask event) {
            if (delegate != null) {
                delegate.onEventOpened(event);
            }
        }

        @Override
        public final synchronized void onEventClosed(EventTask event) {
            if (delegate != null) {
                this.delegate.onEventClosed(event);
            }
        }
    }

    /**
     * Needs the worker thread (checkThread) and this object's lock, and stores only a weak
     * reference. A task no longer held elsewhere can therefore be collected and is later pruned by
     * BrainListener.onUpdate.
     */
    synchronized void registerEvent(EventTask event) {
        WorkerThread.getInstance().checkThread();
        pendingEvents.add(new WeakReference<EventTask>(event));
    }

    DataProvider dataProvider;
    ConfigurationManager configuration;

    protected RewardsManager rewardsManager;

    Brain brain;
    Tracker tracker;
    UrlBuilder2 urlBuilder;
    AssetCache assetCache;

    EventTracker eventTracker;
    AssetManager assetManager;
    private SyncManager.ResourceLoader resourceLoader;

    private EventTracker.RequestFactory requestFactory;

    /**
     * The task is not run here directly; it is wrapped in a PermissionCallback together with the
     * checker and requester, and the permission request is then started with that callback.
     */
    private void runAfterCheck(final Runnable task) {
        final PermissionChecker checker = new PermissionChecker(activity);
        final PermissionRequester requester = new PermissionRequester(activity);
        PermissionCallback callback = new PermissionCallback(this, checker, requester, task);


        requester.request(callback);
    }

    Activity activity;

    /**
     * An explicit sid always overwrites the stored one. A null sid keeps the stored sid unless it
     * is empty, in which case a fresh one is generated. Runs under this object's lock, like
     * setUserId and getSid.
     */
    private synchronized void populateSid(String appId, String sid) {
        UserProfile userProfile = settings.getUserProfile();
        userProfile.setAppId(appId);

        if (sid == null) {

            if ("".equals(userProfile.getSid())) {

                String newSid = generateSid();

                userProfile.setSid(newSid);
                logger.verbose("Generated new sid: " + newSid);
            }

        } else {
            userProfile.setSid(sid);
        }

        logger.verbose("populating sid " + userProfile.getSid());
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    private AssetFileStorage primaryStore;

    private PartialsStorage secondaryStore;

    DeviceInfo deviceInfo;

    /**
     * The adapter is kept only if the AdColony SDK is available; otherwise adColony is reset to
     * null, and onResume, onPause and setAdColonyUserCustomId become no-ops. Because
     * initAppWithSid hands adColony to sdkRegistry at the moment it runs, this call must come
     * first for the registry to receive the adapter.
     */
    public final void initAdColony(final Activity activity) {

        this.adColony = new AdColonyAdapter(activity);

        if (!this.adColony.isAvailable()) {
            logger.warn("AdColony SDK not found or corrupted, skip Obrorio.initAdColony()");
            this.adColony = null;
            return;
        }

        this.adColony.setListener(new AdColonyListener(this));

        WorkerThread.getInstance().post(new AdColonyInitTask(this));
    }

    volatile AdColonyAdapter adColony;

    /**
     * Follows the same pattern as initAdColony. It is called from initAppWithSid after the startup
     * task has been handed off. On failure hyprMx stays null, and that null is what
     * sdkRegistry.setHyprMx then receives.
     */
    private void initHyprMX(final Activity activity) {

        this.hyprMx = new HyprMxAdapter(activity);

        if (!this.hyprMx.isAvailable()) {
            logger.warn("HyprMX SDK not found or corrupted, skip Obrorio.initHyprMX()");
            this.hyprMx = null;
            return;

        }

        this.hyprMx.setListener(new HyprMxListener(this));

        WorkerThread.getInstance().post(new HyprMxInitTask(this));
    }

    volatile HyprMxAdapter hyprMx;

    public final void initApp2(Activity activity, String appId) {
        initAppWithSid(activity, appId, null);
    }

    /**
     * Hashes a random number in 0..99999 followed by the local time as yyyyMMddHHmmss; for
     * example, 4217 followed by a 14-digit timestamp forms the hashed string.
     */
    private static String generateSid() {
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        return IoUtils.hash(Integer.toString(new Random().nextInt(100000)) + timestamp);
    }

    /**
     * initialized is set before any setup work, so a second call, even after an earlier call that
     * threw partway through, only logs a warning. Any Throwable during setup is logged, not
     * rethrown.
     */
    public final void initAppWithSid(final Activity activity, final String appId, final String sid) {
        try {
            logger.verbose("initApp appId=" + appId + " sid=" + sid);
            if (this.initialized) {
                logger.warn("initApp() has been already called, ignore");
            } else {
                this.initialized = true;
                // The worker thread is started before any service is built, since AssetCache's
                // constructor below already calls into it.
                WorkerThread.getInstance().start();
                this.activity = activity;
                this.requestFactory = new EventTracker.RequestFactory();
                this.urlBuilder = new UrlBuilder2();
                this.primaryStore = new AssetFileStorage(activity);
                this.secondaryStore = new PartialsStorage(activity);
                // The partials store serves both as the cache manager's storage and as the source
                // of its config directory.
                this.cacheManager = new CacheManager(this.urlBuilder, this.secondaryStore, this.secondaryStore.getConfigDir());
                this.persistence = new PersistentStore(activity, this.cacheManager);
                this.sdkRegistry = new SdkRegistry(activity, this.urlBuilder, this.persistence);
                // Passes AdColony as it is at this moment; HyprMX is handed on once initHyprMX
                // below has set it up.
                this.sdkRegistry.setAdColony(this.adColony);
                this.urlBuilder.setLoadedVideos(new UrlBuilderListener(this));
                this.assetCache = new AssetCache(this.urlBuilder, this.primaryStore);
                this.dataProvider = new DataProvider(this.persistence);
                this.configuration = new ConfigurationManager(this.requestFactory, this.assetCache, this.primaryStore);
                this.assetManager = new AssetManager(this.configuration, this.assetCache);
                this.brain = new Brain(activity, this.assetCache);
                this.tracker = new Tracker(this.dataProvider);
                // RewardsManager receives the forwarding listener rather than the app's listener,
                // so setEventListener takes effect whether it is called before or after
                // initialization.
                this.rewardsManager = new RewardsManager(this.requestFactory, this.dataProvider, this.urlBuilder, this.brain, this.tracker, this.forwardingListener, this.configuration);
                this.resourceLoader = new SyncManager.ResourceLoader(activity);
                this.syncManager = new SyncManager(this.resourceLoader, activity);
                this.eventTracker = new EventTracker();
                this.eventTracker.setRequestFactory(this.requestFactory);
                this.deviceInfo = new DeviceInfo(activity);
                this.configuration.setListener(this.configListener);
                // The listener is invoked once by hand with the current config, so the initial
                // config is applied without waiting for a change.
                this.configListener.onConfigChanged(this.configuration.getConfig(), null, null);
                // BrainListener.onUpdate writes into configuration, which is already assigned at
                // this point.
                this.brain.setListener(new BrainListener(this));
                populateSid(appId, sid);
                StartupTask startupTask = new StartupTask(this);
                runAfterCheck(startupTask);

                initHyprMX(activity);
                this.sdkRegistry.setHyprMx(this.hyprMx);
            }
        } catch (Throwable t) {
            logger.error(t);
        }
    }

    private boolean initialized = false;

    /**
     * Works at any time, even before initAppWithSid, because it only swaps the delegate inside the
     * forwarding listener that events already hold.
     */
    public final void setEventListener(EventTask.Listener listener) {
        this.forwardingListener.setDelegate(listener);

    }


    /**
     * Before initAppWithSid creates rewardsManager, the listener is neither stored nor forwarded;
     * only a warning is logged.
     */
    public final void setRewardsListener(RewardsManager.RewardsListener listener) {
        if (this.rewardsManager != null) {
            this.rewardsListener = listener;
            this.rewardsManager.setRewardsListener(listener);
            return;
        }
        this.logger.warn("cannot set rewardsListener, call initApp() first");
    }

    volatile RewardsManager.RewardsListener rewardsListener;

    SettingsManager settings = new SettingsManager(new SettingsStorage());

    PersistentStore persistence;

    /**
     * Writes the same sid field that getSid and getUserId read, so all three operate on one value.
     */
    public final synchronized void setUserId(String userId) {
        settings.getUserProfile().setSid(userId);
    }

    public final String getUserId() {
        return settings.getUserProfile().getSid();
    }

    UserProfile userProfile = null;

    CacheManager cacheManager;

    SessionManager sessionManager;

    SyncManager syncManager;

    public final void onResume(final Activity activity) {
        if (this.adColony != null) {
            this.adColony.onResume(activity);
        }
    }

    public final void setAdColonyUserCustomId(String id) {
        if (this.adColony != null) {
            this.adColony.setUserCustomId(id);
            return;
        }
        this.logger.warn("AdColony SDK not found or corrupted, skip Obrorio.setAdColonyUserCustomId()");
    }

    /**
     * Logger.configure is static, so the level applies beyond this instance: VERBOSE when on, INFO
     * when off.
     */
    public final void setVerbosity(boolean verbosity) {
        final LoggerConfig conf = new LoggerConfig(null);
        conf.setLevel(verbosity ? Log.VERBOSE : Log.INFO);

        Logger.configure(conf);
        if (verbosity) {
            this.logger.verbose("verbosity - ON");
            return;
        }
        this.logger.info("verbosity - OFF");
    }

    public final synchronized String getSid() {
        return settings.getUserProfile().getSid();
    }

    /**
     * Each service is null-checked, so this can run before initialization. With clearStorage, both
     * stores are first cleaned and then disabled.
     */
    public final void shutdown(boolean clearStorage) {

        // Index 0 of this fresh trace is shutdown itself, so index 2 is the frame two calls up the
        // chain.
        logger.verbose("ObroRio shutdown by " + new Exception("trace").getStackTrace()[2]);

        if (this.configuration != null) {
            this.configuration.shutdown();
        }
        if (this.syncManager != null) {
            this.syncManager.stop();
        }
        if (WorkerThread.getInstance() != null) {
            WorkerThread.getInstance().shutdown();
        }
        if (clearStorage) {
            if (this.primaryStore != null) {
                this.primaryStore.clean();
                this.primaryStore.disable();
            }
            if (this.secondaryStore != null) {
                this.secondaryStore.clean();
                this.secondaryStore.disable();
            }
        }
    }

    /**
     * Returns false until initAppWithSid has created rewardsManager.
     */
    public final boolean isReady() {
        if (this.rewardsManager == null) {
            return false;
        }
        return this.rewardsManager.isReady();
    }

    public final void flush() {
        this.rewardsManager.flush();
    }

    public final void onPause() {
        if (this.adColony != null) {
            this.adColony.onPause();
        }
    }

    public final Set getAssetNames() {
        return settings.getAssetNames();
    }

    SdkRegistry sdkRegistry;

    private ConfigurationManager.Listener configListener = new ConfigListener(this);

    /**
     * Weak references to tasks registered by CreateEventTask; the list is read and changed only
     * under this object's monitor, by createEvent, registerEvent and BrainListener.
     */
    LinkedList<WeakReference<EventTask>> pendingEvents = new LinkedList<WeakReference<EventTask>>();
    /**
     * Keyed by event name only, so a later event with the same name but different info replaces
     * the earlier entry.
     */
    HashMap<String, ObrorioEvent> eventsById = new HashMap<String, ObrorioEvent>();

    private ForwardingListener forwardingListener = new ForwardingListener();

    public final ObrorioEvent createEvent(String event, final Map info) {

        logger.verbose("create event " + event);

        if (info != null) {
            for (Map.Entry<String, Object> pair : (Set<Map.Entry<String, Object>>) info.entrySet()) {
                logger.logValue("info[" + pair.getKey() + "]", pair.getValue());
            }
        }

        JSONObject json;
        String jsonKey;

        // Entries that JSONObject.put rejects are skipped silently. The cache key is the JSON
        // text, for example {"level":3}, or "{}" when info is null.
        json = new JSONObject();
        if (info != null) {

            for (final Map.Entry<String, Object> pair : (Set<Map.Entry<String, Object>>) info.entrySet()) {
                try {
                    json.put(pair.getKey(), pair.getValue());
                } catch (final JSONException e) {
                }
            }
            jsonKey = json.toString();
        } else {
            jsonKey = "{}";
        }


        synchronized (this) {
            for (final WeakReference<EventTask> itemRef : this.pendingEvents) {
                final EventTask cachedTask = itemRef.get();
                // A cached task matches only on an equal name and an equal info JSON string.
                // Entries whose task was collected are skipped here but not removed.
                if (cachedTask == null || !cachedTask.getName().equals(event) || !cachedTask.getInfoJson().equals(jsonKey)) {


                } else {
                    cachedTask.trace("retrieved event from cache");
                    logger.verbose("retrieved " + event + " from cache");
                    // The task's existing parent is reused when set; otherwise a new ObrorioEvent
                    // is wrapped around it. Either way, no new task is created.
                    ObrorioEvent e = (ObrorioEvent) cachedTask.getParent();
                    if (e == null) {

                        logger.verbose("created new parent for " + cachedTask.getName());

                        e = new ObrorioEvent(cachedTask);
                    }
                    return e;
                }
            }
        }



        // On a miss, the task is built here but prepared and registered later on the worker
        // thread. Until CreateEventTask has run, the task is not in pendingEvents and cannot be
        // matched by the lookup above.
        final EventTask task = new EventTask(event, this.forwardingListener);

        WorkerThread.getInstance().post(new CreateEventTask(this, task, json, event));

        final ObrorioEvent result = new ObrorioEvent(task);

        this.eventsById.put(task.getName(), result);

        return result;
    }

    Logger logger = Logger.getInstance().forObject(this);
}
