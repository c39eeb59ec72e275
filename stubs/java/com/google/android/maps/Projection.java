/* Stand-in for the Google Maps add-on Projection: converts between map points and view pixels. */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection
{
	/** Fills out (or a new Point when out is null) with the view pixel of the point and returns it. */
	Point toPixels(GeoPoint point, Point out);

	GeoPoint fromPixels(int x, int y);
}
