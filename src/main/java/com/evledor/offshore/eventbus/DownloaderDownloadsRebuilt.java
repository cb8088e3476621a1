/*
 * Event reporting a download count, stored as given with no range check; equality comes from
 * EBBase, so the count is ignored there.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep
public class DownloaderDownloadsRebuilt extends EBBase {

  public DownloaderDownloadsRebuilt(String sender, int downloadCount) {
    super(sender);
    mDownloadCount = downloadCount;
  }
  
  
  public int getDownloadCount() {
    return mDownloadCount;
  }


  @Override
  public String toString() {
    String toStr = "[ {dwnld count: " + getDownloadCount() + "} ";

    toStr += super.toString();
    
    toStr += " ]";
    
    return toStr;
  }
  
  private int mDownloadCount;
}
