/* Stand-in for the Facebook SDK sample's LoginButton: a plain ImageButton (the app never uses it). */
package com.apps.foundry.tempo.facebook.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * There is no init method and no click handling here, unlike the sample's button, which signs in
 * or out when clicked.
 */
public class LoginButton extends ImageButton
{
	public LoginButton(Context context)
	{
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
