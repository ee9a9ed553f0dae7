/*
 * Checked exception with no message or fields of its own.
 */
package unnamed;

public final class SyncConflictException extends Exception {
}
