package com.evledor.offshore.ported;

import com.evledor.interop.GribManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.TileType;
import app.files.AssetTiles;

import java.io.ByteArrayOutputStream;
import java.util.Date;

//-----------------------------------------------------------------
// TILE MANAGER SINGLETON
//-----------------------------------------------------------------

public class TileManager {
	//=========================================================
	// private (static) attributes
	//=========================================================

    private static final String TAG = "d0";
    
    /**
     * Stored as the vector cache's label; the three %s placeholders are filled in wherever the
     * label is formatted.
     */
    private static final String VECTOR_TILE_NAME_PATTERN = "mapvector-%s-%s-%s.pbf";

    //=========================================================
    // data fields
    //=========================================================

    private static BaseTileSource rasterCache;
    private static BaseTileSource vectorCache;
    private static final TileManager instance = new TileManager();

    //=========================================================
    // static methods
    //=========================================================

    public static TileManager getInstance() {
        return instance;
    }

    /**
     * Returns null for any type other than RASTER or VECTOR, or when the matching cache has not
     * been created yet; callers must check for null.
     */
    public static BaseTileSource getCache( TileType type ) {
        BaseTileSource rc = null;

        if ( TileType.RASTER == type )
            rc = rasterCache;
        else if ( TileType.VECTOR == type )
        	rc = vectorCache;

        return rc;
    }

    /**
     * The cache of the given type as a tile index; its availability follows the cache.
     */
    public static TileIndex getTileIndex( TileType type ) {
        return new TileIndex( getCache( type ) );
    }

    //=========================================================
    // ctor and init
    //=========================================================

    private void initVectorTiles() {
        // Each call builds a new vector cache and replaces the previous one, so calling init()
        // again discards any tiles already loaded.
        vectorCache = new TileCache();
        vectorCache.setType( TileType.VECTOR );
        vectorCache.setLabel( VECTOR_TILE_NAME_PATTERN );

        // load our static vector tile archive file from assets if we can...
        vectorCache.saveTile( "asset://tiles/VectorTiles.pwt", false );

        // set its timestamp if we can...
        long tileFileTimestamp = AssetTiles.getVectorTilesTimestamp();
        // A timestamp of 0 or less means none is available, and the cache date is left unset. The
        // timestamp is in seconds, e.g. 1700 s becomes 1,700,000 ms. Because the timestamp is a
        // long, the multiplication is done in long arithmetic.
        if ( 0 < tileFileTimestamp ) {
            Date when = new Date( 1000 * tileFileTimestamp ); // convert secs to millisecs
            vectorCache.setDate( when );
        }
    }

    /**
     * Only the vector cache is set up here; the raster cache is left as it is.
     */
    public void init() {
        initVectorTiles();
    }

    //=========================================================
    // grib tile and vector tile methods
    //=========================================================

    public ByteArrayOutputStream readGribTile( String name ) {
        final String TAG2 = TAG;
        ByteArrayOutputStream baos = null;

        // A null name yields null rather than an exception.
        if ( name == null )
            return null;

        // name is split on '~': the 1st piece carries the "mapgrib-" prefix
        // followed by the grib name, the 2nd piece is the grid name.

        String[] pieces = name.split( "~" );
        // At least two '~' pieces are required, and any after the second are ignored. For example,
        // "mapgrib-ABC~G1" gives grib "ABC" and grid "G1". Any text before the prefix is dropped
        // as well.
        if ( (null != pieces) && (2 <= pieces.length) ) {
            String tileFileName = pieces[ 0 ];
            String prefix = "mapgrib-"; // length == 8; strip off below
            String gribName;
            int index;
            index = tileFileName.indexOf( prefix );
            if ( -1 == index ) {
                CLogger.infoWithTag( TAG2, "dataForGribTileNamed -- cannot parse 'name'; did not find expected prefix. Returning null." );
                return null;
            }
            // otherwise get the 'withoutPrefix' substring...
            gribName = tileFileName.substring( index + prefix.length() );
            String gridName = pieces[ 1 ];
            byte bytes[] = GribManager.instance().readData( gribName, gridName );
            int length = bytes.length;
            // The stream is sized to the data up front, so it does not grow while the bytes are
            // copied.
            baos = new ByteArrayOutputStream( length );
            baos.write( bytes, 0, length );
        }
        else
        	CLogger.infoWithTag( TAG2, "dataForGribTileNamed -- cannot parse 'name', not enough pieces. Returning null." );

        return baos;
    }

}
