/*
 * GUI update carrying a setting key, which must not be null, and a value string that may be null.
 * Only getKey exposes a field; the value appears only in toString. Equality comes from EBBase.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.BaseRuntimeException;

@Keep
public class SettingUpdate extends GUIUpdate {
  public SettingUpdate(String sender, String settingKey, String settingValueString) {
    super(sender);
    
    init(settingKey, settingValueString);
  }


  private void init(String settingKey, String settingValueString) {
    if (settingKey == null) {
      // Only the key is checked here; a null or empty value string is accepted and prints as
      // -null- in toString.
      throw new BaseRuntimeException(getClassName() + " -- 'settingName' cannot be null!");
    }

    this.settingKey = settingKey;
    this.settingValueString = settingValueString;
  }
  
  
  public String getKey() {
    return this.settingKey;
  }

  @Override
  public String toString() {
    String toStr = "[ {setnName: " + ((this.settingKey != null) && (this.settingKey.length() > 0) ? this.settingKey : "-null-") + "} ";

    toStr += "{setnValue: " + ((this.settingValueString != null) && (this.settingValueString.length() > 0) ? this.settingValueString : "-null-") + "} ";

    toStr += super.toString();
    
    toStr += " ]";
    
    return toStr;
  }

  private String settingKey;
  private String settingValueString;
}
