/*
 * Inflates a navigation bar with a left title image and a right-hand slot that can hold an image
 * button or a text button, and passes taps on either to one listener. setShowRightButton picks
 * which right control appears and tags it with the chosen type. A listener can then tell the
 * action apart from the tapped view's tag.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.component.Global;

public class NavigationView extends RelativeLayout implements View.OnClickListener
{
	ImageView _imageView;
	Button _button;
	ImageButton _imageButton;
	FrameLayout _buttonLayout;
	
	private NavigationViewListener _listener = null;
	
	public NavigationView(Context context)
	{
		super(context);
		
		initialize();
	}

	public NavigationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initialize();
	}

	private void initialize()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.inflate_navigation_bar, this, true);
		
		_buttonLayout = (FrameLayout) findViewById(R.id.button_layout);
		_imageButton = (ImageButton) findViewById(R.id.image_button);
		// Both the image button and the text button send clicks to this view's onClick, which
		// forwards the tapped view unchanged.
		_imageButton.setOnClickListener(this);
		_imageView = (ImageView) findViewById(R.id.image_title_left);
		_button = (Button) findViewById(R.id.button);
		_button.setOnClickListener(this);
	}
	
	public void setNavigationImageResource(int resId)
	{
		_imageView.setImageResource(resId);
	}
	
	public void setHideRightButton()
	{
		_buttonLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Enables or disables both right-hand controls at once, whichever one is currently visible.
	 */
	public void setEnableRightButton(boolean value){
		_button.setEnabled(value);
		_imageButton.setEnabled(value);
	}
	
	/**
	 * Starts by hiding the slot and the text button, so any type other than the three handled
	 * below leaves nothing on the right. Each branch then shows only the control it uses.
	 */
	public void setShowRightButton(Global.NAVIGATION_RIGHT_BUTTON_TYPE type){
		_buttonLayout.setVisibility(View.GONE);
		_button.setVisibility(View.GONE);
		if(type == Global.NAVIGATION_RIGHT_BUTTON_TYPE.CATEGORY){
			_buttonLayout.setVisibility(View.VISIBLE);
			
			_imageButton.setTag(type);
			
			// StateListDrawable uses the first entry whose states match, so pressed and selected
			// are added before the plain enabled image.
			StateListDrawable stateDrawable = new StateListDrawable();
			stateDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.button_categories_selected));
			stateDrawable.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(R.drawable.button_categories_selected));
			
			int enabledState[] = { android.R.attr.state_enabled};
			stateDrawable.addState(enabledState, getResources().getDrawable(R.drawable.button_categories));
			_imageButton.setImageDrawable(stateDrawable);
			
		}
		else if(type == Global.NAVIGATION_RIGHT_BUTTON_TYPE.SHARE){
			_buttonLayout.setVisibility(View.VISIBLE);
			
			_imageButton.setTag(type);
			
			StateListDrawable stateDrawable = new StateListDrawable();
			stateDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.button_share_selected));
			stateDrawable.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(R.drawable.button_share_selected));
			
			int enabledState[] = { android.R.attr.state_enabled};
			stateDrawable.addState(enabledState, getResources().getDrawable(R.drawable.button_share));
			
			// A negative attribute matches when that state is off, so a disabled share button
			// keeps the normal share image.
			int disabledState[] = { -android.R.attr.state_enabled};
			stateDrawable.addState(disabledState, getResources().getDrawable(R.drawable.button_share));
			_imageButton.setImageDrawable(stateDrawable);
		}
		else if(type == Global.NAVIGATION_RIGHT_BUTTON_TYPE.SEND){
			// SEND uses the text button, and the tag set here is what the listener reads back.
			_button.setTag(type);
			_button.setVisibility(View.VISIBLE);
			_button.setText(getContext().getString(R.string.send));
		}
		
	}
	
	/**
	 * Unlike setEnableRightButton, this affects only the text button.
	 */
	public void enableButton(boolean enable){
		_button.setEnabled(enable);
	}
	
	@Override
	public void onClick(View v)
	{
		if(_listener != null)
		{
			_listener.navigationButtonDidTap(v);
		}
	}
	
	/**
	 * Replaces any earlier listener; only one is kept.
	 */
	public void addNavigationViewListener(NavigationViewListener listener)
	{
		_listener = listener;
	}
	
	public static interface NavigationViewListener
	{
		abstract public void navigationButtonDidTap(View view);
	}
}
