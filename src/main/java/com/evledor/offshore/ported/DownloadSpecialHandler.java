/*
 * Package-private contract for a handler that loads settings from JSON and answers lookups by key
 * for values, timestamps and download sizes. It can also bind or set a
 * DownloadSpecial.DataManagerConnection, optionally connecting it.
 */
package com.evledor.offshore.ported;

import org.json.JSONObject;

interface DownloadSpecialHandler {
    Object getValue(String key);

    boolean hasKey(String key);

    void loadFromJson(JSONObject json);

    long getTimestamp(String key);

    boolean hasSetting(String key);

    boolean isConnected();

    boolean hasDownload(String key);

    long getDownloadSize(String key);

    void clear();

    void bindConnection(DownloadSpecial.DataManagerConnection connection);

    void setConnection(DownloadSpecial.DataManagerConnection connection, boolean shouldConnect);
}
