package unnamed;

import de.vallavan.vereinsverwaltung.MainActivity;

import java.util.function.Supplier;

/**
 * Returns the activity's webView as it stands at each get call, not as it was at
 * construction.
 */
public final class ActivityValueSupplier implements Supplier {
    public final MainActivity activity;

    public ActivityValueSupplier(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object get() {
        int flag = MainActivity.defaultMode;
        return this.activity.webView;
    }
}
