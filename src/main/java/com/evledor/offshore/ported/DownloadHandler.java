/*
 * Declares what a download handler must do: prepare request JSON for a task, turn a raw response
 * into a ProcessResult, write response bytes for a stored row, and convert between JSON and string
 * lists. ProcessResult carries the outcome back as an error message plus resume and saved flags.
 */
package com.evledor.offshore.ported;

import java.util.List;
import java.util.Locale;

import com.evledor.util.JsonWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

public interface DownloadHandler {
  class ProcessResult    //result of 'processResponse'
  {
    public String errorMessage;
    public boolean shouldResume;
    public boolean saved;

    /**
     * Package-private, so only code in this package can build a result.
     */
    ProcessResult(String em, boolean sr, boolean s) {
      this.errorMessage = em;
      this.shouldResume = sr;
      this.saved = s;
    }

    @Override
    public final String toString() {
      // A null message prints as "-null-" so that slot of the formatted text is never empty.
      String em = null == this.errorMessage ? "-null-" : this.errorMessage;
      String result = String.format(Locale.US, "{errorMessage: %s, shouldResume: %b, saved: %b}", em, this.shouldResume, this.saved);
      return result;
    }
  }

  /**
   * value used for an invalid dItemId
   */
  int INVALID_DITEMID = -1;

  /**
   * JSON key holding the download item id.
   */
  String DITEMID = "dItemId";


  void configureRequest(JsonWrapper requestJson, DownloadTask transferManager);

  ProcessResult processResponse(JsonWrapper requestJson, byte[] response, long maxSize);

  JSONArray toJsonArray(List<String> input);

  List<String> getKeys();

  void writeData(JSONObject fileInfo, byte[] response, long rowId);

  void handleRequest(JsonWrapper requestOpts, DownloadTask task);

  String getStringFrom(JSONObject info);

  JSONObject prepareJson(JSONObject request);
}
