/*
 * Delivers a result later, choosing its action by kind. Kind 0 treats the owner as an
 * ActivityResultRegistry and reports a failed IntentSender launch for the request code. Any other
 * kind forwards the request code and payload to an AssetStore's listener.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult;

public final class DeferredDispatch implements Runnable {
    public final int kind;
    public final Object owner;
    public final int requestCode;
    public final Object payload;

    /**
     * Unlike ActionRunnable, the kind comes last here; it picks the branch in run.
     */
    public DeferredDispatch(Object owner, int requestCode, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.requestCode = requestCode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ActivityResultRegistry registry = (ActivityResultRegistry) owner;
                // Kind 0 needs the payload to be the exception from the failed send; a payload of
                // another type fails this cast with ClassCastException.
                IntentSender.SendIntentException sendIntentException = (IntentSender.SendIntentException) payload;
                // A failed IntentSender launch is reported as RESULT_CANCELED, with the exception
                // carried in an extra.
                registry.dispatchResult(requestCode, Activity.RESULT_CANCELED, new Intent().setAction(StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST).putExtra(StartIntentSenderForResult.EXTRA_SEND_INTENT_EXCEPTION, sendIntentException));
                return;
            default:
                ((AssetStore) owner).listener.onResult(requestCode, payload);
                return;
        }
    }
}
