package com.evledor.mobile.android.pref.mgr;

/**
 * Values used to describe the type contained. Each type has a unique code.
 */
public enum PrefType
{	//-- Properties ...
	/**
	 * Each code is unique and currently equals the ordinal. Give new constants a new code instead
	 * of relying on declaration order.
	 */
	UNKNOWN (0),
	REMOVED (1),
	BOOLEAN (2),
	STRING  (3),
	DOUBLE  (4),
	INTEGER (5),
	RANGE   (6),
	LONG    (7);

	
	//-- Instance vars --
	public final int code;

	//== CONSTRUCTORS ==========================================================
	
	private PrefType(int code)
	{	this.code = code;
	}
	
}	// END enum PrefType
