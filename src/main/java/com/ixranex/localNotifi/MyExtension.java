/*
 * Entry point of the AIR native extension: createContext stores a new MyContext in AS3_CONTEXT,
 * which Alarm checks before sending events, and dispose releases it and resets it to null.
 */
package com.ixranex.localNotifi;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension
{
	public static String ANE_NAME 		= "com.myflashlab.air.extensions.localNotification";
	public static FREContext AS3_CONTEXT;

	/**
	 * Event name that Alarm sends when a notification fires while the app is active.
	 */
	public static String ON_INVOKE 		= "onLocalNotificationTouched";

	@Override
	public void initialize(){}

	@Override
	public FREContext createContext(String contextType)
	{
		AS3_CONTEXT = new MyContext();
		return AS3_CONTEXT;
	}

	@Override
	public void dispose()
	{
		AS3_CONTEXT.dispose();
		AS3_CONTEXT = null;
	}
}
