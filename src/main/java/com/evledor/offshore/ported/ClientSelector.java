/*
 * Pairs a client type string with a JSON options object; ClientFactory.factoryFor reads getType to
 * choose a RequestFactory.
 */
package com.evledor.offshore.ported;

import org.json.JSONObject;

/**
 * Utility class for selecting a RequestFactory implementor
 */
public class ClientSelector {
  private static final String TAG = "h";
  private String type;
  private JSONObject options;

  /**
   * The setters are private, so type and options are fixed once construction ends.
   */
  public ClientSelector(String type, JSONObject options) {
    setType(type);
    setOptions(options);
  }

  private void setType(String type) {
    this.type = type;
  }

  private void setOptions(JSONObject options) {
    this.options = options;
  }

  public String getType() {
    return this.type;
  }
}
