/*
 * Event carrying two ints about a connection attempt, a counter and a time left, both fixed at
 * construction and exposed through getters; toString puts them ahead of the parent GUIUpdate's
 * text.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

/**
 * Holds information about connection attempts: an id and the 'timeLeft'.
 */
@Keep
public class UpdateConnection extends GUIUpdate
{
    private int connectionUpdate_count;

    private int connectionUpdate_timeLeft;

    public UpdateConnection(String sender, int count, int timeLeft)
    {
        super(sender);

        init(count, timeLeft);
    }

    private void init(int count, int timeLeft)
    {
        connectionUpdate_count = count;
        connectionUpdate_timeLeft = timeLeft;
    }

    /**
     * Returns the count passed to the constructor; it is exposed under the name id, and toString
     * labels it the same way.
     */
    public int getId()
    {
        return connectionUpdate_count;
    }

    public int getTimeLeft()
    {
        return connectionUpdate_timeLeft;
    }

    @Override
    public String toString()
    {
        StringBuilder sbLog = new StringBuilder("[ ");

        sbLog.append("{id: ").append(connectionUpdate_count).append("} ");
        sbLog.append("{timeLeft: ").append(getTimeLeft()).append("} ");
        sbLog.append(super.toString());

        sbLog.append(" ]");

        return sbLog.toString();
    }
}
