/* Stand-in for the Google Maps add-on MapController: moves and zooms its MapView. */
package com.google.android.maps;

public class MapController
{
	private final MapView _map;

	MapController(MapView map)
	{
		_map = map;
	}

	/**
	 * Returns nothing here; the add-on's setZoom returns the zoom level actually set.
	 */
	public void setZoom(int zoomLevel)
	{
		_map.moveTo(_map.getMapCenter(), zoomLevel);
	}

	public void setCenter(GeoPoint point)
	{
		_map.moveTo(point, _map.getZoomLevel());
	}

	/** No animation here: the map moves at once. */
	public void animateTo(GeoPoint point)
	{
		setCenter(point);
	}
}
