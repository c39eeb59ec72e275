/*
 * Renders each related-article JSON object as a list row showing only its HTML-decoded "title".
 * Row views are reused through a NewsDetailRelatedWrapper stored in the view's tag.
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
import com.apps.foundry.tempo.component.AsyncImageLoader;
import com.apps.foundry.tempo.component.HTMLDecoder;
import com.apps.foundry.tempo.wrapper.NewsDetailRelatedWrapper;

import java.util.List;

import org.json.JSONObject;

public class NewsDetailRelatedAdapter extends ArrayAdapter<JSONObject> {

	Activity _context;
	View rowView;
	AsyncImageLoader _asyncImageLoader;
	private ListView _listView;

	public NewsDetailRelatedAdapter(Activity context, List<JSONObject> list, ListView listView) {
		super(context, R.layout.news_detail_related, list);
		_listView = listView;
		_context = context;
		_asyncImageLoader = new AsyncImageLoader();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity context = (Activity) getContext();
		rowView = convertView;

		NewsDetailRelatedWrapper wrapper = null;

		// Inflates a row only when none is recycled, saving the wrapper in the tag for later
		// calls.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();

			rowView = inflater.inflate(R.layout.news_detail_related, null);

			wrapper = new NewsDetailRelatedWrapper(rowView);
			rowView.setTag(wrapper);
		} else {
			wrapper = (NewsDetailRelatedWrapper) rowView.getTag();
		}

		final JSONObject jsonData = getItem(position);
		// A null item returns the row as it is, without setting a title.
		if (jsonData == null)
			return rowView;

		// TITLE /////////////////////
		TextView txtTitle = wrapper.getTitleView();
		// If "title" is missing, the title is left empty rather than a recycled row's.
		try {
			// The raw "title" value is passed through HTMLDecoder.decode before display, as
			// NewsDetailAdapter does with its titles.
			txtTitle.setText(HTMLDecoder.decode(jsonData.get("title").toString()));
		} catch (Exception e) {
			txtTitle.setText("");
		}

		return rowView;
	}

}
