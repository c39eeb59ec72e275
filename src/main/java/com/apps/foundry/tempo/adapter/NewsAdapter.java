/*
 * Builds news list rows from JSON objects copied out of a JSONArray. When banners are on, the
 * position Global.BANNER_IN_LIST_INDEX is drawn as a banner row with its own layout, and every
 * other position is a news cell. A news cell shows a title, a summary, a thumbnail placeholder, a
 * read marker, an optional distance and an edit-mode delete button whose taps come back to
 * onClick. Banner images come through AsyncImageLoader; the callback finds the row by its URL tag,
 * and the listener is told through bannerDidLoad.
 */
package com.apps.foundry.tempo.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.component.AsyncImageLoader;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.element.BannerView;
import com.apps.foundry.tempo.wrapper.BannerWrapper;
import com.apps.foundry.tempo.wrapper.NewsWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends ArrayAdapter<JSONObject>implements View.OnClickListener {
	private ListView _listView;
	private static final int NEWS_TYPE = 0;
	private static final int BANNER_TYPE = 1;
	/**
	 * Set this before the adapter is attached to the list, because ListView reads getViewTypeCount
	 * at that point.
	 */
	private boolean _isHasBanner = true;
	private boolean _isShouldShowDistance = false;
	/**
	 * These tags mark the delete and content layouts of a news cell.
	 */
	private static final Integer DELETE_LAYOUT=1;
	private static final Integer CONTENT_LAYOUT=2;

	public static interface NewsAdapterListener {
		public void bannerDidLoad();
		public void deleteButtonDidTap(JSONObject jsonData);
	}

	private NewsAdapterListener _listener = null;

	private AsyncImageLoader _asyncImageLoader;

	public NewsAdapter(Activity activity, JSONArray objects, ListView list) {
		super(activity, R.layout.news_cell);

		_listView = list;
		_asyncImageLoader = new AsyncImageLoader();

		// Entries that are not objects are skipped, which moves every later item up one position.
		for (int i = 0; i < objects.length(); i++) {
			try {
				this.add(objects.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getViewTypeCount() {
		return _isHasBanner ? 2 : 1;
	}

	@Override
	public int getItemViewType(int position) {
		// The banner takes a real data position, and its object must hold "isEmpty" and "banner"
		// instead of news fields.
		if ((position == Global.BANNER_IN_LIST_INDEX) && _isHasBanner) {
			return BANNER_TYPE;
		} else {
			return NEWS_TYPE;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Activity context = (Activity) getContext();
		View rowView = convertView;
		Object rowWrapper = null;

		int rowType = getItemViewType(position);
		// The inflated layout and wrapper follow the row type. ListView recycles views only within
		// the same type, so the tag always holds the matching wrapper.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();

			switch (rowType) {
				case NEWS_TYPE:
					rowView = inflater.inflate(R.layout.news_cell, null);
					rowWrapper = new NewsWrapper(rowView);
					break;
	
				case BANNER_TYPE:
					rowView = inflater.inflate(R.layout.banner_cell, null);
					rowWrapper = new BannerWrapper(rowView);
					break;
			}

			rowView.setTag(rowWrapper);
		} else {
			switch (rowType) {
				case NEWS_TYPE:
					rowWrapper = rowView.getTag();
					break;
	
				case BANNER_TYPE:
					rowWrapper = rowView.getTag();
					break;
			}
		}

		final JSONObject jsonData = getItem(position);
		if (jsonData == null) {
			return rowView;
		}

		switch (rowType) {
			case NEWS_TYPE: {
				NewsWrapper wrapper = ((NewsWrapper) rowWrapper);

				ImageView imageView = wrapper.getImageView();					// photo ImageView
				ImageView readIndicatorImageView = wrapper.getReadIndicatorImageView();		// read indicator ImageView

				TextView titleView = wrapper.getTitleView();					// Title TextView
				TextView subtitleView = wrapper.getSubtitleView();
				TextView distanceTitle = wrapper.getDistanceView();					// distance title
				// Reset to 3 on every bind, because a shown distance lowers it to 2 and rows are
				// recycled.
				subtitleView.setMaxLines(3);
				
				ImageView delete_button = wrapper.getDeleteButton();
				// The adapter itself handles the tap, and the row's JSON object is put on the
				// button so onClick knows which item was hit.
				delete_button.setOnClickListener(this);
				delete_button.setTag(jsonData);

				// Hidden by default and shown only when the item has a "distance" and distance
				// display is on.
				distanceTitle.setVisibility(View.GONE);
				try {
					// A missing "isNeedDelete" throws, and the plain delete icon is used.
					boolean isNeedDelete = jsonData.getBoolean("isNeedDelete");
					if (isNeedDelete){
						delete_button.setImageResource(R.drawable.bar_delete_selected);
					}else{
						delete_button.setImageResource(R.drawable.bar_delete);
					}
				}catch(JSONException ex){
					delete_button.setImageResource(R.drawable.bar_delete);
				}
				try {
					Object distance = jsonData.get("distance");
					if ((distance !=null)&&(_isShouldShowDistance)) {
						double distanceValue = jsonData.getDouble("distance");
						// For example, 3.14159 becomes "3.14" followed by the km string; the
						// format uses the default locale.
						String distanceString = String.format("%.2f", distanceValue);
						distanceString += " " + getContext().getString(R.string.km);
						distanceTitle.setVisibility(View.VISIBLE);
						distanceTitle.setText(distanceString);
						subtitleView.setMaxLines(2);
						
					}
				} catch (JSONException e) {
					distanceTitle.setVisibility(View.GONE);
				}
				
				try {
					// get throws when "isEditing" is absent, which skips this block and leaves the
					// delete layout as it was.
					Object isEdit = jsonData.get("isEditing");
					if (isEdit !=null){
						LinearLayout content_layout = wrapper.getContentLayout();
						content_layout.setTag(CONTENT_LAYOUT);
						
						RelativeLayout delete_layout = wrapper.getDeleteLayout();
						delete_layout.setTag(DELETE_LAYOUT);
						boolean isEditing = jsonData.getBoolean("isEditing");
						if(isEditing){
							delete_layout.setVisibility(View.VISIBLE);
							
						}else{
							delete_layout.setVisibility(View.GONE);
						}
					
					}
				} catch (JSONException e) {
					
				}

				try {
					String imageUrl = jsonData.getString("thumbnailUrl");
					// A non-empty URL shows a gray, empty image tagged with the URL, and no
					// loading is started here; an empty URL hides the image.
					if (!imageUrl.equals("")) {
						imageView.setVisibility(View.VISIBLE);
						imageView.setBackgroundColor(Color.GRAY);
						imageView.setImageBitmap(null);
						imageView.setTag(imageUrl);
					} else {
						imageView.setVisibility(View.GONE);
					}
					titleView.setText(jsonData.getString("title"));
					titleView.setTypeface(Global.FONT_NAME);
	
					subtitleView.setText(jsonData.getString("shortContent"));
					subtitleView.setTypeface(Global.FONT_NAME);
	
					// The unread marker is hidden only when "isRead" is the string "1".
					String isRead = jsonData.getString("isRead");
					if (isRead.equals("1")) {
						readIndicatorImageView.setVisibility(View.INVISIBLE);
					} else {
						readIndicatorImageView.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					// A missing key stops the rest of this bind, so the later views keep their
					// previous content.
					e.printStackTrace();
				}
				
			} break;

			case BANNER_TYPE: {
				
				BannerWrapper wrapper = (BannerWrapper) rowWrapper;
				final BannerView bannerView = wrapper.getBannerView();
				try {
					String status = jsonData.getString("isEmpty");
					// An "isEmpty" of "1" hides the banner.
					if (status.equals("1")){
						bannerView.setVisibility(View.GONE);
					}else{
						JSONObject banner = jsonData.getJSONObject("banner");
						String imageUrl = banner.getString("thumbnailUrl");
						// The tag lets the load callback find this view with findViewWithTag. If
						// the row has been reused for another URL, the lookup fails and no image
						// is set.
						bannerView.setTag(imageUrl);
						bannerView.setVisibility(View.GONE);
						
						// Update image in case need
						if (!imageUrl.equals("")) {
							bannerView.setVisibility(View.VISIBLE);
	
							// loadDrawable returns a cached drawable at once, or null and later
							// calls imageLoaded.
							Drawable cachedImage = _asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
	
								@Override
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									BannerView b = (BannerView) _listView
											.findViewWithTag(imageUrl);
									if ((b != null) && (imageDrawable != null)) {
										Bitmap bitmap = ((BitmapDrawable) imageDrawable)
											.getBitmap();
										b.setImageBitmap(bitmap);
									}
	
									// bannerDidLoad is called even when no view with the tag is
									// found.
									if (_listener != null) {
										_listener.bannerDidLoad();
									}
								}
							});
	
							// If there is a cached image for this cover, set it
							if (cachedImage != null) {
								Bitmap bitmap = ((BitmapDrawable) cachedImage).getBitmap();
								bannerView.setImageBitmap(bitmap);
	
								if (_listener != null) {
									_listener.bannerDidLoad();
								}
							} else {
								// If null, clear the image until it is loaded
								bannerView.setImageDrawable(null);
							}
						}
					}
				} catch (JSONException e) {
					Util.log("BANNER CATCH");
					e.printStackTrace();
				}
				
				
			} break;
		}

		return rowView;
	}

	/**
	 * Takes effect only for rows bound after the call.
	 */
	public void setIsShouldShowDistance (boolean isShouldShowDistance) {
		_isShouldShowDistance = isShouldShowDistance;
	}

	public void setIsHasBanner (boolean isHasBanner) {
		_isHasBanner = isHasBanner;
	}

	public void addNewsAdapterListener(NewsAdapterListener newsAdapterListener) {
		// Holds a single listener; each call replaces the previous one.
		_listener = newsAdapterListener;
	}

	@Override
	public void onClick(View v) {
		// Only the icon is flipped here, using the item's current "isNeedDelete"; the JSON is not
		// changed, so the next bind shows whatever that flag holds then.
		ImageView button = (ImageView)v;
		JSONObject jsonData = (JSONObject)button.getTag();
		try {
			boolean isNeedDelete = jsonData.getBoolean("isNeedDelete");
			if (isNeedDelete){
				button.setImageResource(R.drawable.bar_delete);
			}else{
				button.setImageResource(R.drawable.bar_delete_selected);
			}
		}catch(JSONException ex){
			button.setImageResource(R.drawable.bar_delete_selected);
		}
		if (_listener!=null){
			_listener.deleteButtonDidTap(jsonData);
		}
	}
}
