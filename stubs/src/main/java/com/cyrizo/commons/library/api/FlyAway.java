// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
// It makes real HTTP requests to the gateway with HttpURLConnection.
package com.cyrizo.commons.library.api;

import android.content.Context;

import com.cyrizo.commons.library.SharedElementsFactory;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.exceptions.NetworkResponseException;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.internal.QueryParameters;
import com.cyrizo.commons.library.models.internal.Result;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking requests to the Cyrizo gateway, made as the connected user (their saved JWT is the
 * bearer token). A path is taken relative to the gateway unless it is a full URL. A 2xx answer
 * gives a COMPLETED {@link Result} holding the parsed body, any other answer a failed one holding
 * a {@link NetworkResponseException}; a request that cannot be made throws
 * {@link CyrizoException}. Do not call on the main thread.
 */
public final class FlyAway {

    private static final Gson GSON = new Gson();

    /**
     * Lets deserializers read nested values with Gson.
     */
    private static final JsonDeserializationContext GSON_CONTEXT = new JsonDeserializationContext() {
        @Override
        public <R> R deserialize(JsonElement json, Type typeOfT) throws JsonParseException {
            return GSON.fromJson(json, typeOfT);
        }
    };

    private FlyAway() {
    }

    /**
     * GETs path with the query's parameters and reads the body with the deserializer.
     *
     * @param tag names the request in logs
     */
    public static <T> Result<T> get(Context context, String path, QueryParameters params, JsonDeserializer<T> deserializer, String tag) throws CyrizoException {
        return request(context, "GET", url(context, path, null) + params.getQueryString(), null, deserializer, null, tag);
    }

    /**
     * POSTs the JSON body to path. The answer is read with the deserializer if one is given,
     * else as type if one is given, else not at all.
     *
     * @param tag names the request in logs
     */
    public static <T> Result<T> post(Context context, String path, String body, JsonDeserializer<T> deserializer, String tag, Class<T> type) throws CyrizoException {
        return request(context, "POST", url(context, path, null), body, deserializer, type, tag);
    }

    /**
     * DELETEs path, or path/id when id is not null.
     *
     * @param tag names the request in logs
     */
    public static Result<Object> delete(Context context, String path, String tag, String id) throws CyrizoException {
        return request(context, "DELETE", url(context, path, id), null, null, null, tag);
    }

    private static String url(Context context, String path, String id) {
        final String url = path.startsWith("http://") || path.startsWith("https://") ? path : CyrizoAPIConstants.constructGatewayURL(context, path);
        return id == null ? url : url + "/" + id;
    }

    private static <T> Result<T> request(Context context, String method, String url, String body, JsonDeserializer<T> deserializer, Class<T> type, String tag) throws CyrizoException {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            final String jwt = SharedElementsFactory.INSTANCE.get(context).getSavedJWTToken();
            if (!jwt.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + jwt);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            final int code = connection.getResponseCode();
            final String answer = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
            Logger.appendTag(tag).d(method + " " + url + " -> " + code);

            if (code < 200 || code >= 300) {
                return new Result<>(new NetworkResponseException(method + " " + url + " answered " + code + ": " + answer), tag);
            }
            final Result<T> result = new Result<>(code, tag);
            if (!answer.isEmpty()) {
                if (deserializer != null) {
                    result.setResponse(deserializer.deserialize(JsonParser.parseString(answer), type, GSON_CONTEXT));
                } else if (type != null) {
                    result.setResponse(GSON.fromJson(answer, type));
                }
            }
            return result;
        } catch (IOException | JsonParseException e) {
            throw new CyrizoException(method + " " + url + " failed: " + e.getMessage(), e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
