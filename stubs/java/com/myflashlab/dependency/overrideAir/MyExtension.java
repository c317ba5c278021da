/*
 * Stand-in for the extension vendor's shared dependency (outside code that can't be had): the
 * trace line that the extensions write, which goes to Android's log.
 */
package com.myflashlab.dependency.overrideAir;

import android.util.Log;

public class MyExtension
{
	public static void toTrace(String aneName, String className, String message)
	{
		Log.i(aneName, className + ": " + message);
	}
}
