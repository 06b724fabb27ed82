/*
 * Reports network state to the plugin framework. It needs no setup, is always supported, and asks
 * for the Wi-Fi state and network state permissions. Each getData looks up the ConnectivityManager
 * and its active NetworkInfo and hands them, with the application context, to NetworkData, which
 * derives the reported values. Logging uses the worker's TAG.
 */
package com.cyrizo.context.plugins.network;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.context.models.ContextData;
import com.cyrizo.context.services.CyrizoContextPluginService;

/**
 * Service form of {@link NetworkContextPluginWorker}: reads the active network's type, SSID and
 * state.
 */
public class NetworkContextPluginService extends CyrizoContextPluginService {

    @Override
    public void initialize(Bundle options) {
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE};
    }

    /**
     * Null when the device has no connectivity service. No active network gives NetworkData's
     * UNKNOWN, disconnected value.
     */
    @Override
    public ContextData getData() {
        Logger.appendTag(NetworkContextPluginWorkerKt.TAG).d("Fetching Network Data...");
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        // The network is read anew on every call; nothing is cached between calls.
        return new NetworkData(getApplicationContext(), cm.getActiveNetworkInfo());
    }
}
