package app.files;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Constants describing Assets, and helpers for reading them.
 *
 *
 */
public class AssetTiles {

    private final static String TAG = "h";

    public final static String ASSET_SCHEME = "asset://";
    public static final String OBB_SCHEME = "obb://";
    public static final String OBB_EXTN = ".obb";

    public final static String VECTOR_TILES = "VectorTiles.pwt";
    public final static String MAP_TILES = "Tiles.pwt";

    public final static int FIRST_LEVEL = 3;
    public final static int LAST_LEVEL = 5;
    public final static String  RO_TILES_DIR   = "tiles/";
    public final static String  TILES_DIR      = "tiles/";
    public final static String  RO_IMG_DIR     = "images/";
    public final static String  IMG_DIR        = "images/";
    public final static String  BZ2_BASE       = "bz2/";      // prefix to the image dir when referenced from the assets
    public final static String  TILES_PATH     = BZ2_BASE + TILES_DIR; // path to Tile images
    public final static String  OFFSHORE_ASSETS_BASE = "/os_assets/";

    public static final String EXTRACTED_MISSING_TILE = "missing_tile_256x256.png";
    public static final String MISSING_TILE = "missing_tile_256x256.png.bz2";


    /**
     * Reads the "lastModified.txt" text asset and parses its data in order to
     * access the timestamp values associated with specific files.
     *
     * @param file represents the basename of the file to look for in "lastModified.txt" resource.
     * @return the last timestamp read (in seconds), which is the one of the specified file when it is
     * found; -1 if nothing could be read.
     */
    public static long readAssetLastModified(String file) {
        // Stays -1 when file is null or the asset can't be opened. Otherwise it holds the last
        // parsed timestamp, even when no line matches file.
        long result = -1;
        BufferedReader reader = null;

        final String METHOD = "assetLastModified -- ";

        if (null == file) {
        } else {

            /*
             * Lines of interest start with "assets/" and have the form <path>#<timestamp>
             */
            try {
                Context context = OffshoreApp.getContext();
                reader = new BufferedReader(new InputStreamReader(context.getAssets().open("lastModified.txt")));

                String slostmodified;

                while ((slostmodified = reader.readLine()) != null) {

                    // Lines not starting with "assets/" are skipped.
                    if (false == slostmodified.startsWith("assets/")) {
                        continue;
                    }

                    // Only "path#timestamp" lines are used. A second '#' or a missing timestamp
                    // ("assets/x#" splits to one element) makes the line ignored.
                    String[] resValsSplit = slostmodified.split("#");

                    if (2 == resValsSplit.length) {
                        String path = resValsSplit[0];

                        if (!TextUtils.isEmpty(path)) {
                            try {
                                // Parsed as a double and truncated, e.g. "1500.9" gives 1500. A
                                // failed parse leaves the previous line's value in result.
                                result = (new Double(resValsSplit[1])).longValue();
                            } catch (Exception ex) {
                                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD + "unable to get ts for path: " + path, ex);
                            }

                            // Timestamps of 0 or -1 are never matched against file, so the search
                            // goes on past them.
                            if ((-1 != result) && (0 != result)) {
                                /* found something... see if it's the asset of interest */
                                String[] pathSplits = path.split("/");

                                int count = pathSplits.length;
                                if (0 != count) {
                                    String file_plus_ext = pathSplits[count - 1];
                                    if (file.equals(file_plus_ext)) {
                                        break;
                                    }
                                }
                            }
                        }
                    } // NEXT one of the line items of interest
                }
            }
            catch (IOException ex) {
            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD + "problem closing reader: ", ex);
                    }
                }
            }
        }

        return result;
    } // assetLastModified

    private static void extractMissingTile () {
        Context context = OffshoreApp.getContext();

        InputStream inputStream = null;

        try {
            // Resolves to "bz2/images/missing_tile_256x256.png.bz2" in the assets.
            String source = AssetTiles.BZ2_BASE + AssetTiles.IMG_DIR + AssetTiles.MISSING_TILE;
            inputStream = context.getAssets().open(source);

            // Extracted into "/os_assets/images/" under OffshoreStorage.
            boolean worked = ArchiveReader.extractBzip2(OffshoreStorage.getDirectory(OFFSHORE_ASSETS_BASE + IMG_DIR),
                    MISSING_TILE, inputStream, false);

            // Failure is only logged; callers get no signal.
            if (!worked) {
                CLogger.warn(TAG, "missingTile: extraction failed. Check this out!");
            }
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "missingTile: Exception: can't extract bzip", ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    CLogger.errorWithThrowable(TAG, "problem in " + "missingTile: ", ex);
                }
            }
        } // FINALLY
    }

    /**
     * Follows readAssetLastModified's fallbacks, so -1 means the asset list couldn't be read.
     */
    public static long getVectorTilesTimestamp() {
        return readAssetLastModified(VECTOR_TILES);
    }

    /**
     * Any failure is logged and swallowed.
     */
    public static void prepareMissingTile () {
        // Now to faciliate using a 'missing tile' placeholder, for missing tiles, we extract it from the bzip file in assets
        AssetTiles.extractMissingTile();

    }
}
