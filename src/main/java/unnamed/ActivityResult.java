package unnamed;

import android.content.Intent;

/**
 * An activity's result code with its data Intent, which may be null.
 */
public final class ActivityResult {
    /**
     * Null when the result came back without an Intent.
     */
    public final Intent data;
    /**
     * The callbacks compare this against Activity.RESULT_OK to decide whether anything was chosen.
     */
    public final int resultCode;

    public ActivityResult(Intent data, int resultCode) {
        this.data = data;
        this.resultCode = resultCode;
    }
}
