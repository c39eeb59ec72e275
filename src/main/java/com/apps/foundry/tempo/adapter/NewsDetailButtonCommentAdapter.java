/*
 * Shows each string as the label of a button in a list row. A tap on any of these buttons calls
 * loadComment on the hosting activity, which must be a NewsDetailActivity because onClick casts to
 * it. Rows are recycled through a wrapper kept in the view's tag.
 */
package com.apps.foundry.tempo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.apps.foundry.tempo.NewsDetailActivity;
import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.wrapper.NewsDetailBtnCommentWrapper;

import java.util.List;

public class NewsDetailButtonCommentAdapter extends ArrayAdapter<String> implements View.OnClickListener {

	Activity _context;
	View rowView;

	public NewsDetailButtonCommentAdapter(Activity context, List<String> list) {
		super(context, R.layout.news_detail_comment_button, list);
		_context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity context = (Activity) getContext();
		rowView = convertView;

		NewsDetailBtnCommentWrapper wrapper = null;

		// A new row is inflated only when none is recycled; otherwise the stored wrapper is
		// reused.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();

			rowView = inflater.inflate(R.layout.news_detail_comment_button, null);

			wrapper = new NewsDetailBtnCommentWrapper(rowView);
			rowView.setTag(wrapper);
		} else {
			wrapper = (NewsDetailBtnCommentWrapper) rowView.getTag();
		}

		String buttonText = getItem(position);
		if (buttonText == null)
			return rowView;
		Button btnComment = wrapper.getButtonView();
		// A non-focusable button leaves the list row itself able to take focus and item clicks.
		btnComment.setFocusable(false);
		// The adapter is the listener for every row, so the position makes no difference to what a
		// tap does.
		btnComment.setOnClickListener(this);
		btnComment.setText(buttonText);

		return rowView;
	}

	@Override
	public void onClick(View v) {
		Util.log("button click");
		((NewsDetailActivity) _context).loadComment();
	}

}
