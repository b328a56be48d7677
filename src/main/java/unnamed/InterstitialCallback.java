/*
 * onResult reports a result such as NO_FILL, and onClosed tells whether the ad was clicked.
 */
package unnamed;

/**
 * What an app hears of its InterstitialAd, on the main thread.
 */
public interface InterstitialCallback {
  enum InterstitialResult {
    NO_FILL,
  }

  void onReady();

  void onOpened();

  void onClicked();

  void onClosed(boolean clicked);

  void onResult(InterstitialResult result);
}
