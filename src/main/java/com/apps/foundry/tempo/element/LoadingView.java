/*
 * Inflates a full-screen loading layout into itself and exposes its message text. Changing this
 * view's visibility also changes the inner relative layout, so the two always match.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

public class LoadingView extends RelativeLayout
{
	private RelativeLayout _relativeLayout;
	private TextView _loadingText;
	
	public LoadingView(Context context)
	{
		super(context);
		
		initialize();
	}

	public LoadingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initialize();
	}
	
	/**
	 * Also applies the visibility to the inflated inner layout, so both are shown or hidden
	 * together.
	 */
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		
		_relativeLayout.setVisibility(visibility);
	}
	
	/**
	 * Both constructors come here. The inflated layout must contain the two ids looked up below,
	 * or the fields stay null.
	 */
	private void initialize()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.inflate_screen_loading, this, true);
		
		_relativeLayout = (RelativeLayout) findViewById(R.id.loading_relative_layout);
		_loadingText = (TextView) findViewById(R.id.loading_text);			
	}
	
	public void setLoadingText(String string)
	{
		_loadingText.setText(string);
	}
}
