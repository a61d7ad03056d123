package app.util;

import java.util.function.BiConsumer;

/**
 * Represents a custom chart.
 */
public abstract class CustomChart {

  /**
   * Sent as the "chartId" field of every built chart; a null id makes addString throw
   * IllegalArgumentException inside buildJson, outside the try.
   */
  private String chartId;

  /**
   * Class constructor.
   *
   * @param chartId The id of the chart.
   */
  protected CustomChart(String chartId) {
    this.chartId = chartId;
  }

  /**
   * Gets the chart data as a JSON object.
   *
   * @return The JSON object of the chart data or null if the chart is not valid (e.g. has no
   *         data).
   * @throws Exception If an exception happens while requesting the chart data.
   */
  protected abstract JsonObject getData() throws Exception;

  public final JsonObject buildJson(BiConsumer<String,Throwable> warning, boolean logFailedRequests) {
    JsonBuilder jsonBuilder = new JsonBuilder();
    jsonBuilder.addString("chartId", this.chartId);
    try {
      JsonObject data = getData();
      // check if the result is valid
      if (data == null) {
        // if it's null, we don't continue
        return null;
      }
      jsonBuilder.addObject("data", data);
    } catch (Throwable t) {
      if (logFailedRequests) {
        warning.accept("Failed to get data for custom chart with id " + this.chartId, t);
      }
      // Any failure in getData, including Errors, yields null so one broken chart is dropped
      // instead of aborting the whole submission.
      return null;
    }
    return jsonBuilder.build();
  }
}
