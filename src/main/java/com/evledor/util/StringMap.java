package com.evledor.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.evledor.mobile.android.util.CLogger;

/**
  Class that wraps a HashMap with Strings as keys and values.
*/
public class StringMap {

  private static final boolean RUN_TESTS = false;
  
  /** Default item separator. */
  public static final String DEFAULT_ITEM_SEPARATOR = ", ";

  /** One item per line separator. */
  public static final String ITEM_PER_LINE_SEPARATOR = "\n";

  /** Logging tag. */
  private static final String TAG = "k";

  /** Exception strings. */
  private static final String INVALID_KEYS = "Map contains invalid keys";
  private static final String INVALID_KEY = "Key; Strings only";
  private static final String INVALID_VALUES = "Map contains invalid values";
  private static final String INVALID_VALUE = "Value; Strings only";
  private static final String NOT_A_MAP = "input is not a Map";

  /** Main data structure. */
  private HashMap< String, String > map;
  
  /** Seperator to use. */
  private String itemSeparator = DEFAULT_ITEM_SEPARATOR;


  // ------------------------------------------------------------------------------------------------------
  
  private HashMap<String, String> getMap(){
    return map;
  }

  
  private String getItemSeparator() {
    return itemSeparator;
  }

  
  public StringMap() {
    map = new HashMap< String, String >();  
  }


  /**
   * Returns the passed in source as a HashMap.
   * 
   * @throw IllegalArgumentException if problem encountered.
   * 
   * @param source
   *            Must be a HashMap or have HashMap as parent to simply be cast to returned type.
   * @param keyClass
   *            The key type used for HashMap.
   * @param valueClass
   *            The value type used for HashMap.
   * @return HashMap containing all elements from "source"
   */
  @SuppressWarnings ( "unchecked" )
  @NonNull
  public static < K, V > HashMap< K, V > toHashMap( @NonNull Object source, @NonNull Class< K > keyClass,
      @NonNull Class< V > valueClass ) {

    final String methodTag  = TAG + ".toHashMap; ";
    // A StringMap is unwrapped to its inner HashMap. If that inner map is null, the StringMap
    // itself is checked and fails the Map test.
    Object sourceRef = ( ( source instanceof StringMap ) ? ( (StringMap) source ).getMap() : null );
    if ( sourceRef == null ) sourceRef = source;

    // verify "source" is a Map instance...
    if ( ! ( sourceRef instanceof Map<?, ?> ) ) {
      throw new IllegalArgumentException( methodTag + NOT_A_MAP );
    }

    // A null source also fails the Map test and throws IllegalArgumentException.
    Map map = (Map) sourceRef;
      
    // verify "source" map has requested key/value types...
    for ( Object okeyPairObj : map.entrySet() ) {
      Map.Entry<?, ?> okeyPair = (Map.Entry<?, ?>) okeyPairObj;
      // An empty map passes for any key and value types. A null key or value throws
      // NullPointerException from getClass rather than IllegalArgumentException.
      if ( !keyClass.isAssignableFrom( okeyPair.getKey().getClass() ) ) {
        throw new IllegalArgumentException( methodTag + INVALID_KEYS );
      }
      if ( !valueClass.isAssignableFrom( okeyPair.getValue().getClass() ) ) {
        throw new IllegalArgumentException( methodTag + INVALID_VALUES );
      }
    } // end for

    // An existing HashMap is returned as the same instance, so changes are shared with the caller.
    // Any other Map is copied into a new HashMap.
    return sourceRef instanceof HashMap<?, ?> ? (HashMap<K, V>) sourceRef : new HashMap<K, V>((Map<K, V>) sourceRef);
  } // end public static <K, V > HashMap<K, V> toHashMap()


  /**
   *  Attempts to return input Map as typed Map, else returns null. 
   */
  @SuppressWarnings( "unchecked" )
  @Nullable
  public static <K,V> Map<K,V> toMap( @NonNull Object source, @NonNull Class<K> keyClass, @NonNull Class<V> valueClass ) {

    final String methodTag  = TAG + ".toMap; ";
    // The inner map is used even when null, so a StringMap with a null map fails the Map test.
    final Object sourceRef = ( ( source instanceof StringMap ) ? ( (StringMap) source ).getMap() : source );

    // verify "source" is a Map instance...
    if ( ! ( sourceRef instanceof Map<?, ?> )) {
      throw new IllegalArgumentException( methodTag + NOT_A_MAP );
    }

    // Use Map as base class instance...
    Map<?, ?> map = (Map<?, ?>) sourceRef;

    // verify "source" has assignable key/value types...
    for ( Object okeyPairObj : map.entrySet() ) {
      Map.Entry<?, ?> okeyPair = (Map.Entry<?, ?>) okeyPairObj;
      if ( !keyClass.isAssignableFrom( okeyPair.getKey().getClass() ) ) {
        throw new IllegalArgumentException( methodTag + INVALID_KEYS );
      }
      if ( !valueClass.isAssignableFrom( okeyPair.getValue().getClass() ) ) {
        throw new IllegalArgumentException( methodTag + INVALID_VALUES );
      }
    }
    if ( sourceRef instanceof Map<?, ?> ) {
      // Returns the same instance, never a copy.
      return (Map<K, V>) sourceRef;
    }
    // if didn't return above, should log an error. 
    CLogger.logAtPriority( TAG, Log.ERROR, methodTag + "Failed. Returning null!" );
    return null;
  }


  /**
    Puts a key/value pair in the internal HashMap.
  */
  public void put( String key, String value ) {
    if ( map == null ) {
      throw new IllegalStateException( "'put' failed -- hashmap is null!" );
    }
    // HashMap accepts null keys and values, and they print as "null" in toString.
    map.put( key, value );
  }

  
  /**
    Returns a String representation of this Map.
  */
  @Override 
  @NonNull
  public String toString (  ) {
    if ( map == null ) {
      return "-null-";
    }
    Iterator<Map.Entry<String, String>> i = map.entrySet().iterator();
    // An empty map prints as "{}".
    if ( !i.hasNext() ) {
      return "{}";
    }

    StringBuilder sb = new StringBuilder();
    sb.append( '{' );
    while ( true ) {
      // Output looks like {a=1, b=2} with the default separator. Order follows HashMap iteration,
      // not insertion.
      Map.Entry<String, String> e = i.next();
      Object key = e.getKey();
      Object value = e.getValue();
      sb.append( key == this ? "(this Map)" : key );
      sb.append( '=' );
      sb.append( value == this ? "(this Map)" : value );
      if ( !i.hasNext() ) {
        return sb.append( '}' ).toString();
      }
      // The separator goes between entries, never after the last one.
      sb.append( getItemSeparator() );
    }
  }


  /** Constructor that takes a map as arg. */
  public StringMap( Map<String,String> amap ){
    // A HashMap argument is shared, not copied. A null map throws IllegalArgumentException.
    map = toHashMap( amap, String.class, String.class );
  }
  
  
} // end public class StringMap()
