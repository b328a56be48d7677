/*
 * Cursor over a config's entries: setConfig must come before next, and it restarts at entry 0.
 * With three entries, next gives entries 0, 1 and 2, then null on every later call.
 */
package unnamed;

/**
 * Hands out a config's entries in order.
 */
final class MediationWaterfall {
  private MediationMessages.MediationConfig config;
  private int next;

  final void setConfig(MediationMessages.MediationConfig config) {
    this.config = config;
    this.next = 0;
  }

  /**
   * Returns null once the entries are used up.
   */
  final MediationMessages.WaterfallEntry next() {
    return next < config.entryCount() ? config.getEntry(next++) : null;
  }
}
