/*
 * Stand-in for the extension vendor's shared dependency (outside code that can't be had): the
 * trace line that the extensions write, which goes to Android's log, and the licence check, which
 * as a stand-in always refuses: no extension is registered and none is a demo.
 */
package com.myflashlab.dependency.overrideAir;

import android.util.Log;

public class MyExtension
{
	public static void toTrace(String aneName, String className, String message)
	{
		Log.i(aneName, className + ": " + message);
	}

	public static boolean hasAnyDemoAne()
	{
		return false;
	}

	public static boolean isAneRegistered(String aneName)
	{
		return false;
	}
}
