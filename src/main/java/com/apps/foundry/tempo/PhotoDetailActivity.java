/*
 * Shows one photo gallery, first from the copy stored in PHOTO_DETAIL and then, when a connection
 * exists, from the "/newsPhotoDetail/" service. onCreate stacks four section adapters in a
 * SeparatedListAdapter wrapped by a ThumbnailAdapter, reads the "newsPhoto" extra and renders the
 * stored row at once. A background thread fills _response and hands back to the UI thread, where
 * processResult(true) replaces the stored row and renders again from the store. The strip adapter
 * calls updateSelected, which swaps the main image and caption.
 */
package com.apps.foundry.tempo;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.apps.foundry.tempo.adapter.NewsPhotoDetailContentAdapter;
import com.apps.foundry.tempo.adapter.NewsPhotoDetailMainImageAdapter;
import com.apps.foundry.tempo.adapter.NewsPhotoDetailScrollViewAdapter;
import com.apps.foundry.tempo.adapter.NewsPhotoDetailTitleAdapter;
import com.apps.foundry.tempo.adapter.SeparatedListAdapter;
import com.apps.foundry.tempo.application.AppDelegate;
import com.apps.foundry.tempo.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.HTMLDecoder;
import com.apps.foundry.tempo.component.TempoPersistentData;
import com.apps.foundry.tempo.component.TempoPersistentData.PersistentTable;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.element.ErrorView;
import com.apps.foundry.tempo.element.NavigationView;
import com.apps.foundry.tempo.model.JsonModel;
import com.google.android.apps.analytics.easytracking.TrackedListActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One photo gallery: title and date, the selected photo with its caption, and the strip of
 * photos. A tapped strip photo becomes the selected one. The gallery is stored in PHOTO_DETAIL,
 * so it shows offline once it has been seen.
 */
public class PhotoDetailActivity extends TrackedListActivity implements NewsPhotoDetailScrollViewAdapter.PhotoDetailListener {
	/**
	 * Ids of the strip's ten photo buttons, handed to the ThumbnailAdapter that wraps the whole
	 * list.
	 */
	private static final int[] IMAGE_IDS = {R.id.photo_button_1, R.id.photo_button_2, R.id.photo_button_3, R.id.photo_button_4,
		R.id.photo_button_5, R.id.photo_button_6, R.id.photo_button_7, R.id.photo_button_8, R.id.photo_button_9, R.id.photo_button_10};

	/**
	 * List item from the "newsPhoto" extra; its newsId keys both the request and the stored row,
	 * and its isRead goes into the stored row.
	 */
	private JSONObject _newsPhoto;
	/**
	 * Written by the loader thread and read by processResult on the UI thread only after
	 * runOnUiThread; null when the request failed or a key was missing.
	 */
	private JSONObject _response;
	private ErrorView _errorView;
	private NewsPhotoDetailTitleAdapter _titleAdapter;
	private NewsPhotoDetailMainImageAdapter _mainImageAdapter;
	private NewsPhotoDetailContentAdapter _contentAdapter;
	private NewsPhotoDetailScrollViewAdapter _scrollViewAdapter;
	private ThumbnailAdapter _thumbs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_photo_detail);

		// The main image is sized to the screen width.
		Util.screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
		navigationView.setNavigationImageResource(R.drawable.bar_categories_newsphoto);
		navigationView.setHideRightButton();

		_errorView = (ErrorView) findViewById(R.id.error_view);
		_errorView.setVisibility(View.GONE);

		// All sections start empty; showGallery and updateSelected fill them.
		_titleAdapter = new NewsPhotoDetailTitleAdapter(this, null);
		_mainImageAdapter = new NewsPhotoDetailMainImageAdapter(this, new ArrayList<String>(), getListView());
		_contentAdapter = new NewsPhotoDetailContentAdapter(this, new ArrayList<String>());
		_scrollViewAdapter = new NewsPhotoDetailScrollViewAdapter(this, null, getListView());
		_scrollViewAdapter.addPhotoDetailListener(this);

		// The order of addSection is the order on screen: title, main image, caption, then the
		// strip.
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		adapter.addSection("title", _titleAdapter, false);
		adapter.addSection("main_image", _mainImageAdapter, false);
		adapter.addSection("caption", _contentAdapter, false);
		adapter.addSection("photos", _scrollViewAdapter, false);
		// Changes are announced on this wrapper, not on the section adapters, so every section
		// redraws together.
		_thumbs = new ThumbnailAdapter(this, adapter, ((AppDelegate) getApplication()).getCache(), IMAGE_IDS);
		setListAdapter(_thumbs);

		// An extra that is not valid JSON leaves the screen empty: no load starts and the error
		// view stays hidden.
		try {
			_newsPhoto = new JSONObject(getIntent().getExtras().getString("newsPhoto"));
		} catch (JSONException e) {
			Util.log(e.getMessage());
			return;
		}

		// Rendering the stored copy first shows a gallery that was seen before right away, even
		// offline; false keeps the error view hidden when nothing is stored.
		processResult(false);
		// Without a connection only the toast appears, and the stored copy, if any, stays on
		// screen.
		if (Util.isHasConnection(this)) {
			loadDataInThread();
		} else {
			Toast.makeText(this, getString(R.string.error_no_internet_1), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The request runs off the UI thread; processResult is posted back because it touches views
	 * and adapters.
	 */
	private void loadDataInThread() {
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> request = new HashMap<String, Object>();
				try {
					// A missing newsId or categoryId throws here, which leaves _response null;
					// processResult(true) then shows the error view if nothing is stored.
					request.put("newsId", _newsPhoto.getString("newsId"));
					request.put("categoryId", _newsPhoto.getString("categoryId"));
					_response = new JsonModel(PhotoDetailActivity.this).loadResponse("/newsPhotoDetail/", request);
				} catch (JSONException e) {
					_response = null;
				}

				runOnUiThread(new Runnable() {
					public void run() {
						processResult(true);
					}
				});
			}
		}).start();
	}

	/**
	 * A service reply with code 200 replaces the stored gallery; what shows is always the stored
	 * row.
	 */
	private void processResult(boolean isDataFromService) {
		try {
			// sqlEscapeString quotes the id, so newsId "123" gives newsId = '123'; the same clause
			// drives the delete, the load and the lookup.
			String where = "newsId = " + DatabaseUtils.sqlEscapeString(_newsPhoto.getString("newsId"));

			// Any other reply, whether null or a code other than 200, leaves the store untouched,
			// so the stored gallery keeps showing.
			if (isDataFromService && _response != null && _response.getInt("code") == 200) {
				JSONObject result = _response.getJSONObject("result");
				result.put("isRead", _newsPhoto.get("isRead"));
				JSONArray data = new JSONArray();
				data.put(result);
				// Deleting before inserting keeps at most one row per newsId; only the first
				// loaded row is shown.
				TempoPersistentData.deleteData(this, PersistentTable.PHOTO_DETAIL, where);
				TempoPersistentData.insertData(this, PersistentTable.PHOTO_DETAIL, data, null);
			}

			JSONArray results = TempoPersistentData.loadData(this, PersistentTable.PHOTO_DETAIL, where, null).getJSONArray("results");
			if (results.length() == 0) {
				// Nothing stored yet: an error shows only once the service has failed too.
				_errorView.setVisibility(isDataFromService ? View.VISIBLE : View.GONE);
				return;
			}
			_errorView.setVisibility(View.GONE);
			showGallery(results.getJSONObject(0));
		} catch (JSONException e) {
			Util.log(e.getMessage());
		}
	}

	private void showGallery(JSONObject gallery) throws JSONException {
		JSONObject title = new JSONObject();
		title.put("title", HTMLDecoder.decode(gallery.getString("title")));
		// "created" holds seconds as text; "1300000000" times SECS_TO_MILLIS gives 1300000000000
		// ms in long arithmetic, which is then formatted with title_date_format.
		title.put("created", new SimpleDateFormat(getString(R.string.title_date_format)).format(Long.parseLong(gallery.getString("created")) * Global.SECS_TO_MILLIS));
		_titleAdapter.clear();
		_titleAdapter.add(title);

		// The photos value is read as text and parsed into an array.
		JSONArray photos = new JSONArray(gallery.getString("photos"));
		_scrollViewAdapter.clear();
		_scrollViewAdapter.add(photos);

		// The first photo is selected by default, and updateSelected already notifies; with no
		// photos the title and empty strip still need a notify.
		if (photos.length() > 0) {
			updateSelected(photos.getJSONObject(0));
		} else {
			_thumbs.notifyDataSetChanged();
		}
	}

	/**
	 * Shows the tapped strip photo as the main one, with its caption.
	 */
	@Override
	public void updateSelected(JSONObject photo) {
		// The main image and caption sections each hold a single entry; clearing first keeps them
		// at one. optString gives "" for a missing key.
		_mainImageAdapter.clear();
		_mainImageAdapter.add(photo.optString("imageUrl"));
		_contentAdapter.clear();
		_contentAdapter.add(HTMLDecoder.decode(photo.optString("caption")));
		_thumbs.notifyDataSetChanged();
	}
}
