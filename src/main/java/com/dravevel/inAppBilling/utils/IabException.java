package com.dravevel.inAppBilling.utils;

/**
 * Thrown by a synchronous inventory query that fails; it carries the result.
 */
public class IabException extends Exception
{
	private final IabResult mResult;

	public IabException(int response, String message)
	{
		super(message);
		// The code and message go into the result that queryInventoryAsync hands its listener.
		mResult = new IabResult(response, message);
	}

	public IabResult getResult()
	{
		return mResult;
	}
}
