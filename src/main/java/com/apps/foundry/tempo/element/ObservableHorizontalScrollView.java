/*
 * Horizontal scroll view that passes each scroll change on to a single listener.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that reports every scroll change to one listener.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView
{
	/**
	 * Null means no listener, and setting null stops the reports.
	 */
	private ScrollViewListener _scrollViewListener = null;

	public ObservableHorizontalScrollView(Context context)
	{
		super(context);
	}

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Replaces any earlier listener; only one is kept.
	 */
	public void setScrollViewListener(ScrollViewListener scrollViewListener)
	{
		_scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy)
	{
		// The view's own scroll handling runs first, so the listener sees the updated position.
		super.onScrollChanged(x, y, oldx, oldy);
		if (_scrollViewListener != null)
		{
			// The view passes itself, so one listener can serve several views.
			_scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	public static interface ScrollViewListener
	{
		void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
	}
}
