/*
 * Wraps one interstitial adapter for one waterfall entry as a state machine. loadInterstitial
 * starts the load and a load timeout, show() opens a loaded ad with a show timeout, and the
 * adapter's callbacks advance the state and forward to InterstitialListener only when the current
 * state allows it. State is null until loading starts and DESTROYED is final, so callbacks after
 * destroy() are logged and ignored.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.appbrain.mediation.AppBrainInterstitialAdapter;

import java.util.EnumSet;
import java.util.Set;

class MediatedInterstitial implements AppBrainInterstitialAdapter.Callback {
  private static final String mediatedInterstitialTag = "dc";

  private final MediationAdapters.InterstitialAdapter adapter;
  private final MediationMessages.WaterfallEntry adEntry;
  private final Context context;
  private final long loadTimeout;
  private final long showTimeout;
  private final InterstitialListener listener;

  private InterstitialState state;

  interface InterstitialListener {
    void onLoaded();

    void onLoadFailed(AdErrorType error);

    void onOpened();

    void onOpenFailed(AdErrorType error);

    void onOpenTimedOut();

    void onClosed();

    void onClicked();
  }

  MediatedInterstitial(Context context, MediationAdapters.InterstitialAdapter adapter,
                       MediationMessages.WaterfallEntry adEntry, InterstitialListener listener) {
    this.context = context;
    this.adapter = adapter;
    this.adEntry = adEntry;
    this.listener = listener;
    // The load timeout medinloti defaults to 5000 ms and the show timeout medinshoti to 3000 ms,
    // both read from remote settings.
    this.loadTimeout = RemoteSettings.getInstance().getLong("medinloti", 5000);
    this.showTimeout = RemoteSettings.getInstance().getLong("medinshoti", 3000);
  }

  /**
   * Asserts the UI thread and returns whether the current state is one of allowed, logging the
   * event either way.
   */
  private boolean checkState(Set<InterstitialState> allowed, String event) {
    UiThreadRunner.assertOnUiThread();
    String msg = "Mediated interstitial from " + adEntry.getName() + " " + event;
    if (allowed.contains(state)) {
      Log.d("AppBrain", msg);
      return true;
    }
    Log.d("AppBrain", msg + ", but ignoring because of unexpected state: " + state);
    return false;
  }

  private void failOpening(AdErrorType error) {
    if (checkState(EnumSet.of(InterstitialState.OPENING), "failed to open: " + error)) {
      destroy();
      listener.onOpenFailed(error);
    }
  }

  final InterstitialState getState() {
    return state;
  }

  /**
   * While opening, an adapter failure is an open failure. While loading or timed out it destroys
   * the adapter and reports a load failure, so a timed-out interstitial can report onLoadFailed
   * twice, first TIMEOUT and then this error.
   */
  @Override
  public final void onAdFailed(AdErrorType error) {
    if (state == InterstitialState.OPENING) {
      failOpening(error);
    } else if (checkState(
        EnumSet.of(InterstitialState.LOADING, InterstitialState.LOADING_TIMEOUT),
        "failed to load: " + error)) {
      destroy();
      listener.onLoadFailed(error);
    }
  }

  /**
   * Runs at most once, since state is set before anything else; a false return from adapter.load
   * fails synchronously through onAdFailed.
   */
  final void loadInterstitial(boolean firstPick) {
    if (state != null) {
      return;
    }
    state = InterstitialState.LOADING;
    Log.d("AppBrain", "Requesting mediated interstitial from " + adEntry.getName());
    String serverParams = MediationAdapters.getServerParams(adEntry, firstPick);
    if (!adapter.load(context, serverParams, this)) {
      onAdFailed(AdErrorType.ERROR);
      return;
    }
    UiThreadRunner.postDelayed(new Runnable() {
      @Override
      public final void run() {
        if (state != InterstitialState.LOADING) {
          return;
        }
        // The adapter is not destroyed on timeout, so a later onAdLoaded still moves it to LOADED.
        state = InterstitialState.LOADING_TIMEOUT;
        Log.d("AppBrain",
            "Timeout loading mediated interstitial from " + adEntry.getName());
        listener.onLoadFailed(AdErrorType.TIMEOUT);
      }
    }, loadTimeout);
  }

  final boolean show() {
    if (state != InterstitialState.LOADED) {
      return false;
    }
    state = InterstitialState.OPENING;
    Log.d("AppBrain", "Showing mediated interstitial from " + adEntry.getName());
    if (!adapter.show()) {
      failOpening(AdErrorType.ERROR);
      return false;
    }
    // The show timeout only notifies the listener and leaves OPENING as is, so a late onAdOpened
    // or onAdClosed is still accepted.
    UiThreadRunner.postDelayed(new Runnable() {
      @Override
      public final void run() {
        if (state != InterstitialState.OPENING) {
          return;
        }
        Log.d("AppBrain",
            "Timeout showing mediated interstitial from " + adEntry.getName());
        listener.onOpenTimedOut();
      }
    }, showTimeout);
    return true;
  }

  @Override
  public final void onAdLoaded() {
    if (checkState(
        EnumSet.of(InterstitialState.LOADING, InterstitialState.LOADING_TIMEOUT), "loaded")) {
      state = InterstitialState.LOADED;
      listener.onLoaded();
    }
  }

  @Override
  public final void onAdOpened() {
    if (checkState(EnumSet.of(InterstitialState.OPENING), "opened")) {
      state = InterstitialState.OPENED;
      listener.onOpened();
    }
  }

  @Override
  public final void onAdClosed() {
    if (checkState(
        EnumSet.of(InterstitialState.OPENING, InterstitialState.OPENED), "closed")) {
      destroy();
      listener.onClosed();
    }
  }

  @Override
  public final void onAdClicked() {
    if (state == InterstitialState.OPENING) {
      // Missing open event
      state = InterstitialState.OPENED;
    }
    // Once this has run, onOpened is never sent for this interstitial, since onAdOpened() requires
    // OPENING.
    if (checkState(EnumSet.of(InterstitialState.OPENED), "clicked")) {
      listener.onClicked();
    }
  }

  /**
   * Idempotent; after this every callback fails its state check.
   */
  final void destroy() {
    if (state == InterstitialState.DESTROYED) {
      return;
    }
    Log.d("AppBrain", "Destroying mediated interstitial from " + adEntry.getName());
    state = InterstitialState.DESTROYED;
    adapter.destroy();
  }

  /**
   * Order: LOADING, then LOADING_TIMEOUT if the timer fires first, then LOADED, OPENING on show(),
   * and OPENED on the open or first click event; DESTROYED can follow any of them.
   */
  enum InterstitialState {
    LOADING,
    LOADING_TIMEOUT,
    LOADED,
    OPENING,
    OPENED,
    DESTROYED,
  }
}
