package com.evledor.mobile.android.web;

import com.evledor.mobile.android.pref.mgr.SettingsManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Map tile naming for the web pages and the resource client.
 * <ul>
 * <li>the page builds tile names from the bridged template, e.g. "maptile-5-10-12.pbf", and asks
 * the bridge (getTileUrl) for the url to load;</li>
 * <li>a cached tile is loaded through a url on the local asset host, e.g.
 * "https://appassets.androidplatform.net/maptile/5/10/12.pbf", which the resource client serves;</li>
 * <li>grib tiles are named "mapgrib-&lt;grib&gt;~&lt;grid&gt;".</li>
 * </ul>
 */
public final class MapTileHelper {

    public static final String DOT_PBF = ".pbf";
    public static final String DOT_PNG = ".png";

    private static final String TILE_PREFIX = "maptile";
    private static final String GRIB_PREFIX = "mapgrib-";
    private static final String LOCAL_TILE_HOST = "https://" + PWGWebViewClient.DEFAULT_ASSET_AUTHORITY + "/";
    private static final String BRIDGED_TEMPLATE = TILE_PREFIX + "-{z}-{x}-{y}" + DOT_PBF;
    private static final Pattern COORDS = Pattern.compile("(\\d+)[/-](\\d+)[/-](\\d+)");

    /** Kind of a tile url or name, as the resource client needs it. */
    public static final class TileInfo {
        private final TileType type;

        TileInfo(TileType type) {
            this.type = type;
        }

        public TileType getType() {
            return type;
        }

        public boolean isKnown() {
            return TileType.UNKNOWN != type;
        }

        public boolean isValid() {
            return isKnown();
        }

        public boolean isVector() {
            return TileType.VECTOR == type;
        }

        public boolean isGrib() {
            return TileType.GRIB == type;
        }
    }

    private MapTileHelper() {
    }

    public static TileInfo parseTileInfo(String url) {
        TileType type = TileType.UNKNOWN;

        if (null != url) {
            String path = stripQuery(url);
            if (path.contains(GRIB_PREFIX) && path.indexOf('~') > path.indexOf(GRIB_PREFIX)) {
                type = TileType.GRIB;
            } else if (path.contains(TILE_PREFIX) && null != parseTileCoords(path)) {
                if (path.endsWith(DOT_PBF)) {
                    type = TileType.VECTOR;
                } else if (path.endsWith(DOT_PNG)) {
                    type = TileType.RASTER;
                }
            }
        }

        return new TileInfo(type);
    }

    /** The zoom, x and y of a tile url or name ("5/10/12" or "5-10-12"), or null. */
    public static String[] parseTileCoords(String url) {
        if (null == url) {
            return null;
        }
        Matcher m = COORDS.matcher(url);
        if (!m.find()) {
            return null;
        }
        return new String[] { m.group(1), m.group(2), m.group(3) };
    }

    public static String getMimeType(TileType type) {
        if (TileType.VECTOR == type) {
            return "application/x-protobuf";
        }
        if (TileType.RASTER == type) {
            return "image/png";
        }
        if (TileType.GRIB == type) {
            return "application/octet-stream";
        }
        return null;
    }

    /** The url under which the resource client serves a cached tile; other names come back as given. */
    public static String toMapboxUrl(String tileName) {
        TileInfo info = parseTileInfo(tileName);
        String[] zxy = parseTileCoords(tileName);
        if (!(info.isVector() || TileType.RASTER == info.getType()) || null == zxy) {
            return tileName;
        }
        String ext = info.isVector() ? DOT_PBF : DOT_PNG;
        return LOCAL_TILE_HOST + TILE_PREFIX + "/" + zxy[0] + "/" + zxy[1] + "/" + zxy[2] + ext;
    }

    /** Tile url template the pages use for tiles served through the app (Maps_TileOverrideUrl). */
    public static String getBridgedTemplate() {
        return BRIDGED_TEMPLATE;
    }

    /** Lets the resource client fetch tiles it does not hold yet. */
    public static void enableTileDownloads() {
        SettingsManager.addSettingNative("Map_DownloadOnDemand", true, "enableTileDownloads");
    }

    private static String stripQuery(String url) {
        int q = url.indexOf('?');
        return (q < 0) ? url : url.substring(0, q);
    }
}
