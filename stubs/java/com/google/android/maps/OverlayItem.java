/* Stand-in for the Google Maps add-on OverlayItem: a point with a title and a snippet. */
package com.google.android.maps;

public class OverlayItem
{
	private final GeoPoint _point;
	private final String   _title;
	private final String   _snippet;

	public OverlayItem(GeoPoint point, String title, String snippet)
	{
		_point   = point;
		_title   = title;
		_snippet = snippet;
	}

	public GeoPoint getPoint()
	{
		return(_point);
	}

	public String getTitle()
	{
		return(_title);
	}

	public String getSnippet()
	{
		return(_snippet);
	}
}
