package com.evledor.mobile.android.menu;

import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.pref.mgr.DataManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for the menu system. Retrieves and returns the url map
 * for web page names
 * 
 */
public class UrlMapHelper {
	
	/**
	 * Static process-wide cache of page-name to URL mappings, kept with the stored data's
	 * timestamp.
	 */
	private static final String TAG        = "UrlMapHlpr";
	private static final String MAP_TEST   = "MAP-TEST";

	/**
	 * 0 means no mapping is cached.
	 */
	private static long        mappingsTimestamp  = 0L;
	private static JSONObject  urlMappings     = null;
	private static boolean     needsTest = false;

	//Retrieve the page name -> url mappings from the database
	private static JSONObject fetchUrlMappings() {
		
		try {

			String datatypeUrlMappings = "PageUrlMappings";

			JSONObject tsobj = DataManager.getTimestampAsJSON(datatypeUrlMappings);
			// A timestamp is accepted only when the JSON holds exactly one entry. Anything else
			// counts as 0 and forces a fetch.
			long mappingsTimestamp1 = (tsobj != null && 1 == tsobj.length()) ? tsobj.optLong(datatypeUrlMappings, 0L) : 0L;

			boolean fetch = (0L == mappingsTimestamp1 || urlMappings == null);

			// here check to see if the mapping is still the most up-to-date
			if ((0L != mappingsTimestamp) && (mappingsTimestamp != mappingsTimestamp1)) {
				fetch = true;
			}

			if (fetch) {

				String mappingsKVStr = DataManager.getDataString(datatypeUrlMappings);
				if (mappingsKVStr == null) {
					mappingsTimestamp = 0L;
					urlMappings = null;
					return null;
				}
				else {

					urlMappings = new JSONObject(mappingsKVStr);

					// If the re-read timestamp is not a single entry, the previous cached
					// timestamp is kept.
					tsobj = DataManager.getTimestampAsJSON(datatypeUrlMappings);
					if (tsobj != null && 1 == tsobj.length()) {
						mappingsTimestamp = tsobj.optLong(datatypeUrlMappings, 0L);
					}
				}
			}
		}
		catch(Exception eJSONObj) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getUrlMappings -- problem constructing json object", eJSONObj);
			// Any failure clears the cache, so the next call retries from storage.
			mappingsTimestamp = 0L;
			urlMappings = null;
			return null;
		}
		
		return( urlMappings );
	}

	//Convert the page name to a url in the appropriate format
	public static String remapUrl(String pageName) {
		JSONObject urlMap = fetchUrlMappings();
		
		if ( urlMap == null ) {
			CLogger.logAtPriority(TAG, Log.ERROR, "remapUrl -- Failed to retrieve url mapping. Returning null!");
			return null;
		} else {
			if ( needsTest ) {
				testMapEntries();
			}
		}
		
		String result = null;
		try {
			result = urlMap.getString(pageName);
		} catch (JSONException e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "remapUrl -- No such mapping exists for pageName: " + pageName, e);
		}
		
		//remap to correct url and replace any variables
		StringBuilder  sb = new StringBuilder(100);
		// Runs at most once; the breaks give early exits.
		while ( (result != null) ) {
			//split around substitution parameters (if any)
			String template = result;
			// Example: "a/{lang}/b" splits into "a/{lang" and "/b" and becomes "a/" + setting +
			// "/b". A template without "}" gives one field equal to itself and is returned
			// unchanged. "x{k}" gives the single field "x{k", which differs from the template, so
			// it is still substituted.
			String[] fields = template.split("[}]");
			boolean hasSubsitutions = (fields.length > 1) ? true : (template.equals(fields[0])) ? false : true;
			if ( !hasSubsitutions) {
				break;
			}
			for( String f : fields ) {
				String[] tokens = f.split("[{]");
				sb.append(tokens[0]);
				if ( tokens.length > 1 ) {
					try {
						String value = SettingsManager.getSettingAsStringWithConversion(tokens[1]);
						if ( (value == null) || (value.length() == 0) ) {
							// A missing or empty setting inserts the literal text "null" into the
							// URL.
							value = "null";
						}
						sb.append(value);
					} catch (Exception e) {
						CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "remapUrl -- problem substituting variables", e);
					}
				}
			}
			result = sb.toString();
			break;
		}
		
		return result;
		
	} // remapUrl
	
	//Make sure that each page name has a valid mapping
	private static void testMapEntries() {

		String           evleDorTag = MAP_TEST;
		
		// Cleared before the loop because each entry goes through remapUrl, which would otherwise
		// start this test again.
		needsTest = false; // has been invoked for this run session

		int  sz = (urlMappings != null) ? urlMappings.length() : 0;
		if ( sz == 0 ) {
			CLogger.error(evleDorTag, "testMapEntries -- map was null, or had not entries. Exiting...");
			return;
		}

		String    nextTag   = null;
		Object    nextValue = null;
		int       count     = 0;
		try {

			// --- check each of the url-maps (name/value)
			Iterator<String> iterator = urlMappings.keys();

			while (iterator.hasNext()) {
				nextTag = iterator.next();
				nextValue = urlMappings.get(nextTag); // configured value

				if (nextValue == null  ||  !(nextValue instanceof String)) {
					continue;
				}
				count++; // another valid name/value pair

				String template = remapUrl(nextTag);
				int  tsz = (template != null) ? template.length() : 0;
				if ( tsz == 0 ) {
					CLogger.error(evleDorTag, "testMapEntries -- failed to map this pageName (got null): " + nextTag + " *****   MAPPING FAILURE   *****");
				}
			}
		} catch (Exception e) {
			CLogger.errorWithThrowable(evleDorTag, "problem in testMapEntries", e);
		}

		// Only string values are counted, so any non-string entry also triggers this mismatch log.
		if ( (count != sz) ) {
			CLogger.error(evleDorTag, "testMapEntries -- failed to process all map entries! (count mismatch) *****   MAPPING FAILURE   *****");
		}

	} // testMapEntries

} // class UrlMapHelper
