package com.evledor.task;

/**
 * Holds a task-runner and its associated callback (handler).
 */
public class TaskPair
{
    public AsyncTaskBase runner;
    public TaskCallback callback;

    /**
     * Both references are stored as given, with no null check.
     */
    public TaskPair (AsyncTaskBase runner, TaskCallback callback)
    {
        this.runner = runner;
        this.callback = callback;
    }
}
