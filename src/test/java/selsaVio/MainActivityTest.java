/*
 * Tests MainActivity's billing against an InAppBillingStandIn bound for Google Play's billing
 * intent. Outcomes are read from button states, from log lines under ExConsts.TAG and from the
 * service connections Robolectric records as unbound. Each test registers its binder through
 * open() before the activity is built. The screen's billing answers arrive on other threads, so
 * results are awaited by running the main looper and sleeping in turns, and await() fails the test
 * after about five seconds.
 */
package selsaVio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import air.com.alisacasino.bingo.R;
import com.android.vending.billing.InAppBillingStandIn;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private Application app;
	private InAppBillingStandIn billing;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception
	{
		// A fresh billing instance per test, so owned purchases never carry over between tests.
		app = RuntimeEnvironment.getApplication();
		billing = new InAppBillingStandIn(app);
		billing.addProduct("android.test.purchased", "inapp", "$0.99", "Test item", "Google Play's test product");
		billing.addProduct("test03", "subs", "$0.99", "Test subscription", "A test subscription");
	}

	/** The device: its billing service, or none. */
	private MainActivity open(IBinder service)
	{
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), service);
		// The binding must be registered before setup() creates the activity; open(null) registers
		// a null binder for the intent.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/** The helper's async calls answer from threads of their own, on the main looper. */
	private void await(BooleanSupplier done) throws Exception
	{
		// Up to 500 rounds of 10 ms, about 5 s; assertTrue then fails the test if the condition
		// never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private boolean logged(String message)
	{
		// Matches by prefix, so a message followed by further details still counts.
		return ShadowLog.getLogsForTag(ExConsts.TAG).stream().anyMatch(log -> log.msg.startsWith(message));
	}

	/** Clicked again while the screen's own inventory query still runs, as a user would. */
	private void clickAndAnswerUnpaid(MainActivity activity, View button, int requestCode, String error) throws Exception
	{
		// A click made while the inventory query still runs may start no flow, so clicking
		// repeats, up to 500 times, until the last intent sender request carries the expected code
		// (10001 for buy, 10002 for subscribe in these tests).
		for (int i = 0; i < 500 && (shadowOf(activity).getLastIntentSenderRequest() == null || shadowOf(activity).getLastIntentSenderRequest().requestCode != requestCode); i++)
		{
			button.performClick();
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(requestCode, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// answerUnpaid gives RESULT_CANCELED with RESPONSE_CODE 1, which the screen is expected to
		// log as the given error.
		ActivityResult unpaid = billing.answerUnpaid();
		shadowOf(activity).callOnActivityResult(requestCode, unpaid.getResultCode(), unpaid.getResultData());
		await(() -> logged(error));
	}

	@Test
	public void anOwnedTestItemIsConsumedOnOpeningThenClickEnablesBuying() throws Exception
	{
		// getBuyIntent sets the pending request that pay() turns into an owned purchase, so it
		// must come first; pay() without it would fail on a null pending array.
		billing.getBuyIntent(3, app.getPackageName(), "android.test.purchased", "inapp", "");
		billing.pay();
		MainActivity activity = open(billing);
		View click = activity.findViewById(R.id.clickButton);
		View buy = activity.findViewById(R.id.buyButton);

		await(click::isEnabled);
		assertTrue(logged("In-app Billing is set up OK"));
		assertTrue(logged("purchase.getSku() = android.test.purchased"));
		Bundle owned = billing.getPurchases(3, app.getPackageName(), "inapp", null);
		// Empty once the screen has consumed the item it found on opening.
		assertTrue(owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());

		click.performClick();
		assertTrue(buy.isEnabled());
		assertFalse(click.isEnabled());
	}

	@Test
	public void withoutTheBillingServiceSetupFailsAndTheScreenStillOpens()
	{
		MainActivity activity = open(null);
		assertTrue(logged("In-app Billing setup failed"));
		assertFalse(activity.findViewById(R.id.clickButton).isEnabled());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void buyAndSubscribeStartTheirPurchaseFlowsAndAnUnpaidAnswerComesBackAsAnError() throws Exception
	{
		MainActivity activity = open(billing);
		// Nothing is owned here, so the screen's query logs that the purchase is null and click
		// stays disabled.
		assertTrue(logged("purchase is null!"));
		assertFalse(activity.findViewById(R.id.clickButton).isEnabled());

		clickAndAnswerUnpaid(activity, activity.findViewById(R.id.buyButton), 10001, "mPurchaseFinishedListener Handle error");
		// The started activity is the buy screen from BUY_INTENT, whose sku extra names the
		// product requested.
		assertEquals("android.test.purchased", shadowOf(activity).getNextStartedActivity().getStringExtra("sku"));
		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.clickButton).getParent();
		// The third child of the buttons' parent is the subscribe button, as request code 10002
		// and the sku test03 check.
		clickAndAnswerUnpaid(activity, buttons.getChildAt(2), 10002, "mSubscribeFinishedListener Handle error");
		assertEquals("test03", shadowOf(activity).getNextStartedActivity().getStringExtra("sku"));
	}

	@Test
	public void onDestroyDisposesTheHelper()
	{
		open(null);
		controller.destroy();
		// Exactly one connection is unbound on destroy, even with a null binder.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void destroyedWhileItsInventoryQueryRunsTheScreenUnbindsTheServiceWhenTheQueryEnds() throws Exception
	{
		// the screen's async query waits at Google Play until the test lets it go
		ReentrantLock play = new ReentrantLock();
		// A ReentrantLock is held per thread: the test thread holds it, so getPurchases blocks
		// only when the query calls it from another thread.
		play.lock();
		open(new InAppBillingStandIn(app)
		{
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			{
				play.lock();
				play.unlock();
				return super.getPurchases(apiVersion, packageName, type, continuationToken);
			}
		});
		controller.destroy();
		// Nothing is unbound yet while the query is blocked, even though the screen is destroyed.
		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
		play.unlock();
		// Once the query ends, exactly one unbind follows.
		await(() -> shadowOf(app).getUnboundServiceConnections().size() == 1);
	}
}
