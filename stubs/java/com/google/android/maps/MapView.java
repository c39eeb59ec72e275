/*
 * Stand-in for the Google Maps add-on MapView: no tiles, only a centre, a zoom level and overlays.
 * The projection is Web Mercator (256 px world at zoom 0) with the map centre at the view centre.
 * Overlays are drawn in list order; a tap (ACTION_UP) goes to the overlays from last to first.
 * Children added with MapView.LayoutParams are placed with their bottom centre on a map point.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends FrameLayout
{
	public static final int MIN_ZOOM = 1;
	public static final int MAX_ZOOM = 21;

	private static final double TILE_SIZE = 256.0;

	private final List<Overlay>  _overlays   = Collections.synchronizedList(new ArrayList<Overlay>());
	private final MapController  _controller = new MapController(this);
	private final Projection     _projection = new MercatorProjection();
	private GeoPoint             _center     = new GeoPoint(0, 0);
	private int                  _zoom       = MIN_ZOOM;
	private boolean              _builtInZoomControls;

	/**
	 * No API key is taken here; the add-on's MapView needs one, given to its constructor or set in
	 * the layout, before it shows map tiles.
	 */
	public MapView(Context context)
	{
		super(context);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWillNotDraw(false);
	}

	/**
	 * The value is only stored here; in the add-on, true shows zoom buttons on the map.
	 */
	public void setBuiltInZoomControls(boolean on)
	{
		_builtInZoomControls = on;
	}

	public boolean hasBuiltInZoomControls()
	{
		return(_builtInZoomControls);
	}

	public List<Overlay> getOverlays()
	{
		return(_overlays);
	}

	public MapController getController()
	{
		return(_controller);
	}

	public GeoPoint getMapCenter()
	{
		return(_center);
	}

	public int getZoomLevel()
	{
		return(_zoom);
	}

	/**
	 * This is fixed at 21 here; the add-on's value depends on the imagery available at the map
	 * centre.
	 */
	public int getMaxZoomLevel()
	{
		return(MAX_ZOOM);
	}

	public Projection getProjection()
	{
		return(_projection);
	}

	void moveTo(GeoPoint center, int zoom)
	{
		if(center != null)_center = center;
		_zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		requestLayout();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		for(Overlay overlay : _overlays)
		{
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only taps are handled, so dragging never pans the map, unlike the add-on's MapView,
		// where a drag scrolls it.
		if(event.getActionMasked() == MotionEvent.ACTION_UP)
		{
			GeoPoint point = _projection.fromPixels(Math.round(event.getX()), Math.round(event.getY()));
			List<Overlay> overlays = new ArrayList<Overlay>(_overlays);
			for(int i=overlays.size()-1;i>=0;i--)
			{
				if(overlays.get(i).onTap(point, this))break;
			}
			invalidate();
		}
		return(true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		Point pixel = new Point();
		for(int i=0;i<getChildCount();i++)
		{
			View child = getChildAt(i);
			if(child.getVisibility() == GONE || !(child.getLayoutParams() instanceof LayoutParams))continue;

			LayoutParams params = (LayoutParams) child.getLayoutParams();
			if(params.point == null)continue;

			_projection.toPixels(params.point, pixel);
			int width     = child.getMeasuredWidth();
			int height    = child.getMeasuredHeight();
			int childLeft = pixel.x + params.x - width / 2;
			int childTop  = pixel.y + params.y - height;
			child.layout(childLeft, childTop, childLeft + width, childTop + height);
		}
	}

	/** Places a child so its bottom centre sits at the point's pixel moved by (x, y). */
	public static class LayoutParams extends FrameLayout.LayoutParams
	{
		public GeoPoint point;
		public int      x;
		public int      y;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y)
		{
			super(width, height);
			this.point = point;
			this.x     = x;
			this.y     = y;
		}
	}

	private class MercatorProjection implements Projection
	{
		public Point toPixels(GeoPoint point, Point out)
		{
			if(out == null)out = new Point();
			double scale = TILE_SIZE * Math.pow(2, _zoom);
			double x = (worldX(point) - worldX(_center)) * scale + getWidth() / 2.0;
			double y = (worldY(point) - worldY(_center)) * scale + getHeight() / 2.0;
			out.set((int) Math.round(x), (int) Math.round(y));
			return(out);
		}

		public GeoPoint fromPixels(int x, int y)
		{
			double scale  = TILE_SIZE * Math.pow(2, _zoom);
			double worldX = worldX(_center) + (x - getWidth() / 2.0) / scale;
			double worldY = worldY(_center) + (y - getHeight() / 2.0) / scale;
			double longitude = worldX * 360.0 - 180.0;
			double latitude  = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * worldY))));
			return(new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6)));
		}

		/** 0..1 from west to east. */
		private double worldX(GeoPoint point)
		{
			return((point.getLongitudeE6() / 1E6 + 180.0) / 360.0);
		}

		/** 0..1 from north to south (Web Mercator). */
		private double worldY(GeoPoint point)
		{
			double latitude = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, point.getLatitudeE6() / 1E6)));
			return((1.0 - Math.log(Math.tan(latitude) + 1.0 / Math.cos(latitude)) / Math.PI) / 2.0);
		}
	}
}
