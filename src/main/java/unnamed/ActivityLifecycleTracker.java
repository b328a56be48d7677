/*
 * Turns the Application-wide stream of activity lifecycle events into resume, pause and destroy
 * calls for one activity. register wraps the listener in a Forwarder, registers it with the
 * activity's Application and returns it as the handle. The Application then calls the Forwarder
 * for every activity, and it passes on only the events whose activity is the one it was built for.
 * unregister needs that same handle to stop the forwarding.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Forwards one activity's resume, pause and destroy through the Application's lifecycle
 * callbacks.
 */
final class ActivityLifecycleTracker {
  interface LifecycleListener {
    void onResume();

    void onPause();

    void onDestroy();
  }

  /**
   * Returns the handle that unregister takes. A null activity registers nothing.
   */
  static LifecycleListener register(Activity activity, LifecycleListener listener) {
    if (activity == null) {
      return null;
    }
    Forwarder forwarder = new Forwarder(activity, listener);
    // From here the Application holds the forwarder, and through it the activity and the listener,
    // until unregister is called with the returned handle.
    activity.getApplication().registerActivityLifecycleCallbacks(forwarder);
    return forwarder;
  }

  static void unregister(LifecycleListener handle) {
    if (handle != null) {
      // Only handles that register returned survive this cast; null, which register returns for a
      // null activity, does nothing.
      Forwarder forwarder = (Forwarder) handle;
      forwarder.activity.getApplication().unregisterActivityLifecycleCallbacks(forwarder);
    }
  }

  private static final class Forwarder
      implements LifecycleListener, Application.ActivityLifecycleCallbacks {
    private final Activity activity;
    private final LifecycleListener listener;

    private Forwarder(Activity activity, LifecycleListener listener) {
      this.activity = activity;
      this.listener = listener;
    }

    @Override
    public final void onResume() {
      listener.onResume();
    }

    @Override
    public final void onPause() {
      listener.onPause();
    }

    @Override
    public final void onDestroy() {
      listener.onDestroy();
    }

    @Override
    public final void onActivityResumed(Activity activity) {
      // The test is identity, not equals, so another instance of the same activity class is
      // ignored.
      if (activity == this.activity) {
        onResume();
      }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
      if (activity == this.activity) {
        onPause();
      }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
      if (activity == this.activity) {
        onDestroy();
      }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
  }
}
