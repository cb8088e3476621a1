/*
 * Exposes PendingIntent.FLAG_IMMUTABLE as one shared, statically initialized int constant.
 */
package app.binder;

import android.app.PendingIntent;

public final class IntentFlags {
    public static final int PENDING_INTENT_FLAG;

    static {
        PENDING_INTENT_FLAG = PendingIntent.FLAG_IMMUTABLE;
    }
}
