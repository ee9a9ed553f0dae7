package unnamed;

/**
 * One entry of the asset loader's list; handler answers the requests below /assets/.
 */
public final class AssetMapping {
    public final WorkspaceSyncManager handler;

    /**
     * The handler is fixed at construction and never replaced.
     */
    public AssetMapping(WorkspaceSyncManager handler) {
        this.handler = handler;
    }
}
