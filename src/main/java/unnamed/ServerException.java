/*
 * Checked exception that carries a message, a fatal flag and an extra detail string.
 */
package unnamed;

public final class ServerException extends Exception {
    public final boolean fatal;
    public final String detail;

    public ServerException(String message, boolean fatal, String detail) {
        super(message);
        this.fatal = fatal;
        this.detail = detail;
    }
}
