/*
 * Stand-in for Google Play's in-app billing service (a billing service, which is not rebuilt).
 * The host binds it for the billing intent and fills its catalogue. It answers SKU details for
 * the catalogue's products, lists and consumes owned purchases, and answers unpaid: a buy request
 * ends unpaid unless a test's own call to pay() pays it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub
{
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;

	private static class Owned
	{
		String packageName, type, sku, token, data, signature;
	}

	private final Context _context;
	private final Map<String, JSONObject> _catalogue = new HashMap<String, JSONObject>();
	private final List<Owned> _owned = new ArrayList<Owned>();
	private String[] _pending; // packageName, sku, type, developerPayload
	private int _orders = 0;
	private final PrivateKey _key;

	public InAppBillingStandIn(Context context)
	{
		_context = context;
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			_key = generator.generateKeyPair().getPrivate();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The host's side: a product of the catalogue; type is "inapp" or "subs". */
	public void addProduct(String sku, String type, String price, String title, String description) throws JSONException
	{
		_catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price).put("title", title).put("description", description));
	}

	/** A test's own call: pays the pending buy request and gives the buy screen's result. */
	public ActivityResult pay() throws JSONException, GeneralSecurityException
	{
		Owned owned = new Owned();
		owned.packageName = _pending[0];
		owned.sku = _pending[1];
		owned.type = _pending[2];
		owned.token = UUID.randomUUID().toString();
		owned.data = new JSONObject().put("orderId", "GPA.STAND-IN." + (++_orders)).put("packageName", owned.packageName).put("productId", owned.sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload", _pending[3]).put("purchaseToken", owned.token).toString();
		// Signs with a key pair generated for this instance, whereas Google Play signs purchase
		// data with the private key behind the app's own licence public key, so these signatures
		// do not verify against the app's key.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(_key);
		signature.update(owned.data.getBytes(StandardCharsets.UTF_8));
		owned.signature = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		_owned.add(owned);
		_pending = null;

		return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
				.putExtra("INAPP_PURCHASE_DATA", owned.data).putExtra("INAPP_DATA_SIGNATURE", owned.signature));
	}

	/** The buy screen's result when nobody pays: the user leaves it. */
	public ActivityResult answerUnpaid()
	{
		_pending = null;
		return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && (type.equals("inapp") || type.equals("subs")) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (isProduct(sku, type)) details.add(_catalogue.get(sku).toString());
		}
		Bundle answer = answer(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!isProduct(sku, type)) return answer(ITEM_UNAVAILABLE);
		for (Owned owned : _owned)
		{
			if (owned.packageName.equals(packageName) && owned.sku.equals(sku)) return answer(ITEM_ALREADY_OWNED);
		}

		_pending = new String[] {packageName, sku, type, developerPayload};
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle answer = answer(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, buyScreen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Owned owned : _owned)
		{
			if (!owned.packageName.equals(packageName) || !owned.type.equals(type)) continue;
			skus.add(owned.sku);
			data.add(owned.data);
			signatures.add(owned.signature);
		}
		// all in one page, so no continuation token
		Bundle answer = answer(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Iterator<Owned> owned = _owned.iterator(); owned.hasNext(); )
		{
			Owned purchase = owned.next();
			if (purchase.token.equals(purchaseToken) && purchase.type.equals("inapp"))
			{
				owned.remove();
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	private boolean isProduct(String sku, String type)
	{
		return _catalogue.containsKey(sku) && _catalogue.get(sku).optString("type").equals(type);
	}

	private Bundle answer(int responseCode)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
