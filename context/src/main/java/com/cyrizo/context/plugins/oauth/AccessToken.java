/*
 * An immutable holder for one provider name, token string and expiry, which toJson turns into the
 * request body.
 */
package com.cyrizo.context.plugins.oauth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OAuth provider's access token as posted to the gateway.
 */
public class AccessToken {

    private final String provider;
    private final String accessToken;
    private final long expiresAt;

    /**
     * expiresAt is -1 for a token that does not expire.
     */
    public AccessToken(String provider, String accessToken, long expiresAt) {
        this.provider = provider;
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
    }

    /**
     * The request body: {"provider": ..., "accessToken": ..., "expiresAt": ...}.
     */
    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            // JSONObject.put removes the key for a null value, so a null provider or token is
            // simply absent from the body.
            object.put("provider", provider);
            object.put("accessToken", accessToken);
            object.put("expiresAt", expiresAt);
        } catch (JSONException e) {
        }
        return object.toString();
    }
}
