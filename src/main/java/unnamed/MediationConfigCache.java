/*
 * Caches mediation configs per ad type and ad unit, both in memory and in private
 * SharedPreferences, so requestConfig can answer from cache synchronously or fetch a new config in
 * the background. The map is filled from preferences once, when the lazily created singleton is
 * built, and each successful fetch rewrites preferences with every still-fresh entry. Expiry comes
 * from the server's valid seconds, capped at one day, or at 30 seconds when debug settings are
 * enabled.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.UiThread;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@UiThread
public class MediationConfigCache {
  private static final String configTag = "dg";

  private static final long defaultExpiryMillis = TimeUnit.DAYS.toMillis(1);
  private static final long debugExpiryMillis = TimeUnit.SECONDS.toMillis(30);
  private static MediationConfigCache instance;

  private final ConfigFetcher fetcher = ConfigFetcher.getInstance();
  private final SharedPreferences prefs = AppContext.getInstance().getSharedPreferences(
      "ab_mediation_cfg", Context.MODE_PRIVATE);

  private final Map<String, CachedConfig> configs;

  private MediationConfigCache() {
    this.configs = loadCache();
  }

  /**
   * Created on first call, which also reads the stored configs.
   */
  public static MediationConfigCache getInstance() {
    if (instance == null) {
      instance = new MediationConfigCache();
    }
    return instance;
  }

  /**
   * An expiry further ahead than the current cap also counts as stale: an entry stored with debug
   * off and expiring in 20 hours is refetched once debug is on and the cap is 30 s.
   */
  private static boolean isFresh(long expiresAt) {
    final long timeDiff = expiresAt - System.currentTimeMillis();
    return timeDiff > 0 && timeDiff <= currentExpiry();
  }

  private static void logConfig(String msg, MediationMessages.MediationConfig config) {
    StringBuilder sb = new StringBuilder(msg);
    sb.append(":");
    if (config == null) {
      sb.append(" null");
    } else {
      sb.append("\n");
      for (int i = 0; i < config.entryCount(); i++) {
        sb.append(config.getEntry(i).getName());
        sb.append(" -> ");
        sb.append(config.getEntryValue(i));
        sb.append("\n");
      }
      sb.append("Valid : ").append(config.getValidSeconds()).append(" secs\n");
      sb.append("ID : ").append(config.getId());
    }
  }

  private static long currentExpiry() {
    return DebugSettings.getInstance().isEnabled() ? debugExpiryMillis : defaultExpiryMillis;
  }

  private Map<String, CachedConfig> loadCache() {
    Map<String, CachedConfig> ret = new HashMap<>();
    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
      try {
        // Stored values have the form expiresAt_base64config; a value that is not a string, lacks
        // the separator or fails to parse is skipped by the catch, and stale ones are skipped
        // without parsing.
        String[] tokens = ((String) entry.getValue()).split("_", 2);
        long expiresAt = Long.parseLong(tokens[0]);
        if (isFresh(expiresAt)) {
          MediationMessages.MediationConfig config = MediationMessages.MediationConfig
              .parseFrom(Base64.decode(tokens[1], Base64.DEFAULT));
          ret.put(entry.getKey(), new CachedConfig(config, expiresAt));
        }
      } catch (Exception e) {
        new StringBuilder("Couldn't restore MediationConfig: ").append(entry.getKey());
      }
    }
    return ret;
  }

  public final void requestConfig(AdUnitId adUnit, AdRequestProtos.AdRequest.AdRequestType adType,
      final AdCallback<MediationMessages.MediationConfig> callback) {
    final AdRequestProtos.AdRequest request = MediationAdapters.buildRequest(adUnit, adType);
    // Without a buildable request the callback gets null synchronously.
    if (request == null) {
      callback.onResult(null);
      return;
    }
    // Keys join the request type name and the ad unit id with a slash.
    final String key = adType.name() + "/" + adUnit.getId();
    final CachedConfig cached = configs.get(key);
    if (cached != null && isFresh(cached.expiresAt)) {
      logConfig("Returning existing mediation config", cached.config);
      callback.onResult(cached.config);
      return;
    }
    new AsyncConfigTask<MediationMessages.MediationConfig>() {
      private MediationMessages.MediationConfig fetchConfig() {
        try {
          MediationMessages.MediationConfigRequest.Builder configRequest =
              MediationMessages.MediationConfigRequest.newBuilder().setAdRequest(request);
          // A stale cached entry still lends its config id to the request.
          if (cached != null) {
            configRequest.setConfigId(cached.config.getId());
          }
          return fetcher.fetch(configRequest.build());
        } catch (IOException | com.appbrain.f.InvalidMessageException e) {
          return null;
        }
      }

      @Override
      protected final MediationMessages.MediationConfig doInBackground() {
        return fetchConfig();
      }

      @Override
      protected final void onPostExecute(MediationMessages.MediationConfig config) {
        logConfig("Fetched new mediation config from server", config);
        if (config != null) {
          // Example: 3600 valid seconds give 3,600,000 ms, under the one-day cap, so the entry
          // expires in an hour; zero or negative seconds give an expiry that is already stale, so
          // the entry is not persisted.
          long validInterval = Math.min(currentExpiry(), config.getValidSeconds() * 1000L);
          long expiresAt = System.currentTimeMillis() + validInterval;
          configs.put(key, new CachedConfig(config, expiresAt));
          SharedPreferences.Editor editor = prefs.edit();
          // Preferences are rebuilt from the whole map each time, so stale entries drop out of
          // storage though they stay in memory.
          editor.clear();
          for (Map.Entry<String, CachedConfig> entry : configs.entrySet()) {
            CachedConfig cachedConfig = entry.getValue();
            if (isFresh(cachedConfig.expiresAt)) {
              editor.putString(entry.getKey(), cachedConfig.expiresAt + "_"
                  + Base64.encodeToString(cachedConfig.config.toByteArray(), Base64.DEFAULT));
            }
          }
          editor.apply();
        }
        callback.onResult(config);
      }
    }.execute();

  }

  static final class CachedConfig {
    private final MediationMessages.MediationConfig config;
    private final long expiresAt;

    private CachedConfig(MediationMessages.MediationConfig config, long expiresAt) {
      this.config = config;
      this.expiresAt = expiresAt;
    }
  }
}
