/* Stand-in for the Facebook SDK sample's BaseRequestListener: logs every callback but onComplete. */
package com.apps.foundry.tempo.facebook.android;

import android.util.Log;

import java.io.IOException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener
{
	public void onIOException(IOException e)
	{
		Log.e("Facebook", "request failed: " + e.getMessage());
	}

	public void onFacebookError(FacebookError e)
	{
		Log.e("Facebook", "request error: " + e.getMessage());
	}
}
