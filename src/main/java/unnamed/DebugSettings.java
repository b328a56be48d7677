/*
 * Reads the debuggable flag afresh on every call, so a flag changed at runtime, as the debug-mode
 * test does, takes effect at once.
 */
package unnamed;

import android.content.pm.ApplicationInfo;

/**
 * Debug mode is on while the host app is debuggable.
 */
final class DebugSettings {
  private static final DebugSettings INSTANCE = new DebugSettings();

  static DebugSettings getInstance() {
    return INSTANCE;
  }

  final boolean isEnabled() {
    return (AppContext.getInstance().getApplicationInfo().flags
        & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }
}
