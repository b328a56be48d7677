/*
 * Answers whether an ad unit id appears in the space-separated "medadids" remote setting. The
 * parsed set is cached and rebuilt only when the remote settings version changes, and a null id is
 * never listed.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class AdIdSet {
  private static final AdIdSet INSTANCE = new AdIdSet();

  private long lastChecked;

  private final Set<AdUnitId> adIds = new HashSet<>();

  public static AdIdSet getInstance() {
    return INSTANCE;
  }

  public final synchronized boolean isListed(AdUnitId adId) {
    if (adId == null) {
      return false;
    }
    long currentVersion = RemoteSettings.getInstance().getVersion();
    if (lastChecked != currentVersion) {
      lastChecked = currentVersion;
      adIds.clear();
      String list = RemoteSettings.getInstance().getString("medadids", null);
      if (list != null) {
        for (String str : list.split(" ")) {
          // Tokens that fail to parse are skipped.
          AdUnitId id = AdUnitId.parse(str);
          if (id != null) {
            adIds.add(id);
          }
        }
      }
    }
    return adIds.contains(adId);
  }
}
