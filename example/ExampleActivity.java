// The one short example: an app's Activity that, for each ad unit id in its "units" extra, shows a
// mediated banner and an interstitial, and prints every callback that it hears.
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import unnamed.AdUnitId;
import unnamed.InterstitialAd;
import unnamed.InterstitialCallback;
import unnamed.MediatedBanner;

public class ExampleActivity extends Activity {
  /**
   * Banner views are appended here, top to bottom, in the order they load.
   */
  private LinearLayout layout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    setContentView(layout);
    // ExampleRun fills this extra by splitting -Dunits on spaces.
    for (String unit : getIntent().getStringArrayExtra("units")) {
      // Constructing a UnitAds starts that unit's banner and interstitial loads.
      new UnitAds(AdUnitId.parse(unit));
    }
  }

  /**
   * Listens to both ads of one unit. Every line it prints starts with the unit id, so the output
   * of several units stays apart.
   */
  private final class UnitAds implements MediatedBanner.BannerListener, InterstitialCallback {
    private final AdUnitId unit;
    private final InterstitialAd interstitial;

    UnitAds(AdUnitId unit) {
      this.unit = unit;
      MediatedBanner.create(ExampleActivity.this, unit, this);
      // The interstitial is kept so that onReady can show it; the banner needs no field, since its
      // view arrives through onBannerLoaded.
      interstitial = InterstitialAd.create(ExampleActivity.this, unit, this);
      interstitial.load();
    }

    private void print(String event) {
      System.out.println(unit + ": " + event);
    }

    @Override
    public void onBannerLoaded(View banner) {
      // A null view is treated as no fill and prints the same text as onNoFill.
      print(banner == null ? "banner no fill" : "banner shown");
      if (banner != null) {
        layout.addView(banner);
      }
    }

    @Override
    public void onNoFill() {
      print("banner no fill");
    }

    @Override
    public void onBannerExpired() {
      print("banner expired");
    }

    @Override
    public void onBannerClicked() {
      print("banner clicked");
    }

    @Override
    public void onReady() {
      print("interstitial ready");
      // Shows the interstitial as soon as it is ready, with no user action.
      interstitial.show();
    }

    @Override
    public void onOpened() {
      print("interstitial opened");
    }

    @Override
    public void onClicked() {
      print("interstitial clicked");
    }

    @Override
    public void onClosed(boolean clicked) {
      print("interstitial closed, clicked: " + clicked);
    }

    @Override
    public void onResult(InterstitialResult result) {
      print("interstitial " + result);
    }
  }
}
