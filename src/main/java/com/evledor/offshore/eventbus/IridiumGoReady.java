/*
 * Event carrying a single ready flag; equality and hashing are inherited from EBBase, so two
 * events differing only in the flag compare equal.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep
public class IridiumGoReady extends EBBase {
  public IridiumGoReady(String sender, boolean ready) {
    super(sender);

    mReady = ready;
  }

  public boolean isReady() {
    return mReady;
  }

  @Override
  public String toString() {
    String toStr = "[ {ready: " + isReady() + "} ";

    toStr += super.toString();
    
    toStr += " ]";
    
    return toStr;
  }
  
  
  
  private boolean mReady;
}
