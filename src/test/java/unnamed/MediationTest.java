/*
 * Drives banners, interstitials and the config cache through their entry points on Robolectric's
 * paused main looper. Every listener callback is recorded as a string in events and every
 * delivered config in configs, and the tests assert on those lists, on the server's request list
 * and on tracker log lines. One server serves the whole class, so its request list grows across
 * tests, and each test compares against the count it reads at its start. Time moves only through
 * advance.
 */
package unnamed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StubConfigServer;

/**
 * The library as an app calls it, with the stand-in config server reading
 * src/test/resources/waterfall.txt and the stand-in ad networks that it names.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationTest implements MediatedBanner.BannerListener, InterstitialCallback {
  private static final AdRequestProtos.AdRequest.AdRequestType BANNER =
      AdRequestProtos.AdRequest.AdRequestType.BANNER;
  private static StubConfigServer server;

  private final List<String> events = new ArrayList<>();
  private final List<MediationMessages.MediationConfig> configs = new ArrayList<>();
  private View bannerView;

  @BeforeClass
  public static void startServer() throws IOException {
    server = StubConfigServer.start(Paths.get("src/test/resources/waterfall.txt"));
  }

  @Before
  public void newCache() throws ReflectiveOperationException {
    // Config fetches run at once, and idling the main looper delivers them.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Nulling the static field drops the cached instance, while prefs written earlier in the same
    // test remain; this is how restoring a config from prefs is checked.
    Field instance = MediationConfigCache.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  private static void advance(long millis) {
    ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
  }

  private static void setting(String key, String value) {
    // commit writes synchronously, so the next line can read the value; mode 0 is MODE_PRIVATE,
    // matching RemoteSettings.
    RuntimeEnvironment.getApplication().getSharedPreferences(RemoteSettings.settingsFile, 0)
        .edit().putString(key, value).commit();
  }

  private MediatedBanner banner(String unit) {
    return MediatedBanner.create(RuntimeEnvironment.getApplication(), AdUnitId.parse(unit), this);
  }

  /**
   * activity may be null, which the tests use to check that showing then fails while loading still
   * works.
   */
  private InterstitialAd interstitial(Activity activity, String unit) {
    InterstitialAd ad = InterstitialAd.create(activity, AdUnitId.parse(unit), this);
    ad.load();
    return ad;
  }

  private void requestConfig(String unit, AdRequestProtos.AdRequest.AdRequestType type) {
    MediationConfigCache.getInstance().requestConfig(AdUnitId.parse(unit), type, configs::add);
    // Delivers the result that was posted back to the main looper; the fetch itself has already
    // run at once.
    advance(0);
  }

  private static void assertLogged(String... parts) {
    StringBuilder log = new StringBuilder();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdEventTracker.trackerTag)) {
      log.append(item.msg).append('\n');
    }
    for (String part : parts) {
      // find is used, not matches, so a part may match any stretch of the joined log.
      assertTrue(part + " in " + log, Pattern.compile(part).matcher(log).find());
    }
  }

  @Override
  public void onBannerLoaded(View banner) {
    bannerView = banner;
    // A null view is the used-up-waterfall case, kept apart from onNoFill's "banner no config", as
    // the empty-config test expects.
    events.add(banner == null ? "banner no fill" : "banner loaded");
  }

  @Override
  public void onNoFill() {
    events.add("banner no config");
  }

  @Override
  public void onBannerExpired() {
    events.add("banner expired");
  }

  @Override
  public void onBannerClicked() {
    events.add("banner clicked");
  }

  @Override
  public void onReady() {
    events.add("ready");
  }

  @Override
  public void onOpened() {
    events.add("opened");
  }

  @Override
  public void onClicked() {
    events.add("clicked");
  }

  @Override
  public void onClosed(boolean clicked) {
    events.add("closed " + clicked);
  }

  @Override
  public void onResult(InterstitialResult result) {
    events.add(result.name());
  }

  @Test
  public void bannerLoadsIsClickedExpiresAndEndsOnDestroy() {
    // With medbarefti at 1000, the test expects the expiry within the 1000 ms advance that
    // follows.
    setting("medbarefti", "1000");
    MediatedBanner banner = banner("job");
    advance(0);
    bannerView.performClick();
    advance(1000);
    banner.destroy();
    // Destroyed while its network is still loading, a banner never loads.
    banner("job").destroy();
    advance(1000);
    // Exactly these three events: the first banner reports nothing after destroy, and the second
    // banner reports nothing at all.
    assertEquals(asList("banner loaded", "banner clicked", "banner expired"), events);
  }

  @Test
  public void interstitialIsReadyOpensIsClickedClosesAndShowsOnce() {
    InterstitialAd ad = interstitial(Robolectric.buildActivity(Activity.class).setup().get(), "job");
    advance(0);
    assertTrue(ad.show());
    advance(0);
    // The ad appears as a dialog. Clicking its content child reports the click, and dismissing the
    // dialog closes it.
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
    dialog.dismiss();
    advance(0);
    // After one close, the same ad refuses to show again.
    assertFalse(ad.show());
    assertEquals(asList("ready", "opened", "clicked", "closed true"), events);
  }

  @Test
  public void configIsFetchedThenKeptAndRestoredFromPrefs() throws ReflectiveOperationException {
    int fetches = server.requests.size();
    // The first request fetches, and the second is answered from memory with the very same object.
    requestConfig("job", BANNER);
    requestConfig("job", BANNER);
    // Its validity of two days is capped to one, and it still goes into the prefs.
    newCache();
    requestConfig("job", BANNER);
    assertEquals(fetches + 1, server.requests.size());
    assertEquals(1, configs.get(0).entryCount());
    // Restored from prefs, the config is a new object with the same id, and no second fetch
    // happens.
    assertSame(configs.get(0), configs.get(1));
    assertEquals(configs.get(0).getId(), configs.get(2).getId());
  }

  @Test
  public void listedAdUnitsFollowTheSetting() {
    // Two spaces between a and b still list b.
    setting("medadids", "a  b");
    assertTrue(AdIdSet.getInstance().isListed(AdUnitId.parse("b")));
    assertFalse(AdIdSet.getInstance().isListed(AdUnitId.parse("c")));
    assertFalse(AdIdSet.getInstance().isListed(null));
    setting("medadids", "c");
    assertFalse(AdIdSet.getInstance().isListed(AdUnitId.parse("b")));
    assertTrue(AdIdSet.getInstance().isListed(AdUnitId.parse("c")));
  }

  @Test
  public void waterfallMovesOnPastMissingRefusingFailingAndEmptyNetworks() {
    // No activity is passed to the interstitial, yet it still reaches ready.
    banner("fallback");
    advance(0);
    interstitial(null, "fallback");
    advance(0);
    // The last entry fills only with the params for a pick after a no fill.
    assertEquals(asList("banner loaded", "ready"), events);
    for (String type : new String[] {"b", "i"}) {
      // Entry ids are the type letter, f and the position: bf1 to bf4 for the banner and if1 to
      // if4 for the interstitial, each logged with its error.
      assertLogged("id=" + type + "f1 error=ADAPTER_NOT_FOUND", "id=" + type + "f2 error=ERROR",
          "id=" + type + "f3 error=ERROR", "id=" + type + "f4 error=NO_FILL");
    }
  }

  @Test
  public void timedOutLoadLetsTheNextOneLoadAndTheFirstInWaterfallOrderWins() {
    banner("slow");
    InterstitialAd ad = interstitial(Robolectric.buildActivity(Activity.class).setup().get(), "slow");
    advance(5000);
    // The banner's next entry had no fill, and the interstitial's next entry is ready.
    assertEquals(asList("ready"), events);
    advance(2000);
    // The banner loads only by 7000 ms, after the interstitial.
    assertEquals(asList("ready", "banner loaded"), events);
    assertTrue(ad.show());
    advance(0);
    // The opened line names is1, the timed-out first entry, and the trailing \n keeps is1 from
    // matching a longer id.
    assertLogged("id=bs1 error=TIMEOUT", "id=is1 error=TIMEOUT",
        "opened request=INTERSTITIAL/slow/\\S+ id=is1\n");
  }

  @Test
  public void noFillForAnEmptyConfigAndAUsedUpWaterfallAfterTheWait() {
    banner("missing");
    interstitial(null, "missing");
    banner("slower");
    interstitial(null, "slower");
    // Its timed-out load fails at 7000 ms, during the wait, and no fill still comes once.
    banner("late");
    advance(9999);
    // Before 10000 ms, only the empty config's answers have come.
    assertEquals(asList("banner no config", "NO_FILL"), events);
    advance(1);
    // At exactly 10000 ms, both the slower and the late banners report no fill.
    assertEquals(asList("banner no config", "NO_FILL", "banner no fill", "banner no fill"), events);
    advance(5000);
    // The slower interstitial's NO_FILL comes still later, within the next 5000 ms.
    assertEquals(asList("banner no config", "NO_FILL", "banner no fill", "banner no fill",
        "NO_FILL"), events);
  }

  @Test
  public void failedOpenOrDestroyedActivityEndsTheInterstitial() {
    InterstitialAd withoutActivity = interstitial(null, "job");
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    InterstitialAd ad = interstitial(controller.get(), "job");
    advance(0);
    assertFalse(withoutActivity.show());
    assertLogged("open failed request=INTERSTITIAL/job/");
    // Once its activity is destroyed, the loaded ad no longer shows; neither ad ever reports
    // opened or closed.
    controller.destroy();
    assertFalse(ad.show());
    assertEquals(asList("ready", "ready"), events);
  }

  @Test
  public void debugModeCapsValidityAndARefetchSendsTheStaleIdOrAnswersNullOnFailure()
      throws ReflectiveOperationException {
    requestConfig("job", BANNER);
    // Cached for a day, which is stale once debug mode caps validity at 30 s.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |=
        ApplicationInfo.FLAG_DEBUGGABLE;
    int fetches = server.requests.size();
    requestConfig("job", BANNER);
    // The refetch sends the stale config's id as configId.
    assertEquals(configs.get(0).getId(), server.requests.get(fetches).getConfigId());
    newCache();
    requestConfig("job", BANNER);
    // The refetched config went into the prefs, so the fresh cache restores it without fetching.
    assertEquals(fetches + 1, server.requests.size());
    String url = System.getProperty("mediation.config.url");
    // Port 1 refuses the connection, so this fetch fails and the callback gets null. The property
    // is restored afterwards so that later tests reach the server.
    System.setProperty("mediation.config.url", "http://localhost:1/config");
    requestConfig("slow", BANNER);
    System.setProperty("mediation.config.url", url);
    assertEquals(4, configs.size());
    assertNull(configs.get(3));
  }
}
