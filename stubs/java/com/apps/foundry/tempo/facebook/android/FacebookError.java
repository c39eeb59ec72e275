/* Stand-in for the Facebook Android SDK's FacebookError: an error reported by the Graph API. */
package com.apps.foundry.tempo.facebook.android;

public class FacebookError extends Throwable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept here; the SDK's FacebookError can also carry an error type and code.
	 */
	public FacebookError(String message)
	{
		super(message);
	}
}
