/*
 * Schedules local notifications with AlarmManager and shows them when they fire. setAlarm parses a
 * JSON task into fields, cancels any other alarm that uses the same notificationId, and creates a
 * database row when the task is new. It then copies the fields into extras on an intent aimed at
 * this receiver and sets an exact wake-up alarm, using the task id as the request code. When the
 * alarm goes off, the system calls onReceive on a fresh instance: getExtras restores the fields
 * and doYourTask deletes the row. The task is then sent to AIR as an event if the app is active,
 * and posted as a system notification if it is not.
 */
package com.ixranex.localNotifi;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixranex.localNotifi.db.DB;
import com.ixranex.localNotifi.db.Task;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Alarm extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A receiver built by the system starts with empty fields, so the extras must be restored
		// before doYourTask reads them.
		getExtras(intent);
		doYourTask(context);
	}


	/**
	 * A negative taskID creates a new row and uses its id, for example -1 from Manager.set giving
	 * row 5 and request code 5, while a non-negative id re-arms an existing row; setDB must be
	 * called before this.
	 */
	public int setAlarm(Context context, Long taskID, String task)
	{
		toTrace("setAlarm started...");

		// Stays -1 if the JSON cannot be parsed or has no notificationId.
		int currNotificationId = -1;
		JSONObject obj = null;
		try
		{
			obj = new JSONObject(task);
			currNotificationId = obj.getInt("notificationId");
			toTrace("currNotificationId: " + currNotificationId);
			// A pending alarm with the same notificationId under another task id is cancelled and
			// its row deleted first, so each notificationId keeps at most one alarm.
			Task checkTask = _db.getTaskByNotificationId(currNotificationId);
			// Skipping a match that is this same task stops rescheduling from cancelling and
			// deleting the row it is about to re-arm.
			if (checkTask != null && checkTask.getId() != taskID)
				cancelAlarm(context, (int) checkTask.getId());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			toTrace("setAlarm: " + e.getMessage());
		}


		// Must run before createTask and setExtras, which both read the fields it fills, such as
		// _taskTime.
		setAlarmProperties(obj);

		toTrace("1.0");

		if (taskID < 0)
		{
			_taskId = _db.createTask(task, _taskTime + "", currNotificationId).getId();
		}
		else
		{
			_taskId = taskID;
		}

		// The fired receiver has no state except these extras, so the whole notification travels
		// on the intent.
		Intent myIntent = new Intent(context, getClass());
		setExtras(myIntent);

		// With FLAG_UPDATE_CURRENT, arming the same task id again replaces the extras of the
		// existing PendingIntent instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) _taskId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// AlarmManager.RTC_WAKEUP wakes up the device when it goes off.
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, _taskTime, pendingIntent);

		return (int) _taskId;
	}

	/**
	 * The task id is used both as the request code and as the DB key.
	 */
	public void cancelAlarm(Context context, int taskId)
	{
		// PendingIntent matching ignores extras, so this bare intent for the same class and
		// request code finds the one armed by setAlarm.
		Intent myIntent = new Intent(context, getClass());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, taskId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		pendingIntent.cancel();
		alarmManager.cancel(pendingIntent);
		_db.deleteTaskByID(taskId);
	}

	/**
	 * The keys must match the ones written in setExtras.
	 */
	protected void getExtras(Intent intent)
	{
		_notificationId = intent.getExtras().getInt("_notificationId");
		_contentPayload = intent.getExtras().getString("_contentPayload");
		_contentTitle = intent.getExtras().getString("_contentTitle");
		_contentText = intent.getExtras().getString("_contentText");
		_taskTime = intent.getExtras().getLong("_taskTime");
		_sound = intent.getExtras().getString("_sound");
		_vibrate = intent.getExtras().getBoolean("_vibrate");
		_channelId = intent.getExtras().getString("_channelId");
		_taskId = intent.getExtras().getLong("_taskId");
	}

	protected void setExtras(Intent intent)
	{
		intent.putExtra("_notificationId", _notificationId);
		intent.putExtra("_contentPayload", _contentPayload);
		intent.putExtra("_contentTitle", _contentTitle);
		intent.putExtra("_contentText", _contentText);
		intent.putExtra("_taskTime", _taskTime);
		intent.putExtra("_sound", _sound);
		intent.putExtra("_vibrate", _vibrate);
		intent.putExtra("_channelId", _channelId);
		intent.putExtra("_taskId", _taskId);
	}

	public void setDB(DB db)
	{
		_db = db;
	}

	/**
	 * Deleting the row before acting keeps a fired task from being re-armed after a reboot; a
	 * system-built instance has no DB, so it opens its own.
	 */
	protected void doYourTask(Context context)
	{
		if (_db == null)
		{
			_db = new DB(context);
			_db.open();
		}

		_db.deleteTaskByID(_taskId);
		_db.close();

		if (MyExtension.AS3_CONTEXT == null)
		{
			sendNotification(context);
		}
		else
		{
			// While the app is active, no notification is shown; the event carries the "true" flag
			// instead.
			if (AirCommand.APP_ACTIVE)
			{
				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(MyExtension.ON_INVOKE, buildDispatch("true"));

            }
            else
            {
                sendNotification(context);
            }
        }
    }

	/**
	 * Returns the JSON, "|||" and the flag; notificationId 3 with payload "x" becomes
	 * {"notificationId":3,"payload":"x"}|||true.
	 */
	private String buildDispatch(String isActive)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("notificationId", _notificationId);
			jsonObject.put("payload", _contentPayload);

		}
		catch (JSONException e)
		{
			toTrace(e.getMessage());
		}

		return jsonObject.toString() + "|||" + isActive;
	}

	private void sendNotification(Context context)
	{
		NotificationCompat.Builder build;
		// From API 26 a notification needs a channel, so an empty channel id falls back to
		// "default".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (_channelId.length() < 1)
			{
				_channelId = "default";
				toTrace("You are compiling with Android SDK 26 or higher and you need to send channel ID fo your notification. Create one using the createNotificationChannel method.");
			}
			build = new NotificationCompat.Builder(context, _channelId);
		}
		else
		{
			build = new NotificationCompat.Builder(context);
		}

		// A tap opens a VIEW intent whose scheme is the package name and whose authority is the
		// dispatch string with "false".
		build.setContentIntent(buildPendingIntent(context, context.getPackageName(), buildDispatch("false")));
		build.setContentTitle(_contentTitle);
		build.setContentText(_contentText);
		build.setPriority(NotificationCompat.PRIORITY_DEFAULT);

		try
		{
			PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
			build.setSmallIcon(packageInfo.applicationInfo.icon);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		// "default" uses the system notification sound, an empty string uses no sound, a value
		// with a dot is a file path, and any other value is looked up by name as a raw resource.
		Uri uri = null;
		if (_sound.equals("default"))
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		else if (_sound.equals(""))
			uri = null;
		else if (_sound.contains("."))
			uri = Uri.fromFile(new File(_sound));
		else
			uri = convertResIdToUri(context, context.getResources().getIdentifier(_sound, "raw", context.getPackageName()));

		if (uri != null)
			build.setSound(uri);

		// Pattern: no delay, 400 ms of vibration, then 400 ms of pause.
		if (_vibrate == true)
			build.setVibrate(new long[]{0, 400, 400});

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses notificationId as the notification id, so Manager.dismiss with the same number
		// removes it.
		notificationManager.notify(_notificationId, build.build());
	}

	private Uri convertResIdToUri(Context context, int resId)
	{
		return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
	}

	/**
	 * "time" is read as a double and cut to long milliseconds; if a key is missing, the fields
	 * after it keep their earlier values.
	 */
	private void setAlarmProperties(JSONObject obj)
	{
		toTrace(obj.toString());

        try
        {
            _notificationId = obj.getInt("notificationId");
            _contentPayload = obj.getString("payload");
            _contentTitle = obj.getString("title");
            _contentText = obj.getString("msg");
            _taskTime = (long) obj.getDouble("time");
            _sound = obj.getString("sound");
            _vibrate = obj.getBoolean("vibrate");
            _channelId = obj.getString("channelId");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Request code _notificationId with FLAG_CANCEL_CURRENT replaces any earlier tap intent for
     * the same notification.
     */
    private PendingIntent buildPendingIntent(Context context, String contentScheme, String contentAuthority)
    {
        // PendingIntent will invoke using action view to the content scheme package.
        Uri.Builder data = new Uri.Builder();
        data.scheme(contentScheme);
        data.authority(contentAuthority);

        Uri invokeIntentData = data.build();

        Intent intent = new Intent(Intent.ACTION_VIEW, invokeIntentData);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward instead of
        // starting a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, _notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

	/**
	 * These fields are filled by setAlarmProperties or getExtras and then read by setExtras and
	 * the notification code.
	 */
	private int _notificationId;
	private String _contentPayload;
	private String _contentTitle;
	private String _contentText;
	private long _taskTime;
	private String _sound;
	private Boolean _vibrate;
	private String _channelId;
	protected long _taskId;

	/**
	 * Set by the caller through setDB when scheduling; it is null on instances the system creates
	 * for onReceive.
	 */
	protected DB _db;


	private void toTrace(String trace)
	{
		com.myflashlab.dependency.overrideAir.MyExtension.toTrace(MyExtension.ANE_NAME, getClass().getSimpleName(), trace);
	}
}
