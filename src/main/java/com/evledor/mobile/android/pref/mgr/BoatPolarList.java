/*
 * Supplies the boat polar choices as two parallel JSON arrays, ids under "entries" and labels
 * under "labels", for use as a list's values and display text. The source list is read again on
 * every call from the string stored under PREDEFINED_KEY through DataManager. When that string is
 * empty or fails to parse, a built-in JSON list is used instead. The parsed array sits in one
 * static field that both public methods share.
 */
package com.evledor.mobile.android.pref.mgr;

import android.text.TextUtils;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.pref.mgr.DataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoatPolarList {
    private static final String TAG = "BoatPolarJSON";
    /**
     * Created eagerly in the static initializer, so the polars are first loaded when the class is
     * initialized.
     */
    private static final BoatPolarList instance;
    public static final String PREDEFINED_KEY = "PredefinedBoatPolars";
    /**
     * Built-in fallback list, used only when the stored string is empty or cannot be parsed; in
     * every entry the id and the label are the same text.
     */
    private static final String FIXED_POLARS = "[" +
            "{\"id\":\"8.5 multihull generic\",\"label\":\"8.5 multihull generic\"}," +
            "{\"id\":\"AC72\",\"label\":\"AC72\"}," +
            "{\"id\":\"Beneteau 40.7\",\"label\":\"Beneteau 40.7\"}," +
            "{\"id\":\"Beneteau 447\",\"label\":\"Beneteau 447\"}," +
            "{\"id\":\"Beneteau First 10R\",\"label\":\"Beneteau First 10R\"}," +
            "{\"id\":\"Beneteau First 317\",\"label\":\"Beneteau First 317\"}," +
            "{\"id\":\"Beneteau First 367\",\"label\":\"Beneteau First 367\"}," +
            "{\"id\":\"Beneteau First 40\",\"label\":\"Beneteau First 40\"}," +
            "{\"id\":\"Beneteau First 477\",\"label\":\"Beneteau First 477\"}," +
            "{\"id\":\"Beneteau OC 58\",\"label\":\"Beneteau OC 58\"}," +
            "{\"id\":\"Cal 40\",\"label\":\"Cal 40\"}," +
            "{\"id\":\"Catalina 22\",\"label\":\"Catalina 22\"}," +
            "{\"id\":\"Catalina 36\",\"label\":\"Catalina 36\"}," +
            "{\"id\":\"Class40\",\"label\":\"Class40\"}," +
            "{\"id\":\"Clipper 68\",\"label\":\"Clipper 68\"}," +
            "{\"id\":\"Contessa 32\",\"label\":\"Contessa 32\"}," +
            "{\"id\":\"Eco 60\",\"label\":\"Eco 60\"}," +
            "{\"id\":\"Elan37\",\"label\":\"Elan37\"}," +
            "{\"id\":\"Farr 1020\",\"label\":\"Farr 1020\"}," +
            "{\"id\":\"Farr 36\",\"label\":\"Farr 36\"}," +
            "{\"id\":\"Farr 40\",\"label\":\"Farr 40\"}," +
            "{\"id\":\"Farr 52\",\"label\":\"Farr 52\"}," +
            "{\"id\":\"IMOCA60\",\"label\":\"IMOCA60\"}," +
            "{\"id\":\"J105\",\"label\":\"J105\"}," +
            "{\"id\":\"J109\",\"label\":\"J109\"}," +
            "{\"id\":\"J111\",\"label\":\"J111\"}," +
            "{\"id\":\"J120\",\"label\":\"J120\"}," +
            "{\"id\":\"J130\",\"label\":\"J130\"}," +
            "{\"id\":\"J133\",\"label\":\"J133\"}," +
            "{\"id\":\"J160\",\"label\":\"J160\"}," +
            "{\"id\":\"J30\",\"label\":\"J30\"}," +
            "{\"id\":\"J46\",\"label\":\"J46\"}," +
            "{\"id\":\"Jeaneau SO 45.2\",\"label\":\"Jeaneau SO 45.2\"}," +
            "{\"id\":\"Jeanneau SO 42 DS\",\"label\":\"Jeanneau SO 42 DS\"}," +
            "{\"id\":\"Jeanneau Sunfast 3200\",\"label\":\"Jeanneau Sunfast 3200\"}," +
            "{\"id\":\"Leopard 47\",\"label\":\"Leopard 47\"}," +
            "{\"id\":\"MARTEN 55\",\"label\":\"MARTEN 55\"}," +
            "{\"id\":\"MOD70\",\"label\":\"MOD70\"}," +
            "{\"id\":\"Melges32\",\"label\":\"Melges32\"}," +
            "{\"id\":\"Mini650\",\"label\":\"Mini650\"}," +
            "{\"id\":\"Mumm30\",\"label\":\"Mumm30\"}," +
            "{\"id\":\"Mumm36\",\"label\":\"Mumm36\"}," +
            "{\"id\":\"ORMA 60\",\"label\":\"ORMA 60\"}," +
            "{\"id\":\"Santa Cruz 52\",\"label\":\"Santa Cruz 52\"}," +
            "{\"id\":\"Santa Cruz 72\",\"label\":\"Santa Cruz 72\"}," +
            "{\"id\":\"Standfast 56\",\"label\":\"Standfast 56\"}," +
            "{\"id\":\"Swan 42\",\"label\":\"Swan 42\"}," +
            "{\"id\":\"T30\",\"label\":\"T30\"}," +
            "{\"id\":\"TP52\",\"label\":\"TP52\"}," +
            "{\"id\":\"Volvo 70\",\"label\":\"Volvo 70\"}," +
            "{\"id\":\"Young 11\",\"label\":\"Young 11\"}," +
            "{\"id\":\"Young 88\",\"label\":\"Young 88\"}," +
            "{\"id\":\"x332\",\"label\":\"x332\"}," +
            "{\"id\":\"x35\",\"label\":\"x35\"}," +
            "{\"id\":\"x442\",\"label\":\"x442\"}" +
            "]";

    private static final String POLAR_ID = "id";
    private static final String POLAR_LABEL = "label";
    /**
     * Keys of the object that makeEntriesAndLabels returns; each holds an array in the same order
     * as the source list.
     */
    public static final String ENTRIES = "entries";
    public static final String LABELS = "labels";

    /**
     * Keeps its last good value if a later load fails to parse both sources, and stays null only
     * if no load has ever succeeded.
     */
    private static JSONArray predefinedPolars = null;
    
    static {
        instance = new BoatPolarList();
    }
    
    private BoatPolarList() {
        loadPredefinedPolars();
    }

    public static JSONObject makeEntriesAndLabels() {
        loadPredefinedPolars();
        // Null comes back only when neither the stored nor the built-in list has ever parsed.
        if (null == predefinedPolars) return(null);
        JSONObject json = new JSONObject();
        try {
            JSONArray jsonArray = predefinedPolars;
            int limit = jsonArray.length();
            JSONObject jo;
            String id, label;
            for (int i = 0; i < limit; i++) {
                jo = jsonArray.getJSONObject(i);
                // optString gives a default value instead of null when a key is missing, so every
                // element adds one entry and one label and the two arrays stay aligned.
                id = jo.optString(POLAR_ID);
                label = jo.optString(POLAR_LABEL);
                if (null != id && null != label) {
                    // With a one-element list, accumulate would store a bare string rather than an
                    // array, so that case builds one-item arrays explicitly. With two or more
                    // elements, the first accumulate stores a plain value and the second turns it
                    // into an array. For example, ids A then B give "A" and then ["A","B"].
                    if (1 == limit) {
                        json.put(ENTRIES, (new JSONArray().put(id)));
                        json.put(LABELS, (new JSONArray().put(label)));
                    } else {
                        json.accumulate(ENTRIES, id);
                        json.accumulate(LABELS, label);
                    }
                }
            }
        } catch (JSONException ex) {
            CLogger.errorWithThrowable(TAG, "Problem in makeEntriesAndLabels", ex);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Returning: ").append(json);
        return(json);
    }
    
    public static void loadPredefinedPolars() {
        boolean loadFixed = true;
        try {
            String jsonStr = DataManager.getDataString(PREDEFINED_KEY);
            // An empty or missing stored string leaves loadFixed true, so the built-in list is
            // loaded in the finally block.
            if (!TextUtils.isEmpty(jsonStr)) {
                predefinedPolars = new JSONArray(jsonStr);
                loadFixed = false;
            }
        } catch (JSONException ex) {
            CLogger.errorWithThrowable(TAG, "Problem getting/settings Boat Polar JSON", ex);
        } finally {
            // Fall back to the built-in list when the stored one is missing or unreadable
            if (loadFixed) {
                // The finally block also runs when parsing the stored string threw, so a stored
                // list that fails to parse falls back to the built-in list too.
                try {
                    predefinedPolars = new JSONArray(FIXED_POLARS);
                } catch (JSONException ex) {
                    CLogger.errorWithThrowable(TAG, "Problem getting Fixed Boat Polar JSON", ex);
                }
            }
        }
    }
}
