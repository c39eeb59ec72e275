/*
 * Renders each string as the header text of a list row. The TextView comes from a wrapper stored
 * in the row's tag.
 */
package com.apps.foundry.tempo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.wrapper.NewsDetailRelatedHeaderWrapper;

import java.util.List;

public class NewsDetailRelatedHeaderAdapter extends ArrayAdapter<String> {

	Activity _context;
	View rowView;

	public NewsDetailRelatedHeaderAdapter(Activity context, List<String> list) {
		super(context, R.layout.news_detail_related_header, list);
		_context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity context = (Activity) getContext();
		rowView = convertView;

		NewsDetailRelatedHeaderWrapper wrapper = null;

		// Inflates only when no recycled row is given, and stores the wrapper so later calls can
		// reuse it.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();

			rowView = inflater.inflate(R.layout.news_detail_related_header, null);

			wrapper = new NewsDetailRelatedHeaderWrapper(rowView);
			rowView.setTag(wrapper);
		} else {
			wrapper = (NewsDetailRelatedHeaderWrapper) rowView.getTag();
		}

		final String headerText = getItem(position);
		// A null entry leaves the row untouched.
		if (headerText == null)
			return rowView;

		// TITLE /////////////////////
		TextView txtTitle = wrapper.getHeaderView();
		try {
			// The text is shown as given, with no HTML decoding, unlike the related-article
			// titles.
			txtTitle.setText(headerText);
		} catch (Exception e) {
		}

		return rowView;
	}

}
