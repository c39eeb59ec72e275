/*
 * Holds app-wide state for the life of the process: a thumbnail bus, a lazily built web image disk
 * cache, the last chosen news and citizen menu positions, and two refresh flags. At startup it
 * deletes news-read records older than the cleanup window. setNewsReadStatus adds one record per
 * read item to that same table.
 */
package com.apps.foundry.tempo.application;

import android.app.Application;

import com.apps.foundry.tempo.commonsware.cwac.thumbnail.ThumbnailBus;
import com.apps.foundry.tempo.commonsware.cwac.thumbnail.ThumbnailMessage;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.TempoPersistentData;
import com.commonsware.cwac.cache.CacheBase;
import com.commonsware.cwac.cache.SimpleWebImageCache;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDelegate extends Application {
	/**
	 * 14*24*60*60 = 1,209,600 seconds, compared against each record's age in the startup cleanup
	 * query.
	 */
	public static final int CACHE_CLEAN_TIME_IN_SECONDS = 14*24*60*60; // 2 weeks
	private SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> cache = null;
	private ThumbnailBus bus = new ThumbnailBus();
	private Integer _currentNewsPosition = Global.MENU_TOP_NEWS;
	private Integer _currentCitizenMenuPosition = 1;
	private Boolean _isFollowedShouldRefresh = false;
	private Boolean _isFavoriteShouldRefresh = false;
	
	/**
	 * Decides for each cached file, by its last-modified time, whether it is evicted.
	 */
	private CacheBase.DiskCachePolicy policy = new CacheBase.DiskCachePolicy() {
		public boolean eject(File file) {
			// eject cached files older than 7 days
			return(System.currentTimeMillis() - file.lastModified() > 604800000L);
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		// SQL condition that holds when the current time in seconds, minus the stored timestamp
		// read as Unix seconds and shifted to local time, exceeds the cleanup window.
		String query = "strftime('%s','now') - strftime('%s', datetime(timestamp * 1, 'unixepoch', 'localtime')) > " + CACHE_CLEAN_TIME_IN_SECONDS;
		
		TempoPersistentData.deleteData(this, TempoPersistentData.PersistentTable.NEWS_READ, query);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public ThumbnailBus getBus() {
		return(bus);
	}
	
	public SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> getCache() {
		// Built on the first call and reused after that. It stores files under the app cache
		// directory and uses the same bus that getBus hands out.
		if (cache == null) {
			cache = new SimpleWebImageCache<ThumbnailBus, ThumbnailMessage>(getCacheDir(),
						policy, 101, bus);
		}

		return(cache);
	}
	
	public void setCurrentNewsPosition(final Integer menuPosition) {
		this._currentNewsPosition = menuPosition;
	}
	
	public void setCurrentCitizenMenuPosition(final Integer menuPosition) {
		this._currentCitizenMenuPosition = menuPosition;
	}
	
	public void setIsFollowedShouldRefresh(final boolean isShouldRefresh) {
		this._isFollowedShouldRefresh = isShouldRefresh;
	}
	
	public void setIsFavoriteShouldRefresh(final boolean isShouldRefresh) {
		this._isFavoriteShouldRefresh = isShouldRefresh;
	}
	
	public Boolean getIsFollowedShouldRefresh() {
		return this._isFollowedShouldRefresh;
	}
	
	public Boolean getIsFavoriteShouldRefresh() {
		return this._isFavoriteShouldRefresh;
	}
	
	public Integer getCurrentNewsPosition() {
		return this._currentNewsPosition;
	}
	
	public Integer getCurrentCitizenMenuPosition() {
		return this._currentCitizenMenuPosition;
	}
	
	public void setNewsReadStatus(final JSONObject newsItem, final int type) {
		try {
			// Only newsId and categoryId are copied from the item. getString throws if either is
			// missing, and the catch then skips the insert.
			JSONObject jsNewsItem = new JSONObject();
			jsNewsItem.put("newsId", newsItem.getString("newsId"));
			jsNewsItem.put("categoryId", newsItem.getString("categoryId"));
			jsNewsItem.put("pageType", String.valueOf(type));
			// Current time divided by Global.SECS_TO_MILLIS, rounded and stored as a string; the
			// cleanup query in onCreate reads this column as Unix seconds.
			jsNewsItem.put("timestamp", String.valueOf(Math.round(System.currentTimeMillis() / Global.SECS_TO_MILLIS.doubleValue())));
			final JSONArray json = new JSONArray();
			json.put(jsNewsItem);
			TempoPersistentData.insertData(this, TempoPersistentData.PersistentTable.NEWS_READ, json, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
