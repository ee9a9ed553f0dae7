package unnamed;

import java.util.List;

import org.json.JSONObject;

/**
 * Last step before a merged association is pushed. The device-local mobileSync block stays
 * behind: the sync has already folded its records into the workspace's top-level records.
 */
public abstract class SyncedAssociationSanitizer {
    /**
     * Edits merged in place; a merged object without mobileSync comes through unchanged.
     */
    public static void sanitizeSyncedAssociation(List<JSONObject> originals, JSONObject merged) {
        merged.remove("mobileSync");
    }
}
