/*
 * Event type whose only constructor always throws IllegalStateException after EBBase validates the
 * sender, so no instance can be created through it.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep
public class OpenWeatherRoute extends EBBase {

  public OpenWeatherRoute(String sender, int id, String filename, int reason, boolean cancelled) {
    super(sender);

    // A null sender fails first with IllegalArgumentException from EBBase; any other sender
    // reaches this throw, and the id, filename, reason and cancelled arguments are never stored.
    throw new IllegalStateException("Deprecated; use new way of handling {WR} downloads {DT<XYZ> classes}");
  }


  public String getFilename() {
    return mFilename;
  }

  public int getId() {
    return mId;
  }

  public int getReason() {
    return mReason;
  }


  @Override
  public String toString() {
    String tmpStr;

    tmpStr = getFilename();

    String toStr = "[ {filename: " + (((tmpStr != null) && (tmpStr.length() > 0)) ? tmpStr : NA) + "}";

    toStr += " {id: " + getId() + "}";

    toStr += " {reason: " + getReason() + "}";

    toStr += " {cancelled: " + mCancelled + "}";

    toStr += super.toString();

    toStr += " ]";

    return toStr;
  }



  private boolean mCancelled;

  private String mFilename;

  private int mId;

  private int mReason;
}
