/*
 * Callback for a click, receiving the view passed as blocker.
 */
package com.evledor.offshore.dwnld;

import android.view.View;

public interface ViewClickListener {
    public void onClick(final View blocker);
}
