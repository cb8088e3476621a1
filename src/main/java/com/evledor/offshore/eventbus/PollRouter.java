package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

/**
 * Asks for the router to be polled for the route of a download, or, when cancelled, for polling
 * to stop.
 */
@Keep
public class PollRouter extends EBBase {
  private final long downloadId;
  private final String filename;
  private final String url;
  private final boolean cancelled;

  public PollRouter(String sender, long downloadId, String filename, String url, boolean cancelled) {
    super(sender);
    this.downloadId = downloadId;
    this.filename = filename;
    this.url = url;
    this.cancelled = cancelled;
  }

  public long getDownloadId() {
    return downloadId;
  }

  /** name of the route file */
  public String getFilename() {
    return filename;
  }

  /** the router's API url */
  public String getUrl() {
    return url;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public String toString() {
    return "[ {id: " + downloadId + "} {file: " + filename + "} {url: " + url + "} {cancelled: " + cancelled + "} " + super.toString() + " ]";
  }
}
