/*
 * Drives the Iridium GO satellite download tab by delegating to the BaseDownloader singleton and
 * to IridiumGOHelper. onStart asks for a fresh GO status and then verifies the helper settings.
 * downloadsAllowed reports YES when already connected; otherwise it tries to connect only once
 * settings are verified, and it can show the refusal text as a toast. disconnect asks
 * BaseDownloader for a slow disconnect, then decides whether to force a helper-level disconnect,
 * and always shuts the GO down at the end. Each BaseDownloader call is skipped when getInstance
 * returns null.
 */
package com.evledor.offshore.dwnld;

import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.ported.BaseDownloader;

import app.files.IridiumGOHelper;

/**
 * Download fragment for the Iridium GO satellite device.
 */
@Keep
public class DownloadIridiumGoFragment extends DownloadSatelliteFragment {
	public static final String TAG = "DwnldIridiumGoFrag";

	/**
	 * is the Iridium GO trying to connect right now?
	 * 
	 * @return true if so
	 */
	private static boolean getIridiumGOIsConnecting() {
		// Defaults to false, so a missing BaseDownloader instance reads as "not connecting".
		boolean isConnecting = false;

		final BaseDownloader gd = BaseDownloader.getInstance();
		if (gd != null) {
			isConnecting = gd.isIridiumGoConnecting();
		}
		return isConnecting;
	}

	/**
	 * is the Iridium GO trying to disconnect right now?
	 * 
	 * @return true if so
	 */
	private static boolean getIridiumGOIsDisconnecting() {
		boolean isDisconnecting = false;

		final BaseDownloader gd = BaseDownloader.getInstance();
		if (gd != null) {
			isDisconnecting = gd.isIridiumDisconnecting();
		}
		return isDisconnecting;
	}

	/**
	 * Called from onStart before deviceSetup, so the status update request goes out before
	 * settings are verified.
	 */
	private void init() {
		refreshGUIProperties();
	}

	@Override
	protected boolean attemptingConnection() {
		// No local state here; the answer comes only from BaseDownloader's connecting flag.
		return getIridiumGOIsConnecting();
	}

	@Override
	protected void deviceCleanup() {
		try {
			// Any exception from disconnect is logged, and the finally block logs completion
			// either way.
			disconnect("deviceCleanup");
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "DwnldIridiumGoFrag.deviceCleanup -- " + "problem: ", ex);
		} finally {
			CLogger.logAtPriority(getClassname(), Log.VERBOSE, "DwnldIridiumGoFrag.deviceCleanup -- " + "done.");
		}
	}

	@Override
	protected void deviceSetup() {
		try {
			// A verification failure is only logged, so onStart still finishes; isDeviceReady
			// later reads the verified flag from the helper.
			IridiumGOHelper.verifySettings();
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Problem in deviceSetup: ", ex);
		}
	}

	@Override
	protected void disconnect(String reason) {
		String dType = DownloaderType.IRIDIUM.toString();
		// Starts true so that an exception thrown before any branch clears it still leads to the
		// helper disconnect in the finally block.
		boolean forceDisconnect = true;
		try {
			final BaseDownloader gd = BaseDownloader.getInstance();
			if (gd != null) {
				// On-demand mode is switched off before the slow disconnect is requested.
				gd.setOnDemandMode(false);
				gd.slowDisconnect("DwnldIridiumGoFrag.disconnect");
			}

			// Forcing is decided as follows: still disconnecting means no force; connected means
			// force only if disconnectTab did not succeed (including when there is no instance);
			// neither connected nor connecting means no force; not connected but still connecting
			// means force.
			boolean stillDisconnecting = getIridiumGOIsDisconnecting();
			if (stillDisconnecting) {
				forceDisconnect = false;

				CLogger.logAtPriority(TAG, Log.DEBUG, "DwnldIridiumGoFrag.disconnect -- BaseDownloader says we are disconnecting...");
			} else {
				boolean iAmConnected = isConnected();
				if (iAmConnected) {
					boolean success = false;

					if (gd != null) {
						success = gd.disconnectTab("DwnldIridiumGoFrag.disconnect", dType);
					}
					if (success) {
						forceDisconnect = false;
					}

					CLogger.logAtPriority(TAG, Log.DEBUG, "DwnldIridiumGoFrag.disconnect -- Asked BaseDownloader to disconnect; success: " + success);

				} else {
					boolean stillConnecting = getIridiumGOIsConnecting();
					if (!stillConnecting) {
						forceDisconnect = false;
					}
				}
			}
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "DwnldIridiumGoFrag.disconnect -- problem disconnecting", ex);
		} finally {
			if (forceDisconnect == true) {
				CLogger.logAtPriority(TAG, Log.DEBUG, "DwnldIridiumGoFrag.disconnect -- 'forcing' disconnect()");
				IridiumGOHelper.disconnect();
			}

			// The shutdown runs on every path, whether or not the disconnect was forced.
			IridiumGOHelper.shutdownGO();
		}
		CLogger.logAtPriority(getClassname(), Log.VERBOSE, "DwnldIridiumGoFrag.disconnect -- done; for: " + reason);
	}

	@Override
	protected DownloadWebFragment.DownloadAllowedState downloadsAllowed(boolean bShowReason) {
		// DEVICE_NOT_READY is also what is returned when an exception is caught below.
		DownloadWebFragment.DownloadAllowedState rv = DownloadWebFragment.DownloadAllowedState.DEVICE_NOT_READY;
		// assume we are not allowed
		try {
			boolean success = hasNetworkConnection(); // check if we've
			// connected before
			if (success) {
				// The early return skips the debug log at the end of the method.
				return DownloadWebFragment.DownloadAllowedState.YES;
			} else {
				// With unverified settings no connect is tried, success stays false and rv stays
				// DEVICE_NOT_READY.
				if (isDeviceReady()) {
					success = makeConnection();
					if (success) {
						rv = DownloadWebFragment.DownloadAllowedState.YES;
					}
				}

				// The message is set, shown and then cleared, so the null check passes again on
				// the next call and a pending message from elsewhere is never overwritten.
				if (bShowReason && success == false && getDownloadErrorMessage() == null) {
					setDownloadErrorMessage(notAllowedMessage());
					AppUtils.showToastFromFrontmost(getDownloadErrorMessage());
					setDownloadErrorMessage(null);
				}
			}
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "DwnldIridiumGoFrag.downloadsAllowed -- problem: ", ex);
		}

		CLogger.logAtPriority(TAG, Log.DEBUG, "DwnldIridiumGoFrag.downloadsAllowed -- DIF returning: " + rv);

		return rv;
	}

	@Override
	public boolean hasNetworkConnection() {
		return isConnected();
	}

	@Override
	public boolean isDeviceReady() {
		return IridiumGOHelper.hasVerifiedSettings();
	}

	@Override
	protected boolean makeConnection() {
		CLogger.logAtPriority(TAG, Log.WARN, "makeConnection -- asked BaseDownloader to make connection");
		final BaseDownloader gd = BaseDownloader.getInstance();

		boolean connecting = false;
		if (gd != null) {
			// True means BaseDownloader reported that the connect was started; with no instance
			// the result is false.
			connecting = gd.connect();
		}

		return connecting;
	}

	@Override
	protected String notAllowedMessage() {
		return "Download(s) cancelled.\n\nPlease wait for 'Ready to connect' status with 'Signal Strength' of at least 4 before starting.";
	}

	@Override
	public void onStart() {
		super.onStart();

		init();
		deviceSetup();
	}

	/**
	 * Refreshes the GUI properties.
	 */
	protected void refreshGUIProperties() {
		final BaseDownloader gd = BaseDownloader.getInstance();
		if (gd != null) {
			// No-op when there is no BaseDownloader instance.
			gd.requestIridiumGOUpdate();
		}
	}

	@Override
	protected void setTransport(DownloadWebRow row) {
		row.setTransport(DownloadRow.DownloadTransport.IRIDIUM_GO);
	}

	// end DownloadIridiumGoFragment
}
