/*
 * @Keep stops code shrinking from removing or renaming these tile kinds.
 */
package com.evledor.mobile.android.web;

import androidx.annotation.Keep;

@Keep
public enum TileType {
    UNKNOWN, RASTER, VECTOR, GRIB
}
