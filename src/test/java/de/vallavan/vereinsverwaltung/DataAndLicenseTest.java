/*
 * Robolectric tests of the bridge's storage and licence calls: the workspace kept in
 * SharedPreferences in a form that is neither plain JSON nor editable without being detected,
 * backups in the app's Documents folder, licence status, and the activation request sent to a
 * local server. Two tests call LicenseManager's static helpers directly: one on the rules that
 * make a licence reply active, one on building the request body.
 */
package de.vallavan.vereinsverwaltung;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Base64;

import standin.LicenseServer;
import unnamed.AndroidBridge;
import unnamed.LicenseManager;

@RunWith(RobolectricTestRunner.class)
public class DataAndLicenseTest {
    MainActivity activity;
    AndroidBridge bridge;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (AndroidBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBridge");
    }

    @Test
    public void newInstallReadsAnEmptyWorkspace() {
        // A fresh install reads a schema-1 workspace with empty records and tombstones, inside the
        // ok/value envelope the bridge's replies use.
        assertEquals("{\"ok\":true,\"value\":{\"schemaVersion\":1,\"records\":[],\"tombstones\":[]}}", bridge.readData());
    }

    @Test
    public void writtenDataReadsBackWithDefaultsFilled() throws JSONException {
        // Only records is written; schemaVersion and tombstones are filled in when it is read.
        assertEquals("{\"ok\":true,\"value\":true}", bridge.writeData("{\"records\":[{\"id\":\"m1\",\"name\":\"Müller\"}]}"));
        JSONObject value = new JSONObject(bridge.readData()).getJSONObject("value");
        assertEquals("Müller", value.getJSONArray("records").getJSONObject(0).getString("name"));
        assertEquals(1, value.getInt("schemaVersion"));
        assertEquals(0, value.getJSONArray("tombstones").length());
        // Text that is not JSON is refused with ok false.
        assertFalse(new JSONObject(bridge.writeData("kein JSON")).getBoolean("ok"));
    }

    @Test
    public void changedStoredPayloadFailsToRead() throws JSONException {
        bridge.writeData("{\"records\":[]}");
        SharedPreferences preferences = activity.getSharedPreferences("association_mobile_data", Context.MODE_PRIVATE);
        String payload = preferences.getString("payload", "");
        // The payload is two base64 parts joined by a dot, and the word records does not appear in
        // it.
        assertTrue(payload.matches("[A-Za-z0-9+/=]+\\.[A-Za-z0-9+/=]+"));
        assertFalse(payload.contains("records"));
        String[] parts = payload.split("\\.");
        byte[] ciphertext = Base64.getDecoder().decode(parts[1]);
        // Flipping one bit in the first byte of the second part must make the read fail.
        ciphertext[0] ^= 1;
        // commit() writes at once, so the next read sees the changed value.
        preferences.edit().putString("payload", parts[0] + "." + Base64.getEncoder().encodeToString(ciphertext)).commit();
        assertFalse(new JSONObject(bridge.readData()).getBoolean("ok"));
    }

    @Test
    public void backupIsSavedInTheDocumentsFolder() throws Exception {
        JSONObject value = new JSONObject(bridge.saveBackup("{\"records\":[]}")).getJSONObject("value");
        // The name embeds today's date from LocalDate.now(), which the test rebuilds the same way.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Vereinsverwaltung-Sicherung-" + LocalDate.now() + ".json");
        assertEquals(file.getAbsolutePath(), value.getString("filePath"));
        // The backup holds the given JSON text unchanged.
        assertEquals("{\"records\":[]}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutLicenceStatusIsNullAndCheckAndSyncAreRefused() throws JSONException {
        assertEquals("{\"ok\":true,\"value\":\"1.2.10\"}", bridge.appVersion());
        assertEquals("{\"ok\":true,\"value\":null}", bridge.licenseStatus());
        assertEquals("{\"ok\":false,\"error\":\"Bitte zuerst die Android-Lizenz aktivieren.\"}", bridge.checkLicense());
        bridge.writeData("{\"records\":[{\"id\":\"m1\"}]}");
        String stored = bridge.readData();
        // Without an active licence, sync is refused, and comparing the reads before and after
        // shows the stored data is untouched.
        assertEquals("{\"ok\":false,\"error\":\"Eine aktive Android-Lizenz ist erforderlich.\"}", bridge.syncWorkspace());
        assertEquals(stored, bridge.readData());
    }

    @Test
    public void activationRefusedByTheServerStoresNothing() throws Exception {
        LicenseServer.start();
        LicenseServer.requests.clear();
        String reply = bridge.activateLicense(" VV-1234 ", " Sportverein Nord ", "info@sv-nord.example", " ");
        assertEquals("{\"ok\":false,\"error\":\"" + LicenseServer.REFUSAL + "\"}", reply);
        assertEquals(1, LicenseServer.requests.size());
        // Each recorded request is method, path and body separated by spaces; a limit of 3 keeps
        // spaces inside the JSON body together.
        String[] request = LicenseServer.requests.get(0).split(" ", 3);
        assertEquals("POST", request[0]);
        assertEquals("/api/licenses/activate", request[1]);
        JSONObject body = new JSONObject(request[2]);
        // The key and the association name arrive trimmed of their spaces.
        assertEquals("VV-1234", body.getString("licenseKey"));
        assertEquals("android", body.getString("platform"));
        // The device id is a fixed prefix followed by 64 lowercase hex digits.
        assertTrue(body.getString("deviceId").matches("association_android_[0-9a-f]{64}"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, body.getString("deviceName"));
        assertEquals("Sportverein Nord", body.getJSONObject("association").getString("name"));
        assertEquals("info@sv-nord.example", body.getJSONObject("association").getString("email"));
        // A refusal stores nothing, so the status stays null.
        assertEquals("{\"ok\":true,\"value\":null}", bridge.licenseStatus());
    }

    /**
     * Builds a licence reply with one status, one module and one platform, the three fields
     * isActiveLicense is tested on.
     */
    static JSONObject licence(String status, String module, String platform) throws JSONException {
        return new JSONObject().put("license", new JSONObject().put("status", status)
                .put("modules", new JSONArray().put(module)).put("associationPlatforms", new JSONArray().put(platform)));
    }

    @Test
    public void activeLicenceNeedsStatusModuleAndAndroid() throws JSONException {
        // Billing and bookkeeping each count as a module; a wrong status, another module, another
        // platform, missing lists or a null reply each give false.
        assertTrue(LicenseManager.isActiveLicense(licence("active", "billing", "android")));
        assertTrue(LicenseManager.isActiveLicense(licence("active", "bookkeeping", "android")));
        assertFalse(LicenseManager.isActiveLicense(licence("expired", "billing", "android")));
        assertFalse(LicenseManager.isActiveLicense(licence("active", "newsletter", "android")));
        assertFalse(LicenseManager.isActiveLicense(licence("active", "billing", "windows")));
        assertFalse(LicenseManager.isActiveLicense(new JSONObject().put("license", new JSONObject().put("status", "active"))));
        assertFalse(LicenseManager.isActiveLicense(null));
    }

    @Test(expected = JSONException.class)
    public void requestBodyNeedsTheLicenceIds() throws JSONException {
        // Given the licence plus only a deviceId, buildRequestBody must throw JSONException for a
        // field it requires but cannot find.
        LicenseManager.buildRequestBody(licence("active", "billing", "android").put("deviceId", "association_android_00"));
    }
}
