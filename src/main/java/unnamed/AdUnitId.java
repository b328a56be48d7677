/*
 * Immutable value type for a validated ad unit id, compared and hashed by its string.
 */
package unnamed;

/**
 * The id of one ad unit: letters, digits, '-' and '_'.
 */
public final class AdUnitId {
  private final String id;

  private AdUnitId(String id) {
    this.id = id;
  }

  /**
   * Returns null for a token that is not an id.
   */
  public static AdUnitId parse(String str) {
    // The regex needs at least one character: parse("job") gives an id, while "", "job 1" and null
    // all give null.
    return str != null && str.matches("[\\w-]+") ? new AdUnitId(str) : null;
  }

  public final String getId() {
    return id;
  }

  @Override
  public final boolean equals(Object other) {
    return other instanceof AdUnitId && ((AdUnitId) other).id.equals(id);
  }

  @Override
  public final int hashCode() {
    return id.hashCode();
  }

  @Override
  public final String toString() {
    return id;
  }
}
