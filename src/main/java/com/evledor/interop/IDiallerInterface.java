/*
 * Commands a dialler must support, from connecting to hanging up.
 */
package com.evledor.interop;

public interface IDiallerInterface {
    void close     ();
    void dialup    ();
    void status    ();
    void applySettings();
    void verifySettings();
    void hangup    ();
}
