/*
 * A tile archive whose constructor runs the PwtTileArchive setup and then turns verbose output
 * off; it adds no other behaviour.
 */
package com.evledor.offshore.ported;

//-----------------------------------------------------------------
// TILE CACHE SUBCLASS
//-----------------------------------------------------------------

public class TileCache extends PwtTileArchive {
	//=========================================================
	// public (static) attributes
	//=========================================================

    public static final String TAG = "c"; 

    //=========================================================
    // ctor and initialization
    //=========================================================

    public TileCache() {
        super();

        // Every new cache has verbosity off, whatever the parent's default.
        setVerbose(false);
    }

}
