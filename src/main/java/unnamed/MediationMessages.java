/*
 * Defines the config-server messages and a binary encoding for them built on DataOutputStream and
 * DataInputStream. Every toByteArray goes through encode and every parseFrom through decode, so
 * the write order and the read order must match field for field. Strings are length-prefixed
 * modified UTF-8, longs take eight bytes and counts four. ConfigFetcher sends a
 * MediationConfigRequest and reads back a MediationConfig, whose rows are WaterfallEntry objects.
 */
package unnamed;

import com.appbrain.f.InvalidMessageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages exchanged with the config server, each with its own byte encoding.
 */
public final class MediationMessages {
  public enum AdapterErrorCode {
    ADAPTER_NOT_FOUND,
    NO_FILL,
    ERROR,
    TIMEOUT,
  }

  private interface Writer {
    void write(DataOutputStream out) throws IOException;
  }

  private interface Reader<T> {
    T read(DataInputStream in) throws IOException;
  }

  /**
   * Writing goes only to memory, so an IOException here comes from the writer itself, such as
   * writeUTF on a string over 65535 encoded bytes, and is rethrown unchecked.
   */
  private static byte[] encode(Writer writer) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      writer.write(new DataOutputStream(bytes));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  /**
   * Truncated input ends in EOFException, and an unknown request type name makes valueOf throw
   * IllegalArgumentException; both become InvalidMessageException. Bytes left after the last field
   * are ignored.
   */
  private static <T> T decode(byte[] bytes, Reader<T> reader) throws InvalidMessageException {
    try {
      return reader.read(new DataInputStream(new ByteArrayInputStream(bytes)));
    } catch (IOException | IllegalArgumentException e) {
      throw new InvalidMessageException("Invalid message: " + e);
    }
  }

  /**
   * One ad network in the waterfall: the adapter class to load and its params for a first pick
   * and for a later pick.
   */
  public static final class WaterfallEntry {
    private final String id;
    private final String name;
    final String adapterClass;
    final String firstPickParams;
    final String laterPickParams;

    public WaterfallEntry(String id, String name, String adapterClass, String firstPickParams,
                          String laterPickParams) {
      this.id = id;
      this.name = name;
      this.adapterClass = adapterClass;
      this.firstPickParams = firstPickParams;
      this.laterPickParams = laterPickParams;
    }

    final String getId() {
      return id;
    }

    final String getName() {
      return name;
    }
  }

  /**
   * A decoded config: its id, how many seconds it stays valid, and its entries in the order
   * MediationWaterfall hands them out.
   */
  public static final class MediationConfig {
    private final String id;
    private final long validSeconds;
    private final List<WaterfallEntry> entries;

    public MediationConfig(String id, long validSeconds, List<WaterfallEntry> entries) {
      this.id = id;
      this.validSeconds = validSeconds;
      this.entries = entries;
    }

    final int entryCount() {
      return entries.size();
    }

    final WaterfallEntry getEntry(int i) {
      return entries.get(i);
    }

    /**
     * The adapter class that the entry loads.
     */
    final String getEntryValue(int i) {
      return entries.get(i).adapterClass;
    }

    final long getValidSeconds() {
      return validSeconds;
    }

    final String getId() {
      return id;
    }

    public final byte[] toByteArray() {
      // The layout is id, validSeconds and entry count, then for each entry its id, name,
      // adapterClass, firstPickParams and laterPickParams. A config with id "c" and no entries
      // encodes to 2+1+8+4 = 15 bytes.
      return encode(out -> {
        out.writeUTF(id);
        out.writeLong(validSeconds);
        out.writeInt(entries.size());
        for (WaterfallEntry entry : entries) {
          out.writeUTF(entry.id);
          out.writeUTF(entry.name);
          out.writeUTF(entry.adapterClass);
          out.writeUTF(entry.firstPickParams);
          out.writeUTF(entry.laterPickParams);
        }
      });
    }

    static MediationConfig parseFrom(byte[] bytes) throws InvalidMessageException {
      return decode(bytes, in -> {
        String id = in.readUTF();
        long validSeconds = in.readLong();
        List<WaterfallEntry> entries = new ArrayList<>();
        // The count is read once. A zero or negative count yields no entries, and a count larger
        // than the entries present runs into the end of input.
        for (int i = in.readInt(); i > 0; i--) {
          entries.add(new WaterfallEntry(
              in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
        }
        return new MediationConfig(id, validSeconds, entries);
      });
    }
  }

  /**
   * What the fetch sends: the ad request and, when a stale config is cached, that config's id.
   */
  public static final class MediationConfigRequest {
    private final AdRequestProtos.AdRequest adRequest;
    private final String configId;

    private MediationConfigRequest(AdRequestProtos.AdRequest adRequest, String configId) {
      this.adRequest = adRequest;
      this.configId = configId;
    }

    static Builder newBuilder() {
      return new Builder();
    }

    public final AdRequestProtos.AdRequest getAdRequest() {
      return adRequest;
    }

    /**
     * Empty when no stale config was cached.
     */
    public final String getConfigId() {
      return configId;
    }

    final byte[] toByteArray() {
      // Example: unit job, BANNER and an empty config id take 2+3, 2+6 and 2+0 bytes, 15 in all. A
      // null adRequest or configId throws NullPointerException here.
      return encode(out -> {
        out.writeUTF(adRequest.adUnitId);
        out.writeUTF(adRequest.type.name());
        out.writeUTF(configId);
      });
    }

    public static MediationConfigRequest parseFrom(byte[] bytes) throws InvalidMessageException {
      // Java evaluates the arguments left to right, so the three reads consume the fields in the
      // order toByteArray wrote them.
      return decode(bytes, in -> new MediationConfigRequest(new AdRequestProtos.AdRequest(
          in.readUTF(), AdRequestProtos.AdRequest.AdRequestType.valueOf(in.readUTF())),
          in.readUTF()));
    }

    static final class Builder {
      private AdRequestProtos.AdRequest adRequest;
      /**
       * The default is empty so that a request without a stale config still encodes, since
       * writeUTF cannot take null.
       */
      private String configId = "";

      final Builder setAdRequest(AdRequestProtos.AdRequest adRequest) {
        this.adRequest = adRequest;
        return this;
      }

      final Builder setConfigId(String configId) {
        this.configId = configId;
        return this;
      }

      final MediationConfigRequest build() {
        return new MediationConfigRequest(adRequest, configId);
      }
    }
  }
}
