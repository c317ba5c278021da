/*
 * Schedules one-shot alarms through Android's AlarmManager and, as a broadcast receiver, handles
 * them when they fire. setAlarm records a task in the database, writes the task id and wake flag
 * into intent extras, and registers a PendingIntent keyed by the task id. When the broadcast
 * arrives, onReceive restores those extras, may hold a partial wakelock and launch WakeActivity
 * when the screen is off, then doYourTask releases the lock and deletes the task row. Subclasses
 * hook in through setAlarmProperties, taskDescription and doYourTask. The first setAlarm and
 * cancelAlarm use _db without a null check, so setDB must come first.
 */
package com.dravevel.alarmManager.alarmTypes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.dravevel.alarmManager.AirCommand;
import com.dravevel.alarmManager.WakeActivity;
import com.dravevel.alarmManager.db.DB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarm extends BroadcastReceiver
{
	/**
	 * Carried through the intent extras so the receiving instance sees the value chosen when
	 * scheduling.
	 */
	protected boolean		_tryToWakeUpDevice = false;
	protected long 			_taskId;
	/**
	 * Set only in onReceive when waking is requested, and released in doYourTask.
	 */
	protected PowerManager.WakeLock 		_wakeLock;
	protected DB			_db;
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Fields are restored from the extras written by setExtras, not from the scheduling
		// instance.
		getExtras(intent);
		
		if(_tryToWakeUpDevice)
		{
			// Acquire a partial wakelock so the CPU keeps running; it does not turn the screen on
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
			_wakeLock.acquire();
			
			// Screen is off: start WakeActivity to wake it up
			if (!pm.isScreenOn())
			{
				Intent resumeIntent = new Intent(context, WakeActivity.class);
				resumeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				resumeIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		        context.startActivity(resumeIntent);
			}
		}
		
		// Runs whether or not waking was requested.
		doYourTask(context, intent);
	}
	
	
	
	// -------------------------------------------------------------------------
	//
	// PUBLIC
	//
	// -------------------------------------------------------------------------
	
	public int setAlarm(Context context, Long timestamp)
	{
		_taskId = _db.createTask(taskDescription(timestamp), String.valueOf(timestamp)).getId();
		
		Intent i = new Intent(context, this.getClass());
		setExtras(i);
		
		// The request code is the task id, so each task gets its own PendingIntent, and
		// FLAG_UPDATE_CURRENT replaces the extras of one already registered under that id; the
		// cast keeps only the low 32 bits of a long id.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)_taskId, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
		
		return (int)_taskId;
	}

	
	public int setAlarm(Context context, Long timestamp, Long id, JSONArray params)
	{
		if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, this.getClass().getName());
		
		Intent i = new Intent(context, this.getClass());
		setAlarmProperties(params);

		
		// create the task if it is new and needs an id
		if (id < 0)
		{
			// A negative id such as -1 creates a new row and uses its id, while id 5 reuses task 5
			// and replaces its pending alarm.
			_taskId = _db.createTask(taskDescription(timestamp), String.valueOf(timestamp)).getId();
		}
		else
		{
			_taskId = id;
		}
		
		// Called after _taskId is final so the extra carries the id that is returned.
		setExtras(i);

		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)_taskId, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
		
		return (int)_taskId;
	}
	

	public void cancelAlarm(Context context, int id) {
		if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, this.getClass().getName());
		
		Intent i = new Intent(context, this.getClass());
		// Finds the registered alarm by matching this class and the request code; extras play no
		// part in the match.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		pendingIntent.cancel();
		alarmManager.cancel(pendingIntent);
		
		// The row is deleted even if no alarm was pending.
		_db.deleteTaskByID(id);
	}

	public void toWakeUp(boolean val) {
		_tryToWakeUpDevice = val;
	}
	
	
	
	// -------------------------------------------------------------------------
	//
	// PROTECTED
	//
	// -------------------------------------------------------------------------
	
	protected JSONObject toWakeUp_json()
	{
		// Stays null if building the JSON throws.
		JSONObject jsonObj = null;
		
		try
		{
			JSONArray params = new JSONArray();
			params.put(_tryToWakeUpDevice);
			
			jsonObj = new JSONObject();
			jsonObj.put("name", "toWakeUp");
			jsonObj.put("params", params);
			
		}
		catch(JSONException ex) {	}
		
		return jsonObj;
	}
	
	
	
	
	protected void getExtras(Intent intent)
	{
		toWakeUp(intent.getExtras().getBoolean("_tryToWakeUpDevice"));
		// A missing key yields 0 here and false for the wake flag.
		_taskId = intent.getExtras().getLong("_taskId");
	}
	
	protected void setExtras(Intent i)
	{
		i.putExtra("_taskId", _taskId);
		i.putExtra("_tryToWakeUpDevice", _tryToWakeUpDevice);
	}
	
	
	
	public void setDB(DB db) {
		_db = db;
	}
	
	
	protected void doYourTask(Context context, Intent intent)
	{
		// Null when onReceive took no wakelock.
		if(_wakeLock != null) _wakeLock.release();
		
		// Opens its own database when none was set, and closes the database in either case.
		if (_db == null)
		{
			_db = new DB(context);
			_db.open();
		}
		_db.deleteTaskByID(_taskId);
		_db.close();
	}
	
	
	protected void setAlarmProperties(JSONArray params) {
		// override me
	}
	
	protected String taskDescription(Long timestamp) {
		// Default empty description, overridden by subclasses.
		return "";
	}
}
