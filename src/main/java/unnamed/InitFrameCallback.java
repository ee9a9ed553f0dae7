/*
 * Carries an initializer and a context to a later frame. doFrame ignores the frame time and passes
 * the context to create, so that work runs on the thread of the Choreographer it was posted to.
 */
package unnamed;

import android.content.Context;
import android.view.Choreographer;

import androidx.profileinstaller.ProfileInstallerInitializer;

/**
 * Runs the initializer on the frame it is posted for.
 */
public final class InitFrameCallback implements Choreographer.FrameCallback {
    public final ProfileInstallerInitializer initializer;
    public final Context context;

    public InitFrameCallback(ProfileInstallerInitializer initializer, Context context) {
        this.initializer = initializer;
        this.context = context;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        this.initializer.create(this.context);
    }
}
