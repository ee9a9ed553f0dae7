package unnamed;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.vallavan.vereinsverwaltung.MainActivity;

public final class FileChooserClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, FileChooserParams fileChooserParams) {
        // A callback left unanswered stops WebView from opening further file choosers, so any
        // earlier one gets null first.
        if (this.activity.fileChooserCallback != null) {
            this.activity.fileChooserCallback.onReceiveValue(null);
        }
        this.activity.fileChooserCallback = valueCallback;
        // If the chooser intent cannot be launched, the callback is answered with null and
        // cleared; true keeps WebView from answering it a second time.
        try {
            this.activity.resultLauncher.launch(fileChooserParams.createIntent());
            return true;
        } catch (Exception e) {
            this.activity.fileChooserCallback.onReceiveValue(null);
            this.activity.fileChooserCallback = null;
            return true;
        }
    }
}
