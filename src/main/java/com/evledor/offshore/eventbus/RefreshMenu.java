/*
 * Sender-only GUI update with no fields of its own; isGUIUpdate returns true.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep
public class RefreshMenu extends GUIUpdate {
  public RefreshMenu(String sender) {
    super(sender);
  }
}
