/* Stand-in for the Google Maps add-on MyLocationOverlay: keeps only the on/off flags, it never finds or draws a location. */
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay
{
	private final Context _context;
	private final MapView _map;
	private boolean       _myLocationEnabled = false;
	private boolean       _compassEnabled    = false;

	public MyLocationOverlay(Context context, MapView mapView)
	{
		_context = context;
		_map     = mapView;
	}

	public boolean enableMyLocation()
	{
		_myLocationEnabled = true;
		return(true);
	}

	public void disableMyLocation()
	{
		_myLocationEnabled = false;
	}

	public boolean isMyLocationEnabled()
	{
		return(_myLocationEnabled);
	}

	public void disableCompass()
	{
		_compassEnabled = false;
	}

	public boolean isCompassEnabled()
	{
		return(_compassEnabled);
	}
}
