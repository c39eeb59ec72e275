/*
 * Fills each row of the detail list from one JSON article: a formatted date, an HTML-decoded
 * title, an optional lead image, the body text and an optional caption that can be toggled. Rows
 * are recycled through a NewsDetailWrapper kept in the view's tag, so each field is set again on
 * every call. Images come from the adapter's own AsyncImageLoader. A cached drawable is applied at
 * once; otherwise the callback later finds the target views in the given ListView by their URL
 * tags, so that list must be the one showing these rows.
 */
package com.apps.foundry.tempo.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.component.AsyncImageLoader;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.HTMLDecoder;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.wrapper.NewsDetailWrapper;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;

public class NewsDetailAdapter extends ArrayAdapter<JSONObject> {

	/**
	 * Used to read the date pattern from string resources.
	 */
	Activity _context;
	View rowView;
	AsyncImageLoader _asyncImageLoader;
	private ListView _listView;

	public NewsDetailAdapter(Activity context, List<JSONObject> list, ListView listView) {
		super(context, R.layout.news_detail_content, list);
		_listView = listView;
		_context = context;
		_asyncImageLoader = new AsyncImageLoader();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity context = (Activity) getContext();
		rowView = convertView;

		NewsDetailWrapper wrapper = null;

		// A new row is inflated and its wrapper stored in the tag; a recycled row already carries
		// the wrapper from an earlier call.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();

			rowView = inflater.inflate(R.layout.news_detail_content, null);

			wrapper = new NewsDetailWrapper(rowView);
			rowView.setTag(wrapper);
		} else {
			wrapper = (NewsDetailWrapper) rowView.getTag();
		}

		final JSONObject jsonData = getItem(position);
		
		// A null item returns the row without touching its views.
		if (jsonData == null){
			return rowView;
		}
		
		// DATE /////////////////////
		TextView txtDate = wrapper.getDateView();
		try {
			// The product is formatted as epoch milliseconds, which is what DateFormat.format
			// accepts for a Number. Any exception, such as a missing "created", leaves the date
			// text as it was.
			long millis = jsonData.getLong("created") * Global.SECS_TO_MILLIS;
			SimpleDateFormat sdf = new SimpleDateFormat(_context.getString(R.string.title_date_format));
			String dateText = sdf.format(millis);
			txtDate.setText(dateText);
		} catch (Exception e) {
		}

		// TITLE /////////////////////
		TextView txtTitle = wrapper.getTitleView();
		try {
			// A missing "title" makes get throw, and the catch shows an empty title.
			txtTitle.setText(HTMLDecoder.decode(jsonData.get("title").toString()));
		} catch (Exception e) {
			txtTitle.setText("");
		}

		// IMAGE /////////////////////
		final ProgressBar progressView = wrapper.getProgressView();
		final FrameLayout layoutImage = wrapper.getImageLayout();
		final ImageView newsImage = wrapper.getImageView();
		// Empty strings mean "no URL"; a missing field reads as empty, so either URL is read
		// without the other.
		String smallImgUrl = "", bigImgUrl = "";
		try {
			smallImgUrl = jsonData.optString("thumbnailUrl");
			bigImgUrl = jsonData.optString("imageUrl");
		} catch (Exception e) {
		}

		Util.log("IMAGE URL: " + bigImgUrl);
		Util.log("THUMB URL: " + smallImgUrl);

		// display preset
		newsImage.setVisibility(View.GONE);
		layoutImage.setVisibility(View.GONE);

		// The frame shows when at least one URL is non-empty. For example, thumbnail "t.jpg" with
		// image "" loads "t.jpg", while "t.jpg" with "i.jpg" loads "i.jpg".
		if (bigImgUrl.equals("") && smallImgUrl.equals("")) {
			// there is no image
			layoutImage.setVisibility(View.GONE);
		} else {
			layoutImage.setVisibility(View.VISIBLE);
			newsImage.setVisibility(View.VISIBLE);

			// if it's not empty then use the big one
			if (!bigImgUrl.equals("")) {
				smallImgUrl = bigImgUrl;
			}

			// The callback finds this row by URL tag. If the row is reused for another URL before
			// the download ends, its tag changes and the lookup for the old URL no longer matches
			// it.
			newsImage.setTag(smallImgUrl);
			// The " progress" suffix keeps this tag different from the image tag, so each view can
			// be looked up on its own.
			progressView.setTag(smallImgUrl + " progress");
			// A recycled row drops the earlier item's picture and shows the spinner until this
			// one's image is set.
			newsImage.setImageDrawable(null);
			progressView.setVisibility(View.VISIBLE);

			// returns the cached image, or downloads it and calls back
			Drawable cachedImage = _asyncImageLoader.loadDrawable(smallImgUrl, new AsyncImageLoader.ImageCallback() {
				// Looks the views up in the list rather than using newsImage, so it reaches
				// whichever row carries this URL now, or finds nothing.
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					ImageView imageViewByTag = (ImageView) _listView.findViewWithTag(imageUrl);
					ProgressBar progressViewByTag = (ProgressBar) _listView.findViewWithTag(imageUrl + " progress");

					if (imageViewByTag != null && imageDrawable != null) {
						// Height is the screen width scaled by the image's aspect ratio. For
						// example, width 1080 and an 800x600 image give 1080*600/800 = 810, with
						// integer division. Setting both the minimum and the maximum fixes the
						// height, and FIT_XY stretches the bitmap to fill it.
						imageViewByTag.setMinimumHeight(Util.screenWidth * imageDrawable.getIntrinsicHeight() / imageDrawable.getIntrinsicWidth());
						imageViewByTag.setMaxHeight(Util.screenWidth * imageDrawable.getIntrinsicHeight() / imageDrawable.getIntrinsicWidth());
						imageViewByTag.setScaleType(ImageView.ScaleType.FIT_XY);
						imageViewByTag.setImageBitmap(((BitmapDrawable) imageDrawable).getBitmap());

						imageViewByTag.requestLayout();
						progressViewByTag.setVisibility(View.GONE);
					}
				}
			});

			// Cache hit: the same sizing is applied straight away and the spinner is hidden.
			if (cachedImage != null) {// image available
				newsImage.setMinimumHeight(Util.screenWidth * cachedImage.getIntrinsicHeight() / cachedImage.getIntrinsicWidth());
				newsImage.setMaxHeight(Util.screenWidth * cachedImage.getIntrinsicHeight() / cachedImage.getIntrinsicWidth());
				newsImage.setScaleType(ImageView.ScaleType.FIT_XY);
				newsImage.setImageBitmap(((BitmapDrawable) cachedImage).getBitmap());
				progressView.setVisibility(View.GONE);

				newsImage.requestLayout();
			}
		}

		// CONTENT /////////////////////
		TextView txtContent = wrapper.getContentView();
		try {
			// Falls back to "shortContent" when "content" is missing, then to empty text.
			txtContent.setText(HTMLDecoder.decode(jsonData.get("content").toString()));
		} catch (Exception e) {
			try {
				txtContent.setText(HTMLDecoder.decode(jsonData.get("shortContent").toString()));
			} catch (Exception e1) {
				txtContent.setText("");
			}
		}

		// IMAGE CAPTION /////////////////////

		final LinearLayout layoutCaption = wrapper.getCaptionLayout();
		// Hidden first, so a recycled row shows a caption only when this item has a non-empty
		// "imageCaption".
		layoutCaption.setVisibility(View.GONE);
		final ImageButton buttonCaption = wrapper.getCaptionButton();
		final TextView textCaption = wrapper.getCaptionText();
		try {
			Util.log(jsonData.get("imageCaption").toString());
			if (!jsonData.get("imageCaption").toString().equals("")) {

				final String strCaption = jsonData.get("imageCaption").toString();

				layoutCaption.setVisibility(View.VISIBLE);
				// The "layout:" and "text:" prefixes with the caption text let the click handler
				// find the current views by caption.
				layoutCaption.setTag("layout:" + jsonData.get("imageCaption").toString());
				textCaption.setText(jsonData.get("imageCaption").toString());
				textCaption.setTag("text:" + jsonData.get("imageCaption").toString());
				textCaption.setTextColor(Color.WHITE);

				// Each tap flips the caption text between visible and invisible. The background is
				// a translucent dark colour while the text shows and transparent while it is
				// hidden.
				buttonCaption.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LinearLayout layout = (LinearLayout) _listView.findViewWithTag("layout:" + strCaption);
						TextView text = (TextView) _listView.findViewWithTag("text:" + strCaption);
						if (text.getVisibility() == View.VISIBLE) {
							text.setVisibility(View.INVISIBLE);
							layout.setBackgroundColor(Color.TRANSPARENT);
						} else {
							text.setVisibility(View.VISIBLE);
							layout.setBackgroundColor(0x44111111);
						}
					}
				});

			} else {
				layoutCaption.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			// A missing "imageCaption" lands here and is only logged, leaving the caption hidden.
			Util.log(ex.getClass() + ":" + ex.getCause());
		}

		return rowView;
	}
}
