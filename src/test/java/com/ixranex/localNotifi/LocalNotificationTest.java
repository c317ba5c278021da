/*
 * Robolectric tests of the local notification extension's "AirCommand" function. set stores a task
 * row and sets an exact RTC_WAKEUP alarm whose request code is that row id. When the alarm fires,
 * the row is deleted. If the activity is paused or the extension has been disposed, a notification
 * is posted; if the activity is in front, onLocalNotificationTouched is dispatched instead. Other
 * tests cover unset, dismiss, channels, re-setting on boot and reopening after dispose.
 */
package com.ixranex.localNotifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravevel.alarmManager.Conversions;
import com.ixranex.localNotifi.db.DB;
import com.ixranex.localNotifi.db.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
    private static final long TIME = 4102444800000L;

    /**
     * The controller is kept so a test can pause the activity and put the app in the background.
     */
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Kept as a field so a test can dispose the extension itself and leave the alarm with no
     * context.
     */
    private MyExtension extension = new MyExtension();
    private FREContext context;
    private FREFunction command;
    private final List<String> events = new ArrayList<String>();
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp()
    {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        context = extension.createContext(null);
        context.setActivity(activity);
        context.setStatusEventListener((code, level) -> events.add(code + " " + level));
        command = context.getFunctions().get("AirCommand");
    }

    @After
    public void tearDown()
    {
        call("dispose");
    }

    private FREObject call(String name, FREObject... more)
    {
        FREObject[] args = new FREObject[more.length + 1];
        args[0] = Conversions.JavatoAS3String(name);
        System.arraycopy(more, 0, args, 1, more.length);
        return command.call(context, args);
    }

    private int set(int notificationId, String sound)
    {
        // set(3, "default") sends notificationId 3, payload "p3", a fixed title and message, TIME,
        // and an empty channelId.
        String props = "{\"notificationId\":" + notificationId + ",\"payload\":\"p" + notificationId + "\",\"title\":\"Title\",\"msg\":\"Text\",\"time\":"
                + TIME + ",\"sound\":\"" + sound + "\",\"vibrate\":true,\"channelId\":\"\"}";
        // The answer is the row id, which also becomes the alarm's request code.
        return Conversions.AS3toJavaInteger(call("set", Conversions.JavatoAS3String(props)));
    }

    private List<Long> taskIds()
    {
        DB db = new DB(activity);
        db.open();
        List<Long> ids = new ArrayList<Long>();
        for (Task task : db.getAllTasks()) ids.add(task.getId());
        db.close();
        return ids;
    }

    private List<Integer> alarmIds()
    {
        List<Integer> ids = new ArrayList<Integer>();
        // Each alarm's request code is its row id, so these lists compare directly with taskIds.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) ids.add(shadowOf(alarm.operation).getRequestCode());
        return ids;
    }

    private void fire() throws Exception
    {
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setStoresTheTaskAndSetsAnExactAlarmAndASecondSetOfTheSameIdReplacesIt()
    {
        int first = set(3, "default");
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(TIME, alarm.triggerAtTime);
        // A window length of 0 marks an exact alarm.
        assertEquals(0, alarm.getWindowLengthMs());
        assertEquals(Arrays.asList(first), alarmIds());

        int second = set(3, "");
        // The new row gets a new id; the earlier row and its alarm are replaced, leaving only the
        // second.
        assertNotEquals(first, second);
        assertEquals(Arrays.asList((long) second), taskIds());
        assertEquals(Arrays.asList(second), alarmIds());
    }

    @Test
    public void aFiringAlarmWithTheAppInTheBackgroundPostsTheNotification() throws Exception
    {
        set(3, "default");
        controller.pause();
        fire();

        assertTrue(taskIds().isEmpty());
        assertTrue(events.isEmpty());
        Notification notification = shadowOf(notifications).getNotification(3);
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Uri data = shadowOf(notification.contentIntent).getSavedIntent().getData();
        assertEquals(activity.getPackageName(), data.getScheme());
        // The authority carries the notificationId and payload as JSON, followed by "|||false"; a
        // dispatch made while the app is in front ends in "|||true" instead.
        assertEquals("{\"notificationId\":3,\"payload\":\"p3\"}|||false", data.getAuthority());
    }

    @Test
    public void aFiringAlarmWithTheAppInFrontDispatchesInsteadOfNotifying() throws Exception
    {
        set(3, "default");
        fire();

        assertTrue(taskIds().isEmpty());
        assertEquals(Arrays.asList("onLocalNotificationTouched {\"notificationId\":3,\"payload\":\"p3\"}|||true"), events);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aFiringAlarmWithNoContextPostsTheNotification() throws Exception
    {
        set(3, "default");
        // With the extension disposed there is no context to dispatch to, so the notification is
        // posted.
        extension.dispose();
        fire();

        assertNotNull(shadowOf(notifications).getNotification(3));
        assertTrue(events.isEmpty());
    }

    @Test
    public void unsetAndUnsetAllCancelTheAlarmsAndRemoveTheirRows()
    {
        int first = set(1, "");
        int second = set(2, "");
        set(3, "");
        call("unset", Conversions.JavatoAS3Integer(first));
        assertFalse(taskIds().contains((long) first));
        assertFalse(alarmIds().contains(first));
        assertTrue(alarmIds().contains(second));

        call("unsetAll");
        assertTrue(taskIds().isEmpty());
        assertTrue(alarmIds().isEmpty());
    }

    @Test
    public void dismissRemovesThatNotificationAndDismissAllRemovesAll()
    {
        // These notifications are posted directly, so dismiss and dismissAll are tested on ids the
        // extension did not create.
        for (int id = 1; id <= 3; id++) notifications.notify(id, new Notification());
        call("dismiss", Conversions.JavatoAS3Integer(1));
        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals(2, shadowOf(notifications).size());

        call("dismissAll");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void createNotificationChannelCreatesTheChannel()
    {
        call("createNotificationChannel", Conversions.JavatoAS3String("news"), Conversions.JavatoAS3String("News"), Conversions.JavatoAS3String("Daily news"));
        NotificationChannel channel = notifications.getNotificationChannel("news");
        assertEquals("News", channel.getName().toString());
        assertEquals("Daily news", channel.getDescription());
    }

    @Test
    public void bootCompletedSetsEveryStoredTaskAgainUnderItsIdAndTheRowsStay()
    {
        int first = set(1, "");
        int second = set(2, "");
        // a reboot empties the system's alarm list
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);

        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The alarms return under their old ids in row order, and unlike a firing alarm,
        // re-setting keeps the rows.
        assertEquals(Arrays.asList(first, second), alarmIds());
        assertEquals(TIME, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(Arrays.asList((long) first, (long) second), taskIds());
    }

    @Test
    public void disposeClosesTheDatabaseAndTheNextCommandOpensItAgain()
    {
        int first = set(1, "");
        call("dispose");
        int second = set(2, "");
        // Both rows remain, so the set after dispose reopened the database and did not lose the
        // earlier row.
        assertEquals(Arrays.asList((long) first, (long) second), taskIds());
    }
}
