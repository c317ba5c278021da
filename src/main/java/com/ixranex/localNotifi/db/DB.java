/*
 * Stores scheduled notification tasks in one SQLite table and reads them back as Task objects.
 * open() must run before createTask, getTaskByNotificationId, deleteTaskByID or getAllTasks, since
 * _database is assigned only there. close() closes the helper and that database with it, so open()
 * is needed again afterwards. Each row also holds a notificationId, which is used only to filter
 * reads and is never returned.
 */
package com.ixranex.localNotifi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications that are set, kept so that they can be set again after a reboot.
 */
public class DB
{
    private static final String TABLE = "tasks";
    /**
     * The order matches the cursor indexes 0, 1 and 2 read in query; notificationId is left out,
     * so a Task built here never carries it.
     */
    private static final String[] COLUMNS = {"id", "task", "time"};

    private SQLiteOpenHelper _helper;
    private SQLiteDatabase _database;

    public DB(Context context)
    {
        _helper = new SQLiteOpenHelper(context, "localNotifi.db", null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row, so a new task
                // never gets the id of an earlier one.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, task TEXT NOT NULL, time TEXT NOT NULL, notificationId INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };
    }

    public void open()
    {
        _database = _helper.getWritableDatabase();
    }

    public void close()
    {
        _helper.close();
    }

    public Task createTask(String task, String time, int notificationId)
    {
        ContentValues values = new ContentValues();
        values.put("task", task);
        values.put("time", time);
        values.put("notificationId", notificationId);

        // insert answers the new row id, or -1 if the row could not be written, and that value
        // becomes the Task id.
        return new Task(_database.insert(TABLE, null, values), task, time);
    }

    /**
     * null when no task has this notificationId.
     */
    public Task getTaskByNotificationId(int notificationId)
    {
        List<Task> tasks = query("notificationId = ?", new String[]{String.valueOf(notificationId)});

        // Rows come back ordered by id, so when several rows share the notificationId the oldest
        // one is returned.
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public void deleteTaskByID(long id)
    {
        _database.delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    public List<Task> getAllTasks()
    {
        return query(null, null);
    }

    private List<Task> query(String selection, String[] selectionArgs)
    {
        List<Task> tasks = new ArrayList<Task>();
        Cursor cursor = _database.query(TABLE, COLUMNS, selection, selectionArgs, null, null, "id");

        while (cursor.moveToNext())
            tasks.add(new Task(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
        cursor.close();

        return tasks;
    }
}
