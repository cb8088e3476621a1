/*
 * Empty marker interface; implementing it adds no methods to a type.
 */
package com.evledor.mobile.android.util;

public interface PwMarker {}
