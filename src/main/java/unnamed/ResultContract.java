package unnamed;

/**
 * A launcher's contract: the launch Intent is started as it is and its result comes back as an
 * ActivityResult. UNINITIALIZED marks a LazyProvider that has no value yet.
 */
public final class ResultContract {
    /**
     * Distinct instances: another ResultContract built with kind 0 or 1 is not either of these.
     */
    public static final ResultContract UNINITIALIZED = new ResultContract(0);
    public static final ResultContract DEFAULT = new ResultContract(1);

    public final int kind;

    public ResultContract(int kind) {
        this.kind = kind;
    }
}
