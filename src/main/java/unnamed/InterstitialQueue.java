/*
 * Tracks, in waterfall order, the interstitials started for one request, the one currently
 * selected for display, and whether it has been claimed. Once claimed, the queue freezes: add and
 * select no longer change anything, and hasActive reports true, so no further entries are loaded.
 */
package unnamed;

import android.support.annotation.UiThread;

import java.util.ArrayList;
import java.util.List;

@UiThread
class InterstitialQueue {
  private static final String queueTag = "de";

  private final List<MediatedInterstitial> interstitials = new ArrayList<>();
  private MediatedInterstitial current;

  // Set once the current interstitial has been claimed for showing
  private boolean shown;

  /**
   * Hands out the current interstitial at most once and destroys every other queued interstitial,
   * since none of them can be shown any more.
   */
  final MediatedInterstitial claimCurrent() {
    if (shown) {
      return null;
    }
    if (current == null) {
      return null;
    }
    for (MediatedInterstitial interstitial : interstitials) {
      if (interstitial != current) {
        interstitial.destroy();
      }
    }
    shown = true;
    return current;
  }

  final void add(MediatedInterstitial interstitial) {
    if (shown) {
      new IllegalStateException("Interstitial already shown");
    } else {
      interstitials.add(interstitial);
    }
  }

  /**
   * LOADING_TIMEOUT and DESTROYED entries do not count, which lets the waterfall move past a
   * timed-out entry while it may still load.
   */
  final boolean hasActive() {
    if (shown) {
      return true;
    }
    for (MediatedInterstitial interstitial : interstitials) {
      MediatedInterstitial.InterstitialState state = interstitial.getState();
      if (state == MediatedInterstitial.InterstitialState.LOADING
          || state == MediatedInterstitial.InterstitialState.LOADED) {
        new StringBuilder("Active interstitial found: ").append(state);
        return true;
      }
    }
    return false;
  }

  final boolean hasTimedOut() {
    for (MediatedInterstitial interstitial : interstitials) {
      if (interstitial.getState() == MediatedInterstitial.InterstitialState.LOADING_TIMEOUT) {
        return true;
      }
    }
    return false;
  }

  final boolean hasCurrent() {
    return current != null;
  }

  final void select() {
    if (shown) {
      new IllegalStateException("Interstitial already shown");
      return;
    }
    MediatedInterstitial selection = null;
    for (MediatedInterstitial interstitial : interstitials) {
      if (selection != null) {
        // We already have a selection, destroy every later adapter
        interstitial.destroy();
      } else if (interstitial.getState() == MediatedInterstitial.InterstitialState.LOADED) {
        selection = interstitial;
      }
    }
    current = selection;
  }

  /**
   * Does not reset shown, so a claimed queue stays claimed after clearing.
   */
  final void clear() {
    for (MediatedInterstitial mediated : interstitials) {
      mediated.destroy();
    }
    interstitials.clear();
    current = null;
  }
}
