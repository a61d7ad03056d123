package app.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class JsonBuilder {

  /**
   * The JSON object, this builder builds for. Will be null after {@link #build()}
   * has been called to prevent that the same {@link JsonObject} gets built more
   * than once by accident.
   */
  private StringBuilder builder = new StringBuilder();

  /**
   * Indicates whether at least one entry has been appended.
   * If more than one entry is added, we need to add a comma
   * before the next entry.
   */
  private boolean hasEntries = false;

  public JsonBuilder() {
    builder.append("{");
  }

  /**
   * Appends a string value to this JSON object with the given key.
   *
   * @param key The key of the string value.
   * @param value The actual string value.
   * @return The JSON object the string value has been added to.
   */
  public final JsonBuilder addString(String key, String value) {
    if (value == null) {
      throw new IllegalArgumentException("JSON value must not be null");
    }
    appendField(key, "\"" + escape(value) + "\"");
    return this;
  }

  /**
   * Appends a number value to this JSON object with the given key.
   *
   * @param key The key of the number value.
   * @param value The actual integer value.
   * @return The JSON object the number value has been added to.
   */
  public final JsonBuilder addInt(String key, int value) {
    appendField(key, String.valueOf(value));
    return this;
  }

  /**
   * Appends a {@link JsonObject} to this JSON object with the given key.
   *
   * @param key The key of the JSON object.
   * @param object The actual JSON object.
   * @return The JSON object the JSON object has been added to.
   */
  public final JsonBuilder addObject(String key, JsonObject object) {
    if (object == null) {
      throw new IllegalArgumentException("JSON object must not be null");
    }
    appendField(key, object.toString());
    return this;
  }

  /**
   * Appends a JSON array to this JSON object with the given key.
   *
   * @param key The key of the JSON array.
   * @param values The actual JSON objects of the JSON array.
   * @return The JSON object the JSON array has been added to.
   */
  public final JsonBuilder addArray(String key, JsonObject[] values) {
    if (values == null) {
      throw new IllegalArgumentException("JSON values must not be null");
    }
    String valuesAsString = Arrays.stream(values).map(JsonObject::toString).collect(Collectors.joining(","));
    appendField(key, "[" + valuesAsString + "]");
    return this;
  }

  private void appendField(String key, String escapedValue) {
    if (builder == null) {
      throw new IllegalStateException("JSON has already been built");
    }
    if (key == null) {
      throw new IllegalArgumentException("JSON key must not be null");
    }
    if (hasEntries) {
      builder.append(",");
    }
    builder.append("\"").append(escape(key)).append("\":").append(escapedValue);
    hasEntries = true;
  }

  /**
   * Builds a {@link JsonObject} that contains all previously added values.
   *
   * @return The built JSON object.
   */
  public final JsonObject build() {
    if (builder == null) {
      throw new IllegalStateException("JSON has already been built");
    }
    JsonObject object = new JsonObject(builder.append("}").toString(), (byte) 0);
    // set to null for further build() calls
    builder = null;
    return object;
  }

  private static String escape(String value) {
    final StringBuilder builder = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '"') {
        builder.append("\\\"");
      } else if (c == '\\') {
        builder.append("\\\\");
      } else if (c <= '\u000F') {
        builder.append("\\u000").append(Integer.toHexString(c));
      } else if (c <= '\u001F') {
        builder.append("\\u00").append(Integer.toHexString(c));
      } else {
        builder.append(c);
      }
    }
    return builder.toString();
  }
}
