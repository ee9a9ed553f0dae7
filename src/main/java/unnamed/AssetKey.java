/*
 * Key that wraps a WorkspaceSyncManager and equals only another AssetKey holding the very same
 * instance, compared by identity.
 */
package unnamed;

public final class AssetKey {
    public final WorkspaceSyncManager target;

    public AssetKey(WorkspaceSyncManager workspaceSyncManager) {
        this.target = workspaceSyncManager;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof AssetKey) {
            AssetKey assetKey = (AssetKey) other;
            return assetKey.target == this.target;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes the target's hash with a fixed constant, so the key does not hash the same as the
        // bare target.
        return this.target.hashCode() ^ 0xe85539fd;
    }

    @Override
    public final String toString() {
        return "Pair{/assets/ " + this.target + "}";
    }
}
