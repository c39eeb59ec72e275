/*
 * Shows a paged list of photo news, two items per row, displaying stored rows first and then
 * replacing them with a server fetch. loadNews fills the request parameters in _menu, shows stored
 * rows through processResult, and then calls loadData. loadData fetches on a background thread,
 * marks items already read and hands the results back to processResult on the UI thread.
 * processResult pairs the items into adapter rows, records the last item's creation time as the
 * cursor for the next page, and stores the first server page. It shows the load-more footer while
 * fewer items than the reported total are listed. A category panel overlays the list and routes to
 * other screens.
 */
package com.apps.foundry.tempo;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.apps.foundry.tempo.adapter.NewsPhotoAdapter;
import com.apps.foundry.tempo.application.AppDelegate;
import com.apps.foundry.tempo.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.TempoPersistentData;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.element.CategoryView;
import com.apps.foundry.tempo.element.ErrorView;
import com.apps.foundry.tempo.element.LastUpdateView;
import com.apps.foundry.tempo.element.LoadMoreView;
import com.apps.foundry.tempo.element.LoadingView;
import com.apps.foundry.tempo.element.NavigationView;
import com.apps.foundry.tempo.element.TitleView;
import com.apps.foundry.tempo.model.JsonModel;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsPhotoActivity
	extends TrackedActivity
	implements AdapterView.OnItemClickListener,
			   NewsPhotoAdapter.NewsPhotoListener,
			   CategoryView.CategoryViewListener,
			   NavigationView.NavigationViewListener {
	
	private static final String PAGE_NAME = "photo_news";
	
	/**
	 * Two image slots per row match the pairs built in processResult. The thumbnail adapter loads
	 * images into these views.
	 */
	private static final int[] IMAGE_IDS = {R.id.image, R.id.image2};
	
	private ListView _listView;
	private NewsPhotoAdapter _adapter;
	private ThumbnailAdapter _thumbs = null;
	private LastUpdateView _lastUpdateView;
	private LoadingView _loadingView;
	private ErrorView _errorView;
	private LoadMoreView _loadMore;
	/**
	 * Holds only the items from the latest fetch or storage read, not every row shown.
	 * processResult appends them to the adapter.
	 */
	private JSONArray _list = new JSONArray();
	private HashMap<String, Object> _menu = new HashMap<String, Object>();
	/**
	 * Page bounds sent with every request. They stay 0 and 10 across pages, and later pages are
	 * chosen through createdBefore instead.
	 */
	private int _limit1 = 0;
	private int _limit2 = 10;
	private int _totalData = 0;
	/**
	 * Creation time of the last item processed. Above zero it is sent as createdBefore, so the
	 * next request continues after the items already listed.
	 */
	private long _createdBefore = 0;
	/**
	 * Response status, where only 200 counts as success. The initial 300 makes processResult show
	 * the error view if no data has arrived.
	 */
	private int _code = 300;
	/**
	 * True until the first server page after creation or refresh has been stored. Later pages are
	 * appended without touching storage.
	 */
	private boolean _isDataNeedCached = true;
	
	private NavigationView _navigationView;
	private TitleView _titleView;
	private CategoryView _categoryView;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_photo);
        
        _listView = (ListView) findViewById(R.id.listView);
        _listView.setOnItemClickListener(this);
        
        _lastUpdateView = (LastUpdateView) findViewById(R.id.last_update_view);
         
        _navigationView = (NavigationView) findViewById(R.id.navigation_view);
        _navigationView.setShowRightButton(Global.NAVIGATION_RIGHT_BUTTON_TYPE.CATEGORY);
        _navigationView.addNavigationViewListener(this);
        _navigationView.setNavigationImageResource(R.drawable.bar_categories_newsphoto);
        
        _categoryView = (CategoryView) findViewById(R.id.category_view);
        _categoryView.setVisibility(View.GONE);
        _categoryView.addCategoryViewListener(this);
        
        _loadingView = (LoadingView) findViewById(R.id.loading_view);
        _loadingView.setVisibility(View.GONE);
        
        _errorView = (ErrorView) findViewById(R.id.error_view);
        _errorView.setVisibility(View.GONE);
        _errorView.setErrorMessage(getString(R.string.empty_top_list));
        
        _loadMore = new LoadMoreView(this);
        _loadMore.setVisibility(View.GONE);
        // The footer row reports id -1, which onItemClick uses to recognize a load-more tap.
        _listView.addFooterView(_loadMore);
        
        _titleView = (TitleView) findViewById(R.id.title_view);
        _titleView.setTitleText(getString(R.string.tabbar_newsphoto));
        
    	_adapter = new NewsPhotoAdapter(this, new JSONArray(), _listView);
    	_adapter.addNewsPhotoListener(this);    	
    	_thumbs = new ThumbnailAdapter(this, _adapter,
    			((AppDelegate) getApplication()).getCache(), IMAGE_IDS);
    	_listView.setAdapter(_thumbs);
        
        loadNews();
    }
    
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Returning to this screen closes the category panel and re-enables the list.
		if (_categoryView.getVisibility() == View.VISIBLE) {
			_listView.setEnabled(true);
			_categoryView.setVisibility(View.GONE);
		}
		
		// Flurry start.
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
		boolean result = true;
		
    	// Back closes an open category panel instead of leaving the activity, and the event is
    	// consumed.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && _categoryView.getVisibility() == View.VISIBLE) {
    		_listView.setEnabled(true);
    		_categoryView.setVisibilityWithAnimation(View.GONE);
    	} else {
        	result = super.onKeyDown(keyCode, event);
    	}
    	
    	return result;
    }

   @Override
   public void navigationButtonDidTap(View view) {
    	
    	// The list is disabled while the panel is open, so taps do not reach the rows beneath it.
    	_listView.setEnabled(false);
    	_categoryView.setVisibilityWithAnimation(View.VISIBLE);    	
    }
    
    private void loadTopNewsActivity() {
		
		Intent topNewsActivity = new Intent(this, TopListActivity.class);
		topNewsActivity.putExtra("referer", PAGE_NAME);
		startActivity(topNewsActivity);
	}
	
	private void loadFollowedActivity() {
		
		Intent followedActivity = new Intent(this, FollowedActivity.class);
		followedActivity.putExtra("referer", PAGE_NAME);
		startActivity(followedActivity);
	}
	
	private void loadFavoriteActivity() {
		
		Intent favoriteActivity = new Intent(this, FavoriteActivity.class);
		favoriteActivity.putExtra("referer", PAGE_NAME);
		startActivity(favoriteActivity);
	}
	
	private void loadCitizenActivity() {
		
		Intent citizenActivity = new Intent(this, CitizenActivity.class);
		citizenActivity.putExtra("referer", PAGE_NAME);
		startActivity(citizenActivity);
	}
	
	private void loadSettingActivity() {
		
		Intent settingActivity= new Intent(this, SettingActivity.class);
		settingActivity.putExtra("referer", PAGE_NAME);
		startActivity(settingActivity);
	}

	@Override
	public void categoryButtonDidTap(ImageButton button) {
		
		// Each category button carries its CATEGORY_TYPE as its tag. NEWS_PHOTO only closes the
		// panel, since this is that screen.
		Global.CATEGORY_TYPE categoryType = (Global.CATEGORY_TYPE) button.getTag();
		
		if (categoryType == Global.CATEGORY_TYPE.NEWS) {
			AppDelegate appDelegate = (AppDelegate) getApplicationContext();
			
			// The news button goes to the news list last selected: followed, favorite, or
			// otherwise top news.
			if (appDelegate.getCurrentNewsPosition() == Global.MENU_FOLLOWED_NEWS) {
				loadFollowedActivity();
			} else if (appDelegate.getCurrentNewsPosition() == Global.MENU_FAVORITE_NEWS) {
				loadFavoriteActivity();
			} else {
				loadTopNewsActivity();
			}
		} else if (categoryType == Global.CATEGORY_TYPE.CITIZEN) {
			loadCitizenActivity();
		} else if (categoryType == Global.CATEGORY_TYPE.SETTINGS) {
			loadSettingActivity();
		} else if (categoryType == Global.CATEGORY_TYPE.NEWS_PHOTO) {
			_listView.setEnabled(true);
			_categoryView.setVisibilityWithAnimation(View.GONE);
		}		
	}
    
    private void setMenuLimitAndLastCreated() {
    	
    	_menu.put("limit1", _limit1);
		_menu.put("limit2", _limit2);
		_menu.put("channel", "0"); // Default.
		_menu.put("channelName", ""); // Default.
		_menu.put("categoryId", "0"); // Default.

		// Without a cursor the key is removed, so a first-page request never carries a
		// createdBefore left from earlier paging.
		if (_createdBefore > 0) {
			_menu.put("createdBefore", _createdBefore);
		} else {
			_menu.remove("createdBefore"); // Reset.
		}
    }
    
    private void processResult(boolean isDataFromService) {
    	    	
		if (_code != 200) {
			_listView.setEnabled(false);
			_loadingView.setVisibility(View.GONE);
			_lastUpdateView.showProgressBar(false);
			_errorView.setVisibility(View.VISIBLE);
			_errorView.setCode(_code);
		} else {
			_listView.setEnabled(true);
			_errorView.setVisibility(View.GONE);
			_lastUpdateView.showProgressBar(false);
			
			// Cache data only from server response.
			if (_isDataNeedCached && isDataFromService) {
				// Clearing the adapter drops the rows shown from storage. The stored rows of this
				// channel are then replaced by the fresh list, which is re-added below.
				_isDataNeedCached = false;
				_adapter.clear();
				TempoPersistentData.deleteData(this, TempoPersistentData.PersistentTable.NEWS_PHOTO,
						"channel = '" + _menu.get("channel").toString() + "'");
				TempoPersistentData.insertData(this, TempoPersistentData.PersistentTable.NEWS_PHOTO,
						_list, null);
				_lastUpdateView.saveTimestamp(PAGE_NAME);
			}
					
			if (_list != null) {
				
				JSONArray jsArraySub = new JSONArray();
				
				// Items are grouped in pairs. With 5 items, a row is added at i = 2 and at i = 4,
				// and the loop ends at i = 5, so the odd item is added alone below, giving 3 rows.
				int i = 0;
				try {					
					while (i < _list.length()) {											
						jsArraySub.put(_list.getJSONObject(i));
						
						if (i == _list.length() - 1) {
							// The last item's creation time becomes the cursor for the next page.
							_createdBefore = _list.getJSONObject(i).getLong("created");
						}
						
						// Reached every second.
						if (++i % 2 == 0) {
							_adapter.add(jsArraySub);
							jsArraySub = new JSONArray();
						}
					}					
				} catch (JSONException e) {
					// A malformed item drops every row from the adapter. The pair collected so far
					// may still be added below.
					_adapter.clear();
				}
				
				if (i % 2 != 0) {
					_adapter.add(jsArraySub);
				}
				
				_thumbs.notifyDataSetChanged();
				_lastUpdateView.showLastUpdate();				
				_loadingView.setVisibility(View.GONE);
			} else {
				_listView.setEnabled(false);
				_errorView.setVisibility(View.VISIBLE);
				_loadingView.setVisibility(View.GONE);
			}
			
			// Each row holds up to two items, so rows times 2 stands for the items listed. For
			// example, 5 rows against a total of 25 gives 10 < 25, which keeps the footer visible.
			if (_adapter.getCount() * 2 >= _totalData) {
				_loadMore.setVisibility(View.GONE);
			} else {
				_loadMore.setLoadingText(getString(R.string.load_more));
				_loadMore.setLoadingTextColor("4F4F4F");
				_loadMore.showLoadMoreProgress(false);
				_loadMore.setVisibility(View.VISIBLE);
			}
    	}
    }
    
    private void loadData() {
    	
    	// When offline, the loading indicators are reset and a toast is shown. Any rows already
    	// listed stay visible.
    	if (Util.isHasConnection(this)) {
    		loadDataInThread();
    	} else {
    		_loadingView.setVisibility(View.GONE);
    		_loadMore.setLoadingText(getString(R.string.load_more));
    		_loadMore.setLoadingTextColor("4F4F4F");
    		_loadMore.showLoadMoreProgress(false);
    		Toast.makeText(this, getString(R.string.error_no_internet_1), Toast.LENGTH_LONG).show();
    	}
    }
    
    private void loadDataInThread() {
    	
    	_lastUpdateView.showProgressBar(true);
    	(new Thread(new Runnable() {
			
			@Override
			public void run() {
				JsonModel model = new JsonModel(NewsPhotoActivity.this);
				JSONObject response = null;
				
				try {
					// Requests the page described by the parameters currently in _menu.
					response = model.loadResponse("/newsPhotos/", _menu);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Stored read items. A fetched item counts as read when both its newsId and its
				// categoryId match one of them.
				JSONObject cachedResponse = TempoPersistentData.loadData(NewsPhotoActivity.this,
		    			TempoPersistentData.PersistentTable.NEWS_READ,
		    			null, null);
				
				// With a null response, _totalData and _code keep their previous values and _list is
				// emptied, so processResult adds no row and caches nothing, and the rows shown stay.
				if (response != null) {
					try {
						// Check for has been read.
						JSONArray results = response.getJSONArray("results");
						JSONArray cachedResults = cachedResponse.getJSONArray("results");
						
						for (int i = 0; i < results.length(); i++) {
							JSONObject result = results.getJSONObject(i);
							// Each item gets the request's category and channel values, so it can
							// be stored and matched later.
							result.put("isRead", "0"); // Default.
							result.put("categoryId", _menu.get("categoryId").toString()); // Default.
							result.put("channel", _menu.get("channel").toString()); // Default.
							result.put("channelName", _menu.get("channelName").toString()); // Default.
							
							for (int j = 0; j < cachedResults.length(); j++) {
								JSONObject cachedResult = cachedResults.getJSONObject(j);
								
								if (result.get("newsId").equals(cachedResult.get("newsId")) &&
										result.getString("categoryId").equals(cachedResult.get("categoryId"))) {
									result.put("isRead", "1");
									break;
								}
							}
						}
						
						_list = response.getJSONArray("results");
						_totalData = response.getInt("total");
						_code = response.getInt("code");
					} catch (JSONException e) {
						// With an empty list and code 300, processResult shows the error view.
						_totalData = 0;
						_list = new JSONArray();
						_code = 300;
					}
				} else {
					_list = new JSONArray();
				}
				
				// Only a non-null response counts as server data, which lets processResult write
				// it to storage.
				final boolean isDataFromService = response != null;
				
			    runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	processResult(isDataFromService);
		            }
		        });
			}
		})).start();
    }
    
    private void loadNewsFromSQLCache() {
    	
    	JSONObject response = TempoPersistentData.loadData(this,
    			TempoPersistentData.PersistentTable.NEWS_PHOTO,
    			"channel = '" + _menu.get("channel").toString() + "'", null);
    	
    	// When nothing is stored, _list, _totalData and _code stay unchanged.
    	if (response != null) {
    		try {
				_list = response.getJSONArray("results");
				_totalData = response.getInt("total");
				_code = response.getInt("code");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    
    private void loadNews() {
    	
    	_loadingView.setVisibility(View.VISIBLE);    	
    	setMenuLimitAndLastCreated();
		
    	// Fall back to cached news if nothing is loaded yet.
		if (_list.toString().equals("[]")) {
			loadNewsFromSQLCache();
		}
		
    	// Show cached news.
    	if (! _list.toString().equals("[]")) {
			_lastUpdateView.loadTimestampFromCache(PAGE_NAME);
			// _menu was filled before this call moves _createdBefore, so the network fetch that
			// follows still asks for the first page.
			processResult(false);
		}
    	
    	loadData();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Load more news.
		if (position > 0 && id == -1) {
			
			// Refreshes _menu so the request carries the createdBefore cursor set by the last
			// processResult.
			setMenuLimitAndLastCreated();
			
			_loadMore.setLoadingText(getString(R.string.load_more_news));
			_loadMore.setLoadingTextColor("B7B7B7");
			_loadMore.showLoadMoreProgress(true);
			
			loadData();
		}		
	}
	
	private void refreshData() {
		
		// Resets paging, caching and the rows shown so loadNews shows the stored first page, then
		// fetches it again and overwrites the stored rows.
		_limit1 = 0;
		_limit2 = 10;
		_createdBefore = 0;
		_isDataNeedCached = true;
		_list = new JSONArray();
		_adapter.clear();
		
		loadNews();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {    	
    	
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.citizens_menu, menu);
        
        return super.onCreateOptionsMenu(menu);    	
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	switch (item.getItemId()) {
    	case R.id.menu_refresh:
    		refreshData();    		
    		break;
    	}    	
    	return true;
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
		// The options menu is suppressed while the category panel is visible.
		return (_categoryView.getVisibility() == View.GONE) ? super.onPrepareOptionsMenu(menu) : false;
    }
	
	// ------------------
	// Interface methods.
	// ------------------

	@Override
	public void startPhotoDetailActivity(Object data) {
		
		JSONObject jsData = (JSONObject) data;

		AppDelegate appDelegate = (AppDelegate) getApplicationContext(); // For storing data of read news IDs.
		// The item is marked read in the application state, in storage and in the object itself,
		// so the list can draw it as read.
		appDelegate.setNewsReadStatus(jsData, Global.MENU_PHOTO_NEWS);
		
		// Persistent storage.
		try {
			jsData.put("isRead", "1"); // "Is read" status.
			// Quotes are doubled so the values stay inside the SQL string literals.
			TempoPersistentData.updateData(this, TempoPersistentData.PersistentTable.NEWS_PHOTO, jsData,
					"newsId = '" + jsData.getString("newsId").replace("'", "''") + "'" +
					" AND " + 
					"categoryId = '" + jsData.getString("categoryId").replace("'", "''") + "'");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Redraws the rows now that this item's isRead value has changed.
		_thumbs.notifyDataSetChanged();
		
		Intent newsPhotoDetail = new Intent(this, PhotoDetailActivity.class);
		newsPhotoDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The detail screen receives the item as a JSON string.
		newsPhotoDetail.putExtra("newsPhoto", jsData.toString());

		startActivity(newsPhotoDetail);		
	}	
}
