package app.util;

/**
 * Immutable wrapper around already-serialized JSON text; only JsonBuilder, in this package, can
 * create one.
 */
public final class JsonObject {

  /**
   * The {@link String} representation of this JSON object
   * (also called JSON object string).
   */
  private final String json;
  /**
   * Creates a {@link JsonObject} that contains the given {@link String}
   * which is the JSON object string.
   *
   * @param json The JSON object string representing the current object.
   */
  private JsonObject(String json) {
    this.json = json;
  }

  @Override
  public final String toString() {
    return json;
  }

  /**
   * Package-level constructor used by {@link JsonBuilder}; the byte argument is ignored.
   */
  JsonObject(String json, byte marker) {
    // The extra byte only separates this package-level constructor from the private one; its value
    // is ignored.
    this(json);
  }

}
