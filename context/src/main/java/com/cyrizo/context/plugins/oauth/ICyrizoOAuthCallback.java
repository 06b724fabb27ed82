/*
 * Callback reporting whether an OAuth login (with a message) or a delete succeeded.
 */
package com.cyrizo.context.plugins.oauth;

public interface ICyrizoOAuthCallback {
    void onOAuthLoginComplete(boolean success, String message);
    void onOAuthDeleteComplete(boolean success);
}
