/*
 * Mutable holder for one preference value. type tags the kind, and the remaining fields give one
 * slot per kind, all set together by the constructor, with nothing here checking that they agree.
 */
package com.evledor.mobile.android.pref.mgr;

/**
 * Holds a preference value of a given {@link PrefType}.
 */
public class PrefValue
{	//-- Instance vars --
	/**
	 * Public and non-final, so any holder can change them after construction.
	 */
	public PrefType type;
	public boolean flag;
	public String text;
	public double number;
	public int intValue;
	public long longValue;
	
	//== CONSTRUCTORS ==========================================================
	
	public PrefValue(
	      PrefType type,
	      boolean flag,
	      String text,
	      double number,
	      int intValue,
		  long longValue)
	{	this.type = type;
		this.flag = flag;
		this.text = text;
		this.number = number;
		this.intValue = intValue;
		this.longValue = longValue;
	}

}
