/*
 * Shows the user's saved favorite news from local storage as a paged list. A row tap opens the
 * story in the detail screen, a delete mode lets several stories be marked and removed, and a menu
 * and category panel lead to other sections. loadFavorites reads the whole FAVORITES table into
 * _list, and processResult copies the first _limit entries into the adapter. The ListView uses the
 * ThumbnailAdapter wrapping that adapter, so each change ends with a notify on _thumbs. Delete
 * mode is the _isOnDelete flag, copied into every stored object as "isEditing"; per-row marks live
 * in "isNeedDelete" and are counted in _totalDeletion.
 */
package com.apps.foundry.tempo;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.apps.foundry.tempo.adapter.NewsAdapter;
import com.apps.foundry.tempo.application.AppDelegate;
import com.apps.foundry.tempo.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.TempoPersistentData;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.element.CategoryView;
import com.apps.foundry.tempo.element.ErrorView;
import com.apps.foundry.tempo.element.LoadMoreView;
import com.apps.foundry.tempo.element.NavigationView;
import com.apps.foundry.tempo.element.TitleView;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteActivity extends TrackedListActivity implements TitleView.TitleViewListener, NewsAdapter.NewsAdapterListener, View.OnClickListener, CategoryView.CategoryViewListener, NavigationView.NavigationViewListener, Animation.AnimationListener {
	//PRIVATE VAR
	private JSONArray _list;
	private TitleView _titleView;
	private ErrorView _errorView;
	private LoadMoreView _loadMore;
	private NavigationView _navigationView;	
	private CategoryView _categoryView;
	private NewsAdapter _adapter;
	private ThumbnailAdapter _thumbs = null;	
	private RelativeLayout _deleteLayout;
	private Button _deleteButton;
	private int _totalData = 0;
	/**
	 * Status of the last load; processResult shows rows only for 200, so the initial 300 shows the
	 * empty view until a load replaces it.
	 */
	private int _code = 300;
	/**
	 * Number of rows currently marked with "isNeedDelete"; it sets the delete button's label and
	 * enabled state.
	 */
	private int _totalDeletion = 0;
	/**
	 * How many entries of _list are displayed; each load-more tap raises it by LIMIT_OFFSET, and
	 * processResult caps it at _totalData.
	 */
	private int _limit = 0;
	private boolean _isOnDelete = false;
	
	//CONSTANT var
	private static final int[] IMAGE_IDS = new int[] { R.id.image };
	private static final String PAGE_NAME = "favorite_news";
	/**
	 * Page size: rows shown at first and added per load-more tap.
	 */
	private static final int LIMIT_OFFSET = 10;
	
	//INHERITANCE
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite);
		//SET LIMITATION
		_limit = LIMIT_OFFSET;
		//SET ERROR VIEW
		_errorView = (ErrorView) findViewById(R.id.error_view);
		_errorView.setVisibility(View.GONE);
		_errorView.setErrorMessage(getString(R.string.empty_favorite));
		//SET NAVIGATION VIEW
		_navigationView = (NavigationView) findViewById(R.id.navigation_view);
		_navigationView.setShowRightButton(Global.NAVIGATION_RIGHT_BUTTON_TYPE.CATEGORY);
		_navigationView.addNavigationViewListener(this);		
		//SET CATEGORY VIEW
		_categoryView = (CategoryView) findViewById(R.id.category_view);		
		_categoryView.setVisibility(View.GONE);
		_categoryView.addCategoryViewListener(this);
		//SET DELETE LAYOUT
		_deleteLayout = (RelativeLayout) findViewById(R.id.delete_layout);
		_deleteButton = (Button) findViewById(R.id.delete_favorite_button);
		_deleteButton.setOnClickListener(this);
		//SHOW AND ADD LOAD MORE VIEW
		_loadMore = new LoadMoreView(this);
		_loadMore.setVisibility(View.GONE);		
		_titleView = (TitleView) findViewById(R.id.title_view);
		_titleView.setTitleText(getString(R.string.tabbar_favorites));		 
		_titleView.setDeleteButtonVisibility(View.VISIBLE);
		_titleView.addTitleViewListener(this);
		// The adapter starts empty and is filled by processResult; the footer is added before
		// setListAdapter, which older ListView versions require.
		_adapter = new NewsAdapter(this, new JSONArray(), getListView());		
		_adapter.addNewsAdapterListener(this);
		_adapter.setIsHasBanner(false);
		_thumbs = new ThumbnailAdapter(this, _adapter, ((AppDelegate) getApplication()).getCache(), IMAGE_IDS);
		// This footer row is the one onListItemClick recognises by its id of -1.
		getListView().addFooterView(_loadMore);
		setListAdapter(_thumbs);
		//LOAD FAVORITES
		resetFavorites();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppDelegate application = (AppDelegate) getApplicationContext();
		application.setCurrentNewsPosition(Global.MENU_FAVORITE_NEWS);
		//REFRESH LIST
		if (application.getIsFavoriteShouldRefresh()) {
			// The flag is cleared before reloading so a later resume does not reload again unless
			// it is set anew.
			application.setIsFavoriteShouldRefresh(false);
			resetFavorites();
		}
		//HIDE CATEGORY VIEW IF SHOWN
		if (_categoryView.getVisibility() == View.VISIBLE) {
			// The list was disabled when the panel opened, so it is re-enabled along with hiding
			// the panel.
			getListView().setEnabled(true);
			_categoryView.setVisibility(View.GONE);
		}
		//TRACK SESSION
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		//TERMINATE TRACK SESSION
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.news_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case R.id.menu_topnews:
			loadTopListActivity();
			break;
		case R.id.menu_followed:
			loadFollowedActivity();
			break;
		default:
			break;
		}
		return true;	
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {	
		MenuItem favoriteItem = menu.findItem(R.id.menu_favorites);
		// Favorites is the current screen, so its entry is disabled; returning false below keeps
		// the menu from showing while the panel is open or delete mode is on.
		favoriteItem.setEnabled(false);
		if (_categoryView.getVisibility() == View.GONE && _isOnDelete == false)
			return super.onPrepareOptionsMenu(menu);
		return false;
	}	
	
	@Override
	public void buttonDidTap(Object tag) {
		// The title's delete button switches delete mode on or off.
		changeListView();
	}

	@Override
	public void bannerDidLoad() {
		//DO NOTHING
	}

	@Override
	public void deleteButtonDidTap(JSONObject object) {
		// Toggles the mark and keeps the counter in step. A missing key throws JSONException and
		// counts as unmarked, so a first tap takes the count from 0 to 1 and sets the key true.
		try {
			if (object.getBoolean("isNeedDelete")) {
				_totalDeletion--;
				object.put("isNeedDelete", false);
			} else {
				_totalDeletion++;
				object.put("isNeedDelete", true);
			}
		} catch (JSONException e) {
			_totalDeletion++;
			try {
				object.put("isNeedDelete", true);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		setTotalDeleteInformation();
	}	

	@Override
	public void onClick(View v) {
		// Only the delete button uses this listener. Each marked row is removed from FAVORITES by
		// newsId and categoryId, both quoted with sqlEscapeString, and the counter drops once per
		// removal, e.g. 3 marked goes to 0. The list is then reloaded and the current mode flag
		// reapplied to its rows.
		int counter = 0;
		while (counter < _list.length()) {
			try {
				JSONObject object = _list.getJSONObject(counter);				
				if (object.getBoolean("isNeedDelete")) {
					_totalDeletion--;
					TempoPersistentData.deleteData(this, TempoPersistentData.PersistentTable.FAVORITES, "newsId = " + DatabaseUtils.sqlEscapeString(object.getString("newsId")) + " AND categoryId = " + DatabaseUtils.sqlEscapeString(object.getString("categoryId")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			counter++;
		}
		setTotalDeleteInformation();
		loadFavorites();
		setAdapterToDeleteState();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = true;
		// Back closes an open category panel instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && _categoryView.getVisibility() == View.VISIBLE) {
			getListView().setEnabled(true);
			_categoryView.setVisibilityWithAnimation(View.GONE);
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The footer reports id -1. A tap on it shows ten more rows by re-running processResult on
		// the _list already in memory, without reading storage again; e.g. 10 shown of 25 becomes
		// 20.
		if (position > 0 && id == -1) {
			_limit = _limit + LIMIT_OFFSET;
			_loadMore.setLoadingText(getString(R.string.load_more_news));
			_loadMore.setLoadingTextColor("B7B7B7");
			_loadMore.showLoadMoreProgress(true);
			processResult();
		} else {
			// With no header, list positions map straight to adapter positions.
			JSONObject object = _adapter.getItem(position);
			if (!_isOnDelete) {
				//SHOW NEWS DETAIL 
				Intent intent = new Intent(this, NewsDetailActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("news", object.toString());			
				intent.putExtra("referer", PAGE_NAME);
				startActivity(intent);			
			} else {
				// In delete mode, tapping a row toggles its mark like its own delete control; the
				// notify redraws the row.
				deleteButtonDidTap(object);
				_thumbs.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		//DO NOTHING
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		//DO NOTHING
	}

	@Override
	public void onAnimationStart(Animation animation) {
		//DO NOTHING
	}	

	@Override
	public void navigationButtonDidTap(View view) {
		// The list is disabled while the panel is shown so taps do not reach rows beneath it.
		getListView().setEnabled(false);
		_categoryView.setVisibilityWithAnimation(View.VISIBLE);
	}

	@Override
	public void categoryButtonDidTap(ImageButton button) {
		Global.CATEGORY_TYPE type = (Global.CATEGORY_TYPE) button.getTag();
		// NEWS only closes the panel and stays on this screen; the other types start their own
		// activities.
		if (type == Global.CATEGORY_TYPE.NEWS) {
			getListView().setEnabled(true);
			_categoryView.setVisibilityWithAnimation(View.GONE);
		} else if (type == Global.CATEGORY_TYPE.CITIZEN) {
			loadCitizenActivity();
		} else if (type == Global.CATEGORY_TYPE.SETTINGS) {
			loadSettingActivity();
		} else if (type == Global.CATEGORY_TYPE.NEWS_PHOTO) {
			loadNewsPhotoActivity();
		}
	}
	
	//PRIVATE METHOD
	private void resetFavorites() {
		_totalDeletion = 0;
		loadFavorites();
	}
	
	private void loadFavorites() {
		// Reads every favorite, newest first by _id. On a null response the previous list, total
		// and code are kept. If keys are missing, total becomes 0 and code 200, which leads
		// processResult to its empty branch.
		JSONObject response = TempoPersistentData.loadData(this, TempoPersistentData.PersistentTable.FAVORITES, null, "_id DESC");
		//PROCESS RESULT
		if (response != null) {
			try {
				_list = response.getJSONArray("results");
				_totalData = response.getInt("total");
				_code = response.getInt("code");
			} catch (JSONException e) {
				_totalData = 0;
				_code = 200;
			}
		}	
		processResult();
	}
	
	private void processResult() {
		if (_code != 200) {
			// Storage answers an empty table with code 300, e.g. once the last favorites are
			// deleted, so the rows shown before are dropped here.
			_adapter.clear();
			_thumbs.notifyDataSetChanged();
			getListView().setEnabled(false);
			_errorView.setVisibility(View.VISIBLE);
		} else {
			getListView().setEnabled(true);
			_errorView.setVisibility(View.GONE);
			showLoadMore();			
			// The adapter is cleared and refilled with the first _limit entries, each decoded by
			// Util first. E.g. 25 stored with _limit 30 caps _limit to 25. A bad entry clears the
			// adapter, but later entries are still added.
			if (_totalData > 0) {
				_adapter.clear();
				if (_limit > _totalData)
					_limit = _totalData;
				int counter = 0;
				while(counter < _limit) {
					try {
						JSONObject object = _list.getJSONObject(counter);
						Util.decodeTitleAndShortContentNews(object);
						_adapter.add(object);
					} catch (JSONException e) {
						_adapter.clear();
					}
					counter++;
				}
				_thumbs.notifyDataSetChanged();
			} else {
				// With nothing stored, the delete flag is set, which keeps the footer and the
				// options menu hidden, and the empty message is shown.
				_isOnDelete = true;
				getListView().setEnabled(false);
				_errorView.setVisibility(View.VISIBLE);
			}
			//UPDATE DELETE INFORMATION
			setTotalDeleteInformation();
		}
	}	
	
	/**
	 * The footer appears only while rows remain unshown and delete mode is off; e.g. 10 of 25
	 * shows it, 25 of 25 hides it.
	 */
	private void showLoadMore() {
		if (_limit < _totalData && !_isOnDelete) {
			_loadMore.setLoadingText(getString(R.string.load_more));
			_loadMore.setLoadingTextColor("4F4F4F");
			_loadMore.showLoadMoreProgress(false);
			_loadMore.setVisibility(View.VISIBLE);
		} else {
			_loadMore.setVisibility(View.GONE);
		}
	}
	
	private void changeListView() {
		// The footer is hidden in delete mode so load-more cannot change the rows while they are
		// being marked.
		_isOnDelete = !_isOnDelete;
		if (_isOnDelete) {
			_deleteLayout.setVisibility(View.VISIBLE);
			_loadMore.setVisibility(View.GONE);
		} else {
			_deleteLayout.setVisibility(View.GONE);
			showLoadMore();
		}
		_titleView.setDeleteButtonAnimation(_isOnDelete);
		setAdapterToDeleteState();
	}	

	private void setAdapterToDeleteState() {
		int counter = 0;
		// Walks all of _list, not only the displayed rows, so rows revealed later by load-more
		// already carry the flag; _list must have been loaded first.
		while (counter < _list.length()) {
			try {
				JSONObject objectData = _list.getJSONObject(counter);
				objectData.put("isEditing", _isOnDelete);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			counter++;
		}
		//NOTIFY CHANGED
		_thumbs.notifyDataSetChanged();
	}
	
	private void setTotalDeleteInformation() {
		// Builds a label such as the delete text followed by " (3)"; the button is enabled only
		// when at least one row is marked.
		String information = getString(R.string.delete_favorite);
		information += " (" + String.valueOf(_totalDeletion) + ")";
		_deleteButton.setText(information);
		if (_totalDeletion < 1)
			_deleteButton.setEnabled(false);
		else
			_deleteButton.setEnabled(true);
	}

	/**
	 * Each navigation helper passes PAGE_NAME as "referer" to the screen it starts.
	 */
	private void loadCitizenActivity() {
		Intent intent = new Intent(this, CitizenActivity.class);
		intent.putExtra("referer", PAGE_NAME);
		startActivity(intent);
	}
	
	private void loadTopListActivity() {
		Intent intent = new Intent(this, TopListActivity.class);
		intent.putExtra("referer", PAGE_NAME);
		startActivity(intent);
	}

	private void loadSettingActivity() {
		Intent intent = new Intent(this, SettingActivity.class);
		intent.putExtra("referer", PAGE_NAME);
		startActivity(intent);
	}
	
	private void loadNewsPhotoActivity() {
		Intent intent = new Intent(this, NewsPhotoActivity.class);
		intent.putExtra("referer", PAGE_NAME);
		startActivity(intent);
	}
	
	private void loadFollowedActivity() {
		Intent intent = new Intent(this, FollowedActivity.class);
		intent.putExtra("referer", PAGE_NAME);
		startActivity(intent);
	}
}
