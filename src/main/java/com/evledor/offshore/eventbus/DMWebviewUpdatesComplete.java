/*
 * Sender-only event whose equality and hash come from EBBase, so two instances match when their
 * class and sender match.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep
public class DMWebviewUpdatesComplete extends EBBase {

  public DMWebviewUpdatesComplete(String sender) {
    super(sender);
  }

  @Override
  public String toString() {
    String toStr = "[ " + super.toString();
    
    
    toStr += " ]";
    
    return toStr;
  }
}
