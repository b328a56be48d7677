/*
 * Holds the ad request that a config fetch carries: a unit id string and a type whose constant
 * name is what MediationConfigRequest encodes.
 */
package unnamed;

/**
 * The request for one ad unit and type.
 */
public final class AdRequestProtos {
  public static final class AdRequest {
    public enum AdRequestType {
      BANNER,
      INTERSTITIAL,
    }

    final String adUnitId;
    final AdRequestType type;

    AdRequest(String adUnitId, AdRequestType type) {
      this.adUnitId = adUnitId;
      this.type = type;
    }

    public final String getAdUnitId() {
      return adUnitId;
    }

    public final AdRequestType getType() {
      return type;
    }
  }
}
