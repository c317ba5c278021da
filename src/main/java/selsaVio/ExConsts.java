/*
 * Shared constants for the billing code: a log tag, debug and security flags, callback event
 * names, error messages, purchase-type flags and numeric market ids.
 */
package selsaVio;

public class ExConsts 
{
	/**
	 * Defaults to 0, the same value as MARKET_GOOGLE; like the market ids below, it is a mutable
	 * static and not a final constant.
	 */
	public static int THE_TARGET_MARKET = 0; // google play

	/**
	 * Every Log.d call in MainActivity uses this tag.
	 */
	public static final String TAG = "IN_APP_BILLING";
	public static boolean DEBUGGING = false;
	public static boolean IGNORE_SECURITY = false;
	
	// extension id
	public static final String ANE_NAME = "com.myflashlab.air.extensions.billing";
	
	public static final String RARE_ERROR 					= "onRareErrorOccured";
	/**
	 * These two are readable messages rather than event names.
	 */
	public static final String UNKNOWN_ERROR 				= "UNKNOWN ERROR!";
	public static final String ALREADY_OWNED_ITEM			= "This item is already purchased, you should let user use this item.";
	
	public static final String INIT_SUCCESS = "onInitSuccess";
	public static final String INIT_FAIL = "onInitFail";
	
	// purchases
	public static final boolean PURCHASE_TYPE_SUBSCRIBE 	= false;
	/**
	 * The purchase type is a boolean, so only two kinds exist: managed items are true and
	 * subscriptions are false.
	 */
	public static final boolean PURCHASE_TYPE_MANAGED 		= true;
	
	// purchase events
	public static final String PURCHASE_SUCCESS 			= "onPurchaseSuccess";
	public static final String PURCHASE_FAILED 				= "onPurchaseFailed";
	public static final String PURCHASE_SUCCESS_PARTIALLY 	= "onPurchaseSuccessPartially";
	public static final String PURCHASE_NOT_FOUND 			= "purchaseNotFound";

	public static final String CONSUME_SUCCESS = "onConsumeSuccess";
	public static final String CONSUME_FAILED = "onConsumeFailed";
	
	public static final String PURCHASE_QUERY_SUCCESS = "onPurchaseQuerySuccess";
	public static final String PURCHASE_QUERY_FAILED = "onPurchaseQueryFailed";
	
	// Markets
	public static int MARKET_GOOGLE = 0;
	public static int MARKET_AMAZON = 1;
	public static int MARKET_CAFEBAZAAR = 2;
}
