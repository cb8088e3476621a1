/*
 * Event reporting how far one download has got, as an id and a percentage fixed at construction.
 * equals and hashCode use only those two ints, so progress reports from different senders for the
 * same download and percentage are equal.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

import java.util.Arrays;

/**
 * Reports download progress: an int identifying the download, and a percentage.
 */
@Keep
public class UpdateDownloadProgress extends GUIUpdate
{
    private int downloadProgressUpdate_id;

    /**
     * Stored as passed; nothing here keeps it within 0 to 100.
     */
    private int downloadProgressUpdate_percentage;

    public UpdateDownloadProgress(String sender, int id, int percentage)
    {
        super(sender);

        init(id, percentage);
    }

    private void init(int id, int percentage)
    {
        downloadProgressUpdate_id = id;
        downloadProgressUpdate_percentage = percentage;
    }

    // Compare relevant bits -- not object references.
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }

        UpdateDownloadProgress other = (UpdateDownloadProgress) obj;

        // Example: an update for id 7 at 50 equals another for id 7 at 50 from any sender, but not
        // one for id 7 at 51.
        if (this.getId() != other.getId())
        {
            return false;
        }

        if (this.getPercentage() != other.getPercentage())
        {
            return false;
        }

        return true;
    }

    public int getId()
    {
        return downloadProgressUpdate_id;
    }

    public int getPercentage()
    {
        return downloadProgressUpdate_percentage;
    }

    @Override
    public int hashCode()
    {
        // Hashes only the fields that equals compares; the sender is left out.
        return Arrays.hashCode(new Object[]{getId(), getPercentage()});
    }

    @Override
    public String toString()
    {
        StringBuilder sbLog = new StringBuilder("[ ");

        sbLog.append("{id: ").append(downloadProgressUpdate_id).append("}");
        // No space is added before the parent text, so it follows the closing brace directly.
        sbLog.append(" {%: ").append(downloadProgressUpdate_percentage).append("}");
        sbLog.append(super.toString());

        sbLog.append(" ]");

        return sbLog.toString();
    }
}
