/*
 * Parses JSON alarm descriptions, picks an Alarm subclass from their "type" string, and hands it
 * the shared database before scheduling or cancelling. The constructor opens the database, so set
 * and cancel rely on it being open; dispose closes it without clearing the field.
 */
package com.dravevel.alarmManager;

import android.app.Activity;
import android.util.Log;

import com.dravevel.alarmManager.alarmTypes.Alarm;
import com.dravevel.alarmManager.alarmTypes.Alarm_Notification;
import com.dravevel.alarmManager.alarmTypes.Alarm_ShowToast;
import com.dravevel.alarmManager.alarmTypes.Alarm_SimpleDispatch;
import com.dravevel.alarmManager.db.DB;
import com.dravevel.alarmManager.db.Task;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manager
{
	/*
	 * ================================================================================
	 * PRIVATE PROPERTIES
	 * ================================================================================
	 */
	private Activity _activity;
	/**
	 * Opened in the constructor and given to every Alarm this class creates.
	 */
	private DB _db;


	/*
	 * ================================================================================
	 * CONSTRUCTOR / DESTROYER
	 * ================================================================================
	 */
	public Manager(Activity activity)
	{
		_activity = activity;
		
		// instantiate database and open it
		_db = new DB(_activity);
		_db.open();
		
		// get all the tasks from database
		List<Task> allTasks = _db.getAllTasks();
		
		// With debugging on, every stored task is logged when the Manager is built.
		if (AirCommand.DEBUGGING)
		{
			int c = allTasks.size();
			for (int i=0; i<c; i++)
			{
				Log.i(AirCommand.TAG, "id = "+allTasks.get(i).getId()+" task = "+allTasks.get(i).getTask()+" time = "+allTasks.get(i).getTime());
			}
		}
	}
	
	public void dispose()
	{
		if (_db != null)
		{
			_db.close();
		}
	}


	/*
	 * ================================================================================
	 * PUBLIC UTILS FUNCTIONS
	 * ================================================================================
	 */
	public int set(String traits) throws JSONException
	{
		// traits must contain "type", "values" (an array) and "time" (a long); a missing key
		// throws JSONException, even when the type is unrecognised, since all three are read
		// before the null check.
		JSONObject objTraits = new JSONObject(traits);
		String type = objTraits.getString("type");

		Alarm obj = null;
		
		if (type.equals("Alarm_Notification")) obj = new Alarm_Notification();
		else if (type.equals("Alarm_ShowToast")) obj = new Alarm_ShowToast();
		else if (type.equals("Alarm_SimpleDispatch")) obj = new Alarm_SimpleDispatch();

		JSONArray values = objTraits.getJSONArray("values");
		Long finishIn = objTraits.getLong("time");
		
		if (obj != null)
		{
			obj.setDB(_db);
			// Passes -1 in the id slot, whereas the reboot receiver passes the stored task's id;
			// finishIn is the JSON "time" value.
			return obj.setAlarm(_activity, finishIn, Long.valueOf(-1), values);
		}

        // An unrecognised type returns -1 without touching the database.
        return -1;
	}

	public void cancel(int id) throws JSONException
	{
		if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "");
		
		// The stored task's JSON is parsed again to learn which Alarm subclass created it, so that
		// subclass does the cancelling.
		Task task = _db.getTaskByID(Long.valueOf(id));
		JSONObject obj = new JSONObject(task.getTask());

		String type = obj.getString("type");
		
		Alarm objAlarm = null;
		if (type.equals("Alarm_Notification")) objAlarm = new Alarm_Notification();
		else if (type.equals("Alarm_ShowToast")) objAlarm = new Alarm_ShowToast();
		else if (type.equals("Alarm_SimpleDispatch")) objAlarm = new Alarm_SimpleDispatch();

		objAlarm.setDB(_db);
		objAlarm.cancelAlarm(_activity, id);
	}
}
