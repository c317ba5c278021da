package com.dravevel.inAppBilling.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details (productId, type, price, title, description), as the service sent them.
 */
public class SkuDetails
{
	private final String mSku;
	private final JSONObject mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		mJson = new JSONObject(jsonSkuDetails);
		// A reply without productId throws JSONException.
		mSku = mJson.getString("productId");
	}

	String getSku()
	{
		return mSku;
	}

	public JSONObject toJsonObj()
	{
		// This is the parsed object itself, so a change made through it shows up in later calls.
		return mJson;
	}

	@Override
	public String toString()
	{
		return "SkuDetails:" + mJson;
	}
}
