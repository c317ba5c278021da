package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravevel.alarmManager.Conversions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: plays the Adobe AIR runtime's part under Robolectric (the Android host). It opens an
 * activity for the app, creates each extension and its context, hands the context the activity,
 * calls commands through the context's function table and prints what they return and dispatch.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	private Activity activity;

	@Test
	public void run() throws Exception
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		alarmManager();
		localNotifications();
	}

	private void alarmManager() throws Exception
	{
		FREContext context = open(new com.dravevel.alarmManager.MyExtension(), "alarm manager");
		FREFunction command = context.getFunctions().get("AirCommand");
		String traits = "{\"type\":\"Alarm_Notification\",\"time\":" + (System.currentTimeMillis() + 60000) + ",\"values\":["
				+ "{\"name\":\"setID\",\"params\":[1]},{\"name\":\"setContentTitle\",\"params\":[\"Bingo\"]},"
				+ "{\"name\":\"setContentText\",\"params\":[\"Your free cards are ready\"]},{\"name\":\"touchAction\",\"params\":[[]]}]}";

		print("isSupported", Conversions.AS3toJavaBoolean(call(command, context, "isSupported")));
		call(command, context, "isTestVersion");
		print("setAlarm while the demo dialog is up", Conversions.AS3toJavaInteger(call(command, context, "setAlarm", traits)));
		// the user clicks OK on the demo dialog
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		print("setAlarm", Conversions.AS3toJavaInteger(call(command, context, "setAlarm", traits)));

		// the alarm fires as Android fires it
		shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		idle();
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		print("posted notification", notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		call(command, context, "cancelNotificatio", 1);
		call(command, context, "dispose");
	}

	private void localNotifications() throws Exception
	{
		FREContext context = open(new com.ixranex.localNotifi.MyExtension(), "local notifications");
		FREFunction command = context.getFunctions().get("AirCommand");
		call(command, context, "createNotificationChannel", "daily", "Daily bonus", "Your daily bonus");
		String props = "{\"notificationId\":7,\"payload\":\"bonus\",\"title\":\"Bingo\",\"msg\":\"Your daily bonus is waiting\","
				+ "\"time\":" + (System.currentTimeMillis() + 60000) + ",\"sound\":\"default\",\"vibrate\":true,\"channelId\":\"daily\"}";
		print("set", Conversions.AS3toJavaInteger(call(command, context, "set", props)));

		// it fires while the app is in front, so it is dispatched to the app
		shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		idle();
		call(command, context, "unsetAll");
		call(command, context, "dispose");
	}

	private FREContext open(FREExtension extension, final String name)
	{
		extension.initialize();
		FREContext context = extension.createContext(null);
		context.setActivity(activity);
		context.setStatusEventListener((code, level) -> System.out.println(name + " dispatched " + code + " " + level));
		return context;
	}

	private FREObject call(FREFunction command, FREContext context, Object... args)
	{
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++)
		{
			if (args[i] instanceof Integer) objects[i] = Conversions.JavatoAS3Integer((Integer) args[i]);
			else if (args[i] instanceof Boolean) objects[i] = Conversions.JavatoAS3Boolean((Boolean) args[i]);
			else objects[i] = Conversions.JavatoAS3String((String) args[i]);
		}
		return command.call(context, objects);
	}

	private void print(String what, Object value)
	{
		System.out.println(what + " -> " + value);
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
