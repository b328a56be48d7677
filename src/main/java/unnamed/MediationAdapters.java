/*
 * Instantiates the ad-network adapter that a waterfall entry's adapterClass names and wraps it in
 * a BannerAdapter or InterstitialAdapter handle, which forwards every call unchanged. The handles'
 * constructors are private and are only called with a non-null adapter, so a handle always has
 * one. The class also picks an entry's params by pick order and builds the ad request for a unit.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.appbrain.mediation.AppBrainBannerAdapter;
import com.appbrain.mediation.AppBrainInterstitialAdapter;

/**
 * Creates the ad-network adapters that waterfall entries name, and the library's handles on them.
 */
final class MediationAdapters {
  /**
   * Handle on a banner adapter; each of its methods delegates one-to-one.
   */
  static final class BannerAdapter {
    private final AppBrainBannerAdapter adapter;

    private BannerAdapter(AppBrainBannerAdapter adapter) {
      this.adapter = adapter;
    }

    final boolean load(Context context, String serverParams,
                       AppBrainBannerAdapter.Callback callback) {
      return adapter.load(context, serverParams, callback);
    }

    final View getView() {
      return adapter.getView();
    }

    final void pause() {
      adapter.pause();
    }

    final void resume() {
      adapter.resume();
    }

    final void destroy() {
      adapter.destroy();
    }
  }

  static final class InterstitialAdapter {
    private final AppBrainInterstitialAdapter adapter;

    private InterstitialAdapter(AppBrainInterstitialAdapter adapter) {
      this.adapter = adapter;
    }

    final boolean load(Context context, String serverParams,
                       AppBrainInterstitialAdapter.Callback callback) {
      return adapter.load(context, serverParams, callback);
    }

    final boolean show() {
      return adapter.show();
    }

    final void destroy() {
      adapter.destroy();
    }
  }

  /**
   * Returns null when the class that the entry names cannot be created as that type.
   */
  private static <T> T create(MediationMessages.WaterfallEntry entry, Class<T> type) {
    try {
      // The class needs a no-argument constructor callable from here. A missing class, no such
      // constructor, a throwing constructor or a class of the wrong type all give null.
      return type.cast(Class.forName(entry.adapterClass).getDeclaredConstructor().newInstance());
    } catch (ReflectiveOperationException | ClassCastException e) {
      return null;
    }
  }

  static BannerAdapter createBannerAdapter(MediationMessages.WaterfallEntry entry) {
    AppBrainBannerAdapter adapter = create(entry, AppBrainBannerAdapter.class);
    return adapter == null ? null : new BannerAdapter(adapter);
  }

  static InterstitialAdapter createInterstitialAdapter(MediationMessages.WaterfallEntry entry) {
    AppBrainInterstitialAdapter adapter = create(entry, AppBrainInterstitialAdapter.class);
    return adapter == null ? null : new InterstitialAdapter(adapter);
  }

  /**
   * A later pick follows a no fill.
   */
  static String getServerParams(MediationMessages.WaterfallEntry entry, boolean firstPick) {
    // Both params come from the decoded config as they are; an empty string is passed on
    // unchanged.
    return firstPick ? entry.firstPickParams : entry.laterPickParams;
  }

  static AdRequestProtos.AdRequest buildRequest(
      AdUnitId adUnit, AdRequestProtos.AdRequest.AdRequestType adType) {
    // A null unit gives a null request rather than an exception.
    return adUnit == null ? null : new AdRequestProtos.AdRequest(adUnit.getId(), adType);
  }
}
