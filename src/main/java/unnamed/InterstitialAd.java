/*
 * Drives one mediated interstitial request. load() fetches a mediation config on the main thread,
 * then loadNextInterstitial walks the waterfall, keeping at most one entry loading or loaded at a
 * time in the shared queue. Each MediatedInterstitial callback reports to AdEventTracker and
 * forwards to the caller's InterstitialCallback, and show() claims the selected interstitial from
 * the queue. No fill, a failed open, a close and the activity being destroyed all end in
 * destroy(), which marks the ad destroyed, destroys queued interstitials and unregisters the
 * lifecycle listener; the flag makes later config results and the delayed no-fill check do
 * nothing.
 */
package unnamed;

import android.app.Activity;
import android.support.annotation.AnyThread;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

public class InterstitialAd {
  static final String interstitialTag = "dd";

  @Nullable
  final Activity activity;
  final AdUnitId adUnit;
  final String requestId;
  final InterstitialCallback listener;

  // These are shared with inner classes
  final MediationWaterfall waterfall = new MediationWaterfall();
  final InterstitialQueue queue = new InterstitialQueue();
  /**
   * Cleared once any entry reports NO_FILL, so every later entry is loaded with firstPick false.
   */
  boolean firstPick = true;
  /**
   * Ensures at most one delayed no-fill check is posted for this request.
   */
  boolean noFillWaitScheduled;
  boolean destroyed;

  private final ActivityLifecycleTracker.LifecycleListener lifecycle;

  private InterstitialAd(
      @Nullable Activity activity, AdUnitId adUnit, String requestId,
      InterstitialCallback listener) {
    this.activity = activity;
    this.adUnit = adUnit;
    this.requestId = requestId;
    this.listener = listener;

    // Destroying the activity destroys this ad; resume and pause are ignored.
    this.lifecycle = ActivityLifecycleTracker.register(activity,
        new ActivityLifecycleTracker.LifecycleListener() {
      @Override
      public void onResume() {

      }

      @Override
      public void onPause() {

      }

      @Override
      public void onDestroy() {
        destroy();
      }
    });
  }

  @AnyThread
  public static InterstitialAd create(@Nullable Activity activity, AdUnitId adUnit,
                                      InterstitialCallback listener) {
    String requestId = AdEventTracker.getInstance().createRequestId(adUnit,
        AdRequestProtos.AdRequest.AdRequestType.INTERSTITIAL);
    return new InterstitialAd(activity, adUnit, requestId, listener);
  }

  /**
   * Loops until the queue holds a LOADING or LOADED interstitial or has been claimed for showing.
   * Entries without an adapter are reported and skipped in the same loop, a started load breaks
   * out, and later failures re-enter through onLoadFailed.
   */
  private void loadNextInterstitial() {
    while (!queue.hasActive()) {
      MediationMessages.WaterfallEntry entry = waterfall.next();
      if (entry == null) {
        // A timed-out entry may still load late, so with the waterfall exhausted, no fill waits
        // medinwati ms (default 10000) and fires only if nothing was selected by then.
        if (queue.hasTimedOut()) {
          if (!noFillWaitScheduled) {
            noFillWaitScheduled = true;
            final long timeout = RemoteSettings.getInstance()
                .getLong("medinwati", 10000);
            UiThreadRunner.postDelayed(new Runnable() {
              @Override
              public final void run() {
                if (!destroyed && !queue.hasCurrent()) {
                  notifyNoFill();
                }
              }
            }, timeout);
          }
        } else {
          notifyNoFill();
        }
        return;
      }
      new StringBuilder("Loading interstitial from waterfall for: ").append(entry);
      final MediationAdapters.InterstitialAdapter adapter =
          MediationAdapters.createInterstitialAdapter(entry);
      if (adapter == null) {
        AdEventTracker.getInstance().reportFailure(
            requestId, entry.getId(), AdErrorType.ADAPTER_NOT_FOUND);
      } else {
        MediatedInterstitial interstitial = new MediatedInterstitial(activity, adapter, entry,
            new MediatedInterstitial.InterstitialListener() {
              @Override
              public final void onLoaded() {
                // select() picks the first LOADED interstitial in queue order and destroys later
                // ones, so an earlier entry that loads after its timeout replaces a later one;
                // onReady fires only when the first selection appears.
                boolean hadCurrent = queue.hasCurrent();
                queue.select();
                AdEventTracker.getInstance().reportLoaded(requestId, entry.getId());
                if (!hadCurrent) {
                  listener.onReady();
                }
              }

              @Override
              public final void onLoadFailed(AdErrorType error) {
                if (error == AdErrorType.NO_FILL) {
                  firstPick = false;
                }
                AdEventTracker.getInstance().reportFailure(requestId, entry.getId(), error);
                loadNextInterstitial();
              }

              @Override
              public final void onOpened() {
                AdEventTracker.getInstance().reportOpened(requestId, entry.getId());
                listener.onOpened();
              }

              // A failed open ends the whole request; no further waterfall entry is tried.
              @Override
              public final void onOpenFailed(AdErrorType error) {
                AdEventTracker.getInstance().reportOpenFailed(requestId, entry.getId(), error);
                destroy();
              }

              @Override
              public final void onOpenTimedOut() {
                AdEventTracker.getInstance().reportOpenTimeout(requestId, entry.getId());
              }

              @Override
              public final void onClosed() {
                AdEventTracker.getInstance().reportClosed(requestId);
                destroy();
                listener.onClosed(clicked);
              }

              // Kept per interstitial and passed to onClosed so the caller learns whether this ad
              // was clicked.
              private boolean clicked;

              @Override
              public final void onClicked() {
                clicked = true;
                AdEventTracker.getInstance().reportClicked(requestId);
                listener.onClicked();
              }
            });
        queue.add(interstitial);
        interstitial.loadInterstitial(firstPick);
        break;
      }
    }
  }

  final void notifyNoFill() {
    AdEventTracker.getInstance().reportNoFill(requestId);
    destroy();
    listener.onResult(InterstitialCallback.InterstitialResult.NO_FILL);
  }

  @AnyThread
  public final void load() {
    MainThreadExecutor.getInstance().post(new Runnable() {
      @Override
      public final void run() {
        new StringBuilder("Interstitial request for: ").append(adUnit);
        MediationConfigCache.getInstance().requestConfig(adUnit,
            AdRequestProtos.AdRequest.AdRequestType.INTERSTITIAL,
            new AdCallback<MediationMessages.MediationConfig>() {
            @Override
            public final void onResult(MediationMessages.MediationConfig config) {
              // The config may arrive after destroy(); the result is then dropped.
              if (destroyed) {
                return;
              }
              if (config == null || config.entryCount() == 0) {
                new StringBuilder("No mediation config response: ").append(adUnit)
                    .append(", ").append(config);
                destroy();
                listener.onResult(InterstitialCallback.InterstitialResult.NO_FILL);
                return;
              }

              AdEventTracker.getInstance().reportLoaded(requestId, config.getId());

              waterfall.setConfig(config);
              loadNextInterstitial();
            }
          });
      }
    });
  }

  @UiThread
  public final boolean show() {
    if (destroyed) {
      return false;
    }
    // Returns null once an interstitial has been claimed, so a second show() returns false;
    // claiming destroys every other queued interstitial.
    MediatedInterstitial current = queue.claimCurrent();
    if (current == null) {
      return false;
    }
    boolean success = current.show();
    if (success) {
      AdEventTracker.getInstance().reportShown(requestId);
    }
    return success;
  }

  @AnyThread
  public final void destroy() {
    // Runs on the UI thread like the queue; the destroyed check makes repeat calls no-ops.
    UiThreadRunner.runOnUiThread(new Runnable() {
      @Override
      public final void run() {
        if (destroyed) {
          return;
        }
        destroyed = true;
        queue.clear();
        ActivityLifecycleTracker.unregister(lifecycle);
      }
    });
  }
}
