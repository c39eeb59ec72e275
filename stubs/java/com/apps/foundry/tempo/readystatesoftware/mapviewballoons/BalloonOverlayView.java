/*
 * Stand-in for the map-view-balloons BalloonOverlayView: the balloon inflated from the app's
 * R.layout.balloon_overlay, showing an item's title and snippet. A click on balloon_inner_layout
 * goes to the balloon click listener; close_img_button hides the balloon.
 */
package com.apps.foundry.tempo.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.apps.foundry.tempo.R;
import com.google.android.maps.OverlayItem;

public class BalloonOverlayView extends FrameLayout
{
	private final View     _inner;
	private final TextView _title;
	private final TextView _snippet;

	/**
	 * No bottom-offset argument and no padding here; the library's view takes the offset in its
	 * constructor and pads its bottom by it.
	 */
	public BalloonOverlayView(Context context)
	{
		super(context);

		LayoutInflater.from(context).inflate(R.layout.balloon_overlay, this, true);

		_inner   = findViewById(R.id.balloon_inner_layout);
		_title   = (TextView) findViewById(R.id.balloon_item_title);
		_snippet = (TextView) findViewById(R.id.balloon_item_snippet);

		View close = findViewById(R.id.close_img_button);
		if(close != null)
		{
			close.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					setVisibility(View.GONE);
				}
			});
		}
	}

	public void setData(OverlayItem item)
	{
		setText(_title, item.getTitle());
		setText(_snippet, item.getSnippet());
	}

	public void setOnBalloonClickListener(View.OnClickListener listener)
	{
		if(_inner != null)_inner.setOnClickListener(listener);
	}

	private static void setText(TextView view, String text)
	{
		if(view == null)return;
		if(text == null || text.length() == 0)
		{
			view.setVisibility(View.GONE);
		}
		else
		{
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}
}
