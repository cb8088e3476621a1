/*
 * Root type for event-bus messages: it holds a required sender string and supplies sender-based
 * equality, a flag marking GUI updates, and the innermost toString layer that each subclass wraps
 * in its own brackets.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Objects;

@Keep
public class EBBase {

  /**
   * NULL and NA are placeholder texts that subclasses print in toString and in error messages for
   * missing values.
   */
  public static final String NULL = "-null-";

  public static final String NA = "-na-";
  public EBBase(String sender) {
    // Rejecting null here lets getSender, equals, hashCode and toString use the sender without
    // further checks.
    if (sender == null) {
      throw new IllegalArgumentException(getClassName() + " -- 'sender' cannot be null!");
    }
    
    init(sender);
  }

  private void init(String sender) {
    this.sender = sender;
  }


  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;

    EBBase other = (EBBase) obj;

    return Objects.equals(getSender(), other.getSender());
  }

  protected String getClassName() {
    return getClass().getSimpleName();
  }

  public String getSender() {
    return sender;
  }

  @Override
  public int hashCode() {
    final Object[] hashedObjects = { new String(getSender()) /*sender ensures full null-safety*/, };

    return Arrays.hashCode(hashedObjects);
  }
  
  /**
   * GUIUpdate overrides this to return true; plain EBBase subclasses keep false.
   */
  public boolean isGUIUpdate() {
    // override if necessary
    return false;
  }

  
  
  @Override
  public String toString() {
    String toStr = "eb# ";

    String tmpStr;

    tmpStr = this.sender;
    if ((tmpStr != null) && (tmpStr.length() > 0)) {
    }
    else {
    }

    toStr += "[ {sender: " + this.sender + "}";

    toStr += " {class: " + getClassName() + "}";

    toStr += " ]";
    return toStr;

  }

  private String sender;
}
