/*
 * Parses one purchase record from the billing service's JSON into fields, after adding a "type"
 * entry. The resulting JSON text and the signature are kept as given. Only productId is required;
 * missing fields fall back to empty strings or zero.
 */
package com.dravevel.inAppBilling.utils;

import org.json.JSONException;
import org.json.JSONObject;

import selsaVio.ExConsts;

/**
 * An owned item, from the service's purchase data. The JSON that it hands on also carries "type":
 * true (ExConsts.PURCHASE_TYPE_MANAGED) for an in-app item, false (PURCHASE_TYPE_SUBSCRIBE) for a
 * subscription.
 */
public class Purchase
{
	private final String mItemType;
	private final String mOrderId;
	private final String mSku;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		// This is put before mOriginalJson is taken, so the stored JSON carries it; every field
		// below is read from the same object.
		json.put("type", itemType.equals(IabHelper.ITEM_TYPE_INAPP) ? ExConsts.PURCHASE_TYPE_MANAGED : ExConsts.PURCHASE_TYPE_SUBSCRIBE);

		mItemType = itemType;
		mOrderId = json.optString("orderId");
		// getString throws JSONException when productId is missing, so such data never becomes a
		// Purchase.
		mSku = json.getString("productId");
		mPurchaseTime = json.optLong("purchaseTime");
		mPurchaseState = json.optInt("purchaseState");
		mDeveloperPayload = json.optString("developerPayload");
		// token is used if present, then purchaseToken. With neither, the result is an empty
		// string, which consume refuses as MISSING_TOKEN.
		mToken = json.optString("token", json.optString("purchaseToken"));
		mOriginalJson = json.toString();
		mSignature = signature;
	}

	public String getItemType()
	{
		return mItemType;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getSku()
	{
		return mSku;
	}

	public long getPurchaseTime()
	{
		return mPurchaseTime;
	}

	public int getPurchaseState()
	{
		return mPurchaseState;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
