/*
 * Shows a paged list of citizen news in two channels, recent and nearby, with a map of the same
 * items, a category overlay that opens other screens, and a bottom menu that switches channel,
 * toggles the map or opens the add-news screen. loadNews restores a channel's saved state or falls
 * back to the SQL cache and shows it. loadData then fetches a page on a background thread, and
 * processResult applies the reply on the main thread and, for a channel's first network page,
 * rewrites that channel's cache. Paging state lives in shared fields that addNewsCache saves into
 * _newsType before a channel switch and resetData reads back afterwards. Location fixes feed both
 * the request coordinates and a reverse-geocoding thread that fills _address for the map.
 */
package com.apps.foundry.tempo;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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

import com.apps.foundry.tempo.adapter.NewsAdapter;
import com.apps.foundry.tempo.application.AppDelegate;
import com.apps.foundry.tempo.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.Service;
import com.apps.foundry.tempo.component.TempoPersistentData;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.element.CategoryView;
import com.apps.foundry.tempo.element.CitizenMenuView;
import com.apps.foundry.tempo.element.ErrorView;
import com.apps.foundry.tempo.element.LastUpdateView;
import com.apps.foundry.tempo.element.LoadMoreView;
import com.apps.foundry.tempo.element.LoadingView;
import com.apps.foundry.tempo.element.NavigationView;
import com.apps.foundry.tempo.element.TempoMapView;
import com.apps.foundry.tempo.model.JsonModel;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitizenActivity extends TrackedMapActivity implements LocationListener, NavigationView.NavigationViewListener, CategoryView.CategoryViewListener, CitizenMenuView.CitizenMenuViewListener, AdapterView.OnItemClickListener, TempoMapView.TempoMapViewListener {
	/**
	 * Sent as the "referer" extra to every screen started here. Suffixed with the channel tag, it
	 * also keys the last-update timestamp, e.g. "citizen_news1" for the recent channel.
	 */
	private static final String PAGE_NAME = "citizen_news";

	private ThumbnailAdapter _thumbs = null;
	private NewsAdapter _adapter;
	private ListView _listView;
	private JSONArray _list;
	private TempoMapView _mapView;
	private Location _location;
	private NavigationView _navigationView;
	private CategoryView _categoryView;
	private CitizenMenuView _citizenMenuView;
	private LoadingView _loadingView;
	private ErrorView _errorView;
	private LastUpdateView _lastUpdateView;
	private LoadMoreView _loadMore;
	
	private LocationManager _locationManager;
	
	/**
	 * _limit1 is the offset of the next page and _limit2 its size, and both go into the request.
	 * _code stays 300 until a reply sets it, and processResult shows the error view for any code
	 * other than 200.
	 */
	private int _totalData = 0, _limit1 = 0, _limit2 = 10, _code = 300, _listOffset = 0;
	private String _address = null;
	/**
	 * _isFirstTimeLocationChanged lets only the first fix refresh the nearby channel.
	 * _isMenuTapped makes processResult scroll back to _listOffset.
	 */
	private boolean _isFirstTimeLocationChanged = true, _isMapShown = false, _isMenuTapped;
	
	/**
	 * Set while a channel's first network page still has to replace its SQL cache; processResult
	 * clears it once that write is done.
	 */
	private boolean _isDataNeedCached;
	
	/**
	 * Maps a channel tag as a string ("1" or "2") to a map of that channel's saved fields, so
	 * switching back shows the old list and paging without a reload.
	 */
	private HashMap<String, Object> _newsType;
	private Integer _type;
	
	private static final int[] IMAGE_IDS = new int[] {R.id.image};
	
	/**
	 * The values 1 and 2 double as channel ids: they are sent as "order" in the request and stored
	 * in each cached row's "channel" column.
	 */
	private static final Integer RECENT_TAG = 1;
	private static final Integer NEARBY_TAG = 2;
	private static final Integer SHOW_MAP_TAG = 3;
	private static final Integer ADD_NEWS_TAG = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppDelegate application = (AppDelegate)getApplicationContext();
		
		this.setContentView(R.layout.citizen);
		
		// _type must be set before loadNews runs at the end, since resetData and every cache key
		// read it.
		_type = RECENT_TAG;
		
		if(_newsType == null)
			_newsType = new HashMap<String, Object>();
		
		_locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		_navigationView = (NavigationView)this.findViewById(R.id.navigation_view);
		_navigationView.setShowRightButton(Global.NAVIGATION_RIGHT_BUTTON_TYPE.CATEGORY);
		_navigationView.setNavigationImageResource(R.drawable.bar_categories_citizen);
		_navigationView.addNavigationViewListener(this);
		
		_categoryView = (CategoryView)this.findViewById(R.id.category_view);
		_categoryView.setVisibility(View.GONE);
		_categoryView.addCategoryViewListener(this);
		
		_mapView = (TempoMapView)findViewById(R.id.map_view);
		_mapView.setVisibility(View.GONE);
		_mapView.addTempoMapViewListener(this);
		
		_citizenMenuView = (CitizenMenuView)this.findViewById(R.id.citizen_menu_view);
		_citizenMenuView.setCitizenMenuViewListener(this);
		_citizenMenuView.setDefaultButtonSelection(application.getCurrentCitizenMenuPosition());
		
		_loadingView = (LoadingView)this.findViewById(R.id.loading_view);
		_loadingView.setVisibility(View.GONE);
		
		_errorView = (ErrorView)this.findViewById(R.id.error_view);
		_errorView.setVisibility(View.GONE);
		_errorView.setErrorMessage(getString(R.string.empty_citizen));
		
		_lastUpdateView = (LastUpdateView)this.findViewById(R.id.last_update_view);
		
		// The footer is added before setAdapter, which older Android versions require before they
		// will show a footer.
		_loadMore = new LoadMoreView(this);
		_loadMore.setVisibility(View.GONE);
		
		_listView = (ListView)this.findViewById(R.id.list);
		_listView.setOnItemClickListener(this);
		
		// The adapter starts empty, and processResult fills it. The list has no header, so item
		// positions match this adapter's indices and only the footer lies beyond them.
		_adapter = new NewsAdapter(this, new JSONArray(), _listView);
		_adapter.setIsHasBanner(false);
		_adapter.setIsShouldShowDistance(false);
		_listView.addFooterView(_loadMore);
		
		// Wraps _adapter and fills the IMAGE_IDS views from the application's image cache.
		// Refreshes go through this wrapper's notifyDataSetChanged.
		_thumbs = new ThumbnailAdapter(this, _adapter, ((AppDelegate)getApplication()).getCache(), IMAGE_IDS);
		
		_listView.setAdapter(_thumbs);
		
		// May be null, in which case requests and distances use the default coordinates.
		_location = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		loadNews();
	}

	private void loadTopNewsActivity() {
		Intent intent = new Intent(this, TopListActivity.class);
		intent.putExtra("referer", PAGE_NAME);
		startActivity(intent);
	}
	
	private void loadFollowedActivity() {
		Intent intent = new Intent(this, FollowedActivity.class);
		intent.putExtra("referer", PAGE_NAME);
		startActivity(intent);
	}
	
	private void loadFavoriteActivity() {
		Intent intent = new Intent(this, FavoriteActivity.class);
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
	
	/**
	 * Hands the new-item screen the current fix, or the default point when none is known yet.
	 */
	private void loadAddCitizenActivity() {
		Intent intent = new Intent(this, AddCitizenActivity.class);
		
		double latitude = Global.DEFAULT_LATITUDE;
		double longitude = Global.DEFAULT_LONGITUDE;
		
		if(_location != null) {
			latitude = _location.getLatitude();
			longitude = _location.getLongitude();
		}
		
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		intent.putExtra("referer", PAGE_NAME);
		startActivity(intent);
	}

	/**
	 * Marks the item read in three places: the application, the item itself and its SQL row, which
	 * is matched on newsId and categoryId escaped with sqlEscapeString. It then refreshes the list
	 * and opens the detail screen with the item as JSON text. If either id is missing, the
	 * JSONException skips the row update and the detail screen, although the first two marks are
	 * already set.
	 */
	private void loadNewsDetail(JSONObject item) {
		try {
			AppDelegate application = (AppDelegate)getApplicationContext();
			application.setNewsReadStatus(item, Global.MENU_CITIZEN_NEWS);
			
			item.put("isRead", "1");

			TempoPersistentData.updateData(this, TempoPersistentData.PersistentTable.CITIZEN_NEWS, item, "newsId = " + DatabaseUtils.sqlEscapeString(item.getString("newsId")) + " AND categoryId = " + DatabaseUtils.sqlEscapeString(item.getString("categoryId")));	
			
			_thumbs.notifyDataSetChanged();
			
			Intent intent = new Intent(CitizenActivity.this, NewsDetailActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("news", item.toString());
			intent.putExtra("referer", PAGE_NAME);
			startActivity(intent);
		} catch (JSONException e) {e.printStackTrace();}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// An overlay left open when the screen was left is closed, and the list is re-enabled.
		if(_categoryView.getVisibility() == View.VISIBLE) {
			_listView.setEnabled(true);
			_categoryView.setVisibility(View.GONE);
		}
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		// Both providers are registered when either one is enabled, with updates at least 30000 ms
		// and 100 m apart. onPause removes them again.
		if (_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 100, this);
	        _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 100, this);
		}
		
		_location = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		// Looks up an address for the fix in the background so the map can show it.
		if(_location != null)
			getUserLocation();
		
		_mapView.enableLocation(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		_mapView.enableLocation(false);
		_locationManager.removeUpdates(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.citizens_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	    	case R.id.menu_refresh:
	    		refreshData();
	    		break;
	    }
	    return true;
	}
	
	/**
	 * Returning false suppresses the options menu while the category overlay is visible.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		return (_categoryView.getVisibility() == View.GONE ? super.onPrepareOptionsMenu(menu) : false);
	}

	@Override
	protected  boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = true;
		
		// Back closes the category overlay first and only otherwise takes its default action.
		if(keyCode == KeyEvent.KEYCODE_BACK && _categoryView.getVisibility() == View.VISIBLE) {
			_listView.setEnabled(true);
			_categoryView.setVisibilityWithAnimation(View.GONE);
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		
		return isHandled;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		_location = location;
		
		Util.log("ON LOCATION CHANGED");
		
		// Only the first fix triggers a refresh, and only on the nearby channel, whose list may
		// have been requested with an older fix or the default point. Later fixes just update
		// _location.
		if(_isFirstTimeLocationChanged) {
			_isFirstTimeLocationChanged = false;
			
			if(_type == NEARBY_TAG)
				refreshData();
		}
			
		// Every fix, including the first, starts another address lookup.
		getUserLocation();
	}

	@Override public void onProviderDisabled(String provider) {}
	@Override public void onProviderEnabled(String provider) {}
	@Override public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void navigationButtonDidTap(View cellView) {
		// The list is disabled while the overlay covers it, so taps don't reach the items beneath.
		_listView.setEnabled(false);
		_categoryView.setVisibilityWithAnimation(View.VISIBLE);
	}

	@Override
	public void categoryButtonDidTap(ImageButton categoryButton) {
		Global.CATEGORY_TYPE type = (Global.CATEGORY_TYPE)categoryButton.getTag();
		
		// The citizen category is this screen, so the overlay just closes.
		if(type == Global.CATEGORY_TYPE.CITIZEN) {	
			_listView.setEnabled(true);
			_categoryView.setVisibilityWithAnimation(View.GONE);
		} else if(type == Global.CATEGORY_TYPE.NEWS) {
			AppDelegate application = (AppDelegate)getApplicationContext();
			
			// Picks the news screen from the last news menu position, with the top list as the
			// default.
			if(application.getCurrentNewsPosition() == Global.MENU_FOLLOWED_NEWS)
				loadFollowedActivity();
			else if(application.getCurrentNewsPosition() == Global.MENU_FAVORITE_NEWS)
				loadFavoriteActivity();
			else
				loadTopNewsActivity();
		} else if(type == Global.CATEGORY_TYPE.SETTINGS) {
			loadSettingActivity();
		} else if(type == Global.CATEGORY_TYPE.NEWS_PHOTO) {
			loadNewsPhotoActivity();
		}
	}

	@Override
	public void citizenMenuButtonDidTap(Integer tag) {
		// The old channel's state must be saved by addNewsCache before _type changes; otherwise it
		// would be stored under the new channel's key. Example: on recent scrolled to item 15,
		// tapping nearby saves list, paging and offset 15 under "1", sets _type to 2, and
		// resetData then loads "2" or the defaults.
		if(tag == NEARBY_TAG || tag == RECENT_TAG) {
			AppDelegate application = (AppDelegate)getApplicationContext();
			application.setCurrentCitizenMenuPosition(tag);
			
			_isMenuTapped = true;
			_listOffset = _listView.getFirstVisiblePosition();
			
			addNewsCache();
			
			_type = tag;
			
			_lastUpdateView.loadTimestampFromCache(PAGE_NAME + _type.toString());
			loadNews();
		} else if(tag == SHOW_MAP_TAG) {
			// A single button toggles the map. The list is disabled while the map covers it.
			_isMapShown = !_isMapShown;
			
			if(_isMapShown) {
				_listView.setEnabled(false);
				_mapView.setVisibilityWithAnimation(View.VISIBLE);
			} else {
				_listView.setEnabled(true);
				_mapView.setVisibilityWithAnimation(View.GONE);
			}
		} else if(tag == ADD_NEWS_TAG) {
			loadAddCitizenActivity();
		}
	}

	/**
	 * Resets _isMapShown, so the next menu tap opens the map again instead of closing it.
	 */
	@Override public void mapCloseButtonDidTap() {
		_listView.setEnabled(true);
		_mapView.setVisibilityWithAnimation(View.GONE);
		_isMapShown = false;
	}
	
	@Override	
	public void mapBalloonDidTap(JSONObject item) {
		loadNewsDetail(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long itemID) {
		// Only the footer reports itemID -1, so this branch is a tap on "load more". The offset is
		// the count of items already loaded, so a page that did not arrive is asked for again and a
		// second tap asks for the same page. It also clears _isMenuTapped so the list does not jump
		// back to a saved position.
		if(position > 0 && itemID == -1) {
			_isMenuTapped = false;
			_limit1 = _list.length();
			
			_loadMore.setLoadingText(getString(R.string.load_more_news));
			_loadMore.setLoadingTextColor("B7B7B7");
			_loadMore.showLoadMoreProgress(true);
			
			loadData();
		} else {
			JSONObject item = _adapter.getItem(position);
			loadNewsDetail(item);
		}
	}

	/** CATEGORY CACHE **/
	
	private void addNewsCache() {
		// Reuses the channel's existing map if there is one. The current list is stored by
		// reference, not copied, so later changes to _list's contents show in the saved state.
		HashMap<String, Object> params;
		
		if(_newsType.get(_type.toString()) == null) {
			params = new HashMap<String, Object>();
		} else {
			params = (HashMap<String, Object>)_newsType.get(_type.toString());
		}
		
		params.put("totalData", _totalData);
		params.put("code", _code);
		params.put("list", _list);
		params.put("limit1", _limit1);
		params.put("limit2", _limit2);
		params.put("listOffset", _listOffset);
		params.put("isDataNeedCached", _isDataNeedCached);
		
		_newsType.put(_type.toString(), params);
	}
	
	/**
	 * With no saved state, paging restarts at offset 0 with size 10, the list is empty, and
	 * caching is armed again for the first network page.
	 */
	private void resetData() {
		if(_newsType.get(_type.toString()) != null) {
			HashMap<String, Object> params = (HashMap<String, Object>)_newsType.get(_type.toString());
	
			_limit1 = (Integer)params.get("limit1");
			_limit2 = (Integer)params.get("limit2");
			_listOffset = (Integer)params.get("listOffset");
			_totalData = (Integer)params.get("totalData");
			_code = (Integer)params.get("code");
			_isDataNeedCached = (Boolean)params.get("isDataNeedCached");
			_list = (JSONArray)params.get("list");
		} else {
			_limit1 = 0;
			_limit2 = 10;
			_listOffset = 0;
			_isDataNeedCached = true;
			_list = new JSONArray();
		}
	}
	
	/**
	 * Dropping the saved state sends loadNews down the cache-then-network path, so the reply's
	 * first page rewrites the SQL cache. The list then scrolls back to the top.
	 */
	private void refreshData() {
		_newsType.remove(_type.toString());
		
		loadNews();
		
		_listView.setSelectionAfterHeaderView();
	}
	
	/** NEWS LOADER METHOD **/
	
	private void loadNewsFromSQLCache() {
		// Reads every cached row of the current channel along with the stored total and code. When
		// nothing comes back, the empty list set by resetData stays.
		JSONObject joDatas = TempoPersistentData.loadData(this, TempoPersistentData.PersistentTable.CITIZEN_NEWS, "channel = '" + _type.toString() + "'", null);
		
		if(joDatas != null) {
			try {
				_list = joDatas.getJSONArray("results");
				_totalData = joDatas.getInt("total");
				_code = joDatas.getInt("code");
			} catch (JSONException e) {e.printStackTrace();}
		} 
	}
	
	/**
	 * Handles three cases. With no saved state, it shows the SQL cache and fetches. With saved
	 * state but an empty list, it fetches. Otherwise it redisplays the saved list without touching
	 * the network.
	 */
	private void loadNews() {
		_loadingView.setVisibility(View.VISIBLE);
		
		resetData();
		
		if(_type == NEARBY_TAG)
			_adapter.setIsShouldShowDistance(true);
		else
			_adapter.setIsShouldShowDistance(false);
		
		// Once cached rows are shown, _list is emptied, so the fetched first page (offset 0)
		// replaces them instead of being appended after them.
		if(_newsType.get(_type.toString()) == null) {
			loadNewsFromSQLCache();
			
			if(!_list.toString().equals("[]")) {
				_lastUpdateView.loadTimestampFromCache(PAGE_NAME + _type.toString());
				processResult(false);
				_list = new JSONArray();
			}
			
			loadData();
		} else if(_list.toString().equals("[]")) {
			loadData();
		} else {
			processResult(false);
		}
	}
	
	/**
	 * Without a connection, it hides the spinner, returns the footer to its idle text and shows a
	 * toast, leaving the list and paging fields as they were.
	 */
	private void loadData() {
		if(Util.isHasConnection(this)) {	
			loadDataInThread();
		} else {
			_loadingView.setVisibility(View.GONE);
			_loadMore.setLoadingText(getString(R.string.load_more));
			_loadMore.setLoadingTextColor("4F4F4F");
			_loadMore.showLoadMoreProgress(false);
			Toast.makeText(this, getString(R.string.error_no_internet_1), Toast.LENGTH_LONG).show();
		}
	}
	
	/** THREADS **/
	private String getTypeDescription() {
		// Any tag other than recent is labelled "nearby".
		return ((_type == RECENT_TAG) ? "recent" : "nearby");
	}
	
	/**
	 * Builds the request from the current fix or the default point, the channel tag as "order",
	 * and the page offset and size. Example: after 10 loaded items, a load-more tap sends limit1
	 * 10 and limit2 10.
	 */
	private HashMap<String, Object> createJSONRequest() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		if(_location == null) {
			params.put("latitude", Global.DEFAULT_LATITUDE);
			params.put("longitude", Global.DEFAULT_LONGITUDE);
		} else {
			params.put("latitude", _location.getLatitude());
			params.put("longitude", _location.getLongitude());
		}
		
		params.put("order", _type);
		params.put("limit1", _limit1);
		params.put("limit2", _limit2);
		
		return params;
	}

	private void loadDataInThread() {
		_lastUpdateView.showProgressBar(true);
		
		// The request, its channel and the list its page extends are taken here, on the main
		// thread, since a channel switch replaces them.
		final HashMap<String, Object> request = createJSONRequest();
		final Integer type = _type;
		final String typeDescription = getTypeDescription();
		final JSONArray list = _list;
		
		new Thread(new Runnable() {
			public void run() {
				JSONObject joResult = null;
				JSONArray jaList = null;
				int totalData = 0, code = 300;
				
				// When loadResponse yields no result, joResult stays null, jaList stays null and
				// code stays 300, and the main-thread step keeps the shown list.
				JsonModel model = new JsonModel(CitizenActivity.this);
				
				try {
					joResult = model.loadResponse("/citizenNews/", request);
				} catch (JSONException e) { e.printStackTrace(); }
				
				if(joResult != null) {
					try {
						JSONArray jaNewsList = joResult.getJSONArray("results");
								
						JSONObject joObject;
						
						// The new page goes, item by item, after a copy of the items already
						// loaded: "[a,b]" and "[c]" give "[a,b,c]".
						jaList = new JSONArray(list.toString());
						
						for(int i = 0;i < jaNewsList.length();i++) {
							joObject = jaNewsList.getJSONObject(i);
							
							double newsLatitude = Global.DEFAULT_LATITUDE, 
										 newsLongitude = Global.DEFAULT_LONGITUDE;
							
							// The coordinates are read through toString and parsed, so both
							// numeric and string JSON values are accepted.
							newsLatitude = Double.valueOf(joObject.get("latitude").toString());
							newsLongitude = Double.valueOf(joObject.get("longitude").toString());
							
							double userLatitude = Global.DEFAULT_LATITUDE, 
										 userLongitude = Global.DEFAULT_LONGITUDE;
							
							if(_location != null) {
								userLatitude = _location.getLatitude();
								userLongitude = _location.getLongitude();
							}
							
							// Distance runs from the user's fix, or the default point when there
							// is none, to the item. The adapter shows it only on the nearby
							// channel.
							double distance = _mapView.calculateDistance(userLatitude, userLongitude, newsLatitude, newsLongitude);
							
							// Each fetched item starts unread, and processResult re-marks it
							// against the NEWS_READ table. The channel fields let the SQL cache be
							// filtered and cleared per channel.
							joObject.put("isRead", "0");
							joObject.put("channel", type.toString());
							joObject.put("channelName", typeDescription);
							joObject.put("distance", distance);
							jaList.put(joObject);
						}
						
						totalData = joResult.getInt("total");
						code = joResult.getInt("code");
					} catch (JSONException e) {
						totalData = 0;
						jaList = new JSONArray();
						code = 300;
					}
				}
				
				final JSONObject fResult = joResult;
				final JSONArray fList = jaList;
				final int fTotalData = totalData, fCode = code;
				
				// Views and the fields they show may only be touched on the main thread. A reply for
				// a channel no longer shown is dropped; no reply leaves the shown list as it was, and
				// is neither cached nor stamped.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Tags are compared with equals, so the check holds for equal values even
						// when they are different Integer objects.
						if(!type.equals(_type))
							return;
						
						if(fResult != null) {
							_list = fList;
							_totalData = fTotalData;
							_code = fCode;
						}
						
						processResult(fResult != null);
					}
				});
			}
		}).start();
	}
	
	/** METHODS**/

	private void processResult(boolean _needCaching) {
		// Any code other than 200, including the default 300 after a malformed reply, disables the
		// list and shows the error view with that code.
		if(_code != 200) {
			_listView.setEnabled(false);
			_loadingView.setVisibility(View.GONE);
			_lastUpdateView.showProgressBar(false);
			_errorView.setVisibility(View.VISIBLE);
			_errorView.setCode(_code);
		} else {
			_listView.setEnabled(true);
			_errorView.setVisibility(View.GONE);
			_loadingView.setVisibility(View.GONE);
			_lastUpdateView.showProgressBar(false);
			
			// Only the first network page of a channel replaces its cache: the channel's rows are
			// deleted, then the whole list is inserted. Calls from loadNews, and a request that got no
			// reply, pass false, so redisplayed data is never rewritten.
			if(_isDataNeedCached && _needCaching) {
				_isDataNeedCached = false;
				_adapter.clear();
				TempoPersistentData.deleteData(this, TempoPersistentData.PersistentTable.CITIZEN_NEWS, "channel = '" + _type.toString() + "'");
				TempoPersistentData.insertData(this, TempoPersistentData.PersistentTable.CITIZEN_NEWS, _list, null);
				
				_lastUpdateView.saveTimestamp(PAGE_NAME + _type.toString());
			}
			
			// The footer stays only while fewer items are loaded than the server's total. Example:
			// with a total of 35, it shows at 10, 20 and 30 items and hides at 35.
			if(_list.length() >= _totalData) {
				_loadMore.setVisibility(View.GONE);
			} else {
				_loadMore.setLoadingText(getString(R.string.load_more));
				_loadMore.setLoadingTextColor("4F4F4F");
				_loadMore.showLoadMoreProgress(false);
				_loadMore.setVisibility(View.VISIBLE);
			}
			
			// Rebuilds the adapter from the whole list. An item is marked read when a NEWS_READ
			// row has the same newsId and categoryId, and any JSON error leaves the adapter empty.
			if(_list.length() > 0) {
				_adapter.clear();
				
				try {
					JSONObject joDatas = TempoPersistentData.loadData(this, TempoPersistentData.PersistentTable.NEWS_READ, null, null);
					JSONArray jaNewsReadItems = joDatas.getJSONArray("results");
					
					for(int i = 0;i < _list.length();i++) {
						JSONObject item = _list.getJSONObject(i);
						
						for(int j = 0;j < jaNewsReadItems.length();j++) {
							JSONObject newsReadItem = jaNewsReadItems.getJSONObject(j);
							
							if(item.get("newsId").equals(newsReadItem.get("newsId")) && item.getString("categoryId").equals(newsReadItem.get("categoryId"))) {
								item.put("isRead", "1");
								break;
							}
						}
						
						// Decodes the item's title and short content in place before it is added.
						Util.decodeTitleAndShortContentNews(item);
						
						_adapter.add(item);
					}
				} catch(JSONException e) {
					_adapter.clear();
				}
				
				_thumbs.notifyDataSetChanged();
				_lastUpdateView.showLastUpdate();
				
				// Only a channel switch restores the scroll position. A load-more tap clears the
				// flag, so the list stays where the user is.
				if(_isMenuTapped)
					_listView.setSelection(_listOffset);
				
				// The map gets the latest looked-up address and the same list the adapter shows.
				_mapView.setAddress(_address);
				_mapView.setData(_list);
			} else {
				// A successful but empty list shows the empty-citizen message set in onCreate.
				_listView.setEnabled(false);
				_errorView.setVisibility(View.VISIBLE);
				_loadingView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Reverse-geocodes the current fix on a background thread. The status starts as "622", so a
	 * failed request or unreadable reply never passes the "200" check, and _address keeps its
	 * previous value. The map only receives the new address at the next processResult.
	 */
	private void getUserLocation() {
		if(_location != null) {
			new Thread(new Runnable() {
				public void run() {
					String url = "http://maps.google.com/maps/geo?q=" + 
										_location.getLatitude() + 
										"," + 
										_location.getLongitude() + 
										"&sensor=true&hl=en&output=json&key=" + "YOUR_GOOGLE_MAPS_API_KEY";
					
					String status = "622";
					JSONObject joLocation = null;
					
					try {
						String sLocationData = Service.connectToGMap(url);
						
						joLocation = new JSONObject(sLocationData);
						status = joLocation.getJSONObject("Status").getString("code");
					} catch(Exception e) {}
					
					if(status.equals("200")) {
						JSONArray jaLocation = null;
						
						try {
							jaLocation = joLocation.getJSONArray("Placemark");
						} catch(Exception e) {}
						
						JSONObject joPlacemark = null;
						
						// Skips entries that are not objects and stops at the first placemark
						// whose address is set.
						for(int i = 0;i < jaLocation.length();i++) {
							try {
								joPlacemark = jaLocation.getJSONObject(i);
							} catch(Exception e) {
								continue;
							}
							
							try {
								_address = joPlacemark.getString("address");
							} catch(Exception e) {}
								
							if(_address != null) {
								break;
							} else {
								continue;
							}
						}
					}
				}
			}).start();
		}
	}
}
