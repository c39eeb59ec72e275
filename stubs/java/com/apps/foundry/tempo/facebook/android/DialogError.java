/* Stand-in for the Facebook Android SDK's DialogError: a failure of the sign-in dialog. */
package com.apps.foundry.tempo.facebook.android;

public class DialogError extends Throwable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept here; the SDK's DialogError also carries an error code and the
	 * failing URL.
	 */
	public DialogError(String message)
	{
		super(message);
	}
}
