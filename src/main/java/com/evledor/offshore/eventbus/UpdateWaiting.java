/*
 * Event carrying only the time left while waiting, set once at construction; toString puts it
 * ahead of the parent GUIUpdate's text. No equals is defined in this class.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

/**
 * Reports the time left while waiting.
 */
@Keep
public class UpdateWaiting extends GUIUpdate
{
    private int downloadWaitUpdate_timeLeft;

    public UpdateWaiting(String sender, int timeLeft)
    {
        super(sender);

        init(timeLeft);
    }

    private void init(int timeLeft)
    {
        downloadWaitUpdate_timeLeft = timeLeft;
    }

    public int getTimeLeft()
    {
        return downloadWaitUpdate_timeLeft;
    }

    @Override
    public String toString()
    {
        StringBuilder sbLog = new StringBuilder("[ ");

        sbLog.append("{timeLeft: ").append(getTimeLeft()).append("} ");
        sbLog.append(super.toString());

        sbLog.append(" ]");

        return sbLog.toString();
    }
}
