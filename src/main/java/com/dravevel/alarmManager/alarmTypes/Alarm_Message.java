/*
 * Carries a text message through an alarm's life. setExtras and getExtras copy the message into
 * and out of the Intent under the key "_message". taskDescription writes it into the stored JSON
 * as a setMessage entry after the wake-up entry. setAlarmProperties replays such a list of entries
 * onto a new instance. Both the Intent and the JSON form are read back through setMessage.
 */
package com.dravevel.alarmManager.alarmTypes;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An alarm that carries a message (Alarm_ShowToast, Alarm_SimpleDispatch); the subclass says what
 * firing does with it.
 */
public abstract class Alarm_Message extends Alarm
{
	protected String _message;
	
	@Override
	protected void setExtras(Intent intent)
	{
		intent.putExtra("_message", _message);
		
		super.setExtras(intent);
	}
	
	@Override
	protected void getExtras(Intent intent)
	{
		setMessage(intent.getExtras().getString("_message"));
		
		// call super last
		super.getExtras(intent);
	}
	
	/**
	 * Serializes this alarm as {"type", "time", "values"}, as Alarm_Notification does.
	 */
	@Override
	protected String taskDescription(Long time)
	{
		JSONObject alarm = new JSONObject();
		
		try
		{
			JSONArray params = new JSONArray();
			params.put(_message);
			
			JSONObject message = new JSONObject();
			message.put("name", "setMessage");
			message.put("params", params);
			
			alarm.put("type", getClass().getSimpleName());
			alarm.put("time", time);
			// values holds name/params pairs in the form setAlarmProperties reads; for example a
			// message "hi" gives {"name":"setMessage","params":["hi"]} after the toWakeUp entry.
			alarm.put("values", new JSONArray().put(toWakeUp_json()).put(message));
		}
		catch (JSONException e)
		{
		}
		
		return alarm.toString();
	}
	
	@Override
	protected void setAlarmProperties(JSONArray properties)
	{
		for (int i = 0; i < properties.length(); i++)
		{
			try
			{
				JSONObject prop = properties.getJSONObject(i);
				
				// Names other than these two are ignored. An entry that fails to parse is skipped,
				// and the loop goes on with the next one.
				if (prop.getString("name").equals("toWakeUp")) toWakeUp(prop.getJSONArray("params").getBoolean(0));
				else if (prop.getString("name").equals("setMessage")) setMessage(prop.getJSONArray("params").getString(0));
			}
			catch (JSONException e)
			{
			}
		}
	}
	
	public void setMessage(String message)
	{
		_message = message;
	}
}
