/*
 * Keeps each alarm as a row of the tasks table: an autoincrement id, the alarm's text and its time
 * as text. open must come before any other call, because every insert, query and delete goes
 * through the database it fetches. close releases the helper. Rows come back ordered by id, each
 * wrapped in a Task.
 */
package com.dravevel.alarmManager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The alarms that are set, kept so that they can be set again after a reboot.
 */
public class DB
{
	private static final String TABLE = "tasks";
	private static final String[] COLUMNS = {"id", "task", "time"};
	
	private SQLiteOpenHelper _helper;
	private SQLiteDatabase _database;
	
	public DB(Context context)
	{
		_helper = new SQLiteOpenHelper(context, "alarmManager.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// AUTOINCREMENT keeps SQLite from reusing a deleted row's id, so an id handed out
				// for one alarm never names a later one.
				db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, task TEXT NOT NULL, time TEXT NOT NULL)");
			}
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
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
	
	public Task createTask(String task, String time)
	{
		ContentValues values = new ContentValues();
		values.put("task", task);
		values.put("time", time);
		
		// insert returns the new row id, or -1 when the insert fails, and that value becomes the
		// Task's id as it stands.
		return new Task(_database.insert(TABLE, null, values), task, time);
	}
	
	public List<Task> getAllTasks()
	{
		return query(null, null);
	}
	
	/**
	 * null when no task has this id.
	 */
	public Task getTaskByID(Long id)
	{
		List<Task> tasks = query("id = ?", new String[] {String.valueOf(id)});
		
		return tasks.isEmpty() ? null : tasks.get(0);
	}
	
	public void deleteTaskByID(long id)
	{
		_database.delete(TABLE, "id = ?", new String[] {String.valueOf(id)});
	}
	
	private List<Task> query(String selection, String[] selectionArgs)
	{
		List<Task> tasks = new ArrayList<Task>();
		// The id column is listed first, so getLong(0), getString(1) and getString(2) below match
		// COLUMNS in order.
		Cursor cursor = _database.query(TABLE, COLUMNS, selection, selectionArgs, null, null, "id");
		
		while (cursor.moveToNext())
		{
			tasks.add(new Task(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
		}
		cursor.close();
		
		return tasks;
	}
}
