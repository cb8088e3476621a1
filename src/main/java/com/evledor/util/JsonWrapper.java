package com.evledor.util;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.evledor.mobile.android.util.CLogger;

/**
 * This class wraps a JSONObject and provides new and/or modified methods on top
 * of the regular JSONObject API.
 */
public class JsonWrapper {

  /** The wrapped JSONObject instance. */
  private JSONObject json;
  
  /** Cached string value of the JSONObject. */
  private String cachedString;
  
  /** Keys for which a put() call was made. */
  private ArrayList< String > changedKeys;
  
  /** JsonWrapper was modified by a put() call. */
  private boolean modified;
  
  /** Logging tag. */
  private static final String TAG = "l";
  
  // ---------------------------------------------------------------------------------------------

  /** Private helper method to add a key to the ArrayList used to track modified keys. */
  private void trackChangedKey( final String aKey ) {
    // Created on the first put.
    if ( changedKeys == null ) {
      changedKeys = new ArrayList< String >();
    }
    // A repeated key is recorded once. modified stays true once any key has been tracked.
    if ( ! changedKeys.contains( aKey )) {
      changedKeys.add( aKey );
      modified = true;
    }
  }
  
  
  /**
   * Construct an empty PWJSONObject.
   */
  public JsonWrapper( ) {
    json = new JSONObject();
  }


  /**
   * Construct a PWJSONObject from a source JSONObject.  The JSON source
   * is deep cloned using toString() and new JSONObject( String ).
   * @param source may be null in which case the inner JSONObject is null.
   */  
  public JsonWrapper( JSONObject source ) {
    if ( source == null ) {
      json = null;
    } else {
      try {
        // Round-tripping through text gives a deep copy, so later changes never reach the source.
        // A parse failure leaves the inner object null.
        json = new JSONObject( source.toString() );
      }
      catch ( Exception e ) {
        json = null;
        CLogger.logAtPriority( TAG, Log.ERROR, 
            "PWJSONObjectWrapper <ctor> FAILED to construct inner JSONObject" );
      }
    }
  }
  
  
  public JsonWrapper( String json ) throws JSONException {
    // Throws JSONException when the text is not a JSON object.
    this.json = new JSONObject( json );
  }

  
  /**
   * Returns the value mapped by name if it exists and is a JSONArray.
   * Returns null if the inner JSONObject is null.
   * @param name
   * @return
   * @throws JSONException
   */
  public JSONArray getJSONArray( String name ) throws JSONException {
    if ( json == null ) {
      return null;
    }
    // A missing key or a value of another type throws JSONException.
    return json.getJSONArray( name );
  }

  
  /**
   * Returns the value mapped by name if it exists and is a JSONObject.
   * Returns null if the inner JSONObject is null.
   * @param name
   * @return
   * @throws JSONException
   */
  public JSONObject getJSONObject( String name ) throws JSONException {
    if ( json == null ) {
      return null;
    }
    return json.getJSONObject( name );
  }

  
  public JSONObject getJson( ) {
    return json;
  }
  
  
  /** Wrapped call. */
  public Object get( String name ) throws JSONException {
    if ( json == null ) {
      throw new JSONException( 
          TAG + ".get(" + name + ") called; mJSONObject is null"
      );
    }
    // Unlike the other getters, a null inner object throws here instead of returning a default.
    return json.get( name );
  }


  /** Wrapped call. */
  public boolean getBoolean( String name ) throws JSONException {
    if ( json == null ) {
      CLogger.logAtPriority( TAG, Log.ERROR, 
          TAG + ".getBoolean(" + name + ") called; mJSONObject is null; returning 'false'"
      );
      // Returns false for a null inner object, which callers cannot tell apart from a stored
      // false.
      return false;
    }
    return json.getBoolean( name );
  }


  /** Wrapped call. */
  public double getDouble( String name ) throws JSONException {
    if ( json == null ) {
      CLogger.logAtPriority( TAG, Log.ERROR, 
          TAG + ".getDouble(" + name + ") called; mJSONObject is null; returning 'NaN'"
      );
      // Check the result with Double.isNaN, since NaN never equals itself.
      return Double.NaN;
    }
    return json.getDouble( name );
  }

  
  /** Wrapped call. Returns null if the inner JSONObject is null. */
  public String getString( String key ) throws JSONException {
    if ( json == null ) {
      return null;
    }
    return json.getString( key );
  }


  
  public boolean has( String name ) {
    if ( json == null ) {
      return false;
    }
    return json.has( name );
  }

  
  /**
   * Returns the String mapped by name, or an empty String if not found...
   * This method is not a standard replacement for the JSONObject.optString 
   * which will return the String "null" when a key is not found in the map.
   * @param name
   * @return
   */
  public String optString( String name ) {
    // has() also covers a null inner object, so json is non-null below. A missing key gives ""
    // instead of a JSONObject fallback.
    if ( ! has( name )) {
      return "";
    } 
    return json.optString( name );
  }
  
  
  public JSONArray optJSONArray( String name ) {
    if ( json == null ) {
      return null;
    }
    return json.optJSONArray( name );
  }

  
  public JSONObject optJSONObject( String name ) {
    if ( json == null ) {
      return null;
    }
    opt( name );
    return json.optJSONObject( name );
  }
  
  
  public int optInt( String name, int fallback ) {
    if ( json == null ) {
      return fallback;
    }
    // fallback is returned for a null inner object, a missing key, or a non-numeric value.
    return json.optInt( name, fallback );
  }
  

  public Object opt( String name ) {
    if ( json == null ) {
      return null;
    }
    return json.opt( name );
  }
  
  
  /**
   * Returns a JSONArray of all the names in this JSONObject.  
   * @return  a JSONArray
   */
  public JSONArray names( ) {
    if ( null == json ) {
      return null;
    }
    // JSONObject.names() returns null for an object with no entries.
    return json.names();
  }


  /**
   * Maps the specified value to the specified name. If value is null,
   * any value previously mapped to name will be removed. Does nothing if key is null.
   *
   * @param key the lookup key.
   * @param value the new value, may be null.
   * @return this JsonWrapper instance.
   * @throws JSONException if the value cannot be stored.
   */
  public JsonWrapper put( String key, Object value ) throws JSONException {
    // A null key is neither stored nor tracked.
    if ( key == null ) {
      return this;
    } // end if
    if ( json == null ) {
      throw new JSONException( 
          TAG + ".put(" + key + ") called; mJSONObject is null"
      );
    }
    // Tracked before the store, so a removal or a put that throws still marks the key as changed.
    trackChangedKey( key );
    if ( value == null ) {
      json.remove( key );
    } else {
      // JSONObject rejects values such as NaN or infinite numbers with JSONException.
      json.put( key, value );
    }   
    return this;
  }


  /**
   * Return the cached String representation whenever it exists. 
   */
  @Override
  public String toString( ) {
    // Only the null case is ever cached.
    if ( cachedString != null ) {
      return cachedString;
    }
    if ( json == null ) {
      cachedString = "-null-";

      return cachedString;
    }
    return json.toString( );
  }

  
} // end public class JsonWrapper()
