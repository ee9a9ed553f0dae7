package unnamed;

/**
 * Receives one result value per call.
 */
public interface ResultCallback2 {
    void onResult(Object result);
}
