/*
 * GUI update event carrying a total downloads size as a long, stored unchecked; equals and
 * hashCode come from EBBase and ignore the size.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep
public class DownloadsSizeUpdate extends GUIUpdate {

  public DownloadsSizeUpdate(String sender, long downloadsTotalSize) {
    super(sender);
    
    mDownloadsTotalSize = downloadsTotalSize;
  }
  
  
  public long getSize() {
    return mDownloadsTotalSize;
  }

  @Override
  public String toString() {
    String toStr = "[ {dwnlds size: " + getSize() + "} ";

    toStr += super.toString();
    
    toStr += " ]";
    
    return toStr;
  }

  
  
  private long mDownloadsTotalSize;
}
