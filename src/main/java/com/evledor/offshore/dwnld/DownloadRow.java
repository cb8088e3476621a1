package com.evledor.offshore.dwnld;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.ported.BaseDownloadItem;
import com.evledor.offshore.ported.DownloadFormatter;
import com.evledor.offshore.ported.DownloadItem;
import com.evledor.offshore.ported.DownloadTask;
import com.evledor.offshore.ported.Downloader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * A single download row.
 * 
 * <p>Supports the generic notion of a download; regardless of how it is achieved.</p>
 */
public class DownloadRow
	{
	public static final String NA = "-na-";	// generic 'not-available' text
	
	//
	// default values for data member
	//
	private static final boolean DEFAULT_CHECKED_VAL = true;
	
	/** Transport options */
	@SuppressWarnings("unused")
	@Keep
	public enum DownloadTransport
		{
		/**
		 * Code 2 has no constant, so valueOf(2) and any other unlisted int resolve to INVALID.
		 */
		INVALID(0),			
		EMAIL(1),			// deliver request via Email
		OK_HTTP(3),			// deliver request via OKHttp connection
		IRIDIUM_GO(4),		// deliver request via Iridium Go device
		IRIDIUM_EXEC(5),	// deliver request via Iridium Exec device
		OPTIMIZER(6),		// deliver request via Optimizer device
		SATFI(7),			// deliver request via SatFi device
		XGATE(8),			// deliver request via XGate
		;
		
		///////////////
		DownloadTransport(int val) { mValue = val; }		// constructor
		public int getValue() { return mValue; }
		private int mValue;
		
	    /**
	     * set of ENUM values; tied to the above int values; supports easy obtaining of ENUM
	     * instance, from its int value (via static 'valueOf' method)
	     */
	    private static HashMap<Integer, DownloadTransport> map = new HashMap<Integer, DownloadTransport>();
	    static {  for (DownloadTransport item : DownloadTransport.values()) map.put(item.mValue, item);  }
	    
        /**
         * @return {@link DownloadTransport} enum instance of its int value; {@code INVALID} if there is none
         */
        public static DownloadTransport valueOf(int intValue) {
        	
	    	 DownloadTransport retValue = map.get(intValue);
	    	 
             // Unknown ints give INVALID rather than null, so callers can switch on the result
             // without a null check.
             return (retValue == null) ? INVALID : retValue;
            }
        
        public boolean isIridium()
        	{
        	boolean retValue = false;
        	
        	int cmpValue = getValue();
        	
        	// Resolving its own value through valueOf always yields this constant; only GO and
        	// EXEC count as Iridium.
        	switch(DownloadTransport.valueOf(cmpValue))
        		{
    			case IRIDIUM_GO:
    			case IRIDIUM_EXEC: {
    				retValue = true;
    				} break;
    				
    			default: {
    				// leave false
    				} break;
        		}
        	
        	return retValue;
        	}
        
        /**
         * Check if this transport is one of the GMN ones.
         * 
         * @return <tt>true</tt> for SATFI, OPTIMIZER and XGATE.
         */
        public boolean isGMN()
        	{
        	boolean retFlag = false;
        	
        	int cmpValue = getValue();
        	
        	switch(DownloadTransport.valueOf(cmpValue))
        		{
        		case SATFI:
        		case OPTIMIZER:
        		case XGATE: {
        			retFlag = true;
        			} break;
        			
        		default: {/*default is false*/} break;
        		}
        	
        	return retFlag;
        	}
        };
	
    
    
    //////////////
	private static final String TAG = "DwnldRow"; 
	
    //
    // type prefix and filename extension of GRIB downloads
    //
    private static final String GRIB_EXTN = ".grb";
    private static final String GRIB_PREFIX = "GRIB";
    
    
	/**
	 * Fields are volatile so single reads and writes are seen across threads; read-then-write
	 * steps such as the filename fallback are not atomic.
	 */
	private volatile String  	title = null;
	private volatile String  	size = null;
	private volatile boolean 	checked = DEFAULT_CHECKED_VAL;
	private volatile String 	url = null;	
	private volatile String  	type = null;
	private volatile String  	filename = null;
	
	private volatile DownloadTransport 	transport;
	
	// the underlying 'download item' instance
	private volatile DownloadItem  downloadItem;
	
	private volatile int status;
	

	public DownloadRow(String title, String size, boolean checked, String url, 
					   String type, String filename, DownloadItem downloadItem) {

		// invoke non-const. method that does the work (so that we can call from copy constructor)
		initialize(title, size, checked, url, type, filename, downloadItem);
		}
	
	
	/**
	 * Initializes the data members; shared by both constructors. The status is reset to 0 and
	 * the transport to {@code INVALID}.
	 */
	private void initialize(String aTitle, String aSize, boolean doCheck, String aUrl, 
			   				String aType, String aFilename, DownloadItem theDownloadItem) {
		
		title = aTitle;
		size = aSize;
		checked = doCheck;
		url = aUrl;
		type = aType;
		filename = aFilename;
		// Status is reset here, so the copy constructor never carries the source row's status
		// over.
		status = 0;
		
		downloadItem = theDownloadItem;
		
		// set the transport status; but can be overwritten
		transport = DownloadTransport.INVALID;
		}

	
	/**
	 * Accessor for the 'status' data-member
	 * 
	 * @return - current status
	 */
	private int getStatus() {  return status;  }
	

	/**
	 * Accessor for the downloadItem data member.
	 * 
	 * @return - underlying download item
	 */
	public DownloadItem getDownloadItem() {  return downloadItem;  }

	/**
	 * Marks the download with this label as importing, before its file is handed on for import.
	 */
	public static void prepareImport(String downloadName) {
		for (DownloadRow row : Downloader.makeRowList(false)) {
			DownloadItem item = row.getDownloadItem();
			if (item != null && downloadName != null && downloadName.equals(row.getTitle())) {
				item.setState(DownloadState.IMPORTING);
			}
		}
	}
		

	/**
	 * Getter for the size label that shows "bytes" on it as well. For the non-bytes version, 
	 * simply access directly.
	 * 
	 * @return size text in the form "(NNNNNN bytes)"
	 */
	public String getBytesLabel() {  return "(" + size + " bytes)";  }


	/** 
	 * Getter that returns the download's size text.
	 * 
	 * @param forHuman - <tt>true</tt> returns the plain size figure; otherwise, 
	 * 		the size followed by the term "bytes"
	 * @return size text; formatted as indicated
	 */
	protected String getSizeText(boolean forHuman) {  return (forHuman ? size : getBytesLabel());  }

	
	/** 
	 * Accessor for title field.
	 * 
	 * @return - model title info as string
	 */
	public String getTitle() { return title; }

	
	/** 
	 * Getter for transport data-member.
	 * 
	 * @return - type of transport being used
	 */
	public DownloadTransport getTransport() {  return transport;  }
	

	/** 
	 * Accessor for download type data-member.
	 * 
	 * @return - type field value
	 */
	public String getType() {  return type; }

	
	/**
	 * The URL is only (re)generated when requested through this getter.
	 * @return download Url
	 */
	public String getUrl() {

		// Any exception is logged and swallowed; the caller then gets whatever url was cached
		// before.
		try {
			if (shouldFetchUrl()) {

				DownloadItem item = getDownloadItem();
				if (item == null) {
					// Without a download item the cached url is cleared, even one set through
					// setUrl.
					url = null;
					}
				else {
					Uri itemUri = item.getUri();

					// Weather-routing rows regenerate their URL on every call; other rows only
					// while the item has no Uri yet. Otherwise the cached url field is returned
					// unchanged, not re-read from the item.
					if (isWeatherRouting() || itemUri == null) {
						item.generateUrl();
						// If generateUrl leaves the Uri null, the resulting exception is caught
						// below and url keeps its old value.
						url = item.getUri().toString();
						}
					}
				}
			}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "getUrl -- problem: ", e);
			}

		return url;
		}
	
	/**
	 * Setter for the url data member; warns when set to null.
	 * 
	 * @param aUrl - new url
	 */
	public void setUrl(String aUrl) {
		if (aUrl == null) {
			CLogger.logAtPriority(TAG, Log.WARN, "setting 'url' to null!");
			}
		url = aUrl;
		}
	
	/**
	 * Whether the underlying download item is available.
	 * @return <tt>false</tt> if there is no download item.
	 */
	public boolean isItemAvailable(){

		boolean itemAvailable = false;

		DownloadTask task = getDownloadItem();
		if(null != task){
			itemAvailable = task.isActive2();
			}

		return itemAvailable;
		}

	/**
	 * Checks whether or not url should be updated when displaying it.
	 * Returns true for regular urls.
	 * @return whether url should update or not.
	 */
	public boolean shouldFetchUrl(){
		// Subclasses override this to skip regeneration in getUrl.
		return true;
		}


	/**
	 * Validates the parameters of the underlying download item.
	 * @return <tt>true</tt> if valid, or if there is no download item.
	 */
	public boolean checkParameters(){
		boolean itemValidated = true;

		BaseDownloadItem downloadItem = getDownloadItem();
		if(null != downloadItem) {
			itemValidated = downloadItem.validateAndFail();
			}

		CLogger.logAtPriority(TAG, Log.DEBUG, "checkParameters: " + itemValidated + " ; for: " + this);

		return itemValidated;
		}

	/**
	 * Method to get the active state of the corresponding {@code DownloadTask}
	 */
	public boolean isItemActive() {

		DownloadTask detailItem = getDownloadItem();
		if (null != detailItem) {
			return detailItem.isActive();
			}
		return false;
		}

	/**
	 * Gets the byte count of the underlying {@code DownloadTask}.
	 * @param useSessionBytes  use sessionBytes in lieu of reportedLength
	 * @return the count as text; null if there is no download item, or the count is 0
	 */
	public String getCountText(boolean useSessionBytes) {

		DownloadTask download = getDownloadItem();
		if (download == null) return null;

		int bytes = (useSessionBytes ? download.getSessionBytes() : download.getReportedLength());

		// A count of 0 is treated as "no count yet", which makes getFormattedSize show the
		// estimated size instead.
		return (bytes != 0 ? String.valueOf(bytes) : null);
		}

	/**
	 * Comparison goes through the getters, so it can regenerate the URL and replace an empty
	 * filename with the title as a side effect.
	 */
	@Override
	public boolean equals(Object obj) {

		// 
		// *** hashCode method must always be matching; any change here, has to be done there as well
		//

		if(this==obj)  return true;
		if(obj==null)  return false;
		if(getClass()!=obj.getClass()) return false;
		
		DownloadRow other = (DownloadRow) obj;
		
		// Title
		if(! Objects.equals(getTitle(), other.getTitle())) return false;
		
		// Size
		if(! Objects.equals(getSizeText(true), other.getSizeText(true))) return false;
		
		// Checked
		if(isChecked() != other.isChecked()) return false;

		// Url
		if(! Objects.equals(getUrl(), other.getUrl())) return false;
		
		// Type
		if(! Objects.equals(getType(), other.getType())) return false;
		
		// Filename
		if(! Objects.equals(getFilename(), other.getFilename())) return false;
		
		// Status
		if(getStatus() != other.getStatus()) return false;
		
		// Transport
		if(getTransport().getValue() != other.getTransport().getValue()) return false;
		
		return true;
		}
	
	
	/**
	 * Error message for this row. A non-zero status gives its {@code DownloadError} message, unless
	 * that message is to be replaced by the download item's own error message. Without a download item
	 * in that case, the generic error message is returned.
	 * 
	 * @return String - The human readable string from the corresponding error; null if none.
	 */
	public String getErrorMessage() {
	
		boolean locatedStaticError = false;

		String scanString = null;
		
		int status = getStatus();
		// Status 0 means no status error; the item's own message is then consulted instead.
		if(status != 0){

			scanString  = DownloadError.messageFromCode(status);
			locatedStaticError = DownloadError.replaceWithInstanceError( scanString );
			}

		boolean error_is_null = (scanString == null);  // if no error set "item" error below

		//
		// if no download-item found, flag 'hadItemError' error condition; which sets generic error code
		//
		boolean hadItemError = false;

		// The item's message is used both when the status message defers to it and when there is
		// no status message at all.
		if(locatedStaticError || error_is_null){

			BaseDownloadItem downloadTask = getDownloadItem();
			if(null != downloadTask) {
				scanString = downloadTask.getErrorMessage2();
				}
			else {
				// no download-item; bad...
				hadItemError = true;
				}
			}

		if (hadItemError) {
			// Code -2 gives the generic message used when no download item exists.
			scanString = DownloadError.messageFromCode(-2);
			}
	    
	    return scanString;
		}

	/**
	 * Getter for the filename data member; falls back to the title when empty.
	 * 
	 * @return filename as string
	 */
	public String getFilename() { 
		
		// An empty or null filename is replaced by the title and stored, so later calls and
		// toString show the title.
		if ( TextUtils.isEmpty(filename)) {
			filename = getTitle();
			if(TextUtils.isEmpty(filename)){
				CLogger.logAtPriority(TAG, Log.ERROR, "getFilename -- "
						+ "DownloadRow does not have a title, or filename... BAD KARMA!");
			}
		}
		return filename;
	}

	
	/**
	 * @return - formatted size text; the estimated size when there is no byte count yet
	 */
	public String getFormattedSize() {
	
		String sizeText;
		
		sizeText = getSizeText(true);

		// if this is a data manager object, use the session bytes
		boolean isDataMgr = isDataManager();

		// Data-manager rows report session bytes; all others use the reported length.
		String countText = getCountText(isDataMgr);
		boolean mDoEstSize =  (countText == null);
		
		if(! mDoEstSize) {
			sizeText = countText;
			}
        
		String formattedSizeText = DownloadFormatter.formatValueAs(sizeText, "size");

		//
		// compute a 'formatted' string; "size" data dependent
		//
		String retString = "";
		
		String label= mDoEstSize ? "Estimated" : "Size" ;

		if(mDoEstSize){
			// This branch formats with the default locale; the measured-size branch below uses
			// Locale.US.
			String formatSingle = "%s: %s";
			try{
				retString = String.format(formatSingle,label,formattedSizeText);
			}catch(Exception e){
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getFormattedSize -- "
						+ "problem making formatted size string: ", e);
			}
		}else{
			// getPartCount counts additional parts, so one more is added for the main part. For
			// example, 2 additional parts produce "Size: <size> ;  Parts: 3".
			int numParts = getPartCount()+1;
			String formatSingle = "%s: %s";
			try{
				retString = String.format(Locale.US,formatSingle,label,formattedSizeText);
				//If we have one file or less just return, dont try to make a final part string.
				if(!(isDataMgr && numParts>1)){
					return retString;
				}
			}catch(Exception e){
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getFormattedSize -- "
						+ "problem making formatted size string: ", e);
				return "";
			}
			
			
			String partString = "";
			try{
				try{
					partString = String.format(Locale.US," ;  Parts: %d",numParts);
				}catch(Exception e){
					CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getFormattedSize -- "
							+ "problem making formatted file count string: ", e);
					}
				return retString + partString;
			}catch(Exception e){
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getFormattedSize -- "
						+ "problem making formatted size string: ", e);
				}
			} // if more than one part

		return retString;
		}

	
	@Override
	public int hashCode() {
		
    	// Same eight fields as equals, read through the same getters; keep both methods in step.
    	Object[] objArray = new Object[8];
    	
    	objArray[0] = getTitle();
    	objArray[1] = getSizeText(true);
    	objArray[2] = Boolean.valueOf(isChecked());
    	objArray[3] = getUrl();
    	objArray[4] = getType();
    	objArray[5] = getFilename();
    	objArray[6] = Integer.valueOf(getStatus());
    	objArray[7] = Integer.valueOf(getTransport().getValue());

    	return Arrays.hashCode(objArray);
		}
	

	@Override
	public String toString() {
		
		String text = "[";
		// Reads the fields directly, not through getters, so logging a row never regenerates its
		// URL or fills in its filename.
		if (title != null && title.length() > 0) {
			text = "[" + title + " ";
			}
		
		if (size != null && size.length() > 0) {
			text = text + getBytesLabel();
			}
		
		text = text + " {checked: " + checked + "}";
		text = text + " {type: " + ((type != null && type.length() > 0) ? type : NA) + "}";
		text = text + " {filename: " + ((filename != null && filename.length() > 0) ? filename : NA) + "}";
		text = text + " {status: " + status + " [" + DownloadError.valueOf(status).toString() + "] }";
		text = text + " {transport: " + transport + "}";
		text = text + " ...\n\t... {url: " + ((url != null && url.length() > 0) ? url : NA) + "}";
		
		return text + " ]";
		}
	

	/**
	 * Getter for the number of additional parts of this request.
	 */
	public int getPartCount() {

		DownloadTask download = getDownloadItem();
		if (download == null) return 0;

		return download.getErrorCount();
		}
	
	
	/** 
	 * Checked accessor.
	 * 
	 * @return checked
	 */
	public boolean isChecked() { return checked; }

	
	/**
	 * @return - convenience way to know if instance is a 'DataManager' type
	 */
	public boolean isDataManager() {
		String myType = getType();
		// Exact, case-sensitive match; null type is never a data manager.
		return (null != myType && myType.equals("DataManager"));	
		}

	
	/**
	 * Tells whether or not this represents an error.
	 * 
	 * @return - whether this row has an error
	 */
	public boolean hasError(){
		String errMessage = getErrorMessage();
		
		// return <TRUE> if the error message a non-empty string
		return ((null != errMessage && ! errMessage.isEmpty()) 
				? true 	// this row has an error message
				: false	// return 'false' (sans-error)
		);
		}

	
	/**
	 * T/f to check the download TYPE specifically, GRIB; also check filename's extn, and warn
	 * if both diverge.
	 * 
	 * @return <tt>true</tt> if download item type starts with "GRIB"
	 */
	public boolean isGrib2() {
	
		String type = getType();
		// The type prefix alone decides the result; the filename extension only triggers the
		// warning.
		boolean retFlag = ((type != null) && type.startsWith(GRIB_PREFIX));
	
		// assure that both type and filename match...
		String filename = getFilename();
		boolean typeEquatesToFilename = (((null != filename) 
											&& (filename.endsWith(GRIB_EXTN)))
											? true 
													: false);
		boolean typeIsGribProduct 	  = retFlag;
		
				
		// if the type and filename do not match for the GRIB status, log warning...
		if ( typeIsGribProduct != typeEquatesToFilename ) {
		
			CLogger.logAtPriority(TAG, Log.WARN,  "*** WARNING *** isGrib() -- type & filename mismatch for: " + this);
			}
		
		// ... *** return type matched value ***
		return retFlag;
		}
	

	/**
	 * @return <tt>true</tt> if download item type is "WeatherRouting"
	 */
	public boolean isWeatherRouting() {
		String myType = getType();
		return (null != myType && myType.equals("WeatherRouting"));
		}
	
	
	/**
	 * Resets the corresponding download-item to its initial state.
	 */
	public void reset() {

		DownloadTask download = getDownloadItem();
		if (download == null) return;

		download.resetAndClear();
		}

	/**
	 * Starts the underlying download item, if the transport is supported.
	 * 
	 * @return <tt>true</tt> if the download item was started
	 */
	public boolean startDownload() {
		
		DownloadItem item = getDownloadItem();
		if (item == null) {
			// A missing item throws rather than returning false, so callers must only start rows
			// that have a download item.
			throw new IllegalStateException("startDownload -- no download item to start!");
			}
		
		boolean started = false;
		// With an unsupported transport the item is left untouched and false is returned.
		if (supportedTransport()) {
			// Internals are reset before every start, so a restarted item begins from a clean
			// state.
			item.reset(true);
			started = item.beginDownload();
			}
		
		return started;
		}

	/**
	 * Stops the underlying download item, if the transport is supported. Its internals are
	 * reset unless it is still active.
	 * 
	 * @return <tt>true</tt> if the download item was stopped
	 */
	public boolean stopDownload() {
		
		DownloadItem item = getDownloadItem();
		if (item == null) {
			throw new IllegalStateException("stopDownload -- no download item to start!");
			}
		
		boolean stopped = false;
		if (supportedTransport()) {
			// The running flag is cleared before stopDownload is called on the item.
			item.setRequested(false);
			item.stopDownload();
			boolean stillActive = item.isActive();
			// Stopping reports success even when the item is still active; only its reset is
			// skipped.
			stopped = true;
			if (!stillActive) {
				item.reset(true);
				}
			else {
				CLogger.unconditionalInfo(TAG, "stopDownload -- not resetting internals for: " + this);
				}
			}
		
		return stopped;
		}

	/**
	 * @return <tt>true</tt> if the transport is OK_HTTP, one of the Iridium ones, or a GMN one
	 */
	protected boolean supportedTransport() {
		
		DownloadTransport aTransport = getTransport();
		if (aTransport == null) {
			// Transport is INVALID after construction, so null only arises from
			// setTransport(null).
			throw new IllegalStateException("supportedTransport -- 'transport' cannot be null! Call 'setTransport' first!");
			}
		
		// EMAIL and INVALID fall through to isGMN and return false.
		if (DownloadTransport.OK_HTTP != aTransport && DownloadTransport.IRIDIUM_GO != aTransport
				&& DownloadTransport.IRIDIUM_EXEC != aTransport) {
			return aTransport.isGMN();
			}
		
		return true;
		}

	/**
	 * Flips the 'checked' value; see {@link #setChecked(boolean)}.
	 * 
	 * @return - 'checked' value after assignment
	 */
	public boolean toggleChecked() {
		// The value may not flip: a row with an error stays unchecked, and a row without an item
		// is left unchanged.
		return setChecked(!isChecked());
		}

	/**
	 * Sets the 'checked' value for this row; forced to 'false' when the row has an error. <br/>
	 * The same value is also set on the underlying download item. Without a download item, nothing
	 * is changed.
	 *
	 * @param value - user/modal-selected value; sets the corresponding state value
	 * @return - 'checked' value; after assignment
	 */
	protected boolean setChecked(boolean value) {
		
		BaseDownloadItem biDownloadItem = getDownloadItem();
		
		// if no dwld. item, complain and leave the value unchanged
		if (biDownloadItem == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, "setChecked -- "
					+ "WARNING: no download item. Unchanged!");
			}
		else {
				
			// hasError is checked before assignment, so an error row and its item both end up
			// unchecked regardless of the requested value.
			if (hasError()) {
			
				// rows with an error cannot be checked
				value = false;
				}
			
			this.checked = value;
	
			// sync the underlying value of the dwld. item.
			biDownloadItem.setDecompressEnabled(value);
			}  // [else] there is a non-null download-item w/ which to work
		
		// exit with the potentially altered value 
		return isChecked();
		}

	/**
	 * @param status Setter for the status data member.
	 */
	protected void setStatus(int status) { this.status = status; }

	/**
	 * Setter for transport.
	 * @param t - type of transport being used.
	 */
	public void setTransport(DownloadTransport t) {  transport = t;  }


	/**
	 * Copy constructor; the new row shares the other row's download item. Status and transport
	 * are not copied.
	 * 
	 * @param other - download row to copy.
	 */
	public DownloadRow( DownloadRow other) {
		
		// assign all values
		this.initialize(other.getTitle(), 
						other.getSizeText(true), 
						other.isChecked(), 
						other.getUrl(), 
						other.getType(), 
						other.getFilename(),
						other.getDownloadItem());
		}
	
	}
