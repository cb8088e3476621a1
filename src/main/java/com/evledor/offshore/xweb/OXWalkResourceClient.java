/*
 * Intercepts resource loads for a Crosswalk web view and answers some of them from local data, so
 * the page can show map tiles, grib data, upload images and a placeholder tile without a network
 * fetch. Vector and raster tiles are looked up first in a TileIndex archive and then in the AQuery
 * file cache. Tiles that are missing can be downloaded through AQuery, and its callback records
 * any failure. Three per-instance collections hold tile state, guarded by static locks: names
 * being requested, names that failed, and urls known to be available. The constructor runs init(),
 * which must have created the AQuery instance and its ImageView before downloadTile can work. Load
 * errors are sent to handleConnectionError, which decides whether the owning fragment is told
 * about them.
 */
package com.evledor.offshore.xweb;

import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.SentryLogger;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import androidx.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.NotOverriddenException;
import com.evledor.mobile.android.web.TileType;
import com.evledor.mobile.android.web.TileUtils;
import com.evledor.mobile.android.web.WebViewErrorReason;
import com.evledor.mobile.android.xweb.PWXWebViewFragment;
import com.evledor.mobile.android.xweb.ResourceClientListener;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.dwnld.DownloadOwner;
import com.evledor.offshore.ported.TileIndex;
import com.evledor.offshore.ported.TileManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.utils.FileNameUtils;
import com.evledor.util.StringMap;
import com.evledor.util.PWConnectionHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * Resource client that serves local responses for intercepted requests, tracks per-tile download
 * state and forwards load errors to its fragment; build it only through the two-argument
 * constructor, since the one-argument constructor always throws.
 */
@SuppressWarnings("unused")
@Keep
public class OXWalkResourceClient extends XWalkResourceClient implements ResourceClientListener
{
    /** Class name  for logging/tagging purposes. */
    private static String TAG = OXWalkResourceClient.class.getSimpleName();

    /** Web page representing this app in the store **/
    private static final String WEB_PAGE_PREFIX = "http://play.google.com/store/apps/details?id=";

    /** Error message for 'cancelled' tiles **/
    private static final String CANCEL = "cancel";

    /** message for retrying a DOWNLOAD **/
    private static final String RETRY = "retry";

    /** Error message for connection errors **/
    private static final String CONNECT_FAILURE = "Connection Failure";

    /** need to have this when making 'fake' http responses ... **/
    private static final int HTTP_OK = 200;
    private static final String HTTP_OK_REASON = "OK";
    private static final int HTTP_NOT_FOUND = 404;
    private static final String HTTP_NOT_FOUND_REASON = "Not Found";

    /** AQuery error codes **/
    private static final int NETWORK_ERROR_CODE = -101;
    private static final int AUTH_ERROR_CODE = -102;
    private static final int TRANSFORM_ERROR_CODE = -103;

    /** javascript mime **/
    protected static final String JS_MIME = "text/javascript";

    /** css mime **/
    protected static final String CSS_MIME = "text/css";

    /** log tag for the AQuery callback **/
    private static final String AQUERY_CALLBACK = "AQuery.callback";

    /** Reference to this app package for store lookups **/
    private static final String CLIENT_APP_PACKAGE = "com.evledor.mobile.android";

    /** initial capacity of the available-tiles set **/
    private static final int INITIAL_CAPACITY = 666;

    /** max number of connection errors tolerated before reporting them all  */
    private static final int MAX_ERRORS = 20;

    private static final int MIN_ARCHIVE_ZOOM = 0;

    /** File name to respond with for 'never_found' ... **/
    private static final String NEVER_FOUND = "never_found.png";

    /** default response headers **/
    protected static Map<String, String> sResponseHeaders;

    /**
     * Fills the shared default headers once when the class loads; every response built here either
     * uses this map directly or starts from a copy of it.
     */
    static
    {
        if (sResponseHeaders == null)
        {
            // initialize default response headers...
            sResponseHeaders = new HashMap<String, String>(1);
            // A wildcard CORS header, so that page scripts from any origin can read the synthetic
            // responses.
            sResponseHeaders.put("Access-Control-Allow-Origin", "*");
        }
    }

    //
    // Instance fields...
    //

    /** Owning fragment. */
    private PWXWebViewFragment mXWebFragment;

    /** level of page loading progress  **/
    private int mLoadingProgress;

    /** error reason for onReceive errors  **/
    private WebViewErrorReason mLastReason = WebViewErrorReason.INVALID;

    /** AQuery instance for tile loading  **/
    private AQuery mAQuery;

    /** whether map tile requests are served locally  **/
    private boolean mUseTileCache = true;

    /** whether AQuery is used for tile downloads **/
    private boolean mUseAQuery;
    
    /** temporary image for AQuery **/
    private ImageView mTempImage;

    /** Here we keep track of outstanding tile requests **/
    private volatile ArrayList<String> mRequestingTiles = new ArrayList<>();
    /**
     * Static, so a single lock guards the requesting and failed lists of every instance; code
     * holding it may then take SET_LOCK, and nothing here takes the two locks in the opposite
     * order.
     */
    private static final Object LIST_LOCK = new Object();

    /** failed (cancelled) tiles  **/
    private volatile ArrayList<String> mFailedTiles = new ArrayList<>();

    /** collection of available tiles **/
    private volatile HashSet<String> mHaveTiles = new HashSet<>(INITIAL_CAPACITY);
    /**
     * Static lock for mHaveTiles, shared by all instances; it is only ever taken alone or inside
     * LIST_LOCK.
     */
    private static final Object SET_LOCK = new Object();

    private static final Object CLEAR_CACHE = new Object();

    /** count of connection errors **/
    private static int sErrorCount = 0;

    /** log the urls of intercepted requests **/
    private boolean LOG_INTERCEPTED_REQUESTS = false;

    /**
     * Static monitor that downloadTile holds for its whole body, so download requests from all
     * instances are serialised.
     */
    private static final Object sLoadResource = new Object();
    private static int hasMapTileRequestCount;

    //
    // ctors, factories if required, et al below ...
    //

    /**
     * Not to be used; always throws.
     */
    private OXWalkResourceClient(XWalkView view)
    {
        // The parent constructor runs first, and the exception then stops construction, so no
        // instance can exist without a fragment.
        super(view);
        throw new NotOverriddenException("OXWalkResourceClient - using wrong <ctor>");
    }

    /**
     * Result of a tile lookup. haveTile returns INVALID, OTHER, CANCEL, AVAILABLE, PWT, AQUERY,
     * REQUESTING or NO, downloadTile returns REQUESTING or CANCEL, and getTileUrl and hasMapTile
     * turn these states into their answers.
     */
    @Keep
    private enum MapTileCacheState { INVALID, OTHER, PWT, AQUERY, AVAILABLE, REQUESTING, CANCEL, NO, ZOOM_SMALL }

    /**
     * Maps the numeric status from an AQuery callback to a name for logging; the negative values
     * match the NETWORK, AUTH and TRANSFORM constants above.
     */
    private enum AjaxErrorCode
    {
        UNEXPECTED_CODE(-1),
        NETWORK_ERROR(-101),
        AUTH_ERROR(-102),
        TRANSFORM_ERROR(-103);

        public final int code;

        AjaxErrorCode(int theCode)
        {
            this.code = theCode;
        }

        /**
         * Linear search over the values; any code that is not listed, such as 404 or 500, maps to
         * UNEXPECTED_CODE, while -102 maps to AUTH_ERROR.
         */
        public static AjaxErrorCode fromCode(int theCode)
        {
            AjaxErrorCode[] codes = AjaxErrorCode.values();
            for (int i=0; i<codes.length; i++)
            {
                if (theCode == codes[i].code)
                {
                    return codes[i];
                }
            }
            return UNEXPECTED_CODE;
        }
    }

    //
    // Methods below this point ...
    //

    private void addTileRequest(String tileName)
    {
        // Adds the name only if it is not already present, so a tile appears at most once in the
        // list; after cleanup() the list is null and the call does nothing.
        synchronized (LIST_LOCK)
        {
            if ((mRequestingTiles != null) && (!mRequestingTiles.contains(tileName))) mRequestingTiles.add(tileName);
        }
    }

    /**
     * Reads the field into a local first, so the null check and the lookup act on the same list
     * object.
     */
    private boolean cancelledTile(String tileName)
    {
        synchronized (LIST_LOCK)
        {
            ArrayList<String> failed = mFailedTiles;
            return (failed != null && failed.contains(tileName));
        }
    }

    /**
     * Removes the name from both the requesting and failed lists, so later lookups no longer
     * report it as queued or cancelled; it is called once a tile has been served.
     */
    private void cleanupTileLists(String tileName)
    {
        synchronized (LIST_LOCK)
        {
            if (mRequestingTiles != null) mRequestingTiles.remove(tileName);
            if (mFailedTiles != null) mFailedTiles.remove(tileName);
        }
    }

    /** Request a download of the tile via AQuery, if downloads are allowed and we are connected. */
    private MapTileCacheState downloadTile(String tileName, String tileUrl)
    {
        // The whole decision runs under the static monitor, so two callers cannot both see a tile
        // as not yet requested and start duplicate downloads.
        synchronized (sLoadResource)
        {
            // Both the download-on-demand setting and a freshly refreshed connection state must
            // allow the download; if either fails, the method falls through to CANCEL.
            boolean downloadable = tilesDownloadable();
            boolean connected = PWConnectionHelper.refreshConnected();

            if (!mUseAQuery)
            {
                CLogger.logAtPriority(TAG, Log.WARN, "mUseAQuery is false; skipping download");
                downloadable = false;
            }

            if (downloadable && connected)
            {
                try
                {
                    // The requesting flag is read before the cancel check, but a cancel still
                    // takes priority: a tile that is both failed and queued returns CANCEL.
                    boolean requesting = requestingTile(tileName);

                    if (cancelledTile(tileName))
                    {
                        CLogger.warn(TAG, "downloadTile -- WARNING: tile is cancelled: " + tileName);
                        return MapTileCacheState.CANCEL;
                    }

                    if (requesting)
                    {
                        CLogger.warn(TAG, "downloadTile -- WARNING: tile is already requested: " + tileName);
                        return MapTileCacheState.REQUESTING;
                    }

                    // Null here means cleanup() ran or init() never did. The throw is caught
                    // below, so the tile is marked failed and downloads on demand are switched
                    // off.
                    if ((mAQuery == null) || (mTempImage == null))
                    {
                        throw new NotOverriddenException("downloadTile -- " + "either AQuery or TempImage is null!");
                    }

                    CLogger.logAtPriority(TAG, Log.DEBUG, "downloadTile -- requesting download via AQuery: " + tileName);
                    // The fetch is asynchronous into the temporary ImageView, and its result is
                    // reported to the callback from makeAQueryCallback. The tile is added to the
                    // requesting list only after the request has been issued, so if image()
                    // throws, the tile is never listed as requesting.
                    mAQuery.id(mTempImage).image(tileUrl, false, true, 0, 0, makeAQueryCallback());
                    addTileRequest(tileName);

                    return MapTileCacheState.REQUESTING;
                }
                catch (Exception e)
                {
                    CLogger.infoWithThrowable(TAG, "problem in downloadTile", e);
                    // updateFailedTiles also calls setTilesDownloadable(false), so one failed
                    // request turns off downloads on demand for every tile.
                    updateFailedTiles(tileName);
                }
            }

            return MapTileCacheState.CANCEL;
        }
    }
    
    /**
     * Opens a bundled empty stylesheet. It returns null if the asset cannot be opened, and the
     * empty response is then built with a null body.
     */
    private InputStream emptyCssStream()
    {
        InputStream result = null;

        try
        {
            Context ctx = OffshoreApp.getContext();
            AssetManager am = ctx.getAssets();
            String path = "static/stylesheets/empty.css";
            result = am.open(path);
        }
        catch (IOException e)
        {
            // ignore
        }
        
        return result;
    }

    /** Get response for an AQuery cached tile. */
    private XWalkWebResourceResponse getAQueryResourceResponse(InputStream data, String mime, XWalkWebResourceRequest request)
    {
        XWalkWebResourceResponse response = null;

        try
        {
            // Any exception from building the response is logged and gives null, so callers must
            // check the result and fall back.
            response = createXWalkWebResourceResponse(mime, "base64", data, HTTP_OK, HTTP_OK_REASON, sResponseHeaders);
        }
        catch (Exception e)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getAQueryResourceResponse -- " + "problem creating response: ", e);
        }

        if (response == null)
        {
            CLogger.warn(TAG, "getAQueryResourceResponse -- " + "response was unexpected null!");
        }

        return response;
    }

    /**
     * Unlike the other builders, this one passes no encoding and does not catch exceptions from
     * createXWalkWebResourceResponse.
     */
    private XWalkWebResourceResponse getEmptyResourceResponse(InputStream theInverse, String mimeType, XWalkWebResourceRequest request)
    {
        XWalkWebResourceResponse result = createXWalkWebResourceResponse(mimeType, null, theInverse, HTTP_OK, HTTP_OK_REASON, sResponseHeaders);

        if (result == null)
        {
            CLogger.warn(TAG, "getEmptyResourceResponse -- " + "response was unexpected null!");
        }

        return result;
    }

    /** Get response for grib tile */
    private XWalkWebResourceResponse getGribResourceResponse(InputStream data, String mimeType, XWalkWebResourceRequest request, String gribName)
    {
        XWalkWebResourceResponse response = null;
        int statusCode = HTTP_OK;
        String reasonPhrase = HTTP_OK_REASON;

        // A null stream means the grib bytes could not be copied intact, so the response carries a
        // 404 status instead of 200; a response is still returned.
        if (null == data)
        {
            CLogger.logAtPriority(TAG, Log.ERROR, "getGribResourceResponse -- " + "input stream is null!");
            statusCode = HTTP_NOT_FOUND;
            reasonPhrase = HTTP_NOT_FOUND_REASON;
        }
        else
        {
            try
            {
                int dataSize = data.available();
            }
            catch (Exception e)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getGribResourceResponse -- " + "failed to get 'data' size", e);
            }
        }

        // The headers are copied so that the extra entries do not change the shared defaults.
        // Last-Modified is set to the current time and caching is disabled, so the view asks again
        // on each load instead of reusing old grib data.
        StringMap headers = new StringMap(sResponseHeaders);
        DateTime responseTime = DateUtils.nowUTC();
        if (responseTime != null)
        {
            headers.put("Last-Modified", DateUtils.formatWhen(responseTime));
        }
        headers.put("Cache-Control", "no-cache, no-store, must-revalidate");

        response = createXWalkWebResourceResponse(mimeType, "base64", data, statusCode, reasonPhrase, StringMap.toMap(headers, String.class,
                String.class));
        if (response == null)
        {
            CLogger.logAtPriority(TAG, Log.ERROR, "getGribResourceResponse -- " + "'createXWalkWebResourceResponse' response was unexpectedly null!");
        }

        return response;
    }

    /**
     * Get a grib tile to back the response...
     */
    private XWalkWebResourceResponse getGribTile(XWalkView view, XWalkWebResourceRequest request, String theUrl)
    {
        XWalkWebResourceResponse result = null;

        try
        {
            // Reads the grib bytes into memory and wraps them in a byte-array stream for the
            // response body.
            TileManager tm = TileManager.getInstance();
            if (tm != null)
            {
                ByteArrayOutputStream baos = tm.readGribTile(theUrl);
                // The size is taken before the buffer is closed; it is compared below with what
                // the copied stream reports.
                int sz = baos == null ? 0 : baos.size();

                if (baos != null)
                {
                    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

                    try
                    {
                        baos.close();
                        baos = null;
                    }
                    catch (Exception e)
                    {
                        String msg = "getGribTile -- " + "problem closing baos";
                    }

                    int baisSz;
                    try
                    {
                        baisSz = bais.available();
                    }
                    catch (Exception e)
                    {
                        CLogger.logAtPriority(TAG, Log.DEBUG, "getGribTile -- " + "problem in 'available'");
                        baisSz = -1;
                    }

                    // Any mismatch, or a failed available() shown as -1, drops the stream. For
                    // example, 4096 bytes read but 4000 available gives a null body, and the
                    // response becomes a 404.
                    if (((-1 == baisSz) || (sz != baisSz)))
                    {
                        CLogger.logAtPriority(TAG, Log.ERROR, "getGribTile -- " + "failed to copy 'grib' tile (baos to bais; different lengths) !");
                        bais = null;
                    }

                    // gribName is passed on to getGribResourceResponse.
                    String gribName = DownloadOwner.gribUuidFromUrl(theUrl);

                    result = getGribResourceResponse(bais, "application/octet-stream", request, gribName);
                    if (result == null)
                    {
                        CLogger.logAtPriority(TAG, Log.WARN, "getGribTile -- unable to generate resource response for 'Grib' tile ; url: " + theUrl);
                    }
                }
                else
                {
                    CLogger.infoWithTag(TAG, "getGribTile -- failed to find 'grib' tile for url: " + theUrl);
                }
            }
            else
            {
                CLogger.logAtPriority(TAG, Log.ERROR, "getGribTile -- " + "TileManger.getSingleton returned null!");
            }
        }
        catch (Exception e)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getGribTile -- " + "problem: ", e);
        }

        return result;
    }

    /**
     * Need to pick up default grib/pwt map tile requests
     */
    private XWalkWebResourceResponse getMapTile(XWalkView view, XWalkWebResourceRequest request)
    {
        // Returns null when the request is not served locally; shouldInterceptLoadRequest then
        // goes on to its own checks and finally to the default loader.
        XWalkWebResourceResponse result = null;
        String loadUrl = urlFromRequest(request);
        
        if (loadUrl == null)
        {
            CLogger.debug(TAG, "getMapTile -- " + "url is null!");
            return null;
        }

        // The tile type comes from the url. GRIB uses its own reader, VECTOR and RASTER count as
        // archive types served from the tile index or the AQuery cache, and every other type
        // returns null.
        TileType type = TileUtils.forUrl(loadUrl).getType();
        boolean isGrib = (TileType.GRIB == type);
        boolean isVector = (TileType.VECTOR == type);
        boolean isRaster = (TileType.RASTER == type);
        boolean isArchive = (isVector || isRaster);

        if (isGrib)
        {
            result = getGribTile(view, request, loadUrl);
        }
        else if (!isArchive)
        {
            // Urls containing these two substrings return null without the unsupported-type error
            // log.
            if (loadUrl.contains("chat-uploads")) 
            {
                return null;
            } 
            else if (loadUrl.contains("cloudfront.net")) 
            {
                return null;
            }
            
            CLogger.logAtPriority(TAG, Log.ERROR, "getMapTile -- Unsupported tile type(" + type + ") ; url: " + loadUrl);
            return null;
        }
        else
        {
            try
            {
                boolean success = false;
                TileIndex ti = TileManager.getTileIndex(type);
                if (ti != null)
                {
                    // The archive's url format is filled with the three coordinates taken from the
                    // request and an extension. Vector tiles get TileUtils.DOT_PBF and raster
                    // tiles TileUtils.DOT_PNG, so the lists and the availability set below are
                    // keyed by this formatted url, not by the request url.
                    String fmt = ti.getUrlFormat();
                    if (!TextUtils.isEmpty(fmt))
                    {
                        String[] coords = TileUtils.getTileCoords(loadUrl);
                        if (null == coords) // no tile coordinates in the url
                        {
                            return null;
                        }
                        
                        String url = null;

                        if (isVector)
                        {
                            url = String.format(Locale.US, fmt, coords[0], coords[1], coords[2], TileUtils.DOT_PBF);
                        }
                        else if (isRaster)
                        {
                            url = String.format(Locale.US, fmt, coords[0], coords[1], coords[2], TileUtils.DOT_PNG);
                        }

                        ByteArrayOutputStream baos = null;
                        
                        // An empty buffer counts as a miss, the same as null, so the code goes on
                        // to the AQuery cache instead of serving a zero-length tile.
                        if ((ti != null) && (ti.isAvailable()))
                        {
                            baos = ti.getTileData(url);
                            success = ((baos != null) && (baos.size() != 0));
                        }

                        // got bytes from the pwt
                        if (success)
                        {
                            // The lists are cleared before the response is built. If that step
                            // then fails, updateFailedTiles puts the tile back on the failed list.
                            cleanupTileLists(url);

                            // NB: RETURN (response)!
                            try
                            {
                                InputStream bais = new ByteArrayInputStream(baos.toByteArray());
                                baos.close();
                                baos = null;

                                result = getResourceResponse(bais, TileUtils.getMimeType(type), request);
                                if (result != null)
                                {
                                    setTileAvailable(url);
                                    return result;
                                }
                                else
                                {
                                    CLogger.infoWithTag(TAG, "getMapTile -- unable to generate resource response for 'Map' tile ; url: " + loadUrl);
                                    updateFailedTiles(url);
                                }
                            }
                            catch (Exception e)
                            {
                                CLogger.debugWithThrowable(TAG, "getMapTile -- " + "problem with 'pwt'", e);
                                updateFailedTiles(url);
                            }
                        }

                        // Second source: a file AQuery has already cached for the original request
                        // url. When the AQuery instance is null, as after cleanup(), this lookup
                        // is skipped.
                        if (mAQuery != null)
                        {
                            File tile = mAQuery.getCachedFile(loadUrl);
                            if (tile != null)
                            {
                                cleanupTileLists(url);

                                try
                                {
                                    InputStream is = new BufferedInputStream(new FileInputStream(tile));

                                    // NB: RETURN (response)!
                                    result = getAQueryResourceResponse(is, TileUtils.getMimeType(type), request);
                                    if (result != null)
                                    {
                                        success = true;
                                        setTileAvailable(url);
                                        return result;
                                    }
                                }
                                catch (Exception e)
                                {
                                    CLogger.debugWithThrowable(TAG, "getMapTile -- " + "problem with 'AQuery'", e);
                                    updateFailedTiles(url);
                                }
                            }
                        }

                        // Neither source produced a response, so the url is removed from the
                        // availability set and later checks will not treat it as present.
                        if (!success)
                        {
                            CLogger.debug(TAG, "getMapTile -- failed to find tile: " + url);
                            resetTileAvailable(url);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getMapTile -- " + "problem: ", e);
            }
        }

        return result;
    }
    
    /** Get response for a resource stream. */
    private XWalkWebResourceResponse getResourceResponse(InputStream data, String mimeType, XWalkWebResourceRequest request)
    {
        // Same pattern as getAQueryResourceResponse: 200 with the shared headers, with null
        // returned and logged if building the response throws.
        XWalkWebResourceResponse response = null;

        try
        {
            response = createXWalkWebResourceResponse(mimeType, "base64", data, HTTP_OK, HTTP_OK_REASON, sResponseHeaders);
        }
        catch (Exception e)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getResourceResponse -- " + "problem creating response: ", e);
        }

        if (response == null)
        {
            CLogger.warn(TAG, "getResourceResponse -- " + "response was unexpected null!");
        }

        return response;
    }

    /**
     * Need to pick up local image upload requests
     */
    private XWalkWebResourceResponse getUploadImage(XWalkView view, XWalkWebResourceRequest request)
    {
        // Serves a file for a url under the uploads prefix; it returns null for any other url and
        // for names that step up a directory.
        String loadUrl = urlFromRequest(request);

        if (loadUrl == null)
        {
            CLogger.debug(TAG, "getUploadImage -- " + "url is null!");
            return null;
        }

        String prefix = "pwoffshore:///uploads/";
        if (loadUrl == null) return null;
        if (!loadUrl.startsWith(prefix)) return null;

        // The file name is whatever follows the prefix; for example, the prefix followed by
        // "a/b.jpg" gives "a/b.jpg".
        String imageName = loadUrl.substring(prefix.length());
        if (hasParentSegment(imageName))
        {
            CLogger.warn(TAG, "getUploadImage -- invalid upload name ; url: " + loadUrl);
            return null;
        }
        // The file is then opened inside the try below, so a missing file ends up in the catch and
        // gives null.
        File tile = FileNameUtils.getFile(imageName, false);

        // NB: RETURN (response)!
        try
        {
            XWalkWebResourceResponse response = getResourceResponse(new FileInputStream(tile), "image/*", request);
            if (response != null)
            {
                return response;
            }
            else
            {
                CLogger.infoWithTag(TAG, "getUploadImage -- unable to generate resource response for 'Upload' ; url: " + loadUrl);
            }
        }
        catch (Exception e)
        {
            CLogger.debugWithThrowable(TAG, "getUploadImage -- " + "problem with 'uploads'", e);
        }

        return null;
    }

    /** Whether the name (raw or percent-decoded) contains a '..' path segment. */
    private static boolean hasParentSegment(String name)
    {
        // Splits on both slash and backslash after percent-decoding. For example, "a/%2E%2E/b"
        // decodes to "a/../b" and is rejected, while "a/..b" passes because its segment is "..b",
        // not "..".
        String decoded = Uri.decode(name);
        for (String segment : decoded.split("[/\\\\]"))
        {
            if ("..".equals(segment.trim()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the error reason on the fragment's resource client and decides whether the fragment
     * itself must handle the error, based on the setting, the error type and a running error
     * count.
     */
    public static void handleConnectionError(XWalkView view, int errorCode, String description, String failingUrl, PWXWebViewFragment webFrag)
    {
        PWConnectionHelper.refreshConnected();
        // When this setting is true, every error is passed to the fragment right away, skipping
        // the fatal check and the error count.
        boolean stifle = SettingsManager.showAllErrors();
        boolean fatalError;

        StringBuilder sb = new StringBuilder();
        sb.append("Description: " + description).append("\n");
        sb.append("Code: [" + errorCode + "]").append("\n");
        sb.append("Url: " + failingUrl + "]").append("\n");
        String error = sb.toString();

        CLogger.infoWithTag(TAG, "handleConnectionError -- error: " + error);
        sb = null; // gc

        WebViewErrorReason reason = WebViewErrorReason.UNKNOWN;
        try
        {
            // Converts the raw code to an enum value; if that throws, reason stays UNKNOWN.
            reason = WebViewErrorReason.valueOf(errorCode);
        }
        catch (Exception e)
        {
            CLogger.errorWithThrowable(TAG, "handleConnectionError -- problem getting WebViewErrorReason", e);
        }
        CLogger.infoWithTag(TAG, "handleConnectionError -- error: " + reason);

        if (webFrag != null)
        {
            XWalkResourceClient irc = webFrag.getResourceClient();
            if (irc != null)
            {
                // The reason is stored on whatever resource client the fragment holds, which may
                // be a different instance from the one that received the error.
                if (irc instanceof ResourceClientListener)
                {
                    ResourceClientListener rcl = (ResourceClientListener) irc;
                    rcl.setLastErrorReason(reason);
                }
                else
                {
                    CLogger.infoWithTag(TAG, "handleConnectionError -- found a resource client, but its not an IXWalkResourceClient!");
                }
            }
        }

        if (webFrag == null)
        {
            CLogger.logAtPriority(TAG, Log.ERROR, "problem in OXWalkResourceClient.handleConnectionError; "
                    + "webFrag is null => can't put up dialogs or do notifications properly. "
                    + "Exiting!");
            return;
        }

        if (stifle)
        {
            webFrag.handleConnectionError(reason);
            return;
        }

        if (reason == null)
        {
            fatalError = true;
        }
        else
        {
            switch (reason)
            {
                // ignore these...
                case ERROR_HOST_LOOKUP:
                    // A host-lookup failure is fatal only when the url contains this host
                    // substring. Otherwise it falls through into the SSL case and is ignored; a
                    // null failingUrl throws here.
                    if (failingUrl.contains("marinewx.example/"))
                    {
                        fatalError = true;
                        break;
                    }
                case ERROR_FAILED_SSL_HANDSHAKE:
                    CLogger.infoWithTag(TAG, "handleConnectionError -- " + "error (" + reason.toString() + ") not fatal. Ignoring...");
                    fatalError = false;
                    break;

                // care about these...
                default:
                    fatalError = true;
            }
        }

        // The count is static and private, and only this line changes it, so it counts errors for
        // the whole process and never goes down.
        sErrorCount += 1; // increment error count...

        // A non-fatal error is reported only once the count is past MAX_ERRORS. With 20, errors
        // one to twenty stay quiet, the twenty-first makes 20 < 21 true, and every later error is
        // reported.
        if (fatalError || (MAX_ERRORS < sErrorCount))
        {
            // add event...
            SentryLogger.unconditionalInfo(CONNECT_FAILURE, "(" + reason.toString() + ")");

            // call up fragment callback...
            webFrag.handleConnectionError(reason);
        }

        return;
    }

    @SuppressWarnings("unused")
    private MapTileCacheState haveTile(String theUrl, String aNotifier)
    {
        // The catch below swallows any Throwable and returns the last status set; this is INVALID
        // unless an assignment ran before the failure.
        MapTileCacheState status = MapTileCacheState.INVALID;

        try
        {
            if (theUrl == null)
            {
                CLogger.logAtPriority(TAG, Log.ERROR, "haveTile -- " + "tileName is null!");
                return MapTileCacheState.INVALID;
            }

            // After cleanup() both lists are null, so every lookup gives INVALID, which getTileUrl
            // maps to "cancel".
            if ((mRequestingTiles == null) || (mFailedTiles == null))
            {
                CLogger.logAtPriority(TAG, Log.ERROR, "haveTile -- " + "requesting or failed tile lists are null!");
                return MapTileCacheState.INVALID;
            }

            TileType type = TileUtils.forUrl(theUrl).getType();
            boolean isMapTile = (TileType.VECTOR == type || TileType.RASTER == type);

            // sanity check
            if (!(isMapTile))
            {
                CLogger.logAtPriority(TAG, Log.ERROR, "haveTile -- got request for type that is not an 'archive' type! : " + type);
                return MapTileCacheState.OTHER;
            }

            // The checks run in a fixed order: failed list, availability set, archive index,
            // AQuery cache, requesting list. For example, a tile that is both cached and queued
            // reports AQUERY, not REQUESTING.
            if (cancelledTile(theUrl))
            {
                status = MapTileCacheState.CANCEL;
                return status;
            }

            if (isTileAvailable(theUrl))
            {
                status = MapTileCacheState.AVAILABLE;
                return status;
            }

            // The AQuery cache is searched under the tile's cache name, while the archive index is
            // asked about the name as given.
            String baseUrl = TileUtils.getCacheName(theUrl);

            TileIndex ti = TileManager.getTileIndex(type);
            if ((ti != null) && ti.isAvailable())
            {
                if (ti.hasTile(theUrl))
                {
                    status = MapTileCacheState.PWT;
                    return status;
                }
            }
            
            if (mUseAQuery && (mAQuery != null))
            {
                File tile = mAQuery.getCachedFile(baseUrl);
                if (tile != null)
                {
                    status = MapTileCacheState.AQUERY;
                    return status;
                }
            }
            
            if (requestingTile(theUrl))
            {
                status = MapTileCacheState.REQUESTING;
                return status;
            }

            // Only reached after the earlier availability check has already been passed; it
            // removes the name if another thread added it in the meantime.
            if (isTileAvailable(theUrl))
            {
                resetTileAvailable(theUrl);
            }
            
            status = MapTileCacheState.NO;
        }
        catch (Throwable e)
        {
            // ignore
        }

        return status;
    }

    /**
     * Membership test on the availability set under SET_LOCK; it can be called while LIST_LOCK is
     * held, as updateFailedTiles does.
     */
    private boolean isTileAvailable(String aUrl)
    {
        synchronized (SET_LOCK)
        {
            HashSet<String> have = mHaveTiles;
            return ((have != null) && (have.contains(aUrl)));
        }
    }

    /**
     * Logs the time since lasttime only when it is above threshold. For example, with 750 ms
     * elapsed, a threshold of 500 logs and a threshold of 750 does not, since the return fires
     * when threshold >= duration.
     */
    public static void logDuration(long lasttime, String name, int threshold, Object data)
    {
        if (showDurationLogs())
        {
            long duration = System.currentTimeMillis() - lasttime;

            // used to throttle how much gets logged if required
            if (threshold >= duration) return;

            String info = (data == null) ?  "" : data.toString();
            CLogger.logAtPriority(TAG, Log.VERBOSE, "time: " + name + " == " + duration + " msec " + info);
        }
    }
    
    /**
     * Builds the callback for one AQuery image request. It updates the tile lists or the download
     * setting by status, then always hands off to the base callback.
     */
    private BitmapAjaxCallback makeAQueryCallback()
    {
        return new BitmapAjaxCallback()
        {
            @Override
            public void callback(final String theUrl, ImageView iv, Bitmap theBitmap, AjaxStatus theStatus)
            {
                if (theStatus != null)
                {
                    int status = theStatus.getCode();
                    // The callback receives a url, but the failed list is keyed by the tile name
                    // derived from it.
                    String cacheName = TileUtils.getTileName(theUrl);

                    if (200 != status)
                    {
                        // Any status other than 200 is a failure, whether it is an HTTP code or
                        // one of AQuery's negative codes.
                        AjaxErrorCode ec = AjaxErrorCode.fromCode(status);
                        String code;

                        switch (ec)
                        {
                            case UNEXPECTED_CODE:
                                code = "Unexpected value (" + status + ")";
                                break;
                            default:
                                code = ec.toString();
                                break;
                        }

                        CLogger.logAtPriority(AQUERY_CALLBACK, Log.DEBUG,
                                "AQuery.callback(makeAQueryCallback) -- " + "BitmapAjaxCallback.callback failed [code: " + code + "] for tile: " + theUrl);

                        // mark the tile as failed, or shut off requests...
                        if (cacheName != null)
                        {
                            // mark as 'failed' ...
                            updateFailedTiles(cacheName);
                        }
                        else
                        {
                            // Without a tile name, no single tile can be marked, so downloads on
                            // demand are turned off directly.
                            setTilesDownloadable(false);
                        }
                    }
                    else
                    {
                        CLogger.logAtPriority(AQUERY_CALLBACK, Log.DEBUG, "AQuery.callback(makeAQueryCallback) -- " +
                                    "got tile: " + (cacheName == null ? "-null-" : cacheName));
                    }
                }

                // Runs whatever the status was, including a null status, so AQuery finishes its
                // own handling of the bitmap.
                super.callback(theUrl, iv, theBitmap, theStatus);
            }
        };
    }

    /**
     * Opens the placeholder tile image from the app's files; it returns null when the file does
     * not exist, is not a regular file, or cannot be opened.
     */
    private InputStream missingTilePng()
    {
        FileInputStream result = null;

        try
        {
            Context ctx = OffshoreApp.getContext();
            File tile = FileNameUtils.getFileFromPath("/os_assets/images/missing_tile_256x256.png");
            if ((tile != null) && tile.exists() && tile.isFile())
            {
                result = new FileInputStream(tile);
            }
        }
        catch (IOException e)
        {
            // ignore
        }

        return result;
    }

    /**
     * Build a store uri (market or web page) for the package named in the url.
     */
    private String rebuildUriForCurrentAppStore(String theUrl)
    {
        // Takes the package name from the text after the first '='. For example, a url containing
        // "market" and ending in "id=abc" gives the market scheme with abc; without "market" it
        // gives the web-page prefix with abc.
        String result;
        String pkgName = CLIENT_APP_PACKAGE;
        boolean toMarket = (theUrl != null) && theUrl.contains("market");

        if (theUrl != null)
        {
            int idx = theUrl.indexOf("=");
            if (-1 < idx)
            {
                // The pre-increment skips the '=' itself. With no '=' in the url, or with a null
                // url, the default package constant is used.
                pkgName = theUrl.substring(++idx);
            }
        }

        if (toMarket)
        {
            result = "market://details?id=" + pkgName;
        }
        else
        {
            result = WEB_PAGE_PREFIX + pkgName;
        }

        return result;
    }

    /**
     * Membership test on the requesting list under LIST_LOCK; it gives false after cleanup() has
     * nulled the list.
     */
    private boolean requestingTile(String theUrl)
    {
        synchronized (LIST_LOCK)
        {
            ArrayList<String> requesting = mRequestingTiles;
            return ((requesting != null) && (requesting.contains(theUrl)));
        }
    }

    private void resetTileAvailable(String aUrl)
    {
        synchronized (SET_LOCK)
        {
            if (mHaveTiles != null) mHaveTiles.remove(aUrl);
        }
    }

    /**
     * Empties both lists but keeps the list objects, unlike cleanup(), which also nulls them.
     */
    private void resetTileLists()
    {
        synchronized (LIST_LOCK)
        {
            if (mRequestingTiles != null) mRequestingTiles.clear();
            if (mFailedTiles != null) mFailedTiles.clear();
        }
    }

    private void setTileAvailable(String aUrl)
    {
        synchronized (SET_LOCK)
        {
            if (mHaveTiles != null) mHaveTiles.add(aUrl);
        }
    }

    /** Returns false when downloads on demand are disabled => download prohibited **/
    private boolean tilesDownloadable()
    {
        boolean tileLoadingAllowed = true;

        try
        {
            // The instance is fetched before the setting is read, and the return value is not
            // used.
            OffshoreSettingsManager.getInstance();

            // If reading the setting throws, the default of true stands, so a read failure does
            // not block downloads.
            tileLoadingAllowed = SettingsManager.getSettingAsBoolean("Map_DownloadOnDemand");
        }
        catch (Exception e)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in tilesDownloadable", e);
        }

        return tileLoadingAllowed;
    }
    
    /**
     * Mark as failed so its not re-requested again ...
     */
    private void updateFailedTiles(String theKey)
    {
        // The move from requesting to failed happens under LIST_LOCK, so other threads never see
        // the tile in both lists or in neither.
        synchronized (LIST_LOCK)
        {
            try
            {
                if (mRequestingTiles != null)
                {
                    mRequestingTiles.remove(theKey);
                }
                if (mFailedTiles != null)
                {
                    if (!mFailedTiles.contains(theKey))
                    {
                        mFailedTiles.add(theKey);
                    }
                }
                // Taking SET_LOCK while holding LIST_LOCK follows the only lock order used in this
                // class.
                if (isTileAvailable(theKey)) resetTileAvailable(theKey); // cleanup as required...
            }
            catch (Exception e)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateFailedTiles -- problem adjusting lists", e);
            }
        }

        // Runs outside the lock, so every failure also switches downloads on demand off in the
        // settings, not just for this tile.
        setTilesDownloadable(false);
    }

    /**
     * This method should null out all references to avoid memory leaks.
     */
    @Override
    public void cleanup()
    {
        // After this the instance is not usable for downloads: downloadTile throws inside its try
        // and marks the tile failed, and getMapTile skips the AQuery cache.
        mTempImage = null;
        mAQuery = null;
        mXWebFragment = null;

        resetTileLists();
        // The lists are nulled after being cleared, and every helper checks for null, so later
        // calls see empty state instead of throwing.
        mRequestingTiles = null;
        mFailedTiles = null;
    }

    /**
     * Gets the error code that occurred.
     * 
     * @return the error code that occurred
     */
    public WebViewErrorReason getLastErrorReason()
    {
        // Holds the reason stored by setLastErrorReason; it starts as INVALID, and init() sets it
        // back to INVALID.
        return mLastReason;
    }

    /**
     * Gets the loading progress of the WebView.
     * 
     * @return the current Webview loading progress
     */
    @Override
    public int getProgress()
    {
        // Holds the last value passed to onProgressChanged; init() sets it back to 0.
        return mLoadingProgress;
    }

    /**
     * Return resource from cache (if available) for requested URL.
     * 
     * @return CachedResource item with details to be sent in XWalkWebResponseResource or null if resource not in cache.
     */
    protected CachedResource getResourceFromCache(XWalkView view, XWalkWebResourceRequest request)
    {
        XWalkWebResourceResponse response = null;

        String loadUrl = urlFromRequest(request);

        if (loadUrl == null)
        {
            CLogger.debug(TAG, "getResourceFromCache -- " + "url is null!");
            return null;
        }

        // Requests are routed by url prefix: bundled assets, local upload images, and everything
        // else, which goes to the map tile path when the tile cache is enabled.
        boolean isAsset = loadUrl.startsWith("file:///android_asset/");
        boolean isUploadImage = loadUrl.startsWith("pwoffshore:///uploads/");

        if (isAsset)
        {
            // Of the asset requests, only names ending with NEVER_FOUND are answered, and they get
            // the placeholder tile image; any other asset url gives no response here.
            if (loadUrl.endsWith(NEVER_FOUND))
            {
                CLogger.infoWithTag(TAG, "getResourceFromCache -- request for ASSET: " + loadUrl);
                InputStream is = missingTilePng();
                if (is != null)
                {
                    response = getResourceResponse(is, "image/png", request);
                }
            }
            else
            {
                CLogger.warn(TAG, "getResourceFromCache -- request for ASSET not fulfilled: " + loadUrl);
            }
        }
        else if (isUploadImage)
        {
            response = getUploadImage(view, request);
        }
        else
        {
            if (mUseTileCache)
            {
                response = getMapTile(view, request);
            }
        }
        
        if (response != null)
        {
            // The wrapper keeps only the response; the url is passed but not stored.
            return new CachedResource(response, loadUrl, null);
        }

        return null;
    }

    /**
     * Gets the Tile URL for the tile name.
     * 
     * @param theTileName
     * @return the cache name of the tile, or notification of failure / retry
     */
    @Override
    public String getTileUrl(String theTileName)
    {
        String url;

        // Checked before haveTile, so a failed tile returns the "cancel" marker without any
        // further lookups.
        if (cancelledTile(theTileName))
        {
            return CANCEL;
        }

        MapTileCacheState state = haveTile(theTileName, "getTileUrl");

        // Callers get either the tile's cache name, the "cancel" or "retry" marker, or, for a
        // non-map url, the name unchanged.
        switch (state)
        {
            case AVAILABLE:
            case AQUERY:
            case PWT:
                url = TileUtils.getCacheName(theTileName);

                // Once a cache name is returned for a found tile, it is dropped from both the
                // requesting and failed lists.
                cleanupTileLists(theTileName);
                break;

            case REQUESTING:
                // A queued tile returns "retry" only while it is not failed and downloads on
                // demand are still allowed; otherwise it returns "cancel".
                url = (cancelledTile(theTileName) || !tilesDownloadable()) ? CANCEL : RETRY;
                break;

            case NO:
            case ZOOM_SMALL:
                CLogger.infoWithTag(TAG, "getTileUrl(" + theTileName + ") " + " -- ZOOM_SMALL | NO > 'cancel'");
                url = CANCEL;
                break;

            case CANCEL:
                CLogger.infoWithTag(TAG, "getTileUrl(" + theTileName + ") " + " -- CANCEL > 'cancel'");
                url = CANCEL;
                break;

            case INVALID:
                url = CANCEL;
                break;

            case OTHER:
                return theTileName;

            default:
                CLogger.infoWithTag(TAG, "getTileUrl -- unexpected tileState of: " + state);
                url = CANCEL;
                break;
        }

        return url;
    }

    /**
     * Gets the web view current fragment.
     * 
     * @return the webViewFragment
     */
    protected PWXWebViewFragment getWebViewFragment()
    {
        return mXWebFragment;
    }

    /** determine if the tile cache has the tile in question  **/
    @Override
    public boolean hasMapTile(String tileName)
    {
        boolean result = false;
        
        // A null name throws at startsWith inside the try, and the Throwable catch leaves the
        // result false.
        String testName = tileName;

        try
        {
            // Only names beginning with "maptile" are considered; any other name returns false at
            // once.
            if (!testName.startsWith("maptile"))
            {
                return result;
            }

            if (cancelledTile(testName))
            {
                return false;
            }

            if (isTileAvailable(testName))
            {
                return true;
            }

            MapTileCacheState state = haveTile(testName, "hasMapTile");

            switch (state)
            {
                case AQUERY:
                case PWT:
                // A tile whose download is in progress counts as present, so the caller waits for
                // it instead of giving up.
                case REQUESTING:
                    result = true;
                    break;
                    
                case CANCEL:
                    CLogger.infoWithTag(TAG, "hasMapTile -- CANCEL in effect for this tile: " + testName + " ; returning false");
                    break;
                    
                case ZOOM_SMALL:
                case NO:
                    // attempt to download tile ...
                    MapTileCacheState ts = downloadTile(tileName, TileUtils.getCacheName(tileName));
                    result = (MapTileCacheState.REQUESTING == ts);
                    break;
                    
                default:
                    CLogger.infoWithTag(TAG, "hasMapTile(" + testName + ") -- not a tile, or invalid request");
                    break;
            }
        }
        catch (Throwable e)
        {
            // ignore
        }

        return result;
    }

    /**
     * Resets the loading state and sets up the AQuery tile downloader.
     */
    protected void init()
    {
        // Called from the constructor and after every load error, so the client state is rebuilt
        // each time.
        mLoadingProgress = 0;

        setLastErrorReason(WebViewErrorReason.INVALID);

        Context ctx = OffshoreApp.getContext();
        // The ImageView uses the application context and only serves as the target for AQuery
        // image requests; it is never shown.
        mTempImage = new ImageView(ctx);
        mAQuery = new AQuery(mTempImage);
        // Downloads are allowed again on every init, and nothing else in this class sets the flag.
        mUseAQuery = true;
        
        // Clearing both lists lets failed tiles be tried again, while the availability set is
        // kept.
        resetTileLists();
    }

    @Override
    public void onProgressChanged(XWalkView view, int progressInPercent)
    {
        if (AppUtils.isDebugEnabled()) 
        {
            String msg = "onProgressChanged -- progress updated to: " + progressInPercent;
        }
        // Only stores the value; getProgress returns it.
        mLoadingProgress = progressInPercent;
    }

    /**
     * Report an error to the host application.
     * 
     * @param view
     *            The WebView that is initiating the callback.
     * @param errorCode
     *            The error code corresponding to an ERROR_*
     * @param description
     *            A String describing the error.
     * @param theFailingUrl
     *            The URL that was being loaded when the error occurred.
     */
    @Override
    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String theFailingUrl)
    {
        try
        {
            CLogger.logAtPriority(TAG, Log.ERROR, "onReceivedLoadError -- " + "processing an error...");
            // Uses this instance's fragment. If the fragment is null after cleanup(),
            // handleConnectionError logs the problem and returns early.
            handleConnectionError(view, errorCode, description, theFailingUrl, mXWebFragment);
        }
        catch (Exception e)
        {
            CLogger.infoWithThrowable(TAG, "problem in onReceivedLoadError", e);
        }
        finally
        {
            // init runs even when error handling throws. After every load error the client starts
            // with a new AQuery, a new temp ImageView, cleared tile lists and progress 0, while
            // the error reason just stored is kept.
            WebViewErrorReason lastReason = mLastReason;
            init();
            // Puts back the reason that was current before init(), which would otherwise reset it
            // to INVALID.
            setLastErrorReason(lastReason);
        }
    }
    
    /**
     * Set the error code that occurred.
     * 
     * @param reason
     */
    @Override
    public void setLastErrorReason(WebViewErrorReason reason)
    {
        // Also called from the static handleConnectionError through the ResourceClientListener
        // interface on the fragment's resource client.
        mLastReason = reason;
    }

    public void setTilesDownloadable(boolean theSetting)
    {
        try
        {
            // If reading the setting throws, true is assumed, so a request to enable does nothing
            // while a request to disable still writes false.
            boolean value = true; // default value...

            try
            {
                value = SettingsManager.getSettingAsBoolean("Map_DownloadOnDemand");
            }
            catch (Exception e)
            {
                CLogger.logAtPriority(TAG, Log.ERROR, "problem getting setting; key: " + "Map_DownloadOnDemand");
            }

            // The setting is written only when it changes, so repeated failures that each call
            // this with false write it once.
            if (value != theSetting)
            {
                SettingsManager.addSettingNative("Map_DownloadOnDemand", Boolean.valueOf(theSetting), "setTilesDownloadable");

                CLogger.logAtPriority(TAG, Log.VERBOSE, "setTilesDownloadable -- " + "key: " + "Map_DownloadOnDemand" + " ; now set to: " + theSetting);

                // Enabling clears the requesting and failed lists, so tiles that were cancelled
                // can be requested again.
                if (theSetting) // if we're enabling ... reset lists to force re-download all as required ...
                {
                    resetTileLists();
                }

                // sanity check ...
                CLogger.logAtPriority(TAG, Log.VERBOSE, "setTilesDownloadable -- " + "setTileLoading returned: " + theSetting);
            }
        }
        catch (Exception e)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "setTilesDownloadable -- problem adjusting lists", e);
        }
    }

    /**
     * Notify the host application of a resource request and allow the application to return the data.
     * 
     * @param view
     *            The 'current' WebView instance.
     * @param request
     *            The resource being requested.
     * @return A XWalkWebResourceResponse containing the response information or null if the WebView should
     *         load the resource by itself
     */
    @Override
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request)
    {
        String urlStr = urlFromRequest(request);
        
        if (LOG_INTERCEPTED_REQUESTS && (urlStr != null)) 
        {
            CLogger.infoWithTag(TAG, "shouldInterceptLoadRequest -- requested url: " + urlStr);
        }
        
        // Local sources are tried first; any response found there is returned as is.
        CachedResource cr = getResourceFromCache(view, request);
        if (cr != null)
        {
            // RETURN...
            XWalkWebResourceResponse response = cr.response;
            if (response != null)
            {
                return response;
            }
        }

        // For a map tile that is already queued or has failed, an empty stylesheet with status 200
        // is returned instead of the default load, so the view does not fetch it again while the
        // download is pending or after it has failed.
        if (mUseTileCache && (urlStr != null))
        {
            boolean isMapTile = false;
            boolean isRGB = false, isVector = false;
            
            TileType type = TileUtils.forUrl(urlStr).getType();
            isVector = (TileType.VECTOR == type);
            isRGB = (TileType.RASTER == type);
            isMapTile = (isRGB || isVector);

            if (isMapTile)
            {
                // don't bother'em...
                boolean isQueued = false;
                boolean isFailed = false;

                // The tile name derived from the url is the key used for the lists here, matching
                // the name the AQuery callback derives from the url it receives.
                String tileName = TileUtils.getTileName(urlStr);

                if (null != tileName)
                {
                    isQueued = requestingTile(tileName);
                    isFailed = cancelledTile(tileName);
                }

                if (isQueued || isFailed)
                {
                    // return a non-cancelled 'empty' response ...
                    return getEmptyResourceResponse(emptyCssStream(), CSS_MIME, request);
                }
            }
        }

        // Everything not answered above goes to the parent client, which lets the view load the
        // resource itself.
        return super.shouldInterceptLoadRequest(view, request);
    }
    
    /** returns the URL of the request.  **/
    protected String urlFromRequest(XWalkWebResourceRequest theRequest)
    {
         // A null request gives null; for a non-null request the url object is turned into its
         // string form.
         String result = theRequest == null ? null : theRequest.getUrl().toString();
         if (result == null)
         {
             CLogger.logAtPriority(TAG, Log.ERROR, "urlFromRequest -- " + "url is null!");
         }
         return result;
    }

    /**
     * Instantiates a new OXWalkResourceClient.
     *            -owning/controlling Fragment (to allow callbacks)
     */
    public OXWalkResourceClient(XWalkView view, PWXWebViewFragment webFrag)
    {
         // The fragment is checked after the parent constructor has run, and a null fragment stops
         // construction with an exception.
         super(view);

         if (webFrag == null)
         {
             throw new NotOverriddenException("OXWalkResourceClient -- fragment cannot be null!");
         }
         mXWebFragment = webFrag;

         // init() must run before any tile request, because downloadTile needs the AQuery instance
         // and the ImageView it creates.
         init();
    }

    private static boolean showDurationLogs()
    {
        // Always returns true, so logDuration is controlled only by its threshold.
        return true;
    }
    
    /**
     * Inner class holding a response found locally; shouldInterceptLoadRequest unwraps it and
     * returns the response.
     */
    public class CachedResource
    {
        public XWalkWebResourceResponse response;
        
        CachedResource(XWalkWebResourceResponse aResponse, String aUrl, String anExtra)
        {
            // Only the response is stored; the url and extra arguments are not kept.
            this.response = aResponse;
        }
    }
}
