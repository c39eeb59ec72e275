/*
 * Shows each list row as a horizontal strip of up to ten photo thumbnails, one row per JSON array
 * of photo objects. getView reuses the row's wrapper, binds each slot to the matching array
 * element, and queues a scroll to the shared offset _stateX. onScrollChanged records that offset
 * from any strip as the user scrolls, so every row bound afterwards opens at the same place. Each
 * scroll and each rebind also updates the left and right arrow indicators, and tapping a shown
 * photo passes its JSON object to the one registered PhotoDetailListener.
 */
package com.apps.foundry.tempo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.component.AsyncImageLoader;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.element.ObservableHorizontalScrollView;
import com.apps.foundry.tempo.element.PhotoImageView;
import com.apps.foundry.tempo.wrapper.NewsPhotoDetailScrollViewWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsPhotoDetailScrollViewAdapter extends ArrayAdapter<JSONArray> implements ObservableHorizontalScrollView.ScrollViewListener, View.OnClickListener {
	private ListView _listView;
	/**
	 * Horizontal offset in pixels shared by all rows. onScrollChanged writes it and getView
	 * applies it to each row, so the rows share one scroll position rather than each keeping its
	 * own.
	 */
	public int _stateX = 0;
	@SuppressWarnings("unused")
	private AsyncImageLoader _asyncImageLoader;
	/**
	 * Null until addPhotoDetailListener is called; onClick does nothing while it is null.
	 */
	private PhotoDetailListener _listener;
	
	public NewsPhotoDetailScrollViewAdapter(Activity activity, final JSONArray data, final ListView listView)
	{
		super(activity, R.layout.news_photo_detail_hsv);
		this._listView = listView;
		this._asyncImageLoader = new AsyncImageLoader();
		this._listener = null;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
        Activity activity = (Activity) getContext();
        View rowView = convertView;
        JSONArray jsData = getItem(position);
        NewsPhotoDetailScrollViewWrapper wrapper;
        
        // A new row is inflated and its wrapper cached in the tag. A recycled row reuses that
        // wrapper, so every slot is rebound below, which clears the previous row's photos.
        if (rowView == null)
        {
        	final LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.news_photo_detail_hsv, null);
            wrapper = new NewsPhotoDetailScrollViewWrapper(rowView);
            rowView.setTag(wrapper);
        }
        else
        {
        	wrapper = (NewsPhotoDetailScrollViewWrapper) rowView.getTag();
        }
        
        final ObservableHorizontalScrollView horizontalView = wrapper.getHorizontalScrollView();
        horizontalView.setHorizontalScrollBarEnabled(false);
        // Set on every bind, so a recycled strip reports its scrolling to this adapter.
        horizontalView.setScrollViewListener(this);
        
        final PhotoImageView photoButton1 = wrapper.getImageButton1();
        final PhotoImageView photoButton2 = wrapper.getImageButton2();
        final PhotoImageView photoButton3 = wrapper.getImageButton3();
        final PhotoImageView photoButton4 = wrapper.getImageButton4();
        final PhotoImageView photoButton5 = wrapper.getImageButton5();
        final PhotoImageView photoButton6 = wrapper.getImageButton6();
        final PhotoImageView photoButton7 = wrapper.getImageButton7();
        final PhotoImageView photoButton8 = wrapper.getImageButton8();
        final PhotoImageView photoButton9 = wrapper.getImageButton9();
        final PhotoImageView photoButton10 = wrapper.getImageButton10();
        
        // Slot index follows array index; the switch maps indexes 0 to 9 onto the wrapper's ten
        // slots, and photos past the tenth get no slot. Every slot is bound, so one past the last
        // photo of a recycled row goes to the disabled branch.
        for (int index = 0; index < 10; index++)
        {
        	PhotoImageView photoButton = null;
        	
        	switch(index) {
        		case 0:
        			photoButton = photoButton1;
        			break;
        		case 1:
        			photoButton = photoButton2;
        			break;
        		case 2:
        			photoButton = photoButton3;
        			break;
        		case 3:
        			photoButton = photoButton4;
        			break;
        		case 4:
        			photoButton = photoButton5;
        			break;
        		case 5:
        			photoButton = photoButton6;
        			break;
        		case 6:
        			photoButton = photoButton7;
        			break;
        		case 7:
        			photoButton = photoButton8;
        			break;
        		case 8:
        			photoButton = photoButton9;
        			break;
        		case 9:
        			photoButton = photoButton10;
        			break;
        		default:
        			break;
        	}
        	
        	// Styling is applied to every slot, including ones about to be hidden, so a slot shown
        	// on a later bind needs no extra setup.
        	photoButton.setPadding(5, 5, 5, 5);
        	photoButton.setScaleType(ImageView.ScaleType.FIT_XY);
        	photoButton.setBackgroundColor(Util.hexColorToInt("BCBCBC"));
        	
        	JSONObject jsSubData = null;
        	// Stays empty when the element or its "imageUrl" key is missing, which sends the slot
        	// to the disabled branch, where it is hidden.
        	String imageUrl = "";
        	
        	// getJSONObject throws for an index at or past the array length. For a row of three
        	// photos, indexes 3 to 9 land in the catch and those slots are hidden.
        	try {
        		jsSubData = jsData.getJSONObject(index);
        		imageUrl = jsSubData.get("imageUrl").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	if (!imageUrl.equals("")) {
        		photoButton.setVisibility(View.VISIBLE);
        		photoButton.setEnabled(true);
	        	photoButton.setOnClickListener(this);
	        	// The URL is kept as the view tag and the whole object as its data; onClick hands
	        	// that data to the listener.
	        	photoButton.setTag(imageUrl);
	        	photoButton.setData(jsSubData);
        	} else {
        		photoButton.setImageDrawable(null);
        		photoButton.setEnabled(false);
        		photoButton.setVisibility(View.GONE);
        	}
        }
        
        // Posted rather than run now, so the scroll and the indicator measurements happen after
        // the returned row has been handed to the list and laid out.
        horizontalView.post(new Runnable() {
            @Override
            public void run() {
            	horizontalView.scrollTo(_stateX, 0);
            	showIndicator(horizontalView);
            }
        });
        
        return rowView;
	}
	
	/**
	 * Shows or hides the arrows on either side of the strip, taking the strip's parent
	 * LinearLayout to hold the left arrow at child 0 and the right arrow at child 2. The left
	 * arrow shows once the shared offset reaches 50 pixels. The right arrow uses the gap between
	 * the last child's right edge and the visible right edge: with a content right edge of 1200, a
	 * width of 480 and a scroll of 700, the gap is 20, which is under 50, so the arrow is hidden.
	 */
	private void showIndicator(ObservableHorizontalScrollView scrollView)
	{
		LinearLayout layout = (LinearLayout) scrollView.getParent();
		ImageView scrollLeftIndicator = (ImageView)layout.getChildAt(0);
		ImageView scrollRightIndicator = (ImageView)layout.getChildAt(2);
		if (_stateX < 50)
        {
            scrollLeftIndicator.setVisibility(View.INVISIBLE);
        }
        else
        {
            scrollLeftIndicator.setVisibility(View.VISIBLE);
        }
		
		View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
		
        int diff = view.getRight() - (scrollView.getWidth() + scrollView.getScrollX());
        if (diff < 50)
        {
            scrollRightIndicator.setVisibility(View.INVISIBLE);
        }
        else
        {
            scrollRightIndicator.setVisibility(View.VISIBLE);
        }
	}
	
	//get state
    @Override
    public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Stored before the indicator update, because showIndicator reads _stateX for the left
        // arrow.
        _stateX = x;
        showIndicator(scrollView);
    }
    
    @Override
	public void onClick(View v) {
		if (this._listener != null) {
			// The cast holds because getView gives this listener only to PhotoImageView slots.
			PhotoImageView view = (PhotoImageView)v;
			this._listener.updateSelected(view.getData());
		}
	}
    
    public static interface PhotoDetailListener {
    	void updateSelected(final JSONObject data);
    }
    
    /**
     * Replaces any earlier listener rather than adding to a list; passing null turns tap reporting
     * off.
     */
    public void addPhotoDetailListener(final PhotoDetailListener listener) {
    	this._listener = listener;
    }
}
