/*
 * GUI update event carrying a latitude and longitude pair, stored exactly as given with no range
 * check.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

import java.util.Locale;

@Keep
public class DeviceGPSLocnUpdate extends GUIUpdate {
  private double lat;
  private double lng;

  public DeviceGPSLocnUpdate(String sender, double lat, double lng) {
    super(sender);
    
    init(lat, lng);
  }


  private void init(double lat, double lng) {
    this.lat = lat;
    this.lng = lng;
  }


  public String getCoords() {
    // Locale.US keeps the decimal point a dot whatever the device locale, and %s prints each boxed
    // double via its toString, e.g. 51.5 gives "51.5".
    String toStr = String.format(Locale.US, "lat: %s, lng: %s ", this.lat, this.lng);

    return toStr;
  }


  @Override
  public String toString() {
    String toStr = "[ " + getCoords();
    
    toStr += super.toString();

    toStr += " ]";
    return toStr;
  }
}
