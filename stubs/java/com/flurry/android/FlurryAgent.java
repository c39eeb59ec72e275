/* Stand-in for the Flurry analytics SDK: sessions and events are only written to the log. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	private FlurryAgent()
	{
	}

	/**
	 * The apiKey is ignored here; the Flurry SDK uses it to identify the app it reports for.
	 */
	public static void onStartSession(Context context, String apiKey)
	{
		Log.d(TAG, "start session: " + name(context));
	}

	public static void onEndSession(Context context)
	{
		Log.d(TAG, "end session: " + name(context));
	}

	public static void onEvent(String eventId, Map<String, String> parameters)
	{
		Log.d(TAG, "event: " + eventId + " " + parameters);
	}

	private static String name(Context context)
	{
		return(context == null ? "null" : context.getClass().getSimpleName());
	}
}
