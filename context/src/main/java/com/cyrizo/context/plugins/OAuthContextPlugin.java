/*
 * Connects a user's login with an external OAuth provider to the Cyrizo backend as a context
 * plugin. The Builder collects the provider, the host activity, a request code and an optional
 * token, expiry and callback, and the private constructor copies them into the plugin. onStart
 * opens OAuthLoginBrowserActivity through the host activity when no token was given, and otherwise
 * posts the token to the access-token endpoint on a background thread. onStop sends a delete for
 * the provider to the users endpoint the same way. Both network paths report success or failure on
 * the main thread, and only when a callback was set.
 */
package com.cyrizo.context.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.cyrizo.commons.library.api.FlyAway;
import com.cyrizo.commons.library.api.CyrizoAPIConstants;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.internal.Result;
import com.cyrizo.context.activities.OAuthLoginBrowserActivity;
import com.cyrizo.context.plugins.oauth.AccessToken;
import com.cyrizo.context.plugins.oauth.ICyrizoOAuthCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Links an OAuth provider's login to Cyrizo. On start it either opens a browser login or posts an
 * existing token. On stop it deletes the provider's link.
 */
public class OAuthContextPlugin  implements ContextPlugin {
    /**
     * Log tag used by the activation and deactivation debug messages.
     */
    private static final String TAG = "OAuthContextPlugin";

    public static final String API_CONTEXT_OAUTH = "/context/oauth";
    /**
     * Resolves to "/context/oauth/accesstoken"; onStart posts the token here.
     */
    public static final String API_CONTEXT_OAUTH_ACCESSTOKEN = API_CONTEXT_OAUTH + "/accesstoken";
    /**
     * Resolves to "/context/oauth/users"; onStop appends the provider as a query parameter.
     */
    public static final String API_CONTEXT_OAUTH_USERS = API_CONTEXT_OAUTH + "/users";

    private String provider;
    private String accessToken;
    /**
     * Filled from the Builder's primitive long, so after build it holds 0 when no token was set
     * and -1 when the one-argument setAccessToken was used.
     */
    private Long expiresAt;
    private Activity activity;
    /**
     * Passed to startActivityForResult so the host activity can tell this login's result apart
     * from its other results.
     */
    private int browserRequestCode;

    private ICyrizoOAuthCallback callback;

    /**
     * Only the Builder can create a plugin.
     */
    private OAuthContextPlugin(Builder builder) {
        provider = builder.provider;
        accessToken = builder.accessToken;
        expiresAt = builder.expiresAt;
        activity = builder.activity;
        browserRequestCode = builder.browserRequestCode;
        callback = builder.callback;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Activity getActivity() {
        return activity;
    }

    public int getBrowserRequestCode() {
        return browserRequestCode;
    }

    public ICyrizoOAuthCallback getCallback() {
        return callback;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * @hide
     */
    @Override
    public void onStart(final Context context) {
        // A null token is the only case that opens the browser; any token set on the Builder goes
        // straight to the backend instead.
        if (getAccessToken() == null) {
            // since there is no accessToken, log user in using browser
            String currentProviderName = getProvider();
            Intent browserDisplay = new Intent(context, OAuthLoginBrowserActivity.class);
            browserDisplay.putExtra("provider", currentProviderName);
            // The browser result goes to the host activity's onActivityResult with this request
            // code; this path never calls the callback.
            getActivity().startActivityForResult(browserDisplay, getBrowserRequestCode());
        } else {
            // Bound to the main looper so the callback runs on the UI thread, whichever thread
            // runs the network task.
            final Handler handler = new Handler(Looper.getMainLooper());
            // A new single-thread executor per call keeps the blocking post off the caller's
            // thread.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Result result;
                    try {
                        // Since we have the accessToken (Login credentials), send them to Cyrizo
                        AccessToken token = new AccessToken(provider, accessToken, expiresAt);
                        result = FlyAway.post(context, API_CONTEXT_OAUTH_ACCESSTOKEN,
                                token.toJson(), null, "OAuthContextPlugin.onStart", null);
                    } catch (CyrizoException e) {
                        Logger.exception("OAuthContextPlugin.register", e);
                        // Turns the failure into a Result so it goes through the same status check
                        // as a normal response.
                        result = new Result(e, "OAuthContextPlugin.onStart");
                    }

                    // Any status other than COMPLETED is reported as a failure with a null token,
                    // and nothing is reported when no callback was set.
                    if (result.getStatus() == RequestStatus.COMPLETED && getCallback() != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reports the token this plugin was built with, not a value read
                                // from the response.
                                getCallback().onOAuthLoginComplete(true, getAccessToken());
                            }
                        });
                    } else if (getCallback() != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                getCallback().onOAuthLoginComplete(false, null);
                            }
                        });
                    }
                }
            });
            // Shutdown lets the queued task finish and then frees the thread, so the activation
            // log below is written before the post has completed.
            executor.shutdown();
        }

        // indicate to developer via the log that plugin was activated
        Logger.setTag(TAG).d("Activated OAuth Plugin: " + getProvider());
    }

    /**
     * @hide
     */
    @Override
    public void onStop(final Context context) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Result result;
                try {
                    String constructedURL = CyrizoAPIConstants.constructGatewayURL(context, API_CONTEXT_OAUTH_USERS);
                    // For example, with provider "example" a gateway URL ending in
                    // "/context/oauth/users" becomes one ending in
                    // "/context/oauth/users?provider=example".
                    constructedURL = String.format(constructedURL + "?provider=%s", provider);
                    // send delete call to cyrizo
                    result = FlyAway.delete(context, constructedURL, "OAuthContextPlugin.onStop", null);
                } catch (CyrizoException e) {
                    // Turns the failure into a Result so the status check below handles it like an
                    // unsuccessful response.
                    Logger.exception("OAuthContextPlugin.unregister", e);
                    result = new Result(e, "OAuthContextPlugin.onStop");
                }

                if (result.getStatus() == RequestStatus.COMPLETED && getCallback() != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getCallback().onOAuthDeleteComplete(true);
                        }
                    });
                    // Written on the worker thread, and only when the delete succeeded and a
                    // callback is set.
                    Logger.setTag(TAG).d("Deactivated: " + getProvider());
                } else if (getCallback() != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getCallback().onOAuthDeleteComplete(false);
                        }
                    });
                }
            }
        });
        // As in onStart, the deactivation log below is written before the delete finishes.
        executor.shutdown();

        // indicate to developer via the log that plugin was de-activated
        Logger.setTag(TAG).d("Deactivated OAuth Plugin: " + getProvider());
    }

    /**
     * @hide
     */
    @Override
    public void onRefresh(Context context) {

    }


    /**
     * Gathers the three required values in the constructor and the optional ones through chained
     * setters before build.
     */
    public static class Builder {
        /**
         * Required Parameters
         */
        private String provider;
        private Activity activity;
        private int browserRequestCode;

        /**
         * Optional Parameters
         */
        private String accessToken;
        /**
         * Stays 0 when no token is set and is boxed into the plugin's Long by the constructor.
         */
        private long expiresAt;
        private ICyrizoOAuthCallback callback;

        /**
         * The NonNull annotations are only hints; null values are stored as given.
         */
        public Builder(@NonNull String provider, @NonNull Activity activity, int browserRequestCode) {
            this.provider = provider;
            this.activity = activity;
            this.browserRequestCode = browserRequestCode;
        }

        public OAuthContextPlugin build() {
            return new OAuthContextPlugin(this);
        }

        /**
         * Adds an accessToken to {@link OAuthContextPlugin}
         * Assumes no expiration time.
         * @param accessToken The login credential of the {@link Builder#provider}
         * @return {@link OAuthContextPlugin}.{@link OAuthContextPlugin#accessToken}
         */
        public Builder setAccessToken(@NonNull String accessToken) {
            // Passes -1 to mean no expiry time, and the value reaches the AccessToken sent in
            // onStart unchanged.
            return setAccessToken(accessToken, -1L);
        }

        /**
         * Adds an accessToken and the corresponding expiration time to {@link OAuthContextPlugin}
         * @param accessToken The login credential of the {@link Builder#provider}
         * @param tokenExpires The expiration time of the accessToken.
         * @return {@link OAuthContextPlugin}.{@link OAuthContextPlugin#accessToken} and {@link OAuthContextPlugin#expiresAt}
         */
        public Builder setAccessToken(@NonNull String accessToken, long tokenExpires) {
            this.accessToken = accessToken;
            // Overwrites any expiry from an earlier call, so the last setAccessToken call decides
            // both values.
            this.expiresAt = tokenExpires;
            return this;
        }

        /**
         * Adds a {@link ICyrizoOAuthCallback} to {@link OAuthContextPlugin}.
         * @param callback {@link ICyrizoOAuthCallback} to receive {@link ICyrizoOAuthCallback#onOAuthLoginComplete(boolean, String)} and
         * {@link ICyrizoOAuthCallback#onOAuthDeleteComplete(boolean)}.
         * @return {@link OAuthContextPlugin}.{@link OAuthContextPlugin#callback}
         */
        public Builder setOAuthBrowserCallback(@NonNull ICyrizoOAuthCallback callback) {
            // Without a callback both onStart and onStop still run their requests but report
            // nothing.
            this.callback = callback;
            return this;
        }
    }
}
