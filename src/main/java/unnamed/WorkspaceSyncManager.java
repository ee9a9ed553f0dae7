/*
 * Merges a locally stored workspace of associations, records and tombstones with an encrypted copy
 * pulled through the license manager's sync endpoint, then pushes the merged result back and saves
 * it locally. syncWorkspace drives the whole flow. It decrypts the remote envelope, merges
 * top-level data by id with newest-wins rules, and passes each association through staged merges
 * of accounts, invoices, correspondence, series messages, receipts and bookings. Most helpers work
 * on copies, but synthesizeDunningFees and applySettlementState edit the object they are given.
 * The store field holds a different object for each constructor, and each instance method casts it
 * to the type it needs. The class also receives profile-installer results and maps file names to
 * MIME types.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.profileinstaller.ProfileInstaller;

import de.vallavan.vereinsverwaltung.MainActivity;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkspaceSyncManager implements ResultCallback {
    /**
     * Depending on the constructor, this holds a LicenseStore, another WorkspaceSyncManager, any
     * given object, or an ordered map or list. loadWorkspace casts it to LicenseStore.
     * syncWorkspace casts it to WorkspaceSyncManager, whose own store must then be a LicenseStore.
     * onResult casts it to ProfileInstallReceiver. Calling a method on an instance built with a
     * non-matching constructor throws ClassCastException.
     */
    public final Object store;

    /**
     * Builds the only shape on which loadWorkspace works directly: a LicenseStore opened from the
     * context with two fixed names.
     */
    public WorkspaceSyncManager(Context context) {
        this.store = new LicenseStore(context, "association_mobile_data", "association_mobile_data_v1");
    }

    /**
     * The context is ignored. The given manager becomes the store, which is the shape
     * syncWorkspace expects, since it loads and writes through that inner manager's LicenseStore.
     */
    public WorkspaceSyncManager(Context context, WorkspaceSyncManager workspaceManager) {
        this.store = workspaceManager;
    }

    /**
     * Keeps the object as it is. onResult only works when this object is a ProfileInstallReceiver.
     */
    public WorkspaceSyncManager(Object target) {
        this.store = target;
    }

    /**
     * The activity ends up one level down: store is a new manager whose own store is the activity.
     */
    public WorkspaceSyncManager(MainActivity activity) {
        this.store = new WorkspaceSyncManager((Object) activity);
    }

    /**
     * Kind 4 gives an insertion-ordered map. Every other value, including 0 and negative numbers,
     * gives a CopyOnWriteArrayList.
     */
    public WorkspaceSyncManager(int kind) {
        switch (kind) {
            case 4:
                this.store = new LinkedHashMap<>();
                return;
            default:
                this.store = new CopyOnWriteArrayList<>();
                return;
        }
    }

    /**
     * Reads the stored JSON through the LicenseStore and fills in defaults in memory only; nothing
     * is written back. A missing store entry gives a fresh object with schemaVersion 1 and empty
     * records and tombstones. associations is never defaulted, so callers must read it with
     * optJSONArray. The method is synchronized on this instance, which is the same monitor
     * syncWorkspace holds while writing.
     */
    public synchronized JSONObject loadWorkspace() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject workspace = ((LicenseStore) store).readLicense();
        if (workspace == null) {
            workspace = new JSONObject();
        }
        if (!workspace.has("schemaVersion")) {
            workspace.put("schemaVersion", 1);
        }
        // optJSONArray also returns null when the key holds something other than an array, so a
        // wrong-typed value is replaced by an empty array, not only a missing one.
        if (workspace.optJSONArray("records") == null) {
            workspace.put("records", new JSONArray());
        }
        if (workspace.optJSONArray("tombstones") == null) {
            workspace.put("tombstones", new JSONArray());
        }
        return workspace;
    }

    /**
     * Runs pull, merge and push rounds and returns the number of records in the merged workspace
     * that was written. settings must contain workspaceId, which getString requires, and a
     * base64url syncKey; syncFormat and keyVersion fall back to defaults. The license is re-read
     * and checked at the start of every round, so a license that stops being active also stops a
     * retry.
     */
    public int syncWorkspace(JSONObject settings, LicenseManager licenseManager) throws Exception {
        WorkspaceSyncManager workspaceManager = (WorkspaceSyncManager) store;
        int attempt = 0;
        // Only a SyncConflictException from the push starts another round; any other exception
        // leaves the method at once. Rounds 0, 1 and 2 are allowed, so a third conflict becomes
        // the concurrent-change error.
        while (attempt < 3) {
            JSONObject license = ((LicenseStore) licenseManager.storeOrDispatcher).readLicense();
            if (!LicenseManager.isActiveLicense(license)) {
                throw new Exception("Eine aktive Android-Lizenz ist erforderlich.");
            }
            // The server's version number is read from the pull response (0 when absent) and
            // handed unchanged to pushSync below.
            JSONObject response = LicenseManager.postWithRetry("/api/licenses/sync/pull", LicenseManager.buildRequestBody(license));
            int version = response.optInt("version", 0);
            JSONObject remoteWorkspace = null;
            // Without an envelope, remoteWorkspace stays null and every merge step below receives
            // null for the remote side, so the result is built from local data alone.
            if (response.optJSONObject("envelope") != null) {
                JSONObject remoteEnvelope = response.getJSONObject("envelope");
                // Format and workspaceId are checked before decrypting, so an envelope from
                // another source or license fails with a readable message rather than a GCM tag
                // error.
                if (!settings.optString("syncFormat", "vsbb-vereinsverwaltung-sync").equals(remoteEnvelope.optString("format"))) {
                    throw new Exception("Die Datei ist kein passender Vereinsverwaltungs-Arbeitsbereich.");
                }
                if (!settings.getString("workspaceId").equals(remoteEnvelope.optString("workspaceId"))) {
                    throw new Exception("Die Datei gehört zu einer anderen Lizenz.");
                }
                byte[] ciphertext = Base64.getUrlDecoder().decode(remoteEnvelope.getString("ciphertext"));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                SecretKeySpec keySpec = new SecretKeySpec(Base64.getUrlDecoder().decode(settings.optString("syncKey")), "AES");
                // GCM with a 128-bit tag, using the IV stored in the envelope. The associated data
                // is built exactly as in encryptEnvelope, so a changed format, workspaceId or
                // keyVersion makes doFinal throw AEADBadTagException instead of returning
                // plaintext.
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, Base64.getUrlDecoder().decode(remoteEnvelope.getString("iv"))));
                cipher.updateAAD(WorkspaceSyncManager.buildAssociatedData(settings));
                byte[] decrypted = cipher.doFinal(ciphertext);
                remoteWorkspace = new JSONObject(new String(decrypted, StandardCharsets.UTF_8));
            }
            // The local copy is reloaded in every round, so a retry after a conflict merges
            // against the newest stored state as well as the newest remote one.
            JSONObject local = workspaceManager.loadWorkspace();
            LinkedHashMap<String, JSONObject> mergedAssociations = new LinkedHashMap<String, JSONObject>();
            LinkedHashMap<String, List<JSONObject>> originalAssociations = new LinkedHashMap<String, List<JSONObject>>();
            // mergedAssociations keeps one winning object per id, checking local before remote.
            // originalAssociations keeps every version, local first, so later stages can merge
            // inner lists from both devices instead of taking only the winner's.
            WorkspaceSyncManager.keepLatestAssociations(mergedAssociations, local.optJSONArray("associations"));
            WorkspaceSyncManager.keepLatestAssociations(mergedAssociations, remoteWorkspace == null ? null : remoteWorkspace.optJSONArray("associations"));
            WorkspaceSyncManager.groupByAssociationId(originalAssociations, local.optJSONArray("associations"));
            WorkspaceSyncManager.groupByAssociationId(originalAssociations, remoteWorkspace == null ? null : remoteWorkspace.optJSONArray("associations"));
            LinkedHashMap<String, JSONObject> mergedRecords = new LinkedHashMap<String, JSONObject>();
            WorkspaceSyncManager.keepLatestRecords(mergedRecords, local.optJSONArray("records"));
            WorkspaceSyncManager.keepLatestRecords(mergedRecords, remoteWorkspace == null ? null : remoteWorkspace.optJSONArray("records"));
            // Records nested in each association's mobileSync block join the top-level records
            // under the same newer-updatedAt, then higher-revision rule.
            WorkspaceSyncManager.collectMobileSyncRecords(mergedRecords, local);
            WorkspaceSyncManager.collectMobileSyncRecords(mergedRecords, remoteWorkspace);
            LinkedHashMap<String, Long> mergedTombstones = new LinkedHashMap<String, Long>();
            WorkspaceSyncManager.mergeTombstones(mergedTombstones, local.optJSONArray("tombstones"));
            WorkspaceSyncManager.mergeTombstones(mergedTombstones, remoteWorkspace == null ? null : remoteWorkspace.optJSONArray("tombstones"));
            JSONArray mergedRecordsArray = new JSONArray();
            // A record survives only if it changed after its latest deletion. With a tombstone at
            // 500, a record with updatedAt 500 is dropped and one with 501 is kept.
            for (JSONObject record : mergedRecords.values()) {
                if (mergedTombstones.getOrDefault(record.optString("id"), 0L) >= record.optLong("updatedAt")) continue;
                mergedRecordsArray.put(record);
            }
            // Every merged tombstone is written back, including those whose record was changed
            // later and therefore kept above.
            JSONArray tombstonesArray = new JSONArray();
            for (Map.Entry<String, Long> entry : mergedTombstones.entrySet()) {
                tombstonesArray.put(new JSONObject().put("id", entry.getKey()).put("deletedAt", entry.getValue()));
            }
            JSONArray mergedAssociationsArray = new JSONArray();
            // Each association is built in stages, and each stage starts from a deep copy of the
            // previous one: accounts and their audit, invoices and billing bookings,
            // correspondence, series messages, and finally receipts, all bookings and number
            // conflicts.
            for (Map.Entry<String, JSONObject> association : mergedAssociations.entrySet()) {
                // The winner and originals come from lists filtered the same way, so originals
                // always includes the winner's own object plus any other version with that id.
                List<JSONObject> originals = originalAssociations.getOrDefault(association.getKey(), new ArrayList<JSONObject>());
                JSONObject result = new JSONObject(association.getValue().toString());
                LinkedHashMap<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
                // Sequence counters are only raised, never lowered: the result is the maximum over
                // the winner and all originals, and at least 1. Local 7 and remote 9 give 9.
                int sequence = Math.max(1, result.optInt("nextBookingSequence", 1));
                for (JSONObject item : originals) {
                    sequence = Math.max(sequence, item.optInt("nextBookingSequence", 1));
                    JSONArray source = item.optJSONArray("accounts");
                    if (source == null) continue;
                    for (int i = 0; i < source.length(); ++i) {
                        JSONObject account = source.optJSONObject(i);
                        if (account == null || account.optString("id").isBlank()) continue;
                        JSONObject current = accounts.get(account.optString("id"));
                        // The account version with the later latestBalanceTime supplies the
                        // fields; on a tie the one already held stays. Its correction list is then
                        // replaced by the deduplicated union of both versions, and the opening
                        // balance is recomputed from that union.
                        JSONObject selected = current == null ? new JSONObject(account.toString()) : new JSONObject((WorkspaceSyncManager.latestBalanceTime(account) > WorkspaceSyncManager.latestBalanceTime(current) ? account : current).toString());
                        JSONArray corrections = WorkspaceSyncManager.dedupeEntries(current == null ? null : current.optJSONArray("openingBalanceCorrections"), account.optJSONArray("openingBalanceCorrections"), "opening_balance_correction");
                        selected.put("openingBalanceCorrections", corrections);
                        WorkspaceSyncManager.applyLatestOpeningBalance(selected, corrections);
                        accounts.put(account.optString("id"), selected);
                    }
                }
                result.put("accounts", WorkspaceSyncManager.toJsonArray(accounts.values()));
                result.put("nextBookingSequence", sequence);
                // Audit entries start from the winner's list. From the other versions, only
                // opening-balance-correction events are added, and each id keeps the entry with
                // the latest at.
                LinkedHashMap<String, JSONObject> auditEntriesMap = WorkspaceSyncManager.indexById(result.optJSONArray("auditEntries"));
                for (JSONObject item : originals) {
                    JSONArray source = item.optJSONArray("auditEntries");
                    if (source == null) continue;
                    for (int i = 0; i < source.length(); ++i) {
                        JSONObject audit = source.optJSONObject(i);
                        if (audit == null || !"account.opening_balance_corrected".equals(audit.optString("eventType"))) continue;
                        WorkspaceSyncManager.putLatestById(auditEntriesMap, audit);
                    }
                }
                result.put("auditEntries", WorkspaceSyncManager.toJsonArray(auditEntriesMap.values()));

                // Invoice documents are rebuilt only from the originals' billing lists, and the
                // winner's documents array is overwritten below. The winner is among the
                // originals, so none of its documents are lost.
                JSONObject billingWorkspace = new JSONObject(result.toString());
                JSONObject mergedBilling = billingWorkspace.optJSONObject("billing");
                if (mergedBilling == null) {
                    mergedBilling = new JSONObject();
                    billingWorkspace.put("billing", mergedBilling);
                }
                LinkedHashMap<String, JSONObject> billingDocuments = new LinkedHashMap<String, JSONObject>();
                LinkedHashMap<String, JSONObject> billingAuditEntriesMap = new LinkedHashMap<String, JSONObject>();
                int maximumDocumentSequence = Math.max(1, mergedBilling.optInt("nextDocumentSequence", 1));
                int maximumBillingBookingSequence = Math.max(1, billingWorkspace.optInt("nextBookingSequence", 1));
                for (JSONObject item : originals) {
                    JSONObject source = item.optJSONObject("billing");
                    if (source == null) continue;
                    maximumDocumentSequence = Math.max(maximumDocumentSequence, source.optInt("nextDocumentSequence", 1));
                    // The booking sequence is raised again here, but only from versions that have
                    // a billing object.
                    maximumBillingBookingSequence = Math.max(maximumBillingBookingSequence, item.optInt("nextBookingSequence", 1));
                    JSONArray sourceDocuments = source.optJSONArray("documents");
                    if (sourceDocuments != null) {
                        for (int i = 0; i < sourceDocuments.length(); ++i) {
                            JSONObject document = sourceDocuments.optJSONObject(i);
                            if (document == null || document.optString("id").isBlank()) continue;
                            JSONObject current = billingDocuments.get(document.optString("id"));
                            JSONObject selected;
                            // A document seen for the first time is still normalized, so its
                            // subtables are deduplicated and its status is recomputed even when no
                            // other version competes.
                            if (current == null) {
                                selected = WorkspaceSyncManager.normalizeInvoice(document);
                            } else {
                                JSONObject currentNormalized = WorkspaceSyncManager.normalizeInvoice(current);
                                JSONObject incomingNormalized = WorkspaceSyncManager.normalizeInvoice(document);
                                // A cancelled version beats an uncancelled one. Between two
                                // versions of the same kind, the later activity time wins. On
                                // equal times the id comparison decides, but both versions share
                                // the document id, so it returns 0 and the held version stays.
                                boolean incomingCancelled = "cancelled".equals(incomingNormalized.optString("status")) || !incomingNormalized.optString("cancelledAt").isBlank();
                                boolean currentCancelled = "cancelled".equals(currentNormalized.optString("status")) || !currentNormalized.optString("cancelledAt").isBlank();
                                boolean incomingLater = incomingCancelled;
                                if (incomingCancelled == currentCancelled) {
                                    long incomingTime = WorkspaceSyncManager.latestBookingActivityTime(incomingNormalized);
                                    long currentTime = WorkspaceSyncManager.latestBookingActivityTime(currentNormalized);
                                    incomingLater = incomingTime != currentTime ? incomingTime > currentTime : incomingNormalized.optString("id").compareTo(currentNormalized.optString("id")) > 0;
                                }
                                selected = new JSONObject((incomingLater ? incomingNormalized : currentNormalized).toString());
                                // Whichever version wins, its five subtables are replaced by the
                                // deduplicated union of both versions, so a payment or dunning
                                // entry recorded on only one device survives. Fees and status are
                                // then recomputed from that union.
                                for (String internalTable : new String[]{"payments", "writeOffs", "settlementCharges", "dunningHistory", "sepaDirectDebitHistory"}) {
                                    selected.put(internalTable, WorkspaceSyncManager.dedupeEntries(currentNormalized.optJSONArray(internalTable), incomingNormalized.optJSONArray(internalTable), internalTable));
                                }
                                WorkspaceSyncManager.synthesizeDunningFees(selected);
                                WorkspaceSyncManager.applySettlementState(selected);
                            }
                            billingDocuments.put(document.optString("id"), selected);
                        }
                    }
                    JSONArray audit = source.optJSONArray("auditEntries");
                    if (audit == null) continue;
                    for (int i = 0; i < audit.length(); ++i) {
                        JSONObject documentEvent = audit.optJSONObject(i);
                        // Only document.* events with a non-blank trimmed id are collected; an
                        // entry replaces the held one only when its at is strictly later.
                        if (documentEvent == null || !documentEvent.optString("eventType").startsWith("document.")) continue;
                        String key = documentEvent.optString("id").trim();
                        if (key.isBlank()) continue;
                        JSONObject current = billingAuditEntriesMap.get(key);
                        if (current != null && WorkspaceSyncManager.parseTimeMillis(documentEvent.optString("at")) <= WorkspaceSyncManager.parseTimeMillis(current.optString("at"))) continue;
                        billingAuditEntriesMap.put(key, new JSONObject(documentEvent.toString()));
                    }
                }
                mergedBilling.put("documents", WorkspaceSyncManager.toJsonArray(billingDocuments.values()));
                mergedBilling.put("nextDocumentSequence", maximumDocumentSequence);
                billingWorkspace.put("nextBookingSequence", maximumBillingBookingSequence);
                // The surviving invoice ids and payment ids decide below which general bookings
                // belong to billing and must be merged in this stage.
                LinkedHashSet<String> invoiceIds = new LinkedHashSet<String>();
                LinkedHashSet<String> invoicePaymentIds = new LinkedHashSet<String>();
                for (JSONObject document : billingDocuments.values()) {
                    invoiceIds.add(document.optString("id"));
                    JSONArray payments = document.optJSONArray("payments");
                    if (payments == null) continue;
                    for (int i = 0; i < payments.length(); ++i) {
                        JSONObject payment = payments.optJSONObject(i);
                        if (payment == null || payment.optString("id").isBlank()) continue;
                        invoicePaymentIds.add(payment.optString("id"));
                    }
                }
                LinkedHashMap<String, JSONObject> mergedGeneralBookings = WorkspaceSyncManager.indexById(billingWorkspace.optJSONArray("bookings"));
                for (JSONObject item : originals) {
                    JSONArray source = item.optJSONArray("bookings");
                    if (source == null) continue;
                    for (int i = 0; i < source.length(); ++i) {
                        JSONObject booking = source.optJSONObject(i);
                        // A booking from any version is taken if its sourceType is
                        // billing_payment, or if it links to a surviving payment or invoice. Every
                        // other booking is left for mergeReceipts and mergeWorkspaces.
                        if (booking == null || booking.optString("id").isBlank() || !"billing_payment".equals(booking.optString("sourceType")) && !invoicePaymentIds.contains(booking.optString("linkedBillingPaymentId")) && !invoiceIds.contains(booking.optString("linkedBillingDocumentId"))) continue;
                        JSONObject current = mergedGeneralBookings.get(booking.optString("id"));
                        if (current != null) {
                            long incomingTime = Math.max(WorkspaceSyncManager.parseTimeMillis(booking.optString("updatedAt")), WorkspaceSyncManager.parseTimeMillis(booking.optString("createdAt")));
                            long currentTime = Math.max(WorkspaceSyncManager.parseTimeMillis(current.optString("updatedAt")), WorkspaceSyncManager.parseTimeMillis(current.optString("createdAt")));
                            // The later of updatedAt and createdAt wins. On equal times a strictly
                            // higher sequence wins; otherwise the held booking stays.
                            if (incomingTime != currentTime ? incomingTime <= currentTime : booking.optLong("sequence") <= current.optLong("sequence")) continue;
                        }
                        mergedGeneralBookings.put(booking.optString("id"), new JSONObject(booking.toString()));
                    }
                }
                billingWorkspace.put("bookings", WorkspaceSyncManager.toJsonArray(mergedGeneralBookings.values()));
                LinkedHashSet<String> generalBillingPaymentBookingIds = new LinkedHashSet<String>();
                for (JSONObject booking : mergedGeneralBookings.values()) {
                    if (!"billing_payment".equals(booking.optString("sourceType"))) continue;
                    generalBillingPaymentBookingIds.add(booking.optString("id"));
                }
                // From the other versions, only audit entries about billing_payment bookings are
                // added; other general audit entries wait for mergeWorkspaces.
                LinkedHashMap<String, JSONObject> generalAuditEntriesMap = WorkspaceSyncManager.indexById(billingWorkspace.optJSONArray("auditEntries"));
                for (JSONObject item : originals) {
                    JSONArray source = item.optJSONArray("auditEntries");
                    if (source == null) continue;
                    for (int i = 0; i < source.length(); ++i) {
                        JSONObject audit = source.optJSONObject(i);
                        if (audit == null || !generalBillingPaymentBookingIds.contains(audit.optString("entityId"))) continue;
                        WorkspaceSyncManager.putLatestById(generalAuditEntriesMap, audit);
                    }
                }
                billingWorkspace.put("auditEntries", WorkspaceSyncManager.toJsonArray(generalAuditEntriesMap.values()));
                // Document events collected above are merged into the billing audit list that the
                // winner already had, again keeping the latest at per id.
                LinkedHashMap<String, JSONObject> documentAuditMap = WorkspaceSyncManager.indexById(mergedBilling.optJSONArray("auditEntries"));
                for (JSONObject item : billingAuditEntriesMap.values()) {
                    WorkspaceSyncManager.putLatestById(documentAuditMap, item);
                }
                mergedBilling.put("auditEntries", WorkspaceSyncManager.toJsonArray(documentAuditMap.values()));

                JSONObject correspondenceWorkspace = new JSONObject(billingWorkspace.toString());
                JSONObject mergedBillingWithBookings = correspondenceWorkspace.optJSONObject("billing");
                if (mergedBillingWithBookings == null) {
                    mergedBillingWithBookings = new JSONObject();
                    correspondenceWorkspace.put("billing", mergedBillingWithBookings);
                }
                LinkedHashMap<String, JSONObject> correspondenceLatest = new LinkedHashMap<String, JSONObject>();
                LinkedHashMap<String, JSONObject> correspondenceStatusLatest = new LinkedHashMap<String, JSONObject>();
                LinkedHashMap<String, Long> correspondenceDeleted = new LinkedHashMap<String, Long>();
                LinkedHashMap<String, JSONObject> correspondenceAuditLatest = new LinkedHashMap<String, JSONObject>();
                for (JSONObject item : originals) {
                    JSONObject source = item.optJSONObject("billing");
                    if (source == null) continue;
                    JSONArray audit = source.optJSONArray("auditEntries");
                    // Every correspondence.* event with a non-blank id is kept at its latest at.
                    // Every correspondence.deleted event raises its entity's deletion time to the
                    // maximum seen, even when the event's own id is blank.
                    if (audit != null) {
                        for (int i = 0; i < audit.length(); ++i) {
                            JSONObject event = audit.optJSONObject(i);
                            if (event == null || !event.optString("eventType").startsWith("correspondence.")) continue;
                            String eventId = event.optString("id").trim();
                            JSONObject current = correspondenceAuditLatest.get(eventId);
                            if (!eventId.isBlank() && (current == null || WorkspaceSyncManager.parseTimeMillis(event.optString("at")) > WorkspaceSyncManager.parseTimeMillis(current.optString("at")))) {
                                correspondenceAuditLatest.put(eventId, new JSONObject(event.toString()));
                            }
                            if (!"correspondence.deleted".equals(event.optString("eventType"))) continue;
                            String entityId = event.optString("entityId").trim();
                            if (entityId.isBlank()) continue;
                            correspondenceDeleted.put(entityId, Math.max(correspondenceDeleted.getOrDefault(entityId, 0L), WorkspaceSyncManager.parseTimeMillis(event.optString("at"))));
                        }
                    }
                    JSONArray statusHistory = source.optJSONArray("correspondenceCases");
                    if (statusHistory == null) continue;
                    for (int i = 0; i < statusHistory.length(); ++i) {
                        JSONObject entry = statusHistory.optJSONObject(i);
                        if (entry == null || entry.optString("id").isBlank()) continue;
                        String key = entry.optString("id");
                        // Archived versions are tracked apart from the status winner, so an
                        // archive done on one device is carried over even when another device's
                        // version wins on status.
                        if (!entry.optString("archivedAt").isBlank()) {
                            JSONObject current = correspondenceLatest.get(key);
                            if (current == null || WorkspaceSyncManager.latestArchiveTime(entry) > WorkspaceSyncManager.latestArchiveTime(current)) {
                                correspondenceLatest.put(key, new JSONObject(entry.toString()));
                            }
                        }
                        JSONObject current = correspondenceStatusLatest.get(key);
                        boolean useIncoming;
                        // Order of precedence: sent beats not sent, then archived beats
                        // unarchived, then the later latestArchiveTime, then the higher
                        // statusRank; if everything ties, the held version stays. With equal
                        // times, an approved case beats a draft, rank 2 against 0.
                        if (current == null) {
                            useIncoming = true;
                        } else {
                            useIncoming = "sent".equals(entry.optString("freigabestatus"));
                            if (useIncoming == "sent".equals(current.optString("freigabestatus"))) {
                                useIncoming = !entry.optString("archivedAt").isBlank();
                                if (useIncoming == !current.optString("archivedAt").isBlank()) {
                                    long incomingTime = WorkspaceSyncManager.latestArchiveTime(entry);
                                    long currentTime = WorkspaceSyncManager.latestArchiveTime(current);
                                    useIncoming = incomingTime != currentTime ? incomingTime > currentTime : WorkspaceSyncManager.statusRank(entry.optString("freigabestatus")) > WorkspaceSyncManager.statusRank(current.optString("freigabestatus"));
                                }
                            }
                        }
                        if (!useIncoming) continue;
                        correspondenceStatusLatest.put(key, new JSONObject(entry.toString()));
                    }
                }
                // The archive fields of the newest archived version are copied onto the status
                // winner. updatedAt moves only when that archive's latest time is strictly later
                // than the winner's own.
                for (Map.Entry<String, JSONObject> archive : correspondenceLatest.entrySet()) {
                    JSONObject current = correspondenceStatusLatest.get(archive.getKey());
                    if (current == null) continue;
                    JSONObject archived = archive.getValue();
                    long currentTime = WorkspaceSyncManager.latestArchiveTime(current);
                    long archiveTime = WorkspaceSyncManager.latestArchiveTime(archived);
                    current.put("archivedAt", archived.optString("archivedAt"));
                    current.put("archivedBy", archived.optString("archivedBy", current.optString("archivedBy")));
                    current.put("archiveReason", archived.optString("archiveReason", current.optString("archiveReason")));
                    if (archiveTime <= currentTime) continue;
                    current.put("updatedAt", archived.optString("updatedAt", archived.optString("archivedAt")));
                }
                ArrayList<JSONObject> selectedCorrespondence = new ArrayList<JSONObject>();
                for (JSONObject item : correspondenceStatusLatest.values()) {
                    String status = item.optString("freigabestatus");
                    // Unarchived drafts deleted after their last change are dropped
                    if (item.optString("archivedAt").isBlank() && !"approved".equals(status) && !"sent".equals(status) && correspondenceDeleted.getOrDefault(item.optString("id"), 0L) >= WorkspaceSyncManager.latestArchiveTime(item)) continue;
                    selectedCorrespondence.add(item);
                }
                // Newest updatedAt comes first; a date-only value counts as midnight UTC and an
                // unparseable one as 0. Ties are broken by ascending id.
                selectedCorrespondence.sort((a, b) -> WorkspaceSyncManager.parseTimestamp(b.optString("updatedAt")) != WorkspaceSyncManager.parseTimestamp(a.optString("updatedAt")) ? Long.compare(WorkspaceSyncManager.parseTimestamp(b.optString("updatedAt")), WorkspaceSyncManager.parseTimestamp(a.optString("updatedAt"))) : a.optString("id").compareTo(b.optString("id")));
                JSONArray correspondenceArray = new JSONArray();
                for (JSONObject item : selectedCorrespondence) {
                    correspondenceArray.put(item);
                }
                mergedBillingWithBookings.put("correspondenceCases", correspondenceArray);
                // Correspondence events are merged into the billing audit list already built,
                // replacing an entry only when their at is strictly later.
                LinkedHashMap<String, JSONObject> correspondenceAuditMap = WorkspaceSyncManager.indexById(mergedBillingWithBookings.optJSONArray("auditEntries"));
                for (Map.Entry<String, JSONObject> item : correspondenceAuditLatest.entrySet()) {
                    JSONObject current = correspondenceAuditMap.get(item.getKey());
                    if (current != null && WorkspaceSyncManager.parseTimeMillis(item.getValue().optString("at")) <= WorkspaceSyncManager.parseTimeMillis(current.optString("at"))) continue;
                    correspondenceAuditMap.put(item.getKey(), item.getValue());
                }
                mergedBillingWithBookings.put("auditEntries", WorkspaceSyncManager.toJsonArray(correspondenceAuditMap.values()));

                JSONObject seriesWorkspace = new JSONObject(correspondenceWorkspace.toString());
                JSONObject mergedBillingAfterCorrespondence = seriesWorkspace.optJSONObject("billing");
                if (mergedBillingAfterCorrespondence == null) {
                    mergedBillingAfterCorrespondence = new JSONObject();
                    seriesWorkspace.put("billing", mergedBillingAfterCorrespondence);
                }
                LinkedHashMap<String, JSONObject> seriesMessagesMap = new LinkedHashMap<String, JSONObject>();
                LinkedHashMap<String, JSONObject> seriesAuditMap = new LinkedHashMap<String, JSONObject>();
                for (JSONObject item : originals) {
                    JSONObject source = item.optJSONObject("billing");
                    if (source == null) continue;
                    JSONArray sourceSeries = source.optJSONArray("seriesMessages");
                    if (sourceSeries != null) {
                        for (int i = 0; i < sourceSeries.length(); ++i) {
                            JSONObject message = sourceSeries.optJSONObject(i);
                            if (message == null) continue;
                            String key = message.optString("id").trim();
                            if (key.isBlank()) continue;
                            JSONObject current = seriesMessagesMap.get(key);
                            // A message replaces the held one only if its latest time is strictly
                            // later. Equal times fall through to the id comparison, but both share
                            // the trimmed key, so the held message normally stays.
                            if (current != null && WorkspaceSyncManager.latestMessageTime(message) <= WorkspaceSyncManager.latestMessageTime(current) && (WorkspaceSyncManager.latestMessageTime(message) != WorkspaceSyncManager.latestMessageTime(current) || message.optString("id").compareTo(current.optString("id")) <= 0)) continue;
                            seriesMessagesMap.put(key, new JSONObject(message.toString()));
                        }
                    }
                    JSONArray sourceAudit = source.optJSONArray("auditEntries");
                    if (sourceAudit == null) continue;
                    for (int i = 0; i < sourceAudit.length(); ++i) {
                        JSONObject event = sourceAudit.optJSONObject(i);
                        if (event == null || !event.optString("eventType").startsWith("series_message.")) continue;
                        String key = event.optString("id").trim();
                        if (key.isBlank()) continue;
                        JSONObject current = seriesAuditMap.get(key);
                        if (current != null && WorkspaceSyncManager.parseTimeMillis(event.optString("at")) <= WorkspaceSyncManager.parseTimeMillis(current.optString("at"))) continue;
                        seriesAuditMap.put(key, new JSONObject(event.toString()));
                    }
                }
                LinkedHashMap<String, JSONObject> seriesByRequest = new LinkedHashMap<String, JSONObject>();
                LinkedHashMap<String, Set<String>> seriesPayloadsByRequest = new LinkedHashMap<String, Set<String>>();
                ArrayList<JSONObject> selectedSeriesMessages = new ArrayList<JSONObject>();
                for (JSONObject message : seriesMessagesMap.values()) {
                    String requestId = message.optString("requestId").trim();
                    String requestPayload = message.optString("requestPayload");
                    // Messages without a request id or payload are not grouped by request and are
                    // all kept.
                    if (requestId.isBlank() || requestPayload.isEmpty()) {
                        selectedSeriesMessages.add(message);
                        continue;
                    }
                    // Messages with the same request id and the same payload count as one request
                    // stored twice. Only the one with the earliest createdAt survives, and on
                    // equal times the smaller id wins. The unit-separator character keeps the two
                    // parts of the key from running together.
                    String requestKey = requestId + '\u001f' + requestPayload;
                    JSONObject earliest = seriesByRequest.get(requestKey);
                    if (earliest == null || WorkspaceSyncManager.parseTimeMillis(message.optString("createdAt")) < WorkspaceSyncManager.parseTimeMillis(earliest.optString("createdAt")) || WorkspaceSyncManager.parseTimeMillis(message.optString("createdAt")) == WorkspaceSyncManager.parseTimeMillis(earliest.optString("createdAt")) && message.optString("id").compareTo(earliest.optString("id")) < 0) {
                        seriesByRequest.put(requestKey, message);
                    }
                    // Distinct payloads are counted per request id. Two or more mean that the same
                    // request id carried different content; both versions are kept because their
                    // keys differ.
                    seriesPayloadsByRequest.computeIfAbsent(requestId, request -> new HashSet<String>()).add(requestPayload);
                }
                selectedSeriesMessages.addAll(seriesByRequest.values());
                // Newest latestMessageTime first, ties by ascending id. signum of the difference
                // keeps the comparator's result within int range.
                selectedSeriesMessages.sort((a, b) -> {
                    long created = WorkspaceSyncManager.latestMessageTime(b) - WorkspaceSyncManager.latestMessageTime(a);
                    if (created != 0L) {
                        return Long.signum(created);
                    }
                    return a.optString("id").compareTo(b.optString("id"));
                });
                mergedBillingAfterCorrespondence.put("seriesMessages", WorkspaceSyncManager.toJsonArray(selectedSeriesMessages));
                LinkedHashSet<String> selectedSeriesIds = new LinkedHashSet<String>();
                for (JSONObject item : selectedSeriesMessages) {
                    selectedSeriesIds.add(item.optString("id"));
                }
                LinkedHashMap<String, JSONObject> cleanedSeriesAudit = new LinkedHashMap<String, JSONObject>();
                // The billing audit list is rebuilt. Non-series events and idempotency-conflict
                // events always stay. Other series events stay only if their message survived the
                // grouping. Entries with blank ids get an index-based key so they are not merged
                // with each other.
                JSONArray mergedBillingAuditEntries = mergedBillingAfterCorrespondence.optJSONArray("auditEntries");
                if (mergedBillingAuditEntries != null) {
                    for (int i = 0; i < mergedBillingAuditEntries.length(); ++i) {
                        JSONObject entry = mergedBillingAuditEntries.optJSONObject(i);
                        if (entry == null) continue;
                        String typeName = entry.optString("eventType");
                        if (!typeName.startsWith("series_message.") || "series_message.idempotency_conflict".equals(typeName) || selectedSeriesIds.contains(entry.optString("entityId"))) {
                            String billingEntryId = entry.optString("id").trim();
                            if (billingEntryId.isBlank()) {
                                billingEntryId = "anonymous:" + i;
                            }
                            cleanedSeriesAudit.put(billingEntryId, new JSONObject(entry.toString()));
                        }
                    }
                }
                // Series events collected from the versions are added only for surviving messages,
                // and only when newer than an entry with the same id.
                for (Map.Entry<String, JSONObject> audit : seriesAuditMap.entrySet()) {
                    if (!selectedSeriesIds.contains(audit.getValue().optString("entityId"))) continue;
                    JSONObject current = cleanedSeriesAudit.get(audit.getKey());
                    if (current != null && WorkspaceSyncManager.parseTimeMillis(audit.getValue().optString("at")) <= WorkspaceSyncManager.parseTimeMillis(current.optString("at"))) continue;
                    cleanedSeriesAudit.put(audit.getKey(), new JSONObject(audit.getValue().toString()));
                }
                // For each request id with more than one payload, one conflict event is added. Its
                // id is a hash of the request id, so later syncs produce the same id, and the
                // containsKey check keeps the event from being added twice.
                for (Map.Entry<String, Set<String>> conflict : seriesPayloadsByRequest.entrySet()) {
                    if (conflict.getValue().size() < 2) continue;
                    String requestId = conflict.getKey();
                    // 32-bit FNV-1a hash of the request id
                    int digest = -2128831035;
                    for (int index = 0; index < requestId.length(); ++index) {
                        digest ^= requestId.charAt(index);
                        digest *= 16777619;
                    }
                    String digestText = String.format(Locale.ROOT, "%08x", Integer.toUnsignedLong(digest));
                    String eventId = "billing_audit_series_message_conflict_" + digestText;
                    if (cleanedSeriesAudit.containsKey(eventId)) continue;
                    // The event time is the greatest createdAt among kept messages for that
                    // request, compared as text. If there is none, the start of the epoch is used.
                    String latestCreatedAt = "";
                    for (JSONObject message : selectedSeriesMessages) {
                        if (!requestId.equals(message.optString("requestId")) || message.optString("createdAt").compareTo(latestCreatedAt) <= 0) continue;
                        latestCreatedAt = message.optString("createdAt");
                    }
                    JSONObject conflictAudit = new JSONObject().put("id", eventId).put("at", latestCreatedAt.isBlank() ? "1970-01-01T00:00:00.000Z" : latestCreatedAt).put("actor", "Synchronisierung").put("eventType", "series_message.idempotency_conflict").put("entityId", requestId).put("summary", "Dieselbe Vorgangs-ID wurde auf mehreren Geräten für unterschiedliche Serien-Mitteilungen verwendet. Zur Vermeidung eines Datenverlusts blieben alle Fassungen erhalten.");
                    cleanedSeriesAudit.put(eventId, conflictAudit);
                }
                mergedBillingAfterCorrespondence.put("auditEntries", WorkspaceSyncManager.toJsonArray(cleanedSeriesAudit.values()));
                // Receipts and their bookings merge first. mergeWorkspaces then unions all
                // bookings, audit entries and attachments from every version, and the
                // booking-number check runs last, on the complete booking list.
                JSONObject mergedWorkspace = this.resolveBookingNumberConflicts(WorkspaceSyncManager.mergeWorkspaces(originals, this.mergeReceipts(originals, seriesWorkspace)));
                SyncedAssociationSanitizer.sanitizeSyncedAssociation(originals, mergedWorkspace);
                mergedAssociationsArray.put(mergedWorkspace);
            }
            // schemaVersion is 2 when at least one association was merged, otherwise 1.
            // activeAssociationId always comes from the local copy.
            JSONObject merged = new JSONObject().put("schemaVersion", mergedAssociationsArray.length() > 0 ? 2 : 1).put("updatedAt", Instant.now().toString()).put("activeAssociationId", local.optString("activeAssociationId")).put("associations", mergedAssociationsArray).put("records", mergedRecordsArray).put("tombstones", tombstonesArray);
            // This replaces the ISO text put just above, so updatedAt is stored as epoch
            // milliseconds.
            merged.put("updatedAt", System.currentTimeMillis());
            try {
                // The merge is encrypted and pushed before anything is written locally, so a
                // failed or conflicting push leaves the local store unchanged. The write holds the
                // inner manager's monitor, the same one its synchronized loadWorkspace uses.
                licenseManager.pushSync(version, WorkspaceSyncManager.encryptEnvelope(merged, settings));
                synchronized (workspaceManager) {
                    ((LicenseStore) workspaceManager.store).writeLicense(merged);
                }
                return merged.getJSONArray("records").length();
            } catch (SyncConflictException conflict) {
                if (attempt == 2) {
                    throw new Exception("Der Arbeitsbereich wurde gleichzeitig geändert. Bitte erneut synchronisieren.");
                }
                attempt++;
            }
        }
        throw new Exception("Der automatische Abgleich konnte nicht abgeschlossen werden.");
    }

    /**
     * Appends every usable version to a list under its id, in call order. Entries with a blank id
     * or without an association object are skipped, the same filter keepLatestAssociations uses.
     */
    public static void groupByAssociationId(LinkedHashMap<String, List<JSONObject>> targetsById, JSONArray associations) {
        if (associations == null) {
            return;
        }
        for (int index = 0; index < associations.length(); ++index) {
            JSONObject source = associations.optJSONObject(index);
            if (source == null || source.optString("id").isBlank() || source.optJSONObject("association") == null) continue;
            targetsById.computeIfAbsent(source.optString("id"), ignored -> new ArrayList<JSONObject>()).add(source);
        }
    }

    /**
     * Combines two lists of subtable entries into one, with at most one entry per duplicate key;
     * an entry for which no key can be built is dropped. currentItems are read before
     * incomingItems. normalizeInvoice passes null as incomingItems to deduplicate a single list.
     */
    public static JSONArray dedupeEntries(JSONArray currentItems, JSONArray incomingItems, String type) throws JSONException {
        LinkedHashMap<String, JSONObject> entries = new LinkedHashMap<String, JSONObject>();
        for (JSONArray source : new JSONArray[]{currentItems, incomingItems}) {
            if (source == null) continue;
            for (int index = 0; index < source.length(); ++index) {
                JSONObject entry = source.optJSONObject(index);
                if (entry == null) continue;
                String key = "";
                // An idempotency key takes priority over every other rule, so two entries from the
                // same request merge even if their content differs.
                String idempotencyKey = entry.optString("idempotencyKey").trim();
                if (!idempotencyKey.isBlank()) {
                    key = "request:" + idempotencyKey;
                } else {
                    // Without an idempotency key, fall back to a type-specific duplicate key, then to the id
                    if ("writeOffs".equals(type)) {
                        String semantic = entry.optString("type") + ":" + entry.optLong("amountCents") + ":" + entry.optString("effectiveOn") + ":" + entry.optString("reason");
                        // ":0::" is what an entry with no type, amount, date or reason produces;
                        // such entries fall back to the id instead of being merged together.
                        if (!":0::".equals(semantic)) {
                            key = "semantic:" + semantic;
                        }
                    }
                    // Dunning notices are keyed by stage id and stage number, so repeated notices
                    // for the same stage collapse into one.
                    if (key.isEmpty() && "dunningHistory".equals(type)) {
                        String stage = entry.optString("stufenId").trim() + ":" + entry.optString("stufe").trim();
                        if (!":".equals(stage)) {
                            key = "dunning:" + stage;
                        }
                    }
                    // Dunning fees are keyed by stage id and stage alone. Other charges use
                    // sourceId when it is present and otherwise fall through to the id.
                    if (key.isEmpty() && "settlementCharges".equals(type)) {
                        if ("dunning_fee".equals(entry.optString("type"))) {
                            key = "dunning:" + entry.optString("stageId").trim() + ":" + entry.optString("stage").trim();
                        } else {
                            String sourceId = entry.optString("sourceId").trim();
                            if (!sourceId.isBlank()) {
                                key = "source:" + sourceId;
                            }
                        }
                    }
                    // SEPA entries are keyed by export id and export time; ":" means both are
                    // empty, and the id is used instead.
                    if (key.isEmpty() && "sepaDirectDebitHistory".equals(type)) {
                        String duplicateKey = entry.optString("exportId") + ":" + entry.optString("exportedAt");
                        if (!":".equals(duplicateKey)) {
                            key = "sepa:" + duplicateKey;
                        }
                    }
                    // Opening-balance corrections are keyed by old balance, new balance, date and
                    // reason. "0:0::" is what an entry with none of these produces, so it falls
                    // back to its id.
                    if (key.isEmpty() && "opening_balance_correction".equals(type)) {
                        String duplicateKey = entry.optLong("previousBalanceCents") + ":" + entry.optLong("correctedBalanceCents") + ":" + entry.optString("effectiveOn") + ":" + entry.optString("reason");
                        if (!"0:0::".equals(duplicateKey)) {
                            key = "opening:" + duplicateKey;
                        }
                    }
                    if (key.isEmpty()) {
                        String duplicateKey = entry.optString("id").trim();
                        if (!duplicateKey.isBlank()) {
                            key = "id:" + duplicateKey;
                        }
                    }
                }
                if (key.isBlank()) continue;
                JSONObject current = entries.get(key);
                long incomingTime = WorkspaceSyncManager.exportTime(entry);
                long currentTime = current == null ? 0L : WorkspaceSyncManager.exportTime(current);
                // The later exportTime wins; on equal times a strictly greater id wins; otherwise
                // the held entry stays. For the same key at times 100 and 200, the entry at 200 is
                // kept whichever list it came from.
                if (current != null && (incomingTime <= currentTime && (incomingTime != currentTime || entry.optString("id").compareTo(current.optString("id")) <= 0))) continue;
                entries.put(key, new JSONObject(entry.toString()));
            }
        }
        return WorkspaceSyncManager.toJsonArray(entries.values());
    }

    /**
     * Keeps the newer version per association id: the later syncUpdatedAt wins, and on equal times
     * a strictly higher syncRevision wins. The object itself is stored, not a copy; syncWorkspace
     * copies it before editing.
     */
    public static void keepLatestAssociations(LinkedHashMap<String, JSONObject> targetsById, JSONArray associations) {
        if (associations == null) {
            return;
        }
        for (int index = 0; index < associations.length(); ++index) {
            JSONObject source = associations.optJSONObject(index);
            if (source == null || source.optString("id").isBlank() || source.optJSONObject("association") == null) continue;
            JSONObject current = targetsById.get(source.optString("id"));
            if (current != null) {
                long sourceUpdatedAt = WorkspaceSyncManager.parseTimeMillis(source.optString("syncUpdatedAt"));
                long currentUpdatedAt = WorkspaceSyncManager.parseTimeMillis(current.optString("syncUpdatedAt"));
                if (sourceUpdatedAt != currentUpdatedAt ? sourceUpdatedAt <= currentUpdatedAt : source.optLong("syncRevision", 0L) <= current.optLong("syncRevision", 0L)) continue;
            }
            targetsById.put(source.optString("id"), source);
        }
    }

    /**
     * Skips entries with a blank trimmed id. Otherwise it stores a copy when the id is new or when
     * at is strictly later than the held one.
     */
    public static void putLatestById(LinkedHashMap<String, JSONObject> target, JSONObject entry) throws JSONException {
        String key = entry.optString("id").trim();
        if (key.isBlank()) {
            return;
        }
        JSONObject current = target.get(key);
        if (current == null || WorkspaceSyncManager.parseTimeMillis(entry.optString("at")) > WorkspaceSyncManager.parseTimeMillis(current.optString("at"))) {
            target.put(key, new JSONObject(entry.toString()));
        }
    }

    /**
     * updatedAt and revision are compared as numbers, not timestamps. The later updatedAt wins,
     * then the strictly higher revision; on a full tie the held record stays. The record is stored
     * by reference.
     */
    public static void keepLatestRecords(LinkedHashMap<String, JSONObject> targetsById, JSONArray records) {
        if (records == null) {
            return;
        }
        for (int index = 0; index < records.length(); ++index) {
            JSONObject source = records.optJSONObject(index);
            if (source == null || source.optString("id").isBlank()) continue;
            JSONObject current = targetsById.get(source.optString("id"));
            if (current != null && (source.optLong("updatedAt") <= current.optLong("updatedAt") && (source.optLong("updatedAt") != current.optLong("updatedAt") || source.optInt("revision") <= current.optInt("revision")))) continue;
            targetsById.put(source.optString("id"), source);
        }
    }

    /**
     * Reads only the records inside each association's mobileSync block; associations without one
     * are skipped.
     */
    public static void collectMobileSyncRecords(LinkedHashMap<String, JSONObject> targetsById, JSONObject remoteWorkspace) {
        if (remoteWorkspace == null || remoteWorkspace.optJSONArray("associations") == null) {
            return;
        }
        JSONArray associations = remoteWorkspace.optJSONArray("associations");
        for (int index = 0; index < associations.length(); ++index) {
            JSONObject association = associations.optJSONObject(index);
            JSONObject mobileSync = association == null ? null : association.optJSONObject("mobileSync");
            WorkspaceSyncManager.keepLatestRecords(targetsById, mobileSync == null ? null : mobileSync.optJSONArray("records"));
        }
    }

    /**
     * For each id the largest deletedAt is kept, so tombstones at 300 and 500 give 500. A missing
     * deletedAt counts as 0.
     */
    public static void mergeTombstones(LinkedHashMap<String, Long> targetsById, JSONArray source) {
        if (source == null) {
            return;
        }
        for (int index = 0; index < source.length(); ++index) {
            JSONObject tombstone = source.optJSONObject(index);
            if (tombstone == null || tombstone.optString("id").isBlank()) continue;
            targetsById.put(tombstone.optString("id"), Math.max(targetsById.getOrDefault(tombstone.optString("id"), 0L), tombstone.optLong("deletedAt")));
        }
    }

    /**
     * An account's time is the latest of its own updatedAt and createdAt and the time of each
     * opening-balance correction. An edit on one device and a correction on another therefore both
     * count.
     */
    public static long latestBalanceTime(JSONObject account) {
        long time = Math.max(WorkspaceSyncManager.parseTimeMillis(account.optString("updatedAt")), WorkspaceSyncManager.parseTimeMillis(account.optString("createdAt")));
        JSONArray corrections = account.optJSONArray("openingBalanceCorrections");
        if (corrections == null) {
            return time;
        }
        for (int index = 0; index < corrections.length(); ++index) {
            JSONObject correction = corrections.optJSONObject(index);
            if (correction == null) continue;
            time = Math.max(time, WorkspaceSyncManager.correctionTime(correction));
        }
        return time;
    }

    /**
     * Among corrections that carry correctedBalanceCents, the latest by correctionTime wins, with
     * ties going to the greater id. Its value becomes the opening balance. updatedAt moves forward
     * only when that correction's createdAt is later than the current value.
     */
    public static void applyLatestOpeningBalance(JSONObject account, JSONArray correctionResult) throws JSONException {
        JSONObject latest = null;
        for (int index = 0; index < correctionResult.length(); ++index) {
            JSONObject correction = correctionResult.optJSONObject(index);
            if (correction == null || !correction.has("correctedBalanceCents")) continue;
            if (latest == null || WorkspaceSyncManager.correctionTime(correction) > WorkspaceSyncManager.correctionTime(latest) || WorkspaceSyncManager.correctionTime(correction) == WorkspaceSyncManager.correctionTime(latest) && correction.optString("id").compareTo(latest.optString("id")) > 0) {
                latest = correction;
            }
        }
        if (latest != null) {
            account.put("openingBalanceCents", latest.optLong("correctedBalanceCents"));
            if (WorkspaceSyncManager.parseTimeMillis(latest.optString("createdAt")) > WorkspaceSyncManager.parseTimeMillis(account.optString("updatedAt"))) {
                account.put("updatedAt", latest.optString("createdAt"));
            }
        }
    }

    /**
     * Uses parseTimeMillis, so a date-only effectiveOn cannot be parsed and counts as 0; only a
     * full instant or an epoch-millisecond number affects the result.
     */
    public static long correctionTime(JSONObject correction) {
        return Math.max(WorkspaceSyncManager.parseTimeMillis(correction.optString("createdAt")), WorkspaceSyncManager.parseTimeMillis(correction.optString("effectiveOn")));
    }

    /**
     * Works on a copy of the merged association and returns it. Receipts from all versions are
     * merged, duplicate receipt numbers are flagged without changing the receipts, and the
     * bookings and audit entries tied to receipts are merged.
     */
    public JSONObject mergeReceipts(List<JSONObject> originals, JSONObject merged) throws JSONException {
        JSONObject result = new JSONObject(merged.toString());
        JSONObject billing = result.optJSONObject("billing");
        if (billing == null) {
            billing = new JSONObject();
            result.put("billing", billing);
        }
        LinkedHashMap<String, JSONObject> latestReceiptsById = new LinkedHashMap<String, JSONObject>();
        LinkedHashMap<String, JSONObject> receiptAuditById = new LinkedHashMap<String, JSONObject>();
        // As with the other counters, nextReceiptSequence becomes the maximum over all versions
        // and is at least 1.
        int maxSeq = Math.max(1, billing.optInt("nextReceiptSequence", 1));
        for (JSONObject item : originals) {
            JSONObject source = item.optJSONObject("billing");
            if (source == null) continue;
            maxSeq = Math.max(maxSeq, source.optInt("nextReceiptSequence", 1));
            JSONArray receipts = source.optJSONArray("receipts");
            if (receipts != null) {
                for (int index = 0; index < receipts.length(); ++index) {
                    JSONObject receipt = receipts.optJSONObject(index);
                    if (receipt == null || receipt.optString("id").isBlank()) continue;
                    JSONObject currentValue = latestReceiptsById.get(receipt.optString("id"));
                    boolean selectIncoming;
                    if (currentValue == null) {
                        selectIncoming = true;
                    } else {
                        // A cancelled receipt beats an uncancelled one. Otherwise the later of
                        // cancelledAt and createdAt wins; on a tie the id comparison returns 0,
                        // because both share the id, so the held receipt stays.
                        selectIncoming = "cancelled".equals(receipt.optString("status")) || !receipt.optString("cancelledAt").isBlank();
                        boolean currentCancelled = "cancelled".equals(currentValue.optString("status")) || !currentValue.optString("cancelledAt").isBlank();
                        if (selectIncoming == currentCancelled) {
                            long incomingActivity = Math.max(WorkspaceSyncManager.parseTimeMillis(receipt.optString("cancelledAt")), WorkspaceSyncManager.parseTimeMillis(receipt.optString("createdAt")));
                            long currentActivity = Math.max(WorkspaceSyncManager.parseTimeMillis(currentValue.optString("cancelledAt")), WorkspaceSyncManager.parseTimeMillis(currentValue.optString("createdAt")));
                            selectIncoming = incomingActivity != currentActivity ? incomingActivity > currentActivity : receipt.optString("id").compareTo(currentValue.optString("id")) > 0;
                        }
                    }
                    if (!selectIncoming) continue;
                    latestReceiptsById.put(receipt.optString("id"), new JSONObject(receipt.toString()));
                }
            }
            JSONArray audit = source.optJSONArray("auditEntries");
            if (audit == null) continue;
            for (int index = 0; index < audit.length(); ++index) {
                JSONObject entry = audit.optJSONObject(index);
                if (entry == null || !entry.optString("eventType").startsWith("receipt.")) continue;
                String key = entry.optString("id").trim();
                if (key.isBlank()) continue;
                JSONObject current = receiptAuditById.get(key);
                if (current != null && WorkspaceSyncManager.parseTimeMillis(entry.optString("at")) <= WorkspaceSyncManager.parseTimeMillis(current.optString("at"))) continue;
                receiptAuditById.put(key, new JSONObject(entry.toString()));
            }
        }
        ArrayList<JSONObject> receipts = new ArrayList<JSONObject>(latestReceiptsById.values());
        receipts.sort((first, second) -> {
            long created = WorkspaceSyncManager.parseTimeMillis(first.optString("createdAt")) - WorkspaceSyncManager.parseTimeMillis(second.optString("createdAt"));
            if (created != 0L) {
                return Long.signum(created);
            }
            int issued = first.optString("issuedOn").compareTo(second.optString("issuedOn"));
            if (issued != 0) {
                return issued;
            }
            return first.optString("id").compareTo(second.optString("id"));
        });
        // Receipt numbers are counted case-insensitively under German lowercasing. Every receipt
        // whose number occurs more than once is flagged, and flags on unique numbers are removed.
        // Blank numbers are never flagged.
        LinkedHashMap<String, Integer> receiptNumberCounts = new LinkedHashMap<String, Integer>();
        for (JSONObject receipt : receipts) {
            String key = receipt.optString("receiptNo").toLowerCase(Locale.GERMAN);
            receiptNumberCounts.put(key, receiptNumberCounts.getOrDefault(key, 0) + 1);
        }
        for (JSONObject receipt : receipts) {
            String key = receipt.optString("receiptNo").toLowerCase(Locale.GERMAN);
            if (!key.isBlank() && receiptNumberCounts.getOrDefault(key, 0) > 1) {
                receipt.put("numberConflict", true);
                receipt.put("numberConflictNotice", "Diese Quittungsnummer wurde auf mehreren Geräten vergeben. Beide ausgestellten Belege bleiben unverändert; bitte prüfen und bei Bedarf einen Beleg stornieren und neu ausstellen.");
                continue;
            }
            receipt.remove("numberConflict");
            receipt.remove("numberConflictNotice");
        }
        // The final order is by issuedOn text, then id. Because ids are unique here, this order
        // does not depend on the sort before it.
        receipts.sort((first, second) -> {
            int issued = first.optString("issuedOn").compareTo(second.optString("issuedOn"));
            if (issued != 0) {
                return issued;
            }
            return first.optString("id").compareTo(second.optString("id"));
        });
        JSONArray orderedReceipts = new JSONArray();
        for (JSONObject receipt : receipts) {
            orderedReceipts.put(receipt);
        }
        billing.put("receipts", orderedReceipts);
        billing.put("nextReceiptSequence", maxSeq);
        LinkedHashSet<String> receiptIds = new LinkedHashSet<String>();
        LinkedHashSet<String> linkedBookingIds = new LinkedHashSet<String>();
        for (JSONObject receipt : receipts) {
            receiptIds.add(receipt.optString("id"));
            if (receipt.optString("linkedBookingId").isBlank()) continue;
            linkedBookingIds.add(receipt.optString("linkedBookingId"));
        }
        LinkedHashMap<String, JSONObject> mergedBookingsById = new LinkedHashMap<String, JSONObject>();
        // The already-merged bookings are the baseline here. Entries with a blank id are dropped
        // at this point.
        JSONArray currentBookings = result.optJSONArray("bookings");
        if (currentBookings != null) {
            for (int index = 0; index < currentBookings.length(); ++index) {
                JSONObject booking = currentBookings.optJSONObject(index);
                if (booking == null || booking.optString("id").isBlank()) continue;
                mergedBookingsById.put(booking.optString("id"), new JSONObject(booking.toString()));
            }
        }
        for (JSONObject item : originals) {
            JSONArray bookings = item.optJSONArray("bookings");
            if (bookings == null) continue;
            for (int index = 0; index < bookings.length(); ++index) {
                JSONObject booking = bookings.optJSONObject(index);
                // A booking from any version is merged only if it points to a surviving receipt
                // through linkedReceiptId, or if a surviving receipt names it in linkedBookingId.
                if (booking == null || booking.optString("id").isBlank() || !receiptIds.contains(booking.optString("linkedReceiptId")) && !linkedBookingIds.contains(booking.optString("id"))) continue;
                JSONObject currentValue = mergedBookingsById.get(booking.optString("id"));
                boolean selectBooking;
                if (currentValue == null) {
                    selectBooking = true;
                } else {
                    // A booking whose linked receipt is cancelled beats one whose receipt is not.
                    // Otherwise the later updatedAt wins, then the strictly higher sequence.
                    selectBooking = "cancelled".equals(booking.optString("linkedReceiptStatus"));
                    if (selectBooking == "cancelled".equals(currentValue.optString("linkedReceiptStatus"))) {
                        long incomingUpdatedAt = WorkspaceSyncManager.parseTimeMillis(booking.optString("updatedAt"));
                        long currentUpdatedAt = WorkspaceSyncManager.parseTimeMillis(currentValue.optString("updatedAt"));
                        selectBooking = incomingUpdatedAt != currentUpdatedAt ? incomingUpdatedAt > currentUpdatedAt : booking.optLong("sequence") > currentValue.optLong("sequence");
                    }
                }
                if (!selectBooking) continue;
                mergedBookingsById.put(booking.optString("id"), new JSONObject(booking.toString()));
            }
        }
        JSONArray mergedBookings = new JSONArray();
        for (JSONObject mergedBooking : mergedBookingsById.values()) {
            mergedBookings.put(mergedBooking);
        }
        result.put("bookings", mergedBookings);
        LinkedHashSet<String> mergedReceiptBookingIds = new LinkedHashSet<String>();
        for (JSONObject mergedBooking : mergedBookingsById.values()) {
            if (!receiptIds.contains(mergedBooking.optString("linkedReceiptId"))) continue;
            mergedReceiptBookingIds.add(mergedBooking.optString("id"));
        }
        // Only general audit entries about bookings linked by linkedReceiptId are merged here; the
        // rest are handled by mergeWorkspaces.
        LinkedHashMap<String, JSONObject> mergedGeneralAuditEntries = WorkspaceSyncManager.indexById(result.optJSONArray("auditEntries"));
        for (JSONObject item : originals) {
            JSONArray audit = item.optJSONArray("auditEntries");
            if (audit == null) continue;
            for (int index = 0; index < audit.length(); ++index) {
                JSONObject entry = audit.optJSONObject(index);
                if (entry == null || !mergedReceiptBookingIds.contains(entry.optString("entityId"))) continue;
                WorkspaceSyncManager.putLatestById(mergedGeneralAuditEntries, entry);
            }
        }
        result.put("auditEntries", WorkspaceSyncManager.toJsonArray(mergedGeneralAuditEntries.values()));
        LinkedHashMap<String, JSONObject> mergedBillingAuditEntries = WorkspaceSyncManager.indexById(billing.optJSONArray("auditEntries"));
        for (JSONObject entry : receiptAuditById.values()) {
            WorkspaceSyncManager.putLatestById(mergedBillingAuditEntries, entry);
        }
        // Each flagged receipt gets one audit event whose id is built from the receipt id, so
        // repeated syncs do not add it twice. The time falls back from createdAt to midnight UTC
        // of issuedOn, then to the epoch start.
        for (JSONObject receipt : receipts) {
            if (!receipt.optBoolean("numberConflict", false)) continue;
            String eventTime = receipt.optString("createdAt");
            if (eventTime.isBlank()) {
                String issuedOn = receipt.optString("issuedOn");
                eventTime = issuedOn.isBlank() ? "1970-01-01T00:00:00.000Z" : issuedOn.concat("T00:00:00.000Z");
            }
            JSONObject auditEntry = new JSONObject().put("id", "billing_audit_receipt_number_conflict_" + receipt.optString("id")).put("at", eventTime).put("actor", "Synchronisierung").put("eventType", "receipt.number_conflict").put("entityId", receipt.optString("id")).put("summary", "Doppelte Quittungsnummer " + receipt.optString("receiptNo") + " beim Geräteabgleich erkannt; der ausgestellte Beleg blieb unverändert.");
            if (mergedBillingAuditEntries.containsKey(auditEntry.getString("id"))) continue;
            mergedBillingAuditEntries.put(auditEntry.getString("id"), auditEntry);
        }
        billing.put("auditEntries", WorkspaceSyncManager.toJsonArray(mergedBillingAuditEntries.values()));
        return result;
    }

    /**
     * Works on a copy. It flags active bookings that share a receipt number within the same
     * account and calendar year, adds one audit event per conflicting group, and returns every
     * booking sorted by time. No booking is removed or renumbered.
     */
    public JSONObject resolveBookingNumberConflicts(JSONObject merged) throws JSONException {
        JSONObject result = new JSONObject(merged.toString());
        JSONArray bookings = result.optJSONArray("bookings");
        ArrayList<JSONObject> bookingList = new ArrayList<JSONObject>();
        if (bookings != null) {
            for (int index = 0; index < bookings.length(); ++index) {
                JSONObject booking = bookings.optJSONObject(index);
                if (booking == null) continue;
                bookingList.add(booking);
            }
        }
        JSONArray accounts = result.optJSONArray("accounts");
        // If any account exists, only bookings on accounts of type cash are checked; with no
        // accounts, bookings on every account are checked. So when accounts exist but none is of
        // type cash, no booking is grouped.
        boolean hasCashAccounts = accounts != null && accounts.length() > 0;
        LinkedHashSet<String> cashAccountIds = new LinkedHashSet<String>();
        if (accounts != null) {
            for (int index = 0; index < accounts.length(); ++index) {
                JSONObject account = accounts.optJSONObject(index);
                if (account == null || !"cash".equals(account.optString("type")) || account.optString("id").isBlank()) continue;
                cashAccountIds.add(account.optString("id").trim());
            }
        }
        // A reversed original and its reversal would share data, so both are left out of the
        // check: reversal bookings and the ids they reverse.
        LinkedHashSet<String> reversedOriginals = new LinkedHashSet<String>();
        for (JSONObject booking : bookingList) {
            if (!booking.optBoolean("isStorno", false) || booking.optString("reversesBookingId").isBlank()) continue;
            reversedOriginals.add(booking.optString("reversesBookingId").trim());
        }
        LinkedHashMap<String, List<JSONObject>> activeReceiptNumbers = new LinkedHashMap<String, List<JSONObject>>();
        for (JSONObject booking : bookingList) {
            // Flags are cleared on every booking, including skipped ones, so a conflict that was
            // resolved since the last sync no longer shows.
            booking.remove("numberConflict");
            booking.remove("numberConflictNotice");
            booking.remove("receiptNoConflict");
            booking.remove("receiptNoConflictNotice");
            if (booking.optBoolean("isStorno", false) || reversedOriginals.contains(booking.optString("id").trim())) continue;
            String accountId = booking.optString("accountId").trim();
            if (hasCashAccounts && !cashAccountIds.contains(accountId)) continue;
            String bookedYear = booking.optString("bookedOn").trim();
            bookedYear = bookedYear.length() >= 4 ? bookedYear.substring(0, 4) : "";
            String receiptNo = booking.optString("receiptNo").trim();
            if (accountId.isBlank() || bookedYear.length() != 4 || receiptNo.isBlank()) continue;
            // The key is account id, the first four characters of bookedOn, and the lowercased
            // receipt number, separated by the unit-separator character. Bookings without all
            // three are not grouped.
            String key = accountId + "\u001f" + bookedYear + "\u001f" + receiptNo.toLowerCase(Locale.GERMAN);
            activeReceiptNumbers.computeIfAbsent(key, ignored -> new ArrayList<JSONObject>()).add(booking);
        }
        LinkedHashMap<String, JSONObject> auditEntries = WorkspaceSyncManager.indexById(result.optJSONArray("auditEntries"));
        for (Map.Entry<String, List<JSONObject>> receiptGroup : activeReceiptNumbers.entrySet()) {
            List<JSONObject> receiptBookings = receiptGroup.getValue();
            if (receiptBookings.size() < 2) continue;
            for (JSONObject booking : receiptBookings) {
                booking.put("numberConflict", true);
                booking.put("numberConflictNotice", "Diese Belegnummer wurde im selben Konto und Kalenderjahr mehrfach für aktive Buchungen vergeben. Die Buchungen bleiben unverändert; bitte prüfen und eine Fehleingabe gegebenenfalls stornieren.");
            }
            String key = receiptGroup.getKey();
            ArrayList<JSONObject> sortedBookings = new ArrayList<JSONObject>(receiptBookings);
            // first is the earliest booking by time, then id. It names the booking and year in the
            // event. Its content also fixes the event id, because the id is a hash of the group
            // key.
            sortedBookings.sort(Comparator.comparingLong(WorkspaceSyncManager::bookingTime).thenComparing(item -> item.optString("id")));
            JSONObject first = sortedBookings.get(0);
            JSONObject source = first;
            // source is the booking with the greatest bookingTime, and its time becomes the event
            // time. For times 10, 20 and 20, the first of the two 20s in sorted order is chosen.
            for (JSONObject booking : sortedBookings) {
                if (WorkspaceSyncManager.bookingTime(booking) > WorkspaceSyncManager.bookingTime(source)) {
                    source = booking;
                }
            }
            String createdAt = source.optString("updatedAt");
            if (createdAt.isBlank()) {
                createdAt = source.optString("createdAt");
            }
            if (createdAt.isBlank()) {
                String bookedOn = source.optString("bookedOn");
                createdAt = bookedOn.isBlank() ? "1970-01-01T00:00:00.000Z" : bookedOn.concat("T00:00:00.000Z");
            }
            String yearText = first.optString("bookedOn").trim();
            if (yearText.length() >= 4) {
                yearText = yearText.substring(0, 4);
            }
            // 32-bit FNV-1a hash of the conflict key
            int digest = -2128831035;
            for (int index = 0; index < key.length(); ++index) {
                digest = 16777619 * (digest ^ key.charAt(index));
            }
            // With %x, a negative int is printed in its 32-bit two's-complement form, so the id
            // always has eight hex digits, the same form the series conflict code produces via
            // toUnsignedLong.
            JSONObject event = new JSONObject().put("id", "audit_booking_receipt_number_conflict_" + String.format(Locale.ROOT, "%08x", digest)).put("at", createdAt).put("actor", "Synchronisierung").put("eventType", "booking.receipt_number_conflict").put("entityType", "booking").put("entityId", first.optString("id")).put("conflictKey", key).put("summary", "Doppelte aktive Belegnummer " + first.optString("receiptNo") + " im Konto " + first.optString("accountId") + " für " + yearText + " beim Geräteabgleich erkannt; die Buchungen blieben unverändert.");
            if (auditEntries.containsKey(event.getString("id"))) continue;
            auditEntries.put(event.getString("id"), event);
        }
        // All bookings, flagged or not, are written back in order of bookingTime, then id.
        bookingList.sort(Comparator.comparingLong(WorkspaceSyncManager::bookingTime).thenComparing(item -> item.optString("id")));
        result.put("bookings", WorkspaceSyncManager.toJsonArray(bookingList));
        result.put("auditEntries", WorkspaceSyncManager.toJsonArray(auditEntries.values()));
        return result;
    }

    /**
     * The latest of updatedAt, createdAt and bookedOn. Through parseTimeMillis, a date-only
     * bookedOn counts as 0 and only full instants affect the result.
     */
    public static long bookingTime(JSONObject booking) {
        return Math.max(Math.max(WorkspaceSyncManager.parseTimeMillis(booking.optString("updatedAt")), WorkspaceSyncManager.parseTimeMillis(booking.optString("createdAt"))), WorkspaceSyncManager.parseTimeMillis(booking.optString("bookedOn")));
    }

    /**
     * Unions attachments, bookings and audit entries from the already-merged association and all
     * original versions, and raises nextBookingSequence to the maximum. The result is a new
     * object.
     */
    public static JSONObject mergeWorkspaces(List<JSONObject> originals, JSONObject local) throws JSONException {
        LinkedHashMap<String, JSONObject> attachments = new LinkedHashMap<String, JSONObject>();
        // Attachments come only from the originals and replace any list on the input. For each id,
        // the first one met in list order wins; in syncWorkspace that is the local version.
        for (JSONObject original : originals) {
            JSONArray remoteAttachments = original.optJSONArray("bookingAttachments");
            if (remoteAttachments == null) continue;
            for (int index = 0; index < remoteAttachments.length(); ++index) {
                JSONObject attachment = remoteAttachments.optJSONObject(index);
                if (attachment == null || attachment.optString("id").isBlank()) continue;
                attachments.putIfAbsent(attachment.getString("id"), new JSONObject(attachment.toString()));
            }
        }
        JSONObject merged = new JSONObject(local.toString());
        merged.put("bookingAttachments", WorkspaceSyncManager.toJsonArray(attachments.values()));
        JSONObject result = new JSONObject(merged.toString());
        LinkedHashMap<String, JSONObject> bookings = new LinkedHashMap<String, JSONObject>();
        int maximumSequence = Math.max(1, result.optInt("nextBookingSequence", 1));
        ArrayList<JSONObject> workspaces = new ArrayList<JSONObject>();
        workspaces.add(result);
        workspaces.addAll(originals);
        // The merged input is read first, so its bookings are the baseline. An original only
        // replaces one under the cancelled-first, then later bookingTime, then higher sequence
        // rule.
        for (JSONObject workspace : workspaces) {
            maximumSequence = Math.max(maximumSequence, workspace.optInt("nextBookingSequence", 1));
            JSONArray sourceBookings = workspace.optJSONArray("bookings");
            if (sourceBookings == null) continue;
            for (int index = 0; index < sourceBookings.length(); ++index) {
                JSONObject booking = sourceBookings.optJSONObject(index);
                if (booking == null || booking.optString("id").isBlank()) continue;
                JSONObject current = bookings.get(booking.optString("id"));
                boolean selectBooking;
                if (current == null) {
                    selectBooking = true;
                } else {
                    selectBooking = "cancelled".equals(booking.optString("linkedReceiptStatus"));
                    if (selectBooking == "cancelled".equals(current.optString("linkedReceiptStatus"))) {
                        long incomingTime = WorkspaceSyncManager.bookingTime(booking);
                        long currentTime = WorkspaceSyncManager.bookingTime(current);
                        selectBooking = incomingTime != currentTime ? incomingTime > currentTime : booking.optLong("sequence") > current.optLong("sequence");
                    }
                }
                if (!selectBooking) continue;
                bookings.put(booking.optString("id"), new JSONObject(booking.toString()));
            }
        }
        result.put("bookings", WorkspaceSyncManager.toJsonArray(bookings.values()));
        result.put("nextBookingSequence", maximumSequence);
        // Audit entries from all sources are merged by trimmed id, keeping the strictly later at.
        // Blank ids are keyed by their index within their own array.
        LinkedHashMap<String, JSONObject> auditEntries = new LinkedHashMap<String, JSONObject>();
        for (JSONObject workspace : workspaces) {
            JSONArray source = workspace.optJSONArray("auditEntries");
            if (source == null) continue;
            for (int i = 0; i < source.length(); ++i) {
                JSONObject entry = source.optJSONObject(i);
                if (entry == null) continue;
                String key = entry.optString("id").trim();
                if (key.isBlank()) {
                    key = "anonymous:" + i;
                }
                JSONObject current = auditEntries.get(key);
                if (current != null && WorkspaceSyncManager.parseTimeMillis(entry.optString("at")) <= WorkspaceSyncManager.parseTimeMillis(current.optString("at"))) continue;
                auditEntries.put(key, new JSONObject(entry.toString()));
            }
        }
        result.put("auditEntries", WorkspaceSyncManager.toJsonArray(auditEntries.values()));
        return result;
    }

    /**
     * Keeps the collection's iteration order; for the LinkedHashMap values used throughout, that
     * is first-insertion order.
     */
    public static JSONArray toJsonArray(Collection<JSONObject> values) {
        JSONArray result = new JSONArray();
        for (JSONObject value : values) {
            result.put(value);
        }
        return result;
    }

    /**
     * Copies each entry. A blank trimmed id is keyed as anonymous plus its index, so such entries
     * stay apart; a repeated real id keeps the last one in the array.
     */
    public static LinkedHashMap<String, JSONObject> indexById(JSONArray values) throws JSONException {
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<String, JSONObject>();
        if (values == null) {
            return result;
        }
        for (int index = 0; index < values.length(); ++index) {
            JSONObject value = values.optJSONObject(index);
            if (value == null) continue;
            String key = value.optString("id").trim();
            if (key.isBlank()) {
                key = "anonymous:" + index;
            }
            result.put(key, new JSONObject(value.toString()));
        }
        return result;
    }

    /**
     * Makes sure every dunning notice with a positive fee has a matching dunning_fee settlement
     * charge, and records that charge's id on the notice. Missing arrays are created on the
     * invoice, and the invoice is changed in place.
     */
    public static void synthesizeDunningFees(JSONObject workspace) throws JSONException {
        JSONArray history = workspace.optJSONArray("dunningHistory");
        if (history == null) {
            history = new JSONArray();
            workspace.put("dunningHistory", history);
        }
        JSONArray charges = workspace.optJSONArray("settlementCharges");
        if (charges == null) {
            charges = new JSONArray();
            workspace.put("settlementCharges", charges);
        }
        for (int index = 0; index < history.length(); ++index) {
            JSONObject notice = history.optJSONObject(index);
            if (notice == null) continue;
            // Negative fees are treated as 0, and notices without a fee are skipped.
            long feeCents = Math.max(0L, notice.optLong("gebuehrCents"));
            if (feeCents == 0L) continue;
            String stageKey = WorkspaceSyncManager.dunningKey(notice, true);
            JSONObject charge = null;
            // The scan covers the same charges array that new charges are appended to, so a later
            // notice for the same stage finds and reuses a charge created earlier in this loop.
            for (int chargeIndex = 0; chargeIndex < charges.length(); ++chargeIndex) {
                JSONObject item = charges.optJSONObject(chargeIndex);
                if (item == null || !"dunning_fee".equals(item.optString("type"))) continue;
                // A fee matches by its source notice id or by its dunning stage
                if (!notice.optString("id").isBlank() && notice.optString("id").equals(item.optString("sourceId")) || stageKey.equals(WorkspaceSyncManager.dunningKey(item, false))) {
                    charge = item;
                    break;
                }
            }
            // When a matching charge already exists, nothing new is created; the notice only gets
            // the charge id if it has none.
            if (charge != null) {
                if (!notice.optString("settlementChargeId").isBlank()) continue;
                notice.put("settlementChargeId", charge.optString("id"));
                continue;
            }
            // The new charge id is built from the invoice id and the notice's stage key, both
            // cleaned by sanitizeId. Stage id s1 and stage 2 give the stage key s1:2 and the id
            // part s1_2.
            String documentKey = WorkspaceSyncManager.sanitizeId(workspace.optString("id"), "document");
            String noticeKey = WorkspaceSyncManager.sanitizeId(stageKey, WorkspaceSyncManager.sanitizeId(notice.optString("id"), "legacy"));
            String noticeDate = notice.optString("mahnungsdatum").trim();
            if (noticeDate.isBlank()) {
                noticeDate = notice.optString("erstelltAm").trim();
            }
            // Empty source or stage ids are stored as JSON null, and a stage of 0 as null. The
            // date falls back from mahnungsdatum to erstelltAm.
            JSONObject synthesized = new JSONObject().put("id", "billing_charge_dunning_" + documentKey + "_" + noticeKey).put("type", "dunning_fee");
            Object sourceId = notice.optString("id").isBlank() ? JSONObject.NULL : notice.optString("id");
            JSONObject withNotice = synthesized.put("sourceId", sourceId);
            Object stageId = notice.optString("stufenId").isBlank() ? JSONObject.NULL : notice.optString("stufenId");
            JSONObject withStage = withNotice.put("stageId", stageId).put("stage", notice.optInt("stufe") == 0 ? JSONObject.NULL : Integer.valueOf(notice.optInt("stufe")));
            JSONObject withAmount = withStage.put("amountCents", feeCents).put("description", notice.optString("bezeichnung", "Mahngebühr")).put("effectiveOn", noticeDate);
            String createdAt = notice.optString("erstelltAm", "1970-01-01T00:00:00.000Z");
            JSONObject withCreatedAt = withAmount.put("createdAt", createdAt).put("createdBy", notice.optString("erstelltVon", "Lokaler Benutzer"));
            charges.put(withCreatedAt);
            notice.put("settlementChargeId", withCreatedAt.getString("id"));
        }
    }

    /**
     * Recomputes the settlement figures, the conflict flag and the status of an invoice in place.
     * Missing arrays are created first. All payments count, while write-offs and charges with a
     * cancelledAt are left out.
     */
    public static void applySettlementState(JSONObject workspace) throws JSONException {
        JSONArray paymentArray = workspace.optJSONArray("payments");
        JSONArray writeOffArray = workspace.optJSONArray("writeOffs");
        JSONArray chargeArray = workspace.optJSONArray("settlementCharges");
        JSONArray payments = paymentArray == null ? new JSONArray() : paymentArray;
        if (paymentArray == null) {
            workspace.put("payments", payments);
        }
        JSONArray writeOffs = writeOffArray == null ? new JSONArray() : writeOffArray;
        if (writeOffArray == null) {
            workspace.put("writeOffs", writeOffs);
        }
        JSONArray charges = chargeArray == null ? new JSONArray() : chargeArray;
        if (chargeArray == null) {
            workspace.put("settlementCharges", charges);
        }
        long paidCents = 0L;
        for (int index = 0; index < payments.length(); ++index) {
            JSONObject item = payments.optJSONObject(index);
            if (item == null) continue;
            paidCents += Math.max(0L, item.optLong("amountCents"));
        }
        long writtenOffCents = 0L;
        for (int index = 0; index < writeOffs.length(); ++index) {
            JSONObject item = writeOffs.optJSONObject(index);
            if (item == null || !item.optString("cancelledAt").isBlank()) continue;
            writtenOffCents += Math.max(0L, item.optLong("amountCents"));
        }
        long chargeCents = 0L;
        for (int index = 0; index < charges.length(); ++index) {
            JSONObject item = charges.optJSONObject(index);
            if (item == null || !item.optString("cancelledAt").isBlank()) continue;
            chargeCents += Math.max(0L, item.optLong("amountCents"));
        }
        // Worked example: total 10000 plus charges 500 gives 10500. Paid 8000 leaves 2500, and a
        // write-off of 4000 is capped at 2500. The conflict is 8000 + 4000 − 10500 = 1500.
        // Outstanding is 0, so the status becomes settled.
        long totalCents = Math.max(0L, workspace.optLong("totalCents")) + chargeCents;
        long remaining = totalCents - paidCents;
        long allowedWriteOff = Math.min(writtenOffCents, Math.max(0L, remaining));
        long conflictCents = Math.max(0L, paidCents + writtenOffCents - totalCents);
        long outstanding = Math.max(0L, remaining - allowedWriteOff);
        if (conflictCents > 0L) {
            workspace.put("settlementConflict", true);
            // Formats cents with a comma as the decimal mark: 1500 becomes 15,00 and 5 becomes
            // 0,05.
            String amountText = conflictCents / 100L + "," + String.format(Locale.ROOT, "%02d", Long.valueOf(conflictCents % 100L));
            workspace.put("settlementConflictNotice", "Nach einem Geräteabgleich überschneiden sich Zahlung und Reststorno um " + amountText + " €. Zahlungen und Nachweise blieben unverändert; der Reststorno wird nur bis zum tatsächlich verbleibenden Betrag angerechnet.");
        } else {
            workspace.remove("settlementConflict");
            workspace.remove("settlementConflictNotice");
        }
        String status = workspace.optString("status");
        // Cancelled and draft invoices keep their status, but the conflict flag above is still
        // updated for them.
        if ("cancelled".equals(status) || "draft".equals(status)) {
            return;
        }
        // Fully covered with some write-off gives settled; covered by payments alone gives paid; a
        // partial payment or an applied write-off gives partially_paid; nothing received gives
        // issued.
        if (outstanding == 0L) {
            workspace.put("status", writtenOffCents > 0L ? "settled" : "paid");
        } else if (paidCents > 0L || allowedWriteOff > 0L) {
            workspace.put("status", "partially_paid");
        } else {
            workspace.put("status", "issued");
        }
    }

    /**
     * Returns a copy in which each of the five subtables is deduplicated against itself, dunning
     * fees are added, and the status is recomputed. Normalizing both versions first lets the two
     * be compared on equal terms.
     */
    public static JSONObject normalizeInvoice(JSONObject source) throws JSONException {
        JSONObject invoice = new JSONObject(source.toString());
        for (String table : new String[]{"payments", "writeOffs", "settlementCharges", "dunningHistory", "sepaDirectDebitHistory"}) {
            invoice.put(table, WorkspaceSyncManager.dedupeEntries(source.optJSONArray(table), null, table));
        }
        WorkspaceSyncManager.synthesizeDunningFees(invoice);
        WorkspaceSyncManager.applySettlementState(invoice);
        return invoice;
    }

    /**
     * An invoice's activity time is the latest of its own four timestamps and the createdAt of
     * each payment, write-off and charge, so a payment entered on one device makes that version
     * count as newer.
     */
    public static long latestBookingActivityTime(JSONObject invoice) {
        long time = Math.max(Math.max(Math.max(WorkspaceSyncManager.parseTimeMillis(invoice.optString("updatedAt")), WorkspaceSyncManager.parseTimeMillis(invoice.optString("settledAt"))), WorkspaceSyncManager.parseTimeMillis(invoice.optString("cancelledAt"))), WorkspaceSyncManager.parseTimeMillis(invoice.optString("createdAt")));
        for (String key : new String[]{"payments", "writeOffs", "settlementCharges"}) {
            JSONArray entries = invoice.optJSONArray(key);
            if (entries == null) continue;
            for (int index = 0; index < entries.length(); ++index) {
                JSONObject entry = entries.optJSONObject(index);
                if (entry == null) continue;
                time = Math.max(time, WorkspaceSyncManager.parseTimeMillis(entry.optString("createdAt")));
            }
        }
        return time;
    }

    /**
     * Entry time for deduplication: the latest of createdAt, erstelltAm and exportedAt, so the
     * rule covers payments, German-keyed dunning notices and SEPA exports alike.
     */
    public static long exportTime(JSONObject entry) {
        return Math.max(WorkspaceSyncManager.parseTimeMillis(entry.optString("createdAt")), Math.max(WorkspaceSyncManager.parseTimeMillis(entry.optString("erstelltAm")), WorkspaceSyncManager.parseTimeMillis(entry.optString("exportedAt"))));
    }

    /**
     * Notices use stufenId and stufe, while charges use stageId and stage, so the same stage
     * yields the same text from either side. A numeric stufe of 2 reads as "2".
     */
    public static String dunningKey(JSONObject item, boolean notice) {
        return notice ? item.optString("stufenId").trim() + ":" + item.optString("stufe").trim() : item.optString("stageId").trim() + ":" + item.optString("stage").trim();
    }

    /**
     * The value is trimmed and each run of characters outside letters, digits, underscore and
     * hyphen becomes one underscore: "doc 1/2" gives "doc_1_2". Only an all-blank input yields the
     * fallback, which is returned without cleaning.
     */
    public static String sanitizeId(String value, String fallback) {
        String source = value.trim().replaceAll("[^A-Za-z0-9_-]+", "_");
        return source.isBlank() ? fallback : source;
    }

    /**
     * A plain date of four, two and two digits joined by dashes is read as midnight UTC of that
     * day; everything else goes to parseTimeMillis.
     */
    public static long parseTimestamp(String value) {
        if (value != null && value.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return WorkspaceSyncManager.parseTimeMillis(value + "T00:00:00.000Z");
        }
        return WorkspaceSyncManager.parseTimeMillis(value);
    }

    /**
     * Uses parseTimestamp, so a date-only messageDate still counts here, unlike the fields read
     * through parseTimeMillis.
     */
    public static long latestMessageTime(JSONObject message) {
        return Math.max(WorkspaceSyncManager.parseTimestamp(message.optString("updatedAt")), Math.max(WorkspaceSyncManager.parseTimestamp(message.optString("createdAt")), WorkspaceSyncManager.parseTimestamp(message.optString("messageDate"))));
    }

    /**
     * The latest of six fields, read with parseTimeMillis, so date-only values count as 0. With no
     * parseable field, the result is 0.
     */
    public static long latestArchiveTime(JSONObject item) {
        long result = 0L;
        for (String field : new String[]{"updatedAt", "archivedAt", "sentAt", "approvedAt", "createdAt", "schreibenAm"}) {
            result = Math.max(result, WorkspaceSyncManager.parseTimeMillis(item.optString(field)));
        }
        return result;
    }

    /**
     * sent 3, approved 2, in_review 1, draft 0; any other value, including an empty one, ranks -1,
     * below draft.
     */
    public static int statusRank(String status) {
        if ("sent".equals(status)) {
            return 3;
        }
        if ("approved".equals(status)) {
            return 2;
        }
        return "in_review".equals(status) ? 1 : (!"draft".equals(status) ? -1 : 0);
    }

    /**
     * Accepts an ISO-8601 instant or a decimal count of epoch milliseconds. Anything else returns
     * 0, including null, blank and date-only text, so such values sort as the oldest possible
     * time.
     */
    public static long parseTimeMillis(String value) {
        try {
            return Instant.parse(value).toEpochMilli();
        }
        catch (Exception ignored) {
            try {
                return Long.parseLong(value);
            }
            catch (Exception ignored2) {
                return 0L;
            }
        }
    }

    /**
     * Encrypts the workspace JSON with AES-GCM under the shared sync key. No IV is passed, so the
     * provider chooses one, and it is read back with getIV() and stored next to the ciphertext.
     * Both values are base64url without padding, which the URL decoder in syncWorkspace accepts.
     */
    public static JSONObject encryptEnvelope(JSONObject workspace, JSONObject settings) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getUrlDecoder().decode(settings.optString("syncKey")), "AES"));
        cipher.updateAAD(WorkspaceSyncManager.buildAssociatedData(settings));
        byte[] ciphertext = cipher.doFinal(workspace.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("format", settings.optString("syncFormat", "vsbb-vereinsverwaltung-sync")).put("schemaVersion", 1).put("workspaceId", settings.getString("workspaceId")).put("keyVersion", settings.optInt("keyVersion", 1)).put("encryption", "AES-256-GCM").put("iv", Base64.getUrlEncoder().withoutPadding().encodeToString(cipher.getIV())).put("ciphertext", Base64.getUrlEncoder().withoutPadding().encodeToString(ciphertext));
    }

    /**
     * Joins format, workspaceId and keyVersion with colons. Both encryption and decryption use it
     * as associated data, so the envelope only decrypts under the same three values.
     */
    public static byte[] buildAssociatedData(JSONObject settings) {
        return (settings.optString("syncFormat", "vsbb-vereinsverwaltung-sync") + ":" + settings.optString("workspaceId") + ":" + settings.optInt("keyVersion", 1)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * URLConnection's built-in table is tried first. Otherwise the extension after the last dot is
     * lowercased and looked up below. Unknown extensions and names without a dot give text/plain,
     * so the method never returns null.
     */
    public static String guessMimeType(String fileName) {
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType == null) {
            int dot = fileName.lastIndexOf('.');
            if (dot != -1) {
                // Lowercasing uses the default locale, and only the text after the last dot is
                // used, so "a.tar.gz" is looked up as gz.
                String extension = fileName.substring(dot + 1).toLowerCase();
                switch (extension) {
                    case "gz":
                    case "tgz":
                        mimeType = "application/gzip";
                        break;
                    case "js":
                    case "mjs":
                        mimeType = "text/javascript";
                        break;
                    case "bmp":
                        mimeType = "image/bmp";
                        break;
                    case "css":
                        mimeType = "text/css";
                        break;
                    case "gif":
                        mimeType = "image/gif";
                        break;
                    case "htm":
                    case "html":
                    case "shtm":
                    case "ehtml":
                    case "shtml":
                        mimeType = "text/html";
                        break;
                    case "ico":
                        mimeType = "image/x-icon";
                        break;
                    case "jpg":
                    case "pjp":
                    case "jfif":
                    case "jpeg":
                    case "pjpeg":
                        mimeType = "image/jpeg";
                        break;
                    case "m4a":
                        mimeType = "audio/x-m4a";
                        break;
                    case "m4v":
                    case "mp4":
                        mimeType = "video/mp4";
                        break;
                    case "mht":
                    case "mhtml":
                        mimeType = "multipart/related";
                        break;
                    case "mp3":
                        mimeType = "audio/mpeg";
                        break;
                    case "mpg":
                    case "mpeg":
                        mimeType = "video/mpeg";
                        break;
                    case "oga":
                    case "ogg":
                    case "opus":
                        mimeType = "audio/ogg";
                        break;
                    case "ogm":
                    case "ogv":
                        mimeType = "video/ogg";
                        break;
                    case "pdf":
                        mimeType = "application/pdf";
                        break;
                    case "png":
                        mimeType = "image/png";
                        break;
                    case "svg":
                    case "svgz":
                        mimeType = "image/svg+xml";
                        break;
                    case "tif":
                    case "tiff":
                        mimeType = "image/tiff";
                        break;
                    case "wav":
                        mimeType = "audio/wav";
                        break;
                    case "xht":
                    case "xhtm":
                    case "xhtml":
                        mimeType = "application/xhtml+xml";
                        break;
                    case "xml":
                        mimeType = "text/xml";
                        break;
                    case "zip":
                        mimeType = "application/zip";
                        break;
                    case "apng":
                        mimeType = "image/apng";
                        break;
                    case "flac":
                        mimeType = "audio/flac";
                        break;
                    case "json":
                        mimeType = "application/json";
                        break;
                    case "wasm":
                        mimeType = "application/wasm";
                        break;
                    case "webm":
                        mimeType = "video/webm";
                        break;
                    case "webp":
                        mimeType = "image/webp";
                        break;
                    case "woff":
                        mimeType = "application/font-woff";
                        break;
                    default:
                        mimeType = null;
                        break;
                }
            } else {
                mimeType = null;
            }
        }
        if (mimeType == null) {
            return "text/plain";
        }
        return mimeType;
    }

    /**
     * Turns a profile-installer result code into its constant name for the log; unknown codes log
     * an empty name. The code is then passed to the receiver held in store, which must be a
     * ProfileInstallReceiver. For the three error codes, data must be a Throwable or null, because
     * it is cast to one.
     */
    @Override
    public void onResult(int resultCode, Object data) {
        String resultCodeName;
        switch (resultCode) {
            case ProfileInstaller.RESULT_INSTALL_SUCCESS -> {
                resultCodeName = "RESULT_INSTALL_SUCCESS";
            }
            case ProfileInstaller.RESULT_ALREADY_INSTALLED -> {
                resultCodeName = "RESULT_ALREADY_INSTALLED";
            }
            case ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> {
                resultCodeName = "RESULT_UNSUPPORTED_ART_VERSION";
            }
            case ProfileInstaller.RESULT_NOT_WRITABLE -> {
                resultCodeName = "RESULT_NOT_WRITABLE";
            }
            case ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> {
                resultCodeName = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
            }
            case ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> {
                resultCodeName = "RESULT_BASELINE_PROFILE_NOT_FOUND";
            }
            case ProfileInstaller.RESULT_IO_EXCEPTION -> {
                resultCodeName = "RESULT_IO_EXCEPTION";
            }
            case ProfileInstaller.RESULT_PARSE_EXCEPTION -> {
                resultCodeName = "RESULT_PARSE_EXCEPTION";
            }
            case ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> {
                resultCodeName = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
            }
            case ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> {
                resultCodeName = "RESULT_DELETE_SKIP_FILE_SUCCESS";
            }
            default -> {
                resultCodeName = "";
            }
        }
        // Only these three codes are logged as errors with data cast to a Throwable. All other
        // codes are logged at debug level.
        if (resultCode == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND || resultCode == ProfileInstaller.RESULT_IO_EXCEPTION || resultCode == ProfileInstaller.RESULT_PARSE_EXCEPTION) {
            Log.e("ProfileInstaller", resultCodeName, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", resultCodeName);
        }
        ((ProfileInstallReceiver) store).setResultCode(resultCode);
    }

    /**
     * Cancellation is only logged at debug level, with a fixed diagnostic message; the receiver is
     * not notified.
     */
    @Override
    public void onCancel() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }
}
