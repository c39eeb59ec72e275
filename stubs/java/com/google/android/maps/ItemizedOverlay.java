/* Stand-in for the Google Maps add-on ItemizedOverlay: draws a marker at each item and turns a tap on a marker into onTap(index). */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
	private final Drawable   _defaultMarker;
	private final List<Item> _items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker)
	{
		_defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Builds the item list again from createItem(0 .. size()-1). */
	protected final void populate()
	{
		List<Item> items = new ArrayList<Item>();
		int count = size();
		for(int i=0;i<count;i++)
		{
			items.add(createItem(i));
		}
		synchronized(_items)
		{
			_items.clear();
			_items.addAll(items);
		}
	}

	public Item getItem(int position)
	{
		synchronized(_items)
		{
			return(_items.get(position));
		}
	}

	/** Sets the bounds so the drawable's bottom centre sits on (0,0). */
	protected static Drawable boundCenterBottom(Drawable drawable)
	{
		int width  = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		drawable.setBounds(-width / 2, -height, width - width / 2, 0);
		return(drawable);
	}

	/** Draws the marker, with its current bounds, translated to each item's projected point. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		// Nothing is drawn on the shadow pass, and items are drawn in list order; the add-on draws
		// a marker shadow and, by default, orders items by latitude.
		if(shadow || _defaultMarker == null)return;

		Projection projection = mapView.getProjection();
		Point      pixel      = new Point();
		for(Item item : items())
		{
			projection.toPixels(item.getPoint(), pixel);
			canvas.save();
			canvas.translate(pixel.x, pixel.y);
			_defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/** Finds the topmost item whose marker covers the tapped pixel and passes it to onTap(int). */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView)
	{
		if(_defaultMarker == null)return(false);

		Projection projection = mapView.getProjection();
		Point      tap        = projection.toPixels(point, null);
		Point      pixel      = new Point();
		List<Item> items      = items();
		for(int i=items.size()-1;i>=0;i--)
		{
			projection.toPixels(items.get(i).getPoint(), pixel);
			Rect bounds = new Rect(_defaultMarker.getBounds());
			bounds.offset(pixel.x, pixel.y);
			if(bounds.contains(tap.x, tap.y))
			{
				return(onTap(i));
			}
		}
		return(false);
	}

	protected boolean onTap(int index)
	{
		return(false);
	}

	private List<Item> items()
	{
		synchronized(_items)
		{
			return(new ArrayList<Item>(_items));
		}
	}
}
