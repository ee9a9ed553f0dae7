/*
 * Runs one UI action picked by kind, casting target and payload to what that action needs. Kind 0
 * adds a BackDispatcherObserver for an OnBackPressedDispatcher to the host's lifecycle. Kind 1
 * opens a Uri with an ACTION_VIEW intent from the bridge's activity. Any other kind runs a
 * JavaScript string in a WebView.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.activity.OnBackPressedDispatcher;

public final class UiTask implements Runnable {
	public final int kind;
	public final Object target;
	public final Object payload;

	public UiTask(Object target, Object payload, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}

	@Override
	public final void run() {
		// Nothing checks kind against the argument types when the task is built; a mismatch throws
		// ClassCastException here.
		switch (kind) {
			case 0:
				ComponentHost componentHost = (ComponentHost) target;
				OnBackPressedDispatcher dispatcher = (OnBackPressedDispatcher) payload;
				componentHost.lifecycle.addObserver(new BackDispatcherObserver(dispatcher, componentHost));
				return;
			case 1:
				AndroidBridge bridge = (AndroidBridge) target;
				Uri uri = (Uri) payload;
				Context context = bridge.activity;
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
				return;
			default:
				ReceiptChromeClient receiptClient = (ReceiptChromeClient) target;
				String jsCode = (String) payload;
				// The WebView is read from the activity when the task runs. If there is none, the script is
				// dropped.
				WebView webView = receiptClient.webViewSupplier.get();
				if (webView != null) {
					webView.evaluateJavascript(jsCode, null);
				}
				return;
		}
	}
}
