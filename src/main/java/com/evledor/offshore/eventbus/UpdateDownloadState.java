/*
 * Event pairing a download id with a DownloadState, built this way by BusHelper.postDownloadState.
 * A null state becomes DownloadState.INVALID at construction, and equality and hashing compare the
 * id and the state's int from getValue rather than the state object itself.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

import com.evledor.offshore.dwnld.DownloadState;

import java.util.Arrays;

/**
 * A download update event consisting of a download id and a download state.
 */
@Keep
public class UpdateDownloadState extends GUIUpdate
{
    private int downloadStateUpdate_Id;

    private DownloadState downloadStateUpdate_State;

    /**
     * Takes the state before the id; BusHelper.postDownloadState passes its chartId as the id.
     */
    public UpdateDownloadState(String sender, DownloadState state, int id)
    {
        super(sender);

        init(state, id);
    }

    private void init(DownloadState state, int id)
    {
        // Replacing null here keeps getDownloadStateInt, equals and hashCode from dereferencing a
        // null state.
        downloadStateUpdate_State = state != null ? state : DownloadState.INVALID;
        downloadStateUpdate_Id = id;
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
        UpdateDownloadState other = (UpdateDownloadState) obj;

        if (this.getId() != other.getId())
        {
            return false;
        }

        // Compares numeric values, so two distinct state objects that share a value count as
        // equal.
        if (this.getDownloadStateInt() != other.getDownloadStateInt())
        {
            return false;
        }

        return true;
    }

    public int getDownloadStateInt()
    {
        return getState().getValue();
    }

    public int getId()
    {
        return downloadStateUpdate_Id;
    }

    public DownloadState getState()
    {
        return downloadStateUpdate_State;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields that equals() compares.
        return Arrays.hashCode(
                new Object[]{getDownloadStateInt(), getId()});
    }

    @Override
    public String toString()
    {
        StringBuilder sbLog = new StringBuilder("[ ");

        String stateStr;
        String stateIntStr;
        DownloadState state = downloadStateUpdate_State;
        // Reads the field directly and guards it, so toString still prints if the state is null.
        if (state != null)
        {
            stateStr = state.toString();
            stateIntStr = String.valueOf(getDownloadStateInt());
        }
        else
        {
            stateStr = "-null-";
            stateIntStr = "n/a";
        }

        sbLog.append("{id: ").append(downloadStateUpdate_Id).append("} ");
        // Prints the state's text followed by its int in parentheses.
        sbLog.append("{state: ").append(stateStr).append("(").append(stateIntStr).append(")} ");
        sbLog.append(super.toString());

        sbLog.append(" ]");

        return sbLog.toString();
    }
}
