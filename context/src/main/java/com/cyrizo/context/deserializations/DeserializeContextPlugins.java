/*
 * Gson adapter for a page of plugins. The base class is handed a per-item deserializer, and that
 * deserializer maps one JSON object to a Plugin.
 */
package com.cyrizo.context.deserializations;

import com.cyrizo.commons.library.deserializations.DeserializePagedResponse;
import com.cyrizo.context.models.internal.Plugin;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a page of context plugins, each {"id", "name", "refreshRate", "isEnabled", "isReserved",
 * "isSupported"}.
 */
public class DeserializeContextPlugins extends DeserializePagedResponse<Plugin> {

    public DeserializeContextPlugins() {
        super(new JsonDeserializer<Plugin>() {
            @Override
            public Plugin deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // An item that isn't a JSON object makes getAsJsonObject throw
                // IllegalStateException.
                final JsonObject plugin = json.getAsJsonObject();
                // Every key is required. A missing key makes get return null, and the getAs call
                // then throws NullPointerException. A JSON null throws
                // UnsupportedOperationException. getAsLong also parses a numeric string, so "60"
                // and 60 both give 60.
                return new Plugin(plugin.get("id").getAsString(),
                        plugin.get("name").getAsString(),
                        plugin.get("refreshRate").getAsLong(),
                        plugin.get("isEnabled").getAsBoolean(),
                        plugin.get("isReserved").getAsBoolean(),
                        plugin.get("isSupported").getAsBoolean());
            }
        });
    }
}
