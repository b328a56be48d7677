/*
 * The contract an interstitial adapter fulfils: it loads with server params, reports load, open,
 * click and close through Callback, and shows on request. MediationAdapters creates
 * implementations by class name, so each needs a no-argument constructor.
 */
package com.appbrain.mediation;

import android.content.Context;

import unnamed.AdErrorType;

/**
 * Implemented by each ad network's interstitial adapter. Callbacks are made on the main thread.
 */
public interface AppBrainInterstitialAdapter {
  /**
   * Starts loading with the waterfall entry's server params. False means it did not start.
   */
  boolean load(Context context, String serverParams, Callback callback);

  /**
   * False means it could not show.
   */
  boolean show();

  void destroy();

  interface Callback {
    /** Failed to load, or to open while opening. */
    void onAdFailed(AdErrorType error);

    void onAdLoaded();

    void onAdOpened();

    void onAdClosed();

    void onAdClicked();
  }
}
