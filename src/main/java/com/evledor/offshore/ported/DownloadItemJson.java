package com.evledor.offshore.ported;

import com.evledor.util.JsonWrapper;

import org.json.JSONObject;

/**
 * Static class used to hide the Json access methods
 */
public final class DownloadItemJson {
  /**
   * retrieves the dItemId field (if any) being held by the JsonWrapper, else returns "-1"
   *
   * @param json - the JsonWrapper instance from which 'dItemId' should be retrieved
   * @return - the value of the 'dItemId' field, else -1
   */
  public static int getDItemId(JsonWrapper json) {
    // -1 for a missing key or a non-int value, matching DownloadHandler.INVALID_DITEMID. Unlike
    // getType, a null json is not allowed.
    int result = -1;
    if (json.has("dItemId")) {
      result = json.optInt("dItemId", -1);
    }
    return result;
  }

  public static String getType(JsonWrapper jsonWrapper) {
    return ((null == jsonWrapper) ? null : jsonWrapper.optString("type"));
  }

  public static String getTypeFromJson(JSONObject json) {
    // JSONObject.optString returns "" for a missing key, so null here only means json was null.
    return ((null == json) ? null : json.optString("type"));
  }
}
