/*
 * Lays out photo galleries two to a row. The constructor adds each inner JSONArray of the given
 * array as one item, and getView fills the left cell from index 0 and the right from index 1. Each
 * cell shows a title, a photo count, a grey placeholder tagged with the thumbnail URL and an
 * unread marker. Clicking a cell hands the JSONObject stored in its tag to the registered
 * NewsPhotoListener, if there is one.
 */
package com.apps.foundry.tempo.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.wrapper.NewsPhotoWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsPhotoAdapter extends ArrayAdapter<JSONArray> implements View.OnClickListener {

	private NewsPhotoListener _listener = null;

	public NewsPhotoAdapter(Activity context, JSONArray list, ListView listView) {
		// Elements that are not arrays throw, are printed and are skipped. For example,
		// [[a,b],[c],"x"] yields two items.
		super(context, R.layout.news_photo_cell);

		for (int i = 0; i < list.length(); i++) {
			try {
				this.add(list.getJSONArray(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Activity context = (Activity) getContext();
		View rowView = convertView;
		final JSONArray photoPair = getItem(position);
		NewsPhotoWrapper wrapper = null;

		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();

			rowView = inflater.inflate(R.layout.news_photo_cell, null);

			wrapper = new NewsPhotoWrapper(rowView);
			rowView.setTag(wrapper);
		} else {
			wrapper = (NewsPhotoWrapper) rowView.getTag();
		}

		if (photoPair == null)
			return rowView;

		LinearLayout photoLayout1 = wrapper.getPhotoLayout1();
		LinearLayout photoLayout2 = wrapper.getPhotoLayout2();
		final ImageView imageView = wrapper.getImageView();
		final ImageView imageView2 = wrapper.getImageView2();

		final TextView titleView1 = wrapper.getTitleView1();
		final TextView totalView1 = wrapper.getTotalView1();
		final TextView titleView2 = wrapper.getTitleView2();
		final TextView totalView2 = wrapper.getTotalView2();
		
		final ImageView readIndicatorImageView1 = wrapper.getReadIndicatorImageView1();
		final ImageView readIndicatorImageView2 = wrapper.getReadIndicatorImageView2();
		
		try {
			// A missing field throws and stops filling this cell at that point. Fields set before
			// it keep their new values; later ones keep the recycled row's values.
			JSONObject subData = photoPair.getJSONObject(0);
			photoLayout1.setOnClickListener(this);
			// onClick hands this tag to the listener.
			photoLayout1.setTag(subData);

			titleView1.setText(subData.getString("title"));
			// For example, "photoTotal" "12" shows "(12 photos)".
			totalView1.setText("(" + subData.getString("photoTotal") + " photos)");

			String url = subData.getString("thumbnailUrl");

			// clear the image and tag the view with its url
			if (!url.equals("")) {
				imageView.setVisibility(View.VISIBLE);

				// With the drawable cleared, the grey background is what shows in the cell.
				imageView.setBackgroundColor(Color.GRAY);
				imageView.setImageDrawable(null);

				imageView.setTag(url);
			} else {
				imageView.setVisibility(View.GONE);
			}
			
			String isRead = subData.getString("isRead");
			// "1" hides the unread marker; INVISIBLE keeps its space in the layout. Any other
			// value shows it.
			if(isRead.equals("1")){
				readIndicatorImageView1.setVisibility(View.INVISIBLE);
			}else{
				readIndicatorImageView1.setVisibility(View.VISIBLE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The right cell shows only when the row holds a second entry.
		photoLayout2.setVisibility(photoPair.length() > 1 ? View.VISIBLE : View.INVISIBLE);
		try {
			// For a one-entry row this throws, and the catch leaves the hidden right cell with its
			// recycled contents.
			JSONObject subData2 = photoPair.getJSONObject(1);
			photoLayout2.setOnClickListener(this);
			photoLayout2.setTag(subData2);

			titleView2.setText(subData2.getString("title"));
			totalView2.setText("(" + subData2.getString("photoTotal") + " photos)");

			String url = subData2.getString("thumbnailUrl");

			// clear the image and tag the view with its url
			if (!url.equals("")) {
				imageView2.setVisibility(View.VISIBLE);

				imageView2.setBackgroundColor(Color.GRAY);
				imageView2.setImageDrawable(null);

				imageView2.setTag(url);
			} else {
				imageView2.setVisibility(View.GONE);
			}
			
			String isRead = subData2.getString("isRead");
			if(isRead.equals("1")){
				readIndicatorImageView2.setVisibility(View.INVISIBLE);
			}else{
				readIndicatorImageView2.setVisibility(View.VISIBLE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rowView;
	}

	/**
	 * Only one listener is held: a later call replaces it, and null stops clicks from being
	 * forwarded.
	 */
	public void addNewsPhotoListener(NewsPhotoListener theListener) {
		this._listener = theListener;
	}

	public interface NewsPhotoListener {
		public void startPhotoDetailActivity(Object data);
	}

	@Override
	public void onClick(View v) {
		// With no listener set, the click is ignored.
		if (_listener != null) {
			_listener.startPhotoDetailActivity(v.getTag());
		}
	}
}
