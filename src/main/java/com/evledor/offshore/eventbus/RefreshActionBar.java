/*
 * Sender-only GUI update; equality and hashing come from EBBase, comparing class and sender.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep
public class RefreshActionBar extends GUIUpdate {
  public RefreshActionBar(String sender) {
    super(sender);
  }
}
