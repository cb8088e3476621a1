package com.evledor.mobile.android.web;

/**
 * Tile naming as the Crosswalk resource client asks for it; the rules are MapTileHelper's.
 */
public final class TileUtils {

    public static final String DOT_PBF = MapTileHelper.DOT_PBF;
    public static final String DOT_PNG = MapTileHelper.DOT_PNG;

    private TileUtils() {
    }

    public static MapTileHelper.TileInfo forUrl(String url) {
        return MapTileHelper.parseTileInfo(url);
    }

    public static String[] getTileCoords(String url) {
        return MapTileHelper.parseTileCoords(url);
    }

    /** The url under which a cached tile is served. */
    public static String getCacheName(String url) {
        return MapTileHelper.toMapboxUrl(url);
    }

    /** The page's name of the tile a url asks for ("maptile-z-x-y.ext"), or the url itself. */
    public static String getTileName(String url) {
        String[] zxy = getTileCoords(url);
        TileType type = forUrl(url).getType();
        if (null == zxy || !(TileType.VECTOR == type || TileType.RASTER == type)) {
            return url;
        }
        return "maptile-" + zxy[0] + "-" + zxy[1] + "-" + zxy[2] + (TileType.VECTOR == type ? DOT_PBF : DOT_PNG);
    }

    public static String getMimeType(TileType type) {
        return MapTileHelper.getMimeType(type);
    }
}
