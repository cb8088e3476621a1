package com.evledor.mobile.android.pref.mgr.sm;

import com.evledor.mobile.android.pref.mgr.PrefType;

/**
 * Encoding of stored passwords: the same typed string encoding the other preferences use
 * ({@link SettingsPrefs#encodeString}), so a password read back through the settings store
 * decodes like any other string setting.
 */
public final class SecurePrefs {

  private SecurePrefs() {}

  public static String encode(String plainTextValue) {
    return SettingsPrefs.encodeString(plainTextValue, PrefType.STRING);
  }

  /**
   * @param type the type the value was encoded with; only the encoding prefix is dropped
   */
  public static String decode(String encodedValue, PrefType type) {
    return SettingsPrefs.stripEncodingPrefix(encodedValue);
  }

}
