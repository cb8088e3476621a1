package com.evledor.mobile.android.util;

/**
 * Marks a fragment that shows a named page of the app (see PWFragmentBase).
 */
public interface PageNameUtils {
}
