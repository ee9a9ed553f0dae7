/*
 * Tests the merge rules of WorkspaceSyncManager on small JSON fixtures: newest-wins for records,
 * tombstones and associations, deduplication by idempotency key or per-table keys, invoice
 * settlement and dunning fees, receipt and booking number conflicts, and the encrypted sync
 * envelope. Several tests apply a step twice, feeding its output back in, to show that a repeated
 * sync adds no duplicate charges, flags or audit entries. The encryption test decrypts with its
 * own AES-GCM routine to show the envelope is bound to its associated data.
 */
package unnamed;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceSyncRulesTest {
    /**
     * The cast selects the constructor taking an Object; the tests that use this instance call
     * only mergeReceipts and resolveBookingNumberConflicts on it.
     */
    final WorkspaceSyncManager manager = new WorkspaceSyncManager((Object) null);

    /**
     * Single quotes become double quotes so fixtures need no escaping; a fixture value therefore
     * cannot contain an apostrophe.
     */
    static JSONObject json(String text) throws JSONException {
        return new JSONObject(text.replace('\'', '"'));
    }

    static JSONArray array(String text) throws JSONException {
        return new JSONArray(text.replace('\'', '"'));
    }

    @Test
    public void recordsAndTombstonesKeepTheNewest() throws JSONException {
        LinkedHashMap<String, JSONObject> records = new LinkedHashMap<>();
        WorkspaceSyncManager.keepLatestRecords(records, array("[{'id':'a','updatedAt':5,'revision':1,'v':'old'},{'id':'b','updatedAt':5,'revision':1,'v':'b1'}]"));
        // a: updatedAt 7 beats 5 despite revision 0, so updatedAt is compared first. b: equal
        // updatedAt 5, so revision 2 beats 1; the later b3 has updatedAt 4 and loses despite
        // revision 9.
        WorkspaceSyncManager.keepLatestRecords(records, array("[{'id':'a','updatedAt':7,'revision':0,'v':'new'},{'id':'b','updatedAt':5,'revision':2,'v':'b2'},{'id':'b','updatedAt':4,'revision':9,'v':'b3'}]"));
        assertEquals("new", records.get("a").getString("v"));
        assertEquals("b2", records.get("b").getString("v"));

        LinkedHashMap<String, Long> tombstones = new LinkedHashMap<>();
        WorkspaceSyncManager.mergeTombstones(tombstones, array("[{'id':'a','deletedAt':9},{'id':'c'}]"));
        // a keeps deletedAt 9 over the older 3, c without deletedAt is stored as 0, and the entry
        // with an empty id is dropped, leaving two.
        WorkspaceSyncManager.mergeTombstones(tombstones, array("[{'id':'a','deletedAt':3},{'id':'','deletedAt':4}]"));
        assertEquals(Long.valueOf(9), tombstones.get("a"));
        assertEquals(Long.valueOf(0), tombstones.get("c"));
        assertEquals(2, tombstones.size());
    }

    @Test
    public void mobileSyncRecordsAreFoldedInAndTheBlockLeftBehind() throws JSONException {
        JSONObject workspace = json("{'associations':[{'id':'v1','association':{},'mobileSync':{'records':[{'id':'r','updatedAt':8}]}}]}");
        LinkedHashMap<String, JSONObject> records = new LinkedHashMap<>();
        WorkspaceSyncManager.keepLatestRecords(records, array("[{'id':'r','updatedAt':2}]"));
        // The record inside the association's mobileSync block (updatedAt 8) replaces the one
        // already held (updatedAt 2).
        WorkspaceSyncManager.collectMobileSyncRecords(records, workspace);
        assertEquals(8, records.get("r").getLong("updatedAt"));

        JSONObject merged = workspace.getJSONArray("associations").getJSONObject(0);
        // Here the list of sources holds only the target itself; sanitizing removes the mobileSync
        // block but keeps the id.
        SyncedAssociationSanitizer.sanitizeSyncedAssociation(List.of(merged), merged);
        assertFalse(merged.has("mobileSync"));
        assertEquals("v1", merged.getString("id"));
    }

    @Test
    public void associationsPreferLaterSyncTimeThenRevision() throws JSONException {
        LinkedHashMap<String, JSONObject> associations = new LinkedHashMap<>();
        WorkspaceSyncManager.keepLatestAssociations(associations, array("[{'id':'v1','association':{'name':'alt'},'syncUpdatedAt':'2024-05-01T10:00:00Z','syncRevision':4},"
                + "{'id':'v2','association':{'name':'x'},'syncUpdatedAt':'2024-05-01T10:00:00Z','syncRevision':1},{'id':'v3'}]"));
        // v1: the later syncUpdatedAt wins despite revision 1 against 4. v2: equal times, so
        // revision 2 beats 1. v3, which carries only an id, is not kept.
        WorkspaceSyncManager.keepLatestAssociations(associations, array("[{'id':'v1','association':{'name':'neu'},'syncUpdatedAt':'2024-05-02T10:00:00Z','syncRevision':1},"
                + "{'id':'v2','association':{'name':'y'},'syncUpdatedAt':'2024-05-01T10:00:00Z','syncRevision':2}]"));
        assertEquals("neu", associations.get("v1").getJSONObject("association").getString("name"));
        assertEquals("y", associations.get("v2").getJSONObject("association").getString("name"));
        assertFalse(associations.containsKey("v3"));
    }

    @Test
    public void dedupeUsesTheIdempotencyKeyThenTheTableKeys() throws JSONException {
        // p2 shares idempotency key k with p1, so they count as one and p2 is kept first; the
        // keyless p1 stays a separate entry, giving two.
        JSONArray payments = WorkspaceSyncManager.dedupeEntries(
                array("[{'id':'p1','idempotencyKey':'k','createdAt':'2024-01-01T00:00:00Z'}]"),
                array("[{'id':'p2','idempotencyKey':'k','createdAt':'2024-01-02T00:00:00Z'},{'id':'p1'}]"), "payments");
        assertEquals(2, payments.length());
        assertEquals("p2", payments.getJSONObject(0).getString("id"));

        // w2 repeats w1's type, amount, date and reason and replaces it; w3 and w4, lacking those
        // fields, stay apart, giving three.
        JSONArray writeOffs = WorkspaceSyncManager.dedupeEntries(array("[{'id':'w1','type':'rest','amountCents':500,'effectiveOn':'2024-02-01','reason':'r'}]"),
                array("[{'id':'w2','type':'rest','amountCents':500,'effectiveOn':'2024-02-01','reason':'r'},{'id':'w3'},{'id':'w4'}]"), "writeOffs");
        assertEquals(3, writeOffs.length());
        assertEquals("w2", writeOffs.getJSONObject(0).getString("id"));

        // d2 repeats d1's stufenId and stufe; with d3 at stage 2 and an entry that has neither id
        // nor stufenId, only two survive.
        JSONArray dunning = WorkspaceSyncManager.dedupeEntries(array("[{'id':'d1','stufenId':'s','stufe':1}]"),
                array("[{'id':'d2','stufenId':'s','stufe':1},{'id':'d3','stufenId':'s','stufe':2},{'stufe':''}]"), "dunningHistory");
        assertEquals(2, dunning.length());

        // c3 matches c1 as a dunning fee on the same stageId and stage, and c4 matches c2 by
        // sourceId, so two of four remain.
        JSONArray charges = WorkspaceSyncManager.dedupeEntries(array("[{'id':'c1','type':'dunning_fee','stageId':'s','stage':1},{'id':'c2','sourceId':'x'}]"),
                array("[{'id':'c3','type':'dunning_fee','stageId':'s','stage':1},{'id':'c4','sourceId':'x'}]"), "settlementCharges");
        assertEquals(2, charges.length());
    }

    /**
     * Invoice of 10000 cents with exactly one payment and one write-off of the given amounts.
     */
    static JSONObject invoice(String status, long paid, long writtenOff) throws JSONException {
        return json("{'status':'" + status + "','totalCents':10000}")
                .put("payments", new JSONArray().put(new JSONObject().put("amountCents", paid)))
                .put("writeOffs", new JSONArray().put(new JSONObject().put("amountCents", writtenOff)));
    }

    @Test
    public void settlementStateFollowsPaymentsAndWriteOffs() throws JSONException {
        JSONObject paid = invoice("issued", 10000, 0);
        WorkspaceSyncManager.applySettlementState(paid);
        assertEquals("paid", paid.getString("status"));

        JSONObject partial = invoice("issued", 4000, 0);
        WorkspaceSyncManager.applySettlementState(partial);
        assertEquals("partially_paid", partial.getString("status"));

        // 7000 paid plus 5000 written off is 12000, 2000 cents above the total, so it is settled
        // with a conflict notice naming the surplus as 20,00 €.
        JSONObject settled = invoice("partially_paid", 7000, 5000);
        WorkspaceSyncManager.applySettlementState(settled);
        assertEquals("settled", settled.getString("status"));
        assertTrue(settled.getBoolean("settlementConflict"));
        assertTrue(settled.getString("settlementConflictNotice").contains("um 20,00 €"));

        JSONObject open = invoice("paid", 0, 0);
        // The payments now net -50 cents, so nothing counts as paid and a paid status falls back
        // to issued.
        open.getJSONArray("payments").put(new JSONObject().put("amountCents", -50));
        WorkspaceSyncManager.applySettlementState(open);
        assertEquals("issued", open.getString("status"));

        // Cancelled and draft invoices keep their status even when fully paid.
        for (String kept : new String[]{"cancelled", "draft"}) {
            JSONObject invoice = invoice(kept, 10000, 0);
            WorkspaceSyncManager.applySettlementState(invoice);
            assertEquals(kept, invoice.getString("status"));
        }
    }

    @Test
    public void dunningFeesGetOneChargePerStage() throws JSONException {
        JSONObject invoice = json("{'id':'inv 7','dunningHistory':[{'id':'m1','stufenId':'s1','stufe':1,'gebuehrCents':500,'mahnungsdatum':'2024-03-01'},"
                + "{'id':'m2','stufenId':'s2','stufe':2,'gebuehrCents':0}]}");
        WorkspaceSyncManager.synthesizeDunningFees(invoice);
        // The second run must not add another charge, so synthesis is idempotent.
        WorkspaceSyncManager.synthesizeDunningFees(invoice);
        JSONArray charges = invoice.getJSONArray("settlementCharges");
        assertEquals(1, charges.length());
        JSONObject charge = charges.getJSONObject(0);
        // The id joins the invoice id (space turned into underscore), stufenId and stufe; stage s2
        // has no fee and gets no charge.
        assertEquals("billing_charge_dunning_inv_7_s1_1", charge.getString("id"));
        assertEquals(500, charge.getLong("amountCents"));
        assertEquals(charge.getString("id"), invoice.getJSONArray("dunningHistory").getJSONObject(0).getString("settlementChargeId"));

        JSONObject withCharge = json("{'id':'inv','settlementCharges':[{'id':'c9','type':'dunning_fee','stageId':'s1','stage':1}],"
                + "'dunningHistory':[{'id':'m1','stufenId':'s1','stufe':1,'gebuehrCents':500}]}");
        // An existing dunning_fee charge for the same stageId and stage is reused and linked, not
        // duplicated.
        WorkspaceSyncManager.synthesizeDunningFees(withCharge);
        assertEquals(1, withCharge.getJSONArray("settlementCharges").length());
        assertEquals("c9", withCharge.getJSONArray("dunningHistory").getJSONObject(0).getString("settlementChargeId"));
    }

    @Test
    public void receiptsPreferCancellationAndFlagDuplicateNumbersOnce() throws JSONException {
        JSONObject local = json("{'billing':{'receipts':[{'id':'q1','receiptNo':'Q-1','createdAt':'2024-04-02T00:00:00Z'}]}}");
        JSONObject remote = json("{'billing':{'receipts':[{'id':'q1','receiptNo':'Q-1','status':'cancelled','createdAt':'2024-04-01T00:00:00Z'},"
                + "{'id':'q2','receiptNo':'q-1','createdAt':'2024-04-03T00:00:00Z'},{'id':'q3','receiptNo':'Q-3'}]}}");
        // The merged result is merged again with the same remote data to show flags and audit
        // entries are not repeated.
        JSONObject merged = manager.mergeReceipts(List.of(local, remote), local);
        JSONObject again = manager.mergeReceipts(List.of(merged, remote), merged);
        JSONArray receipts = again.getJSONObject("billing").getJSONArray("receipts");
        JSONObject first = receipts.getJSONObject(0);
        // Cancelled wins for q1 although the remote copy has the earlier createdAt.
        assertEquals("cancelled", first.getString("status"));
        assertTrue(first.getBoolean("numberConflict"));
        // q2's q-1 clashes with Q-1 ignoring case, so both are flagged; q3's number is unique and
        // stays unflagged.
        assertTrue(receipts.getJSONObject(1).getBoolean("numberConflict"));
        assertFalse(receipts.getJSONObject(2).has("numberConflict"));
        JSONArray audit = again.getJSONObject("billing").getJSONArray("auditEntries");
        // One audit entry per conflicting receipt even after two merges, the first for q1.
        assertEquals(2, audit.length());
        assertEquals("billing_audit_receipt_number_conflict_q1", audit.getJSONObject(0).getString("id"));
    }

    @Test
    public void bookingNumberConflictsCountActiveCashBookingsOfOneAccountAndYear() throws JSONException {
        JSONObject workspace = json("{'accounts':[{'id':'kasse','type':'cash'},{'id':'bank','type':'bank'}],'bookings':["
                + "{'id':'b1','accountId':'kasse','bookedOn':'2024-01-05','receiptNo':'K-1'},"
                + "{'id':'b2','accountId':'kasse','bookedOn':'2024-06-05','receiptNo':'k-1'},"
                + "{'id':'b3','accountId':'kasse','bookedOn':'2025-01-05','receiptNo':'K-1'},"
                + "{'id':'b4','accountId':'bank','bookedOn':'2024-01-05','receiptNo':'K-1'},"
                + "{'id':'b5','accountId':'kasse','bookedOn':'2024-02-05','receiptNo':'K-2'},"
                + "{'id':'b6','accountId':'kasse','bookedOn':'2024-03-05','receiptNo':'K-2'},"
                + "{'id':'b7','accountId':'kasse','bookedOn':'2024-03-06','receiptNo':'K-2','isStorno':true,'reversesBookingId':'b6'}]}");
        // Resolved twice so the check also covers idempotence.
        JSONObject result = manager.resolveBookingNumberConflicts(manager.resolveBookingNumberConflicts(workspace));
        LinkedHashMap<String, JSONObject> bookings = WorkspaceSyncManager.indexById(result.getJSONArray("bookings"));
        // b1 and b2 share cash account kasse, year 2024 and K-1 ignoring case. b3 falls in 2025,
        // b4 is on the bank account, b6 is reversed by the storno b7 and b7 is itself a storno, so
        // b5's K-2 has no active partner.
        assertTrue(bookings.get("b1").optBoolean("numberConflict"));
        assertTrue(bookings.get("b2").optBoolean("numberConflict"));
        for (String alone : new String[]{"b3", "b4", "b5", "b6", "b7"}) {
            assertFalse(alone, bookings.get(alone).has("numberConflict"));
        }
        JSONArray audit = result.getJSONArray("auditEntries");
        // A single audit entry for the b1/b2 group, attached to b1, even after the second pass.
        assertEquals(1, audit.length());
        assertEquals("b1", audit.getJSONObject(0).getString("entityId"));
    }

    @Test
    public void envelopeDecryptsOnlyWithItsOwnAssociatedData() throws Exception {
        JSONObject settings = json("{'workspaceId':'ws-1','keyVersion':2}")
                .put("syncKey", Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[32]));
        JSONObject envelope = WorkspaceSyncManager.encryptEnvelope(json("{'records':[{'id':'r'}]}"), settings);
        assertEquals("ws-1", envelope.getString("workspaceId"));
        assertEquals("{\"records\":[{\"id\":\"r\"}]}", new String(decrypt(envelope, settings), StandardCharsets.UTF_8));
        try {
            // Only workspaceId changes, which changes buildAssociatedData's output, so the GCM tag
            // check fails.
            decrypt(envelope, new JSONObject(settings.toString()).put("workspaceId", "ws-2"));
            fail("another workspace's associated data must not decrypt");
        } catch (AEADBadTagException expected) {
        }
    }

    /** Reads an envelope as syncWorkspace does. */
    static byte[] decrypt(JSONObject envelope, JSONObject settings) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // GCM with a 128-bit tag; key, iv and ciphertext are all unpadded base64url, and the
        // ciphertext carries the tag at its end.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getUrlDecoder().decode(settings.getString("syncKey")), "AES"),
                new GCMParameterSpec(128, Base64.getUrlDecoder().decode(envelope.getString("iv"))));
        // Associated data must be passed before doFinal; a mismatch makes doFinal throw
        // AEADBadTagException.
        cipher.updateAAD(WorkspaceSyncManager.buildAssociatedData(settings));
        return cipher.doFinal(Base64.getUrlDecoder().decode(envelope.getString("ciphertext")));
    }
}
