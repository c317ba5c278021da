package com.dravevel.alarmManager.alarmTypes;

import android.content.Context;
import android.content.Intent;

import com.dravevel.alarmManager.MyExtension;

/**
 * Dispatches its message to ActionScript as the status event "onAlarmDispatch" when it fires, if
 * an extension context exists.
 */
public class Alarm_SimpleDispatch extends Alarm_Message
{
	@Override
	protected void doYourTask(Context context, Intent intent)
	{
		super.doYourTask(context, intent);
		
		// Without an extension context the event is dropped; nothing keeps it for later.
		if (MyExtension.AS3_CONTEXT != null) MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onAlarmDispatch", _message);
	}
}
