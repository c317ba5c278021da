/*
 * Robolectric tests drive the alarm extension through its single "AirCommand" function, passing
 * the command name first and the alarm traits as a JSON string. Before each test, setUp builds a
 * resumed activity and a context whose status events are collected as "code:level". It then calls
 * isTestVersion and dismisses the dialog that call shows, because setAlarm answers -1 while that
 * dialog is up. An alarm is fired by sending its PendingIntent and idling the main looper. Stored
 * tasks are read back through a separate DB instance, and dispose runs after every test.
 */
package com.dravevel.alarmManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;

import air.com.alisacasino.bingo.R;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravevel.alarmManager.db.DB;
import com.dravevel.alarmManager.db.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerTest
{
	/**
	 * The single trigger time used throughout; tests compare alarm.triggerAtTime against it, and
	 * TIME + 1 orders a second alarm after the first.
	 */
	private static final long TIME = 4102444800000L;
	/**
	 * Two touch actions: target 0 becomes the content intent, whose data is the package name
	 * followed by "://open" (checked later), and target 1 becomes the first notification action,
	 * with its label and url.
	 */
	private static final String TOUCH = "[{\"target\":0,\"type\":0,\"scheme\":\"open\"},{\"target\":1,\"type\":1,\"url\":\"https://example.com\",\"icon\":17301516,\"label\":\"Site\"}]";

	private Activity activity;
	private FREFunction command;
	private FREContext context;
	/**
	 * Filled by the status listener, for example "onAlarmDispatch:ping" for a dispatch alarm whose
	 * message is ping.
	 */
	private final List<String> events = new ArrayList<String>();
	private AlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// createContext also assigns the context field, which call passes on every command.
		command = createContext();
		call("isTestVersion");
		// Without this click, every setAlarm in the tests would be refused with -1.
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
	}

	private void clickOk(AlertDialog dialog)
	{
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work that the click posts to the main looper.
		idle();
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private FREFunction createContext()
	{
		context = new MyExtension().createContext(null);
		context.setActivity(activity);
		// Joins code and level with a colon, so the tests compare whole strings.
		context.setStatusEventListener((code, level) -> events.add(code + ":" + level));
		return context.getFunctions().get("AirCommand");
	}

	@After
	public void tearDown()
	{
		call("dispose");
	}

	private FREObject call(String name, FREObject... more)
	{
		// The command name always goes in slot 0, followed by the extra arguments;
		// call("cancelAlarm", x) sends ["cancelAlarm", x].
		FREObject[] args = new FREObject[more.length + 1];
		args[0] = Conversions.JavatoAS3String(name);
		System.arraycopy(more, 0, args, 1, more.length);
		return command.call(context, args);
	}

	private int setAlarm(String traits)
	{
		// The answer is the new task id, or -1 when the alarm is refused.
		return Conversions.AS3toJavaInteger(call("setAlarm", Conversions.JavatoAS3String(traits)));
	}

	private String traits(String type, long time, String values)
	{
		// traits("Alarm_ShowToast", TIME, "[]") yields
		// {"type":"Alarm_ShowToast","time":TIME,"values":[]}; type and values are inserted
		// unescaped, so values must already be JSON.
		return "{\"type\":\"" + type + "\",\"time\":" + time + ",\"values\":" + values + "}";
	}

	private String prop(String name, Object... params)
	{
		// prop("setLights", "#FF0000", 100, 200) yields
		// {"name":"setLights","params":["#FF0000",100,200]}.
		return "{\"name\":\"" + name + "\",\"params\":" + new org.json.JSONArray(Arrays.asList(params)) + "}";
	}

	private String notification(int id, String title, String... more)
	{
		// setID sets the id later looked up with getNotification, and the props in more are
		// appended after touchAction.
		return "[" + prop("setID", id) + "," + prop("setContentTitle", title) + "," + prop("setContentText", "text " + id) + ","
				+ prop("setContentNumber", 3) + "," + prop("setTicker", "tick") + "," + prop("setSubText", "sub") + ","
				+ prop("setLights", "#FF0000", 100, 200) + ",{\"name\":\"touchAction\",\"params\":[" + TOUCH + "]}"
				+ (more.length > 0 ? "," + String.join(",", more) : "") + "]";
	}

	private void fire(ScheduledAlarm alarm) throws Exception
	{
		// send delivers the alarm's broadcast, and idle lets the receiver's main-looper work
		// finish before the asserts.
		alarm.operation.send();
		idle();
	}

	private Task task(int id)
	{
		// Each lookup opens and closes its own connection, so it sees whatever the extension has
		// written.
		DB db = new DB(activity);
		db.open();
		Task task = db.getTaskByID(Long.valueOf(id));
		db.close();
		return task;
	}

	@Test
	public void isSupportedAnswersTrue()
	{
		assertTrue(Conversions.AS3toJavaBoolean(call("isSupported")));
	}

	@Test
	public void setAlarmIsRefusedUntilTheDemoDialogIsDismissed()
	{
		// A fresh context shows the dialog again, since the one from setUp has already been
		// dismissed.
		command = createContext();
		call("isTestVersion");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(-1, setAlarm(traits("Alarm_ShowToast", TIME, "[]")));
		clickOk(dialog);
		assertTrue(setAlarm(traits("Alarm_ShowToast", TIME, "[]")) > 0);
	}

	@Test
	public void setAlarmStoresTheTaskAndSetsAnAlarmAtItsTime()
	{
		int id = setAlarm(traits("Alarm_Notification", TIME, notification(7, "Title")));
		assertTrue(id > 0);
		assertEquals(String.valueOf(TIME), task(id).getTime());
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(TIME, alarm.triggerAtTime);
		// The PendingIntent's request code equals the task id that setAlarm answered.
		assertEquals(id, shadowOf(alarm.operation).getRequestCode());
	}

	@Test
	public void setAlarmAnswersMinusOneForTraitsItCannotUse()
	{
		// The five cases are: text that is not JSON, no type, no values, no time, and a type the
		// extension does not know.
		assertEquals(-1, setAlarm("{not json"));
		assertEquals(-1, setAlarm("{\"time\":1,\"values\":[]}"));
		assertEquals(-1, setAlarm("{\"type\":\"Alarm_ShowToast\",\"time\":1}"));
		assertEquals(-1, setAlarm("{\"type\":\"Alarm_ShowToast\",\"values\":[]}"));
		assertEquals(-1, setAlarm(traits("Alarm_Unknown", TIME, "[]")));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void aFiringNotificationAlarmDeletesItsTaskAndPostsTheNotification() throws Exception
	{
		// With the screen off, toWakeUp is expected to start WakeActivity, which is checked at the
		// end of the test.
		shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		int id = setAlarm(traits("Alarm_Notification", TIME, notification(7, "Title", prop("toWakeUp", true))));
		fire(shadowOf(alarms).getNextScheduledAlarm());

		assertNull(task(id));
		Notification notification = shadowOf(notifications).getNotification(7);
		assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("text 7", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("sub", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
		assertEquals("tick", notification.tickerText.toString());
		assertEquals(3, notification.number);
		// The "#FF0000" colour becomes Color.RED, and the third setLights parameter, 200, becomes
		// the off time.
		assertEquals(Color.RED, notification.ledARGB);
		assertEquals(200, notification.ledOffMS);
		assertEquals(activity.getPackageName() + "://open", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
		assertEquals("Site", notification.actions[0].title.toString());
		assertEquals("https://example.com", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getDataString());
		assertEquals(WakeActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNotificationAlarmWithoutTouchActionsIsSetAndPosted() throws Exception
	{
		// Only setID and setContentTitle are given; there is no touchAction prop.
		int id = setAlarm(traits("Alarm_Notification", TIME, "[" + prop("setID", 4) + "," + prop("setContentTitle", "plain") + "]"));
		assertTrue(id > 0);
		fire(shadowOf(alarms).getNextScheduledAlarm());
		assertEquals("plain", shadowOf(notifications).getNotification(4).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void toastAndDispatchAlarmsDeliverTheirMessageWhenTheyFire() throws Exception
	{
		// The toast alarm is set at TIME and the dispatch alarm at TIME + 1, so the toast fires
		// first and adds no event.
		setAlarm(traits("Alarm_ShowToast", TIME, "[" + prop("setMessage", "hello") + "]"));
		setAlarm(traits("Alarm_SimpleDispatch", TIME + 1, "[" + prop("setMessage", "ping") + "]"));
		fire(shadowOf(alarms).getNextScheduledAlarm());
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertTrue(events.isEmpty());
		fire(shadowOf(alarms).getNextScheduledAlarm());
		assertEquals(Arrays.asList("onAlarmDispatch:ping"), events);
	}

	@Test
	public void cancelAlarmRemovesTheAlarmAndItsTask()
	{
		int first = setAlarm(traits("Alarm_ShowToast", TIME, "[]"));
		int second = setAlarm(traits("Alarm_ShowToast", TIME + 1, "[]"));
		// Only the first alarm is cancelled; the second alarm and its row must remain.
		call("cancelAlarm", Conversions.JavatoAS3Integer(first));
		assertNull(task(first));
		assertNotNull(task(second));
		List<ScheduledAlarm> left = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, left.size());
		assertEquals(second, shadowOf(left.get(0).operation).getRequestCode());
	}

	@Test
	public void cancelNotificatioRemovesThatNotificationOnly() throws Exception
	{
		setAlarm(traits("Alarm_Notification", TIME, notification(1, "one")));
		fire(shadowOf(alarms).getNextScheduledAlarm());
		// Notification 2 is posted directly, not through the extension, to show that
		// cancelNotificatio touches only the id it is given.
		notifications.notify(2, new Notification());
		call("cancelNotificatio", Conversions.JavatoAS3Integer(1));
		assertNull(shadowOf(notifications).getNotification(1));
		assertNotNull(shadowOf(notifications).getNotification(2));
	}

	@Test
	public void bootCompletedSetsEveryStoredTaskAgainAndDeletesTasksOfUnknownType() throws Exception
	{
		int id = setAlarm(traits("Alarm_Notification", TIME, notification(5, "Boot", prop("setLargeIconRes", R.drawable.icon, 64))));
		DB db = new DB(activity);
		db.open();
		// A row of an unknown type is written straight into the table; the boot handling is
		// expected to delete it.
		long unknown = db.createTask(traits("Alarm_Gone", TIME, "[]"), "1").getId();
		db.close();
		// a reboot empties the system's alarm list
		alarms.cancel(shadowOf(alarms).getNextScheduledAlarm().operation);

		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();

		// task takes an int, hence the cast of the long row id.
		assertNull(task((int) unknown));
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(TIME, alarm.triggerAtTime);
		assertEquals(id, shadowOf(alarm.operation).getRequestCode());
		fire(alarm);
		assertNotNull(shadowOf(notifications).getNotification(5).getLargeIcon());
	}

	@Test
	public void disposeClosesTheDatabaseAndTheNextSetAlarmOpensItAgain()
	{
		setAlarm(traits("Alarm_ShowToast", TIME, "[]"));
		call("dispose");
		// This setAlarm comes after dispose, so it has to reopen the database for the row to be
		// found.
		int id = setAlarm(traits("Alarm_ShowToast", TIME + 1, "[]"));
		assertNotNull(task(id));
	}

	@Test
	public void conversionsTurnJavaValuesIntoFREObjectsAndBack() throws Exception
	{
		assertEquals("text", Conversions.AS3toJavaString(Conversions.JavatoAS3String("text")));
		assertEquals(Integer.valueOf(42), Conversions.AS3toJavaInteger(Conversions.JavatoAS3Integer(42)));
		assertEquals(2.5, Conversions.AS3toJavaDouble(Conversions.JavatoAS3Double(2.5)), 0);
		assertTrue(Conversions.AS3toJavaBoolean(Conversions.JavatoAS3Boolean(true)));
		// a value of another type is not converted
		assertNull(Conversions.AS3toJavaInteger(Conversions.JavatoAS3String("42")));
		assertFalse(Conversions.AS3toJavaBoolean(Conversions.JavatoAS3String("true")));

		ArrayList<String> strings = new ArrayList<String>(Arrays.asList("a", "b"));
		assertEquals(strings, Conversions.AS3toJavaArray_type_String(Conversions.JavatoAS3Array_type_String(strings)));
		// The integer array is built element by element because only the String list has a
		// Java-to-FRE converter used here.
		FREArray numbers = FREArray.newArray(2);
		numbers.setObjectAt(0, Conversions.JavatoAS3Integer(4));
		numbers.setObjectAt(1, Conversions.JavatoAS3Integer(5));
		assertEquals(Arrays.asList(4, 5), Conversions.AS3toJavaArray_type_Integer(numbers));

		// A 2 by 1 bitmap with two distinct pixels shows that both colours and their order survive
		// the round trip.
		Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, Color.RED);
		bitmap.setPixel(1, 0, Color.BLUE);
		Bitmap back = Conversions.AS3toJavaBitmap(Conversions.javaToAs3Bitmap(bitmap));
		assertEquals(Color.RED, back.getPixel(0, 0));
		assertEquals(Color.BLUE, back.getPixel(1, 0));
	}
}
