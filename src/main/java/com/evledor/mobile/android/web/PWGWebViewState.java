/*
 * Lists web view states, each tagged with an int code from 0 to 6; the helpers compare these codes
 * to classify a state or map an int back to its state.
 */
package com.evledor.mobile.android.web;

import androidx.annotation.Keep;

/**
 * States of a web view
 * 
 */
@Keep
public enum PWGWebViewState {
	/** Initial state. */
 	UNKNOWN(0),
 	
 	INIT_STARTED(1),

 	INIT_COMPLETE(2),
 	
 	READY(3),
 	
 	LOADED(4),
 	
 	FAILED(5),
 	
 	DESTROYED(6);
 	
 	public final int code;
 	
 	private PWGWebViewState(int code) {
 		this.code = code;
 	}
 	
 	public boolean isStableState() {
 		// Codes above 2 pass, so READY, LOADED, FAILED and DESTROYED count as stable, while
 		// INIT_COMPLETE does not.
 		return (PWGWebViewState.INIT_COMPLETE.code < this.code);
 	}
 	
 	public boolean isUsable() {
 		return ((PWGWebViewState.READY.code == this.code) || 
 				(PWGWebViewState.LOADED.code == this.code));
 	}
 	
 	public static PWGWebViewState valueOf(int code) {
 		PWGWebViewState[] allStates = PWGWebViewState.values();
 		
 		// Codes outside 0..6, such as -1 or 7, are mapped to UNKNOWN before the search.
 		if (code < PWGWebViewState.UNKNOWN.code || 
 			code > PWGWebViewState.DESTROYED.code) code = PWGWebViewState.UNKNOWN.code;
 		
 		for (PWGWebViewState nextState : allStates)
 			if (code == nextState.code) return nextState;
 		
 		return PWGWebViewState.UNKNOWN;
 	}
}
