package com.evledor.mobile.android.pref.mgr;

import com.evledor.mobile.android.util.UtilException;

/**
 * Thrown on mismatched preference types; reports the expected and found {@link PrefType}.
 */
public class PrefTypeException extends UtilException
{	

	//== CONSTRUCTORS ==========================================================
	
	public PrefTypeException(
         String key,
         PrefType expected,
         PrefType found)
	{	super(String.format("%s; Expecting: %s -- Found: %s",key,expected.toString(),found.toString()));
	}
	
}	// END class PrefTypeException
