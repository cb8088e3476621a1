package com.evledor.offshore.ported;

import java.io.ByteArrayOutputStream;

/**
 * Read-only view of one tile source (the vector or raster cache) for the resource clients.
 */
public class TileIndex {

    private final BaseTileSource source;

    public TileIndex(BaseTileSource source) {
        this.source = source;
    }

    /** True once the source has loaded its archive index. */
    public boolean isAvailable() {
        return (null != source) && source.isReady();
    }

    /** Format of the archive's tile names; filled with zoom, x, y and the extension. */
    public String getUrlFormat() {
        return (null == source) ? null : source.getLabel();
    }

    public boolean hasTile(String tileName) {
        return isAvailable() && source.isCached(tileName);
    }

    public ByteArrayOutputStream getTileData(String tileName) {
        return isAvailable() ? source.loadTile(tileName) : null;
    }
}
