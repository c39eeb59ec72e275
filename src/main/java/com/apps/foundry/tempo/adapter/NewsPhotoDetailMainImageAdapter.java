/*
 * Shows each URL string as an image row sized to the screen width. An empty URL hides the image
 * frame. Otherwise the adapter's AsyncImageLoader either returns a cached drawable, applied at
 * once, or later calls back. The callback finds the image by the tag "<url> main" and the spinner
 * by "<url> progress" inside the given ListView. Any exception while filling the row hides the
 * image view.
 */
package com.apps.foundry.tempo.adapter;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.component.AsyncImageLoader;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.wrapper.NewsPhotoDetailMainImageWrapper;

import java.util.List;

public class NewsPhotoDetailMainImageAdapter extends ArrayAdapter<String> {

	private View rowView;
	private AsyncImageLoader _asyncImageLoader;
	private ListView _listView;

	public NewsPhotoDetailMainImageAdapter(Activity context, List<String> list, ListView listView) {
		super(context, R.layout.news_photo_detail_main_image, list);
		_listView = listView;
		_asyncImageLoader = new AsyncImageLoader();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity context = (Activity) getContext();
		rowView = convertView;

		NewsPhotoDetailMainImageWrapper wrapper = null;

		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();

			rowView = inflater.inflate(R.layout.news_photo_detail_main_image, null);

			wrapper = new NewsPhotoDetailMainImageWrapper(rowView);
			rowView.setTag(wrapper);
		} else {
			wrapper = (NewsPhotoDetailMainImageWrapper) rowView.getTag();
		}

		// A null entry makes url.equals throw a NullPointerException, and the catch then hides the
		// image.
		final String url = this.getItem(position);

		// IMAGE /////////////////////
		final ProgressBar progressView = wrapper.getProgressView();

		final ImageView newsImage = wrapper.getImageView();
		try {
			final FrameLayout layoutImage = wrapper.getImageLayout();
			if (url.equals("")) {
				// there is no image
				layoutImage.setVisibility(View.GONE);
			} else {
				layoutImage.setVisibility(View.VISIBLE);

				// The " main" suffix keeps the image tag distinct from the " progress" tag, so the
				// callback can look up each view separately.
				newsImage.setTag(url + " main");
				progressView.setTag(url + " progress");

				newsImage.setVisibility(View.VISIBLE);

				Drawable cachedImage = _asyncImageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						// Looks the views up by tag, so the image goes to whichever row shows this
						// URL now, or nowhere if none does.
						ImageView imageViewByTag = (ImageView) _listView.findViewWithTag(imageUrl + " main");
						ProgressBar progressViewByTag = (ProgressBar) _listView.findViewWithTag(imageUrl + " progress");

						if (imageViewByTag != null && imageDrawable != null) {
							// The height keeps the image's aspect ratio at full screen width. For
							// example, width 1080 and a 1200x900 image give 1080*900/1200 = 810.
							// The minimum and maximum are equal, so the height is fixed.
							imageViewByTag.setMinimumHeight(Util.screenWidth * imageDrawable.getIntrinsicHeight() / imageDrawable.getIntrinsicWidth());
							imageViewByTag.setMaxHeight(Util.screenWidth * imageDrawable.getIntrinsicHeight() / imageDrawable.getIntrinsicWidth());
							imageViewByTag.setScaleType(ImageView.ScaleType.FIT_XY);
							imageViewByTag.setImageBitmap(((BitmapDrawable) imageDrawable).getBitmap());

							imageViewByTag.requestLayout();
							progressViewByTag.setVisibility(View.GONE);
						}
					}
				});

				// A cached image is applied at once and hides the spinner. Otherwise the spinner
				// shows, over no picture, until the callback runs.
				if (cachedImage != null) {// image available
					newsImage.setMinimumHeight(Util.screenWidth * cachedImage.getIntrinsicHeight() / cachedImage.getIntrinsicWidth());
					newsImage.setMaxHeight(Util.screenWidth * cachedImage.getIntrinsicHeight() / cachedImage.getIntrinsicWidth());
					newsImage.setScaleType(ImageView.ScaleType.FIT_XY);
					newsImage.setImageBitmap(((BitmapDrawable) cachedImage).getBitmap());
					progressView.setVisibility(View.GONE);

					newsImage.requestLayout();
				} else {
					newsImage.setImageDrawable(null);
					progressView.setVisibility(View.VISIBLE);
				}

			}
		} catch (Exception ex) {

			// Reached, for example, on a null URL or on a cached drawable that is not a
			// BitmapDrawable. Only the image view is hidden here, not its frame.
			newsImage.setVisibility(View.GONE);
			ex.printStackTrace();
		}

		return rowView;
	}

}
