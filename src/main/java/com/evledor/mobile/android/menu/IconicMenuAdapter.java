/*
 * Feeds a list of MenuRow entries to a list view, inflating the menu_row layout and keeping a
 * MenuRowWrapper in each row's tag so recycled rows are rebound instead of rebuilt. Each row is
 * bound with its position and whether it equals selectedPosition, and only rows with a non-empty
 * URL are enabled.
 */
package com.evledor.mobile.android.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.menu.MenuActivity;

import java.util.ArrayList;

public class IconicMenuAdapter extends ArrayAdapter<MenuRow> {
 /**
  * Adapter positions start at 0, so -1 matches no row.
  */
 public static final int NO_SELECTION = -1;

 private static final String TAG = "IconicMenuAdapter";

 MenuActivity activity;

 int selectedPosition = NO_SELECTION;

 public IconicMenuAdapter (MenuActivity activity, ArrayList<MenuRow> menuData) {
  super (activity, R.layout.menu_row, menuData);

  this.activity = activity;
  selectedPosition = IconicMenuAdapter.NO_SELECTION;
 } // end of Constructor

 public int getSelectedPosition () {
  return selectedPosition;
 }

 @Override
 public boolean areAllItemsEnabled () {
  // Returning false makes the list ask isEnabled() for each position.
  return false;
 }

 public boolean isPositionSelected (int position) {
  return (position == getSelectedPosition ());
 }

 @Override
 public View getView (int position, View convertView, ViewGroup parent) {
  View row = null;
  MenuRowWrapper wrapper = null;

  if (convertView == null) {
   LayoutInflater inflater = LayoutInflater.from (activity);

   row = inflater.inflate (R.layout.menu_row, parent, false);
   wrapper = new MenuRowWrapper (row, activity);
   row.setTag (wrapper);
  } else {
   row = convertView;
   // Rows inflated above carry their wrapper as the tag.
   wrapper = (MenuRowWrapper) row.getTag ();
  }

  if (wrapper == null) {
   CLogger.warn (TAG, "getView -- WARNING: wrapper is null");
   return null;
  }

  MenuRow currRowData = getItem (position);
  boolean selected = isPositionSelected (position);

  wrapper.bind (currRowData, position, selected);
  currRowData.isSelectable ();

  return (row);
 }

 @Override
 public boolean isEnabled (int position) {
  // An item is enabled only if it has a URL to launch.
  MenuRow currItem = getItem (position);
  if (currItem != null) {
   // Header rows, which have no URL, come back disabled.
   return currItem.isSelectable ();
  }

  // By default, return false
  return false;
 }


} // end of IconicMenuAdapter class
