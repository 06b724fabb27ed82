/*
 * Drives the OAuth context plugin against a local gateway under Robolectric, covering both ways it
 * logs in and how it deletes the link. With an access token, onStart posts the token to the
 * gateway and reports through the shared Outcome callback. Without one, the host activity starts
 * the login browser for a result; its WebView loads the gateway's login page and finishes once it
 * is sent to the gateway's callback link. onStop asks the gateway to delete the provider link.
 * setUp gives every test a connected user, a running gateway and a host activity, and tearDown
 * stops the gateway.
 */
package com.cyrizo.context.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrizo.commons.library.api.CyrizoAPIConstants;
import com.cyrizo.context.TestHost;
import com.cyrizo.context.activities.OAuthLoginBrowserActivity;
import com.cyrizo.context.plugins.oauth.ICyrizoOAuthCallback;
import com.cyrizo.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OAuthPluginTest {

    private final GatewayStandIn gateway = new GatewayStandIn();
    /**
     * One Outcome per test collects both callbacks; its fields stay null until a callback fires,
     * which is what every await condition polls.
     */
    private final Outcome outcome = new Outcome();
    private Application app;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        app = TestHost.start();
        TestHost.connect(app, true);
        gateway.start(Collections.emptyList());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void tokenIsPostedBrowserLogsInAndStopDeletesLink() throws Exception {
        plugin("token-1").onStart(app);
        // The login result arrives asynchronously, so the test polls until it is set rather than
        // asserting right after onStart.
        TestHost.await("login callback", () -> outcome.login != null);
        // Outcome joins success and message with a space, so "true token-1" is a success whose
        // message is the posted token.
        assertEquals("true token-1", outcome.login);
        // The posted body carries the builder's provider, the token and the expiry 1234L given in
        // plugin().
        assertEquals("{\"provider\":\"google\",\"accessToken\":\"token-1\",\"expiresAt\":1234}",
                gateway.getAccessTokens().get(0).toString());

        // Without a token the host activity opens the login for its result.
        final OAuthContextPlugin browser = plugin(null);
        browser.onStart(app);
        final ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // 7 is the request code plugin() passes to the Builder, so this is the login the host
        // activity started for a result.
        assertEquals(7, started.requestCode);
        // Robolectric only records the started activity, so the test builds the login activity
        // itself from the recorded intent.
        final OAuthLoginBrowserActivity login = Robolectric.buildActivity(OAuthLoginBrowserActivity.class, started.intent).setup().get();
        // The WebView is taken as the first child of the content view.
        final WebView webView = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        final String loginUrl = shadowOf(webView).getLastLoadedUrl();
        assertEquals(gateway.url() + "/context/oauth/login?provider=google", loginUrl);
        assertEquals("Bearer jwt-1", shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));

        // The WebView follows the page's link to the gateway's callback.
        final String page;
        try (InputStream in = new URL(loginUrl).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // (?s) lets .* cross newlines, and the greedy prefix makes the capture the last href on
        // the page; with no href, replaceAll returns the page unchanged.
        final String callbackUrl = page.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
        final WebViewClient client = shadowOf(webView).getWebViewClient();
        // The login page itself stays in the WebView and leaves the activity open; only the
        // callback URL is intercepted, which finishes it with RESULT_OK.
        assertFalse(client.shouldOverrideUrlLoading(webView, loginUrl));
        assertFalse(login.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(webView, callbackUrl));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The browser plugin's onStop deletes the google link, which the gateway records by
        // provider name.
        browser.onStop(app);
        TestHost.await("delete callback", () -> outcome.deleted != null);
        assertTrue(outcome.deleted);
        assertEquals(Collections.singletonList("google"), gateway.getDeletedProviders());
    }

    @Test
    public void gatewayFailureReachesTheCallback() {
        // With the gateway answering 500, both login and delete report failure, and the login
        // message is null.
        gateway.failWith(500);
        final OAuthContextPlugin plugin = plugin("token-1");
        plugin.onStart(app);
        plugin.onStop(app);
        // onStart and onStop both complete asynchronously, so both callbacks are awaited together.
        TestHost.await("both callbacks", () -> outcome.login != null && outcome.deleted != null);
        assertEquals("false null", outcome.login);
        assertFalse(outcome.deleted);

        // An unreachable gateway fails the login as well.
        final String url = gateway.url();
        // The address is read before stopping so the gateway URL property can point at a port that
        // no longer answers.
        gateway.stop();
        System.setProperty(CyrizoAPIConstants.PROPERTY_GATEWAY_URL, url);
        // Cleared so the await below waits for the new login result rather than passing on the
        // earlier one.
        outcome.login = null;
        plugin.onStart(app);
        TestHost.await("login callback", () -> outcome.login != null);
        assertEquals("false null", outcome.login);
    }

    /**
     * Builds a google plugin on the host activity with request code 7; a null token leaves
     * setAccessToken uncalled, which selects the browser login, while a given token is sent with
     * expiry 1234.
     */
    private OAuthContextPlugin plugin(String token) {
        final OAuthContextPlugin.Builder builder = new OAuthContextPlugin.Builder("google", host, 7).setOAuthBrowserCallback(outcome);
        return (token == null ? builder : builder.setAccessToken(token, 1234L)).build();
    }

    /**
     * The fields are volatile because callbacks may set them on another thread while the test
     * thread polls them.
     */
    private static class Outcome implements ICyrizoOAuthCallback {
        volatile String login;
        volatile Boolean deleted;

        @Override
        public void onOAuthLoginComplete(boolean success, String message) {
            login = success + " " + message;
        }

        @Override
        public void onOAuthDeleteComplete(boolean success) {
            deleted = success;
        }
    }
}
