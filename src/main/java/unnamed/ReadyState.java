package unnamed;

/**
 * Whether the activity has reported itself ready; reads and writes of ready hold lock.
 */
public final class ReadyState {
    public final FullyDrawnDeferrer executor;
    public final Callback reportFullyDrawn;
    public final Object lock = new Object();
    /**
     * Starts false. Read and write it only while holding lock.
     */
    public boolean ready;

    public ReadyState(FullyDrawnDeferrer executor, Callback reportFullyDrawn) {
        this.executor = executor;
        this.reportFullyDrawn = reportFullyDrawn;
    }
}
