/*
 * Reads settings afresh from the settingsFile prefs on every call and parses longs from their
 * stored strings. It also offers a version that changes when the stored values do.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Map;

/**
 * The settings that the server last sent, kept as strings in the library's own prefs file.
 */
final class RemoteSettings {
  static final String settingsFile = "ab_settings";

  private static final RemoteSettings INSTANCE = new RemoteSettings();

  private Map<String, ?> lastValues = Collections.emptyMap();
  private long version;

  static RemoteSettings getInstance() {
    return INSTANCE;
  }

  private SharedPreferences prefs() {
    return AppContext.getInstance().getSharedPreferences(settingsFile, Context.MODE_PRIVATE);
  }

  final String getString(String key, String defaultValue) {
    return prefs().getString(key, defaultValue);
  }

  final long getLong(String key, long defaultValue) {
    String value = getString(key, null);
    // A stored value that is not a decimal long throws NumberFormatException.
    return value == null ? defaultValue : Long.parseLong(value);
  }

  /**
   * Changes whenever the stored values change. It is 0 only while nothing was ever stored.
   */
  final synchronized long getVersion() {
    Map<String, ?> values = prefs().getAll();
    // Compares the full prefs map with the previous call's snapshot, so a changed key bumps the
    // version once, on the first call that sees the change.
    if (!values.equals(lastValues)) {
      lastValues = values;
      version++;
    }
    return version;
  }
}
