/*
 * Returns the default only when the key is absent; a key mapped to null still returns null.
 */
package com.evledor.mobile.android.util;

import java.util.Map;

public class MapUtils
{
	public static <K, V> V getOrDefault(final Map<K, V> map, final K key, final V defaultValue)
	{
		V val = map.get(key);

		if ((val == null) && !map.containsKey(key)) {
			val = defaultValue;
		}

		return val;
	}
}
