package unnamed;

import android.webkit.WebView;

import de.vallavan.vereinsverwaltung.MainActivity;

import java.util.function.Supplier;

/**
 * Returns the activity's webView as it stands at each get call, not as it was at
 * construction.
 */
public final class WebViewSupplier implements Supplier<WebView> {
    /**
     * Holds the activity strongly for as long as this supplier is reachable.
     */
    public final MainActivity activity;

    public WebViewSupplier(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final WebView get() {
        // Returns null whenever the field is null, so callers check each result.
        return this.activity.webView;
    }
}
