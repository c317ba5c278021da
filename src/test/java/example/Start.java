/*
 * Drives three extensions and the app's launcher screen end to end under Robolectric, acting as
 * the AIR host. open() initializes an extension, creates its context and gives it the shared
 * activity and a printing listener, and call() turns Java values into FREObjects and invokes the
 * context's "AirCommand" function. Alarms are made to fire by sending the PendingIntent that
 * AlarmManager holds and then running the main looper. Both billing scenarios use the
 * InAppBillingStandIn that googlePlay() binds, so billing() must run before billingTestScreen().
 * Results are printed, not asserted.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import air.com.alisacasino.bingo.R;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.android.vending.billing.InAppBillingStandIn;
import com.dravevel.alarmManager.Conversions;
import com.dravevel.inAppBilling.utils.MyPurchase;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import selsaVio.ExConsts;
import selsaVio.MainActivity;

/**
 * The start: plays the Adobe AIR runtime's part under Robolectric (the Android host). It opens an
 * activity for the app, creates each extension and its context, hands the context the activity,
 * calls commands through the context's function table and prints what they return and dispatch.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/**
	 * Built once in run() and handed to every context, so all scenarios share one activity and its
	 * system services.
	 */
	private Activity activity;
	/**
	 * Set by googlePlay(); billingTestScreen() reads it, so it is null until billing() has run.
	 */
	private InAppBillingStandIn play;

	@Test
	public void run() throws Exception
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		alarmManager();
		localNotifications();
		billing();
		billingTestScreen();
	}

	private void alarmManager() throws Exception
	{
		FREContext context = open(new com.dravevel.alarmManager.MyExtension(), "alarm manager");
		FREFunction command = context.getFunctions().get("AirCommand");
		// The alarm is due one minute ahead (now + 60000 ms). setID's 1 matches the id read back
		// below with getNotification(1) and cancelled with cancelNotificatio.
		String traits = "{\"type\":\"Alarm_Notification\",\"time\":" + (System.currentTimeMillis() + 60000) + ",\"values\":["
				+ "{\"name\":\"setID\",\"params\":[1]},{\"name\":\"setContentTitle\",\"params\":[\"Bingo\"]},"
				+ "{\"name\":\"setContentText\",\"params\":[\"Your free cards are ready\"]},{\"name\":\"touchAction\",\"params\":[[]]}]}";

		print("isSupported", Conversions.AS3toJavaBoolean(call(command, context, "isSupported")));
		call(command, context, "isTestVersion");
		// setAlarm is called once before the dialog is dismissed and once after the click, with
		// the same traits, so the two printed results can be compared.
		print("setAlarm while the demo dialog is up", Conversions.AS3toJavaInteger(call(command, context, "setAlarm", traits)));
		// the user clicks OK on the demo dialog
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click's queued main-thread work before setAlarm is called again.
		idle();
		print("setAlarm", Conversions.AS3toJavaInteger(call(command, context, "setAlarm", traits)));

		// the alarm fires as Android fires it
		shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		// Robolectric's getNextScheduledAlarm removes and returns the earliest alarm, or null if
		// none is scheduled, in which case the line above throws NullPointerException. idle() then
		// runs what send() queued, so the notification is posted before it is read.
		idle();
		// getNotification(1) gives null if no notification with id 1 was posted, and reading its
		// extras would then throw.
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		print("posted notification", notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		call(command, context, "cancelNotificatio", 1);
		call(command, context, "dispose");
	}

	private void localNotifications() throws Exception
	{
		FREContext context = open(new com.ixranex.localNotifi.MyExtension(), "local notifications");
		FREFunction command = context.getFunctions().get("AirCommand");
		// The channel is created before set, whose props name the same channelId "daily".
		call(command, context, "createNotificationChannel", "daily", "Daily bonus", "Your daily bonus");
		// notificationId 7, due one minute ahead; the alarm is fired by hand below rather than
		// waited for.
		String props = "{\"notificationId\":7,\"payload\":\"bonus\",\"title\":\"Bingo\",\"msg\":\"Your daily bonus is waiting\","
				+ "\"time\":" + (System.currentTimeMillis() + 60000) + ",\"sound\":\"default\",\"vibrate\":true,\"channelId\":\"daily\"}";
		print("set", Conversions.AS3toJavaInteger(call(command, context, "set", props)));

		// it fires while the app is in front, so it is dispatched to the app
		shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		// alarmManager() already took its alarm off Robolectric's list, so the alarm sent above is
		// the one set scheduled; idle() lets its dispatch reach the listener.
		idle();
		call(command, context, "unsetAll");
		call(command, context, "dispose");
	}

	private void billing() throws Exception
	{
		// Must run first, so a bind for the billing intent reaches play and com.android.vending is
		// installed and recorded as the app's installer when the commands run.
		googlePlay();
		FREContext context = open(new com.dravevel.inAppBilling.MyExtension(), "billing");
		FREFunction command = context.getFunctions().get("AirCommand");
		call(command, context, "isTestVersion");
		// getLatestAlertDialog gives the newest dialog shown so far in this test, which is the
		// alarm manager's if isTestVersion shows none here.
		print("demo dialog", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		print("fromWhereTheAppHasBeenInstalled", Conversions.AS3toJavaString(call(command, context, "fromWhereTheAppHasBeenInstalled")));
		call(command, context, "init", "YOUR_BASE64_ENCODED_PUBLIC_KEY", new String[] {"coins_100", "vip_month"}, false, 0);
		// Gives the extension's answers from other threads time to arrive and their main-looper
		// work time to run before the next command.
		settle();
		call(command, context, "getPurchases");
		settle();

		// the purchase screen opens, and the user leaves Google Play's buy screen without paying
		call(command, context, "doPayment", 0, "coins_100", "order-1");
		// Robolectric does not launch started activities by itself, so MyPurchase is built from
		// the intent doPayment started.
		MyPurchase purchase = Robolectric.buildActivity(MyPurchase.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		ActivityResult unpaid = play.answerUnpaid();
		// The request code comes from the purchase screen's last intent sender request, so the
		// result reaches that request; answerUnpaid gives RESULT_CANCELED with RESPONSE_CODE 1.
		shadowOf(purchase).callOnActivityResult(shadowOf(purchase).getLastIntentSenderRequest().requestCode, unpaid.getResultCode(), unpaid.getResultData());
		settle();
		call(command, context, "dispose");
	}

	/** The launcher activity, selsaVio.MainActivity, opened on the same device. */
	private void billingTestScreen() throws Exception
	{
		// Binds through the intent googlePlay() registered, so it talks to play with the catalogue
		// set up there.
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		screen.findViewById(R.id.buyButton).performClick();
		ActivityResult unpaid = play.answerUnpaid();
		shadowOf(screen).callOnActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode, unpaid.getResultCode(), unpaid.getResultData());
		// Prints each line logged under ExConsts.TAG, the tag MainActivityTest reads the screen's
		// results from.
		for (ShadowLog.LogItem line : ShadowLog.getLogsForTag(ExConsts.TAG)) print("billing test screen", line.msg);
	}

	/** The device's part: Google Play installed with its billing service, the app installed from it. */
	private void googlePlay() throws Exception
	{
		Application app = activity.getApplication();
		play = new InAppBillingStandIn(app);
		play.addProduct("coins_100", "inapp", "$0.99", "100 coins", "A pile of coins");
		play.addProduct("vip_month", "subs", "$4.99", "VIP", "A month of VIP rooms");
		// Besides the extension's SKUs, the two products MainActivityTest expects the screen to
		// buy and subscribe to.
		play.addProduct("android.test.purchased", "inapp", "$0.99", "Test item", "Google Play's test product");
		play.addProduct("test03", "subs", "$0.99", "Test subscription", "A test subscription");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Robolectric answers a bindService for an equal intent with this component and binder,
		// and asInterface turns the in-process binder directly into the service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), play);
		PackageInfo vending = new PackageInfo();
		vending.packageName = "com.android.vending";
		// Registers Google Play as installed; the next line records it as the app's installer.
		shadowOf(app.getPackageManager()).installPackage(vending);
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
	}

	/** The billing calls answer from threads of their own, on the main looper. */
	private void settle() throws Exception
	{
		// Thirty rounds of idle plus a 10 ms sleep, at least 300 ms. Unlike MainActivityTest's
		// await it has no condition and never stops early, so an answer arriving later is simply
		// missed.
		for (int i = 0; i < 30; i++)
		{
			idle();
			Thread.sleep(10);
		}
	}

	private FREContext open(FREExtension extension, final String name)
	{
		// initialize() comes before createContext; null passes no context type.
		extension.initialize();
		FREContext context = extension.createContext(null);
		// Activity and listener are set before any command runs, so a command can use
		// getActivity() and each event it dispatches is printed with the extension's name, code
		// and level.
		context.setActivity(activity);
		context.setStatusEventListener((code, level) -> System.out.println(name + " dispatched " + code + " " + level));
		return context;
	}

	private FREObject call(FREFunction command, FREContext context, Object... args)
	{
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++)
		{
			// Maps by runtime type: Integer, Boolean and String[] get their AS3 forms, and
			// anything else is cast to String, so a Long or Double would throw ClassCastException.
			// For example call(command, context, "setAlarm", traits) sends two AS3 strings, with
			// the command name first.
			if (args[i] instanceof Integer) objects[i] = Conversions.JavatoAS3Integer((Integer) args[i]);
			else if (args[i] instanceof Boolean) objects[i] = Conversions.JavatoAS3Boolean((Boolean) args[i]);
			else if (args[i] instanceof String[]) objects[i] = Conversions.JavatoAS3Array_type_String(new ArrayList<String>(Arrays.asList((String[]) args[i])));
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
		// Runs the main looper's due tasks on this thread; posted callbacks and delivered
		// broadcasts run only here.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
