// Stand-in for the ad server's config endpoint, for the tests and the example only. It answers
// each config request with the waterfall that a plain text file gives for that ad type and unit.
package stubs;

import com.appbrain.f.InvalidMessageException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AdRequestProtos;
import unnamed.MediationMessages;

/**
 * The waterfall file has a line "unit TYPE UNIT_ID VALID_SECONDS" for each ad type and unit,
 * followed by a line "entry ID NAME ADAPTER_CLASS FIRST_PICK_PARAMS LATER_PICK_PARAMS" for each
 * entry in order. It is read again for each request. A unit that it lacks gets no entries.
 */
public final class StubConfigServer {
  /** Every request received, in order. */
  public final List<MediationMessages.MediationConfigRequest> requests =
      new CopyOnWriteArrayList<>();

  private final Path waterfallFile;

  private StubConfigServer(Path waterfallFile) {
    this.waterfallFile = waterfallFile;
  }

  /**
   * Starts on a free loopback port and points the library's config address at it.
   */
  public static StubConfigServer start(Path waterfallFile) throws IOException {
    StubConfigServer stub = new StubConfigServer(waterfallFile);
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      try {
        MediationMessages.MediationConfigRequest request =
            MediationMessages.MediationConfigRequest.parseFrom(
                exchange.getRequestBody().readAllBytes());
        stub.requests.add(request);
        byte[] answer = stub.configFor(request.getAdRequest()).toByteArray();
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(answer);
        }
      } catch (InvalidMessageException e) {
        exchange.sendResponseHeaders(400, -1);
      }
      exchange.close();
    });
    server.start();
    System.setProperty("mediation.config.url",
        "http://localhost:" + server.getAddress().getPort() + "/config");
    return stub;
  }

  /**
   * The config id is computed from the unit's lines, so it changes when they change.
   */
  private MediationMessages.MediationConfig configFor(AdRequestProtos.AdRequest request)
      throws IOException {
    boolean inUnit = false;
    long validSeconds = 0;
    StringBuilder lines = new StringBuilder();
    List<MediationMessages.WaterfallEntry> entries = new ArrayList<>();
    for (String line : Files.readAllLines(waterfallFile)) {
      String[] tokens = line.trim().split("\\s+");
      if (tokens[0].equals("unit")) {
        inUnit = tokens[1].equals(request.getType().name())
            && tokens[2].equals(request.getAdUnitId());
        if (inUnit) {
          validSeconds = Long.parseLong(tokens[3]);
        }
      } else if (inUnit && tokens[0].equals("entry")) {
        entries.add(new MediationMessages.WaterfallEntry(
            tokens[1], tokens[2], tokens[3], tokens[4], tokens[5]));
      }
      if (inUnit) {
        lines.append(line).append('\n');
      }
    }
    return new MediationMessages.MediationConfig(
        Integer.toHexString(lines.toString().hashCode()), validSeconds, entries);
  }
}
