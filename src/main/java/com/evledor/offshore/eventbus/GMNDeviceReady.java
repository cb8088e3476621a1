/*
 * Event reporting a device's ready flag and name; the name is stored unchecked and prints as null
 * in toString if null, while equality comes from EBBase and compares only class and sender.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep
public class GMNDeviceReady extends EBBase {
  public GMNDeviceReady(String sender, boolean ready, String deviceName) {
    super(sender);

    mReady = ready;
    mDeviceName = deviceName;
  }

  public String deviceName() {
    return mDeviceName;
  }
  
  public boolean isReady() {
    return mReady;
  }

  @Override
  public String toString() {
    String toStr = "[ {ready: " + isReady() + "} ";
    
    toStr += "{device-name: " + deviceName() + "} ";
    
    toStr += super.toString();

    toStr += " ]";
    
    return toStr;
  }
  
  
  
  private String mDeviceName;

  private boolean mReady;
}
