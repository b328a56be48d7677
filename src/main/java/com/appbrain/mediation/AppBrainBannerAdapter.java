/*
 * The contract a banner adapter fulfils: it loads with server params and reports back through
 * Callback, then hands over its view and follows pause, resume and destroy. MediationAdapters
 * creates each implementation by class name, so it needs a no-argument constructor.
 */
package com.appbrain.mediation;

import android.content.Context;
import android.view.View;

import unnamed.AdErrorType;

/**
 * Implemented by each ad network's banner adapter. Callbacks are made on the main thread.
 */
public interface AppBrainBannerAdapter {
  /**
   * Starts loading with the waterfall entry's server params. False means it did not start.
   */
  boolean load(Context context, String serverParams, Callback callback);

  View getView();

  void pause();

  void resume();

  void destroy();

  interface Callback {
    void onAdLoaded();

    /** Failed to load. */
    void onAdFailed(AdErrorType error);

    void onAdClicked();
  }
}
