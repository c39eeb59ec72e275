/*
 * Shows a paged list of news for the selected channel, with a banner row inside the list and a
 * menu of channels across the top. onCreate loads the menus, restores the last chosen one and
 * calls loadNews. loadNews restores that channel's saved state from the in-memory _channel map, or
 * falls back to the TOP_NEWS table. It then fetches pages on a worker thread, and each result is
 * rendered by processResult on the UI thread. processResult also starts loadBanner, and
 * processBannerResult puts the current banner into a placeholder row; bannerDidLoad and
 * _updateTimeTask rotate through the banners on a Handler timer.
 */
package com.apps.foundry.tempo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.apps.foundry.tempo.adapter.NewsAdapter;
import com.apps.foundry.tempo.application.AppDelegate;
import com.apps.foundry.tempo.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.TempoPersistentData;
import com.apps.foundry.tempo.component.TempoPersistentData.PersistentTable;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.component.VersionCheck;
import com.apps.foundry.tempo.element.CategoryView;
import com.apps.foundry.tempo.element.ErrorView;
import com.apps.foundry.tempo.element.LastUpdateView;
import com.apps.foundry.tempo.element.LoadMoreView;
import com.apps.foundry.tempo.element.LoadingView;
import com.apps.foundry.tempo.element.MenuScrollView;
import com.apps.foundry.tempo.element.NavigationView;
import com.apps.foundry.tempo.model.JsonModel;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedListActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopListActivity extends TrackedListActivity implements MenuScrollView.MenuScrollViewListener, NewsAdapter.NewsAdapterListener, NavigationView.NavigationViewListener, CategoryView.CategoryViewListener, VersionCheck.VersionCheckListener, DialogInterface.OnClickListener, AbsListView.OnScrollListener {
	private static final String PAGE_NAME = "top_news";
	/**
	 * View ids inside each row that the ThumbnailAdapter fills with images from the application
	 * cache.
	 */
	private static final int[] IMAGE_IDS = {R.id.image};
	
	private NavigationView _navigationView;
	private CategoryView _categoryView;
	private MenuScrollView _menuScrollView;
	private LoadingView _loadingView;
	private LastUpdateView _lastUpdateView;
	private ErrorView _errorView;
	private LoadMoreView _loadMore;
	private VersionCheck _versionCheck;
	private AlertDialog _dialog;
	private NewsAdapter _adapter;
	private ThumbnailAdapter _thumbs = null;
	
	/**
	 * Total row count the service reports for the channel; processResult shows the load-more
	 * footer only while _list holds fewer rows than this.
	 */
	private int _totalData = 0;
	private int _bannerTotalData = 0;
	private HashMap<String, Object> _menu;
	/**
	 * Paging values copied into _menu by setMenuLimitAndLastCreated; besides these defaults they
	 * are only set when resetData restores a saved channel.
	 */
	private int _limit1 = 0;
	private int _limit2 = 10;
	/**
	 * Status of the last response; only 200 renders rows, and any other value (300 by default,
	 * before data arrives) shows the error view.
	 */
	private int _code = 300;
	private int _bannerCode = 300;
	private JSONArray _list;
	private JSONArray _bannerList;
	/**
	 * True after a channel switch, so processResult scrolls to _listOffset; a load-more tap clears
	 * it so the list does not jump.
	 */
	private boolean _isMenuTapped;
	/**
	 * First visible position saved for each channel, so switching back to a channel scrolls to
	 * where it was.
	 */
	private int _listOffset = 0;

	/**
	 * True for a channel with no in-memory state; the first service result then replaces the
	 * channel's SQL rows and clears it, so later pages are not written.
	 */
	private boolean _isDataNeedCached;
	private boolean _isShouldLoadBanner;
	/**
	 * Guards bannerDidLoad so at most one rotation timer is pending.
	 */
	private boolean _isBannerLoaded;
	/**
	 * Index into _bannerList of the banner on show; processBannerResult wraps it to 0 once it
	 * reaches _bannerTotalData.
	 */
	private int _currentBannerIndex = 0;
	private HashMap<String, Object> _channel; //Holding data of each channel
	/**
	 * "created" value of the last row from the service, sent as "createdBefore" to ask for the
	 * next, older page; 0 means no cursor.
	 */
	private long _createdBefore = 0;

    /**
     * Built while the activity is constructed on the main thread, so the rotation task runs on the
     * UI thread.
     */
    private Handler _bannerHandler=new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        setContentView(R.layout.news);
        
        _navigationView = (NavigationView) findViewById(R.id.navigation_view);
        _navigationView.setShowRightButton(Global.NAVIGATION_RIGHT_BUTTON_TYPE.CATEGORY);
        _navigationView.addNavigationViewListener(this);
        
        _categoryView = (CategoryView) findViewById(R.id.category_view);
        _categoryView.setVisibility(View.GONE);
        _categoryView.addCategoryViewListener(this);
        
        _menuScrollView = (MenuScrollView) findViewById(R.id.menu_scroll_view);
        _menuScrollView.setMenuScrollViewListener(this);
        
        _loadingView = (LoadingView) findViewById(R.id.loading_view);
        _loadingView.setVisibility(View.GONE);
        
        _errorView = (ErrorView) findViewById(R.id.error_view);
        _errorView.setVisibility(View.GONE);
        _errorView.setErrorMessage(getString(R.string.error_300));
        
        _lastUpdateView = (LastUpdateView) findViewById(R.id.last_update_view);
 
        // Added as a list footer, so the list gives it an item id of -1, which onListItemClick
        // uses to tell a load-more tap from a row tap.
        _loadMore = new LoadMoreView(this);
        _loadMore.setVisibility(View.GONE);
        
        _dialog = new AlertDialog.Builder(this).create();
		_dialog.setTitle(getString(R.string.alert_version_title));
		// Both buttons route to this activity's onClick, which tells them apart by the button id.
		_dialog.setButton(getString(R.string.alert_yes), this);
		_dialog.setButton2(getString(R.string.alert_no), this);
		
		if (_channel == null) {
			_channel = new HashMap<String, Object>();
		}
		
		_adapter = new NewsAdapter(this, new JSONArray(), getListView());
		_adapter.addNewsAdapterListener(this);
		// The footer is added before setListAdapter, since older list views reject footers added
		// after an adapter is set.
		getListView().addFooterView(_loadMore);
		getListView().setOnScrollListener(this);
    	_thumbs = new ThumbnailAdapter(this, _adapter, ((AppDelegate) getApplication()).getCache(), IMAGE_IDS);
    	setListAdapter(_thumbs);
 
    	// Order matters: the menus must be loaded before setDefaultMenu picks one, and _menu must
    	// be set before loadNews reads its channel.
    	loadView();
    	setDefaultMenu();
    	loadNews();
    	checkAppVersion();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	AppDelegate application = (AppDelegate) getApplicationContext();
		application.setCurrentNewsPosition(Global.MENU_TOP_NEWS);
    	
    	// Coming back with the category overlay open closes it and re-enables the list that
    	// navigationButtonDidTap disabled.
    	if (_categoryView.getVisibility() == View.VISIBLE) {
    		getListView().setEnabled(true);
    		_categoryView.setVisibility(View.GONE);
    	}
    	
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    	
    	// Re-renders the current rows so read marks saved elsewhere, in the NEWS_READ table, show
    	// up on return.
    	if (_list != null && _list.length() > 0) {
    		processResult(false);
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();

    	// Pending banner rotation is cancelled so it never fires while the screen is paused; the
    	// flag is cleared so the banner shown on return schedules it again.
    	_bannerHandler.removeCallbacks(_updateTimeTask);
    	_isBannerLoaded = false;
    }
    
    @Override
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater=getMenuInflater();
    	inflater.inflate(R.menu.news_menu, menu);
    	
    	return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	// This item is relabelled as refresh in onPrepareOptionsMenu, and tapping it refetches the
    	// current channel.
    	case R.id.menu_topnews:
    		refreshData();
    		break;
    		
    	case R.id.menu_followed:
    		loadFollowedActivity();
    		break;
    		
    	case R.id.menu_favorites:
    		loadFavoriteActivity();
    		break;
    	}
    	
    	return (true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	menu.findItem(R.id.menu_topnews).setIcon(R.drawable.tabbar_refresh);
    	menu.findItem(R.id.menu_topnews).setTitle(R.string.tabbar_refresh);
    	
    	// Returning false while the category overlay is visible keeps the options menu from
    	// opening.
    	return (_categoryView.getVisibility() == View.GONE ? super.onPrepareOptionsMenu(menu): false);
    }
    
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
    	JSONObject data;
    	
    	// A footer tap asks for the next page with the current limits and cursor, and keeps the
    	// list where it is.
    	if (position > 0 && id == -1) {
			setMenuLimitAndLastCreated();
			_isMenuTapped = false;
			_loadMore.setLoadingText(getString(R.string.load_more_news));
			_loadMore.setLoadingTextColor("B7B7B7");
			_loadMore.showLoadMoreProgress(true);
			loadData();
		} else {
			data = _adapter.getItem(position);
			
			// The row at BANNER_IN_LIST_INDEX is the banner placeholder once banners exist; what a
			// tap on it does depends on the banner's detailType.
			if (position == Global.BANNER_IN_LIST_INDEX && _bannerTotalData > 0) {
				try {
					JSONObject banner = data.getJSONObject("banner");
					
					// Types "2" and "5" open the URL in BrowserActivity and differ only in the
					// analytics event; type "3" opens a video, "4" opens audio, and any other type
					// does nothing.
					if (banner.getString("detailType").equals("2") || banner.getString("detailType").equals("5")) {
						HashMap<String, String> flurryData = new HashMap<String, String>();
						flurryData.put("banner_url", banner.getString("detailUrl"));
						
						if (banner.getString("detailType").equals("2")) {
							FlurryAgent.onEvent("BANNER_IMAGE_TAPPED", flurryData);
						} else {
							FlurryAgent.onEvent("BANNER_URL_TAPPED", flurryData);
						}
						
						Intent next = new Intent(this, BrowserActivity.class);
						next.putExtra("url", banner.getString("detailUrl"));
						next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(next);
					} else if (banner.getString("detailType").equals("3")) {
						HashMap<String, String> flurryData = new HashMap<String, String>();
						flurryData.put("banner_url", banner.getString("detailUrl"));
						FlurryAgent.onEvent("BANNER_VIDEO_TAPPED", flurryData);
						
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(banner.getString("detailUrl")), "video/mp4");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else if (banner.getString("detailType").equals("4")) {
						HashMap<String, String> flurryData = new HashMap<String, String>();
						flurryData.put("banner_url", banner.getString("detailUrl"));
						FlurryAgent.onEvent("BANNER_AUDIO_TAPPED", flurryData);
						
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(banner.getString("detailUrl")), "audio/mp3");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Intent next;
				
				try {
					AppDelegate application = (AppDelegate) getApplicationContext();
					// The read mark goes to the application, to the row object and to its TOP_NEWS
					// record, which is matched by newsId and categoryId. The list then redraws at
					// once, and the cached rows stay marked too.
					application.setNewsReadStatus(data, Global.MENU_TOP_NEWS);
					
					data.put("isRead", "1");
					TempoPersistentData.updateData(this, PersistentTable.TOP_NEWS, data, "newsId = " + DatabaseUtils.sqlEscapeString(data.getString("newsId")) + " AND categoryId = " + DatabaseUtils.sqlEscapeString(data.getString("categoryId")));
					_thumbs.notifyDataSetChanged();

					next = new Intent(this, NewsDetailActivity.class);

					next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        // The detail screen gets the whole row as a JSON string.
			        next.putExtra("news", data.toString());
			        next.putExtra("referer", PAGE_NAME);
					
					startActivity(next);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    /**
     * Loads the paging, list and status fields for the channel in _menu, either from its saved map
     * or as defaults for a fresh first page. It also cancels any banner rotation, so the new
     * channel starts at its first banner.
     */
    private void resetData() {
    	String channelId = _menu.get("channel").toString();
    	
    	if (_channel.get(channelId) != null) {
			HashMap<String, Object> content = (HashMap<String, Object>) _channel.get(channelId);
			
			_limit1 = (Integer) content.get("limit1");
			_limit2 = (Integer) content.get("limit2");
			_listOffset = (Integer) content.get("listOffset");
			_totalData = (Integer) content.get("totalData");
			_isDataNeedCached = (Boolean) content.get("isDataNeedCached");
			_code = (Integer) content.get("code");
			
			// A saved map without a cursor leaves _createdBefore as it was.
			if (content.get("createdBefore") != null) {
				_createdBefore = (Long) content.get("createdBefore");
			}
			
			_list = (JSONArray) content.get("list");
		} else {
			_limit1 = 0;
			_limit2 = 10;
			_createdBefore = 0;
	    	_listOffset = 0;
	    	_isDataNeedCached = true;
	    	_list = new JSONArray();
	    	_code = 300;
		}
    	
    	_bannerHandler.removeCallbacks(_updateTimeTask);
    	
    	_isShouldLoadBanner = true;
    	_isBannerLoaded = false;
    	_currentBannerIndex = 0;
    }
    
    private void checkAppVersion() {
    	_versionCheck = new VersionCheck(this);
    	_versionCheck.addVersionCheckListener(this);
    	_versionCheck.checkVersion();
    }
    
    /**
     * Drops the channel's in-memory state, so loadNews treats it as fresh: defaults, SQL rows,
     * then a new first page that replaces the cache. It then scrolls to the top.
     */
    private void refreshData() {
    	String channelId = _menu.get("channel").toString();
    	_channel.remove(channelId);
    	loadNews();
    	getListView().setSelectionAfterHeaderView();
    }
    
    //////////////////////////////////////////////////////
    //
    // Loading Activity
    //
    //////////////////////////////////////////////////////
    
    private void loadCitizenActivity() {
    	Intent next = new Intent(this, CitizenActivity.class);
    	next.putExtra("referer", PAGE_NAME);
		startActivity(next);
    }
    
    private void loadFavoriteActivity() {
    	Intent next = new Intent(this, FavoriteActivity.class);
    	next.putExtra("referer", PAGE_NAME);
    	startActivity(next);
    }
    
    private void loadFollowedActivity() {
    	Intent next = new Intent(this, FollowedActivity.class);
    	next.putExtra("referer", PAGE_NAME);
    	startActivity(next);
    }
    
    private void loadNewsPhotoActivity() {
    	Intent next = new Intent(this, NewsPhotoActivity.class);
    	next.putExtra("referer", PAGE_NAME);
    	startActivity(next);
    }
    
    private void loadExternalBrowser(String url) {
    	Intent i = new Intent();  
		i.setAction(Intent.ACTION_VIEW);
		// Adding the browsable category limits the handlers to ones that can open a link.
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		i.setData(Uri.parse(url));
		startActivity(i);
    }
    
    private void loadSettingActivity() {
    	Intent next = new Intent(this, SettingActivity.class);
    	next.putExtra("referer", PAGE_NAME);
    	startActivity(next);
    }
    
    //////////////////////////////////////////////////////
    //
    // Data Loading
    //
    //////////////////////////////////////////////////////
    
    private void setMenuLimitAndLastCreated() {
    	_menu.put("limit1", _limit1);
		_menu.put("limit2", _limit2);
		
		if (_createdBefore > 0) {
			_menu.put("createdBefore", _createdBefore);
		} else {
			_menu.remove("createdBefore");
		}
    }
    
    /**
     * Offline, the error view shows only when there are no rows to keep, and the footer goes back
     * to its idle text before the toast explains why.
     */
    private void loadData() {
    	if (Util.isHasConnection(this)) {
			loadDataInThread();
		} else {
			_loadingView.setVisibility(View.GONE);
			
			Util.log("TEST: " + _list.toString());
			
			if (_list != null) {
				if (_list.toString().equals("[]")) {
					_errorView.setVisibility(View.VISIBLE);
				}
			} else {
				_errorView.setVisibility(View.VISIBLE);
			}
			
			_loadMore.setLoadingText(getString(R.string.load_more));
			_loadMore.setLoadingTextColor("4F4F4F");
			_loadMore.showLoadMoreProgress(false);
    		Toast.makeText(this, getString(R.string.error_no_internet_1), Toast.LENGTH_LONG).show();
    	}
    }
    
    private void loadView() {
    	loadMenu();
    }
    
    /**
     * Restores the channel index saved by menuScrollViewDidTap, defaulting to the first menu, and
     * makes that menu the current request.
     */
    private void setDefaultMenu() {
    	SharedPreferences settings = getSharedPreferences("Tempo", MODE_PRIVATE);
    	int index = settings.getInt("Prefs.MenuIndex", 0);
    	
    	_menuScrollView.setSelectedMenu(index);
    	_menu = _menuScrollView.getMenu(index);
    	
    	HashMap<String, String> flurryData = new HashMap<String, String>();
    	flurryData.put("channelName", _menu.get("channelName").toString());
    	flurryData.put("channelId", String.valueOf(_menu.get("channelId")));
    	FlurryAgent.onEvent("TOP_NEWS_MENU_SELECTED", flurryData);
    }
    
    private void loadMenu() {
    	_menuScrollView.setMenus(com.apps.foundry.tempo.model.Menu.loadMenus(this));
    	_menuScrollView.loadMenus();
    }
    
    /**
     * Saves the current channel's fields under its channel id, reusing its existing map if there
     * is one. menuScrollViewDidTap calls it before replacing _menu, so the state goes to the
     * channel being left.
     */
    private void addChannelCache() {
    	HashMap<String, Object> content;
    	String channelId = _menu.get("channel").toString();
    	
    	if (_channel.get(channelId) == null) {
			content = new HashMap<String, Object>();
		} else {
			content = (HashMap<String, Object>) _channel.get(channelId);
		}
    	
    	content.put("totalData", _totalData);
		content.put("code", _code);
		content.put("list", _list);
		content.put("limit1", _limit1);
		content.put("limit2", _limit2);
		content.put("listOffset", _listOffset);
		content.put("isDataNeedCached", _isDataNeedCached);
		
		// The cursor key is removed when 0, so resetData can tell a channel with no cursor.
		if (_createdBefore > 0) {
			content.put("createdBefore", _createdBefore);
		} else {
			content.remove("createdBefore");
		}
    	
    	_channel.put(channelId, content);
    }
    
    /**
     * Reads the rows saved for this channel; with no response the fields keep the defaults
     * resetData set.
     */
    private void loadNewsFromSQLCache() {
    	JSONObject response = TempoPersistentData.loadData(this, PersistentTable.TOP_NEWS, "channel = " + DatabaseUtils.sqlEscapeString(_menu.get("channel").toString()), null);
		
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
    
    /**
     * For a channel not in memory, any SQL rows are shown right away with their saved timestamp
     * before the fetch. For a channel in memory, its saved rows are shown, and fetched again only
     * when they are empty.
     */
    private void loadNews() {
    	_loadingView.setVisibility(View.VISIBLE);
    	resetData();
		setMenuLimitAndLastCreated();
		
		if (_channel.get(_menu.get("channel").toString()) == null) {
			loadNewsFromSQLCache();
			
			if (!_list.toString().equals("[]")) {
				_lastUpdateView.loadTimestampFromCache(PAGE_NAME + _menu.get("channel"));
				processResult(false);
				
				// Online, the cached rows are dropped before the fetch, because loadDataInThread
				// appends results to _list. The first page would otherwise be added after the same
				// rows from the cache.
				if (Util.isHasConnection(this)) {
					_list = new JSONArray();
				}
			} else {
				// With no cached rows this renders the empty or error state, then swaps the error
				// view for the loading view while the fetch runs.
				processResult(false);
				_errorView.setVisibility(View.GONE);
				_loadingView.setVisibility(View.VISIBLE);
			}
			
			loadData();
		} else {
			if (_list.toString().equals("[]")) {
				loadData();
			}
		
			processResult(false);
		}
    }
    
    /**
     * The request runs off the UI thread. The result is always applied through runOnUiThread, and
     * only while the channel it was asked for is still shown. When the response is null the fields
     * keep their earlier values and nothing is cached.
     */
    private void loadDataInThread() {
    	_lastUpdateView.showProgressBar(true);
    	
    	// The request and the rows its page follows are taken here, on the main thread, since a
    	// channel switch or another tap changes them.
    	final HashMap<String, Object> menu = new HashMap<String, Object>(_menu);
    	final JSONArray list = _list;
    	
    	new Thread(new Runnable() {
    	     public void run() {
    	    	 JsonModel model = new JsonModel(TopListActivity.this);
    	    	 JSONObject response = null;
    	    	 JSONArray newList = null;
    	    	 int totalData = 0, code = 300;
    	    	 
    	    	 try {
					response = model.loadResponse("/news/", menu);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
    	    	 
    	    	 if (response != null) {
    	    		 try {
						JSONArray results = response.getJSONArray("results");
						JSONObject result;
						
						// New results are appended, item by item, after a copy of the rows already
						// in the list.
						newList = new JSONArray(list.toString());
						
						for (int i = 0; i < results.length(); i++) {
							result = results.getJSONObject(i);
							// Each row is tagged with its channel so loadNewsFromSQLCache can
							// select it by channel later, and starts unread until processResult
							// checks NEWS_READ.
							result.put("isRead", "0");
							result.put("channel", menu.get("channel").toString());
							result.put("channelName", menu.get("channelName").toString());
							newList.put(result);
						}
						
						totalData = response.getInt("total");
						code = response.getInt("code");
					} catch (JSONException e) {
						// A malformed response still counts as from the service, but with code
						// 300. processResult then replaces the null list with an empty one and
						// shows the error view.
						totalData = 0;
						newList = null;
						code = 300;
					}
    	    	 }
    	    	 
    	    	 final boolean isDataFromService = response != null;
    	    	 final JSONArray fList = newList;
    	    	 final int fTotalData = totalData, fCode = code;

    	    	 runOnUiThread(new Runnable(){
    	             public void run() {
    	            	 if (!menu.get("channel").toString().equals(_menu.get("channel").toString())) {
    	            		 return;
    	            	 }
    	            	 
    	            	 if (isDataFromService) {
    	            		 _list = fList;
    	            		 _totalData = fTotalData;
    	            		 _code = fCode;
    	            	 }
    	            	 
    	                 processResult(isDataFromService);
    	             }  
    	         });
    	     }
    	   }).start();
    }
    
    /**
     * Rebuilds the adapter from _list and shows the error, loading or list state to match _code.
     * For service data it also updates the SQL cache, the paging cursor and the banner. Example:
     * 10 rows of a total of 25 shows the load-more footer; 25 of 25 hides it.
     */
    private void processResult(boolean isDataFromService) {
		if (_code != 200) {
			getListView().setEnabled(false);
			_list = new JSONArray();
			_adapter.clear();
			_loadingView.setVisibility(View.GONE);
			_lastUpdateView.showProgressBar(false);
	    	_errorView.setVisibility(View.VISIBLE);
	    	_errorView.setCode(_code);
		} else {
			getListView().setEnabled(true);
			_errorView.setVisibility(View.GONE);
			_loadingView.setVisibility(View.GONE);
			_lastUpdateView.showProgressBar(false);
			
			if (_isDataNeedCached && isDataFromService) {
				_isDataNeedCached = false;
				_adapter.clear();
				// Only the first service result after a reset replaces the channel's SQL rows, and
				// the timestamp shown by _lastUpdateView is saved with it.
				TempoPersistentData.deleteData(this, PersistentTable.TOP_NEWS, "channel = " + DatabaseUtils.sqlEscapeString(_menu.get("channel").toString()));
				TempoPersistentData.insertData(this, PersistentTable.TOP_NEWS, _list, null);
				_lastUpdateView.saveTimestamp(PAGE_NAME + _menu.get("channel").toString());
			}
			
			if (_list.length() >= _totalData) {
				_loadMore.setVisibility(View.GONE);
			} else {
				_loadMore.setLoadingText(getString(R.string.load_more));
				_loadMore.setLoadingTextColor("4F4F4F");
				_loadMore.showLoadMoreProgress(false);
				_loadMore.setVisibility(View.VISIBLE);
			}
			
			if (_list.length() > 0) {
				try {
					JSONObject cache = TempoPersistentData.loadData(this, PersistentTable.NEWS_READ, null, null);
					JSONArray cachedResults = cache.getJSONArray("results");
					JSONObject cachedResult;
					JSONObject data;
					
					_adapter.clear();
					
					for (int i = 0; i < _list.length(); i++) {
						// Only service data moves the cursor, so re-rendering cached rows does not
						// change which page loads next.
						if (i == _list.length() - 1 && isDataFromService) {
							_createdBefore = _list.getJSONObject(i).getLong("created");
						}
						
						data = _list.getJSONObject(i);
						
						// A row counts as read when NEWS_READ holds a record with the same newsId
						// and categoryId.
						for (int j = 0; j < cachedResults.length(); j++) {
							cachedResult = cachedResults.getJSONObject(j);
							
							if (data.get("newsId").equals(cachedResult.get("newsId")) && data.getString("categoryId").equals(cachedResult.get("categoryId"))) {
								data.put("isRead", "1");
								
								break;
							}
						}
						
						Util.decodeTitleAndShortContentNews(data);
						_adapter.add(data);
					}
				} catch (JSONException e) {
					_adapter.clear();
				}
				
				try {
					if (_adapter.getCount() > 1) {
						// An empty placeholder takes the banner slot when there are at least two
						// rows; processBannerResult fills it later.
						_adapter.insert(new JSONObject("{\"isEmpty\": \"1\"}"), Global.BANNER_IN_LIST_INDEX);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				_thumbs.notifyDataSetChanged();
				// Fresh news also fetches fresh banners; cached rows of a channel that already has
				// data use the banners saved in the ADS table.
				if (isDataFromService) {
					loadBannerFromService(true);
				} else if (_isShouldLoadBanner && !_isDataNeedCached) {
					loadBannerFromService(false);
				}
				_lastUpdateView.showLastUpdate();
				
				if (_isMenuTapped) {
					getListView().setSelection(_listOffset);
				}
			} else {
				getListView().setEnabled(false);
		    	_errorView.setVisibility(View.VISIBLE);
		    	_loadingView.setVisibility(View.GONE);
			}
		}
    }
    
    //Banner
    private void loadBannerFromService(boolean isFromService) {    	
    	loadBanner(isFromService);
    }
    
    private void loadBanner(boolean isFromService) {
    	if (!isFromService) {
    		// Selects this channel's list banners whose valid window holds the current time; the
    		// bounds are multiplied by 1000 to compare them with System.currentTimeMillis.
    		String query = "channel = " + DatabaseUtils.sqlEscapeString(_menu.get("channel").toString()) + " AND position = '" + Global.BANNER_POSITION_NEWS_LIST + "' AND validFrom * 1000 <= " + System.currentTimeMillis() + " AND validTo * 1000 >= " + System.currentTimeMillis();
    		JSONObject response = TempoPersistentData.loadData(this, PersistentTable.ADS, query, null);
    		
    		if (response != null) {
				try {
					_bannerList = response.getJSONArray("results");
					_bannerTotalData = response.getInt("total");
					_bannerCode = response.getInt("code");
				} catch (JSONException e) {
					_bannerTotalData = 0;
					_bannerList = null;
					_bannerCode = 300;
				}
			}
    		
    		processBannerResult(false);
    	} else {
    		new Thread(new Runnable() {
    		     public void run() {
    		    	 JsonModel model = new JsonModel(TopListActivity.this);
    		    	 HashMap<String, Object> map = new HashMap<String, Object>();
    		    	 map.put("position", Global.BANNER_POSITION_NEWS_LIST);
    		    	 // The service request sends the channel as a number, parsed from the menu's
    		    	 // channel string.
    		    	 map.put("channel", Integer.valueOf(_menu.get("channel").toString()));
    		    	 JSONObject response = null;
    		    	 
    		    	 try {
    					response = model.loadResponse("/ads/", map);
    				} catch (JSONException e1) {
    					e1.printStackTrace();
    				}
    		    	 
    		    	 if (response != null) {
    		    		 try {
    						_bannerList = response.getJSONArray("results");
    						_bannerTotalData = response.getInt("total");
    						_bannerCode = response.getInt("code");
    					} catch (JSONException e) {
    						_bannerTotalData = 0;
    						_bannerList = null;
    						_bannerCode = 300;
    					}
    		    	 }

    		    	 // The parsed banners are shown and cached on the UI thread through
    		    	 // processBannerResult.
    		    	 runOnUiThread(new Runnable(){
    		             public void run() {
    		                 processBannerResult(true);
    		             }  
    		         });
    		     }
    		   }).start();
    	}
    }
    
    /**
     * Does nothing unless the last banner response had code 200. Service banners are tagged with
     * channel and position, so the ADS query in loadBanner finds them, and they replace that
     * channel's saved banners.
     */
    private void processBannerResult(boolean isDataFromService) {
    	if (_bannerCode == 200) {
    		if (isDataFromService) {
    			JSONObject data;
    			
				for (int i = 0; i < _bannerList.length(); i++) {
					try {
	    				data = _bannerList.getJSONObject(i);
						data.put("channel", _menu.get("channel").toString());
						data.put("position", Global.BANNER_POSITION_NEWS_LIST);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
    			
    			TempoPersistentData.deleteData(this, PersistentTable.ADS, "channel = " + DatabaseUtils.sqlEscapeString(_menu.get("channel").toString()) + " AND position = '" + Global.BANNER_POSITION_NEWS_LIST + "'");
    			TempoPersistentData.insertData(this, PersistentTable.ADS, _bannerList, null);
    		}
    		
    		// Wraps the rotation: with 3 banners, index 3 goes back to 0.
    		if (_currentBannerIndex >= _bannerTotalData) {
    			_currentBannerIndex = 0;
    		}

    		try {
    			if (_bannerList.length() > 0) {
    				JSONObject data = _bannerList.getJSONObject(_currentBannerIndex);
    				JSONObject banner = _adapter.getItem(Global.BANNER_IN_LIST_INDEX);
    				// Marking the placeholder not empty and attaching the banner data lets the
    				// adapter draw it.
    				banner.put("isEmpty", "0");
        			banner.put("banner", data);
    			    _thumbs.notifyDataSetChanged();
    			}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				//Do nothing
			}
    	}
    }
    
    @Override
    public void bannerDidLoad() {
    	if (!_isBannerLoaded && _bannerTotalData > 1) {
    		_isBannerLoaded = true;
    		
    		JSONObject data;
    			
			try {
				data = _bannerList.getJSONObject(_currentBannerIndex);
				_bannerHandler.postDelayed(_updateTimeTask, (data.getInt("duration") + Global.BANNER_DELAY_IN_SECS) * Global.SECS_TO_MILLIS);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    
    //////////////////////////////////////////////////////
    //
    // Delegate Implementation
    //
    //////////////////////////////////////////////////////
    
    @Override
    public void menuScrollViewDidTap(HashMap<String, Object> menu, int index) {
    	// The chosen index is saved, so setDefaultMenu reopens this channel next time.
    	SharedPreferences settings = getSharedPreferences("Tempo", MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt("Prefs.MenuIndex", index);
    	editor.commit();
    	
    	_isMenuTapped = true;
    	// The offset and state are saved before _menu is replaced, because addChannelCache uses
    	// _menu to find the channel being left.
    	_listOffset = getListView().getFirstVisiblePosition();
    	addChannelCache();
    	_menu = menu;
    	_lastUpdateView.loadTimestampFromCache(PAGE_NAME + _menu.get("channel").toString());
    	loadNews();
    	
    	HashMap<String, String> flurryData = new HashMap<String, String>();
    	flurryData.put("channelName", _menu.get("channelName").toString());
    	flurryData.put("channelId", String.valueOf(_menu.get("channelId")));
    	FlurryAgent.onEvent("TOP_NEWS_MENU_SELECTED", flurryData);
    }
    
    @Override
    public void deleteButtonDidTap(JSONObject data) {
    	//Do nothing
    }
    
    @Override
    public void navigationButtonDidTap(View v) {
    	// The list is disabled while the category overlay covers it; Back, onResume or the news
    	// button enable it again.
    	getListView().setEnabled(false);
    	_categoryView.setVisibilityWithAnimation(View.VISIBLE);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean isHandled = true;
    	
    	// Back closes the category overlay first; only when it is hidden does the default handling
    	// run.
    	if (keyCode == KeyEvent.KEYCODE_BACK && _categoryView.getVisibility() == View.VISIBLE) {
    		getListView().setEnabled(true);
    		_categoryView.setVisibilityWithAnimation(View.GONE);
    	} else {
    		isHandled = super.onKeyDown(keyCode, event);
    	}
    	
    	return (isHandled);
    }
    
    @Override
	public void categoryButtonDidTap(ImageButton button) {
		Global.CATEGORY_TYPE type = (Global.CATEGORY_TYPE) button.getTag();
		
		// The news category is this screen, so choosing it just closes the overlay.
		if (type == Global.CATEGORY_TYPE.NEWS) {
			getListView().setEnabled(true);
			_categoryView.setVisibilityWithAnimation(View.GONE);
		} else if (type == Global.CATEGORY_TYPE.CITIZEN) {
			loadCitizenActivity();
		}  else if (type == Global.CATEGORY_TYPE.SETTINGS) {
			loadSettingActivity();
		} else if (type == Global.CATEGORY_TYPE.NEWS_PHOTO) {
			loadNewsPhotoActivity();
		}
	}
    
    @Override
    public void versionCheckAppNeedUpdate(VersionCheck version, boolean isNeedUpdate) {
    	if (isNeedUpdate) {
    		String alert = _versionCheck.getVersionValue(this, "Version.alert");
    		
    		// An empty alert value falls back to the built-in update message.
    		if (alert.equals("")) {
    			alert = getString(R.string.alert_version_message);
    		}
    		
    		_dialog.setMessage(alert);
    		_dialog.show();
    	}
    }
    
    @Override
	public void onClick(DialogInterface dialog, int which) {
		// The first button is "yes", which opens the download URL when one is set; the dialog
		// closes either way.
		if (which == DialogInterface.BUTTON1) {
			String url = _versionCheck.getVersionValue(this, "Version.downloadUrl");
			
			if (!url.equals("")) {
				loadExternalBrowser(url);
			}
		}
		
		_dialog.dismiss();
	}
    
    @Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {	
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	    switch (scrollState) {
	    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	    	// Refreshing when scrolling stops lets the thumbnail adapter rebind the rows now
	    	// visible.
	    	_thumbs.notifyDataSetChanged();
	        break;
	        
	    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
	        break;
	    }
	}
    
    //////////////////////////////////////////////////////
    //
    // Timer
    //
    //////////////////////////////////////////////////////
    
    private Runnable _updateTimeTask = new Runnable() {
        // Clears the pending flag so the next bannerDidLoad can schedule again, advances to the
        // next banner and shows it from the list already loaded, without saving it again.
        public void run() {
        	_isBannerLoaded = false;
        	_currentBannerIndex++;
        	processBannerResult(false);
        }
    };
}
