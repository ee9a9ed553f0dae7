/*
 * Handles the result of the save-document dialog. It takes the bytes and request id parked on the
 * ReceiptChromeClient and clears them, so another export can start. Then it either queues an
 * ExportTask on the client's executor to write the bytes to the chosen Uri, or reports the export
 * to the page as canceled.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import de.vallavan.vereinsverwaltung.MainActivity;

public final class ExportResultHandler implements ActivityResultListener {
    public final ReceiptChromeClient exporter;
    public final MainActivity activity;

    public ExportResultHandler(ReceiptChromeClient receiptClient, MainActivity mainActivity) {
        this.exporter = receiptClient;
        this.activity = mainActivity;
    }

    @Override
    public final void onResult(Object obj) {
        ActivityResult activityResult = (ActivityResult) obj;
        ReceiptChromeClient receiptClient = this.exporter;
        byte[] data = receiptClient.pendingData;
        String requestId = receiptClient.pendingRequestId;
        // Cleared before branching, so the pending slot is free on every outcome.
        receiptClient.pendingData = null;
        receiptClient.pendingRequestId = null;
        Intent intent = activityResult.data;
        Uri uri = intent == null ? null : intent.getData();
        // A cancel, a missing Uri or missing data is reported to the page with canceled true.
        if (activityResult.resultCode == Activity.RESULT_OK && uri != null && data != null) {
            receiptClient.executor.execute(new ExportTask(receiptClient, this.activity, uri, data, requestId));
            return;
        }
        receiptClient.dispatchExportResult(requestId, true, null);
    }
}
