/*
 * Carries a sync status as an event built from a sender name and a SyncStatusEnum. The status is
 * normalised in the constructor so it is not null afterwards, and toString wraps it around the
 * parent GUIUpdate's own text.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

import java.util.Objects;

/**
 * Encapsulates a Sync status update.
 */
@Keep
public class SyncStatusUpdate extends GUIUpdate
{
    private String syncStatusUpdate_settingKey;

    private SyncStatusEnum syncStatusUpdate_syncStatus;

    /**
     * A null 'status' is stored as {@link SyncStatusEnum#UNKNOWN}.
     */
    public SyncStatusUpdate(String sender, SyncStatusEnum status)
    {
        super(sender);

        // Substitutes UNKNOWN for a null status, so the requireNonNull check in init cannot fail
        // when called through this constructor.
        SyncStatusEnum tmp = (status != null) ? status :
                SyncStatusEnum.UNKNOWN;

        init(tmp);
    }

    private void init(SyncStatusEnum status)
    {
        Objects.requireNonNull(status, "SyncStatusUpdate.init -- 'status' can not be null");

        syncStatusUpdate_syncStatus = status;
    }

    public String getKey()
    {
        return syncStatusUpdate_settingKey;
    }

    public SyncStatusEnum getStatus()
    {
        return syncStatusUpdate_syncStatus;
    }

    @Override
    public String toString()
    {
        StringBuilder sbLog = new StringBuilder("[ ");

        sbLog.append("{syncStatus: ");

        final String nullStr = "-null-";
        SyncStatusEnum status = getStatus();
        // Prints -null- instead of throwing if the status is absent.
        sbLog.append((status != null) ? syncStatusUpdate_syncStatus.toString() : nullStr);
        sbLog.append("} ");

        sbLog.append(super.toString());

        sbLog.append(" ]");

        return sbLog.toString();
    }
}
