package com.ixranex.localNotifi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravevel.alarmManager.Conversions;

/**
 * The first argument names the command and must match an enum constant exactly. The Manager and
 * its database are created on first use and reused until dispose.
 */
public class AirCommand implements FREFunction
{
    /**
     * true while the app's activity is in front. A firing Alarm then dispatches to the app instead
     * of posting a notification.
     */
    public static boolean APP_ACTIVE = false;

    private enum commands
    {
        set,
        unset,
        unsetAll,
        dismiss,
        dismissAll,
        createNotificationChannel,
        dispose
    }

    private Manager _manager;
    private Activity _activity;

    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject returnObj = null;
        // A name that matches no constant throws IllegalArgumentException before anything is
        // created.
        commands command = commands.valueOf(Conversions.AS3toJavaString(args[0]));

        // Only the first call's activity is followed; the activities of later calls are ignored.
        if (_activity == null) followActivity(context.getActivity());
        // dispose never creates a Manager just to dispose of it; any other command after a dispose
        // makes a new one.
        if (_manager == null && command != commands.dispose) _manager = new Manager(_activity);

        switch (command)
        {
            case set:
                // The JSON properties; the task id is returned.
                returnObj = Conversions.JavatoAS3Integer(_manager.set(Conversions.AS3toJavaString(args[1])));
                break;

            case unset:
                // args[1] is the task id that set returned.
                _manager.unset(Conversions.AS3toJavaInteger(args[1]));
                break;

            case unsetAll:
                _manager.unsetAll();
                break;

            case dismiss:
                _manager.dismiss(Conversions.AS3toJavaInteger(args[1]));
                break;

            case dismissAll:
                _manager.dismissAll();
                break;

            case createNotificationChannel:
                _manager.createNotificationChannel(Conversions.AS3toJavaString(args[1]), Conversions.AS3toJavaString(args[2]), Conversions.AS3toJavaString(args[3]));
                break;

            case dispose:
                // A dispose with no Manager, including a second dispose, does nothing.
                if (_manager != null)
                {
                    _manager.dispose();
                    _manager = null;
                }
                break;
        }

        return returnObj;
    }

    /**
     * The app calls its commands from its activity, so that activity is in front when the first
     * command comes; from then on its pauses and resumes tell.
     */
    private void followActivity(final Activity activity)
    {
        _activity = activity;
        // Registering the callbacks does not replay a resume that already happened, so the flag is
        // set here.
        APP_ACTIVE = true;

        // These callbacks stay registered for the life of the application; nothing unregisters
        // them.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityResumed(Activity a)
            {
                // Other activities of the app are ignored; only the followed activity changes
                // APP_ACTIVE.
                if (a == activity) APP_ACTIVE = true;
            }

            @Override
            public void onActivityPaused(Activity a)
            {
                if (a == activity) APP_ACTIVE = false;
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState)
            {
            }

            @Override
            public void onActivityStarted(Activity a)
            {
            }

            @Override
            public void onActivityStopped(Activity a)
            {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState)
            {
            }

            @Override
            public void onActivityDestroyed(Activity a)
            {
            }
        });
    }
}
