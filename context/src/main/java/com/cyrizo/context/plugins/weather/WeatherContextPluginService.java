package com.cyrizo.context.plugins.weather;

import android.os.Bundle;

import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.context.models.ContextData;
import com.cyrizo.context.plugins.location.LocationContextPluginService;

/**
 * A compability class for integrators who use older weather plugin version.
 * With the addition of weather in the location plugin,
 * we no longer release a separate weather plugin.
 */
@Deprecated
public class WeatherContextPluginService extends LocationContextPluginService {

    /**
     * Adds only a log tag; initialization and data come unchanged from the location plugin.
     */
    private static final String TAG_WEATHER_PLUGIN = "PluginWeather";

    @Override
    public void initialize(Bundle options) {
        super.initialize(options);
    }

    @Override
    public ContextData getData() {
        Logger.appendTag(TAG_WEATHER_PLUGIN).d("Fetching Data ...");
        return super.getData();
    }
}
