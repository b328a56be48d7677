/*
 * Always queues the runnable on the main looper, even from the main thread, unlike
 * UiThreadRunner.runOnUiThread.
 */
package unnamed;

/**
 * Posts work to the main thread.
 */
final class MainThreadExecutor {
  private static final MainThreadExecutor INSTANCE = new MainThreadExecutor();

  static MainThreadExecutor getInstance() {
    return INSTANCE;
  }

  final void post(Runnable runnable) {
    UiThreadRunner.postDelayed(runnable, 0);
  }
}
