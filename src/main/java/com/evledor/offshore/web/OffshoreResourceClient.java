/*
 * Intercepts WebView resource loads and navigations. It answers from local sources where it can:
 * map tiles from a tile cache, grib tiles from TileManager, images from the uploads temp folder,
 * and a placeholder for the missing-tile asset. Otherwise it lets the WebView load the URL itself,
 * or answers an empty 204 when there is no connection. shouldInterceptRequest and both
 * shouldOverrideUrlLoading variants route through getResourceFromCache, which parses the URL and
 * dispatches to getMapTile or getGribTile. Each instance keeps a list of requesting tile names, a
 * list of failed tile names and a set of available tile names; haveTile reads them to give the
 * state that getTileUrl and hasMapTile turn into an answer. A failed map-tile response moves the
 * tile to the failed list and switches on-demand downloading off, and switching it back on through
 * setTilesDownloadable clears both lists.
 */
package com.evledor.offshore.web;

import com.evledor.mobile.android.util.DateUtils;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.PWGWebViewClient;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.web.MapTileHelper;
import com.evledor.mobile.android.web.TileType;
import com.evledor.mobile.android.web.WebViewErrorReason;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.dwnld.DownloadOwner;
import com.evledor.offshore.ported.BaseTileSource;
import com.evledor.offshore.ported.TileManager;
import com.evledor.util.StringMap;
import app.files.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The constructor runs init after the base constructor, and cleanup drops the fragment reference.
 * After cleanup, shouldSkipUrl treats every non-file URL as offline.
 */
@Keep
public class OffshoreResourceClient extends PWGWebViewClient {

    // ---------------------------------------------------------------------------
    //  protected members
    // ---------------------------------------------------------------------------

    protected static final String CSS_MIME = "text/css";
    protected static final String GIF_MIME = "image/gif";
    protected static final String HTML_MIME = "text/html";
    protected static final String JPG_MIME = "image/jpeg";
    protected static final String JS_MIME = "text/javascript";
    /**
     * Taken from MapTileHelper for the VECTOR type, so it matches the MIME type getMapTile sends
     * for vector tiles.
     */
    protected static final String PBF_MIME = MapTileHelper.getMimeType(TileType.VECTOR);
    protected static final String PNG_MIME = "image/png";
    protected static final String SVG_MIME = "image/svg+xml";
    protected static final String UNKNOWN_MIME = "???";


    // ---------------------------------------------------------------------------
    //  private members
    // ---------------------------------------------------------------------------

    private PWGWebViewFragment mWebFragment;

    /**
     * CANCEL and RETRY are the literal strings getTileUrl returns in place of a URL, so callers
     * must compare its result against them.
     */
    private static final String CANCEL = "cancel";
    private static final String CLOUDFRONT = "cloudfront.net";
    private static final int INITIAL_CAPACITY = 666;
    private static final String MAPS_TILEURL = "Maps_TileOverrideUrl";
    private static final int MAX_ERRORS = 20;
    /**
     * An asset URL ending in this name is answered with the missing-tile PNG from the app files
     * directory, not from the APK assets.
     */
    private static final String NEVER_FOUND = "never_found.png";
    private static final String RETRY = "retry";
    /**
     * These locks are static, so they are shared by all instances. LIST_LOCK guards the requesting
     * and failed lists, and SET_LOCK guards mHaveTiles.
     */
    private static final Object LIST_LOCK = new Object();
    private static final Object SET_LOCK = new Object();

    @Keep private static final String TAG = "{orc}";

    private static int sErrorCount = 0;
    /**
     * Guards the copy of the shared sResponseHeaders and the extra headers added in
     * getGribResourceResponse, which may run on several threads and instances.
     */
    private static final Object sGribResLock = new Object();

    private static int hasMapTileRequestCount = 0;
    /**
     * Starts as INVALID, and init sets it back to INVALID; only setLastErrorReason changes it
     * afterwards.
     */
    private WebViewErrorReason mLastReason = WebViewErrorReason.INVALID;
    /**
     * While true, getResourceFromCache parses URLs for tiles; when false, every URL other than an
     * asset or upload gets an empty CacheResult without a tile lookup.
     */
    private boolean mUseTileCache = true;

    /**
     * volatile only covers the field reference; reads and writes of the contents go through
     * LIST_LOCK in the helper methods.
     */
    private volatile ArrayList<String> mRequestingTiles = new ArrayList<>();        // all tiles we know are 'in process' of being downloaded
    private volatile ArrayList<String> mFailedTiles = new ArrayList<>();            // all tiles that have been canceled
    /**
     * A name is added when getMapTile builds a response from the cache, and removed on a cache
     * miss or in updateFailedTiles; init does not clear it.
     */
    private volatile HashSet<String> mHaveTiles = new HashSet<>(INITIAL_CAPACITY);  // all tiles we know are available in cache

    // ---------------------------------------------------------------------------
    //  private classes (helpers)
    // ---------------------------------------------------------------------------

    @Keep
    private enum UrlOverrideReason {
        CACHED_RESOURCE,
        LOG_IN_HERE,
        NO_OVERRIDE
    };


    @Keep
    private enum MapTileCacheState{
        INVALID,
        OTHER,
        PWT,
        AVAILABLE,
        REQUESTING,
        CANCEL,
        NO,
        ZOOM_SMALL
    };


    /**
     * Filled in by getResourceFromCache. A non-null response is served as is, and mapTile set with
     * no response makes shouldInterceptRequest return null at once, skipping the offline check.
     */
    private static class CacheResult {
        public boolean gribTile = false;
        public boolean gribFound = false;
        public boolean mapTile = false;
        public boolean mapTileFound = false;
        public boolean tileMissing = false;
        public String url = null;
        public WebResourceResponse response = null;
    }


    // ---------------------------------------------------------------------------
    //  public methods
    // ---------------------------------------------------------------------------

    public OffshoreResourceClient(PWGWebViewFragment webFragment) {
        super(webFragment);
        mWebFragment = webFragment;
        init();
    }

    @Override
    public void cleanup() {
        mWebFragment = null;
        super.cleanup();
    }


    @Override
    protected void errorNoInternet(WebView view, WebViewErrorReason reason) {
        CLogger.logAtPriority(TAG, Log.WARN, "errorNoInternet -- no internet connection; ignoring...");
    }


    public WebViewErrorReason getLastErrorReason() {
        return mLastReason;
    }


    /**
     * A null stream gives null, which callers treat as a miss. Otherwise the response has status
     * 200, reason "from-cache", encoding label "base64" and the shared sResponseHeaders map.
     */
    protected WebResourceResponse getResourceResponse(InputStream inputStream, String mimeType, String url){
        return (inputStream == null) ? null : new WebResourceResponse(mimeType, "base64", 200, "from-cache", sResponseHeaders, inputStream);
    }


    // get the url used to load the tile, or 'cancel' / 'retry'
    public String getTileUrl(String tileName) {

        if (cancelledTile(tileName)) {
            return CANCEL;
        }

        MapTileCacheState tileState = haveTile(tileName, "getTileUrl -- ");
        switch (tileState) {
            case AVAILABLE:
            case PWT: {
                String sTileUrl = MapTileHelper.toMapboxUrl(tileName);
                // Clearing both lists means later calls for this tile are not answered cancel or
                // retry from stale entries.
                cleanupTileLists(tileName);
                return sTileUrl;
            }
            case REQUESTING: {
                // Reads the failed list and the download setting at answer time, so once
                // updateFailedTiles has switched downloads off, a tile still in the requesting
                // list gets cancel instead of retry.
                if (!cancelledTile(tileName) && tilesDownloadable()) {
                    return RETRY;
                } else {
                    return CANCEL;
                }
            }
            case CANCEL: {
                CLogger.infoWithTag(TAG, "getTileUrl(" + tileName + ")  -- CANCEL > 'cancel'");
                return CANCEL;
            }
            case NO:
            case ZOOM_SMALL: {
                CLogger.infoWithTag(TAG, "getTileUrl(" + tileName + ")  -- ZOOM_SMALL | NO > 'cancel'");
                return CANCEL;
            }
            case OTHER: {
                return tileName;
            }
            case INVALID: {
                return CANCEL;
            }
            default:
                CLogger.infoWithTag(TAG, "getTileUrl -- unexpected tileState of: " + tileState);
                return CANCEL;
        }
    }


    // is this wrr (tileName) for a pwt tile?
    public boolean hasMapTile(String tileName) {

        boolean result = false;

        if (tileName == null) {
            return false;
        }

        try {
            // The prefix test is case-sensitive, so "MapTile..." returns false here.
            if (!tileName.startsWith("maptile")) {
                return false;
            }

            if (cancelledTile(tileName)) {
                return false;
            }

            if (isTileAvailable(tileName)) {
                return true;
            }

            // The earlier mHaveTiles check means AVAILABLE normally does not reach this switch;
            // REQUESTING, OTHER and INVALID go to the default branch and leave the result false.
            MapTileCacheState tileState = haveTile(tileName, "hasMapTile -- ");

            switch (tileState) {
                case PWT: {
                    result = true;
                    break;
                }
                case NO: {
                    // left 'as is'
                    break;
                }
                case CANCEL: {
                    CLogger.infoWithTag(TAG, "hasMapTile -- CANCEL in effect for this tile: " + tileName + " ; returning false");
                    break;
                }
                default: {
                    CLogger.infoWithTag(TAG, "hasMapTile -- (" + tileName + ") -- not a tile, or invalid request");
                    break;
                }
            }
        }
        catch (Exception ex){
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "hasMapTile -- problem: ", ex);
        }

        CLogger.logAtPriority(TAG, Log.DEBUG, "hasMapTile -- returning: " + result);
        return result;
    }


    /**
     * Resets the error reason and empties the requesting and failed lists; the available set is
     * kept.
     */
    protected void init() {
        setLastErrorReason(WebViewErrorReason.INVALID);
        resetTileLists();
    }


    public void setLastErrorReason(WebViewErrorReason reason) {
        mLastReason = reason;
    }


    /**
     * Reads "Map_DownloadOnDemand", treating a read failure as true, and writes the new value only
     * when it differs. For example, with the setting false and isDownloadable true, it writes true
     * and clears both tile lists, so getTileUrl stops returning cancel for tiles that failed
     * before.
     */
    public void setTilesDownloadable(boolean isDownloadable) {

        try {
            final String key = "Map_DownloadOnDemand";
            // Because of this default, a read failure with isDownloadable false still writes
            // false, while a read failure with true writes nothing.
            boolean currentSetting = true;

            try {
                // get current setting ...
                currentSetting = SettingsManager.getSettingAsBoolean(key);
            }
            catch (Exception ignored){
                CLogger.logAtPriority(TAG, Log.ERROR, "problem getting setting; key: " + key);
            }

            // only change the setting if it differs from the requested value
            if (currentSetting != isDownloadable) {

                SettingsManager.addSettingNative(key, isDownloadable, "setTilesDownloadable");
                CLogger.logAtPriority(TAG, Log.VERBOSE, "setTilesDownloadable -- key: " + key + " ; now set to: " + isDownloadable);

                if (isDownloadable) {
                    // tile loading now turned on; clear our tile lists
                    resetTileLists();
                }

                CLogger.logAtPriority(TAG, Log.VERBOSE, "setTilesDownloadable -- setTileLoading returned: " + isDownloadable);
            }
        }
        catch (Exception ex){
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "setTilesDownloadable -- problem adjusting lists", ex);
        }
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest resourceRequest){

        WebResourceResponse wrr = null;
        String url = urlFromRequest(resourceRequest);
        CacheResult result = getResourceFromCache(view, url);
        if (result != null) {

            wrr = result.response;
            if (wrr != null) {
                // no need for further processing
                return wrr;
            }
        }

        // Map-tile misses return before the offline check, so they never receive the empty 204
        // response.
        if ((result != null) && result.mapTile){
            return null;
        }

        boolean logMiss = logCacheMisses();

        if ((wrr == null) && shouldSkipUrl(url)){

            String mime = FileUtils.getMimeTypeFromUrl(url);
            if (mime == null)
                mime = "*/*";

            wrr = getEmptyWebResourceResponse(mime);
            return wrr;
        }

        if (logMiss)
            CLogger.logAtPriority(TAG, getCacheLogSeverity(), TAG + ".shouldInterceptRequest -- letting webview load url: " + url);

        return wrr;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        boolean result = true;

        try {
            if ((url != null) && url.startsWith("market://")){
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }


            UrlOverrideReason reason = pwShouldOverrideUrlLoading(view, url);
            switch (reason){
                case NO_OVERRIDE: {
                    result = shouldSkipUrl(url);            // if skipUrl is true; result true to prevent webview from doing anything with url
                    break;
                }
                // Keeps the default true, so the WebView does not navigate to a URL the cache
                // could answer.
                case CACHED_RESOURCE: {
                    break;
                }
                // The result stays true even when finishFragment throws, because the inner catch
                // only logs.
                case LOG_IN_HERE: {
                    try {
                        mWebFragment.finishFragment();      // close this fragment
                    }
                    catch (Exception ex){
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".shouldOverrideUrlLoading#1 -- problem: ", ex);
                    }
                    break;
                }
                default: {
                    result = false;
                    break;
                }
            }
        }
        catch (Exception ex){
            result = false;
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".shouldOverrideUrlLoading#1 -- problem: ", ex);
        }
        CLogger.logAtPriority(TAG, Log.VERBOSE, TAG + ".shouldOverrideUrlLoading#1 -- result: " + result);
        return result;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest resourceRequest) {

        boolean result = false;

        try {
            // Any failure here, including the NullPointerException pwShouldOverrideUrlLoading
            // throws for a null URL, is caught below and leaves the result false.
            String url = urlFromRequest(resourceRequest);


            if ((url != null) && url.startsWith("market://")){
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            UrlOverrideReason reason = pwShouldOverrideUrlLoading(view, url);
            switch (reason){
                case NO_OVERRIDE: {
                    result = shouldSkipUrl(url);            // if skipUrl is true; result true to prevent webview from doing anything with url
                    break;
                }
                case CACHED_RESOURCE: {
                    result = true;
                    break;
                }
                case LOG_IN_HERE:{
                    result = true;
                    mWebFragment.finishFragment();          // close this fragment
                    break;
                }
                default: {
                    result = false;
                    break;
                }
            }
        }
        catch (Exception ex){
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".shouldOverrideUrlLoading#2 -- problem: ", ex);
        }

        CLogger.logAtPriority(TAG, Log.VERBOSE, TAG + ".shouldOverrideUrlLoading#2 -- returning: " + result);
        return result;
    }


    // ---------------------------------------------------------------------------
    //  private methods
    // ---------------------------------------------------------------------------

    private void addTileRequest(String tileName){
        // ensure in requesting list
        synchronized (LIST_LOCK) {
            if ((mRequestingTiles != null) && !mRequestingTiles.contains(tileName))
                mRequestingTiles.add(tileName);
        }
    }


    private boolean cancelledTile(String tileName){
        synchronized (LIST_LOCK) {
            return (mFailedTiles != null) && mFailedTiles.contains(tileName);
        }
    }


    /**
     * Removes the name from the requesting and failed lists only; mHaveTiles is unchanged.
     */
    private void cleanupTileLists(String tileName) {
        synchronized (LIST_LOCK) {
            if (mRequestingTiles != null)
                mRequestingTiles.remove(tileName);  // remove from requested list

            if (mFailedTiles != null)
                mFailedTiles.remove(tileName);      // remove from failed list
        }
    }


    // returns true if both responses appear to be the same (headers, status and data)
    private boolean compareWrr(WebResourceResponse wrr1, WebResourceResponse wrr2) {

        try {
            if (!wrr1.getEncoding().equals(wrr2.getEncoding())) {
                CLogger.logAtPriority(TAG, Log.ERROR, "{orc}.compareWrr -- encoding different");
                return false;
            }

            if (!wrr1.getMimeType().equals(wrr2.getMimeType())) {
                CLogger.logAtPriority(TAG, Log.ERROR, "{orc}.compareWrr -- mimeType different");
                return false;
            }

            if (!wrr1.getReasonPhrase().equals(wrr2.getReasonPhrase())) {
                CLogger.logAtPriority(TAG, Log.ERROR, "{orc}.compareWrr -- reason different");
                return false;
            }

            if (wrr1.getStatusCode() != wrr2.getStatusCode()) {
                CLogger.logAtPriority(TAG, Log.ERROR, "{orc}.compareWrr -- StatusCode different");
                return false;
            }

            Map<String, String> map1 = wrr1.getResponseHeaders();
            Map<String, String> map2 = wrr2.getResponseHeaders();
            if (map1.size() != map2.size()) {
                CLogger.logAtPriority(TAG, Log.ERROR, "response header maps are different sizes");
                return false;
            } else {
                ArrayList<String> keyList1 = new ArrayList<>();
                ArrayList<String> keyList2 = new ArrayList<>();
                for (Map.Entry<String, String> entry1 : map1.entrySet()) {
                    String key = entry1.getKey();
                    String value = entry1.getValue();
                    keyList1.add(key);
                    for (Map.Entry<String, String> entry2 : map2.entrySet()) {
                        String key2 = entry2.getKey();
                        if (key.equals(key2)) {
                            if (!keyList2.contains(key2)) {
                                keyList2.add(key2);
                            }

                            String value2 = entry2.getValue();
                            if (!value.equals(value2)) {
                                CLogger.logAtPriority(TAG, Log.ERROR, "response value for key: " + key + "  differd:\n" + value + "\n" + value2);
                            }

                            break;
                        }
                    }
                }

                // keyList2 collects, in map1's iteration order, each map1 key that also appears in
                // map2. With equal map sizes, the lists are equal exactly when every map1 key is
                // present in map2.
                if (!keyList1.equals(keyList2)) {
                    CLogger.logAtPriority(TAG, Log.ERROR, "response headers key(s) differ!");
                    return false;
                }
            }

            InputStream bais1 = wrr1.getData();
            int bais1Size = 0;
            if (null != bais1)
            {
                try {
                    bais1Size = bais1.available();
                } catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "{orc}.compareWrr -- problem getting size: ", ex);
                }
            }

            InputStream bais2 = wrr2.getData();
            int bais2Size = 0;
            if (null != bais2)
            {
                try {
                    bais2Size = bais2.available();
                } catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "{orc}.compareWrr -- problem getting size: ", ex);
                }
            }

            if (bais1Size != bais2Size) {
                CLogger.logAtPriority(TAG, Log.ERROR, "stream sizes differ");
                return false;
            }

            // cnt is the running byte total. true is returned only after both streams reach end of
            // stream together with at least one byte read; if the first read hits end of stream,
            // the loop exits and false is returned.
            int cnt = 0;
            byte[] bytes1 = new byte[4096];
            byte[] bytes2 = new byte[4096];
            boolean continueReading = true;
            do {
                if (!continueReading) {
                    return true;
                }

                try {

                    // read same count every time ...
                    int bytes1ReadResult = bais1.read(bytes1, 0, 4096);
                    int bytes2ReadResult = bais2.read(bytes2, 0, 4096);

                    if (bytes1ReadResult != bytes2ReadResult) {
                        CLogger.logAtPriority(TAG, Log.ERROR, "read sizes different");
                        return false;
                    }

                    if ((bytes1ReadResult > 0) && !Arrays.equals(bytes1, bytes2)) {
                        CLogger.logAtPriority(TAG, Log.ERROR, "byte[] different");
                        return false;
                    }

                    continueReading = (bytes1ReadResult != -1) && (bytes2ReadResult != -1);
                    if (continueReading) {
                        cnt += bytes1ReadResult;
                    }
                }
                catch (Exception eee){
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "{orc}.compareWrr -- problem comparing streams: ", eee);
                    return false;
                }
            }
            while (cnt != 0);

            return false;
        }
        catch(Exception ex){
            return false;
        }
    }


    /**
     * Fixed at DEBUG; used as the priority for the cache-miss log lines.
     */
    private int getCacheLogSeverity(){
        return Log.DEBUG;
    }


    /**
     * A 204 No Content response with a null body, sent for requests that shouldSkipUrl blocks
     * while offline.
     */
    private WebResourceResponse getEmptyWebResourceResponse(String mimeType) {

        int status = 204;
        String encoding = "UTF-8";
        String reason = "No Content";
        Map<String, String> map = sResponseHeaders;

        // no data: empty body
        return new WebResourceResponse(mimeType, encoding, status, reason, map, null);
    }


    // builds a non-cacheable response for a grib tile
    private WebResourceResponse getGribResourceResponse(InputStream data, String mimeType, String url, String uuid){

        String encoding;
        String reason;
        int status;
        String ok = "OK";
        String notFound = "Not Found";

        if (data == null){
            CLogger.logAtPriority(TAG, Log.ERROR,"getGribResourceResponse -- input stream is null!");
            encoding = "base64";
            reason = notFound;
            status = 404;
        } else{
            try {
                data.available();
            } catch (Exception ex){
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,"getGribResourceResponse -- failed to get 'data' size", ex);
            }

            encoding = "base64";
            reason = ok;
            status = 200;
        }

        Map<String, String> map;
        synchronized (sGribResLock) {
            StringMap sm = new StringMap(sResponseHeaders);
            DateTime last = DateUtils.nowUTC();
            // If DateUtils.nowUTC returns null, the Last-Modified header is left out.
            if (last != null)
                sm.put("Last-Modified", DateUtils.formatWhen(last));
            sm.put("Cache-Control", "no-cache, no-store, must-revalidate");

            map = StringMap.toMap(sm, String.class, String.class);
        }

        WebResourceResponse wrr = new WebResourceResponse(mimeType, encoding, status, reason, map, data);

        return wrr;
    }


    // attempts to find tile in TileManager
    // return null if not found
    private WebResourceResponse getGribTile(WebView view, String url){
        WebResourceResponse wrr = null;
        long t0 = System.currentTimeMillis();

        try{
            TileManager tm = TileManager.getInstance();
            if (tm != null) {

                CLogger.logAtPriority(TAG,Log.ERROR, "{orc}.getGribTile -- url#2: " + url);
                ByteArrayOutputStream baos = tm.readGribTile(url);
                int bsize = 0;

                if (baos != null) {
                    bsize = baos.size();
                }

                InputStream bais = null;
                if (baos != null){
                    bais = new ByteArrayInputStream(baos.toByteArray());
                    try {
                        baos.close();
                    }
                    catch (Exception ee){
                        // ignored
                    }

                    int available = -1;
                    try {
                        available  = bais.available();
                    }
                    catch (Exception ee)
                    {
                        CLogger.logAtPriority(TAG, Log.DEBUG,"{orc}.getGribTile -- problem in 'available'");
                    }

                    // ByteArrayInputStream.available() returns the bytes left to read, so for a
                    // fresh copy it equals baos.size(); a mismatch or a failed available() call
                    // drops the stream.
                    if ((-1 == available) || (bsize != available))
                    {
                        CLogger.logAtPriority(TAG,Log.ERROR, "{orc}.getGribTile -- failed to copy 'grib' tile (baos to bais; different lengths) !");
                        bais = null;
                    }

                    String gribUuid = DownloadOwner.gribUuidFromUrl(url);
                    wrr = getGribResourceResponse(bais, "application/octet-stream", url, gribUuid);

                    if (wrr != null){
                        CLogger.logAtPriority(TAG, Log.ERROR, "{orc}.getGribTile -- returning WRR for 'Grib' ; url: " + url);
                    }
                    else{
                        CLogger.logAtPriority(TAG, Log.WARN, "{orc}.getGribTile -- unable to get 'Grib' tile ; url: " + url);
                    }
                }
                else
                {
                    CLogger.infoWithTag(TAG,"{orc}.getGribTile -- failed to find 'grib' tile for url: " + url);
                }
            }
            else{
                CLogger.logAtPriority(TAG, Log.ERROR,"{orc}.getGribTile -- TileManger.getSingleton returned null!");
            }
        }
        catch (Exception ex){
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "{orc}.getGribTile -- problem: ", ex);
        }
        finally {
            logDuration(t0, "getGribTile:GRIB:response", 0, "success: " + ((wrr != null) ? "tile found" : "Tile NOT found"));
        }

        return wrr;
    }


    /**
     * Only VECTOR tiles get past the findHead check; every other type returns null.
     */
    private WebResourceResponse getMapTile(WebView view, String url) {

        if (url == null) {
            CLogger.error(TAG, "getMapTile -- url is null!");
            return null;
        }

        TileType tt = MapTileHelper.parseTileInfo(url).getType();

        boolean findHead = (TileType.VECTOR == tt);
        boolean findBody = findHead || (TileType.RASTER == tt);
        WebResourceResponse wrr = null;

        if (!findHead) {
            CLogger.logAtPriority(TAG, Log.ERROR, "getMapTile -- Unsupported tile type(" + tt + ") ; url: " + url);
            return null;
        }

        try {
            BaseTileSource head = TileManager.getCache(tt);
            if (head == null){
                return null;
            }

            String head_label = head.getLabel();
            if (!TextUtils.isEmpty(head_label)){

                String label = null;
                String[] parsed = MapTileHelper.parseTileCoords(url);
                if (parsed == null) {
                    return null;
                }

                if (findHead){
                    // The source's label acts as a String.format pattern whose four arguments are
                    // the three parsed tile coordinates and the extension constant, so the pattern
                    // must take four arguments in that order.
                    label = String.format(Locale.US, head_label, parsed[0], parsed[1], parsed[2], MapTileHelper.DOT_PBF);
                }
                else if (findBody){
                    label = String.format(Locale.US, head_label, parsed[0], parsed[1], parsed[2], MapTileHelper.DOT_PNG);
                }

                // is tile cached?
                boolean have_pwt = false;
                ByteArrayOutputStream baos = null;
                // The tile is only looked up once the source reports ready, and an empty buffer
                // counts as a miss.
                if (head.isReady()){
                    baos = head.loadTile(label);
                    if ((baos != null) && (baos.size() != 0)){
                        have_pwt = true;
                    }
                }

                // On a hit the label is cleared from both lists and marked available. If no
                // response can be built, the label goes to the failed list, which also switches
                // on-demand downloads off.
                if (have_pwt) {
                    cleanupTileLists(label);                // remove this tile from 'failed' and 'requesting' lists

                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                        baos.close();

                        wrr = getResourceResponse(bais, MapTileHelper.getMimeType(tt), url);
                        if (wrr != null) {
                            setTileAvailable(label);
                            return wrr;
                        }

                        CLogger.infoWithTag(TAG, "getMapTile -- unable to generate resource response for 'Map' tile ; url: " + url);
                        updateFailedTiles(label);
                    } catch (Exception ex) {
                        CLogger.errorWithThrowable(TAG, "getMapTile -- problem with 'pwt'", ex);
                        updateFailedTiles(label);
                    }
                }


                // A miss only removes the label from the available set; it is not added to the
                // failed list.
                if (!have_pwt){
                    CLogger.error(TAG, "getMapTile -- failed to find tile: " + label);
                    resetTileAvailable(label);
                }
            }

        }
        catch(Exception t) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getMapTile -- problem: ", t);
        }

        return wrr;
    }


    // returns null when tile caching is on and the url is not a known tile url
    private CacheResult getResourceFromCache(WebView view, String url) {

        CacheResult found = null;
        CacheResult result = null;

        try {
            if (url == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "getResourceFromCache -- url is null!");
                return null;
            }

            boolean isAsset = url.startsWith("file:///android_asset/");
            boolean isUploads = url.startsWith("pwoffshore:///uploads/");

            result = new CacheResult();
            result.url = url;

            WebResourceResponse wrr = null;

            // handle "asset" and "uploads" requests now; tile requests will fall through ...
            if (isAsset) {

                // Any other asset URL is only logged and then goes on to tile handling below.
                if (url.endsWith(NEVER_FOUND)){
                    CLogger.infoWithTag(TAG, "getResourceFromCache -- request for ASSET: " + url);
                    InputStream inputStream = missingTilePng();
                    if (inputStream != null) {
                        wrr = getResourceResponse(inputStream, PNG_MIME, url);
                        if (wrr != null) {
                            result.response = wrr;
                            return result;
                        }
                    }
                }
                else{
                    CLogger.warn(TAG, "getResourceFromCache -- request for ASSET not fulfilled: " + url);
                }
            } else if (isUploads){
                // The response is null when the upload cannot be read. The result is still
                // returned, so shouldInterceptRequest goes on to the offline check.
                result.response = getUploadImage(view, url);
                return result;
            }

            /*
             * BEGINS TILE RELATED OPERATIONS
             */

            if (mUseTileCache) {

                MapTileHelper.TileInfo urlInfo = MapTileHelper.parseTileInfo(url);

                if (urlInfo.isKnown()) {
                    // A known URL that is neither vector nor grib finds no response and is marked
                    // tileMissing.
                    boolean isMapTile = urlInfo.isVector();
                    boolean isGribTile = urlInfo.isGrib();

                    if (isMapTile) {
                        result.mapTile = true;
                        wrr = getMapTile(view, url);
                        result.mapTileFound = (wrr != null);
                    } else if (isGribTile) {
                        result.gribTile = true;
                        wrr = getGribTile(view, url);
                        result.gribFound = (wrr != null);
                    }

                    if (wrr != null) {
                        logTileInfo(url);
                        result.response = wrr;
                    } else {
                        CLogger.warn(TAG, "getResourceFromCache -- failed to find tile: " + url);
                        result.tileMissing = true;
                    }

                    found = result;
                }
            } else {
                found = result;
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getResourceFromCache -- problem: ", ex);
            return result;
        }

        try {
            // found is null here only when tile caching is on and the URL is not a recognised tile
            // URL.
            if ((found == null) && logCacheMisses()) {
                CLogger.logAtPriority(TAG, getCacheLogSeverity(), "getResourceFromCache -- default processing for url: " + url);
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getResourceFromCache -- problem: ", ex);
        }

        return found;
    }


    private WebResourceResponse getUploadImage(WebView view, String url) {
        WebResourceResponse resp = null;

        if (url == null) {
            CLogger.error(TAG, "getUploadImage -- url is null!");
            return null;
        }

        if (!url.startsWith("pwoffshore:///uploads/"))
            return null;

        String tmpFile = url.substring(22);         // strip "pwoffshore:///uploads/"
        File uploadedFile = FileUtils.getUploadsTempFile(tmpFile, false, false);

        try {
            File uploadsDir = FileUtils.getUploadsTempFile(new File(tmpFile).getName(), false, false).getParentFile();
            if ((uploadsDir == null) || !isInsideFolder(uploadedFile, uploadsDir)) {
                CLogger.error(TAG, "getUploadImage -- file is not in the uploads folder ; url: " + url);
                return null;
            }

            FileInputStream iStream = new FileInputStream(uploadedFile);
            resp = getResourceResponse(iStream, "image/*", url);
            if (resp == null) {
                CLogger.infoWithTag(TAG, "getUploadImage -- unable to generate resource response for 'Upload' ; url: " + url);
            }
        }
        catch (Exception ex){
            CLogger.errorWithThrowable(TAG, "getUploadImage -- problem with 'uploads'", ex);
        }

        return resp;
    }


    // returns the cache state of the given tile
    private MapTileCacheState haveTile(String tileName, String msg){

        MapTileCacheState result = MapTileCacheState.INVALID;

        try {
            if (tileName == null) {
                CLogger.logAtPriority(TAG, Log.ERROR,"haveTile -- tileName is null!");
                return result;
            }

            if ((mRequestingTiles == null) || (mFailedTiles == null)){
                CLogger.logAtPriority(TAG, Log.ERROR,"haveTile -- requesting or failed tile lists are null!");
                return result;
            }

            TileType tt = MapTileHelper.parseTileInfo(tileName).getType();
            boolean archive = (TileType.VECTOR == tt) || (TileType.RASTER == tt);
            if (!archive){
                CLogger.logAtPriority(TAG, Log.ERROR, "haveTile -- got request for type that is not an 'archive' type! : " + tt);
                return MapTileCacheState.OTHER;
            }

            if (cancelledTile(tileName)){
                return MapTileCacheState.CANCEL;
            }

            if (isTileAvailable(tileName)) {
                return MapTileCacheState.AVAILABLE;
            }


            String mapboxUrl = MapTileHelper.toMapboxUrl(tileName);
            BaseTileSource tile = TileManager.getCache(tt);

            if ((tile != null) && tile.isReady()) {
                // The source is only asked about the tile once it reports ready; a missing or
                // unready source skips to the requesting check.
                if (tile.isCached(tileName)){
                    return MapTileCacheState.PWT;
                }
            }


            if (requestingTile(tileName)){
                return MapTileCacheState.REQUESTING;
            }


            if (isTileAvailable(tileName)) {
                resetTileAvailable(tileName);
            }

            result = MapTileCacheState.NO;
        }
        catch (Exception ex){
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "haveTile -- problem: ", ex);
        }
        return result;
    }


    /**
     * Appends a separator to the base unless it already ends with one, so a sibling folder with
     * the same prefix does not match. For example, base "/d/uploads" and file "/d/uploads2/a.png"
     * gives the prefix "/d/uploads/", which fails. Canonical-path errors are thrown to the caller.
     */
    private static boolean isInsideFolder(File file, File folder) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }


    private boolean isTileAvailable(String tileName) {
        synchronized (SET_LOCK) {
            return (mHaveTiles != null) && mHaveTiles.contains(tileName);
        }
    }


    /**
     * Fixed at true, so cache misses are always logged at the level from getCacheLogSeverity.
     */
    private boolean logCacheMisses(){
        return true;
    }


    /**
     * Returns early unless AppUtils.isDisabled() is true, and expects exactly three parsed
     * coordinates (Z, X, Y).
     */
    private void logTileInfo(String url){

        try {
            if (!AppUtils.isDisabled()) {
                return;
            }

            String[] parsed = MapTileHelper.parseTileCoords(url);
            if ((parsed != null) && (3 == parsed.length)) {
                StringBuilder sb = new StringBuilder();

                sb.append(TAG).append(".logTileInfo -- url has following coords: Z=").append(parsed[0]).append(" ; X=").append(parsed[1]).append(" ; Y=").append(parsed[2]);
            }
            else{
                CLogger.warn(TAG, TAG + ".logTileInfo -- failed to get coords from url! (regex borked?)");
            }
        }
        catch (Exception ex){
            CLogger.errorWithThrowable(TAG, TAG + ".logTileInfo -- Problem logging: ", ex);
        }
    }


    /**
     * Looks for the placeholder PNG under the app files directory; a missing file or any I/O error
     * gives null, and getResourceFromCache then goes on to tile handling.
     */
    private InputStream missingTilePng() {

        InputStream inputStream = null;
        try {
            OffshoreApp.getContext();
            File file = FileUtils.getFileInFilesDir("/os_assets/images/missing_tile_256x256.png");
            if ((file == null) || !file.exists() || !file.isFile())
                throw new IOException();

            inputStream = new FileInputStream(file);
        } catch (IOException ignored) {
        }
        return inputStream;
    }


    /**
     * A URL containing both the app scheme text and "login", anywhere in the string, means
     * LOG_IN_HERE. Any other URL goes through the full cache lookup, with its side effects on the
     * tile lists and download setting. A null URL throws.
     */
    private UrlOverrideReason pwShouldOverrideUrlLoading(WebView view, String url) {

        UrlOverrideReason reason = UrlOverrideReason.NO_OVERRIDE;

        if (url.contains("com.evledor.offshore://") && url.contains("login")){
            return UrlOverrideReason.LOG_IN_HERE;
        }
        else{
            CacheResult result = getResourceFromCache(view, url);
            if ((result != null) && (result.response != null)){
                reason = UrlOverrideReason.CACHED_RESOURCE;
            }
            else{
                reason = UrlOverrideReason.NO_OVERRIDE;
            }
        }

        return reason;
    }


    // is this tile currently being requested?
    private boolean requestingTile(String tileName){
        synchronized (LIST_LOCK) {
            return (mRequestingTiles != null) && mRequestingTiles.contains(tileName);
        }
    }


    private void resetTileAvailable(String tileName) {

        synchronized (SET_LOCK) {
            if (mHaveTiles != null)
                mHaveTiles.remove(tileName);
        }
    }

    /**
     * Clears only the requesting and failed lists; the available set is kept.
     */
    private void resetTileLists() {

        synchronized (LIST_LOCK) {
            if (mRequestingTiles != null)
                mRequestingTiles.clear();

            if (mFailedTiles != null)
                mFailedTiles.clear();
        }
    }


    private void setTileAvailable(String tileName) {

        synchronized (SET_LOCK) {
            if (mHaveTiles != null)
                mHaveTiles.add(tileName);
        }
    }


    private boolean shouldSkipUrl(String url){

        boolean result = true;
        // The app's own pages and files load without a network.
        if ((url != null) && url.startsWith("file:///")) {
            return false;
        }
        if ((null == mWebFragment) || !mWebFragment.testForConnection()){
            CLogger.logAtPriority(TAG, Log.ERROR, TAG + ".shouldSkipUrl -- offline, returning 'true' {prevents webview from doing this}");
            return result;
        }

        return false;
    }


    /**
     * Reads "Map_DownloadOnDemand", and falls back to true if the read throws.
     */
    private boolean tilesDownloadable() {

        boolean downloadable = true;

        try {
            final String key = "Map_DownloadOnDemand";
            downloadable = SettingsManager.getSettingAsBoolean(key);
        }
        catch (Exception ex){
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in tilesDownloadable", ex);
        }

        return downloadable;
    }


    /**
     * Moves the name from the requesting list to the failed list and drops it from the available
     * set. SET_LOCK is taken while LIST_LOCK is held, and no SET_LOCK block takes LIST_LOCK, so
     * that lock order must be kept.
     */
    private void updateFailedTiles(String tileName) {

        synchronized (LIST_LOCK){
            try {
                if (mRequestingTiles != null)
                    mRequestingTiles.remove(tileName);  // remove from 'requesting' list

                if ((mFailedTiles != null) && !mFailedTiles.contains(tileName))
                    mFailedTiles.add(tileName);         // add to failed list

                if (isTileAvailable(tileName)) {
                    resetTileAvailable(tileName);
                }
            }
            catch (Exception ex){
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateFailedTiles -- problem adjusting lists", ex);
            }
        }

        // Runs outside LIST_LOCK and writes the setting only if it is still true. From then on,
        // getTileUrl answers cancel for tiles in the requesting state.
        setTilesDownloadable(false);
    }
}
