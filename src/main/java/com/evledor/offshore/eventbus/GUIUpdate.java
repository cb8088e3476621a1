/*
 * Base for events flagged as GUI updates; toString puts the flag before EBBase's text, e.g. "[
 * {isGUIUpdate: true} eb# [ ... ] ]".
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep
public class GUIUpdate extends EBBase {
  public GUIUpdate(String sender) {
    super(sender);
  }

  @Override
  public boolean isGUIUpdate() {
    return true;
  }

  @Override
  public String toString() {
    String toStr = "[ {isGUIUpdate: " + isGUIUpdate() + "} ";
    
    toStr += super.toString();

    toStr += " ]";
    
    return toStr;
  }
}
