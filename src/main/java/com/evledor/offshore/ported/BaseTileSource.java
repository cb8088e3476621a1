package com.evledor.offshore.ported;

import android.content.res.AssetManager;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.TileType;
import com.evledor.offshore.OffshoreApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseTileSource {
	static public final String TAG = "c0";

	protected static final String FILE_OPENED = "File Opened";
	protected static final String FAILED_TO_OPEN = "Failed to open file";

	/**
	 * Matches three digit runs joined by slashes. Because parseZxy uses find(), the match may sit
	 * inside a longer name: "tiles/18/98565/122526.png" gives {"18", "98565", "122526"}.
	 */
	private static final String COORDS_REGEX = "(\\d+)[/](\\d+)[/](\\d+)";

	protected static final int SIZE_LENGTH = 4;

	private TileType type;
	private String label;
	private String url;
	private int tileY;
	private int tileX;
	private Date date;

	protected static void logEvent(String xtagPrefix, String xfilename) {
	    BaseDownloadItem.showMessage(xtagPrefix, xfilename);
    }

	/** Extracts the [xyz] components from 'tilename' using regexp where components are delimited
	 *  using '/'. For example: "18/98565/122526" => {18, 98565, 122526}.
	 * @param tilename The string to be regexp'ed for [xyz] components.
	 * @return The components or null if parsing failed.
	 */
	protected static String[] parseZxy(String tilename) {
		String methodName = TAG + "getZXY -- ";
		String[] result = null;

		if ( tilename == null ) {
			CLogger.logAtPriority(TAG, android.util.Log.ERROR, methodName + "'tilename' cannot be null!");
			return null;
		}

		// The pattern is compiled on every call. The result stays null when no z/x/y run is found,
		// so callers must null-check.
		Pattern pattern = Pattern.compile(COORDS_REGEX);
		Matcher matcher = pattern.matcher(tilename);

		if ( matcher.find() ) {
			String[] parsed = { matcher.group(1), matcher.group(2), matcher.group(3) };
			result = parsed;
		}
		return result;
	}

	/**
	 * Every new source starts at tile position (0, 0) through init.
	 */
	public BaseTileSource() {
		init();
	}

	private void init() {
		setTileXY(0, 0);
	}

	abstract public ByteArrayOutputStream loadTile(String xtilename);
	
	abstract public boolean isCached(String xtilename);
	
	abstract public void saveTile(String xfilename, boolean xdeleteAfterSave);
	
	abstract public boolean isReady();
	
	public String getUrl() {
		return url;
	}

	public int getTileY() {
		return tileY;
	}
	
	public int getTileX() {
		return tileX;
	}

	public String getLabel() {
		return label;
	}
	
	public TileType getType() {
		return type;
	}

	public void setUrl(String xurl) {
		if ( xurl.startsWith("obb://")  ||  xurl.startsWith("asset://") ) {
			this.url = xurl;
		} else {
			this.url = "asset://"+xurl;
		}
	}

	public void setDate(Date xdate) {
		this.date = xdate;
	}

	public void setTileXY(int xx, int xy) {
		this.tileX = xx;
		this.tileY = xy;
	}

	public void setLabel(String xlabel) {
		this.label = xlabel;
	}

	public void setType(TileType xtype) {
		this.type = xtype;
	}

	protected BufferedInputStream openAsset(String xurl) {
		String methodName = "streamAsset -- ";

		BufferedInputStream bufferedAssetStream = null;
		if ( xurl == null  ||  xurl.length() == 0 ) {
			// nothing to open
		} else
			try {
		       if (xurl.startsWith("asset://")) {
		    	   String filename = xurl.substring(8);
		    	   AssetManager assets = OffshoreApp.getContext().getResources()
		    			   			.getAssets();

		    	   InputStream assetStream = assets.open(filename);

		    	   if ( assetStream != null ) {
			    	   bufferedAssetStream  = new BufferedInputStream(assetStream);
		    	   } else {
		    		    String message = "WARNING: " + methodName
		    		            + "did not find, or unable to stream, asset with filename: "
		    		            + filename;
		    		    CLogger.warn(TAG, message);
		    	   }
		        } else {
		        	// not an 'asset://' prefixed pathname
		        }
		    } catch (Exception e) {
		    	// something went wrong
		    	CLogger.warn(TAG, "WARNING: " + methodName
		    	        + "did not find, or unable to stream, asset with url: "
		    	        + xurl + " (" + e + ")");
		    }
		return bufferedAssetStream;
	}
}
