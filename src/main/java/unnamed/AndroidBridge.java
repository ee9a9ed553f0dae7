/*
 * Exposes native services to the page's JavaScript; each entry point returns a JSON string, either
 * {"ok":true,"value":...} or {"ok":false,"error":message}, built by okResponse and errorResponse.
 * Data and license calls go to the WorkspaceSyncManager and LicenseManager held by MainActivity.
 * Work that touches the UI (opening links, exporting receipts, printing) is checked here and then
 * posted with runOnUiThread, because JavaScript interface methods run on a WebView background
 * thread. Those calls therefore report success or pending before the work actually happens.
 */
package unnamed;

import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import de.vallavan.vereinsverwaltung.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidBridge {
    public final MainActivity activity;

    public AndroidBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String readData() {
        try {
            return okResponse(activity.dataStore.loadWorkspace());
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface
    public String writeData(String dataJson) {
        try {
            WorkspaceSyncManager dataStore = activity.dataStore;
            // Parsing happens before taking the lock, so malformed JSON fails without blocking;
            // the write itself is synchronized on the shared store object.
            JSONObject data = new JSONObject(dataJson);
            synchronized (dataStore) {
                ((LicenseStore) dataStore.store).writeLicense(data);
            }
            return okResponse(true);
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface
    public String syncWorkspace() {
        try {
            JSONObject license = ((LicenseStore) activity.licenseManager.storeOrDispatcher).readLicense();
            // Sync needs a stored, active license; otherwise this German message is returned to
            // the page as the error.
            if (!LicenseManager.isActiveLicense(license)) throw new Exception("Eine aktive Android-Lizenz ist erforderlich.");
            JSONObject synchronizable = LicenseManager.postWithRetry("/api/licenses/sync-credentials", LicenseManager.buildRequestBody(license));
            int mobileCount = new WorkspaceSyncManager(activity.getApplicationContext(), activity.dataStore).syncWorkspace(synchronizable, activity.licenseManager);
            JSONObject workspace = activity.dataStore.loadWorkspace();
            JSONArray associations = workspace.optJSONArray("associations");
            // records is the count returned by the sync, while mobileRecords and associations are
            // array lengths in the freshly reloaded workspace, a missing array counting as 0.
            int associationCount = associations == null ? 0 : associations.length();
            return okResponse(new JSONObject()
                    .put("automatic", true)
                    .put("records", mobileCount)
                    .put("mobileRecords", workspace.optJSONArray("records") == null ? 0 : workspace.optJSONArray("records").length())
                    .put("associations", associationCount));
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface
    public String activateLicense(String licenseKey, String device, String platform, String appVersionValue) {
        try {
            return okResponse(activity.licenseManager.activate(licenseKey, device, platform, appVersionValue));
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface
    public String checkLicense() {
        try {
            return okResponse(activity.licenseManager.checkLicense());
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface
    public String licenseStatus() {
        LicenseManager licenseManager = activity.licenseManager;
        // A failed read is swallowed, so this call never returns an error response; the page gets
        // a null value instead.
        Object status = null;
        try {
            status = ((LicenseStore) licenseManager.storeOrDispatcher).readLicense();
        } catch (Exception ignored) {
        }
        return okResponse(status == null ? JSONObject.NULL : status);
    }

    @JavascriptInterface
    public String appVersion() {
        return okResponse("1.2.10");
    }

    @JavascriptInterface
    public String saveBackup(String content) {
        try {
            File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            if (directory == null) throw new IllegalStateException("Der Dokumentordner ist nicht verfügbar.");
            if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Der Dokumentordner konnte nicht angelegt werden.");
            // The name carries only the current date and FileOutputStream truncates, so a second
            // backup on the same day replaces the first.
            File file = new File(directory, "Vereinsverwaltung-Sicherung-" + LocalDate.now() + ".json");
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(content.getBytes(StandardCharsets.UTF_8));
            }
            return okResponse(new JSONObject().put("canceled", false).put("filePath", file.getAbsolutePath()));
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface
    public String openUrl(String rawUrl) {
        try {
            // A null URL becomes an empty string, which has no scheme and is rejected like any
            // non-HTTPS address.
            Uri uri = Uri.parse(rawUrl == null ? "" : rawUrl.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())) throw new IllegalArgumentException("Es werden nur sichere HTTPS-Adressen geöffnet.");
            activity.runOnUiThread(new UiTask(this, uri, 1));
            return okResponse(true);
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface
    public String exportReceiptFile(String optionsJson) {
        ReceiptChromeClient fileChooser = activity.fileChooser;
        try {
            JSONObject options = new JSONObject(optionsJson);
            String requestId = options.getString("requestId");
            String mime = options.getString("mime");
            // matches requires the whole string to fit, so only PDF, JPEG, PNG and WebP pass;
            // image/gif or "application/pdf; charset=x" are refused.
            if (!mime.matches("application/pdf|image/(jpeg|png|webp)")) throw new IllegalArgumentException("Dateityp nicht erlaubt.");
            String base64 = options.getString("base64");
            // Base64 length of an 8 MiB file
            if (base64.length() > 11184812) throw new IllegalArgumentException("Datei zu groß.");
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // The decoded size is checked again because Base64.DEFAULT also accepts line breaks,
            // so text length alone does not bound the bytes; empty payloads are refused too.
            if (bytes.length == 0 || bytes.length > 8388608) throw new IllegalArgumentException("Datei zu groß.");
            // Backslashes, slashes and control characters 0x00 to 0x1f become underscores, e.g.
            // "a/b\c" turns into "a_b_c"; a missing name defaults to Beleg.
            String fileName = options.optString("fileName", "Beleg").replaceAll("[\\\\/\\x00-\\x1f]", "_");
            fileChooser.activity.runOnUiThread(new ExportTask(fileChooser, requestId, bytes, mime, fileName));
            // The immediate reply only says the export is pending; requestId, bytes, MIME type and
            // cleaned name go to ExportTask on the UI thread.
            return new JSONObject().put("ok", true).put("value", new JSONObject().put("pending", true)).toString();
        } catch (Exception e) {
            // Any failure, including a refused type or size, yields this fixed message rather than
            // the exception text.
            return "{\"ok\":false,\"error\":\"Belegexport konnte nicht gestartet werden.\"}";
        }
    }

    @JavascriptInterface
    public String printHtml(String jobName, String html) {
        try {
            if (html == null || !html.toLowerCase().contains("<html")) throw new IllegalArgumentException("Die PDF-Druckansicht ist ungültig.");
            // jobName reaches PrintHtmlTask as its second argument and ends up as the print job
            // name.
            activity.runOnUiThread(new PrintHtmlTask(this, jobName, html));
            // The reply is sent before the print dialog opens, so canceled is always false and
            // filePath is a fixed label, not a path.
            return okResponse(new JSONObject().put("canceled", false).put("filePath", "Android-Druckdialog"));
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    public static String okResponse(Object value) {
        try {
            // JSONObject.NULL stands in for null because putting a Java null would drop the value
            // key entirely.
            return new JSONObject().put("ok", true).put("value", value == null ? JSONObject.NULL : value).toString();
        } catch (Exception error) {
            return errorResponse(error);
        }
    }

    public static String errorResponse(Exception error) {
        try {
            // A null exception message becomes a generic German text; the literal fallback below
            // covers a failure while building the JSON itself.
            return new JSONObject().put("ok", false).put("error", error.getMessage() == null ? "Unbekannter Fehler" : error.getMessage()).toString();
        } catch (Exception ignored) {
            return "{\"ok\":false,\"error\":\"Unbekannter Fehler\"}";
        }
    }
}
