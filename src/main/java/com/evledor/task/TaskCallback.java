package com.evledor.task;

/**
 * <code>TaskCallback</code> is the marker interface
 * for handlers paired with an asynchronous task.
 */
public interface TaskCallback
{
}
