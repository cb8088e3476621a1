package com.evledor.interop;

/**
 * Key/value and logging contract implemented by AppData and the interop classes built on it.
 */
public interface IAppData
{
    Object get (String key);
    boolean has(String key);

    // Logs a message to the application's logging facility
    void logTo(String log, String msg, double time);

    // Updates the Java representation of a value
    void set(String key, Object value);
}
