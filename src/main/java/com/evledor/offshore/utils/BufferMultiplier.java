/*
 * Maps tile types and integer values to buffer multipliers, and falls back to WORST_CASE for input
 * it does not recognise.
 */
package com.evledor.offshore.utils;

import androidx.annotation.Keep;

import com.evledor.mobile.android.web.TileType;

@Keep
public enum BufferMultiplier {

    WORST_CASE(6),
    TILES(2),
    JSON(6);

    private int multiplier;

    BufferMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    /**
     * A null tile type is treated as UNKNOWN, so only VECTOR and RASTER give TILES.
     */
    public static BufferMultiplier forTileType(TileType tileType) {
        if (tileType == null) {
            tileType = TileType.UNKNOWN;
        }

        if (tileType.equals(TileType.VECTOR)  || tileType.equals(TileType.RASTER)) {
            return BufferMultiplier.TILES;
        }

        return BufferMultiplier.WORST_CASE;
    }

    public int getValue() {
        return multiplier;
    }

    /**
     * The first match in declaration order is returned, so 6 gives WORST_CASE and never JSON; a
     * value with no match also gives WORST_CASE.
     */
    public static BufferMultiplier valueOf(int multiplier) {
        for(BufferMultiplier e : values()) {
            if (multiplier == e.multiplier) {
                return e;
            }
        }
        return BufferMultiplier.WORST_CASE;
    }

}
