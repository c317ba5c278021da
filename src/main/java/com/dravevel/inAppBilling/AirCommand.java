/*
 * Runs string commands sent from AIR through call against an in-app billing helper, and turns each
 * asynchronous helper result into a status event on MyExtension.AS3_CONTEXT. init builds the
 * helper; once setup succeeds and a store app is found, it queries details for the given product
 * IDs. doPayment starts the MyPurchase activity with the SKU, payload and billing type as intent
 * extras. The static getPurchaseInfo queries one SKU and reads _currBillingType to decide whether
 * to consume the item before reporting it. The helper sits in a static field shared by every
 * instance, so getPurchases, consume and getPurchaseInfo depend on a finished init.
 */
package com.dravevel.inAppBilling;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravevel.alarmManager.Conversions;
import com.dravevel.inAppBilling.utils.IabHelper;
import com.dravevel.inAppBilling.utils.IabHelper.IabAsyncInProgressException;
import com.dravevel.inAppBilling.utils.IabHelper.OnConsumeFinishedListener;
import com.dravevel.inAppBilling.utils.IabHelper.OnIabSetupFinishedListener;
import com.dravevel.inAppBilling.utils.IabHelper.QueryInventoryFinishedListener;
import com.dravevel.inAppBilling.utils.IabHelper.QueryInventoryFinishedListener2;
import com.dravevel.inAppBilling.utils.IabResult;
import com.dravevel.inAppBilling.utils.Inventory;
import com.dravevel.inAppBilling.utils.MyPurchase;
import com.dravevel.inAppBilling.utils.Purchase;
import com.dravevel.inAppBilling.utils.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import selsaVio.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCommand implements FREFunction
{
	/**
	 * Set on every call so the static getPurchaseInfo can reach this instance's listeners; before
	 * the first call it is null, and the resulting NullPointerException is caught and traced
	 * there.
	 */
	private static AirCommand _thisReference;
	
	private boolean isDialogCalled = false;
	private boolean isDialogClicked = false;

	private Activity _flashActivity;
	private ArrayList<String> _productIDs;

	public static Activity PURCHASE_ACTIVITY;

	/**
	 * Built once and reused for every payment, which is why doPayment clears its extras before
	 * filling them.
	 */
	private Intent _purchaseIntent;
	private String _currProductID;
	/**
	 * Billing type of the last doPayment; the value 1 alone makes the purchase query consume the
	 * item before reporting it.
	 */
	private int _currBillingType;
	/**
	 * JSON of a purchase whose consume is still pending; whether it is null decides if consume
	 * outcomes are reported as consume events or as purchase events.
	 */
	private JSONObject _currProductInfo;

	/**
	 * Command strings must match these constant names exactly, since valueOf throws
	 * IllegalArgumentException for any other string and call does not catch it.
	 */
	private enum commands
	{
		isTestVersion,
		
		init, 
		dispose, 
		getPurchases, 
		doPayment, 
		consume,
		fromWhereTheAppHasBeenInstalled
	}

	@Override
	@SuppressWarnings("incomplete-switch")
	public FREObject call(FREContext context, FREObject[] args)
	{
		_thisReference = this;
		FREObject result = null;
		// args[0] always carries the command name; the remaining arguments depend on the command.
		String command = Conversions.AS3toJavaString(args[0]);
		// Refreshed on every call, so later callbacks use the activity of the most recent command.
		_flashActivity = context.getActivity();
		if (_purchaseIntent == null) {_purchaseIntent = new Intent(_flashActivity.getApplicationContext(), MyPurchase.class);}
		
		toTrace("command: " + command);

		switch(commands.valueOf(command))
		{
			case isTestVersion:
			{
				showTestVersionDialog();
			}
			break;
			
			case init:
			{
				// For init, args[1] is the helper key, args[2] the product ID array, and args[3]
				// and args[4] the flags and the target market value.
				ExConsts.IGNORE_SECURITY = Conversions.AS3toJavaBoolean(args[3]);
				ExConsts.DEBUGGING = Conversions.AS3toJavaBoolean(args[3]);
				ExConsts.THE_TARGET_MARKET = Conversions.AS3toJavaInteger(args[4]);

				_productIDs = Conversions.AS3toJavaArray_type_String(args[2]);

				// If a helper already exists, toInit returns at once, so a repeated init only
				// updates the flags and product IDs.
				toInit(_flashActivity, Conversions.AS3toJavaString(args[1]));

				toTrace("command init: IGNORE_SECURITY = " + ExConsts.IGNORE_SECURITY + " THE_TARGET_MARKET = " + ExConsts.THE_TARGET_MARKET + " _productIDs = " + _productIDs);
			}
			break;

			case dispose:
			{
				toDispose();
			}
			break;

			case getPurchases:
			{
				try 
				{
					// Before a successful init, or after dispose, _billing is null; that exception
					// and a busy-helper exception are only traced and no event reaches AIR.
					_billing.queryInventoryAsync(true, toGetPurchases);
				} 
				catch (IabAsyncInProgressException | NullPointerException e) 
				{
					toTrace(e.getMessage());
				}
			}
			break;

			case doPayment:
			{
				_purchaseIntent.replaceExtras( (Bundle) null );// just for sure we reset the extras
				int billingType = Conversions.AS3toJavaInteger(args[1]);

			    // Any other billingType leaves TYPE and REQUEST_CODE unset, because the extras
			    // were just cleared.
			    switch(billingType)
			    {
					case 0:
					case 1:
					{
						_purchaseIntent.putExtra("TYPE", true);
						_purchaseIntent.putExtra("REQUEST_CODE", 10001);
					}
					break;

					case 2:
					{
						_purchaseIntent.putExtra("TYPE", false);
						_purchaseIntent.putExtra("REQUEST_CODE", 10002);
					}
					break;
			    }
			    
				_purchaseIntent.putExtra("SKU", Conversions.AS3toJavaString(args[2]));
				_purchaseIntent.putExtra("PAYLOAD", Conversions.AS3toJavaString(args[3]));

				_currProductID = Conversions.AS3toJavaString(args[2]);
				_currBillingType = billingType;// remembered for when the purchase result comes back

			  	// The true returned below only means the activity was started, not that the
			  	// purchase completed.
			  	_flashActivity.startActivity(_purchaseIntent);

				result = Conversions.JavatoAS3Boolean(true);
			}
			break;

			case consume:
			{
				try 
				{
					// args[1] is the SKU; it is passed through the query so the listener can look
					// it up in the returned inventory.
					_billing.queryInventoryAsync(true, toGetPurchasesThenConsumeOne, Conversions.AS3toJavaString(args[1]));
				}
				catch(IabAsyncInProgressException | NullPointerException e)
				{
					toTrace(e.getMessage());
				}
			}
			break;
			
			case fromWhereTheAppHasBeenInstalled:
			{
				// The installer name comes straight from PackageManager and can be null.
				result = Conversions.JavatoAS3String(fromWhereTheAppHasBeenInstalled());
			}
			break;
		}

		return result;
	}

	/**
	 * Static, so it outlives any single AirCommand; it is assigned only after setup succeeds and
	 * the store app is found, and is reset to null by toDispose.
	 */
	private static IabHelper _billing;
	public static IabHelper billing() {return _billing;}
	
	// queries the purchase details of the given sku
	public static void getPurchaseInfo(String sku)
	{
		try 
		{
			_billing.queryInventoryAsync(true, _thisReference.toGetPurchasesInfo, sku);
		}
		catch(IabAsyncInProgressException | NullPointerException ex)
		{
			toTrace(ex.getMessage());
		}
	}
	
	/**
	 * Failures and a missing purchase reach AIR as onRareErrorOccured; otherwise the purchase JSON
	 * gains billingType and, when present, signature.
	 */
	QueryInventoryFinishedListener2 toGetPurchasesInfo = new QueryInventoryFinishedListener2()
	{
		public void onQueryInventoryFinished2(IabResult result, Inventory inventory, String sku)
		{
			// Is it a failure?
			toTrace("-------- toGetPurchasesInfo --------");
			toTrace("$result.isFailure() = " + result.isFailure());
			if (result.isFailure())
			{
				toTrace("$result.getMessage() = " + result.getMessage() );
				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onRareErrorOccured", result.getMessage() );
			}

			else
			{
				Purchase purchase = inventory.getPurchase(sku);

				if (purchase != null)
				{
					try 
					{
						// Kept in a field rather than a local so that onConsumeFinished or
						// toGetPurchasesThenConsumeOne can still report it after the consume
						// finishes.
						_currProductInfo = new JSONObject(purchase.getOriginalJson());
						_currProductInfo.put("billingType", _currBillingType);
						if(purchase.getSignature()!=null)
						{
							_currProductInfo.put("signature", purchase.getSignature());
						}
						toTrace("purchase != null, getSignature() = " + purchase.getSignature() + "_currBillingType = " + _currBillingType);

						// a consumable item is consumed first, the purchase is reported to AIR once that is done
						if ( _currBillingType ==  1)
						{
							toTrace("toGetPurchasesThenConsumeOne $sku = " + sku);
							// only this one item is queried
							try
							{
								// The SKU travels through the query so
								// toGetPurchasesThenConsumeOne finds this same purchase and
								// consumes it.
								_billing.queryInventoryAsync(true, toGetPurchasesThenConsumeOne, sku);
							}
							catch(IabAsyncInProgressException | NullPointerException e)
							{
								toTrace(e.getMessage());
							}
						}
						else
						{
							toTrace("_currProductInfo = " + _currProductInfo.toString());
							MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseSuccess", _currProductInfo.toString() );
							// Cleared after dispatch so that later consume results are not
							// reported as this purchase.
							_currProductInfo = null;
							_currProductID = null;
						}
					}
					catch (JSONException e)
					{
						// When the original JSON cannot be parsed or extended, nothing is
						// dispatched to AIR; the error is only traced.
						toTrace("purchase != null BUT: " + e.getMessage());
						e.printStackTrace();
					}
				}
				else
				{
					toTrace("purchase == null");
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onRareErrorOccured", "purchaseNotFound" );
				}
			}
		}
	};
	
	private void toInit(Activity context, String key)
	{
		// The new helper stays in a local until setup succeeds, so _billing is only set to a
		// helper that has finished setup.
		if(_billing!=null){return;}
		
		toTrace("toInit - Started");

		final IabHelper billing = new IabHelper(context, key);
		billing.enableDebugLogging(ExConsts.DEBUGGING, "IN_APP_BILLING");
		billing.startSetup(new OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				toTrace("toInit - onIabSetupFinished");
				
				if (result.isSuccess())
				{
					toTrace("toInit - onIabSetupFinished - isSuccess");
					
					// the setup went through; the Google Play app must be installed before subscriptions support is checked
					if ( isGooglePlayAvailable() )
					{
						toTrace("toInit - onIabSetupFinished - isSuccess - isGooglePlayAvailable");
						
						_billing = billing;// then set the _billing to the class wide
						_billing.enableDebugLogging(ExConsts.DEBUGGING, "IN_APP_BILLING");

						// Must follow the assignment above, because isSubscriptionsSupported reads
						// the static _billing.
						if ( isSubscriptionsSupported() )
						{
							toTrace("toInit - onIabSetupFinished - isSuccess - isGooglePlayAvailable - isSubscriptionsSupported");
							
							// now it's time to ask the user's system to cough up the product details according to the product IDs you provided
							try {
								// Init success is signalled only from that listener, once at least
								// one product ID is matched.
								_billing.queryInventoryAsync(true, _productIDs, mGotInventoryListenerForProductDetails);// this will be async function and when its done, it will call the mGotInventoryListenerForProductDetails
							} catch (IabAsyncInProgressException | NullPointerException e) {
								toTrace(e.getMessage());
							}
						}
						else
						{
							toTrace("toInit - onIabSetupFinished - isSuccess - isGooglePlayAvailable - !isSubscriptionsSupported");
							MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onInitFail", "User is not eligible for subscriptions or maybe she's not logged into the device with her gmail account!" );
							toDispose();// only with this especial error case, we call the toDispose function from java
						}
					}
					else
					{
						toTrace("toInit - onIabSetupFinished - isSuccess - !isGooglePlayAvailable");
						// _billing has not been assigned on this path, so the toDispose below
						// finds it null and only traces.
						MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onInitFail", "Google Play App is not found!" );
						toDispose();// only with this especial error case, we call the toDispose function from java
					}
				}
				else
				{
					toTrace("toInit - onIabSetupFinished - !isSuccess");
					toTrace("toInit - onIabSetupFinished - " + result.getMessage());
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onInitFail", result.getMessage() );
					toDispose();// only with this especial error case, we call the toDispose function from java
				}
			}
		});
	}

	/**
	 * If an async operation is running, dispose throws and disposeWhenFinished is used instead;
	 * either way the static reference is cleared so a later init builds a new helper.
	 */
	private void toDispose()
	{
		toTrace("toDispose...");
		if (_billing != null)
		{
			try {
				_billing.dispose();
				toTrace("_billing.dispose();");
			} catch (IabAsyncInProgressException e) {
				toTrace(e.getMessage());
				_billing.disposeWhenFinished();
			}
			_billing = null;
		}
		else
		{
			toTrace("billing instance is already null");
		}
	}
	
	/**
	 * Reports four outcomes: success or failure, crossed with whether _currProductInfo holds a
	 * pending purchase. With pending info, a failed consume sends onPurchaseSuccessPartially with
	 * the purchase JSON, meaning the purchase went through but the item was not consumed. Both
	 * pending branches clear the purchase fields.
	 */
	OnConsumeFinishedListener onConsumeFinished = new OnConsumeFinishedListener()
	{
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
		    toTrace("------- onConsumeFinished... -----------");
		    toTrace("isSuccess = " + result.isSuccess());

		    // update the dispatcher with the result of the consumption
		    if (result.isSuccess())
		    {
				if(_currProductInfo==null)
				{
					toTrace("isSuccess, _currProductInfo == null");
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onConsumeSuccess", "");
				}
				else
				{
					// now the item is consumed, so we can finally send the application data back to our AIR program
					toTrace("isSuccess, _currProductInfo = " + _currProductInfo.toString());
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseSuccess", _currProductInfo.toString() );
					_currProductInfo = null;
					_currProductID = null;
				}
		    }
		    else
		    {
				if(_currProductInfo==null)
				{
					toTrace("!isSuccess, _currProductInfo == null");
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onConsumeFailed", result.getMessage() );
				}
				else
				{
					toTrace("!isSuccess, _currProductInfo = " + _currProductInfo.toString());
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseSuccessPartially", _currProductInfo.toString() );
					_currProductInfo = null;
					_currProductID = null;
				}
		    }
		}
	};
	
	// This is used when we want to get the existing user purchases! Instead of going for a specific product!
	QueryInventoryFinishedListener toGetPurchases = new QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			toTrace("-------- toGetPurchases --------");
			toTrace("$result.isFailure() = " + result.isFailure());
			if (result.isFailure())
			{
				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseQueryFailed", result.getMessage() );
			}
			
			else
			{
				toTrace("toGetPurchases 01");
				List<Purchase> allPurchases = inventory.getAllPurchases();
				toTrace("toGetPurchases 02, allPurchases.size() = " + allPurchases.size());
				
				// An entry whose JSON fails to parse, or that lacks a boolean "type", throws
				// JSONException and is skipped; the other entries are still sent.
				JSONArray ar = new JSONArray();
				for (int i = 0; i < allPurchases.size(); i++)
				{
					Purchase pur = (Purchase) allPurchases.get(i);
					
					try 
					{
						toTrace("/t toGetPurchases getOriginalJson() = " + pur.getOriginalJson());
						JSONObject itemOBJ = new JSONObject(pur.getOriginalJson());
						
						// a "type" of true is reported as billing type 0, otherwise as billing type 2
						if ( itemOBJ.getBoolean("type") )
						{						
							itemOBJ.put("billingType", 0);
						}
						else
						{
							itemOBJ.put("billingType", 2);
						}
						
						if(pur.getSignature()!=null)
						{
							itemOBJ.put("signature", pur.getSignature());
						}
						else
						{
							// An empty string rather than a missing key, so every entry in the
							// array has a signature field.
							itemOBJ.put("signature", "");
						}
						ar.put(itemOBJ);
					}
					catch (JSONException e)
					{
						toTrace(e.getMessage());
					}
				}
				
				toTrace("toGetPurchases 03, loop finished");
				// An empty inventory still yields onPurchaseQuerySuccess, with "[]" as the data.
				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseQuerySuccess", ar.toString() );
			}

			toTrace("-------------------------");
		}
	};
	
	/**
	 * Shared by the consume command and by a purchase of billing type 1; _currProductInfo tells
	 * the two apart when a failure is reported.
	 */
	IabHelper.QueryInventoryFinishedListener2 toGetPurchasesThenConsumeOne = new IabHelper.QueryInventoryFinishedListener2()
	{
		public void onQueryInventoryFinished2(IabResult result, Inventory inventory, String sku)
		{
			// Is it a failure?
			toTrace("---------- toGetPurchasesThenConsumeOne --------");
			toTrace("isFailure = " + result.isFailure());
			if (result.isFailure())
			{
				if(_currProductInfo==null)
				{
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onConsumeFailed", result.getMessage() );
				}
				else
				{
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseSuccessPartially", _currProductInfo.toString() );
					_currProductInfo = null;
					_currProductID = null;
				}
			}
			
			else
			{
				Purchase purchase = inventory.getPurchase(sku);
				if(purchase != null)
				{
					toTrace("toGetPurchasesThenConsumeOne, purchase != null, now calling: _billing.consumeAsync");
					try 
					{
						// The outcome arrives in onConsumeFinished; if another async operation is
						// running, only a trace is written and no event is dispatched.
						_billing.consumeAsync(purchase, onConsumeFinished);
					}
					catch(IabAsyncInProgressException e)
					{
						toTrace(e.getMessage());
					}
				}
				else
				{
					toTrace("toGetPurchasesThenConsumeOne, purchase == null");
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onRareErrorOccured", "purchaseNotFound" );
				}
			}
		}
	};

	/**
	 * Scans the installed packages for either of two store package names and returns false when
	 * none matches; the flag also lists packages removed with their data kept.
	 */
	private boolean isGooglePlayAvailable()
	{
		boolean result = false;
		PackageManager pm = _flashActivity.getPackageManager();
		List<PackageInfo> packts = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

		for (PackageInfo pak : packts)
		{
			if (pak.packageName.equals("com.google.market") || pak.packageName.equals("com.android.vending"))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Reads the static helper, so it is called only from the setup listener after _billing is
	 * assigned.
	 */
	private boolean isSubscriptionsSupported()
	{
		return _billing.subscriptionsSupported();
	}
	
	QueryInventoryFinishedListener mGotInventoryListenerForProductDetails = new QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			if (result.isFailure())
			{
				// Unlike the setup failures in toInit, this onInitFail leaves the helper set up.
				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onInitFail", result.getMessage() );
			}
			else
			{
				JSONArray ar = new JSONArray();
				
				// The reported array follows the order of _productIDs and leaves out unknown IDs;
				// for example, IDs [a, b, c] with b unknown give a two-element array for a and c.
				for(int i=0; i<_productIDs.size(); i++)
				{
					SkuDetails productDetails = inventory.getSkuDetails(_productIDs.get(i));
					
					if(productDetails != null)
					{
						ar.put(productDetails.toJsonObj());
						toTrace("mGotInventoryListenerForProductDetails, productDetails" + productDetails.toString());
					}
					else
					{
						// this 'else' happens when we pass a wrong product ID that is not on the server!
						// it is only logged, the other product IDs are still reported
						
						if(ExConsts.DEBUGGING)
						{
							Log.i("IN_APP_BILLING", "BAD PRODUCT ID!");
						}
					}
				}
				
				// we check to see if we have a single useful product or not!
				if(ar.length()<1)
				{
					// none of the product IDs matched a product on the server
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onInitFail", "No product match found on server!" );
				}
				else
				{
					// now let's report these info details to AIR for further usage
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onInitSuccess", ar.toString() );
				}
			}
		}
	};

	private String fromWhereTheAppHasBeenInstalled()
	{
		final PackageManager pm = _flashActivity.getPackageManager();
		String installer = pm.getInstallerPackageName(_flashActivity.getPackageName());
		
		return installer;
	}
	
	/**
	 * Static so that the static getPurchaseInfo can call it; every message is tagged with this
	 * extension's ID and the class name.
	 */
	private static void toTrace(String str)
	{
		com.myflashlab.dependency.overrideAir.MyExtension.toTrace("com.myflashlab.air.extensions.billing", "AirCommand", str);
	}
	
	private void showTestVersionDialog()
	{
		// do we have any related ANE?
		if ( com.myflashlab.dependency.overrideAir.MyExtension.hasAnyDemoAne() ) {return;}
		
		// no dialog when the ANE is registered
		if ( com.myflashlab.dependency.overrideAir.MyExtension.isAneRegistered("com.myflashlab.air.extensions.billing") ) {return;}
		
		// Non-cancelable, so only the OK button closes the dialog.
		android.app.AlertDialog.Builder alertbox = new android.app.AlertDialog.Builder(_flashActivity);
		alertbox.setTitle("DEMO ANE!");
		alertbox.setMessage("The library 'com.myflashlab.air.extensions.billing' is not registered!");
		alertbox.setCancelable(false);

		alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				isDialogClicked = true;
			}
		});

		alertbox.create().show();

		isDialogCalled = true;
	}
}
