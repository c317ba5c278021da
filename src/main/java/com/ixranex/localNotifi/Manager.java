/*
 * Offers the scheduling and dismissal calls for local notifications. The constructor opens one
 * database, which is lent through setDB to a new Alarm on every set or unset, and dispose closes
 * it. dismiss and createNotificationChannel work on NotificationManager directly.
 */
package com.ixranex.localNotifi;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.ixranex.localNotifi.db.DB;
import com.ixranex.localNotifi.db.Task;

import java.util.List;

public class Manager
{
    private Activity _activity;
    private DB _db;

    /**
     * Opens the DB here; dispose must be called later to close it.
     */
    public Manager(Activity activity)
    {
        _activity = activity;

        _db = new DB(_activity);
        _db.open();

        // Traces every stored task with its id, JSON and time.
        List<Task> listTasks = _db.getAllTasks();

        for (int i = 0, y = listTasks.size(); i < y; i++)
            toTrace(" id = " + listTasks.get(i).getId() + " task = " + listTasks.get(i).getTask() + " time = " + listTasks.get(i).getTime());
    }

    public void dispose()
    {
        if (_db != null)
            _db.close();
    }

    /**
     * Passing -1L makes setAlarm create a new row; the returned task id is the handle that unset
     * expects.
     */
    public int set(String props)
    {
        Alarm obj = new Alarm();
        obj.setDB(_db);
        return obj.setAlarm(_activity, -1L, props);
    }

    /**
     * id is the task id that set returned, not the notificationId.
     */
    public void unset(int id)
    {
        Alarm obj = new Alarm();
        obj.setDB(_db);
        obj.cancelAlarm(_activity, id);
    }

    public void unsetAll()
    {
        // The list is read once before the loop, since each unset deletes a row.
        List<Task> listTasks = _db.getAllTasks();
        for (int i = 0, y = listTasks.size(); i < y; i++)
        {
            unset((int) listTasks.get(i).getId());
        }
    }

    /**
     * id here is the notificationId that Alarm passed to notify.
     */
    public void dismiss(int id)
    {
        NotificationManager notificationManager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    public void dismissAll()
    {
        NotificationManager notificationManager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public void createNotificationChannel(String channelId, String channelName, String channelDesc)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDesc);

            NotificationManager notificationManager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        else
        {
            toTrace("Android SDK is lower than 26. You don't need to call createNotificationChannel at all.");
        }
    }

    private void toTrace(String trace)
    {
        com.myflashlab.dependency.overrideAir.MyExtension.toTrace(MyExtension.ANE_NAME, getClass().getSimpleName(), trace);
    }
}
