/*
 * Serves as the single native function the AIR side calls: args[0] names a command, which is
 * matched against the commands enum and dispatched. Alarm commands share a Manager in _manager,
 * created on first use, which dispose closes and clears. Once the demo dialog has been shown,
 * setAlarm returns -1 until its OK button is pressed.
 */
package com.dravevel.alarmManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravevel.alarmManager.alarmTypes.Alarm_Notification;

import org.json.JSONException;

public class AirCommand implements FREFunction {

    public static String TAG = "ALARM_MANAGER";
    public static boolean DEBUGGING = false; // turn on if you want to have debugging

    /**
     * Constant names must match the command strings sent from AS3 exactly, since call resolves
     * them with valueOf.
     */
    private enum commands
    {
        isTestVersion,
        isSupported,
        dispose,
        setAlarm,
        cancelAlarm,
        cancelNotificatio,
    }

    private Manager _manager;
    private boolean isDialogCalled = false;
    private boolean isDialogClicked = false;

    private void showTestVersionDialog(FREContext context) {
        Activity activity = context.getActivity();

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle("TimerTask ANE DEMO");
        alert.setMessage("You are using a demo version of this extension! www.ane-vendor.example");
        // Not cancelable, so only the OK button can set isDialogClicked.
        alert.setCancelable(false);

        alert.setPositiveButton("OK", new OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                isDialogClicked = true;
            }
        });

        alert.create().show();
        isDialogCalled = true;
    }


    public FREObject call(FREContext context, FREObject[]args)
    {
        FREObject returnObj = null;
        String methodName= Conversions.AS3toJavaString(args[0]);
        // valueOf throws IllegalArgumentException for a name not in the enum, so an unknown
        // command fails here.
        commands eCom = commands.valueOf(methodName);

        switch (eCom)
        {
            case isTestVersion:
                showTestVersionDialog(context);
                break;

            case isSupported:
                returnObj = Conversions.JavatoAS3Boolean(true);
                break;

            case dispose:
                if (_manager != null)
                {
                    _manager.dispose();
                    // Cleared so a later setAlarm or cancelAlarm opens the database again through
                    // a new Manager.
                    _manager = null;
                }
                break;

            case setAlarm:
                // Same -1 as a JSON parse failure, so AS3 cannot tell the two apart.
                if (isDialogCalled == true && isDialogClicked == false) return Conversions.JavatoAS3Integer(-1);

                if (_manager == null) _manager = new Manager(context.getActivity());

                try
                {
                    // args[1] is a JSON string of alarm traits; the int from Manager.set goes back
                    // to AS3.
                    returnObj = Conversions.JavatoAS3Integer(_manager.set(Conversions.AS3toJavaString(args[1])));
                }
                catch (JSONException e)
                {
                    returnObj = Conversions.JavatoAS3Integer(-1);
                }

                break;

            case cancelAlarm:
                if (_manager == null) _manager = new Manager(context.getActivity());

                try
                {
                    // Parse failures are only logged; this command always returns null to AS3.
                    _manager.cancel(Conversions.AS3toJavaInteger(args[1]));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                break;

            case cancelNotificatio:
                // Needs no Manager; the id goes straight to the notification class.
                Alarm_Notification.cancelNotifi(Conversions.AS3toJavaInteger(args[1]), context.getActivity());
                break;
        }

        return returnObj;
    }
}
