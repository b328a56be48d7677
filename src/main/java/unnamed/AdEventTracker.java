/*
 * Stateless singleton that writes each ad lifecycle event as one info log line under trackerTag,
 * keyed by a request id from createRequestId. Every report method funnels into report, which
 * appends the waterfall entry id and the error only when they are non-null.
 */
package unnamed;

import android.util.Log;

import java.util.UUID;

/**
 * Records each ad event as one log line. The ad server that would receive them is not part of
 * the library.
 */
final class AdEventTracker {
  static final String trackerTag = "df";

  private static final AdEventTracker INSTANCE = new AdEventTracker();

  static AdEventTracker getInstance() {
    return INSTANCE;
  }

  /**
   * A new unique id for each request.
   */
  final String createRequestId(AdUnitId adUnit, AdRequestProtos.AdRequest.AdRequestType type) {
    // Example: INTERSTITIAL for unit slow gives INTERSTITIAL/slow/ followed by a random UUID,
    // which is the prefix the tests match in the log.
    return type + "/" + adUnit + "/" + UUID.randomUUID();
  }

  private void report(String event, String requestId, String id, AdErrorType error) {
    // A failed load logs as: failed request=BANNER/fallback/<uuid> id=bf1 error=ADAPTER_NOT_FOUND.
    // The shown, clicked, closed and no fill lines carry no id.
    Log.i(trackerTag, event + " request=" + requestId + (id == null ? "" : " id=" + id)
        + (error == null ? "" : " error=" + error.getAdapterError()));
  }

  final void reportLoaded(String requestId, String id) {
    report("loaded", requestId, id, null);
  }

  final void reportFailure(String requestId, String id, AdErrorType error) {
    report("failed", requestId, id, error);
  }

  final void reportOpened(String requestId, String id) {
    report("opened", requestId, id, null);
  }

  final void reportOpenFailed(String requestId, String id, AdErrorType error) {
    report("open failed", requestId, id, error);
  }

  final void reportOpenTimeout(String requestId, String id) {
    report("open timeout", requestId, id, null);
  }

  final void reportShown(String requestId) {
    report("shown", requestId, null, null);
  }

  final void reportClicked(String requestId) {
    report("clicked", requestId, null, null);
  }

  final void reportClosed(String requestId) {
    report("closed", requestId, null, null);
  }

  final void reportNoFill(String requestId) {
    report("no fill", requestId, null, null);
  }
}
