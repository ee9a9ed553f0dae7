/*
 * Holds a tag map, an insertion-ordered set of closeables and an insertion-ordered map of handles.
 * It also has a helper that closes a value only if it implements Closeable, rethrowing an
 * IOException unchecked.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class ComponentRegistry {
	public final HashMap tags;
	public final LinkedHashSet closeables;
	public final LinkedHashMap handles;

	public ComponentRegistry() {
		this.tags = new HashMap();
		this.closeables = new LinkedHashSet();
		this.handles = new LinkedHashMap();
	}

	public static void closeQuietly(Object objectToClose) {
		if (objectToClose instanceof Closeable) {
			try {
				((Closeable) objectToClose).close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
