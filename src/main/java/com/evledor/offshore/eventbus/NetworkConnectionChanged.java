/*
 * Event carrying a connected flag; equals and hashCode are inherited from EBBase, so the flag
 * plays no part in them, only the class and sender.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep
public class NetworkConnectionChanged extends EBBase {

  public NetworkConnectionChanged(String sender, boolean connected) {
    super(sender);
    
    mConnected = connected;
  }
  
  
  public boolean isConnected() {
    return mConnected;
  }


  @Override
  public String toString() {
    String toStr = "[ {connected: " + isConnected() + "} ";

    toStr += super.toString();
    
    toStr += " ]";
    
    return toStr;
  }


  
  private boolean mConnected;
}
