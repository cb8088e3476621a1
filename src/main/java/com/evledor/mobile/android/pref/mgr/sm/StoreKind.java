/*
 * Names the two settings stores; SettingsBase2.getStore maps each to its JSONObject, and null to
 * none.
 */
package com.evledor.mobile.android.pref.mgr.sm;

public enum StoreKind {
  CURRENT, PREVIOUS
}
