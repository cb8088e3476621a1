/*
 * GUI update carrying a property name that must not be null; equality comes from EBBase, so only
 * class and sender are compared.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.BaseRuntimeException;

@Keep
public class PropertyUpdate extends GUIUpdate {
  public PropertyUpdate(String sender, String propName) {
    super(sender);
    
    init(propName);
  }


  private void init(String propName) {
    // This runs after the GUIUpdate and EBBase constructors, so a null sender is reported before a
    // null name.
    if (propName == null) {
      throw new BaseRuntimeException(getClassName() + " -- 'propName' cannot be null!");
    }

    this.propertyName = propName;
  }

  public String getPropertyName() {
    return propertyName;
  }

  @Override
  public String toString() {
    String toStr = "[ {propName: " + ((propertyName != null) && (propertyName.length() > 0) ? propertyName : "-null-") + "} ";

    toStr += super.toString();

    toStr += " ]";

    return toStr;
  }

  private String propertyName;

}
