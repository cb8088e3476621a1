package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

import com.evledor.offshore.utils.StreamType;

/**
 * A web download has finished and its file is ready to be imported.
 */
@Keep
public class ImportDownload extends EBBase {
  public final long downloadId;
  /** path of the downloaded file */
  public final String filename;
  public final String downloadName;
  public final StreamType streamType;

  public ImportDownload(String sender, long downloadId, String filename, String downloadName, StreamType streamType) {
    super(sender);
    this.downloadId = downloadId;
    this.filename = filename;
    this.downloadName = downloadName;
    this.streamType = streamType;
  }

  @Override
  public String toString() {
    return "[ {id: " + downloadId + "} {file: " + filename + "} {name: " + downloadName + "} {type: " + streamType + "} " + super.toString() + " ]";
  }
}
