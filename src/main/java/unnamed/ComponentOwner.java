package unnamed;

import de.vallavan.vereinsverwaltung.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners live in a CopyOnWriteArrayList, so they can be iterated while others are added or
 * removed. enabled starts true.
 */
public final class ComponentOwner {
    public final MainActivity activity;
    public final CopyOnWriteArrayList listeners;
    public Callback initializer;
    public boolean enabled;

    public ComponentOwner(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.enabled = true;
        this.listeners = new CopyOnWriteArrayList();
    }
}
