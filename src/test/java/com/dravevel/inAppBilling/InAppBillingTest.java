/*
 * Robolectric tests of the billing extension's "AirCommand" function. setUp prepares the device: a
 * billing service with the products "gold" (inapp) and "vip" (subs), bound for the BIND intent,
 * and the store package installed and recorded as this app's installer. It then creates the
 * context, whose status events are collected as "code level", and calls isTestVersion.
 * Asynchronous commands answer on the main looper, so tests poll with await and awaitEvent.
 * Purchases run through the MyPurchase activity, and answer() feeds its onActivityResult.
 */
package com.dravevel.inAppBilling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.android.vending.billing.InAppBillingStandIn;
import com.dravevel.alarmManager.Conversions;
import com.dravevel.inAppBilling.utils.MyPurchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest
{
	/**
	 * bindBilling maps this exact intent, including its package, to the service, so the
	 * extension's bindService connects to it.
	 */
	private static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

	private Application app;
	private Activity activity;
	private InAppBillingStandIn billing;
	private FREContext context;
	private FREFunction command;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the device: Google Play installed, its billing service there, the app installed from it
		billing = new InAppBillingStandIn(app);
		billing.addProduct("gold", "inapp", "$1.00", "Gold", "100 gold");
		billing.addProduct("vip", "subs", "$5.00", "VIP", "A month of VIP");
		bindBilling(billing);
		installPlay();
		// The installer set here is what fromWhereTheAppHasBeenInstalled is expected to return.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");

		context = new MyExtension().createContext(null);
		context.setActivity(activity);
		context.setStatusEventListener((code, level) -> events.add(code + " " + level));
		command = context.getFunctions().get("AirCommand");
		call("isTestVersion");
	}

	@After
	public void tearDown()
	{
		call("dispose");
	}

	private void bindBilling(InAppBillingStandIn service)
	{
		// Passing null gives a binding with no service, which makes init fail with "Billing
		// service unavailable on device.".
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BIND, new ComponentName("com.android.vending", "InAppBillingService"), service);
	}

	private void installPlay()
	{
		PackageInfo play = new PackageInfo();
		play.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(play);
	}

	private FREObject call(String name, Object... more)
	{
		FREObject[] args = new FREObject[more.length + 1];
		args[0] = Conversions.JavatoAS3String(name);
		for (int i = 0; i < more.length; i++)
		{
			// Each argument is converted by its runtime type: Integer, Boolean and String[] are
			// handled, and anything else is cast to String. init, for example, sends a String, a
			// String[], a Boolean and an Integer.
			if (more[i] instanceof Integer) args[i + 1] = Conversions.JavatoAS3Integer((Integer) more[i]);
			else if (more[i] instanceof Boolean) args[i + 1] = Conversions.JavatoAS3Boolean((Boolean) more[i]);
			else if (more[i] instanceof String[]) args[i + 1] = Conversions.JavatoAS3Array_type_String(new ArrayList<String>(Arrays.asList((String[]) more[i])));
			else args[i + 1] = Conversions.JavatoAS3String((String) more[i]);
		}
		return command.call(context, args);
	}

	/** The async calls work on threads of their own and answer on the main looper. */
	private void await(BooleanSupplier done) throws Exception
	{
		// The loop polls at most 500 times with 10 ms sleeps, about five seconds in all. It ends
		// quietly on timeout, so the caller's own assert reports the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private String awaitEvent(int count) throws Exception
	{
		await(() -> events.size() >= count);
		// Exactly count events must have arrived, so a surplus event fails the test; the newest
		// event is returned.
		assertEquals(count, events.size());
		return events.get(count - 1);
	}

	private void init(String... productIds) throws Exception
	{
		call("init", "key", productIds, false, 0);
	}

	private void own(String sku, String type) throws Exception
	{
		// The purchase is recorded directly in the service without the extension, so it is already
		// owned before any query.
		billing.getBuyIntent(3, app.getPackageName(), sku, type, "");
		billing.pay();
	}

	/** doPayment, and the MyPurchase activity that it starts. */
	private MyPurchase doPayment(int billingType, String sku)
	{
		call("doPayment", billingType, sku, "payload");
		// Building MyPurchase from the intent that doPayment started runs its lifecycle, which
		// launches the purchase request.
		return Robolectric.buildActivity(MyPurchase.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	private void answer(MyPurchase purchase, ActivityResult result)
	{
		// The request code is read back from the activity's last intent sender request, so the
		// result reaches the matching handler.
		int requestCode = shadowOf(purchase).getLastIntentSenderRequest().requestCode;
		shadowOf(purchase).callOnActivityResult(requestCode, result.getResultCode(), result.getResultData());
	}

	@Test
	public void isTestVersionShowsTheDemoDialog()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("The library 'com.myflashlab.air.extensions.billing' is not registered!", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void initDispatchesTheDetailsOfTheCatalogueProductsAmongTheIds() throws Exception
	{
		init("gold", "unknown", "vip");
		String event = awaitEvent(1);
		assertTrue(event.startsWith("onInitSuccess "));
		JSONArray details = new JSONArray(event.substring("onInitSuccess ".length()));
		// "unknown" is dropped, leaving two details in request order: gold first, then vip.
		assertEquals(2, details.length());
		assertEquals("Gold", details.getJSONObject(0).getString("title"));
		assertEquals("$5.00", details.getJSONObject(1).getString("price"));
	}

	@Test
	public void initFailsWithoutTheServiceWithoutGooglePlayOrWithoutAMatchingProduct() throws Exception
	{
		// Each failing init adds one event, so the three checks expect the 1st, 2nd and 3rd event
		// in turn.
		bindBilling(null);
		init("gold");
		assertEquals("onInitFail Billing service unavailable on device.", awaitEvent(1));

		bindBilling(billing);
		shadowOf(app.getPackageManager()).removePackage("com.android.vending");
		init("gold");
		assertEquals("onInitFail Google Play App is not found!", awaitEvent(2));

		installPlay();
		init("unknown");
		assertEquals("onInitFail No product match found on server!", awaitEvent(3));
	}

	@Test
	public void getPurchasesDispatchesTheOwnedPurchasesWithTheirBillingTypeAndSignature() throws Exception
	{
		init("gold");
		awaitEvent(1);
		call("getPurchases");
		// one async operation at a time: a second query while the first runs is refused
		call("getPurchases");
		assertEquals("onPurchaseQuerySuccess []", awaitEvent(2));
		// The short wait and idle give a late answer to the refused query time to appear; only two
		// events shows it never came.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, events.size());

		own("gold", "inapp");
		own("vip", "subs");
		call("getPurchases");
		JSONArray purchases = new JSONArray(awaitEvent(3).substring("onPurchaseQuerySuccess ".length()));
		assertEquals(2, purchases.length());
		assertEquals("gold", purchases.getJSONObject(0).getString("productId"));
		// An owned inapp item is reported as billingType 0, and the owned subs item as 2.
		assertEquals(0, purchases.getJSONObject(0).getInt("billingType"));
		assertFalse(purchases.getJSONObject(0).getString("signature").isEmpty());
		assertEquals("vip", purchases.getJSONObject(1).getString("productId"));
		assertEquals(2, purchases.getJSONObject(1).getInt("billingType"));
	}

	@Test
	public void doPaymentStartsMyPurchaseWithTheRequest()
	{
		call("doPayment", 1, "gold", "payload");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyPurchase.class.getName(), intent.getComponent().getClassName());
		// billingType 1 sends TYPE true with request code 10001, and billingType 2 sends TYPE
		// false with 10002.
		assertTrue(intent.getBooleanExtra("TYPE", false));
		assertEquals(10001, intent.getIntExtra("REQUEST_CODE", 0));
		assertEquals("gold", intent.getStringExtra("SKU"));
		assertEquals("payload", intent.getStringExtra("PAYLOAD"));

		call("doPayment", 2, "vip", "payload");
		intent = shadowOf(activity).getNextStartedActivity();
		assertFalse(intent.getBooleanExtra("TYPE", true));
		assertEquals(10002, intent.getIntExtra("REQUEST_CODE", 0));
	}

	@Test
	public void anUnpaidPurchaseOrAnOwnedItemEndsInOnPurchaseFailed() throws Exception
	{
		init("gold");
		awaitEvent(1);
		MyPurchase purchase = doPayment(0, "gold");
		answer(purchase, billing.answerUnpaid());
		assertTrue(awaitEvent(2).startsWith("onPurchaseFailed "));
		// After the result has been handled, MyPurchase finishes itself.
		assertTrue(purchase.isFinishing());

		own("gold", "inapp");
		doPayment(0, "gold");
		// This failure comes without any answer(), before the purchase request completes.
		assertEquals("onPurchaseFailed This item is already purchased, you should let user use this item.", awaitEvent(3));
	}

	@Test
	public void aPaidPurchaseEndsInOnPurchaseSuccessAndBillingType1IsConsumedFirst() throws Exception
	{
		init("gold", "vip");
		awaitEvent(1);
		MyPurchase purchase = doPayment(2, "vip");
		answer(purchase, billing.pay());
		JSONObject vip = new JSONObject(awaitEvent(2).substring("onPurchaseSuccess ".length()));
		assertEquals("vip", vip.getString("productId"));
		assertEquals("payload", vip.getString("developerPayload"));
		assertEquals(2, vip.getInt("billingType"));
		assertFalse(vip.getString("signature").isEmpty());

		purchase = doPayment(1, "gold");
		answer(purchase, billing.pay());
		JSONObject gold = new JSONObject(awaitEvent(3).substring("onPurchaseSuccess ".length()));
		assertEquals(1, gold.getInt("billingType"));
		call("getPurchases");
		// A purchase made with billingType 1 has been consumed, so it no longer appears among the
		// purchases.
		assertFalse(awaitEvent(4).contains("gold"));
	}

	@Test
	public void consumeConsumesAnOwnedItemOnly() throws Exception
	{
		own("gold", "inapp");
		init("gold");
		awaitEvent(1);
		call("consume", "gold");
		// The level is empty, so the event ends with the separating space.
		assertEquals("onConsumeSuccess ", awaitEvent(2));
		call("consume", "gold");
		// The second consume finds nothing left to consume.
		assertEquals("onRareErrorOccured purchaseNotFound", awaitEvent(3));
	}

	@Test
	public void fromWhereTheAppHasBeenInstalledAnswersTheInstaller()
	{
		assertEquals("com.android.vending", Conversions.AS3toJavaString(call("fromWhereTheAppHasBeenInstalled")));
	}

	@Test
	public void disposeUnbindsTheServiceAndALaterGetPurchasesIsCaught() throws Exception
	{
		init("gold");
		awaitEvent(1);
		call("dispose");
		// dispose unbinds the service connection exactly once.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		call("getPurchases");
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		// getPurchases after dispose adds no event, and the failure does not reach the test.
		assertEquals(1, events.size());
	}

	@Test
	public void disposeWhileAQueryRunsUnbindsTheServiceWhenTheQueryEnds() throws Exception
	{
		init("gold");
		awaitEvent(1);
		call("getPurchases");
		call("dispose");
		// While the query is still running, dispose does not unbind; the unbind happens only once
		// the query ends, and the query adds no event.
		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
		await(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(1, events.size());
	}
}
