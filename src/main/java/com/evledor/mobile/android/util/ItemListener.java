package com.evledor.mobile.android.util;

/**
* An 'ItemListener' is notified when an item is added or removed.
* The items are 'BackKeyListener' objects.
*/
public interface ItemListener {
	/**
	* This is called when an item is added
	* @param item -- 	the object added
	*/
	public void onItemAdded(final BackKeyListener item);	
	
	/**
	* This is called when an item is removed
	* @param item -- 	the object removed
	*/
	public void onItemRemoved(final BackKeyListener item);	
}
