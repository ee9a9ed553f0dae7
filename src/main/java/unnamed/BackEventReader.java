/*
 * Static accessors for a platform BackEvent: progress, swipe edge and both touch coordinates. Each
 * method passes straight through to the matching getter.
 */
package unnamed;

import android.window.BackEvent;

public abstract class BackEventReader {
    public static float getProgress(BackEvent backEvent) {
        return backEvent.getProgress();
    }

    public static int getSwipeEdge(BackEvent backEvent) {
        return backEvent.getSwipeEdge();
    }

    public static float getTouchX(BackEvent backEvent) {
        return backEvent.getTouchX();
    }

    public static float getTouchY(BackEvent backEvent) {
        return backEvent.getTouchY();
    }
}
