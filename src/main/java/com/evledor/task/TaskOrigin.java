package com.evledor.task;

/**
 * Who started a task. Each constant carries a fixed int: 0, 1 or 2.
 */
public enum TaskOrigin
{
    /**
     * Originator is unknown.
     */
    UNKNOWN (0),

    /**
     *  The task is something we'd do even when the user does not interact directly
     */
    IMPLICIT (1),

    /**
     *  The task results from known user interaction
     */
    USER_INITIATED (2);

    private int value;

    //--------------------------------------------------------------------------------------------
    private TaskOrigin( int value )
    {
        this.value = value;
    }
}
