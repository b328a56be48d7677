// Runs the example under Robolectric, Android's host here, with the stand-in config server
// reading the waterfall file that -Dwaterfall names, for the ad units that -Dunits names.
package example;

import android.content.Intent;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
  @Test
  public void run() throws Exception {
    StubConfigServer.start(Paths.get(System.getProperty("waterfall")));
    // Splitting on one space turns "a  b" into a, an empty token and b, and the empty token parses
    // to null.
    Intent intent = new Intent().putExtra("units", System.getProperty("units").split(" "));
    // setup drives the activity through create, start and resume, so onCreate starts every load
    // here.
    Robolectric.buildActivity(ExampleActivity.class, intent).setup();
    // Configs are fetched off the main thread while the main looper's clock moves on: 10 s in all.
    for (int i = 0; i < 100; i++) {
      // The real sleep gives background fetches wall time to finish before each idle runs the work
      // due within the next 100 ms.
      Thread.sleep(20);
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
  }
}
