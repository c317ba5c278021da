package com.dravevel.alarmManager.alarmTypes;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Shows its message in a toast when it fires.
 */
public class Alarm_ShowToast extends Alarm_Message
{
	@Override
	protected void doYourTask(Context context, Intent intent)
	{
		// The superclass's task runs first, then the message shows for Toast.LENGTH_LONG.
		super.doYourTask(context, intent);
		
		Toast.makeText(context, _message, Toast.LENGTH_LONG).show();
	}
}
