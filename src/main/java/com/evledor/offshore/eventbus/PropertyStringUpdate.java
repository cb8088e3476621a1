/*
 * Property update that adds a required string value to the required name that PropertyUpdate
 * checks.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.BaseRuntimeException;

@Keep
public class PropertyStringUpdate extends PropertyUpdate {
  public PropertyStringUpdate(String sender, String propName, String propValue) {
    super(sender, propName);
    
    init(propValue);
  }


  private void init(String propValue) {
    // A null value throws BaseRuntimeException, but only after the sender and name checks in the
    // superclass constructors have passed.
    if (propValue == null) {
      throw new BaseRuntimeException(getClassName() + " -- 'propValue' cannot be null!");
    }

    this.propValue = propValue;
  }

  public String getPropertyString() {
    return propValue;
  }

  @Override
  public String toString() {
    // An empty value also prints as -null-.
    String toStr = "[ {propValue: \"" + ((propValue != null) && (propValue.length() > 0) ? propValue : "-null-") + "\"} ";

    toStr += super.toString();

    toStr += " ]";

    return toStr;
  }

  private String propValue;

}
