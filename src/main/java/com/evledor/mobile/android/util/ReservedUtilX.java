/*
 * Declares an empty final class with no members or behavior.
 */
package com.evledor.mobile.android.util;

public final class ReservedUtilX
{
}
