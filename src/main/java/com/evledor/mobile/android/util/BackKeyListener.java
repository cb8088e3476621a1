package com.evledor.mobile.android.util;

/**
 * Returning true means the press was consumed here.
 */
public interface BackKeyListener {

    /**
     * Handle the back key being pressed
     * @return true if the back key was handled -- else false
     */
    boolean onBackKey();
}
