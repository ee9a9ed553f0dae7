/*
 * Robolectric tests that launch MainActivity before each test and check how it wires its WebView
 * and how its AssetWebViewClient routes requests. The tests call the client's
 * shouldInterceptRequest and shouldOverrideUrlLoading directly, with requests built by request(),
 * and then inspect the responses and any intent the activity started.
 */
package de.vallavan.vereinsverwaltung;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import unnamed.AndroidBridge;
import unnamed.AssetWebViewClient;
import unnamed.ReceiptChromeClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PAGE = "https://appassets.androidplatform.net/assets/desktop/android.html";

    MainActivity activity;
    AssetWebViewClient client;

    @Before
    public void launch() {
        // setup() runs the activity through create, start and resume, so webView is built before
        // any test reads it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast throws ClassCastException if the activity installs another client type, so
        // every test also checks that.
        client = (AssetWebViewClient) shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * Builds a main-frame GET with a gesture and no headers; only the URL differs between calls.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reads the whole body as UTF-8; a null response or null data throws NullPointerException, so
     * call it only for assets that exist.
     */
    String page(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void launchLoadsThePageWithItsBridgeAndClients() throws IOException {
        WebView webView = activity.webView;
        ShadowWebView shadow = shadowOf(webView);
        assertSame(webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("AndroidBridge") instanceof AndroidBridge);
        assertTrue(shadow.getWebChromeClient() instanceof ReceiptChromeClient);
        assertEquals(0, client.kind);
        // With (?s) the dots also match line breaks, so the whole page collapses to the text
        // between the title tags; a page without a title is printed whole.
        String title = page(client.shouldInterceptRequest(webView, request(PAGE))).replaceAll("(?s).*<title>(.*)</title>.*", "$1");
        System.out.println("MainActivity loaded " + shadow.getLastLoadedUrl() + " (" + title + ")");
    }

    @Test
    public void assetHostServesThePageThatCallsTheBridge() throws IOException {
        WebResourceResponse response = client.shouldInterceptRequest(activity.webView, request(PAGE));
        assertEquals("text/html", response.getMimeType());
        assertTrue(page(response).contains("window.AndroidBridge"));
    }

    @Test
    public void assetHostAnswersOnlyHttpsAssetsAndMissingOnesEmpty() {
        // A missing asset gets a response with null data rather than null, so the WebView does not
        // go on to load that URL itself.
        WebResourceResponse missing = client.shouldInterceptRequest(activity.webView, request("https://appassets.androidplatform.net/assets/desktop/fehlt.css"));
        assertNull(missing.getData());
        // Plain http, another host and a path outside /assets/ all give null, which leaves the
        // request to the WebView.
        assertNull(client.shouldInterceptRequest(activity.webView, request("http://appassets.androidplatform.net/assets/desktop/android.html")));
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://verein.example/assets/desktop/android.html")));
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://appassets.androidplatform.net/other/android.html")));
    }

    @Test
    public void navigationStaysOnTheAssetHostAndOpensOtherHttpsLinks() {
        // Returning false lets the WebView follow links within the asset host itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://appassets.androidplatform.net/assets/desktop/b.html")));
        // A mailto link is consumed (true), yet the next check shows that no activity is started
        // for it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:vorstand@verein.example")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Other https links are consumed and started as an ACTION_VIEW intent carrying the
        // unchanged URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://verein.example/")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://verein.example/", started.getDataString());
    }
}
