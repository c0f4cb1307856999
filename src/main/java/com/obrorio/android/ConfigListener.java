package com.obrorio.android;

import com.obrorio.android.configuration.ConfigurationManager;
import com.obrorio.android.util.WorkerThread;

import org.json.JSONObject;

/**
 * Hands each configuration, on the worker thread, to the settings and to the asset manager. A
 * fresh install has none until one is stored, and waits for it.
 */
final class ConfigListener implements ConfigurationManager.Listener {
    private final Obrorio owner;

    ConfigListener(Obrorio owner) {
        this.owner = owner;
    }

    @Override
    public void onConfigChanged(final JSONObject config, JSONObject previous, JSONObject update) {
        // Null comes before any configuration is stored, and nothing is forwarded then.
        if (config == null) {
            owner.logger.info("no configuration yet");
            return;
        }
        // Handed over on the worker thread, so settings and asset manager get configurations in
        // posting order.
        WorkerThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                owner.settings.setConfig(config);
                owner.assetManager.setConfig(config);
            }
        });
    }
}
