/*
 * Renders a list of comment JSON objects into comment_cell rows. It reuses recycled rows through a
 * CommentWrapper kept as each row's tag, and shows each comment's time, decoded user name and
 * decoded content. Every row is disabled, so the list ignores taps.
 */
package com.apps.foundry.tempo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.HTMLDecoder;
import com.apps.foundry.tempo.wrapper.CommentWrapper;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;

public class CommentAdapter extends ArrayAdapter<JSONObject>{
	private ListView _listView;
	Activity _context;
	View rowView;
	public CommentAdapter(Activity activity,
			List<JSONObject> objects, ListView list) {
		super(activity, R.layout.comment_cell, objects);
		_listView = list;
		_context = activity;
		
	}
	@Override
	public boolean areAllItemsEnabled()
	{
	// Together with isEnabled, this makes every row unselectable and not clickable.
	return false;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
	return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity context = (Activity) getContext();
		rowView = convertView;
		
		// reuse views
		CommentWrapper wrapper;
		// New rows are inflated and tagged with their wrapper; recycled rows get it back from the
		// tag.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.comment_cell, null);
			
			wrapper = new CommentWrapper(rowView);
			rowView.setTag(wrapper);
		} else
			wrapper = (CommentWrapper) rowView.getTag();
		JSONObject jsonData = getItem(position);
		// A null item returns the row without rebinding it, so a recycled row keeps its old text.
		if (jsonData == null) {
			return rowView;
		}

		// set comment date
		TextView dateView = wrapper.getDateView();
		SimpleDateFormat commentDateFormat;
		try {
			// "created" is in seconds and is converted with Global.SECS_TO_MILLIS. Each field has
			// its own try, so a missing or bad field leaves only that view's previous text.
			long tstamp = jsonData.getLong("created")*Global.SECS_TO_MILLIS;
			commentDateFormat = new SimpleDateFormat(_context.getString(R.string.comment_date_format));
			String dateString = commentDateFormat.format(tstamp);
			dateView.setText(dateString);
		} catch (Exception e) { }


		// set comment user
		TextView userView = wrapper.getUserView();

		try {
			// The user name and the content may hold HTML entities, which HTMLDecoder turns into
			// plain text.
			userView.setText(HTMLDecoder.decode(jsonData.get("userName").toString()));
		} catch (Exception e) { }

		// set comment content
		TextView contentView = wrapper.getContentView();
		try {
			contentView.setText(HTMLDecoder.decode(jsonData.get("content").toString()));
		} catch (Exception e) { }

		return rowView;
	}
}
