// Stand-in for an ad network's banner adapter, for the tests and the example only. It answers as
// its server params say, on the main thread.
package stubs;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.appbrain.mediation.AppBrainBannerAdapter;

import java.util.function.Consumer;

import unnamed.AdErrorType;

public final class StubBannerNetwork implements AppBrainBannerAdapter {
  private TextView view;

  /**
   * Params are "fill", "nofill", "error" or "refuse" (load returns false), the first three with
   * an optional "@DELAY_MS" before the answer comes.
   */
  static boolean answer(String params, Runnable fill, Consumer<AdErrorType> fail) {
    String[] parts = params.split("@");
    if (parts[0].equals("refuse")) {
      return false;
    }
    Runnable answer = parts[0].equals("fill") ? fill : () -> fail.accept(
        parts[0].equals("nofill") ? AdErrorType.NO_FILL : AdErrorType.ERROR);
    new Handler(Looper.getMainLooper())
        .postDelayed(answer, parts.length > 1 ? Long.parseLong(parts[1]) : 0);
    return true;
  }

  /**
   * A plain view with a word on it, on a solid colour.
   */
  static TextView adView(Context context, View.OnClickListener onClick) {
    TextView view = new TextView(context);
    view.setText("Ad");
    view.setTextColor(Color.WHITE);
    view.setBackgroundColor(Color.rgb(0, 90, 160));
    view.setGravity(Gravity.CENTER);
    view.setOnClickListener(onClick);
    return view;
  }

  @Override
  public boolean load(Context context, String serverParams, Callback callback) {
    view = adView(context, v -> callback.onAdClicked());
    return answer(serverParams, callback::onAdLoaded, callback::onAdFailed);
  }

  @Override
  public View getView() {
    return view;
  }

  @Override
  public void pause() {
  }

  @Override
  public void resume() {
  }

  @Override
  public void destroy() {
    view.setOnClickListener(null);
  }
}
