/*
 * Acts as the WebViewClient for two kinds of WebView, chosen by kind. Kind 0 belongs to
 * MainActivity's page: it keeps navigation inside the appassets host, hands other HTTPS links to
 * the system and answers /assets/ requests from bundled assets through the loader passed as
 * loaderOrJobName. Kind 1 belongs to an offscreen print view and sends the loaded page to the
 * print service. Any other kind falls back to default WebViewClient behaviour.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.vallavan.vereinsverwaltung.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public final class AssetWebViewClient extends WebViewClient {
    public final Object owner;
    public final Object loaderOrJobName;
    public final int kind;

    public AssetWebViewClient(Object owner, Object loaderOrJobName, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
        this.loaderOrJobName = loaderOrJobName;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (kind) {
            case 0 -> {
                Uri target = request.getUrl();
                // Returning false lets the WebView load bundled pages itself; every other URL is
                // consumed, HTTPS links going to an external app via ACTION_VIEW and other schemes
                // being dropped.
                if ("appassets.androidplatform.net".equals(target.getHost())) return false;
                if ("https".equalsIgnoreCase(target.getScheme())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, target);
                    ((MainActivity) owner).startActivity(intent);
                }
                return true;
            }
            default -> {
            }
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        switch (kind) {
            case 0 -> {
                WorkspaceSyncManager loader = (WorkspaceSyncManager) loaderOrJobName;
                Uri url = request.getUrl();
                WorkspaceSyncManager handler = null;
                for (AssetMapping mapping : (ArrayList<AssetMapping>) loader.store) {
                    if (!url.getScheme().equals("https")
                            || !url.getAuthority().equals("appassets.androidplatform.net")
                            || !url.getPath().startsWith("/assets/")) {
                        continue;
                    }
                    handler = mapping.handler;
                    if (handler != null) {
                        break;
                    }
                }
                if (handler == null) {
                    // null lets the WebView load the request normally.
                    return null;
                }
                // e.g. /assets/desktop/android.html becomes desktop/android.html; /assets//x would
                // become /x, whose leading slash the next step strips to x.
                String path = url.getPath().replaceFirst("/assets/", "");
                try {
                    WorkspaceSyncManager assets = (WorkspaceSyncManager) handler.store;
                    String assetPath = path.length() > 1 && path.charAt(0) == '/' ? path.substring(1) : path;
                    InputStream stream = ((MainActivity) assets.store).getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
                    // .svgz assets are read through a gzip decoder so the page gets plain SVG; the
                    // MIME type is guessed from the path.
                    InputStream content = assetPath.endsWith(".svgz") ? new GZIPInputStream(stream) : stream;
                    String mimeType = WorkspaceSyncManager.guessMimeType(path);
                    return new WebResourceResponse(mimeType, null, content);
                } catch (IOException e) {
                    Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e);
                    // A missing asset gets a response with no data rather than null, so the
                    // request does not fall through to a normal load.
                    return new WebResourceResponse(null, null, null);
                }
            }
            default -> {
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        switch (kind) {
            // For kind 1, loaderOrJobName holds the print job name rather than a loader. Output is
            // A4, in colour, with no minimum margins.
            case 1 -> {
                // Printing waits for onPageFinished so the document adapter is made from the fully
                // loaded HTML.
                PrintManager printManager = (PrintManager) (((AndroidBridge) owner).activity.getSystemService(Context.PRINT_SERVICE));
                String jobName = (String) loaderOrJobName;
                // A null or blank name falls back to Vereinsverwaltung.
                if (jobName == null || jobName.isBlank()) {
                    jobName = "Vereinsverwaltung";
                }
                PrintAttributes attributes = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .build();
                printManager.print(jobName, view.createPrintDocumentAdapter(jobName), attributes);
            }
            default -> {
                super.onPageFinished(view, url);
            }
        }
    }
}
