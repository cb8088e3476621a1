/*
 * Event carrying a message text; a null message is stored as an empty string, so getMessage never
 * returns null.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.Arrays;

@Keep
public class NoNetwork extends EBBase {
  public NoNetwork(String sender, String msg) {
    super(sender);
    
    init(msg);
  }

  private void init(String msg) {
    this.message = (msg != null) ? msg : "";
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;

    NoNetwork other = (NoNetwork) obj;

    // Only the message decides equality, matching hashCode, so two events from different senders
    // with the same message are equal.
    return this.getMessage().equals(other.getMessage());
  }


  public String getMessage() {
    return message;
  }
  
  
  @Override
  public int hashCode() {
    // Arrays.hashCode over a single element gives 31 plus the message's own hash code.
    final Object[] hashedObjects = { this.getMessage() };

    return Arrays.hashCode(hashedObjects);
  }


  @Override
  public String toString() {
    String toStr = "[ {msg: '" + this.getMessage() + "'} ";

    toStr += super.toString();
    
    toStr += " ]";
    
    return toStr;
  }

  private String message;
}
