/*
 * Receives a launched request's outcome: a result with its code, or a cancellation.
 */
package unnamed;

public interface ResultCallback {
   void onResult(int code, Object result);

   void onCancel();
}
