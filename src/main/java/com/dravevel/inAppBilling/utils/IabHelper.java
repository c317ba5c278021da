/*
 * Wraps the billing service's calls in results and listeners, around state the calls share.
 * mService is set when the connection comes up and cleared on disconnect or unbind.
 * mSubscriptionsSupported is set during setup and decides whether subscription queries run.
 * mAsyncInProgress, kept under the object's lock, stops operations from overlapping. A purchase
 * flow stores its request code, item type and listener so that handleActivityResult can match the
 * result and build a Purchase. Queries and consumes finish through endAsyncOnMainThread, which
 * clears the flag before calling back.
 */
package com.dravevel.inAppBilling.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service, version 3. startSetup binds the service and
 * checks what it supports. The async calls return at once, do their work on a thread of their
 * own and call their listener on the main thread; one async operation (a purchase flow included)
 * runs at a time, and it has ended by the time its listener is called.
 * No signature check is made: no caller asks for one.
 */
public class IabHelper
{
	/**
	 * The item type strings passed to the service; Purchase compares against ITEM_TYPE_INAPP to
	 * set its JSON "type".
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";

	private static final int API_VERSION = 3;
	// the service's response codes, and the helper's own below zero
	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int REMOTE_EXCEPTION = -1001;
	private static final int BAD_RESPONSE = -1002;
	private static final int SEND_INTENT_FAILED = -1004;
	private static final int USER_CANCELLED = -1005;
	private static final int MISSING_TOKEN = -1007;
	private static final int SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	private static final int INVALID_CONSUMPTION = -1010;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface QueryInventoryFinishedListener2
	{
		void onQueryInventoryFinished2(IabResult result, Inventory inventory, String sku);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Thrown by flagStartAsync when another operation holds the flag, and by dispose.
	 */
	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	private final Context mContext;
	/**
	 * Bound to the main looper, so runnables posted from a worker thread in endAsyncOnMainThread
	 * run on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private ServiceConnection mServiceConn;
	/**
	 * Used without a null check everywhere except checkBillingSupported, so setup must have
	 * connected before any other call.
	 */
	private IInAppBillingService mService;
	private boolean mSubscriptionsSupported = false;

	/**
	 * Set and cleared only under this object's lock; the one flag covers queries, consumes and
	 * purchase flows alike.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	/**
	 * Read only in endAsyncOnMainThread, so it takes effect when a query or consume ends, but not
	 * when a purchase flow ends.
	 */
	private boolean mDisposeAfterAsync = false;

	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";

	// the purchase flow that waits for its activity result
	private int mRequestCode;
	/**
	 * These are set only once a buy intent has been started. A non-null mPurchaseListener marks a
	 * flow that is waiting for its result.
	 */
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * base64PublicKey is the app's key from the Google Play console; nothing checks signatures with
	 * it.
	 */
	public IabHelper(Context context, String base64PublicKey)
	{
		// The application context is used for binding and package names, so the service connection
		// isn't tied to one activity.
		mContext = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable, String tag)
	{
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Binds the billing service; the listener learns whether in-app billing is supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// Android calls onServiceConnected on the main thread. After a later disconnect, mService
		// is nulled but the listener is not called again.
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				listener.onIabSetupFinished(checkBillingSupported());
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
		};

		// setPackage makes the intent explicit, so only the Play Store app's service can be bound.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// A false return means no connection will come, so the listener hears BILLING_UNAVAILABLE
		// before startSetup returns.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	private IabResult checkBillingSupported()
	{
		if (mService == null) return new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device.");

		try
		{
			// In-app support is required: a nonzero code ends setup with that code, and
			// subscriptions stay marked unsupported.
			int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
			if (response != OK) return new IabResult(response, "Error checking for billing v3 support.");

			// Subscription support is optional; a failure here only leaves the flag false, and
			// setup still succeeds.
			mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS) == OK;
			logDebug("In-app billing v3 supported, subscriptions supported: " + mSubscriptionsSupported);
			return new IabResult(OK, "Setup successful.");
		}
		catch (RemoteException e)
		{
			return new IabResult(REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
		}
	}

	public boolean subscriptionsSupported()
	{
		return mSubscriptionsSupported;
	}

	/**
	 * Unbinds the service. Not while an async operation runs.
	 */
	public void dispose() throws IabAsyncInProgressException
	{
		// The flag is read under the same lock flagStartAsync uses, so this check sees the latest
		// start or end.
		synchronized (this)
		{
			if (mAsyncInProgress) throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
		}

		unbind();
	}

	private void unbind()
	{
		// Clearing mPurchaseListener makes any later handleActivityResult return false.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * For when dispose throws: the helper is disposed of when the async query or consume under way
	 * ends, and its listener is not called.
	 */
	public void disposeWhenFinished()
	{
		mDisposeAfterAsync = true;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Asks the service for a buy intent and starts it for requestCode; its result comes back
	 * through handleActivityResult. A failure before that goes to the listener at once.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
	{
		// The flag is claimed before any check, so every failure path below must reach
		// flagEndAsync. The success path returns with the flag still set, and handleActivityResult
		// clears it.
		flagStartAsync("launchPurchaseFlow");
		IabResult failure;

		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported)
		{
			failure = new IabResult(SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
		}
		else
		{
			try
			{
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
				int response = getResponseCode(buyIntentBundle);
				if (response == OK)
				{
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// These are stored before the intent starts. If starting throws, the catch
					// below clears the listener again so that no result can match it.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					mPurchasingItemType = itemType;
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				failure = new IabResult(response, "Unable to buy item " + sku + ".");
			}
			catch (IntentSender.SendIntentException e)
			{
				mPurchaseListener = null;
				failure = new IabResult(SEND_INTENT_FAILED, "Failed to send intent.");
			}
			catch (RemoteException e)
			{
				failure = new IabResult(REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
			}
		}

		// Reached on every failure. The flag is cleared before the listener runs, so the listener
		// may start another operation.
		flagEndAsync();
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Call it from the activity's onActivityResult. false when the request code isn't that of the
	 * purchase flow under way.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Both checks must pass to claim the result. A null listener means no flow is waiting, for
		// example after a failure or a dispose.
		if (listener == null || requestCode != mRequestCode) return false;

		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		int response = data == null ? BAD_RESPONSE : getResponseCode(data.getExtras());

		// The branches in order: no data; RESULT_OK with an OK code gives a Purchase; any non-OK
		// code is reported whatever resultCode says; an OK code without RESULT_OK counts as a
		// cancel. For example, RESULT_CANCELED with no RESPONSE_CODE extra gives code 0, so the
		// result is USER_CANCELLED.
		if (data == null)
		{
			result = new IabResult(BAD_RESPONSE, "Null data in IAB activity result.");
		}
		else if (resultCode == Activity.RESULT_OK && response == OK)
		{
			try
			{
				// The item type comes from mPurchasingItemType, which was stored when the flow
				// started.
				purchase = new Purchase(mPurchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new IabResult(OK, "Success");
			}
			catch (JSONException e)
			{
				result = new IabResult(BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		else if (response != OK)
		{
			result = new IabResult(response, "Problem purchasing item.");
		}
		else
		{
			result = new IabResult(USER_CANCELLED, "User canceled.");
		}

		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * The owned purchases of both kinds, and with querySkuDetails the details of the owned items
	 * and of moreSkus. Makes service calls: not on the main thread.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
	{
		// Purchases are queried before details, because querySkuDetails asks about the SKUs
		// already in the inventory.
		Inventory inventory = new Inventory();

		try
		{
			queryPurchases(inventory, ITEM_TYPE_INAPP);
			if (querySkuDetails) querySkuDetails(inventory, ITEM_TYPE_INAPP, moreSkus);

			if (mSubscriptionsSupported)
			{
				queryPurchases(inventory, ITEM_TYPE_SUBS);
				if (querySkuDetails) querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSkus);
			}
		}
		catch (RemoteException e)
		{
			// Remote and JSON failures both become an IabException. One thrown by the helpers
			// passes through with the service's own code.
			throw new IabException(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		}
		catch (JSONException e)
		{
			throw new IabException(BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}

		return inventory;
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener2 listener, final String sku) throws IabAsyncInProgressException
	{
		// The single SKU becomes the moreSkus list, and the wrapper hands it back to the second
		// listener along with the result.
		queryInventoryAsync(querySkuDetails, Arrays.asList(sku), new QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory)
			{
				listener.onQueryInventoryFinished2(result, inventory, sku);
			}
		});
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		// Throws on the caller's thread when another operation is running, before any thread is
		// created.
		flagStartAsync("refresh inventory");

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Starts as success and is replaced by the exception's result; on failure the
				// inventory stays null.
				IabResult result = new IabResult(OK, "Inventory refresh successful.");
				Inventory inventory = null;
				try
				{
					inventory = queryInventory(querySkuDetails, moreSkus);
				}
				catch (IabException e)
				{
					result = e.getResult();
				}

				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				// Posted so that the flag is cleared and the listener runs on the main thread
				// rather than on this worker.
				endAsyncOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
	{
		flagStartAsync("consume");

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final IabResult result = consume(purchase);
				endAsyncOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	private IabResult consume(Purchase purchase)
	{
		// Only in-app items can be consumed; subscriptions are refused without calling the
		// service.
		if (!purchase.getItemType().equals(ITEM_TYPE_INAPP)) return new IabResult(INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
		// An empty token, which is what Purchase stores when the JSON has none, is refused without
		// calling the service.
		if (purchase.getToken().isEmpty()) return new IabResult(MISSING_TOKEN, "The purchase of " + purchase.getSku() + " has no token.");

		try
		{
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			if (response == OK) return new IabResult(OK, "Successful consume of sku " + purchase.getSku());
			return new IabResult(response, "Error consuming sku " + purchase.getSku());
		}
		catch (RemoteException e)
		{
			return new IabResult(REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
		}
	}

	private void queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException, IabException
	{
		String continuationToken = null;

		do
		{
			// Pages through owned items. Each response may carry a continuation token, which is
			// passed into the next call until it comes back null or empty.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
			int response = getResponseCode(owned);
			if (response != OK) throw new IabException(response, "Error refreshing inventory (querying owned items).");

			ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are paired by index. A later purchase with the same SKU
			// replaces the earlier one in the inventory.
			for (int i = 0; i < purchaseData.size(); i++)
			{
				inventory.addPurchase(new Purchase(itemType, purchaseData.get(i), signatures.get(i)));
			}

			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (continuationToken != null && !continuationToken.isEmpty());
	}

	private void querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus) throws RemoteException, JSONException, IabException
	{
		// Owned SKUs come first, then any moreSkus not already present, so each SKU is asked about
		// once.
		ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus(itemType));
		if (moreSkus != null)
		{
			for (String sku : moreSkus)
			{
				if (!skus.contains(sku)) skus.add(sku);
			}
		}

		// the service takes up to 20 SKUs a call
		for (int from = 0; from < skus.size(); from += 20)
		{
			Bundle query = new Bundle();
			// The sublist is copied because putStringArrayList takes an ArrayList. For example, 45
			// SKUs go out as three calls covering 0–19, 20–39 and 40–44.
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(from, Math.min(from + 20, skus.size()))));

			Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
			int response = getResponseCode(details);
			// A failing batch aborts the whole query. Details already added are lost along with
			// the inventory, since queryInventory throws instead of returning it.
			if (response != OK) throw new IabException(response, "Error refreshing inventory (querying prices of items).");

			for (String json : details.getStringArrayList("DETAILS_LIST"))
			{
				inventory.addSkuDetails(new SkuDetails(json));
			}
		}
	}

	/**
	 * The service sends RESPONSE_CODE as an Integer or a Long; none means OK.
	 */
	private int getResponseCode(Bundle bundle)
	{
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		// A value that isn't a Number would throw ClassCastException at this cast.
		return code == null ? OK : ((Number) code).intValue();
	}

	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException
	{
		// Because the method is synchronized, the check and the set happen as one step, so two
		// threads can't both start an operation.
		if (mAsyncInProgress) throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");

		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	private synchronized void flagEndAsync()
	{
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	/** On the main thread: the operation ends, then its listener is called, or the helper disposed. */
	private void endAsyncOnMainThread(final Runnable callListener)
	{
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The flag is cleared before the listener runs, so a listener that starts another
				// operation doesn't throw.
				flagEndAsync();
				if (!mDisposeAfterAsync) callListener.run();
				else unbind();
			}
		});
	}

	private void logDebug(String message)
	{
		if (mDebugLog) Log.d(mDebugTag, message);
	}
}
