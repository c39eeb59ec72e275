/*
 * Empty LinearLayout subclass, created from code only, adding no behavior.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.widget.LinearLayout;

public class ShareView extends LinearLayout 
{
	public ShareView(Context context) 
	{
		super(context);
	}
	
}
