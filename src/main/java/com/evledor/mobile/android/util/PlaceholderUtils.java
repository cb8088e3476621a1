/*
 * Final class with no members, holding no state or behavior.
 */
package com.evledor.mobile.android.util;

public final class PlaceholderUtils
{
}
