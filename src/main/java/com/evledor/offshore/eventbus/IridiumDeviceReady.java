package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

/**
 * An Iridium device is ready for use.
 */
@Keep
public class IridiumDeviceReady extends EBBase {
  public IridiumDeviceReady(String sender) {
    super(sender);
  }
}
