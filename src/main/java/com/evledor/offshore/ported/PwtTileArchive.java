/*
 * Reads a tile archive whose 4-byte header gives a version and a zoom range, followed by one
 * big-endian 4-byte length per tile for every zoom level, and serves single tiles from it by name.
 * saveTile opens and indexes an archive, building an in-memory table of length and absolute offset
 * per tile, stores the zoom range through setTileXY and saves it as settings. It must succeed
 * before loadTile or isCached can return data. loadTile returns expanded tile bytes, while
 * isCached reads raw bytes only to test presence; both go through dataForTileNamed, which opens
 * the asset again for each read. Lookup outcomes are remembered per tile name in a map that
 * saveTile resets for each archive.
 */
package com.evledor.offshore.ported;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.utils.BufferMultiplier;

import app.files.ArchiveReader;
import app.files.FileUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class PwtTileArchive extends BaseTileSource {
    /**
     * Lower bound of the expected zoom range; it is only used in isCached, to warn when an
     * archive's minimum falls below it.
     */
    public final static int MIN_ARCHIVE_ZOOM = 0;
    private static final int BYTES_PER_INT = 4;

    /**
     * Upper bound of the expected zoom range; like the minimum, it only triggers a warning in
     * isCached.
     */
    private static final int MAX_ARCHIVE_ZOOM = 6;
    /**
     * Initial capacity of the per-name lookup map.
     */
    private static final int PWT_TILE_COUNT = 5500;

    public static final String TAG = "a0";

    // shared buffer returned by intToBytes()
    private static byte[] intBytes = new byte[ BYTES_PER_INT ];

    /**
     * Expanded index with 8 bytes per tile, ordered by level, then row, then column: the
     * big-endian data length, then the big-endian absolute file offset. It is null until an
     * archive has been indexed, and isReady tests exactly that.
     */
    private byte[] indexData;

    private JSONArray jsonIndex;

    // remembers, per tile name, whether the tile was found
    private HashMap<String, Boolean> tileExists;

    /**
     * When set, each tile read logs its compressed and expanded sizes.
     */
    private boolean verbose;

    /**
     * Starts with an empty lookup map and no index, so isReady is false until saveTile succeeds.
     */
    public PwtTileArchive() {
        init();
    }

    @Override
    public boolean isReady() {
        return (null != indexData);
    }

    private void init() {
        try {
            jsonIndex = new JSONArray();

            // initialize strings HashMap
            tileExists = new HashMap<>(PWT_TILE_COUNT, 0.75f);
        }
        catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "problem in init", e);
        }

        indexData = null;
    }

    /**
     * Drops the index and the lookup map; with the map null, isCached returns false for every name
     * until another archive is loaded.
     */
    private void clearIndex() {
        jsonIndex = null;
        indexData = null;
        tileExists = null;
    }

    /**
     * Writes the value big-endian into the one shared static array and returns that array. Each
     * call overwrites the previous result, so callers must copy it before calling again, as the
     * index expansion does with arraycopy.
     */
    public static byte[] intToBytes(int iv) {
        intBytes[0] = (byte) ((iv >>> 24) & 0xFF);
        intBytes[1] = (byte) ((iv >>> 16) & 0xFF);
        intBytes[2] = (byte) ((iv >>> 8) & 0xFF);
        intBytes[3] = (byte) (iv & 0xFF);
        return intBytes;
    }

    /**
     * Returns the expanded tile bytes, or null when the name maps to no stored tile or the read
     * fails.
     */
    @Override
    public ByteArrayOutputStream loadTile(String filename) {
        ByteArrayOutputStream data;

        data = dataForTileNamed(true, filename);

        return data;
    }

    /**
     * Answers whether a tile name is stored in the loaded archive, first from remembered outcomes,
     * then by reading its raw bytes without expanding them. Returns false when the map is null or
     * the name is null.
     */
    @Override
    public boolean isCached(String filename) {
        boolean b = false;
        if ((null != tileExists) && (null != filename)) {
            ByteArrayOutputStream data;

            // first, try HashMap to see if we have attempted to access tile
            // previously
            if (tileExists.containsKey(filename)) {
                Boolean tileFound = tileExists.get(filename);

                // A name with a stored outcome returns it at once and skips all reading.
                if (null != tileFound) {
                    b = tileFound.booleanValue();
                    return b;
                }
            }

            // The archive's own zoom range.
            int minZoom = getTileX();
            int maxZoom = getTileY();
            // getTileX and getTileY hold the minimum and maximum zoom set by saveTile; a range
            // outside 0 to 6 only logs a warning, and the check goes on.
            if ((minZoom < MIN_ARCHIVE_ZOOM) || (maxZoom > MAX_ARCHIVE_ZOOM)) {
                String msg = "hasTileNamed -- " +
                             "did the .pwt archive change, and MIN_ARCHIVE_ZOOM, or "
                             + "MAX_ARCHIVE_ZOOM not get updated?";

                CLogger.logAtPriority(TAG, Log.WARN, msg);
            }

            // perform some basic checks on filename being passed in, to
            // help w/ detecting possible problems with the caller
            // (basically, to catch responding to requests for tiles not in the archive)
            String[] zxyTokens = filename.split("-");
            // Only a name that splits on '-' into exactly four parts is pre-checked, with the
            // second part taken as the zoom; for a name like t-3-5-2.png, z is 3. A non-numeric
            // second part makes parseInt throw NumberFormatException out of this method.
            if ((null != zxyTokens) &&
                (4 == zxyTokens.length)) {
                int z = Integer.parseInt(zxyTokens[1]);

                // A zoom outside the archive's range returns false without being remembered.
                if ((z < minZoom) || (z > maxZoom)) {
                    String msg = "hasTileNamed -- " +
                                 "'z' = " + z + " not in archive!";

                    b = false;
                    return b;
                }
            }

            data = dataForTileNamed(false, filename);

            // An empty result counts as missing, the same as a null one.
            if ((null == data) || (0 >= data.size())) {
                b = false;
            }
            else {
                b = true;
            }
        }

        return b;
    }

    /**
     * Opens the archive named by filename as the current source and rebuilds its index;
     * setAsCurrent must be false, because true is rejected. After the argument checks, failures
     * are logged rather than thrown.
     */
    @Override
    public void saveTile(String filename, boolean setAsCurrent) {
        if (null == filename || filename.length() == 0) {
            throw new IllegalArgumentException(
                    "loadFile -- filename cannot be null/empty!");
        }

        if (true == setAsCurrent) {
            CLogger.warn(TAG, "loadFile(, 'readData') -- CANNOT be true"
                              + " Attempting to load _all_ images into memory. << NOT a good idea on mobile!!!");

            throw new IllegalArgumentException(
                    "loadFile(, 'readData') -- CANNOT be true");
        }
        else {
            CLogger.infoWithTag(TAG, "loadFile -- loading: " + filename);

            setUrl(filename);
            // A fresh map per archive keeps outcomes from a previously loaded archive from
            // answering for this one.
            tileExists = new HashMap<>(PWT_TILE_COUNT, 0.75f);
        }

        // open stream
        String fileName = null;
        // -100 and 100 are sentinels meaning the header was never parsed; the finally block maps
        // them to 0.
        int minZ = -100;
        int maxZ = 100;

        BufferedInputStream inStream = null;
        byte[] indexBytes;
        byte[] header = new byte[ 4 ];
        int rc;

        try {
            fileName = getUrl();

            inStream = openAsset(fileName);
            if (null == inStream) {
                logEvent("Failed to open file", "filename: " + fileName);

                return;
            }

            // read header
            try {
                rc = inStream.read(header, 0, header.length);
                if (header.length != rc) {
                    logEvent("Failed to open file", "Header too short.");

                    return;
                }
            }
            catch (Exception e) {
                logEvent("Failed to open file", "Failed to read header.");

                return;
            }

            int pwtVersion = header[ 0 ];
            // Only version 0 with a second byte of 1 is read; the third and fourth bytes are the
            // minimum and maximum zoom, as signed bytes.
            if ((pwtVersion == 0) && (header[ 1 ] == 1)) {
                // get min and max availible zoom
                minZ = header[ 2 ];
                maxZ = header[ 3 ];
            }
            else {
                // An unsupported header sets a 0 to 0 range and clears the index and map, so
                // isReady and isCached both report false.
                minZ = maxZ = 0;

                // unexpected header: this archive version isn't supported
                clearIndex();
                setTileXY(minZ, maxZ);
                return;
            }

            setTileXY(minZ, maxZ);

            // read index
            int indexSize = 0;
            int size;

            // Each level z holds a 2^z by 2^z grid of 4-byte entries; for zooms 0 to 2 that is (1
            // + 4 + 16) * 4 = 84 bytes.
            for (int z = minZ; z <= maxZ; z++) {
                size = 1 << z;

                indexSize += (size * size) * BYTES_PER_INT;
            }

            indexBytes = new byte[ indexSize ];

            try {
                rc = inStream.read(indexBytes, 0, indexSize);
                inStream.close();
                inStream = null;
            }
            catch (Exception e) {
                logEvent("Failed to open file", "Failed to read header.");

                return;
            }

            // A short read leaves the archive unindexed, but the finally block still saves the
            // zoom range.
            if (rc != indexSize) {
                logEvent("Failed to open file", "Index too short.");

                return;
            }

            // expand the index: each tile gets 4 bytes of data length followed
            // by 4 bytes of data offset within the file
            indexData = new byte[ indexSize * 2 ]; // *2 for adding length to each offset

            // tile data starts after the header and the index
            int offsetIndex = header.length;
            // Tile data begins right after the 4-byte header and the index, so in the 84-byte
            // example the first stored tile starts at offset 88.
            int nextOffsetIndex = offsetIndex + indexSize;
            // A label is required because dataForTileNamed parses tile names with it; without one,
            // a DataException is thrown, caught below, and indexData is reset to null.
            if (! TextUtils.isEmpty(getLabel())) {
                int index = 0;
                int count;
                int offset = nextOffsetIndex;
                for (int z = minZ; z <= maxZ; z++) {
                    size = 1 << z;

                    for (int y = 0; y < size; y++) {
                        for (int x = 0; x < size; x++) {
                            // read index data for tile
                            count = ((indexBytes[
                                    index + 0] & 0xff) << 24) |
                                    ((indexBytes[index + 1] & 0xff) << 16) |
                                    ((indexBytes[index + 2] & 0xff) << 8) |
                                    (indexBytes[index + 3] & 0xff);

                            // Maps the 4-byte input slot to its 8-byte expanded slot: the input
                            // entry at byte 4n goes to byte 8n.
                            int indexDataIndex = (index / BYTES_PER_INT) * 2 * BYTES_PER_INT;
                            // With the high bit set, the low 31 bits are the running number of
                            // another tile whose expanded entry is copied, so both names share one
                            // length and offset and the offset is not advanced. The target must
                            // have a smaller number, because later entries are still zero and
                            // would copy a zero length, which lookups treat as no tile. A number
                            // past the table makes arraycopy throw, and the exception is caught
                            // below.
                            if ((count & 0x80000000) != 0) {
                                // high bit set: reuse the entry of the tile it points to
                                count &= 0x7fffffff;

                                System.arraycopy(indexData,
                                        (count * 2 * BYTES_PER_INT),
                                        indexData,
                                        indexDataIndex, 2 * BYTES_PER_INT);
                            }
                            else {
                                // Keeps the length as read, then appends this tile's running
                                // offset as its second half.
                                System.arraycopy(indexBytes, index, indexData,
                                        indexDataIndex, BYTES_PER_INT);

                                System.arraycopy(intToBytes(offset), 0,
                                        indexData,
                                        indexDataIndex + BYTES_PER_INT,
                                        BYTES_PER_INT);

                                // Tile data is stored back to back in index order: starting at 88,
                                // lengths 100 and 50 give offsets 88 and 188, and the next tile
                                // starts at 238.
                                offset += count;
                            }

                            index += BYTES_PER_INT;
                        }
                    }
                }
            }
            else {
                throw new DataException(
                        TAG + ".loadFile -- tileNamePattern not defined!");
            }
        }
        catch (Exception e) {
            // Any failure while indexing leaves no usable index, so isReady turns false.
            indexData = null;
            CLogger.errorWithThrowable(TAG, "loadFile -- problem: ",
                    e);
        }
        finally // close that file & clean up...
        {
            FileUtils.closeQuietly(inStream);

            // Sentinels still in place mean that opening the file or reading the header failed, so
            // the zoom range is set to 0 to 0.
            if ((-100 == minZ) || (100 == maxZ)) {
                minZ = 0;
                maxZ = 0;
                setTileXY(minZ, maxZ);
            }

            OffshoreSettingsManager.getInstance();
            // Updates are paused only if nothing else has paused them, and resumed below only in
            // that case, so an outer pause stays in force.
            boolean alreadySuspended = SMNotifyChanges.isUpdatesPaused();
            boolean pausedUpdates = ! alreadySuspended;

            try {
                if (pausedUpdates) {
                    SMNotifyChanges.pauseUpdates("loadFile -- ");
                }

                String TILE_MIN_ZOOM = "Map_PWTMinZoom";
                String TILE_MAX_ZOOM = "Map_PWTMaxZoom";
                // The zoom range is saved on every path that got past the argument checks, failed
                // loads included.
                OffshoreSettingsManager.saveSetting(TILE_MIN_ZOOM, minZ);
                OffshoreSettingsManager.saveSetting(TILE_MAX_ZOOM, maxZ);
            }
            catch (Exception e) {
                CLogger.unconditionalInfoWithThrowable(TAG,
                        "loadFile -- " + "problem: ", e);
            }
            finally {
                if (pausedUpdates) {
                    SMNotifyChanges.resumeUpdates("loadFile -- ");
                }
            }
        }
    }

    /**
     * Maps a tile name to its index entry and reads its bytes from the archive, expanded through
     * ArchiveReader when expand is true and copied raw otherwise. Returns null when no archive or
     * index is loaded, the name is empty or does not fit the label, the coordinates are out of
     * range, the stored length is zero, or the seek or read falls short.
     */
    protected ByteArrayOutputStream dataForTileNamed(boolean expand,
            String filename) {
        ByteArrayOutputStream data = null;
        int compressed;
        int uncompressed;

        final String fileFormat = "%1.2f";

        String fileName = getUrl();

        if (null == fileName) {
            return data;
        }

        if (null == indexData) {
            return data;
        }

        if (TextUtils.isEmpty(filename)) {
            return data;
        }

        final String PATTERN = "%s-%s-%s";
        final String PATTERN2 = "/%s";

        String label = getLabel();

        // The label holds a %s-%s-%s placeholder, and the text before and after it must match the
        // start and end of the tile name; for label t_%s-%s-%s.png and name t_3-5-2.png, the
        // prefix is t_ and the suffix is .png.
        int start = label.indexOf(PATTERN);
        String startStr = label.substring(0, start);
        String endStr = label.substring(start + PATTERN.length());

        int startLen = startStr.length();
        int endLen = endStr.length();
        String xyz;
        if (filename.substring(0, startLen).equals(startStr) &&
            filename.substring(filename.length() - endLen).equals(endStr)) {
            // Keeps the middle of the name, 3-5-2 in the example, which becomes /3/5/2 for
            // parseZxy and is read as z 3, x 5, y 2.
            xyz = filename.substring(startLen, startLen + filename.length() -
                                               (endLen + startLen));
            xyz = String.format(PATTERN2, xyz);

            String[] zxy = BaseTileSource.parseZxy(xyz.replace("-", "/"));
            if (null == zxy) {
                CLogger.logAtPriority(TAG, Log.VERBOSE,
                        "dataForTileNamed -- " +
                        "failed to get coords for tile name: " + filename);

                return data;
            }

            int z;
            int x;
            int y;
            try {
                z = Integer.parseInt(zxy[ 0 ]);
                x = Integer.parseInt(zxy[ 1 ]);
                y = Integer.parseInt(zxy[ 2 ]);
            }
            catch (Exception e) {
                return data;
            }

            int minZ = getTileX();
            int maxZ = getTileY();
            // A level has 2^z tiles per side, so x and y must both lie in 0 to 2^z - 1.
            int level = 1 << z;

            // check that request is within bounds (x, y, z)
            if ((0 > x) || (x >= level) || (0 > y) || (y >= level)) {
                return data;
            }
            else if ((z < minZ) || (z > maxZ)) {
                return data;
            }

            // find where index starts for this z value
            int index = 0;
            int tmpZ = minZ;
            int indexOffset = 0;
            int offset = 0;

            // Skips every level below z: with a minimum zoom of 0 and z 2, that is 1 + 4 = 5
            // entries.
            while (tmpZ < z) {
                indexOffset = 1 << tmpZ;
                index += (indexOffset * indexOffset);
                tmpZ++;
            }

            // find data index within index
            index += (y * level) + x;

            // Rows are y and columns are x, so x 1, y 3 at z 2 adds 3 * 4 + 1 = 13, giving entry
            // 18 at byte 144 of indexData.
            if ((0 <= index) && (index < (indexData.length / (2 *
                                                              BYTES_PER_INT)))) {
                int indexDataIndex = index * (2 * BYTES_PER_INT);
                int count = ((indexData[
                        indexDataIndex + 0] & 0xff) << 24) |
                            ((indexData[
                                    indexDataIndex + 1] & 0xff) << 16) |
                            ((indexData[
                                    indexDataIndex + 2] & 0xff) << 8) |
                            (indexData[indexDataIndex + 3] & 0xff);
                offset = ((indexData[
                        indexDataIndex +
                        4] & 0xff) << 24) | ((indexData[
                        indexDataIndex + 5] & 0xff) << 16) |
                         (indexData[
                                 indexDataIndex +
                                 6] & 0xff) << 8 | (indexData[
                        indexDataIndex +
                        7] &
                                                    0xff);

                // A zero length marks a tile that is absent from the archive; this outcome is not
                // stored in the lookup map.
                if (0 == count) {
                    return data;
                }

                // read that data
                BufferedInputStream buf = null;

                try {
                    // open stream
                    fileName = getUrl();

                    // Each read opens its own stream at the start of the asset and skips forward,
                    // so no stream is kept between calls.
                    buf = openAsset(fileName);
                    if (null == buf) {
                        return data;
                    }

                    long skipTo = buf.skip(offset);

                    // A short skip means the stored offset lies beyond the readable data, so
                    // nothing is returned.
                    if (skipTo != offset) {
                        CLogger.infoWithTag(TAG,
                                "dataForTileNamed -- " + "unable to" +
                                " skip(seek) the desired number of bytes for" +
                                " tile: " + filename);

                        return data;
                    }

                    // read data as raw bytes (compressed)
                    byte[] fileData = new byte[ count ];

                    try {
                        int cnt = buf.read(fileData, 0, count);
                        buf.close();
                        buf = null;

                        // The single read must return the full length; a shorter count is treated
                        // as a failure.
                        if (cnt != count) {
                            CLogger.infoWithTag(TAG, "dataForTileNamed -- " +
                                              "unable to read the desired number" +
                                              " of raw bytes for tile: " +
                                              filename);
                            return data;
                        }

                        // The tile type selects the buffer multiplier that ArchiveReader uses when
                        // expanding.
                        BufferMultiplier bufMultiplier = BufferMultiplier.forTileType(this.getType());

                        if (true == expand) {
                            data = ArchiveReader.expand(fileData, bufMultiplier);
                        }
                        else {
                            data = new ByteArrayOutputStream(cnt);
                            data.write(fileData, 0, cnt);
                        }

                        boolean b = (null != data);

                        // Only the first outcome for a name is stored, and isCached answers from
                        // it afterwards without reading again.
                        if (false == tileExists.containsKey(filename)) {
                            tileExists.put(filename, b);
                        }

                        if (verbose) {
                            uncompressed = (null != data) ? data.size() : 0;
                            // Expanded size divided by ArchiveReader's buffer unit, shown with two
                            // decimals in US format so the decimal mark does not vary by locale.
                            float units = (float) uncompressed / ArchiveReader.getBufferUnits();
                            String units_str =
                                    String.format(Locale.US, fileFormat, units);
                            compressed = count;

                            String bufferSize = bufMultiplier.toString();
                            bufferSize += " (x" + bufMultiplier.getValue() + ")";

                            String logMessage;

                            logMessage = "dataForTileNamed -- " +
                                         "bytes for tile: " + filename + " ; " +
                                         "compressed: " + compressed + " ; " +
                                         "uncompressed: " + uncompressed + " ; " +
                                         "buffer units: " + units_str + " ; " +
                                         "multiplier: " + bufferSize;

                            CLogger.logAtPriority(TAG, Log.INFO, logMessage);

                            logMessage = "dataForTileNamed -- " +
                                         "num tiles in hash: " + tileExists.size();

                            CLogger.logAtPriority(TAG, Log.INFO, logMessage);
                        }
                    }
                    catch (Exception e) {
                        // problem reading the tile: return whatever data we have so far
                    }
                }
                catch (Exception e) {
                    // Failures in opening or skipping land here and return null, since data has
                    // not been set yet.
                    CLogger.errorWithThrowable(TAG,
                            "dataForTileNamed -- " + "problem: ", e
                    );
                }
                finally {
                    // buf is null once it was closed after the read, so this only closes streams
                    // left open by an early return or a failure.
                    if (null != buf) {
                        try {
                            buf.close();

                            buf = null;
                        }
                        catch (Exception e) {
                            CLogger.error(TAG,
                                    "dataForTileNamed -- " +
                                    "failed to close stream");
                        }
                    }
                }
            }
        }

        return data;
    }

    /**
     * Turns on the per-tile size logging in dataForTileNamed.
     */
    public void setVerbose(final boolean val) {
        verbose = val;
    }
}
