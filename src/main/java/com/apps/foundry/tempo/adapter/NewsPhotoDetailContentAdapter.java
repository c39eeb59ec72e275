/*
 * Shows each string of the list, unchanged, in the content TextView of a list row. Rows are
 * recycled through a wrapper kept in the view's tag.
 */
package com.apps.foundry.tempo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.wrapper.NewsPhotoDetailContentWrapper;

import java.util.List;

public class NewsPhotoDetailContentAdapter extends ArrayAdapter<String> {

	/**
	 * As a field, this holds the row returned by the latest getView call.
	 */
	private View rowView;

	public NewsPhotoDetailContentAdapter(Activity context, List<String> list) {
		super(context, R.layout.news_photo_detail_content, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity context = (Activity) getContext();
		rowView = convertView;

		NewsPhotoDetailContentWrapper wrapper = null;

		// Inflates only when no row is recycled; otherwise the wrapper is read back from the tag.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();

			rowView = inflater.inflate(R.layout.news_photo_detail_content, null);

			wrapper = new NewsPhotoDetailContentWrapper(rowView);
			rowView.setTag(wrapper);
		} else {
			wrapper = (NewsPhotoDetailContentWrapper) rowView.getTag();
		}

		String content = this.getItem(position);

		// A null entry returns the row without changing its text.
		if (content == null)
			return rowView;
		
		TextView contentView = wrapper.getContentView();
		contentView.setText(content);

		return rowView;
	}

}
