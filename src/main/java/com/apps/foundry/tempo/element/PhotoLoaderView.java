/*
 * Inflates a layout holding an image and a progress spinner, lets callers set the image, toggle
 * the spinner and color the container, and reports taps on the container to one listener as
 * photoDidTap with this view.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.apps.foundry.tempo.R;

public class PhotoLoaderView extends RelativeLayout implements View.OnClickListener
{
    /**
     * Only one listener is held; addPhotoDetailListener replaces any earlier one, and while it is
     * null taps are dropped.
     */
    private PhotoLoaderViewListener _listener;
    private RelativeLayout          _relativeLayout;
    private ImageView               _image;
    private ProgressBar             _progress;
	
	public PhotoLoaderView(Context context) 
	{
		super(context);
		initialize();
	}
	
	public PhotoLoaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initialize();
	}
	
	private void initialize()
	{
		// Inflating with attachToRoot true makes the inflated views children of this one, so the
		// findViewById calls below can find them.
		LayoutInflater.from(getContext()).inflate(R.layout.inflate_photo_loader, this, true);
		
        _relativeLayout = (RelativeLayout) findViewById(R.id.photo_loader_layout);
        _image          = (ImageView)      findViewById(R.id.photo_button);
        _progress       = (ProgressBar)    findViewById(R.id.photo_loader_progress);
        
        // Taps are taken on the inner container rather than on this view itself.
        _relativeLayout.setOnClickListener(this);
	}
	
	public void showProgressIndicator(boolean isShow)
	{
		if(isShow)
		{
			_progress.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE rather than INVISIBLE, so the spinner gives up its space in the layout.
			_progress.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void setBackgroundColor(int color)
	{
		// Colors the inflated inner container; this view's own background is left unchanged.
		_relativeLayout.setBackgroundColor(color);
	}
	
	public ImageView imageView()
	{
		return _image;
	}
	
	public void setImageDrawable(Drawable imageDrawable)
	{
	    _image.setImageDrawable(imageDrawable);
	}
	
	public interface PhotoLoaderViewListener
	{
	    void photoDidTap(PhotoLoaderView view);
	}
	
	@Override
    public void onClick(View v) 
    {
	    if(_listener!=null)_listener.photoDidTap(this);
    }

	public void addPhotoDetailListener(PhotoLoaderViewListener listener)
	{
		_listener = listener;
	}
	
}
