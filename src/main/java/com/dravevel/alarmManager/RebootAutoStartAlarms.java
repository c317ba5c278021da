package com.dravevel.alarmManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravevel.alarmManager.alarmTypes.Alarm;
import com.dravevel.alarmManager.alarmTypes.Alarm_Notification;
import com.dravevel.alarmManager.alarmTypes.Alarm_ShowToast;
import com.dravevel.alarmManager.alarmTypes.Alarm_SimpleDispatch;
import com.dravevel.alarmManager.db.DB;
import com.dravevel.alarmManager.db.Task;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts stored alarms back after a reboot, because the system alarm list does not survive a
 * restart.
 */
public class RebootAutoStartAlarms extends BroadcastReceiver
{
	/*
	 * ================================================================================
	 * PRIVATE PROPERTIES
	 * ================================================================================
	 */
	private DB _db;

	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Other broadcasts are ignored; a null action would throw here.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			initDB(context);
		}
	}

	/**
	 * this method is only executed after a phone reboot when the receiver is triggered
	 * here we read all the tasks from the database and place them in the AlarmManager again
	 */
	private void initDB(Context context)
	{
		_db = new DB(context);
		_db.open();
		
		// get all the tasks
		List<Task> allTasks = _db.getAllTasks();
		int c = allTasks.size();
		
		for (int i=0; i<c; i++)
		{
			// A task with bad JSON is skipped so the remaining tasks are still restored.
			try
			{
				toAnalyzeTask(allTasks.get(i), context);
			}
			catch (JSONException e) {}
		}
		_db.close();
	}
	
	private void toAnalyzeTask(Task task, Context context) throws JSONException
	{
		if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "id = "+task.getId()+" task = "+task.getTask()+" time = "+task.getTime());
			
		JSONObject objTraits = new JSONObject(task.getTask());
		Alarm obj = null;
		
		if (objTraits.getString("type").equals("Alarm_Notification")) obj = new Alarm_Notification();
		else if (objTraits.getString("type").equals("Alarm_ShowToast")) obj = new Alarm_ShowToast();
		else if (objTraits.getString("type").equals("Alarm_SimpleDispatch")) obj = new Alarm_SimpleDispatch();
		
		// if traits type is not recognized, remove the task from the table
		if (obj == null)
		{
			// Tasks of an unknown type are deleted so they are not retried on every boot.
			_db.deleteTaskByID(task.getId());
			return;
		}
		
		obj.setDB(_db);
		// The stored time and id are reused so the alarm keeps its original identity.
		obj.setAlarm(context, Long.parseLong(task.getTime()), Long.valueOf(task.getId()), objTraits.getJSONArray("values"));
	}
}
