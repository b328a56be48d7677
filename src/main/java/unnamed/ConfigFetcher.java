/*
 * Does one blocking POST of an encoded MediationConfigRequest to the configured URL and decodes
 * the response body as a MediationConfig.
 */
package unnamed;

import com.appbrain.f.InvalidMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a mediation config from the config server, whose address is the system property
 * mediation.config.url.
 */
final class ConfigFetcher {
  private static final ConfigFetcher INSTANCE = new ConfigFetcher();

  static ConfigFetcher getInstance() {
    return INSTANCE;
  }

  final MediationMessages.MediationConfig fetch(MediationMessages.MediationConfigRequest request)
      throws IOException, InvalidMessageException {
    // If mediation.config.url is unset, new URL throws MalformedURLException, which is an
    // IOException like an unreachable server or an error status.
    HttpURLConnection connection = (HttpURLConnection) new URL(
        System.getProperty("mediation.config.url")).openConnection();
    try {
      // Setting doOutput makes the request a POST.
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(request.toByteArray());
      }
      try (InputStream in = connection.getInputStream()) {
        // Bytes that cannot be decoded surface as InvalidMessageException.
        return MediationMessages.MediationConfig.parseFrom(in.readAllBytes());
      }
    } finally {
      connection.disconnect();
    }
  }
}
