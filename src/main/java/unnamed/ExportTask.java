/*
 * Runs one of two export steps, chosen by kind. Kind 0 writes the receipt bytes to a document Uri
 * picked by the user and reports success or an error message to the page through
 * dispatchExportResult. Kind 1 parks the bytes and request id on the ReceiptChromeClient and opens
 * the create-document dialog, whose result ExportResultHandler later turns into a kind 0 task. The
 * shared fields hold different types per kind: target is the activity or the MIME type, and
 * uriOrName is the Uri or the suggested file title.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import de.vallavan.vereinsverwaltung.MainActivity;

import java.io.OutputStream;

public final class ExportTask implements Runnable {
    public final int kind;
    public final ReceiptChromeClient exporter;
    public final Object target;
    public final Comparable uriOrName;
    public final byte[] data;
    public final String requestId;

    public ExportTask(ReceiptChromeClient receiptClient, MainActivity mainActivity, Uri uri, byte[] data, String requestId) {
        this.kind = 0;
        this.exporter = receiptClient;
        this.target = mainActivity;
        this.uriOrName = uri;
        this.data = data;
        this.requestId = requestId;
    }

    public ExportTask(ReceiptChromeClient receiptClient, String requestId, byte[] data, String mimeType, String title) {
        this.kind = 1;
        this.exporter = receiptClient;
        this.requestId = requestId;
        this.data = data;
        this.target = mimeType;
        this.uriOrName = title;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                Uri uri = (Uri) this.uriOrName;
                byte[] bytes = this.data;
                String id = this.requestId;
                ReceiptChromeClient receiptClient = this.exporter;
                try {
                    // Mode "wt" opens the document for writing and truncates it, so an existing
                    // document is replaced rather than partly overwritten.
                    OutputStream openOutputStream = mainActivity.getContentResolver().openOutputStream(uri, "wt");
                    try {
                        if (openOutputStream == null) {
                            // A null stream becomes an exception, so it reaches the error report
                            // below.
                            throw new IllegalStateException("Speicherziel nicht verfügbar.");
                        }
                        openOutputStream.write(bytes);
                        receiptClient.dispatchExportResult(id, false, null);
                    } catch (Throwable th) {
                        if (openOutputStream != null) {
                            try {
                                openOutputStream.close();
                            } catch (Throwable suppressed) {
                                th.addSuppressed(suppressed);
                            }
                        }
                        throw th;
                    }
                    openOutputStream.close();
                } catch (Exception unused) {
                    receiptClient.dispatchExportResult(id, false, "Der Beleg konnte nicht exportiert werden.");
                }
                return;
            default:
                String mimeType = (String) this.target;
                String title = (String) this.uriOrName;
                byte[] pendingBytes = this.data;
                String pendingId = this.requestId;
                ReceiptChromeClient client = this.exporter;
                // Only one dialog may be open at a time: a pending request id means an earlier
                // export has not come back yet, so this one is refused with an error.
                if (client.pendingRequestId != null) {
                    client.dispatchExportResult(pendingId, false, "Ein Exportdialog ist bereits geöffnet.");
                    return;
                }
                client.pendingRequestId = pendingId;
                client.pendingData = pendingBytes;
                try {
                    client.saveLauncher.launch(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mimeType).putExtra(Intent.EXTRA_TITLE, title));
                    return;
                } catch (Exception e) {
                    // After a failed launch the parked bytes and id are cleared, so later exports
                    // are not blocked.
                    client.pendingRequestId = null;
                    client.pendingData = null;
                    client.dispatchExportResult(pendingId, false, "Kein Speicherziel verfügbar.");
                    return;
                }
        }
    }
}
