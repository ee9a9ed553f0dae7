/*
 * Wraps platform calls that exist only from Android 13 (API 33): package info with
 * PackageInfoFlags, typed getParcelable for ActivityResult, and OnBackInvokedDispatcher back
 * handling. On older releases these methods are absent.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Objects;

public abstract class CompatUtils {
    public static PackageInfo getPackageInfoCompat(PackageManager manager, Context context) throws PackageManager.NameNotFoundException {
        return manager.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
    }

    public static Object getParcelableCompat(Bundle extras, String key) {
        return extras.getParcelable(key, ActivityResult.class);
    }

    public static OnBackInvokedDispatcher getBackDispatcher(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    /**
     * requireNonNull throws for a null dispatcher or callback and the casts throw for other types;
     * registration uses the default priority.
     */
    public static void registerBackCallback(Object dispatcher, Object callback) {
        ((OnBackInvokedDispatcher) Objects.requireNonNull(dispatcher)).registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, Objects.requireNonNull((OnBackInvokedCallback) callback));
    }

    public static void unregisterBackCallback(Object dispatcher, Object callback) {
        ((OnBackInvokedDispatcher) Objects.requireNonNull(dispatcher)).unregisterOnBackInvokedCallback(Objects.requireNonNull((OnBackInvokedCallback) callback));
    }
}
