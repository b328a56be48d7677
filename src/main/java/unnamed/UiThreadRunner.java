/*
 * Helpers that act on the main looper; each post uses a fresh Handler.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
final class UiThreadRunner {
  static void postDelayed(Runnable runnable, long delayMillis) {
    new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
  }

  /**
   * Runs now on the main thread, and is posted to it otherwise.
   */
  static void runOnUiThread(Runnable runnable) {
    // On the main thread the runnable finishes before this method returns; elsewhere it is queued,
    // and a thread without a looper counts as elsewhere.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      postDelayed(runnable, 0);
    }
  }

  static void assertOnUiThread() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Not on the UI thread");
    }
  }
}
