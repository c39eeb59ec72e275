/*
 * Title bar with text, a loading spinner and a delete button that rotates between two states. Taps
 * on the delete button go to one listener as buttonDidTap with the button's tag.
 * setDeleteButtonAnimation tracks the current state so each change of state runs exactly one
 * rotation.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.Util;

public class TitleView extends RelativeLayout implements View.OnClickListener
{
	private TitleViewListener 				_listener    = null;
	private ImageButton 					_deleteButton;
	private ProgressBar  					_loadingProgress;
	private TextView						_textView;
	/**
	 * Starts false, so a first call to setDeleteButtonAnimation with false does nothing.
	 */
	private boolean                         _isOnDelete  = false;
	
	public TitleView(Context context) 
	{
		super(context);
		initialize();
	}
	
	public TitleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initialize();
	}
	
	public void setDeleteButtonVisibility(int visibility)
	{
	    _deleteButton.setVisibility(visibility);
	}
	
	public void setDeleteButtonAnimation(boolean isOnDelete)
	{
	    // Only a change of state animates; repeated calls with the same value are ignored.
	    if(_isOnDelete!=isOnDelete)
	    {
	        if(isOnDelete)
	        {
	            _deleteButton.setImageResource(R.drawable.button_list_delete);
	            _deleteButton.startAnimation(rotateButton(0, 90));
	        }
	        else
	        {
				// Leaving delete mode, the button first gets a bitmap from Util.rotateImage for
				// the same drawable with 90, then animates by -90.
				_deleteButton.setImageBitmap(Util.rotateImage(getContext(), R.drawable.button_list_delete, 90));
	            _deleteButton.startAnimation(rotateButton(0, -90));
	        }
	        
	        _isOnDelete = isOnDelete;
	    }
	}
	
    private RotateAnimation rotateButton(int fromDegree, int toDegree) 
    {
        // Pivot at 37% of the width and half the height; fillAfter keeps the final angle once the
        // animation ends.
        RotateAnimation rotate = new RotateAnimation(fromDegree, toDegree, RotateAnimation.RELATIVE_TO_SELF, 0.37f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setFillAfter(true);
        rotate.setDuration(Global.ANIMATION_DURATION);
        
        return rotate;
    }
	
	public void setTitleText(String title)
	{
	    _textView.setText(title);
	}
	
	private void initialize()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.inflate_title, this, true);
		
		_deleteButton    = (ImageButton) findViewById(R.id.delete_button);
		_loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
		_textView        = (TextView)    findViewById(R.id.title);

        _deleteButton.setOnClickListener(this);
        // This tag is what onClick passes on, letting the listener tell this button apart.
        _deleteButton.setTag(Global.TITLE_VIEW_DELETE_BUTTON);
        
	}
	
	public void showLoadingProgress(boolean isShow)
	{
		if(isShow)
		{
		    _loadingProgress.setVisibility(View.VISIBLE);
		}
		else
		{
		    // GONE rather than INVISIBLE, so the spinner gives up its space.
		    _loadingProgress.setVisibility(View.GONE);
		}
	}
	
	public interface TitleViewListener
	{
	    void buttonDidTap(Object tag);
	}
	
	@Override
    public void onClick(View view) 
    {
	    // Passes the clicked view's tag, not the view; with no listener set the tap is dropped.
	    if(_listener!=null)_listener.buttonDidTap(view.getTag());
    }

	public void addTitleViewListener(TitleViewListener listener)
	{
		// Replaces any earlier listener; only one is held.
		_listener = listener;
	}
	
}
