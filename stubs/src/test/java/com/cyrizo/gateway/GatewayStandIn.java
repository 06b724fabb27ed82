/*
 * Stand-in for the Cyrizo gateway (the maker's server, not available): the context endpoints this
 * module calls, served in memory by a JDK HttpServer on a free loopback port.
 */
package com.cyrizo.gateway;

import com.cyrizo.commons.library.api.CyrizoAPIConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The gateway's context API in memory. Paged answers are {"items":[...],"total":n}, honouring the
 * limit and offset query parameters. Everything it receives is kept for the test to read.
 */
public class GatewayStandIn {

    private static final String ROOT = "/context";

    /**
     * The creator ID the gateway gives the rules it creates (the connected user).
     */
    public static final String CREATOR_ID = "gateway-user";

    private HttpServer server;
    private final List<JsonObject> plugins = new ArrayList<>();
    private final Map<String, JsonObject> rules = new LinkedHashMap<>();
    /** Rule id -> time of its last evaluation. */
    private final Map<String, Long> evaluatedTimes = new HashMap<>();
    private final List<JsonArray> uploads = new ArrayList<>();
    private final List<JsonObject> accessTokens = new ArrayList<>();
    private final List<String> deletedProviders = new ArrayList<>();
    private final List<JsonObject> evaluateRequests = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private String lastAuthorization;
    private int failStatus;

    /**
     * A plugin as the gateway lists it.
     */
    public static JsonObject plugin(String id, String name, long refreshRate, boolean isEnabled, boolean isReserved, boolean isSupported) {
        JsonObject plugin = new JsonObject();
        plugin.addProperty("id", id);
        plugin.addProperty("name", name);
        plugin.addProperty("refreshRate", refreshRate);
        plugin.addProperty("isEnabled", isEnabled);
        plugin.addProperty("isReserved", isReserved);
        plugin.addProperty("isSupported", isSupported);
        return plugin;
    }

    /**
     * Starts serving on 127.0.0.1 (free port) with the given plugin list, and points the commons
     * gateway setting ({@link CyrizoAPIConstants#PROPERTY_GATEWAY_URL}) at this server.
     */
    public synchronized void start(List<JsonObject> pluginList) throws IOException {
        plugins.clear();
        plugins.addAll(pluginList);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(ROOT, this::handle);
        server.start();
        System.setProperty(CyrizoAPIConstants.PROPERTY_GATEWAY_URL, url());
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(CyrizoAPIConstants.PROPERTY_GATEWAY_URL);
    }

    /**
     * Base URL, e.g. http://127.0.0.1:41234 (paths start with /context).
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Every following request is answered with this status and no body; 0 answers normally again.
     */
    public synchronized void failWith(int status) {
        failStatus = status;
    }

    /** Each JSON array posted to /context/ctxdata, in order. */
    public synchronized List<JsonArray> getUploads() {
        return new ArrayList<>(uploads);
    }

    /** The stored rules, as the gateway returns them. */
    public synchronized List<JsonObject> getRules() {
        return new ArrayList<>(rules.values());
    }

    /** Bodies posted to /context/oauth/accesstoken. */
    public synchronized List<JsonObject> getAccessTokens() {
        return new ArrayList<>(accessTokens);
    }

    /** Providers whose link was deleted through /context/oauth/users. */
    public synchronized List<String> getDeletedProviders() {
        return new ArrayList<>(deletedProviders);
    }

    /** Bodies posted to /context/rules/evaluateRulesForMe. */
    public synchronized List<JsonObject> getEvaluateRequests() {
        return new ArrayList<>(evaluateRequests);
    }

    /** "METHOD path?query" of each request received. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The Authorization header of the last request (e.g. "Bearer <jwt>"), or null. */
    public synchronized String getLastAuthorization() {
        return lastAuthorization;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseQuery(query);
        String body = readBody(exchange.getRequestBody());
        requests.add(method + " " + path + (query != null ? "?" + query : ""));
        lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");

        if (failStatus != 0) {
            send(exchange, failStatus, null, null);
            return;
        }

        String route = method + " " + path.substring(ROOT.length());
        if (route.equals("POST /ctxdata")) {
            uploads.add(JsonParser.parseString(body).getAsJsonArray());
            send(exchange, 204, null, null);
        } else if (route.equals("GET /ctxschema/contextplugins")) {
            sendJson(exchange, 200, paged(plugins, params));
        } else if (route.equals("POST /rules")) {
            JsonObject rule = JsonParser.parseString(body).getAsJsonObject();
            String id = UUID.randomUUID().toString();
            rule.addProperty("id", id);
            rule.addProperty("creatorID", CREATOR_ID);
            if (!rule.has("defaultEvaluated"))
                rule.addProperty("defaultEvaluated", false);
            // Fields the body left out are answered as null.
            for (String field : new String[]{"name", "description", "color", "stringRepresentation", "scope"})
                if (!rule.has(field))
                    rule.add(field, JsonNull.INSTANCE);
            rules.put(id, rule);
            evaluatedTimes.put(id, System.currentTimeMillis());
            sendJson(exchange, 201, rule);
        } else if (route.equals("GET /rules")) {
            sendJson(exchange, 200, paged(new ArrayList<>(rules.values()), params));
        } else if (route.equals("GET /rules/evaluations")) {
            List<JsonObject> evaluations = new ArrayList<>();
            for (JsonObject rule : rules.values())
                evaluations.add(evaluation(rule));
            sendJson(exchange, 200, paged(evaluations, params));
        } else if (route.equals("POST /rules/evaluateRulesForMe")) {
            evaluateRequests.add(JsonParser.parseString(body).getAsJsonObject());
            long now = System.currentTimeMillis();
            for (String id : rules.keySet())
                evaluatedTimes.put(id, now);
            send(exchange, 204, null, null);
        } else if (method.equals("DELETE") && path.startsWith(ROOT + "/rules/")) {
            boolean removed = rules.remove(path.substring((ROOT + "/rules/").length())) != null;
            send(exchange, removed ? 204 : 404, null, null);
        } else if (route.equals("POST /oauth/accesstoken")) {
            accessTokens.add(JsonParser.parseString(body).getAsJsonObject());
            send(exchange, 204, null, null);
        } else if (route.equals("DELETE /oauth/users")) {
            deletedProviders.add(params.get("provider"));
            send(exchange, 204, null, null);
        } else if (route.equals("GET /oauth/login")) {
            String callback = url() + ROOT + "/oauth/callback?provider=" + params.get("provider") + "&success=true";
            String page = "<html><body><a id=\"login\" href=\"" + callback + "\">Log in with "
                    + params.get("provider") + "</a></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page);
        } else {
            send(exchange, 404, null, null);
        }
    }

    /**
     * A rule's evaluation: its last result is the rule's default evaluation.
     */
    private JsonObject evaluation(JsonObject rule) {
        String id = rule.get("id").getAsString();
        JsonObject evaluation = new JsonObject();
        evaluation.addProperty("id", id);
        evaluation.add("name", rule.get("name"));
        evaluation.addProperty("lastResult", rule.get("defaultEvaluated").getAsBoolean());
        evaluation.addProperty("evaluatedTime", evaluatedTimes.get(id));
        evaluation.add("data", rule.has("pluginData") ? rule.get("pluginData") : new JsonObject());
        return evaluation;
    }

    private static JsonObject paged(List<JsonObject> all, Map<String, String> params) {
        int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : all.size();
        JsonArray items = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++)
            items.add(all.get(i));
        JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("total", all.size());
        return page;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null)
            return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
