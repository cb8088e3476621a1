/*
 * GUI update carrying an info text that is never null: init turns null into an empty string, so
 * equals and hashCode can call methods on it without a check.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.Arrays;

@Keep
public class RebuildSettings extends GUIUpdate {
  public RebuildSettings(String sender, String info) {
    super(sender);

    init(info);
  }

  private void init(String info) {
    this.info = (info != null) ? info : "";
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;

    RebuildSettings other = (RebuildSettings) obj;

    // Only info is compared here; the sender is left out, as in hashCode.
    return this.getInfo().equals(other.getInfo());
  }


  public String getInfo() {
    return info;
  }
  
  
  @Override
  public int hashCode() {
    // This hashes info only, so events that are equal hash alike; e.g. null info and empty info
    // give the same result, since both are stored as an empty string.
    final Object[] hashedObjects = { this.getInfo() };

    return Arrays.hashCode(hashedObjects);
  }


  @Override
  public String toString() {
    String toStr = "[ {info: '" + this.info + "'}";

    toStr += super.toString();
    
    toStr += " ]";
    
    return toStr;
  }

  private String info;
}
