/*
 * Single-method callback that ResultLifecycleObserver calls with each delivered result.
 */
package unnamed;

public interface ActivityResultListener {
    void onResult(Object result);
}
