/*
 * Event with two flags, isWR and haveRouteResponse, set once through init and read back by
 * getters; equality comes from EBBase and compares only class and sender.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep

public class NextDownload extends EBBase {
  public NextDownload(String sender, boolean isWR, boolean haveRouteResponse) {
    super(sender);
    init(isWR, haveRouteResponse);
  }

  public boolean haveRouteResponse() {
    return haveRouteResponse;
  }

  public boolean isWR() {
    return isWeatherRouting;
  }

  @Override
  public String toString() {
    String toStr = "[ {isWR: " + isWR() + "} ";

    toStr += "{haveRouteResponse: " + haveRouteResponse() + "} ";

    toStr += super.toString();

    toStr += " ]";

    return toStr;
  }

  private void init(boolean isWR, boolean haveRouteResponse) {
    // The isWR argument is stored in isWeatherRouting, which isWR() returns.
    this.isWeatherRouting = isWR;
    this.haveRouteResponse = haveRouteResponse;
  }

  private boolean haveRouteResponse;
  private boolean isWeatherRouting;
}
