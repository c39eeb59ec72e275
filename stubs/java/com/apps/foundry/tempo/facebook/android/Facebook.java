/*
 * Stand-in for the Facebook Android SDK's Facebook session object. No sign-in service is
 * contacted: authorize() signs in at once with a token of its own ("stand-in-" + a random UUID)
 * that lasts 60 days, and reports it to the listener on the calling thread.
 */
package com.apps.foundry.tempo.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class Facebook
{
	public static final String TOKEN   = "access_token";
	public static final String EXPIRES = "expires_in";

	private static final long EXPIRES_IN_SECONDS = 60L * 24 * 60 * 60;

	private String _accessToken   = null;
	private long   _accessExpires = 0;

	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook()
	{
	}

	/**
	 * The permissions argument is ignored and no dialog appears, so onCancel and onError are never
	 * called from here; the SDK shows a sign-in dialog in which the user grants the permissions or
	 * cancels.
	 */
	public void authorize(Activity activity, String appId, String[] permissions, DialogListener listener)
	{
		Log.d("Facebook", "authorize " + appId);

		setAccessToken("stand-in-" + UUID.randomUUID());
		setAccessExpires(System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000L);

		Bundle values = new Bundle();
		values.putString(TOKEN, _accessToken);
		values.putString(EXPIRES, String.valueOf(EXPIRES_IN_SECONDS));
		if(listener != null)listener.onComplete(values);
	}

	public String getAccessToken()
	{
		return(_accessToken);
	}

	public void setAccessToken(String token)
	{
		_accessToken = token;
	}

	/** Expiry time in epoch milliseconds; 0 means it never expires. */
	public long getAccessExpires()
	{
		return(_accessExpires);
	}

	public void setAccessExpires(long time)
	{
		_accessExpires = time;
	}

	public boolean isSessionValid()
	{
		return(_accessToken != null && (_accessExpires == 0 || System.currentTimeMillis() < _accessExpires));
	}
}
