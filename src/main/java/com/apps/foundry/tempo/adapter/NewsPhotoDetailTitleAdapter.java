/*
 * Builds title rows that show an item's created date and title from a JSONObject. Each call
 * inflates a fresh row instead of reusing convertView, and a missing key leaves that text empty
 * instead of failing.
 */
package com.apps.foundry.tempo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.wrapper.NewsPhotoDetailTitleWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsPhotoDetailTitleAdapter extends ArrayAdapter<JSONObject> {

	public NewsPhotoDetailTitleAdapter(Activity activity, final JSONObject data) {
		super(activity, R.layout.news_photo_detail_title);
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
        Activity activity = (Activity) getContext();
        View rowView = convertView;
        JSONObject data = getItem(position);
        
        final LayoutInflater inflater = activity.getLayoutInflater();
        rowView = inflater.inflate(R.layout.news_photo_detail_title, null);
        
        // A null item still returns the inflated layout, with its text fields left as the layout
        // defines them.
        if (data != null) {
        	NewsPhotoDetailTitleWrapper wrapper = new NewsPhotoDetailTitleWrapper(rowView);
        	TextView txtDate = wrapper.getTxtDate();
        	TextView txtTitle = wrapper.getTxtTitle();
        	
	        try {
				txtDate.setText(data.get("created").toString());
			} catch (JSONException e) {
				txtDate.setText("");
			}
	
	        try {
				txtTitle.setText(data.get("title").toString());
			} catch (JSONException e) {
				txtTitle.setText("");
			}
        }

        return rowView;
	}
}
