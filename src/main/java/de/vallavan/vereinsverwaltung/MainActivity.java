/*
 * Hosts the app's single screen: a WebView that loads a bundled HTML page and exposes native
 * services to it. onCreate builds the shared helpers (file chooser client, license manager,
 * workspace store) that AndroidBridge later reads through the public fields, so they exist before
 * the page loads and calls the bridge. onDestroy tears them down: it answers any pending file
 * request, stops the chooser's executor and destroys the WebView.
 */
package de.vallavan.vereinsverwaltung;

import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedDispatcher;

import java.util.ArrayList;

import unnamed.ActivityResultCallback;
import unnamed.AndroidBridge;
import unnamed.AssetKey;
import unnamed.AssetMapping;
import unnamed.AssetWebViewClient;
import unnamed.BackNavigationCallback;
import unnamed.ComponentHost;
import unnamed.FileChooserClient;
import unnamed.LicenseManager;
import unnamed.LicenseStore;
import unnamed.ReceiptChromeClient;
import unnamed.ResultContract;
import unnamed.WebViewSupplier;
import unnamed.WorkspaceSyncManager;

public final class MainActivity extends ComponentHost {
    public static final int defaultMode = 0;

    public WebView webView;
    public ValueCallback fileChooserCallback;
    public ReceiptChromeClient fileChooser;
    public WorkspaceSyncManager dataStore;
    public LicenseManager licenseManager;
    public LicenseStore resultLauncher;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileChooser = new ReceiptChromeClient(this, new WebViewSupplier(this));
        licenseManager = new LicenseManager(getApplicationContext());
        dataStore = new WorkspaceSyncManager(getApplicationContext());
        ((OnBackPressedDispatcher) backDispatcherHolder.getValue()).addCallback(this, new BackNavigationCallback(this));

        ResultContract contract = new ResultContract(4);
        resultLauncher = registerForResult(new ActivityResultCallback(2, this), contract);

        // The single asset mapping built here becomes the loader that AssetWebViewClient kind 0
        // consults to answer requests under /assets/ on the appassets host.
        ArrayList<AssetKey> keys = new ArrayList<>();
        keys.add(new AssetKey(new WorkspaceSyncManager(this)));
        ArrayList mappings = new ArrayList();
        for (AssetKey key : keys) {
            mappings.add(new AssetMapping(key.target));
        }
        WorkspaceSyncManager loader = new WorkspaceSyncManager(mappings);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Pages in this WebView can call every @JavascriptInterface method of AndroidBridge under
        // that name.
        webView.addJavascriptInterface(new AndroidBridge(this), "AndroidBridge");
        webView.setWebChromeClient(new FileChooserClient(this));
        webView.setWebChromeClient(fileChooser);
        webView.setWebViewClient(new AssetWebViewClient(this, loader, 0));
        setContentView(webView);
        // This HTTPS address is answered from assets/desktop/android.html by AssetWebViewClient's
        // request interception.
        webView.loadUrl("https://appassets.androidplatform.net/assets/desktop/android.html");
    }

    @Override
    public final void onDestroy() {
        // Any still-open chooser request is answered with null so the page is not left waiting,
        // then buffered data is dropped and the executor stopped; the WebView is destroyed last,
        // before the superclass runs.
        if (fileChooser != null) {
            fileChooser.deliverFileResult(null);
            fileChooser.pendingData = null;
            fileChooser.executor.shutdown();
        }
        if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
        fileChooserCallback = null;
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
