/*
 * Shows the news for the topics the user follows, one topic at a time, beneath a column of up to
 * five topic rows. The topics come from the FOLLOWED_TOPICS table. Each topic's news is read from
 * the FOLLOWED_NEWS cache and shown at once. The news is fetched again on a background thread when
 * its saved timestamp is too old or a refresh is asked for. _topicId, _list and _code are the
 * shared state that loadFollowedNews, loadDataInThread and processResult pass between them.
 * _isOnDelete switches the screen between reading and a delete mode, in which topic rows are
 * marked and then removed along with their cached news and timestamp.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.apps.foundry.tempo.adapter.NewsAdapter;
import com.apps.foundry.tempo.application.AppDelegate;
import com.apps.foundry.tempo.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.TempoPersistentData;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.element.CategoryView;
import com.apps.foundry.tempo.element.ErrorView;
import com.apps.foundry.tempo.element.FollowedSectionView;
import com.apps.foundry.tempo.element.LastUpdateView;
import com.apps.foundry.tempo.element.NavigationView;
import com.apps.foundry.tempo.element.TitleView;
import com.apps.foundry.tempo.model.JsonModel;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles taps from the delete button, list rows, title bar, topic rows, navigation bar and
 * category overlay. Each tap is sent to the reading path or the delete path depending on
 * _isOnDelete.
 */
public class FollowedActivity extends TrackedActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
	 TitleView.TitleViewListener, FollowedSectionView.FollowedSectionListener, NavigationView.NavigationViewListener, CategoryView.CategoryViewListener{
	
	/**
	 * Sent as the referer extra to each activity started from here, and used as the prefix of the
	 * per-topic timestamp key, as PAGE_NAME + topicId.
	 */
	private final static String PAGE_NAME = "followed_news";	
	/**
	 * View ids inside each list row that the ThumbnailAdapter fills with images from the
	 * application cache.
	 */
	private final static int[] IMAGE_IDS = { 
		R.id.image};
	
	/******View*******/
	private NavigationView _navigationView;
	/**
	 * Overlay of category buttons. While it is visible the list is disabled, the options menu is
	 * suppressed and Back closes it.
	 */
	private CategoryView _categoryView;
	private ErrorView _errorView;
	private ErrorView _listErrorView;
	private LastUpdateView _lastUpdateView;
	private RelativeLayout _deleteLayout;
	private TitleView _titleView;
	private Button _deleteButton;
	private ListView _listView;
	private LinearLayout _sectionLayout;
	private LinearLayout _listLayout;
	
	/*******Thumbnail*********/
	private ThumbnailAdapter _thumbs = null;
	
	/********Data********/
	private String _topicId;
	/**
	 * Holds the rows that are displayed; it is wrapped by _thumbs, which is what the ListView
	 * actually uses.
	 */
	private NewsAdapter _adapter;
	/**
	 * News of the current topic, taken from the cache or the server. processResult reads it only
	 * when _code is 200.
	 */
	private JSONArray _list;
	/**
	 * Followed topics as loaded from storage. Each entry carries an isNeedDelete flag that the
	 * delete path reads.
	 */
	private JSONArray _sections;
	/**
	 * The total reported by the FOLLOWED_TOPICS table. When it is zero, the empty-followed error
	 * is shown instead of sections.
	 */
	private int _totalSectionData = 0;
	/**
	 * Starts at a value other than 200, so sections count as unavailable until a load reports code
	 * 200.
	 */
	private int _sectionCode = 300;
	/**
	 * Any value other than 200 makes processResult show the list error view with this code instead
	 * of the rows.
	 */
	private int _code = 300;
	/**
	 * Number of topic rows currently marked for deletion, shown on the delete button. It goes up
	 * or down by one with each mark toggle.
	 */
	private int _totalDeletion = 0;
	/**
	 * True while delete mode is active. Item clicks, topic selection and the options menu are
	 * ignored or blocked while it is set.
	 */
	private boolean _isOnDelete = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followed);
				
		/********Init view******/
		_sectionLayout = (LinearLayout)findViewById(R.id.section_layout);
		_listLayout = (LinearLayout)findViewById(R.id.list_layout);
		_errorView = (ErrorView)findViewById(R.id.error_view);
		_errorView.setVisibility(View.GONE);
		_errorView.setErrorMessage(this.getString(R.string.empty_followed));
		_navigationView = (NavigationView)findViewById(R.id.navigation_view);
		_navigationView.setShowRightButton(Global.NAVIGATION_RIGHT_BUTTON_TYPE.CATEGORY);
		_navigationView.addNavigationViewListener(this);
		_categoryView = (CategoryView)findViewById(R.id.category_view);
		_categoryView.setVisibility(View.GONE);
		_categoryView.addCategoryViewListener(this);
		_listErrorView = (ErrorView) findViewById(R.id.list_error_view);
		_listErrorView.setVisibility(View.GONE);
		_lastUpdateView = (LastUpdateView)findViewById(R.id.last_update_view);
		_lastUpdateView.showProgressBar(false);
		_deleteLayout = (RelativeLayout)findViewById(R.id.delete_layout);
		_deleteButton = (Button)findViewById(R.id.delete_favorite_button);
		_deleteButton.setOnClickListener(this);
		_titleView = (TitleView)findViewById(R.id.title_view);
		_titleView.setTitleText(getString(R.string.tabbar_followed));
		_titleView.setDeleteButtonVisibility(View.VISIBLE);
		_titleView.addTitleViewListener(this);
		_listView = (ListView)findViewById(R.id.listView);
		_listView.setOnItemClickListener(this);
		
		// The adapter starts empty; rows arrive later through processResult.
		_adapter = new NewsAdapter(this, new JSONArray(), _listView);
		_adapter.setIsHasBanner(false);
		_thumbs = new ThumbnailAdapter(this, _adapter,
				((AppDelegate) getApplication()).getCache(), IMAGE_IDS);
		_listView.setAdapter(_thumbs);	
		
		// Builds the sections and shows the first topic's news as soon as the layout exists.
		resetSections();
    }

	@Override
	public void onResume() {
		super.onResume();
		
		AppDelegate appDelegate = (AppDelegate)getApplicationContext();
		appDelegate.setCurrentNewsPosition(Global.MENU_FOLLOWED_NEWS);
		
		// Another screen can set this flag when the followed topics change, so the sections are
		// rebuilt here rather than on every resume.
		if(appDelegate.getIsFollowedShouldRefresh() == true){
			appDelegate.setIsFollowedShouldRefresh(false);
			resetSections();
		}
		
		// Coming back to this screen always closes the category overlay and re-enables the list
		// the overlay had disabled.
		if(_categoryView.getVisibility() == View.VISIBLE){
			_listView.setEnabled(true);
			_categoryView.setVisibility(View.GONE);		
		}
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Ends the analytics session that onResume started.
	 */
	@Override
	public void onStop() {
		super.onStop();
	 	FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.news_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The followed item doubles as a refresh button on this screen, so it forces a reload instead
	 * of opening another activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
    		case R.id.menu_topnews:
    			loadTopListActivity();
    			break;
    		case R.id.menu_followed:
    			refreshData();
    			break;
    		case R.id.menu_favorites:
    			loadFavoriteActivity();
    			break;
    	}
    	
		return true;
	}
	
	/**
	 * Relabels the followed item as refresh. Returning false hides the menu while the overlay or
	 * delete mode is active.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.findItem(R.id.menu_followed).setIcon(R.drawable.tabbar_refresh);
		menu.findItem(R.id.menu_followed).setTitle(R.string.tabbar_refresh);
		if(_categoryView.getVisibility() == View.GONE && _isOnDelete == false){
			return super.onPrepareOptionsMenu(menu);
		}else{
			return false;
		}
	}
	
	/**
	 * Always leaves delete mode off: the flag is set to true first so that the toggle in
	 * changeSectionState turns it to false and hides the delete bar.
	 */
	private void resetSections(){
		_isOnDelete = true;
		_totalDeletion = 0;
		changeSectionState();
		loadSections();
		// Shows the news of the first topic, whose id loadSections stored in _topicId.
		if(_totalSectionData > 0){
			loadFollowedNews(false);
		}else if(_list != null && _list.length() > 0){
			// No topic is followed any more: the held list of a removed topic is emptied, so
			// processResult leaves the list disabled instead of showing its rows.
			_list = new JSONArray();
			processResult(false);
		}	
	}
	
	/**
	 * Reads followed topics newest first, by _id DESC. If the stored object lacks any of its keys,
	 * the count drops to zero and the empty message is shown.
	 */
	private void loadSections(){
		JSONObject persistentData = TempoPersistentData.loadData(this, TempoPersistentData.PersistentTable.FOLLOWED_TOPICS, null, "_id DESC");
		_errorView.setVisibility(View.GONE);
		
		// When nothing is stored, the earlier count, code and sections are kept.
		if(persistentData != null){
			try {
				_sections = persistentData.getJSONArray("results");
				_totalSectionData = persistentData.getInt("total");
				_sectionCode = persistentData.getInt("code");
			}catch (JSONException e) {
				_totalSectionData = 0;
				_sectionCode = 200;
			}
		}
		
		// Builds exactly five rows. Row i is tagged i + 1, so moveListViewToSpecificSection can
		// insert the list directly after it.
		if(_totalSectionData > 0 && _sectionCode == 200){
			_sectionLayout.removeAllViews();
			
			for(int i = 0; i < 5; i++){
				FollowedSectionView sectionView = new FollowedSectionView(this);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, 30);			
				sectionView.setLayoutParams(param);
				sectionView.setTag(new Integer(i + 1));
				sectionView.addFollowedSectionListener(this);
				try{
					// Past the last stored topic this getJSONObject throws, so with two topics
					// rows 3 to 5 are created but hidden.
					JSONObject sectionData = _sections.getJSONObject(i);
					// Every shown topic starts unmarked for deletion.
					sectionData.put("isNeedDelete", false);
					sectionView.setData(sectionData);
					
					if(i == 0){
						_topicId = sectionData.getString("topicId");
					}
					
					sectionView.setSectionText(sectionData.getString("topicTitle"));
				}catch(JSONException e){
					sectionView.setVisibility(View.GONE);
				}
				
				_sectionLayout.addView(sectionView, i);
			}

			// The list is removed and added again at index 1, so it sits right under the first
			// row, whose topic was stored in _topicId above.
			_sectionLayout.removeView(_listLayout);
			_sectionLayout.addView(_listLayout, 1);
		}else{
			// No usable topics: the list is disabled and the empty-followed message is shown.
			_listView.setEnabled(false);
			_errorView.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadFollowedNews(boolean isForceLoad){
		// Only cached rows whose topicId matches the current topic are read; the id is
		// quote-escaped before it goes into the clause.
		JSONObject persistentData = TempoPersistentData.loadData(this, 
				TempoPersistentData.PersistentTable.FOLLOWED_NEWS, "topicId = '" + escapeSqlValue(_topicId) + "'", null);
		
		if(persistentData != null){
			try {
				_list = persistentData.getJSONArray("results");
				_code = persistentData.getInt("code");
			}catch (JSONException e) {
				_code = 200;
			}
		}
		// Cached rows are shown straight away, before any network load starts.
		processResult(false);
		
		//If cached data is already more than MAX_CACHED_TIMESTAMP_DIFFERENCES
		//then load again the data from the server
		if((System.currentTimeMillis() - _lastUpdateView.getCacheTimestamp(PAGE_NAME + _topicId)) > Global.MAX_CACHED_TIMESTAMP_DIFFERENCES || isForceLoad){
			// Reached when the saved timestamp for this topic is older than
			// Global.MAX_CACHED_TIMESTAMP_DIFFERENCES, or when isForceLoad is set by refresh.
			// Without a connection only a toast is shown and the cached rows stay.
			if(Util.isHasConnection(this)){
				loadDataInThread();
			}else{
				Toast.makeText(this, getString(R.string.error_no_internet_1), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void loadDataInThread(){
		_lastUpdateView.showProgressBar(true);
		// The topic this load is for, read on the UI thread. Its result is applied only while the
		// same topic is still shown.
		final String topicId = _topicId;
		
		// The network call runs off the UI thread. The result is handed back with runOnUiThread,
		// because views and activity fields are touched only there.
		new Thread(new Runnable() {
			public void run() {
				
				//Load the data from the server in background and pass it to the UI thread
				final JsonModel model = new JsonModel(FollowedActivity.this);
				JSONObject response = null;
				final HashMap<String, Object> requestObject = new HashMap<String, Object>(); 			
				ArrayList<String> topics = new ArrayList<String>();
				topics.add(topicId);
				requestObject.put("topicIds", topics);
				// Asks for one topic and news limits of 0 and 10 for it.
				requestObject.put("newsLimit1", 0);
				requestObject.put("newsLimit2", 10);
				
				try {
					response = model.loadResponse("/followedNews/", requestObject);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// The result is built in locals. When the response is null, _list and _code keep
				// their earlier values and processResult(false) shows them again; a malformed one
				// takes the error path with code 300.
				JSONArray list = null;
				int code = 300;
				if(response != null){
					try {
						JSONArray resultFromServer = response.getJSONArray("results");
						// Each fetched item is marked unread with empty channel fields.
						// processResult then sets isRead to 1 for items found in the read table.
						for(int i = 0; i < resultFromServer.length(); i++){
							JSONObject news = resultFromServer.getJSONObject(i);
							news.put("isRead", "0");
							news.put("channel", "");
							news.put("channelName", "");
						}
						list = resultFromServer;
						code = response.getInt("code");
			        } catch (JSONException e) {
			        	e.printStackTrace();
			        	list = null;
			        	code = 300;
			        }
				}
				final boolean isDataFromService = response != null;
				final JSONArray resultList = list;
				final int resultCode = code;
				
				runOnUiThread(new Runnable() {
					public void run() {
						// Drops the result if the user picked another topic meanwhile, so news of
						// topic A never lands under topic B.
						if(topicId.equals(_topicId)){
							if(isDataFromService){
								_list = resultList;
								_code = resultCode;
							}
							processResult(isDataFromService);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * isDataFromService is true only for a fresh server response. Only then is the cache replaced
	 * and the timestamp saved; otherwise the saved timestamp is shown.
	 */
	private void processResult(boolean isDataFromService){
		// A non-200 code hides the update bar and shows the list error with that code, leaving the
		// old rows in the adapter but disabled.
		if(_code != 200){
			_listView.setEnabled(false);
			_lastUpdateView.setVisibility(View.GONE);
			_listErrorView.setVisibility(View.VISIBLE);
			_listErrorView.setCode(_code);
		}else{
			_listView.setEnabled(true);
			_lastUpdateView.setVisibility(View.VISIBLE);
			_lastUpdateView.showProgressBar(false);
			
			if(isDataFromService){
				//Remove the previous adapter data
				_adapter.clear();
				
				//Cache the data from the server by topic id
				TempoPersistentData.deleteData(this, TempoPersistentData.PersistentTable.FOLLOWED_NEWS, "topicId = '" + escapeSqlValue(_topicId) + "'");
				TempoPersistentData.insertData(this, TempoPersistentData.PersistentTable.FOLLOWED_NEWS, _list, null);
				
				//Save the timestamp cache by topic id
				_lastUpdateView.saveTimestamp(PAGE_NAME + _topicId);
			}else{
				//Service is not provided with data, so load the last timestamp save
				_lastUpdateView.loadTimestampFromCache(PAGE_NAME + _topicId);
			}
			
			// An empty list falls through to the list error view, without setting a code on it.
			if(_list.length() > 0){
				//Load which news that has been read
				try {
					// The read-news table is loaded once per call and then scanned for each news
					// item.
					JSONObject cachedNewsRead = TempoPersistentData.loadData(this, TempoPersistentData.PersistentTable.NEWS_READ, null, null);
					JSONArray cachedResults = cachedNewsRead.getJSONArray("results");
					
					_adapter.clear();
					for(int i = 0; i < _list.length(); i++){
						JSONObject data = _list.getJSONObject(i);
						for(int j = 0; j < cachedResults.length(); j++){
							JSONObject cachedNewsData = cachedResults.getJSONObject(j);
							// An item counts as read only when both newsId and categoryId match a
							// read-table entry; the first match ends the scan.
							if(data.get("newsId").equals(cachedNewsData.get("newsId"))
									&& data.getString("categoryId").equals(cachedNewsData.get("categoryId"))){
								data.put("isRead", "1");
								break;
							}
						}
						Util.decodeTitleAndShortContentNews(data);
						_adapter.add(data);
					}
					
				} catch (JSONException e) {
					// A malformed entry clears every row rather than showing a partial list.
					_adapter.clear();
				}
				
				_lastUpdateView.showLastUpdate();
				_thumbs.notifyDataSetChanged();
			}else{
				// A code of 200 with no news is shown the same way as an error.
				_listView.setEnabled(false);
				_lastUpdateView.setVisibility(View.GONE);
				_listErrorView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Back closes an open category overlay instead of leaving the activity. Other keys, and Back
	 * with the overlay hidden, keep their default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && _categoryView.getVisibility() == View.VISIBLE){
			_listView.setEnabled(true);
			_categoryView.setVisibilityWithAnimation(View.GONE);
		}else{
			return super.onKeyDown(keyCode, event);	
		}
			
        return true;
    }

	/**
	 * The only view given this listener is the delete button, so any click here runs the deletion.
	 */
	@Override
	public void onClick(View v) {
		deleteFollowedNews();
	}
	
	/**
	 * The title bar's delete button refreshes the count label and then toggles delete mode.
	 */
	@Override
	public void buttonDidTap(Object tag) {
		setTotalDeleteInformation();
		changeSectionState();
	}
	
	/**
	 * Opens the category overlay and disables the list so taps cannot reach it underneath.
	 */
	@Override
	public void navigationButtonDidTap(View view) {
		_listView.setEnabled(false);
		_categoryView.setVisibilityWithAnimation(View.VISIBLE);
	}

	/**
	 * The button's tag holds its CATEGORY_TYPE. NEWS is this screen, so it only closes the
	 * overlay; the other types start their activity.
	 */
	@Override
	public void categoryButtonDidTap(ImageButton categoryButton) {
		Global.CATEGORY_TYPE categoryType = (Global.CATEGORY_TYPE)categoryButton.getTag(); 
		if(categoryType == Global.CATEGORY_TYPE.NEWS){
			_listView.setEnabled(true);
			_categoryView.setVisibilityWithAnimation(View.GONE);
		}
		else if(categoryType == Global.CATEGORY_TYPE.CITIZEN){
			loadCitizenActivity();
		}
		else if(categoryType == Global.CATEGORY_TYPE.SETTINGS){
			loadSettingActivity();
		}
		else if(categoryType == Global.CATEGORY_TYPE.NEWS_PHOTO){
			loadNewsPhotoActivity();
		}
	}
	
	/**
	 * Opening a news item marks it read in the AppDelegate, in the adapter row and in the
	 * FOLLOWED_NEWS cache. Only then is the detail screen started, with the item as a JSON string.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows cannot be opened while delete mode is on.
		if(_isOnDelete == false){
			JSONObject news;
			try {
				news = _adapter.getItem(position);
				
				AppDelegate appDelegate = (AppDelegate)getApplicationContext();
				appDelegate.setNewsReadStatus(news, Global.MENU_FOLLOWED_NEWS);
				news.put("isRead", "1");
				
				// Updates the cached row matched on both newsId and categoryId, the same pair used
				// to match read news in processResult.
				TempoPersistentData.updateData(FollowedActivity.this, TempoPersistentData.PersistentTable.FOLLOWED_NEWS, news, 
						"newsId = '" + escapeSqlValue(news.getString("newsId")) 
						+ "' AND categoryId = '" + escapeSqlValue(news.getString("categoryId")) + "'");
				_thumbs.notifyDataSetChanged();
				
				Intent intent = new Intent(this, NewsDetailActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("news", news.toString());
				intent.putExtra("referer", PAGE_NAME);
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*Followed Section Listener*/
	@Override
	public void followedSectionButtonDidTap(JSONObject data,
			boolean isDelete, View v, FollowedSectionView sectionView) {
		//Is section with name
		if(v.getClass().getName().equals(LinearLayout.class.getName()) && _isOnDelete == false){
			// Only a view whose class is exactly LinearLayout counts as the name part of a row,
			// and only outside delete mode. It moves the list under that row and shows that
			// topic's news.
			moveListViewToSpecificSection(sectionView);
			loadFollowedNews(false);
		//Is section with delete button	
		}else{
			// Every other tap toggles the delete mark. The counter moves by one each time, so
			// marking two rows gives 2 and unmarking one then gives 1.
			try {
				if(isDelete == true){
					_totalDeletion++;
				}else{
					_totalDeletion--;
				}
				data.put("isNeedDelete", isDelete);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setTotalDeleteInformation();
		}
	}
	
	/*Delete Section*/
	/**************************************/
	private void deleteFollowedNews(){
		// Becomes true if at least one topic row is still visible after the deletions.
		boolean isSectionAvailable = false;
		// _sections keeps its entries after a delete. The visibility check below stops a row that
		// is already hidden from being counted and deleted again.
		for(int i = 0; i < _sections.length(); i++){
			JSONObject currentSection;
			try {
				currentSection = _sections.getJSONObject(i);
				if(currentSection.getBoolean("isNeedDelete") == true){
					for(int j = 0; j < _sectionLayout.getChildCount(); j++){
						if(_sectionLayout.getChildAt(j).getClass().getName().equals(FollowedSectionView.class.getName())){
							FollowedSectionView sectionView = (FollowedSectionView) _sectionLayout.getChildAt(j);
							JSONObject sectionData = sectionView.getData();
							// Finds the row built from this section's data; hiding it removes the
							// topic from view without rebuilding the layout.
							if(sectionData != null && sectionData.equals(currentSection) && sectionView.getVisibility() == View.VISIBLE){
								_totalDeletion--;
								sectionView.setVisibility(View.GONE);
								deleteFollowedNewsCache(currentSection.getString("topicId"));
								break;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Shows the first remaining visible topic, so the list never stays under a topic that was
		// just deleted.
		for(int i = 0; i < _sectionLayout.getChildCount(); i++){
			if(_sectionLayout.getChildAt(i).getClass().getName().equals(FollowedSectionView.class.getName())){
				FollowedSectionView sectionView = (FollowedSectionView) _sectionLayout.getChildAt(i);
				if(sectionView.getVisibility() != View.GONE){
					isSectionAvailable = true;
					moveListViewToSpecificSection(sectionView);
					loadFollowedNews(false);
					break;
				}
			}
		}
		
		setTotalDeleteInformation();
		// With no topic left, delete mode is ended, since the flag is forced true before
		// changeSectionState toggles it. The list is disabled and the empty message is shown.
		if(isSectionAvailable == false){
			_isOnDelete = true;
			_listView.setEnabled(false);
			_errorView.setVisibility(View.VISIBLE);
			changeSectionState();
		}
	}
	
	/**
	 * Removes every trace of one topic: its cache timestamp, its followed-topic row and its cached
	 * news.
	 */
	private void deleteFollowedNewsCache(String topicId){
		_lastUpdateView.deleteCacheTimestamp(PAGE_NAME + topicId);
		TempoPersistentData.deleteData(this, TempoPersistentData.PersistentTable.FOLLOWED_TOPICS, "topicId = '" + escapeSqlValue(topicId) + "'");
		TempoPersistentData.deleteData(this, TempoPersistentData.PersistentTable.FOLLOWED_NEWS, "topicId = '" + escapeSqlValue(topicId) + "'");
	}
	
	/**
	 * Toggles delete mode. The delete bar, the title button animation and each topic row's delete
	 * state all follow the new value of _isOnDelete.
	 */
	private void changeSectionState(){
		_isOnDelete = !_isOnDelete;
		
		if(_isOnDelete == true){
			_deleteLayout.setVisibility(View.VISIBLE);			
		}else{
			_deleteLayout.setVisibility(View.GONE);
		}
		
		_titleView.setDeleteButtonAnimation(_isOnDelete);
		setSectionToDeleteState();
	}
	
	/**
	 * Only FollowedSectionView children are updated; the list layout placed among them is skipped.
	 */
	private void setSectionToDeleteState(){
		for(int i = 0; i < _sectionLayout.getChildCount(); i++){
			if(_sectionLayout.getChildAt(i).getClass().getName().equals(FollowedSectionView.class.getName())){
				FollowedSectionView sectionView = (FollowedSectionView) _sectionLayout.getChildAt(i);
				sectionView.activateDeleteState(_isOnDelete);
			}
		}
	}
	
	/*****Activity*************/
	/*************************/
	private void loadCitizenActivity(){
		Intent intent = new Intent(this, CitizenActivity.class);
		intent.putExtra("referer", PAGE_NAME);
		startActivity(intent);
	}
	
	private void loadSettingActivity(){
		Intent intent = new Intent(this, SettingActivity.class);
		intent.putExtra("referer", PAGE_NAME);
		startActivity(intent);
	}
	
	private void loadFavoriteActivity(){
		Intent intent = new Intent(this, FavoriteActivity.class);
		intent.putExtra("referer", PAGE_NAME);
		startActivity(intent);
	}
	
	private void loadTopListActivity(){
		Intent intent = new Intent(this, TopListActivity.class);
		intent.putExtra("referer", PAGE_NAME);
		startActivity(intent);
	}
	
	private void loadNewsPhotoActivity(){
		Intent intent = new Intent(this, NewsPhotoActivity.class);
		intent.putExtra("referer", PAGE_NAME);
		startActivity(intent);
	}
	
	/**
	 * Reinserts the list right after the given row and makes that row's topic current. The caller
	 * must load the news for it afterwards.
	 */
	private void moveListViewToSpecificSection(FollowedSectionView sectionView){
		JSONObject data = sectionView.getData();
		// Removal must happen first. With the list after row 1 and row 3 selected, the children
		// after removal are rows 1 to 5, and index 3 (the tag) is the slot after row 3.
		_sectionLayout.removeView(_listLayout);
		_sectionLayout.addView(_listLayout, Integer.valueOf(sectionView.getTag().toString()));
		try {
			_topicId = data.getString("topicId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Forces a server load whatever the cache age, then scrolls the list back to its first item.
	 */
	private void refreshData(){
		loadFollowedNews(true);
		_listView.setSelectionAfterHeaderView();
	}
	
	/**
	 * Label is the delete string plus the count in brackets, such as " (2)". The button is enabled
	 * only when at least one row is marked.
	 */
	private void setTotalDeleteInformation(){
		String deleteText = this.getString(R.string.delete_followed);
		deleteText = deleteText + " (" + String.valueOf(_totalDeletion) + ")";
		_deleteButton.setText(deleteText);
		if(_totalDeletion < 1){
			_deleteButton.setEnabled(false);
		}else{
			_deleteButton.setEnabled(true);
		}
	}
	
	//Escapes single quotes for use inside a quoted SQL literal
	private static String escapeSqlValue(String value){
		// A null id becomes the bare text null, so the clause compares against 'null'. Otherwise
		// each single quote is doubled, so O'Neil becomes O''Neil.
		if(value == null){
			return "null";
		}
		return value.replace("'", "''");
	}
}
