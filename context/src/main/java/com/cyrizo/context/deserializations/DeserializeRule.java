/*
 * Gson deserializer for a single rule, used directly instead of through the paged base class.
 * Seven text fields go through getString, which tolerates missing and null values.
 * defaultEvaluated has no such fallback.
 */
package com.cyrizo.context.deserializations;

import com.cyrizo.context.models.Rule;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a rule: {"id", "name", "description", "color", "stringRepresentation", "scope",
 * "creatorID", "defaultEvaluated"}. Text fields may be missing or null.
 */
public class DeserializeRule implements JsonDeserializer<Rule> {

    @Override
    public Rule deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Input that isn't a JSON object throws IllegalStateException.
        final JsonObject rule = json.getAsJsonObject();
        // defaultEvaluated is required: a missing key throws NullPointerException, and a JSON null
        // throws UnsupportedOperationException.
        return new Rule(getString(rule, "id"),
                getString(rule, "name"),
                getString(rule, "description"),
                getString(rule, "color"),
                getString(rule, "stringRepresentation"),
                getString(rule, "scope"),
                getString(rule, "creatorID"),
                rule.get("defaultEvaluated").getAsBoolean());
    }

    /**
     * @return the field as text, or null when it is missing or null
     */
    private static String getString(JsonObject object, String field) {
        final JsonElement value = object.get(field);
        // A number or boolean comes back as its text, e.g. 5 as "5". A nested object makes
        // getAsString throw.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
