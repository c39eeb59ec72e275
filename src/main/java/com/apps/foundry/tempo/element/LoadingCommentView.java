/*
 * Inflates a comment-loading layout into itself and exposes its message text. Hiding or showing
 * this view also hides or shows the inner linear layout, so the two always match.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

public class LoadingCommentView extends RelativeLayout
{
	private LinearLayout _linearLayout;
	private TextView _loadingText;
	
	public LoadingCommentView(Context context)
	{
		super(context);
		
		initialize();
	}

	public LoadingCommentView(Context context, AttributeSet attrs)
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
		
		_linearLayout.setVisibility(visibility);
	}
	
	/**
	 * Both constructors come here. The inflated layout must contain the two ids looked up below,
	 * or the fields stay null.
	 */
	private void initialize()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.inflate_comment_loading, this, true);
		
		_linearLayout = (LinearLayout) findViewById(R.id.layoutCommentLoad);
		_loadingText = (TextView) findViewById(R.id.loading_text);			
	}
	
	public void setLoadingText(String string)
	{
		_loadingText.setText(string);
	}
}
