/*
 * Holds a preference's key, a free-form type string and a default value, all fixed at construction
 * because no setters exist.
 */
package com.evledor.mobile.android.pref.mgr;

/**
 * Describes a preference: its key, type and default value.
 */
public class PrefDescriptor
{	//-- Instance vars --
	private String key;
	/**
	 * A String rather than a PrefType, with no getter; only toString reads it.
	 */
	private String type;
	private Object defaultValue;
	
	//== CONSTRUCTORS ==========================================================

	public PrefDescriptor(String key,String type,Object defaultValue)
	{	this.key = key;
		this.type = type;
		this.defaultValue = defaultValue;
	}

    //== ACCESSORS =============================================================

	public Object getDefaultValue()
	{	return defaultValue;
	}
	public String getKey()
	{	return key;
	}

	//==========================================================================

	@Override
	public String toString()
	{	String s = defaultValue != null ? defaultValue.toString() : "-null-";
		// A null default prints as -null-, so it can be told apart from a default whose text is
		// null.
		return "[ key: "+key+" ; type: "+type+" ; default: '"+s+"']";
	}
	
}
