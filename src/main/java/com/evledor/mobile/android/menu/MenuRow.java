package com.evledor.mobile.android.menu;

import android.os.Parcel;
import android.os.Parcelable;

import app.menu.PageRegistry;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.UserInfoHelper;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Represents a single menu entry (a link or a section header).
 */
public class MenuRow implements Parcelable {

 /**
  * tag for logging messages for this class
  */
 private static final String TAG = "PWMenuRow";
 /**
  * header text; set for section header rows
  */
 private String header = null;
 /**
  * Menu context prefix; included in equals(), hashCode() and the parcel.
  */
 private String prefix = null;
 /**
  * entry label
  */
 private String label = null;
 /**
  * map identifier; set from the id when it differs from the label
  */
 private String mapId = null;
 /**
  * URL to "execute" when menu item is selected
  */
 private String url = null;
 /**
  * style class (read from "setnClass")
  */
 private String styleClass = null;
 /**
  * menu item identifier
  */
 private String menuId = null;
 /**
  * Paid feature level; null when the item is free
  */
 private String paidFeature = null;
 /**
  * True when the user's products do not allow paidFeature. It is computed at construction and
  * carried through the parcel as stored, never recomputed there.
  */
 private boolean dimmed = false;
 /**
  * Indicates the label ends with '#'
  */
 private boolean locationFlag = false;

 /**
  * Item label before any modifications (if any).
  */
 private String originalLabel = null;
 /**
  * Indicates position in the list of menu items
  */
 private int position = 0;

 private boolean pending = false;

 private boolean flagged = false;

 /**
  * Constructor for special or menu separator entries.
  *
  * @param prefix    menu context prefix
  * @param label     display string
  * @param mapId     map identifier
  * @param url       destination URL to load when selected
  * @param cssHeader header text (for section header rows)
  * @param menuId    menu item ID (not stored)
  * @param level     paid feature level
  */
 public MenuRow (String prefix, String label, String mapId, String url,
                 String cssHeader, String menuId, String level) {
  this.prefix = prefix;
  this.label = label;
  this.originalLabel = label;
  // A label ending in '#' sets locationFlag; the label itself keeps the '#'.
  if ((null != label) && label.endsWith("#")) {
   this.locationFlag = true;
  }
  this.url = url;
  this.mapId = mapId;
  this.header = cssHeader;
  this.paidFeature = level;
  updateDimmed();
 }

 public MenuRow () {

 }

 /**
  * Reads fields in exactly the order writeToParcel() writes them. mapId and position are
  * parcelled last, so a restored row keeps them.
  */
 public MenuRow (Parcel in) { // Needed for Parcelable

  this.header = in.readString ();
  this.prefix = in.readString ();
  this.label = in.readString ();
  this.url = in.readString ();
  this.styleClass = in.readString ();
  this.menuId = in.readString ();
  this.paidFeature = in.readString ();
  this.originalLabel = in.readString ();
  // A byte of 1 means true; any other value means false.
  this.dimmed = (1 == in.readByte ()) ? true : false;
  this.locationFlag = (1 == in.readByte ()) ? true : false;
  this.mapId = in.readString ();
  this.position = in.readInt ();
 }

 /**
  * The URL always comes from PageRegistry, not from the page info.
  */
 public MenuRow (String prefix, JSONObject jPageInfo) {
  this.prefix = prefix;

  setDetailsFromPageInfo (jPageInfo);

  this.url = PageRegistry.getMapUrl ();
 }

 /**
  * Constructor
  *
  * @param prefix    menu context prefix
  * @param jPageInfo page info holding id, label, setnClass and paidFeature
  * @param url       URL for the menu item
  */
 public MenuRow (String prefix, JSONObject jPageInfo, String url) {
  this.prefix = prefix;

  setDetailsFromPageInfo (jPageInfo);

  this.url = url;
 }

 private void setDetailsFromPageInfo (JSONObject jPageInfo) {
  if (jPageInfo != null) {
   // If "id" is missing, getString() throws and this placeholder remains. Label, styleClass,
   // paidFeature and dimmed then keep their defaults, and the log shows the placeholder.
   this.menuId = "-id-is-missing-";
   try {
    this.menuId = jPageInfo.getString ("id");
    this.label = jPageInfo.optString ("label", "");
    this.originalLabel = this.label;
    if ((null != this.label) && this.label.endsWith("#")) {
     this.locationFlag = true;
    }
    // optString() without a fallback gives "" when the key is missing, so styleClass is never null
    // on this path.
    this.styleClass = jPageInfo.optString ("setnClass");
    // The id is compared with the label after whitespace is removed, case-sensitively. Example: id
    // "WindMap" with label "Wind Map" leaves mapId null, while id "gfs1" with label "GFS" sets
    // mapId to "gfs1".
    String noSpacesLabel = this.label.replaceAll ("\\s+", "");
    if (!this.menuId.equals (noSpacesLabel)) {
     this.mapId = this.menuId;
    }

    // A missing paidFeature stays null, which toString() reports as "free".
    this.paidFeature = jPageInfo.optString ("paidFeature", null);
    updateDimmed ();
   } catch (Exception ex) {
    CLogger.unconditionalInfoWithThrowable(TAG, "setDetailsFromPageInfo -- problem reading info from page; 'Id': " + this.menuId, ex);
   }
  }
 }

 /**
  * Sets the dimmed flag from the paid feature level.
  */
 private void updateDimmed () {
  dimmed = !UserInfoHelper.isProductAllowed (this.paidFeature);
 }

 /**
  * Indicates if a non-empty header is set.
  *
  * @return true when the header is set
  */
 private boolean hasHeader () {
  // A null header and an empty header both count as no header.
  if (header != null) {
   if (header.length () > 0) {
    return true;
   }
  }
  return false;
 }

 /**
  * Sets the position in the list of menu items.
  *
  * @param pos position in the list of menu items
  */
 public void setPosition (int pos) {
  position = pos;
 }

 /**
  * Sets the label of the menu item.
  *
  * @param label is the label to use
  */
 public void setLabel (String label) {
  this.label = label;
 }

 /**
  * Indicates (from the menu item id) if the item is a "system" menu item.
  *
  * @return true when the menu item is the forecast update or version item
  */
 public boolean isSystemItem () {
  return (isFcastUpdate () || isVersion ());
 }

 /**
  * Returns the position in the list of menu items
  *
  * @return position in the list
  */
 public int getPosition () {
  return position;
 }

 @Override
 public int describeContents () {
  return 0;
 }

 /**
  * Compares every field except position, pending and flagged.
  */
 @Override
 public boolean equals (Object obj) {
  if (this == obj)
   return true;
  if (obj == null)
   return false;
  if (getClass () != obj.getClass ())
   return false;
  MenuRow other = (MenuRow) obj;
  if (!Objects.equals (header, other.header))
   return false;
  if (!Objects.equals (prefix, other.prefix))
   return false;
  if (!Objects.equals (label, other.label))
   return false;
  if (!Objects.equals (mapId, other.mapId))
   return false;
  if (!Objects.equals (url, other.url))
   return false;
  if (!Objects.equals (styleClass, other.styleClass))
   return false;
  if (!Objects.equals (menuId, other.menuId))
   return false;
  if (!Objects.equals (paidFeature, other.paidFeature))
   return false;
  if (dimmed != other.dimmed)
   return false;
  if (locationFlag != other.locationFlag)
   return false;
  if (!Objects.equals (originalLabel, other.originalLabel))
   return false;
  return true;
 }

 @Override
 public int hashCode () {
  // Uses only fields that equals() also compares, so equal rows always hash the same.
  return Objects.hash (header, prefix, label, mapId, url, styleClass, menuId, paidFeature, originalLabel, paidFeature,
                       locationFlag);
 }

 public String getHeader () {
  return header;
 }

 public String getPrefix () {
  return prefix;
 }

 public String getMenuId () {
  return menuId;
 }

 public String getLabel () {
  return label;
 }


 public String getMapId () {
  return mapId;
 }

 /**
  * Returns a key to find the language-specific translation of the menu label.
  *
  * @return key to find the language-specific translation of the menu label
  */
 public String getMenuKey () {
  // Example: id "FcastUpdate" gives "menu_fcastupdate". Locale.US keeps lowercasing independent of
  // the device locale.
  String menuId = getMenuId ();
  if (menuId == null) { return null; }

  String menuKey = "menu_" + menuId.toLowerCase (Locale.US);
  return menuKey;
 }

 /**
  * Returns the URL for the menu item
  *
  * @return URL for the menu item
  */
 public String getUrl () {
  return url;
 }

 /**
  * Indicates if the menu item has a non-empty native URL (starting with "/native-").
  *
  * @return true when a native URL is associated with the menu item
  */
 public boolean hasNativeUrl () {
  boolean haveUrl = hasUrl ();
  if (haveUrl) {
   if (url.startsWith ("/native-")) {
    return true;
   }
  }
  return false;
 }

 /**
  * Indicates if the menu item has a specified URL. It won't
  * have a URL if represents a header row in the menu.
  *
  * @return true when a URL is associated with the menu item
  */
 public boolean hasUrl () {
  if (url != null) {
   if (url.length () > 0) {
    return true;
   }
  }
  return false;
 }

 /**
  * Returns a string used for debugging to view a menu row.
  *
  * @return string for debugging
  */
 @Override
 public String toString () {
  if (header != null) {
   // A row with a header always prints as a header, even when it also has a URL.
   return "** " + header.toUpperCase (Locale.US) + " **";
  } else {
   String info = "";

   info = ((prefix != null && prefix.length () > 0) ? "[" + prefix : "[") + "] '";
   info = ((label != null && label.length () > 0) ? info + label : info) + "' ";
   info = ((originalLabel != null && originalLabel.length() > 0) ? info + " {orig-label: " + originalLabel + "}" : info);
   // Line breaks are stripped so the URL stays on one log line.
   info = ((url != null && url.length () > 0) ? info + " ==> " + url.replaceAll ("[\n\r]", "") : info);
   info = ((mapId != null) ? info + " {map: " + mapId + "}" : info);
   info = ((styleClass != null) ? info + " {cls: " + styleClass + "}" : info);
   info = ((menuId != null) ? info + " {id: " + menuId + "}" : info);
   info = info + " {level: " + ((paidFeature == null) ? "free" : paidFeature) + "}";
   info = info + " {dimmed: " + dimmed + "}";
   info = info + " {locn: " + locationFlag + "}";

   return info;
  }
 }

 /**
  * Indicates if the menu item represents a header only (and not a link to anything).
  *
  * @return true when the menu item represents a header row
  */
 public boolean isHeaderOnly () {
  // A row with both a header and a URL is not header-only; it is treated as a link.
  boolean hasHeader = hasHeader ();
  boolean hasUrl = hasUrl ();
  return (hasHeader && !hasUrl);
 }

 /**
  * In menu rows, the dimmed flag is set based on the paid feature level.
  *
  * @return true when menu item should be dimmed
  */
 public boolean isDimmed () {
  return dimmed;
 }

 /**
  * Indicates if the menu item can be selected by the user; only items with a URL can be selected.
  *
  * @return true when item can be selected by the user
  */

 public boolean isSelectable () {
  // Depends only on the URL; dimmed rows remain selectable.
  return hasUrl ();
 }

 @Override
 public void writeToParcel (Parcel dest, int flags) { // flags can be PARCELABLE_WRITE_RETURN_VALUE

  // The write order must match the Parcel constructor's read order exactly.
  dest.writeString (header);
  dest.writeString (prefix);
  dest.writeString (label);
  dest.writeString (url);
  dest.writeString (styleClass);
  dest.writeString (menuId);
  dest.writeString (paidFeature);
  dest.writeString (originalLabel);
  dest.writeByte ((byte) (dimmed ? 1 : 0));
  dest.writeByte ((byte) (locationFlag ? 1 : 0));
  dest.writeString (mapId);
  dest.writeInt (position);
 }

 /**
  * Indicates if the menu item URL is a native one.
  *
  * @return true when the URL starts with "/native-"
  */
 public boolean isNativeUrl () {
  if (url == null) {
   return false;
  }
  if (url.startsWith ("/native-")) {
   return true;
  }

  return false;
 }

 /**
  * Indicates (from the menu item id) if the item represents a forecast update.
  *
  * @return true when the menu item represents a forecast update
  */
 public boolean isFcastUpdate () {
  String menuId = getMenuId ();
  // Exact, case-sensitive match; a null id gives false.
  if ("FcastUpdate".equals (menuId)) { return true; }

  return false;
 }

 /**
  * Indicates (from the menu item id) if the item represents the version
  *
  * @return true when the menu item represents the version
  */
 public boolean isVersion () {
  String menuId = getMenuId ();
  if ("Version".equals (menuId)) { return true; }

  return false;
 }

 /**
  * Parcelable requires this static CREATOR field to rebuild rows from a Parcel.
  */
 public static final Parcelable.Creator<MenuRow> CREATOR = new Parcelable.Creator<MenuRow> () {
  @Override
  public MenuRow createFromParcel (Parcel source) {
   return new MenuRow (source);
  }
  @Override
  public MenuRow[] newArray (int size) {
   return new MenuRow[size];
  }
 };
}
