/*
 * Looks up the current Application on every call by reflectively invoking the static
 * ActivityThread.currentApplication. Any reflection failure becomes an IllegalStateException.
 */
package unnamed;

import android.content.Context;

/**
 * The application Context, found from the running application itself.
 */
final class AppContext {
  static Context getInstance() {
    try {
      return (Context) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
