/*
 * Stand-in for the Facebook SDK sample's SessionStore: keeps the session in the shared
 * preferences "facebook-session" under "access_token" (String) and "expires_in" (long, epoch ms).
 */
package com.apps.foundry.tempo.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionStore
{
	public static final String PREFERENCES = "facebook-session";
	public static final String TOKEN       = "access_token";
	public static final String EXPIRES     = "expires_in";

	private SessionStore()
	{
	}

	public static boolean save(Facebook session, Context context)
	{
		if(session == null || context == null)return(false);
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		return(editor.commit());
	}

	/** Loads the saved token and expiry into session; true when a token was found. */
	public static boolean restore(Facebook session, Context context)
	{
		if(session == null || context == null)return(false);
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String token = preferences.getString(TOKEN, null);
		if(token == null)return(false);
		session.setAccessToken(token);
		session.setAccessExpires(preferences.getLong(EXPIRES, 0));
		// This gives true even when the saved expiry has passed; the sample's restore returns
		// session.isSessionValid(), so an expired token gives false there.
		return(true);
	}

	public static void clear(Context context)
	{
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
