// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.api;

import android.content.Context;

/**
 * Where the Cyrizo gateway is.
 */
public final class CyrizoAPIConstants {

    /**
     * System property holding the gateway's base URL, e.g. "http://127.0.0.1:8080".
     */
    public static final String PROPERTY_GATEWAY_URL = "cyrizo.gateway.url";

    private static final String DEFAULT_GATEWAY_URL = "http://127.0.0.1:8080";

    private CyrizoAPIConstants() {
    }

    /**
     * @param path path on the gateway, starting with '/'
     * @return the full URL of path on the gateway
     */
    public static String constructGatewayURL(Context context, String path) {
        return System.getProperty(PROPERTY_GATEWAY_URL, DEFAULT_GATEWAY_URL) + path;
    }
}
