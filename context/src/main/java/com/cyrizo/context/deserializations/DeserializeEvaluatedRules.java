/*
 * Gson adapter for a page of rule evaluations. The base class gets a per-item deserializer that
 * builds each RuleEvalutated. Only data is optional. id, name, lastResult and evaluatedTime must
 * be present and not null, or the getAs calls throw.
 */
package com.cyrizo.context.deserializations;

import com.cyrizo.commons.library.deserializations.DeserializePagedResponse;
import com.cyrizo.context.models.RuleEvalutated;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a page of rule evaluations, each {"id", "name", "lastResult", "evaluatedTime", "data"}.
 */
public class DeserializeEvaluatedRules extends DeserializePagedResponse<RuleEvalutated> {

    public DeserializeEvaluatedRules() {
        super(new JsonDeserializer<RuleEvalutated>() {
            @Override
            public RuleEvalutated deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                final JsonObject evaluation = json.getAsJsonObject();
                // The data is kept as text: a string as it is, any other JSON as written, e.g.
                // {"steps":10} becomes "{\"steps\":10}".
                final JsonElement data = evaluation.get("data");
                // A missing key and a JSON null both become null. getAsString on a primitive drops
                // the quotes, so the number 10 becomes "10". Objects and arrays keep their JSON
                // text.
                final String dataAsString = data == null || data.isJsonNull() ? null
                        : data.isJsonPrimitive() ? data.getAsString() : data.toString();
                // The constructor takes id, evaluatedTime, lastResult, name, data, which is not
                // the JSON key order, so the positions must match this list.
                return new RuleEvalutated(evaluation.get("id").getAsString(),
                        evaluation.get("evaluatedTime").getAsLong(),
                        evaluation.get("lastResult").getAsBoolean(),
                        evaluation.get("name").getAsString(),
                        dataAsString);
            }
        });
    }
}
