package com.evledor.mobile.android.xweb;

/**
 * Methods that the JavaScript bridge calls on the fragment it is communicating with.
 */
public interface JSFragmentBridge {
    /**
     * The reason says which kind of event is logged; the message is free text.
     */
    void log(BridgeLogReason reason, String message);
}
