/*
 * Four sync status values, kept by @Keep from shrinking tools.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

@Keep
public enum SyncStatusEnum {
  STARTED,
  FINISHED,
  SUCCESS,
  UNKNOWN
}
