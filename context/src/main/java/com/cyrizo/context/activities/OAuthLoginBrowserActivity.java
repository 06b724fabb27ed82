/*
 * Runs a provider login inside a WebView and turns the gateway's final redirect into the activity
 * result. The login and callback URLs are built from the same gateway path. The login page loads
 * with the saved JWT sent as a bearer header. A WebViewClient watches every navigation, and the
 * first one that starts with the callback URL ends the activity.
 */
package com.cyrizo.context.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrizo.commons.library.SharedElementsFactory;
import com.cyrizo.commons.library.api.CyrizoAPIConstants;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.context.plugins.OAuthContextPlugin;

import java.util.Collections;

/**
 * Shows the gateway's OAuth login for the provider given in the "provider" extra. The gateway ends
 * the login by sending the browser to its callback with success=true or false; the activity then
 * finishes with RESULT_OK or RESULT_CANCELED for the caller's onActivityResult.
 */
public class OAuthLoginBrowserActivity extends Activity {

    private static final String TAG_OAUTH_BROWSER = "OAuthLoginBrowser";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String provider = getIntent().getStringExtra("provider");
        final String callbackURL = CyrizoAPIConstants.constructGatewayURL(this, OAuthContextPlugin.API_CONTEXT_OAUTH + "/callback");
        // Uri.encode percent-escapes the provider, so a name containing spaces or & can't break
        // the query string.
        String loginURL = CyrizoAPIConstants.constructGatewayURL(this, OAuthContextPlugin.API_CONTEXT_OAUTH + "/login")
                + "?provider=" + Uri.encode(provider);

        WebView webView = new WebView(this);
        // Providers' login pages need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        // The client is set before loadUrl, so even the first redirect passes through
        // shouldOverrideUrlLoading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The match is on a prefix, so the callback's query string doesn't prevent it. Any
                // other URL, including the provider's own pages, returns false and the WebView
                // loads it normally.
                if (!url.startsWith(callbackURL)) {
                    return false;
                }
                // parseBoolean ignores case and gives false for a missing or non-"true" value, so
                // anything but success=true ends with RESULT_CANCELED.
                boolean success = Boolean.parseBoolean(Uri.parse(url).getQueryParameter("success"));
                Logger.appendTag(TAG_OAUTH_BROWSER).d("Login finished, success: " + success);
                setResult(success ? RESULT_OK : RESULT_CANCELED);
                finish();
                // Returning true stops the WebView from loading the callback page itself.
                return true;
            }
        });
        setContentView(webView);
        // The gateway links the provider to the connected user, known by the user's JWT.
        webView.loadUrl(loginURL, Collections.singletonMap("Authorization",
                "Bearer " + SharedElementsFactory.INSTANCE.get(this).getSavedJWTToken()));
    }
}
