package unnamed;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

import de.vallavan.vereinsverwaltung.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners live in a CopyOnWriteArrayList, so they can be iterated while others are added or
 * removed. enabled starts true.
 */
public final class BackNavigationCallback extends OnBackPressedCallback {
    public final MainActivity activity;
    public final CopyOnWriteArrayList listeners;
    public Callback initializer;
    public boolean enabled;

    public BackNavigationCallback(MainActivity mainActivity) {
        super(true);
        this.activity = mainActivity;
        this.enabled = true;
        this.listeners = new CopyOnWriteArrayList();
    }

    /**
     * Back steps through the WebView's history. With nothing left to go back to, this callback
     * stands aside for one dispatch, so the dispatcher's fallback closes the activity.
     */
    @Override
    public final void handleOnBackPressed() {
        if (this.activity.webView != null && this.activity.webView.canGoBack()) {
            this.activity.webView.goBack();
            return;
        }
        // Left enabled, this callback would be called again by the dispatcher and recurse.
        setEnabled(false);
        ((OnBackPressedDispatcher) this.activity.backDispatcherHolder.getValue()).onBackPressed();
        // Re-enabled afterwards so that the next back press reaches the WebView again.
        setEnabled(true);
    }
}
