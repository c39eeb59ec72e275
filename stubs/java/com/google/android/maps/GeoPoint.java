/* Stand-in for the Google Maps add-on GeoPoint: a latitude and longitude in microdegrees. */
package com.google.android.maps;

public class GeoPoint
{
	private final int _latitudeE6;
	private final int _longitudeE6;

	/**
	 * Stored as given; the add-on clamps latitude to ±80° and normalizes longitude.
	 */
	public GeoPoint(int latitudeE6, int longitudeE6)
	{
		_latitudeE6  = latitudeE6;
		_longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6()
	{
		return(_latitudeE6);
	}

	public int getLongitudeE6()
	{
		return(_longitudeE6);
	}

	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof GeoPoint))return(false);
		GeoPoint point = (GeoPoint) other;
		return(point._latitudeE6 == _latitudeE6 && point._longitudeE6 == _longitudeE6);
	}

	@Override
	public int hashCode()
	{
		return(_latitudeE6 * 31 + _longitudeE6);
	}

	@Override
	public String toString()
	{
		return(_latitudeE6 + "," + _longitudeE6);
	}
}
