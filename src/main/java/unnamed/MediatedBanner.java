/*
 * Runs a mediated banner for one ad unit. create() requests the mediation config at once, and when
 * it arrives loadNextBanner tries waterfall entries one at a time, each tracked as a BannerRequest
 * whose state gates its adapter callbacks. A timed-out request stops blocking the next entry but
 * may still win if it loads later. The first to load is shown, other pending requests are
 * cancelled, and onBannerExpired is posted after the refresh interval. When the waterfall runs
 * out, no fill is reported, after a wait if timed-out requests remain; destroy() sets the flag
 * that silences the config result, the refresh and the no-fill wait.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.appbrain.mediation.AppBrainBannerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MediatedBanner {
  static final String bannerTag = "db";

  private final Context context;
  final AdUnitId adUnit;
  final String requestId;
  final BannerListener listener;

  /**
   * Both are read from remote settings at construction: the load timeout medbaloti defaults to
   * 5000 ms and the refresh interval medbarefti to 60000 ms.
   */
  private final long loadTimeout;
  final long refreshInterval;
  final MediationWaterfall waterfall = new MediationWaterfall();
  private final List<BannerRequest> requests = new ArrayList<>();
  boolean firstPick = true;
  private boolean noFillWaitScheduled;
  boolean destroyed;
  /**
   * Adapter of the banner handed to the listener; once set, loadNextBanner loads nothing more.
   */
  MediationAdapters.BannerAdapter loadedBanner;

  public interface BannerListener {
    void onBannerLoaded(View banner);

    void onNoFill();

    void onBannerExpired();

    void onBannerClicked();
  }

  /**
   * Posted after each successful load; asks the listener to replace the expired banner unless
   * destroyed.
   */
  final Runnable refreshTask = new Runnable() {
    @Override
    public final void run() {
      if (!destroyed) {
        listener.onBannerExpired();
      }
    }
  };

  public static MediatedBanner create(
      Context context, AdUnitId adUnit, BannerListener listener) {
    final String requestId = AdEventTracker.getInstance().createRequestId(adUnit,
        AdRequestProtos.AdRequest.AdRequestType.BANNER);
    final MediatedBanner banner = new MediatedBanner(context, adUnit, requestId, listener);
    MediationConfigCache.getInstance().requestConfig(banner.adUnit,
        AdRequestProtos.AdRequest.AdRequestType.BANNER,
        new AdCallback<MediationMessages.MediationConfig>() {
          @Override
          public final void onResult(MediationMessages.MediationConfig config) {
            if (banner.destroyed) {
              return;
            }
            if (config == null || config.entryCount() == 0) {
              new StringBuilder("No mediation config response: ").append(banner.adUnit)
                  .append(", ").append(config);
              // Here the listener gets onNoFill, while an exhausted waterfall goes through
              // notifyNoFill, which calls onBannerLoaded with null.
              banner.listener.onNoFill();
              return;
            }

            AdEventTracker.getInstance().reportLoaded(banner.requestId, config.getId());

            banner.waterfall.setConfig(config);
            banner.loadNextBanner();
          }
        });
    return banner;
  }

  private MediatedBanner(
      Context context, AdUnitId adUnit, String requestId, BannerListener listener) {
    this.context = context;
    this.adUnit = adUnit;
    this.requestId = requestId;
    this.listener = listener;
    this.loadTimeout = RemoteSettings.getInstance().getLong("medbaloti", 5000);
    this.refreshInterval = RemoteSettings.getInstance().getLong("medbarefti", 60000);
  }

  /**
   * Reports the failure and moves straight on; because loadNextBanner also calls this for missing
   * adapters, entries without one are skipped by recursion until one starts loading or the
   * waterfall ends.
   */
  final void reportFailure(MediationMessages.WaterfallEntry entry, AdErrorType error) {
    Log.d("AppBrain", "Failed to load mediated banner from " + entry.getName() + ": " + error);
    AdEventTracker.getInstance().reportFailure(requestId, entry.getId(), error);
    loadNextBanner();
  }

  final void loadNextBanner() {
    if (loadedBanner != null) {
      new StringBuilder("Loaded banner found, not loading new one: ").append(loadedBanner);
      return;
    }
    // Only a LOADING request blocks; TIMED_OUT ones are left running while the next entry starts.
    for (BannerRequest req : requests) {
      if (req.state == BannerState.LOADING) {
        new StringBuilder("Loading banner found, not loading new one: ").append(req.adapter);
        return;
      }
    }
    final MediationMessages.WaterfallEntry entry = waterfall.next();
    if (entry != null) {
      Log.d("AppBrain", "Loading mediated banner from " + entry.getName());
      MediationAdapters.BannerAdapter adapter = MediationAdapters.createBannerAdapter(entry);
      if (adapter == null) {
        reportFailure(entry, AdErrorType.ADAPTER_NOT_FOUND);
        return;
      }
      String serverParams = MediationAdapters.getServerParams(entry, firstPick);
      new StringBuilder("Loading banner, first pick: ").append(firstPick)
          .append(", server params: ").append(serverParams);
      final BannerRequest request = new BannerRequest(adapter);
      requests.add(request);
      AppBrainBannerAdapter.Callback callback =
          new AppBrainBannerAdapter.Callback() {
            @Override
            public final void onAdLoaded() {
              UiThreadRunner.assertOnUiThread();
              // Late callbacks from a request already cancelled, destroyed or shown are ignored; a
              // timed-out request may still succeed.
              if (request.state != BannerState.LOADING && request.state != BannerState.TIMED_OUT) {
                return;
              }
              Log.d("AppBrain",
                  "Successfully loaded mediated banner from " + entry.getName());
              request.state = BannerState.SHOWN;
              // The winner is marked SHOWN first, so cancelPending destroys only the other pending
              // requests; it then drops every request, the shown one included, from the list.
              cancelPending();
              AdEventTracker tracker = AdEventTracker.getInstance();
              tracker.reportLoaded(requestId, entry.getId());
              tracker.reportShown(requestId);
              tracker.reportOpened(requestId, entry.getId());
              loadedBanner = request.adapter;
              listener.onBannerLoaded(loadedBanner.getView());
              new StringBuilder("Scheduling refresh in ").append(refreshInterval / 1000.0)
                  .append(" secs.");
              UiThreadRunner.postDelayed(refreshTask, refreshInterval);
            }

            @Override
            public final void onAdFailed(AdErrorType error) {
              UiThreadRunner.assertOnUiThread();
              if (request.state != BannerState.LOADING && request.state != BannerState.TIMED_OUT) {
                return;
              }
              request.adapter.destroy();
              request.state = BannerState.DESTROYED;
              // After a NO_FILL every later entry gets server params built with firstPick false.
              if (error == AdErrorType.NO_FILL) {
                firstPick = false;
              }
              reportFailure(entry, error);
            }

            @Override
            public final void onAdClicked() {
              UiThreadRunner.assertOnUiThread();
              if (request.state != BannerState.SHOWN) {
                return;
              }
              Log.d("AppBrain", "Mediated banner from " + entry.getName() + " clicked");
              AdEventTracker.getInstance().reportClicked(requestId);
              listener.onBannerClicked();
            }
          };
      // A synchronous load failure counts as ERROR and the waterfall advances at once, with no
      // timeout posted.
      if (!adapter.load(context, serverParams, callback)) {
        request.adapter.destroy();
        request.state = BannerState.DESTROYED;
        reportFailure(entry, AdErrorType.ERROR);
        return;
      }
      // Example: with the default 5000 ms, a request still LOADING after 5 s becomes TIMED_OUT and
      // the next entry starts, while its own callbacks stay live.
      UiThreadRunner.postDelayed(new Runnable() {
        @Override
        public final void run() {
          if (request.state != BannerState.LOADING) {
            return;
          }
          request.state = BannerState.TIMED_OUT;
          reportFailure(entry, AdErrorType.TIMEOUT);
        }
      }, loadTimeout);
    } else {
      // With no entries left but timed-out requests pending, the wait below lets them still
      // finish. No fill is reported only if none did, and only when the wait ends.
      // noFillWaitScheduled limits this to one wait per banner.
      if (hasTimedOutBanner()) {
        if (!noFillWaitScheduled) {
          noFillWaitScheduled = true;
          // Timed-out requests may still finish loading, so wait before reporting no fill.
          long timeout = RemoteSettings.getInstance().getLong("medbawati", 5000);
          UiThreadRunner.postDelayed(new Runnable() {
            @Override
            public final void run() {
              if (!destroyed && loadedBanner == null) {
                notifyNoFill();
              }
            }
          }, timeout);
        }
      } else if (!noFillWaitScheduled) {
        notifyNoFill();
      }
    }
  }

  private boolean hasTimedOutBanner() {
    for (BannerRequest req : requests) {
      if (req.state == BannerState.TIMED_OUT) {
        return true;
      }
    }
    return false;
  }

  /**
   * Signals no fill through onBannerLoaded with a null view; the banner itself is not destroyed
   * here.
   */
  final void notifyNoFill() {
    AdEventTracker.getInstance().reportNoFill(requestId);
    listener.onBannerLoaded(null);
  }

  /**
   * Destroys each LOADING or TIMED_OUT adapter and empties the list; the loaded banner's adapter
   * survives in loadedBanner.
   */
  final void cancelPending() {
    for (BannerRequest req : requests) {
      if (req.state == BannerState.LOADING || req.state == BannerState.TIMED_OUT) {
        new StringBuilder("Cancelling loading banner: ").append(req.adapter);
        req.adapter.destroy();
        req.state = BannerState.DESTROYED;
      }
    }
    requests.clear();
  }

  public final boolean isLoaded() {
    return loadedBanner != null;
  }

  public final void pause() {
    if (loadedBanner != null) {
      new StringBuilder("Pausing banner: ").append(loadedBanner);
      loadedBanner.pause();
    }
  }

  public final void resume() {
    if (loadedBanner != null) {
      new StringBuilder("Resuming banner: ").append(loadedBanner);
      loadedBanner.resume();
    }
  }

  /**
   * reportClosed is sent only when a banner was loaded; the destroyed flag also stops the refresh
   * task and the no-fill wait, and pending load timeouts see DESTROYED and stop.
   */
  public final void destroy() {
    if (loadedBanner != null) {
      new StringBuilder("Destroying banner: ").append(loadedBanner);
      loadedBanner.destroy();
      AdEventTracker.getInstance().reportClosed(requestId);
    }
    cancelPending();
    destroyed = true;
  }

  /**
   * One adapter load attempt; its state starts at LOADING and moves to TIMED_OUT, SHOWN or
   * DESTROYED through the callbacks, the timeout and cancelPending.
   */
  static final class BannerRequest {
    BannerState state = BannerState.LOADING;
    final MediationAdapters.BannerAdapter adapter;

    private BannerRequest(MediationAdapters.BannerAdapter adapter) {
      this.adapter = adapter;
    }
  }

  enum BannerState {
    LOADING,
    TIMED_OUT,
    SHOWN,
    DESTROYED,
  }
}
