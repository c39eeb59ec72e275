/* Stand-in for the Facebook SDK sample's BaseDialogListener: logs every callback but onComplete. */
package com.apps.foundry.tempo.facebook.android;

import android.util.Log;

public abstract class BaseDialogListener implements Facebook.DialogListener
{
	public void onFacebookError(FacebookError e)
	{
		Log.e("Facebook", "dialog error: " + e.getMessage());
	}

	public void onError(DialogError e)
	{
		Log.e("Facebook", "dialog failed: " + e.getMessage());
	}

	public void onCancel()
	{
		Log.d("Facebook", "dialog cancelled");
	}
}
