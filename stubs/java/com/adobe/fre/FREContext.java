/*
 * Stand-in for the Adobe AIR runtime (a host program that no registry serves): an extension
 * context. The host hands it the app's activity and a listener, to which the status events that
 * the extension dispatches are delivered in the order they are dispatched.
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext
{
	public interface StatusEventListener
	{
		void onStatusEvent(String code, String level);
	}

	private Activity _activity;
	private StatusEventListener _listener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return _activity;
	}

	public void dispatchStatusEventAsync(String code, String level)
	{
		// The event is delivered at once on the calling thread, unlike the runtime, which queues
		// it for the ActionScript side.
		if (_listener != null) _listener.onStatusEvent(code, level);
	}

	/** The host's side: the activity that the app runs in. */
	public void setActivity(Activity activity)
	{
		_activity = activity;
	}

	/** The host's side: where the status events go. */
	public void setStatusEventListener(StatusEventListener listener)
	{
		_listener = listener;
	}
}
