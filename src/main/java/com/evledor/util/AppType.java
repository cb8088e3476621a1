package com.evledor.util;

/**
 * The different APPs supported by this project. The 'isOffshore()' or 'isClient()' methods
 * of AppHelper can be used at runtime to decide which code path to take.
 */
public enum AppType {
  /**
   * UNKNOWN is AppHelper's starting value, and it stays that way when no package suffix matches.
   */
  UNKNOWN,
  CLIENT,
  OFFSHORE,
  TRACKER
} // end public enum AppType()
