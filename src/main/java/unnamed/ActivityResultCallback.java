package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import de.vallavan.vereinsverwaltung.MainActivity;

/**
 * kind selects the result: 0 the gallery chooser and 1 the camera capture of a
 * ReceiptChromeClient, 2 the chooser that FileChooserClient opened for the activity.
 */
public final class ActivityResultCallback implements ActivityResultListener {
    public final int kind;
    public final Object target;

    /**
     * target must fit kind, or the cast in onResult throws ClassCastException: kinds 0 and 1 need
     * a ReceiptChromeClient, any other kind a MainActivity.
     */
    public ActivityResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onResult(Object result) {
        ActivityResult activityResult = (ActivityResult) result;
        // Only RESULT_OK with a picked Uri, or several as ClipData, answers with Uris;
        // anything else answers null, a cancelled choice.
        Intent data = activityResult.data;
        Uri[] uris = null;
        if (activityResult.resultCode == Activity.RESULT_OK && data != null) {
            // ClipData is checked first, so a multi-select result is not reduced to the single Uri
            // from getData.
            ClipData clip = data.getClipData();
            if (clip != null) {
                // An empty ClipData gives an empty array, not null.
                uris = new Uri[clip.getItemCount()];
                for (int index = 0; index < uris.length; index++) {
                    uris[index] = clip.getItemAt(index).getUri();
                }
            } else if (data.getData() != null) {
                uris = new Uri[]{data.getData()};
            }
        }
        switch (this.kind) {
            case 0:
                ((ReceiptChromeClient) this.target).deliverFileResult(uris);
                return;
            case 1:
                ReceiptChromeClient receiptClient = (ReceiptChromeClient) this.target;
                // The camera writes to cameraUri and returns no data of its own.
                receiptClient.deliverFileResult(activityResult.resultCode == Activity.RESULT_OK && receiptClient.cameraUri != null ? new Uri[]{receiptClient.cameraUri} : null);
                return;
            // Any kind other than 0 or 1 lands here.
            default:
                MainActivity activity = (MainActivity) this.target;
                if (activity.fileChooserCallback != null) {
                    activity.fileChooserCallback.onReceiveValue(uris);
                }
                // Cleared even when it was already null, so a later result cannot reach an earlier
                // callback.
                activity.fileChooserCallback = null;
                return;
        }
    }
}
