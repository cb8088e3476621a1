package com.evledor.offshore.dwnld;

import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.ported.BaseDownloader;

import java.util.concurrent.LinkedBlockingQueue;

@SuppressWarnings("unused")
@Keep
public class DownloadSatelliteFragment extends DownloadWebFragment {

	public static final String TAG = "DownloadSatelliteFrag";
	/**
	 * Lock and queue are static, so the one-slot limit applies across all instances of this
	 * fragment.
	 */
	private static final Object mQLock = new Object();
	/**
	 * Created lazily in setupForDownload with capacity getMaxDownloads(), and set to null in
	 * stopAllCleanup.
	 */
	private static LinkedBlockingQueue<Object> mLimiterQ;

	
	////////
    // Instance Methods
    ///////
    
	
	@Override
	public void onStart() {
		super.onStart();

		init();
		deviceSetup();
		}


	/**
	 * Init for Satellite download flow;  currently no-op
	 */
	private void init() {
		}  // init()
	
	/**
	 * Clean-up for this frag. type; disconnects the downloader.
	 */
	@Override
	protected void deviceCleanup() {
		
		try {
			
			disconnect("deviceCleanup");
			}
		catch (Exception e) {
			
			CLogger.unconditionalInfoWithThrowable (TAG, 
													"problem in " + "deviceCleanup -- ",
													e);
			}
		finally {
			CLogger.logAtPriority(getClassname(), Log.VERBOSE, "deviceCleanup" + " -- done.");
			}
		}
	

	/**
	 * Satellite download setup; currently no-op
	 */
	protected void deviceSetup() {
		}  // deviceSetup()
	
	
	/**
	 * Convenience method to disconnect the downloader
	 */
	@Override
	protected void disconnect( String reason) {
		
		DownloaderType.SATELLITE.toString();
		
		try {
			BaseDownloader theDownloader = BaseDownloader.getInstance();
			if (null != theDownloader) {
				
				// turn off the flag & tell the downloader to do it's stuff...
				theDownloader.setOnDemandMode(false);
				theDownloader.slowDisconnect("DownloadSatelliteFrag.disconnect");
				}
			}
		catch (Exception e) {
			
			CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "DownloadSatelliteFrag.disconnect -- problem disconnecting", e);
			}
		
		CLogger.logAtPriority(getClassname(), Log.VERBOSE, "DownloadSatelliteFrag.disconnect -- done; for: " + reason);
		}
	
	
	/**
	 * Check if device is ready to perform background downloads.
	 * 
	 * @return {@code YES} if so; {@code DEVICE_NOT_READY} otherwise
	 */
	@Override
	protected DownloadAllowedState deviceUsable() {
		
		return (isDeviceReady() ? DownloadAllowedState.YES
									: DownloadAllowedState.DEVICE_NOT_READY);
		}
	
	
	/**
	 * Only one download at a time.
	 */
	@Override
	protected int getMaxDownloads(){
		return 1; 
		}
	

	/**
	 * Drops the limiter Q, then runs the superclass cleanup.
	 */
	@Override
	protected void stopAllCleanup(){

		// drop the limiter q
        clearQueue();  
        
		super.stopAllCleanup();
		}


	/**
	 * clear the limiter Q
	 */
	private void clearQueue() {
		mLimiterQ = null;
		}
	
	
	/**
	 * Satellite downloads use the OK_HTTP transport.
	 */
	@Override
	protected void setTransport(DownloadWebRow model){
		model.setTransport(DownloadRow.DownloadTransport.OK_HTTP);
	}
	
	/**
	 * Creates the limiter queue if needed, then runs the baseclass setup phase.
	 */
	@Override
	protected boolean setupForDownload(DownloadWebRow dwr, SetupListener listener){
        
        if (mLimiterQ == null) {
        	// With capacity 1, put blocks while another download holds the only slot. The capacity
        	// is fixed when the queue is created.
        	mLimiterQ = new LinkedBlockingQueue<>(getMaxDownloads());
        	}
        
		return super.setupForDownload( dwr, listener);
	}  // setupForDownload()
	
	
	/**
	 * Not to be called on main thread.
	 * 
	 * Adds the row to the limiter Q, blocking until a slot is available, then starts the download.
	 * The row is removed from the Q again if the download did not start.
	 */
	@Override
	protected boolean startDownload(DownloadWebRow dwr){
		
		if (dwr == null) return false;
		
		///////////////
		// make sure this _is_ not the main thread, since adding to the limiter Q may block
		////////////
		boolean uiThreadInvolved = (Looper.myLooper() == Looper.getMainLooper());
		// put may block until a slot frees, so calling this on the main thread throws instead.
		if ( uiThreadInvolved )
			{
			String msg = "DownloadSatelliteFrag.startDownload -- not allowed to be called on main thread! About to throw...";
			
			// especially since this is a fault condition
			CLogger.logAtPriority( TAG, Log.ERROR, "DownloadSatelliteFrag.startDownload -- " + msg );
			
			throw new BaseRuntimeException( msg );
			}
		
		try {
			boolean doReport = true;
			// Rows that fail validation, or whose item is already active, are not queued and
			// return false.
			if( !dwr.checkParameters() ) {
				
				doReport = false;
				}
			
			boolean wasActive = dwr.isItemActive();
			
			if (doReport && !wasActive) {
				
				// A thread blocked in put keeps holding mQLock. Slot removal must never take this
				// lock, or the blocked put could not be released.
				synchronized (mQLock) {
					
					boolean didAdd = false;
					
					try {
						DownloadWebRow instance = dwr;
						
						// block until a slot is available...
						mLimiterQ.put(instance);
						
						// On success the slot stays taken until stopDownload or moveToNextDownload
						// polls it off.
						try {
							didAdd = super.startDownload(instance);
							}
						finally {
							if (! didAdd) {
								// A failed start frees the slot at once so the next row can proceed.
								mLimiterQ.remove(dwr);
								}
							}
						}
					catch (NullPointerException npe) {
						
						// no limiter Q; otherwise log it
						if (mLimiterQ != null) {
							// An NPE with a null queue means setupForDownload was not run, or the
							// queue was cleared; it returns false silently.
							CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "DownloadSatelliteFrag.startDownload -- some other NPE; Yikes", npe);
							}
						} 
					
					return didAdd;
					}  // sync
				}  // if !active
			}
		catch (InterruptedException ie) {
			CLogger.logAtPriority( TAG, Log.ERROR, "DownloadSatelliteFrag.startDownload -- interrupted; removing last item from limiter Q");
			
			// remove the item from the q if the queue is actually 'full'
			if ((mLimiterQ != null) && (mLimiterQ.remainingCapacity() == 0)) {
				mLimiterQ.remove(dwr);
				}

			// Restores the interrupt flag that InterruptedException cleared, so callers can still
			// see it.
			Thread.currentThread().interrupt();
			}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "DownloadSatelliteFrag.startDownload -- problem", e);
			}

		return false;
		}
	
	
	/**
	 * Frees the limiter Q slot, then stops the download.
	 */
	@Override
	protected void stopDownload(DownloadWebRow smm) {
		
		if (smm == null) return;
		
		Looper.myLooper();
		Looper.getMainLooper();
		
		try {
			
			// The head slot is freed whichever row it holds; a mismatch is only logged, and the
			// stop still goes ahead.
			DownloadWebRow headRef = removeQueuedItem();
			if (headRef == null) {
				CLogger.logAtPriority( TAG, Log.ERROR, "stopDownload -- download Q is empty! "
																+ "[Note: items not added until there is a connection!]");
				}
			else if(smm.getDownloadId() != headRef.getDownloadId()) {
				CLogger.logAtPriority( TAG, Log.ERROR, "stopDownload -- mismatch between queued item,"
																				+ " and item that we trying to stop.");
				}
			
			super.stopDownload(smm);
			}
		catch (Exception e) {
		
			CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "stopDownload -- problem", e);
			}
		}
	
	
	/**
	 * Takes the head of the limiter Q, if there is a Q.
	 * 
	 * @return the row taken from the limiter Q; null if none.
	 */
	private DownloadWebRow removeQueuedItem(){

		DownloadWebRow retInstance = null;
		
		try {
			
			if (mLimiterQ != null) {
			
					Object x;
					
					// poll does not block; an empty queue gives null.
					x  = mLimiterQ.poll();
					if (x != null) {
						retInstance = (DownloadWebRow)x;
						}
					
					CLogger.logAtPriority( TAG, Log.DEBUG, "removeQueuedItem -- "
																		+ "completed this download: " + retInstance);
					}
			
			// yield this thread's time-slot...
			Thread.yield();
			}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "removeQueuedItem -- problem", e);
			}
		
		return retInstance;
		}  // removeQueuedItem


	/**
	 * Check if device is ready to perform background downloads.
	 */
	public boolean isDeviceReady(){
		
		// for now, always ready...
		return true;
		}
	

	/**
	 * Frees the limiter Q slot of the completed download; not allowed on the main thread.
	 */
	@Override
	public void moveToNextDownload(){
		
		if ( Looper.myLooper() == Looper.getMainLooper() ) {
			throw new BaseRuntimeException( "DownloadSatelliteFrag.moveToNextDownload -- "
												+ "called on main thread! (wrong thread!)");
			}
		
		
		// Freeing the slot lets a thread blocked in startDownload's put continue.
		removeQueuedItem();
		}

	/**
	 * Text for the not-allowed case here.
	 * 
	 * @return text
	 */
	@Override
	protected String notAllowedMessage() {
		String msg = "Download(s) cancelled.\n\nYou don't seem to have "
						+ "internet at the moment. Please fix this, then retry.";

		return msg;
		}

	
	/**
	 * Same as the maximum number of downloads.
	 */
	@Override
	protected int getMaxPoolSize(){
		// Pool sizes follow getMaxDownloads, so changing that value also changes the queue
		// capacity of any newly created queue.
		return getMaxDownloads();
		}
	
	
	/**
	 * Same as the maximum number of downloads.
	 */
	@Override
	protected int getPoolSize(){
		return getMaxDownloads();
		}

	
	/**
	 * Passes the click on to the contract, if there is one.
	 */
	@Override
	public void onClick(View v) {

		// Returns silently with no contract; a contract that is not a DownloadContract makes the
		// cast throw.
		DownloadCallbackInterface manager = (DownloadWebFragment.DownloadContract) getContract();
		if (manager == null) return;

		manager.onClick(v);
		}
	}  // class DownloadSatelliteFragment
