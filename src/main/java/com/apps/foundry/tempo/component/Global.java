/*
 * Constants shared across the app: the service base URL, navigation and category enums, page
 * types, banner and cache timing, a default map position, fonts and login types.
 */
package com.apps.foundry.tempo.component;

import android.graphics.Typeface;

/**
 * App-wide constants: the news service's address, page types, banner timing, login types and
 * the fonts of the list rows and channel menu.
 */
public class Global {
	/**
	 * Base URL of the news service; each path ("/news/", ...) is appended to it.
	 */
	public static final String SERVICE_URL = "http://localhost:8089";

	public enum NAVIGATION_RIGHT_BUTTON_TYPE {
		CATEGORY,
		SHARE,
		SEND
	}

	public enum CATEGORY_TYPE {
		NEWS,
		NEWS_PHOTO,
		CITIZEN,
		SETTINGS
	}

	public static final int ANIMATION_DURATION = 300;
	public static final String TITLE_VIEW_DELETE_BUTTON = "delete";

	// Page types, also stored as NEWS_READ.pageType
	public static final int MENU_TOP_NEWS = 0;
	/**
	 * The values must stay as they are, since they are stored in NEWS_READ rows.
	 */
	public static final int MENU_FOLLOWED_NEWS = 1;
	public static final int MENU_FAVORITE_NEWS = 2;
	public static final int MENU_CITIZEN_NEWS = 3;
	public static final int MENU_PHOTO_NEWS = 4;
	public static final int NEWS_DETAIL = 5;

	public static final int BANNER_IN_LIST_INDEX = 2;
	public static final String BANNER_POSITION_NEWS_LIST = "1";
	public static final int BANNER_DELAY_IN_SECS = 2;
	/**
	 * Boxed, so a long multiplied by it unboxes and stays in long arithmetic, for example seconds
	 * times 1000 in PhotoDetailActivity.
	 */
	public static final Integer SECS_TO_MILLIS = 1000;
	/**
	 * 15 × 60 × 1000 = 900000 ms, that is fifteen minutes.
	 */
	public static final long MAX_CACHED_TIMESTAMP_DIFFERENCES = 15 * 60 * 1000L;

	// Jakarta
	public static final double DEFAULT_LATITUDE = -6.2088;
	public static final double DEFAULT_LONGITUDE = 106.8456;

	public static final Typeface FONT_NAME = Typeface.SANS_SERIF;
	public static final Typeface MENU_BUTTON_FONT_NAME = Typeface.DEFAULT_BOLD;

	/**
	 * Zero marks a failed login; 1 and 2 name the network.
	 */
	public static final int LOGIN_TYPE_ERROR = 0;
	public static final int LOGIN_TYPE_FACEBOOK = 1;
	public static final int LOGIN_TYPE_TWITTER = 2;

	public static final String[] PERMISSIONS = {"email", "publish_stream", "read_stream", "offline_access"};
}
