// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.deserializations;

import com.cyrizo.commons.library.models.internal.PagedResponse;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Reads a page {"items":[...],"total":n}, each item with the given deserializer.
 *
 * @param <T> type of the items
 */
public class DeserializePagedResponse<T> implements JsonDeserializer<PagedResponse<T>> {

    private final JsonDeserializer<T> itemDeserializer;

    public DeserializePagedResponse(JsonDeserializer<T> itemDeserializer) {
        this.itemDeserializer = itemDeserializer;
    }

    @Override
    public PagedResponse<T> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject page = json.getAsJsonObject();
        final ArrayList<T> items = new ArrayList<>();
        for (JsonElement item : page.getAsJsonArray("items")) {
            // The item type is not known here; the item deserializer knows what it reads.
            items.add(itemDeserializer.deserialize(item, null, context));
        }
        return new PagedResponse<>(items, page.get("total").getAsLong());
    }
}
