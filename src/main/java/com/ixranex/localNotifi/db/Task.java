package com.ixranex.localNotifi.db;

/**
 * One stored notification: its id, its JSON properties, its time in milliseconds as text and its
 * notificationId.
 */
public class Task
{
    private long _id;
    private String _task;
    private String _time;

    /**
     * Holds a row's id, task text and time text exactly as read. Nothing here checks or parses
     * them.
     */
    public Task(long id, String task, String time)
    {
        _id = id;
        _task = task;
        _time = time;
    }

    public long getId()
    {
        return _id;
    }

    public String getTask()
    {
        return _task;
    }

    public String getTime()
    {
        return _time;
    }
}
