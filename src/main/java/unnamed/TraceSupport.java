/*
 * Static wrapper that opens a named android.os.Trace section.
 */
package unnamed;

import android.os.Trace;

public abstract class TraceSupport {
    public static void beginSection(String section) {
        Trace.beginSection(section);
    }
}
