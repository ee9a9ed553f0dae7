/*
 * Robolectric tests that drive MainActivity through its file choosers and its JavaScript bridge,
 * and check what comes back to the page: picked or captured Uris, the export and print flows,
 * opening only https links, back navigation, and cleanup on destroy. Each test starts from a
 * freshly set-up activity. Tests read results through shadows: activities started for result, the
 * last evaluated JavaScript, the WebView history, and content resolver streams. Results are fed
 * back with receiveResult, which calls the activity's onActivityResult, where ComponentHost hands
 * them to its ActivityResultRegistry.
 */
package de.vallavan.vereinsverwaltung;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AndroidBridge;
import unnamed.FileChooserClient;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    AndroidBridge bridge;
    /**
     * Each chooser answer in arrival order; a null element records a cancelled or superseded
     * choice.
     */
    final List<Uri[]> answers = new ArrayList<>();
    /**
     * Stores every value the chooser passes to the callback, including null, into answers.
     */
    final ValueCallback<Uri[]> callback = answers::add;

    @Before
    public void launch() {
        // setup() runs create, start, postCreate, resume and visible, so each test begins with a
        // resumed activity and its WebView in place.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The shadow returns the object the activity registered on its WebView under the
        // JavaScript name AndroidBridge, so tests call its methods as the page would.
        bridge = (AndroidBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBridge");
    }

    static WebChromeClient.FileChooserParams chooser(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    /**
     * Pops the next activity started for result, or null when none is left; each call consumes
     * one.
     */
    IntentForResult launched() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * receiveResult matches the launched intent to its request code and calls the activity's
     * onActivityResult with the given code and data.
     */
    void answer(IntentForResult launched, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(launched.intent, resultCode, data);
    }

    /**
     * Blocking on an empty task on fileChooser's executor and then idling the main looper lets
     * queued export work, and the JavaScript it posts, run before the last script is read. This
     * ordering holds when the executor runs one task at a time in submission order.
     */
    String exportEvent() throws Exception {
        activity.fileChooser.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /**
     * Two history entries leave one page behind the current one, so the first back press goes back
     * inside the WebView and the second closes the activity.
     */
    @Test
    public void backStepsThroughHistoryThenClosesTheActivity() {
        shadowOf(activity.webView).pushEntryToHistory("https://appassets.androidplatform.net/assets/desktop/android.html");
        shadowOf(activity.webView).pushEntryToHistory("https://appassets.androidplatform.net/assets/desktop/other.html");
        // A page lies behind, so back goes to the WebView's goBack and the activity keeps running.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Nothing is left behind now, so the press falls through to the Activity's own back
        // handling, which finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void galleryChooserAnswersThePickedUriOrNull() {
        Uri picked = Uri.parse("content://media/external/images/1");
        // Returning true means the chooser takes over the callback and will answer it later; it
        // launches the chooser intent for result.
        assertTrue(activity.fileChooser.onShowFileChooser(activity.webView, callback, chooser(false)));
        IntentForResult launched = launched();
        assertEquals(Intent.ACTION_GET_CONTENT, launched.intent.getAction());
        // RESULT_OK with a single data Uri arrives as a one-element array.
        answer(launched, Activity.RESULT_OK, new Intent().setData(picked));
        activity.fileChooser.onShowFileChooser(activity.webView, callback, chooser(false));
        // A cancelled second chooser with no data is answered with null, not with an empty array.
        answer(launched(), Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void cameraChooserAnswersTheCaptureUriOrNull() {
        activity.fileChooser.onShowFileChooser(activity.webView, callback, chooser(true));
        IntentForResult launched = launched();
        // The capture intent names its target in the output extra (MediaStore.EXTRA_OUTPUT); the
        // next lines check its provider authority, its file name pattern, and that the file
        // already exists in the cache directory before the camera runs.
        Uri output = launched.intent.getParcelableExtra("output");
        assertEquals("android.media.action.IMAGE_CAPTURE", launched.intent.getAction());
        assertEquals("de.vallavan.vereinsverwaltung.receipts", output.getAuthority());
        assertTrue(output.getPath().matches("/receipts/quittung-.*\\.jpg"));
        assertTrue(new File(activity.getCacheDir(), "receipts/" + output.getLastPathSegment()).exists());
        // The camera returns no data, so the answer is the prepared output Uri taken from
        // cameraUri, not anything in the result intent.
        answer(launched, Activity.RESULT_OK, null);
        activity.fileChooser.onShowFileChooser(activity.webView, callback, chooser(true));
        // Cancelling a second capture answers null.
        answer(launched(), Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[]{output}, answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void resultArrivingWhileStoppedIsDeliveredOnStart() {
        Uri picked = Uri.parse("content://media/external/images/3");
        activity.fileChooser.onShowFileChooser(activity.webView, callback, chooser(false));
        IntentForResult launched = launched();
        // Once stopped, the result must not reach the callback yet; the registry keeps it in
        // pendingResults until start.
        controller.pause().stop();
        answer(launched, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(answers.isEmpty());
        // Restarting the activity delivers the stored result exactly once.
        controller.start();
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
    }

    @Test
    public void secondChooserAnswersTheFirstWithNull() {
        activity.fileChooser.onShowFileChooser(activity.webView, callback, chooser(false));
        // The second chooser gets a no-op callback, so any entry in answers comes from the first
        // one, which is answered null at once without any result being fed.
        activity.fileChooser.onShowFileChooser(activity.webView, uris -> { }, chooser(false));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void fileChooserClientAnswersTheActivityCallback() {
        Uri picked = Uri.parse("content://media/external/images/2");
        // FileChooserClient stores its callback in the activity's fileChooserCallback rather than
        // in fileChooser.
        assertTrue(new FileChooserClient(activity).onShowFileChooser(activity.webView, callback, chooser(false)));
        answer(launched(), Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
        // The field is cleared after delivery, so a later result with nothing pending finds null
        // and is skipped.
        assertNull(activity.fileChooserCallback);
    }

    @Test
    public void exportWritesTheChosenDocumentAndReportsToThePage() throws Exception {
        // The file name contains a slash, which must come back as an underscore in the suggested
        // title checked below.
        String request = "{\"requestId\":\"r1\",\"mime\":\"application/pdf\",\"base64\":\"JVBERi0x\",\"fileName\":\"Beleg/1.pdf\"}";
        // The call returns at once with pending true; the outcome reaches the page later as a DOM
        // event.
        assertEquals("{\"ok\":true,\"value\":{\"pending\":true}}", bridge.exportReceiptFile(request));
        IntentForResult launched = launched();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, launched.intent.getAction());
        assertEquals("application/pdf", launched.intent.getType());
        assertEquals("Beleg_1.pdf", launched.intent.getStringExtra(Intent.EXTRA_TITLE));

        bridge.exportReceiptFile(request.replace("r1", "r2"));
        // A second request while the save dialog is open is refused under its own requestId with
        // canceled false and an error message, and the first export stays pending.
        assertTrue(exportEvent().contains("\"requestId\":\"r2\",\"canceled\":false,\"error\":\"Ein Exportdialog ist bereits geöffnet.\""));

        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ABeleg_1.pdf");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow content resolver hands this stream to openOutputStream for the document Uri,
        // so the test can read what was written.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        answer(launched, Activity.RESULT_OK, new Intent().setData(document));
        // Success dispatches a receipt-export-complete CustomEvent carrying only the first
        // requestId and canceled false.
        assertEquals("window.dispatchEvent(new CustomEvent('receipt-export-complete',{detail:{\"requestId\":\"r1\",\"canceled\":false}}));", exportEvent());
        // Checks exactly what reached the document's output stream.
        assertEquals("%PDF-1", written.toString());

        bridge.exportReceiptFile(request.replace("r1", "r3"));
        // With the first export finished, a new dialog may open; cancelling it reports canceled
        // true for r3.
        answer(launched(), Activity.RESULT_CANCELED, null);
        assertTrue(exportEvent().contains("{\"requestId\":\"r3\",\"canceled\":true}"));
    }

    @Test
    public void exportRejectsAWrongTypeOrEmptyContent() {
        String refused = "{\"ok\":false,\"error\":\"Belegexport konnte nicht gestartet werden.\"}";
        // A MIME type the exporter refuses and an empty base64 payload get the same refusal, and
        // neither launches a dialog.
        assertEquals(refused, bridge.exportReceiptFile("{\"requestId\":\"r\",\"mime\":\"text/html\",\"base64\":\"JVBERi0x\"}"));
        assertEquals(refused, bridge.exportReceiptFile("{\"requestId\":\"r\",\"mime\":\"image/png\",\"base64\":\"\"}"));
        assertNull(launched());
    }

    @Test
    public void openUrlStartsOnlyHttpsAddresses() {
        // Surrounding spaces are trimmed, both before the check and in the started intent's data.
        assertEquals("{\"ok\":true,\"value\":true}", bridge.openUrl(" https://verein.example/satzung "));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://verein.example/satzung", started.getDataString());
        String refused = "{\"ok\":false,\"error\":\"Es werden nur sichere HTTPS-Adressen geöffnet.\"}";
        // Plain http, a blank string and null all get the same refusal, and the final check
        // confirms none of them started an activity.
        assertEquals(refused, bridge.openUrl("http://verein.example"));
        assertEquals(refused, bridge.openUrl(" "));
        assertEquals(refused, bridge.openUrl(null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Finishes a page as soon as its data is loaded, as a WebView on a device does later. */
    @Implements(WebView.class)
    public static class FinishingWebView extends ShadowWebView {
        /**
         * Robolectric injects the WebView this shadow belongs to, which is passed on to
         * onPageFinished.
         */
        @RealObject WebView view;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // Firing onPageFinished inside the load call lets code that acts on a finished page
            // run in the same call; the URL argument is only a placeholder.
            getWebViewClient().onPageFinished(view, "about:blank");
        }
    }

    /** Keeps what reaches the system print service. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static list shared by every shadow instance, cleared at the start of the print test.
         */
        static final List<Object[]> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Records the job name and attributes and returns null in place of a PrintJob, so
            // nothing reaches a print service.
            jobs.add(new Object[]{jobName, attributes});
            return null;
        }
    }

    @Test
    @Config(shadows = {FinishingWebView.class, RecordingPrintManager.class})
    public void printHtmlPrintsTheFinishedPageOnA4() {
        RecordingPrintManager.jobs.clear();
        // A blank job name falls back to the default name checked below, and an uppercase opening
        // html tag is accepted.
        assertEquals("{\"ok\":true,\"value\":{\"canceled\":false,\"filePath\":\"Android-Druckdialog\"}}",
                bridge.printHtml(" ", "<HTML><body>Beitragsliste</body></html>"));
        bridge.printHtml("Quittung 7", "<html></html>");
        assertEquals("Vereinsverwaltung", RecordingPrintManager.jobs.get(0)[0]);
        assertEquals("Quittung 7", RecordingPrintManager.jobs.get(1)[0]);
        // The job asks for ISO A4 paper.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, ((PrintAttributes) RecordingPrintManager.jobs.get(0)[1]).getMediaSize());
        // A fragment without an html element is refused; the count of 2 shows it never reached the
        // print manager.
        assertEquals("{\"ok\":false,\"error\":\"Die PDF-Druckansicht ist ungültig.\"}", bridge.printHtml("Job", "<p>kein Dokument</p>"));
        assertEquals(2, RecordingPrintManager.jobs.size());
    }

    @Test
    public void destroyAnswersPendingChoosersAndStopsTheExporter() {
        List<Object> activityAnswers = new ArrayList<>();
        activity.fileChooser.onShowFileChooser(activity.webView, callback, chooser(false));
        // FileChooserClient fills the activity's own callback, separate from the one fileChooser
        // holds.
        new FileChooserClient(activity).onShowFileChooser(activity.webView, activityAnswers::add, chooser(false));
        // Destroying with both choosers pending answers each with exactly one null, clears the
        // activity field and shuts down the export executor.
        controller.pause().stop().destroy();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertEquals(1, activityAnswers.size());
        assertNull(activityAnswers.get(0));
        assertNull(activity.fileChooserCallback);
        assertTrue(activity.fileChooser.executor.isShutdown());
    }
}
