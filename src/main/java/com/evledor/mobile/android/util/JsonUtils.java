package com.evledor.mobile.android.util;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.offshore.pref.mgr.DataManager.DMDataType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers over org.json types. Most methods log and return an empty value, null or -1 on
 * null or unparsable input instead of throwing.
 */
public class JsonUtils
{
	private static final String TAG						= "JSONUtils";
	
	public static final String MATCHED_KEY_NAME			= "_matchedkey";
	
	public static final boolean DUMP_ARGS				= false;
	public static final int NOT_FOUND_INDEX				= -1;
	
	/**
	 * Remove all keys from the JSON passed.
	 * 
	 * @param json JSONObject to remove all keys from
	 */
	public static void removeAllKeys(final JSONObject json) {
		// A null object is treated as empty and left alone.
		int size = json == null ? 0 : json.length();
		
		if (size > 0) {
			try {
				// The key names are copied out first, so removing keys does not disturb the loop
				// over them; size was taken before any removal.
				JSONArray keys = json.names();
				
				if (keys == null) { return; }
				for (int i = 0; i < size; i++) {
					String key = keys.optString(i);
					if (null != key) {
						json.remove(key);
					}
				}
			}
			catch (Exception e) {
				CLogger.errorWithThrowable(TAG, "problem in cleanupJSONObject", e);
			}
		}
	}

	/*
	 * JSON API Related Utilities...
	 */
	public static JSONArray concatArrays(final JSONArray... args) {
		// len is the expected total of all non-null inputs and is checked against the result
		// afterwards. A null varargs array yields an empty array, and null entries are skipped. On
		// a JSONException the partial result is dropped and null is returned.
		int len = 0;
		JSONArray result = new JSONArray();
		
		try {
			if (null == args) {
				return result;
			}
			int argNum = 0;
			for (JSONArray arg : args)	{
				if (null == arg) {
					CLogger.logAtPriority(TAG, Log.DEBUG, "concatJSONArrays -- found a null JSONArray {arg index: " + argNum + "}; skipping");
				}
				else {
					int elen = arg.length();
					len += arg.length();
					for (int j = 0; j < elen; j++) {
						// Elements are added by reference, so nested objects and arrays stay
						// shared with the input arrays.
						result.put(arg.get(j));
					}
				}
				argNum++;		// count this arg and move to the next
			}
			if (len !=  result.length()) {
				CLogger.logAtPriority(TAG, Log.ERROR, "concatJSONArrays -- wrong number of elements: expected: " + len + " ; found: " + result.length());
			}
			return result;
		}
		catch (JSONException ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "concatJSONArrays -- problem concatenating arrays", ex);
			return null;
		}
	}
	
	/**
	 * Returns null for a null list, unlike toJsonArray, which returns an empty array.
	 */
	public static JSONArray copyOnWriteListToJsonArray(final CopyOnWriteArrayList<String> alist) {
		if (null == alist) {
			CLogger.infoWithTag(TAG, "convertCopyOnWriteArrayListToJSONArray -- called with null ArrayList!");
			return null;
		}
		
		JSONArray ja = new JSONArray();
		
		int alistSize = alist.size();
		for (int i = 0; i < alistSize; i++) {
			ja.put(alist.get(i));
		}
		
		return ja;
	}
	
	/**
	 * dataTypeOf picks the type from the first character only, so "[1,2" is taken as an array,
	 * fails to parse, is logged and yields null. With jsonOnly set, plain strings also yield null.
	 * Null or empty input always yields null.
	 */
	public static Object convertToType(final String stringValue, final boolean jsonOnly)
	{
		if (TextUtils.isEmpty(stringValue)) {
			return null;
		}
		
		Object newVal = null;
		try {
			switch (dataTypeOf(stringValue)) {
				case JSON_OBJECT:
					newVal = new JSONObject(stringValue);
					break;
					
				case JSON_ARRAY:
					newVal = new JSONArray(stringValue);
					break;
					
				case STRING:
					if (!jsonOnly) {
						newVal = stringValue;
					}
					break;
					
				case UNKNOWN:
				default:
					newVal = null;
					break;
			}
		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "JSONUtils.convertToType -- problem: ", e);
		}

		return newVal;
	}
	
	/**
	 * Copies by serializing and reparsing, so nested values are not shared with the source. Never
	 * returns null: a null source or a parse failure gives an empty object.
	 */
	public static JSONObject copyJsonObject(final JSONObject jobj) {
		JSONObject newObj = new JSONObject();
		
		if (null == jobj) {
			return newObj;
		}
		
		try {
			newObj = new JSONObject(jobj.toString());
		}
		catch (JSONException e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in copyJSONObject", e);
			// if there is any problem in constructing the new object we simply return the 
			// empty/new JSONObject...
		}
			
		return newObj;
	}
	
	// scans a JSON Array looking for the first JSONObject which has a specified value for one of the named keys provided
	// and returns its index; -1 is returned if there is no match or if invalid arguments are passed in
	public static int firstIndexForKeys(final JSONArray array, final ArrayList<String> keys, final Object value)
	{		
		boolean valuesOK = (value != null);						// must supply a value
		valuesOK = valuesOK && (keys != null);					// must supply the keys
		valuesOK = valuesOK && (array != null);
		
		int index = -1;
		String errMsg;
		
		if (valuesOK) {
			int arrayLen = array.length();
			int keyCount = keys.size();
			JSONObject object;
			
			for (int i = 0; i < arrayLen; i++) {
				object = array.optJSONObject(i);
				if ((object != null) && (object.length() != 0)) {
					for (int k = 0; k < keyCount; k++) {
						String key = keys.get(k);
						
						// at this point we know we have a valid (*not* null or empty) JSONObject
						// so we can proceed...
						
						try {
							Object keyValue = object.opt(key);
							
							if (value.equals(keyValue)) {
								index = i;
								break;			// out of k-loop (one or more keys)
							}
						}
						catch (Exception e) {
							CLogger.errorWithThrowable(TAG, "problem in firstIndexForKeys -- ", e);
						}
					}
					if (index != -1) {
						break;	// out of i-loop (entries in array)
					}
				}
			}
			if (index == -1) {
				errMsg = "no match found";
			}
		}
		else {
			errMsg = "invalid args";
		}

		return index;
	}
	
	public static ArrayList<String> getKeys(final JSONObject jobj) {
		// The contains check keeps each key once. The order follows the object's key iterator.
		ArrayList<String> keys = new ArrayList<String>();
		
		if (null == jobj) {
			return keys;
		}
		
		Iterator<String> keyIter = jobj.keys();
		
		while (keyIter.hasNext()) {
			String key = keyIter.next();
			if (! keys.contains(key)) {
				keys.add(key);
			}
		}
		
		return keys;
	}
	
    //--------------------------------------------------------------------------------------------
    /**
     * Given a String representing a data value return the type of the data.
     *
     * @param value String representing data to check
     *
     * @return DMDataType
     */
    public static DMDataType dataTypeOf(final String value)
    {
        // Only the first character counts, with no trimming: " {}" is STRING, "" is STRING and
        // null is UNKNOWN.
        DMDataType result = DMDataType.UNKNOWN;

        if (null != value) {
            if (value.startsWith("[")) {
                // can be a JSONArray
                result = DMDataType.JSON_ARRAY;
            }
            else if (value.startsWith("{")) {
                // can be a JSONObject
                result = DMDataType.JSON_OBJECT;
            }
            else {
                // default to string
                result = DMDataType.STRING;
            }
        }

        return result;
    }

	/**
	 * Only String elements can match, so the number 5 does not match "5". indexOfObject compares
	 * string forms instead.
	 */
	public static boolean hasStringElement(final JSONArray jarr, final String sval) {
		boolean fnd = false;
		
		int size = jarr == null ? 0 : jarr.length();
		if (size != 0) {
			if (sval != null) {
				for (int i = 0; i < size; i++) {
					Object obj = jarr.opt(i);
					if ((obj instanceof String) && ((String)obj).equals(sval)) {
						fnd = true;
						break;
					}
				}
			}
		}	
		
		return fnd;
	}
	
	// Look for an index of a possible match (using the string val of the object in the array)...
	public static int indexOfObject(final JSONArray jarr, final String sval) {
		int indexFound = -1;
		
		int size = jarr == null ? 0 : jarr.length();
		if (size != 0) {
			if (sval != null) {
				for (int i = 0; i < size; i++) {
					try {
						Object obj = jarr.opt(i);
						if (obj != null) {
							if (Objects.equals(obj.toString(), sval)) {
								indexFound = i;
								break;
							}
						}
					}
					catch (Exception e) {
						CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "JSONUtils.indexOfObject -- problem: ", e);
					}
				}
			}
		}	
		
		return indexFound;
	}
	
	/**
	 * True when the text parses as a JSON object (an array or other value gives false).
	 */
	public static boolean isJsonObjectString(String str) {
		if (str == null) {
			return false;
		}
		try {
			new JSONObject(str);
			return true;
		}
		catch (JSONException jex) {
			return false;
		}
	}

	/**
	 * Tries an object first, then an array. Null gives false, and nothing is logged so the caller
	 * can report the failure.
	 */
	public static boolean isValidJson(String strJson) {
		boolean isValid = false;
		
		if (strJson != null) {
			try {
				new JSONObject(strJson);
				isValid = true;
			}
			catch (JSONException jex) {
				try {
					new JSONArray(strJson);
					isValid = true;
				}
				catch (JSONException jex2) {
					// no need to do anything since isValid has already been set false above...
					// NOTE: no logging/warning is output here since the caller needs to log the problem
				}
			}
		}
		
		return isValid;
	}
	
	/**
	 * Any exception from the lookup is logged and treated as not found.
	 */
	public static boolean containsString(final JSONArray jarr, final String strValue) {
		boolean rc = false;
		
		int idx = -1;
		try {
			idx = indexOfString(jarr, strValue);
		}
	    catch (Exception jex) {
	    	CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "jsonArrayContainsString -- problem: ", jex);
	    }
	    if (idx != -1) {
	    	rc = true;
	    }
		
		return rc;
	}
	
	public static int indexOfString(final JSONArray jarr, final String strValue) {
	    // A null array, an empty array or a null value gives -1 without scanning.
	    int index = -1;
	    int arrSize = jarr == null ? 0 : jarr.length();
	    if (arrSize != 0) {
	    	if (strValue != null) {
		    	for (int i = 0; i < arrSize; i++) {
		    		try {
			    		String item = jarr.optString(i, null);		// null when there is no value at this index
			    		
			    		if (item != null) {				    			
			    			boolean matched = strValue.equals(item);
			    			if (matched) {
			    				index = i;
			    				break;
			    			}
			    		}
		    		}
				    catch (Exception jex) {
				    	CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "jsonArrayIndexOfString -- problem: ", jex);
				    }
		    	}
			}
		}
	    
	    return index;
	}
	
	// scans a JSON Array looking for the first JSONObject which has a specified value for the named key
	// null is returned if there is no match or if invalid arguments are passed in
	public static JSONObject findObjectByKey(final JSONArray jsonArr, final String key, final Object value)
	{		
		boolean valuesOK = (value != null);		// must supply a value
		valuesOK = valuesOK && (key != null);
		// Short-circuiting keeps key.length() from running on a null key.
		valuesOK = valuesOK && (key.length() != 0);
		valuesOK = valuesOK && (jsonArr != null);
		
		JSONObject json = null;
		String errMsg;
		
		if (valuesOK) {
			int arrayLen = jsonArr.length();
			JSONObject object;
			boolean isNumber = (value instanceof Number);
			
			for (int i = 0; i < arrayLen; i++) {
				object = jsonArr.optJSONObject(i);
				if ((object != null) && (object.length() != 0)) {
					try {
						Object keyValue = object.opt(key);
						if (keyValue != null) {
							boolean matched = false;
							
							if (isNumber) {
								String val1 = value.toString();
								String val2 = keyValue.toString();
								
								matched = val1.equals(val2);
							}
							else {
								matched = value.equals(keyValue);
							}
							
							if (matched) {
								// numeric matches are tagged with the key that matched
								if (isNumber) {
									object.put(MATCHED_KEY_NAME, key);
								}
								json = object;
								break;			// out of i-loop (entries in array)
							}	
						}
					}
					catch (JSONException jex) {
						CLogger.errorWithThrowable(TAG, "jsonObjectForKey -- did not find key '" + key + "' in item at index: " + i, jex);
					}
					catch (Exception e) {
						CLogger.errorWithThrowable(TAG, "problem in jsonObjectForKey -- ", e);
					}
				}
			}
			if (json == null) {
				errMsg = "no match found";
			}
		}
		else {
			errMsg = "invalid args";
		}

		return json;
	}
	
	/**
	 * Similar to {@link JSONObject#optString(String, String)}, but returns null instead of
	 * literal "null" when the JSONObject.NULL value is mapped to the key.
	 *
	 * @param obj object to extract value from
	 * @param key key to load and parse
	 * @return mapped value or null if missing or mapped to JSONObject.NULL
	 */
	public static String optStringOrNull(final JSONObject obj, final String key) {
		// obj must not be null. isNull is also true for a missing key, so both a missing key and
		// JSONObject.NULL give null.
		if (obj.isNull(key))
			return null;
		return obj.optString(key);
	}
	
	/*
	 * Convert a JSONArray (of JSONObjects) to an ArrayList of its non-empty JSONObjects
	 */
	public static ArrayList<JSONObject> toJsonObjectList(final JSONArray arrayObj) {
		ArrayList<JSONObject> objList = new ArrayList<JSONObject>();
		
		if (null == arrayObj) {
			CLogger.infoWithTag(TAG, "toArrayList_JSONObject -- called with null array!");
			return objList;
		}
		
		int arrayLen = 0;
		
		try {
			arrayLen = arrayObj.length();
			int effectiveSize = 0;
			for (int i = 0; i < arrayLen; i++) {
				try {
					JSONObject obj = arrayObj.optJSONObject(i);
					if ((obj != null) && (obj.length() > 0)) {
						effectiveSize++;
						objList.add(obj);
					}
				}
				catch (Exception ex) {
					CLogger.infoWithTag(TAG, "toArrayList_JSONObject --  -- can't optJSONObject: " + ex);
				}
			}
			if (arrayLen != effectiveSize) {
				CLogger.infoWithTag(TAG, "toArrayList_JSONObject -- WARNING: Didn't convert all items to strings. Expected " + arrayLen + "; got " + effectiveSize);
			}
		}
		catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "toArrayList_JSONObject -- problem: ", e);
		}			
		
		return objList;
	}
	
	/**
	 * Empty strings and elements that getString rejects are logged and skipped, so the list may be
	 * shorter than the array.
	 */
	public static ArrayList<String> toStringList(final JSONArray arrayObj) {
		ArrayList<String> stringList = new ArrayList<>();
		
		if (null == arrayObj) {
			CLogger.infoWithTag(TAG, "toArrayList_String -- called with null array!");
			return stringList;
		}
		
		int arrayLen = arrayObj.length();
		int effectiveSize = 0;
		for (int i = 0; i < arrayLen; i++) {
			try {
				String str = arrayObj.getString(i);
				if ((str != null) && (str.length() > 0)) {
					effectiveSize++;
					stringList.add(str);
				}
			}
			catch (JSONException jsonEx) {
				CLogger.infoWithTag(TAG, "toArrayList_String --  -- can't getString: " + jsonEx);
			}
		}
		if (arrayLen != effectiveSize) {
			CLogger.infoWithTag(TAG, "toArrayList_String -- WARNING: Didn't convert all items to strings. Expected " + arrayLen + "; got " + effectiveSize);
		}
		
		return stringList;
	}
	
	/**
	 * A null list is logged and yields an empty array, never null.
	 */
	public static JSONArray toJsonArray(final ArrayList<String> alist)
	{
		if (null == alist) {
			CLogger.infoWithTag(TAG, "toJSONArray#1 -- called with null ArrayList!");
		}
		
		JSONArray ja = new JSONArray();
		
		int alistSize = (alist == null) ? 0 : alist.size();
		for (int i = 0; i < alistSize; i++) {
			ja.put(alist.get(i));
		}
		
		return ja;
	}
	
	/*
	 * Convert a JSONArray to a String[]
	 */
	public static String[] toStringArray(final JSONArray arrayObj)
	{
		// Keeps the array's length and positions. Null input gives null.
		if (null == arrayObj) {
			return null;
		}
		
		int arrayLen = arrayObj.length();
		String[] strArray = new String[arrayLen];
		
		for (int i = 0; i < arrayLen; i++) {
			strArray[i] = arrayObj.optString(i);
		}
		
		return strArray;
	}
}
