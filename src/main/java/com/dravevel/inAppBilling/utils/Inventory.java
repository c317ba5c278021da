package com.dravevel.inAppBilling.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases and the products' details, by SKU.
 */
public class Inventory
{
	/**
	 * Insertion order is kept, so getAllPurchases lists in-app purchases before subscriptions,
	 * each kind in the order the service sent it.
	 */
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	/** null when the service sent no details for this SKU. */
	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	/** null when the SKU isn't owned. */
	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases()
	{
		// A copy: changing the list leaves the inventory as it is.
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	List<String> getAllOwnedSkus(String itemType)
	{
		List<String> skus = new ArrayList<String>();
		for (Purchase purchase : mPurchaseMap.values())
		{
			if (purchase.getItemType().equals(itemType)) skus.add(purchase.getSku());
		}
		return skus;
	}

	void addSkuDetails(SkuDetails details)
	{
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase)
	{
		// Keyed by SKU, so a second purchase with the same SKU replaces the first.
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
