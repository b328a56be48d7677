// Stand-in for an ad network's interstitial adapter, for the tests and the example only. It
// answers as its server params say (see StubBannerNetwork), and shows a plain Dialog.
package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.appbrain.mediation.AppBrainInterstitialAdapter;

public final class StubInterstitialNetwork implements AppBrainInterstitialAdapter {
  private Context context;
  private Callback callback;
  private Dialog dialog;

  @Override
  public boolean load(Context context, String serverParams, Callback callback) {
    this.context = context;
    this.callback = callback;
    return StubBannerNetwork.answer(serverParams, callback::onAdLoaded, callback::onAdFailed);
  }

  /**
   * With no Activity to show on, it cannot show.
   */
  @Override
  public boolean show() {
    if (!(context instanceof Activity)) {
      return false;
    }
    dialog = new Dialog(context);
    dialog.setContentView(StubBannerNetwork.adView(context, v -> callback.onAdClicked()));
    dialog.setOnShowListener(d -> callback.onAdOpened());
    dialog.setOnDismissListener(d -> callback.onAdClosed());
    dialog.show();
    return true;
  }

  @Override
  public void destroy() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
