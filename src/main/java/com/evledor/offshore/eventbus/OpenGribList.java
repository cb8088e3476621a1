/*
 * Sender-only event; equality, hashing and toString all come from EBBase unchanged.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep
public class OpenGribList extends EBBase {
  public OpenGribList(String sender) {
    super(sender);
  }
}
