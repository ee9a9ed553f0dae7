/*
 * Runs on the UI thread to build an offscreen WebView for one print job; baseUrl is passed to the
 * kind 1 client as the job name, the HTML loads with a null base URL, and printing starts once
 * loading finishes.
 */
package unnamed;

import android.webkit.WebView;

public final class PrintHtmlTask implements Runnable {
    public final AndroidBridge bridge;
    public final String baseUrl;
    public final String html;

    public PrintHtmlTask(AndroidBridge bridge, String baseUrl, String html) {
        this.bridge = bridge;
        this.baseUrl = baseUrl;
        this.html = html;
    }

    @Override
    public final void run() {
        WebView view = new WebView(this.bridge.activity);
        view.setWebViewClient(new AssetWebViewClient(this.bridge, this.baseUrl, 1));
        view.loadDataWithBaseURL(null, this.html, "text/html", "UTF-8", null);
    }
}
