/*
 * Shows sites from a JSON array as tappable balloon pins on a Google map, together with the user's
 * location and an address line, and fades itself in or out. setData stores the array, fitPoints
 * picks zoom and center from the nearest and farthest sites, then a SitesOverlay built from that
 * same stored array replaces every overlay except the location one. Taps on the close button and
 * on balloons go to a single listener. setVisibilityWithAnimation stores a target visibility that
 * the animation callbacks apply at the start or end of the fade.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempoMapView extends LinearLayout implements View.OnClickListener, Animation.AnimationListener
{
	/**
	 * Set by addTempoMapViewListener, which replaces any earlier listener; while null, taps are
	 * dropped.
	 */
	private TempoMapViewListener _listener       = null;
	private MapView              _map;
	private MyLocationOverlay	 _me;
	private TextView             _locationInformation;
	private Drawable			 _marker;
	private String				 _address;
	/**
	 * Assigned by setData and read both by fitPoints and by the SitesOverlay constructor, so it
	 * must be set before either runs.
	 */
	private JSONArray	         _list;
	/**
	 * Target of the running fade; onAnimationStart applies it when VISIBLE and onAnimationEnd when
	 * GONE.
	 */
	private int                  _visibility;
	private ImageButton          _closeButton;

	public TempoMapView(Context context)
	{
		super(context);

		initialize();
	}

	public TempoMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initialize();
	}

	private void initialize()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.inflate_map, this, true);

		_locationInformation = (TextView)    findViewById(R.id.location_information);
		_closeButton         = (ImageButton) findViewById(R.id.close_button);
		
		_closeButton.setOnClickListener(this);

		_marker = getResources().getDrawable(R.drawable.maps_pin);
		// Gives the pin bounds equal to its own size with the top-left corner at the origin; draw
		// later shifts them with boundCenterBottom.
		_marker.setBounds(0, 0, _marker.getIntrinsicWidth(), _marker.getIntrinsicHeight());

		_map    = (MapView)findViewById(R.id.map);
		_map.setBuiltInZoomControls(true);
		
		_me     = new MyLocationOverlay(getContext(), _map);
		_me.disableCompass();
		// The location overlay is added once here and is the one overlay setData keeps when it
		// replaces the site pins.
		_map.getOverlays().add(_me);
	}

	private GeoPoint getPoint(double lat, double lon)
	{
		// GeoPoint takes microdegrees, so degrees are scaled by a million and truncated, e.g.
		// latitude -6.2 becomes -6200000.
		return(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
	}
	
	public void enableLocation(boolean isEnable)
	{
	    if(isEnable)
	    {
	        _me.enableMyLocation();
	    }
	    else
	    {
	        _me.disableMyLocation();
	    }
	}
	
	public void setVisibilityWithAnimation(int visibility)
	{
	    // The view is made visible before the fade so a fade-out can be seen; a fade-in starts at
	    // alpha 0, so nothing flashes.
	    super.setVisibility(View.VISIBLE);
	   
	    _visibility = visibility;
	    
	    startAnimation(animateAlpha());
	}
	
	private Animation animateAlpha()
	{
	    float alphaStart;
	    float alphaEnd;
	    
	    // VISIBLE fades in from 0 to 1; any other value fades out from 1 to 0.
	    if(_visibility==View.VISIBLE)
	    {
	        alphaStart = 0.0f;
	        alphaEnd   = 1.0f;
	    }
	    else
	    {
	        alphaStart = 1.0f;
	        alphaEnd   = 0.0f;
	    }
	    
	    AlphaAnimation animation = new AlphaAnimation(alphaStart, alphaEnd);
	    animation.setStartTime(Animation.START_ON_FIRST_FRAME);
	    animation.setDuration(500);
	    animation.setInterpolator(new AccelerateInterpolator());
	    animation.setAnimationListener(this);
	    
	    return animation;
	}
	
	public void setAddress(String address)
	{
		_address = address;
		if(_address==null)
		{
			// A null address falls back to a fixed default region text.
			_address = "Jakarta Capital Region, Indonesia";
		}
		_locationInformation.setText(_address);
	}
	
	public void setData(JSONArray list)
	{
		// An empty array returns early and leaves the current pins and camera as they were.
		if(list.length()<1)return;
		
		_list = list;
		
		// Runs before the overlay is built; both read the _list just stored.
		fitPoints();
		
		SitesOverlay itemizedOverlay = new SitesOverlay(_marker);

		itemizedOverlay.setBalloonBottomOffset(45);
		
		// remove all overlays except the location overlay
		Iterator<Overlay> iterator = _map.getOverlays().iterator();
		while (iterator.hasNext())
		{
			// Each overlay is compared with equals against the location overlay, so earlier site
			// overlays are dropped and only the location one stays.
			if(!iterator.next().equals(_me))iterator.remove();
		}
		
		_map.getOverlays().add(itemizedOverlay);
	}
	
	/**
	 * Pins are built from the outer _list at construction; _items and _sites are filled together
	 * so a balloon index finds the JSON object of its own pin.
	 */
	private class SitesOverlay extends BalloonItemizedOverlay<OverlayItem>
	{
		private List<OverlayItem> _items   = new ArrayList<OverlayItem>();
		private List<JSONObject>  _sites   = new ArrayList<JSONObject>();
		/**
		 * Shadows the outer _marker; draw uses this copy.
		 */
		private Drawable		  _marker  = null;
		
		public SitesOverlay(Drawable marker)
		{
			super(marker, _map);

			_marker = marker;
			
			for(int i=0;i<_list.length();i++)
			{
				try 
				{
					JSONObject data    = _list.getJSONObject(i);
					double     latitude  = Double.valueOf(data.get("latitude").toString());
					double     longitude = Double.valueOf(data.get("longitude").toString());
					String	   topic     = data.getString("title");
					String     content   = data.getString("shortContent");
					
					OverlayItem item     = new OverlayItem(getPoint(latitude, longitude), topic, content);
					_items.add(item);
					_sites.add(data);

				} 
				catch (JSONException e) 
				{
					// An entry with a missing or unreadable field is logged and skipped, so it
					// gets no pin.
					e.printStackTrace();
				}
			}
			
			// populate tells the ItemizedOverlay base the items are ready; it reads them back
			// through size and createItem.
			populate();
		}

		public void addOverlay(OverlayItem overlay)
		{
			_items.add(overlay);
			populate();
		}

		@Override
		protected OverlayItem createItem(int i)
		{
			return(_items.get(i));
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
			super.draw(canvas, mapView, shadow);
			// boundCenterBottom moves the marker's bounds so the bottom-center of the pin marks
			// the point.
			boundCenterBottom(_marker);
		}

		@Override
		protected boolean onBalloonTap(int i)
		{
			// The balloon index is an item index, which differs from the _list index once an entry has
			// been skipped.
			if(_listener!=null)_listener.mapBalloonDidTap(_sites.get(i));
			return(true);
		}

		public int size()
		{
			return(_items.size());
		}

	}
	
	/**
	 * Spherical law of cosines: the central angle in degrees times 60 gives nautical miles, times
	 * 1.1515 statute miles, times 1.609344 kilometers; e.g. two points one degree of latitude
	 * apart on one meridian give about 111.19 km.
	 */
	public double calculateDistance(double lat1, double lon1, double lat2, double lon2)
    {
        double theta = lon1 - lon2;
        double dist = Math.sin(Util.deg2rad(lat1)) * Math.sin(Util.deg2rad(lat2)) + Math.cos(Util.deg2rad(lat1)) * Math.cos(Util.deg2rad(lat2)) * Math.cos(Util.deg2rad(theta));
        dist = Math.acos(dist);
        dist = Util.rad2deg(dist);
        return dist * 60 * 1.1515 * 1.609344;
    }
	
	private int getZoom(long distance)
	{
	    // Maps a rounded span in km to a zoom level, wider for larger spans; e.g. 111 falls in 101
	    // to 199 and gives 9, and negative values keep the default 15.
	    int zoom = 15;
	    if(distance >= 0 && distance <= 1)zoom = 15;
	    else if(distance>=2   && distance<=3   )zoom = 14;
	    else if(distance>=4   && distance<=5   )zoom = 13;
	    else if(distance>=6   && distance<=15  )zoom = 12;
	    else if(distance>=16  && distance<=30  )zoom = 11;
	    else if(distance>=31  && distance<=100 )zoom = 10;
	    else if(distance>=101 && distance<=199 )zoom = 9;
	    else if(distance>=200 && distance<=299 )zoom = 8;
	    else if(distance>=300 && distance<=499 )zoom = 7;
	    else if(distance>=500 && distance<=799 )zoom = 6;
	    else if(distance>=800 && distance<=999 )zoom = 5;
	    else if(distance>=1000&& distance<=5000)zoom = 4;
	    else if(distance>=5001&& distance<=9999)zoom = 3;
	    else if(distance>=10000                )zoom = 2;
	    
	    return zoom;
	}
	
	private void fitPoints()
	{
	    if(_list.length()<1)return;
	    
	    double maxDistance = 0;
	    // The high start lets the first smaller distance replace it; if no distance is below it,
	    // index 0 stays the nearest.
	    double minDistance = 3600;
	    int    maxIndex    = 0;
	    int    minIndex    = 0;
	    
        for(int i=0;i<_list.length();i++)
        {
            try 
            {
                // The distance field only chooses nearest and farthest; the span below is
                // recomputed from their coordinates.
                double     distance  = _list.getJSONObject(i).getDouble("distance");
                
                if (distance>maxDistance)
                {
                    maxDistance = distance;
                    maxIndex    = i;
                }
                if (distance<minDistance)
                {
                    minDistance = distance;
                    minIndex    = i;
                }
                
                JSONObject nearest  = _list.getJSONObject(minIndex);
                JSONObject farthest = _list.getJSONObject(maxIndex);
                
                // The distance in km between the nearest and the farthest site.
                double span = calculateDistance(Double.valueOf(nearest.get("latitude").toString()),  Double.valueOf(nearest.get("longitude").toString()),  Double.valueOf(farthest.get("latitude").toString()),  Double.valueOf(farthest.get("longitude").toString()));
                // Zoom and center are set on every pass with the extremes found so far, so the
                // last readable entry decides the final view.
                _map.getController().setZoom(getZoom(Math.round(span)));
                // The map centers on the nearest site, not on the midpoint of the two.
                _map.getController().setCenter(getPoint(Double.valueOf(nearest.get("latitude").toString()),  Double.valueOf(nearest.get("longitude").toString())));
            } 
            catch (JSONException e) 
            {
                // A read error skips this entry both for the extremes and for that pass's camera
                // update.
                e.printStackTrace();
            }
        }
	}
	
    @Override
    public void onClick(View v) 
    {
        if(_listener!=null)_listener.mapCloseButtonDidTap();
    }
    
    public interface TempoMapViewListener
    {
        void mapCloseButtonDidTap();
        void mapBalloonDidTap(JSONObject site);
    }

    public void addTempoMapViewListener(TempoMapViewListener listener)
    {
        _listener = listener;
    }

    @Override
    public void onAnimationEnd(Animation animation) 
    {
        // Hiding waits for the fade-out to finish so the view stays on screen while it fades.
        if(_visibility == View.GONE)
        {
            super.setVisibility(_visibility);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationStart(Animation animation) 
    {
        if(_visibility == View.VISIBLE)
        {
            super.setVisibility(_visibility);
        }
    }
}
