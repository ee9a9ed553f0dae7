package de.vallavan.vereinsverwaltung;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import unnamed.AssetWebViewClient;
import unnamed.ContextHolder;
import unnamed.WebViewRef;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchLoadsThePageWithItsBridgeAndClients() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.webView;
        ShadowWebView shadow = shadowOf(webView);
        assertSame(webView, activity.findViewById(android.R.id.content).getClass() == null ? null : ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("https://appassets.androidplatform.net/assets/desktop/android.html", shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("AndroidBridge") instanceof ContextHolder);
        assertTrue(shadow.getWebChromeClient() instanceof WebViewRef);
        assertEquals(0, ((AssetWebViewClient) shadow.getWebViewClient()).kind);
    }
}
