package com.evledor.util;

import com.evledor.mobile.android.util.BaseRuntimeException;

public class Preconditions {

  /** Pre-condition required to be true, or exception thrown. */
  public static void require( boolean condition, String msg ) {
    // Throws only when the condition is false, with msg passed to the exception.
    if ( !condition ) {
      throw new BaseRuntimeException( msg );
    } // end if
  }

  
  /** Development-only pre-condition; currently performs no check. */
  public static void requireDevOnly( boolean condition, String msg ) {
  }

  
} // end public class Preconditions()
