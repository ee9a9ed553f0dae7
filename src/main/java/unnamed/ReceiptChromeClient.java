/*
 * Serves the page's file inputs and receipt exports. onShowFileChooser starts either the camera,
 * which writes to a fresh temp file in the cache's receipts folder shared through a FileProvider,
 * or the system picker. It keeps the page's callback until deliverFileResult answers it. Exports
 * run through ExportTask and ExportResultHandler on a single-thread executor, one at a time, and
 * each outcome goes back to the page as a receipt-export-complete event.
 */
package unnamed;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import de.vallavan.vereinsverwaltung.MainActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ReceiptChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final LicenseStore saveLauncher;
    public final LicenseStore cameraLauncher;
    public final LicenseStore galleryLauncher;
    public final WebViewSupplier webViewSupplier;
    /**
     * At most one pending file-input callback; it is answered with null before a new one replaces
     * it.
     */
    public ValueCallback filePathCallback;
    public Uri cameraUri;
    /**
     * Bytes and request id of the export whose save dialog is open; a non-null pendingRequestId
     * blocks a second dialog.
     */
    public byte[] pendingData;
    public String pendingRequestId;

    public ReceiptChromeClient(MainActivity mainActivity, WebViewSupplier supplier) {
        this.activity = mainActivity;
        this.webViewSupplier = supplier;
        this.galleryLauncher = mainActivity.registerForResult(new ActivityResultCallback(0, this), new ResultContract(4));
        this.cameraLauncher = mainActivity.registerForResult(new ActivityResultCallback(1, this), new ResultContract(4));
        this.saveLauncher = mainActivity.registerForResult(new ExportResultHandler(this, mainActivity), new ResultContract(4));
    }

    public final void deliverFileResult(Uri[] uriArr) {
        ValueCallback callback = this.filePathCallback;
        if (callback != null) {
            callback.onReceiveValue(uriArr);
        }
        this.filePathCallback = null;
    }

    public final void dispatchExportResult(String requestId, boolean canceled, String error) {
        // Without a request id nothing is sent. With one, the detail is for example
        // {"requestId":"r1","canceled":true}, plus "error" when given, embedded as an object
        // literal in the script.
        if (requestId != null) {
            try {
                JSONObject detail = new JSONObject().put("requestId", requestId).put("canceled", canceled);
                if (error != null) {
                    detail.put("error", error);
                }
                // The script is posted to the UI thread, since WebView calls must run there;
                // errors in building or posting it are swallowed.
                activity.runOnUiThread(new UiTask(this, "window.dispatchEvent(new CustomEvent('receipt-export-complete',{detail:" + detail + "}));", 2));
            } catch (Exception e) {
                return;
            }
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
        // Any earlier callback is answered with null first, so the page is not left waiting.
        this.deliverFileResult(null);
        this.filePathCallback = filePathCallback;
        try {
            if (fileChooserParams.isCaptureEnabled()) {
                File cacheDir = new File(activity.getCacheDir(), "receipts");
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    throw new IllegalStateException("Kameraverzeichnis nicht verfügbar.");
                }
                File image = File.createTempFile("quittung-", ".jpg", cacheDir);
                // The grant flags and ClipData below let the camera app write the photo through
                // this content Uri.
                this.cameraUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".receipts", image);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraUri);
                intent.setClipData(ClipData.newRawUri("Quittung", this.cameraUri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                this.cameraLauncher.launch(intent);
                return true;
            }
            this.galleryLauncher.launch(fileChooserParams.createIntent());
            return true;
        } catch (Exception e) {
            // On any failure the page's callback gets null; returning true tells WebView that this
            // client answered it.
            this.deliverFileResult(null);
            return true;
        }
    }
}
