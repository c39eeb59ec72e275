/* Stand-in for the Google Maps add-on Overlay: a layer drawn over a MapView that may take taps. */
package com.google.android.maps;

import android.graphics.Canvas;

public class Overlay
{
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
	}

	/** Returns true when the tap was handled, which stops it reaching the overlays below. */
	public boolean onTap(GeoPoint point, MapView mapView)
	{
		return(false);
	}
}
