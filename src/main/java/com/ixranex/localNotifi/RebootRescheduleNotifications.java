package com.ixranex.localNotifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixranex.localNotifi.db.DB;
import com.ixranex.localNotifi.db.Task;

import java.util.List;

import org.json.JSONException;

/**
 * On BOOT_COMPLETED it opens the task database and re-arms every stored task through
 * Alarm.setAlarm, passing the existing id and JSON, and then closes the database.
 */
public class RebootRescheduleNotifications extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            initDB(context);
        }
    }

    private void initDB(Context context){
        _db = new DB(context);
        _db.open();

        List<Task> listTasks = _db.getAllTasks();
        // A JSONException from one task is swallowed so the remaining tasks are still re-armed.
        for(int i = 0, y = listTasks.size(); i<y; i++){
            try {
                toAnalyzeTask(listTasks.get(i), context);
            }catch (JSONException e){
                // do nothing;
            }
        }

        _db.close();
    }

    private void toAnalyzeTask(Task t, Context c) throws JSONException{
        Alarm alarm = new Alarm();
        alarm.setDB(_db);
        // Reusing the stored id keeps the same row and request code, so no duplicate task is
        // created.
        alarm.setAlarm(c, t.getId(), t.getTask());
    }


    private DB _db;
}
