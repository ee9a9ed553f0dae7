package unnamed;

import android.content.Intent;
import android.net.Uri;

import de.vallavan.vereinsverwaltung.MainActivity;

/**
 * Receives the save-dialog result and starts the file write for the pending export.
 */
public final class ExportResultHandler implements ResultCallback2 {
    public final WebViewRef exporter;
    public final MainActivity activity;

    public ExportResultHandler(WebViewRef webViewRef, MainActivity mainActivity) {
        this.exporter = webViewRef;
        this.activity = mainActivity;
    }

    @Override
    public final void onResult(Object obj) {
        Uri uri;
        ActivityResult activityResult = (ActivityResult) obj;
        WebViewRef webViewRef = this.exporter;
        byte[] data = webViewRef.pendingData;
        String requestId = webViewRef.pendingRequestId;
        // The pending bytes and id are cleared before the outcome is checked. A new export can
        // then open a dialog whatever this result was.
        webViewRef.pendingData = null;
        webViewRef.pendingRequestId = null;
        Intent intent = activityResult.data;
        if (intent == null) {
            uri = null;
        } else {
            uri = intent.getData();
        }
        // -1 is Activity.RESULT_OK. A cancel, a missing Uri or missing data is reported to the
        // page with canceled true.
        if (activityResult.resultCode == -1 && uri != null && data != null) {
            webViewRef.executor.execute(new ExportTask(webViewRef, this.activity, uri, data, requestId));
            return;
        }
        webViewRef.dispatchExportResult(requestId, true, null);
    }
}
