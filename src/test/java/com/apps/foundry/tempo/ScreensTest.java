/*
 * Opens each activity with the extras its caller supplies and checks that the expected views exist
 * with the expected types. open runs the full setup and then Stand.settle, so work posted during
 * startup is done before the checks and before the next screen opens. The servers start once for
 * the class, so screens that fetch on start have something to reach.
 */
package com.apps.foundry.tempo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.apps.foundry.tempo.element.CategoryView;
import com.apps.foundry.tempo.element.CitizenMenuView;
import com.apps.foundry.tempo.element.FBButtonView;
import com.apps.foundry.tempo.element.MenuScrollView;
import com.apps.foundry.tempo.element.NavigationView;
import com.apps.foundry.tempo.element.TempoMapView;
import com.apps.foundry.tempo.element.TitleView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every activity of the manifest opens with the extras its caller gives and shows its views.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * An article with the fields the detail, comment and share screens read, topic fields
	 * included.
	 */
	private static final String NEWS = "{\"newsId\":\"1001\",\"categoryId\":\"1\",\"title\":\"Judul\",\"shortContent\":\"Isi\",\"created\":\"1796000000\","
			+ "\"thumbnailUrl\":\"\",\"isRead\":\"1\",\"channel\":\"1\",\"channelName\":\"Terkini\",\"topicId\":\"101\",\"topicTitle\":\"Banjir Jakarta\"}";

	@BeforeClass
	public static void servers() {
		Stand.startServers();
	}

	private static Activity open(Class<? extends Activity> type, Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Startup work finishes here, so the views are checked once it is done.
		Stand.settle();
		return activity;
	}

	private static void shows(Activity activity, int id, Class<? extends View> type) {
		View view = activity.findViewById(id);
		// isInstance is false for null, so a missing view fails just as a wrong type does; the
		// message names the screen and the expected type.
		assertTrue(activity.getClass().getSimpleName() + " " + type.getSimpleName(), type.isInstance(view));
	}

	@Test
	public void listScreensOpen() throws Exception {
		Activity top = open(TopListActivity.class, new Intent());
		shows(top, R.id.navigation_view, NavigationView.class);
		shows(top, R.id.menu_scroll_view, MenuScrollView.class);
		shows(top, R.id.category_view, CategoryView.class);
		shows(top, android.R.id.list, ListView.class);

		// The list screens are opened as the top news screen opens them, with its referer.
		Intent fromTop = new Intent().putExtra("referer", "top_news");
		shows(open(FavoriteActivity.class, fromTop), R.id.title_view, TitleView.class);
		shows(open(FollowedActivity.class, fromTop), R.id.listView, ListView.class);
		shows(open(NewsPhotoActivity.class, fromTop), R.id.listView, ListView.class);
		Activity citizen = open(CitizenActivity.class, fromTop);
		shows(citizen, R.id.citizen_menu_view, CitizenMenuView.class);
		shows(citizen, R.id.map_view, TempoMapView.class);
		shows(open(SettingActivity.class, fromTop), R.id.buttonFB, FBButtonView.class);
	}

	@Test
	public void detailScreensOpen() throws Exception {
		Activity detail = open(NewsDetailActivity.class, new Intent().putExtra("news", NEWS).putExtra("referer", "top_news"));
		shows(detail, android.R.id.list, ListView.class);
		shows(detail, R.id.layoutShare, View.class);
		shows(open(Comment.class, new Intent().putExtra("news", NEWS)), R.id.listComment, ListView.class);
		// A gallery with only its id, category and read flag is enough for the detail screen to
		// open.
		shows(open(PhotoDetailActivity.class, new Intent().putExtra("newsPhoto",
				"{\"newsId\":\"5001\",\"categoryId\":\"0\",\"isRead\":\"1\"}")), android.R.id.list, ListView.class);
		// The map position arrives as two double extras.
		shows(open(AddCitizenActivity.class, new Intent().putExtra("latitude", -6.2).putExtra("longitude", 106.8).putExtra("referer", "citizen_news")),
				R.id.txtCommentTitle, View.class);
		shows(open(FacebookPost.class, new Intent().putExtra("news_detail", NEWS).putExtra("referer", "top_news")), R.id.txtComment, View.class);
		shows(open(TwitterPost.class, new Intent().putExtra("title", "Judul").putExtra("tinyUrl", "http://tempo.co/x").putExtra("referer", "top_news")),
				R.id.txtArticle, View.class);
	}

	@Test
	public void webAndMediaScreensOpen() throws Exception {
		// One intent with a url extra serves all four screens; only the views are checked, not
		// loading or playback.
		Intent url = new Intent().putExtra("url", "http://localhost:8089/images/banner-navy.png");
		shows(open(BrowserActivity.class, url), R.id.webkit, WebView.class);
		shows(open(TempoWebView.class, url), R.id.webview, WebView.class);
		shows(open(MediaActivity.class, url), R.id.surface_view, SurfaceView.class);
		shows(open(AudioStreamActivity.class, url), R.id.progress_bar, View.class);
	}
}
