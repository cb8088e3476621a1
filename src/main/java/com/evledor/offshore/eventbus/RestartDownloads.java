/*
 * GUI update carrying one restartDownloads flag, set once in init; equality and hashing come from
 * EBBase, so the flag is not compared.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep

public class RestartDownloads extends GUIUpdate {
  public RestartDownloads(String sender, boolean restartDownloads) {
    super(sender);
    
    init(restartDownloads);
  }

  public boolean restartDownloads() {
    return restartDownloads;
  }

  @Override
  public String toString() {
    String toStr = "[ {restartDownloads: " + restartDownloads + "} ";

    toStr += super.toString();

    toStr += " ]";

    return toStr;
  }

  private void init(boolean restartDownloads) {
    this.restartDownloads = restartDownloads;
  }

  private boolean restartDownloads;
}
