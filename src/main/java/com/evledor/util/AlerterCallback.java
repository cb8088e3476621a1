package com.evledor.util;

/** Alerter callback interface. */
public interface AlerterCallback {
  /** Callback. */
  void onAction( );
} // end public interface AlerterCallback()
