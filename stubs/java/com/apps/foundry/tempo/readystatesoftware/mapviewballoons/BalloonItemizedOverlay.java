/*
 * Stand-in for the map-view-balloons BalloonItemizedOverlay: a tap on an item shows a
 * BalloonOverlayView for it as a child of the MapView, its bottom centre placed the bottom
 * offset above the item's point; a click on the balloon calls onBalloonTap(index).
 */
package com.apps.foundry.tempo.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item>
{
	private final MapView      _mapView;
	private BalloonOverlayView _balloon;
	private int                _balloonBottomOffset = 0;
	private int                _currentIndex        = -1;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView)
	{
		super(defaultMarker);
		_mapView = mapView;
	}

	public void setBalloonBottomOffset(int pixels)
	{
		_balloonBottomOffset = pixels;
	}

	public int getBalloonBottomOffset()
	{
		return(_balloonBottomOffset);
	}

	/** Called with the item's index when its balloon is clicked; true means handled. */
	protected boolean onBalloonTap(int index)
	{
		return(false);
	}

	@Override
	protected final boolean onTap(int index)
	{
		Item item = getItem(index);
		_currentIndex = index;

		if(_balloon == null)
		{
			_balloon = new BalloonOverlayView(_mapView.getContext());
			_balloon.setOnBalloonClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(_currentIndex >= 0)onBalloonTap(_currentIndex);
				}
			});
		}
		_balloon.setData(item);
		_balloon.setVisibility(View.VISIBLE);

		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), 0, -_balloonBottomOffset);
		if(_balloon.getParent() == null)
		{
			_mapView.addView(_balloon, params);
		}
		else
		{
			_balloon.setLayoutParams(params);
		}
		// The map is not moved here; the library's onTap also animates the map to the tapped
		// item's point.
		_mapView.invalidate();
		return(true);
	}
}
