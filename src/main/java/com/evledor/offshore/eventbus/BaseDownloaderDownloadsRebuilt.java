/*
 * Event carrying only its sender; toString wraps the base EBBase text in an extra pair of square
 * brackets.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep
public class BaseDownloaderDownloadsRebuilt extends EBBase {

  public BaseDownloaderDownloadsRebuilt(String sender) {
    super(sender);
  }

  @Override
  public String toString() {
    String toStr = "[ " + super.toString();
    
    toStr += " ]";
    
    return toStr;
  }

}
