/*
 * Event describing a change to one web row of a download: its id, a WebRowState, an optional
 * message and an int reason, with the row object itself attached when built from one. Fields are
 * public and settable, so a receiver may modify an instance in place. equals and hashCode cover
 * the sender, id, state code, message and reason; the attached row is ignored by both.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

import com.evledor.offshore.dwnld.DownloadError;
import com.evledor.offshore.dwnld.DownloadWebRow;
import com.evledor.offshore.dwnld.WebRowState;

import java.util.Arrays;
import java.util.Objects;

/**
 * Encapsulates changes to the state of a 'downloadWebRow'.
 */
@Keep
public class UpdateDownloadWebRow extends GUIUpdate
{
    public int id;

    /**
     * Optional text; a null or empty message prints as -na-.
     */
    public String message;

    /**
     * Which 'error code' or reason to associate with the new 'state'.
     *
     * @see DownloadError
     */
    public int reason;

    /**
     * Current 'state' of the 'webRow'.
     */
    public WebRowState state;

    /**
     * The actual 'webRow'.
     */
    public DownloadWebRow downloadWebRow;

    public UpdateDownloadWebRow(String sender, int id, WebRowState state, String message, int reason)
    {
        super(sender);

        init(id, state, message, reason);
    }

    /**
     * Takes the id from the row, so webRow must not be null.
     */
    public UpdateDownloadWebRow(String sender, DownloadWebRow webRow, WebRowState state, String message, int reason)
    {
        super(sender);

        init(webRow.getDownloadId(), state, message, reason);

        this.downloadWebRow = webRow;
    }

    private String getMessage()
    {
        return message;
    }

    private void init(int id, WebRowState state, String message, int reason)
    {
        this.id = id;
        this.state = state;
        this.message = message;
        // The reason is kept as a raw int; setReason fills it from a DownloadError code.
        this.reason = reason;
    }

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

        UpdateDownloadWebRow other = (UpdateDownloadWebRow) obj;

        if (!Objects.equals(this.getSender(), other.getSender()))
        {
            return false;
        }

        if (!Objects.equals(this.getId(), other.getId()))
        {
            return false;
        }

        // States are compared by their code field, so the state must be non-null on both sides.
        if (!Objects.equals(this.getWebRowState().code, other.getWebRowState().code))
        {
            return false;
        }

        if (!Objects.equals(this.getMessage(), other.getMessage()))
        {
            return false;
        }

        return this.getReason() == other.getReason();
    }

    public int getId()
    {
        return id;
    }

    public int getReason()
    {
        return reason;
    }

    public WebRowState getWebRowState()
    {
        return state;
    }

    @Override
    public int hashCode()
    {
        // The id is boxed as a Long here; this changes only the hash value, not its agreement with
        // equals, since equal ids still box to equal Longs.
        return Arrays.hashCode(new Object[]{new String(getSender()), (long) getId(), getWebRowState().code,
                getMessage(), getReason()});
    }

    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * Stores only the error's code, so getReason returns an int that matches a DownloadError code.
     */
    public void setReason(DownloadError failureReason)
    {
        reason = failureReason.code;
    }

    public void setWebRowState(WebRowState state)
    {
        this.state = state;
    }

    @Override
    public String toString()
    {
        StringBuilder sbLog = new StringBuilder("[ ");

        sbLog.append("{id: ").append(getId()).append("} ");
        // Calling state.toString() requires a non-null state.
        sbLog.append("{state: ").append(state.toString()).append("} ");
        sbLog.append("{message: ");
        sbLog.append((message != null) && (message.length() > 0) ? this.message : "-na-");
        sbLog.append("} ");
        sbLog.append("{reason: ").append(getReason()).append("} ");
        sbLog.append(super.toString());

        sbLog.append(" ]");

        return sbLog.toString();
    }
}
