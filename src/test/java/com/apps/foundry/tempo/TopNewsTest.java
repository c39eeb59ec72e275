/*
 * Robolectric tests of TopListActivity against StandInServer. Channel 1 serves 16 news rows over
 * two pages and channel 2 serves four, and the row counts below rely on that; a banner slot adds
 * one row to each first page. Each test opens a screen with open() and waits on adapter counts,
 * since rows arrive from worker threads. The load-more footer is the list row just past the last
 * item. TempoPersistentData keeps each channel's rows and the read records that the offline,
 * failure and read-mark tests depend on. Tests that change StandInServer (held paths, forced
 * answers, version) restore it in finally, so later tests get the normal replies.
 */
package com.apps.foundry.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.apps.foundry.tempo.application.AppDelegate;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.TempoPersistentData;
import com.apps.foundry.tempo.component.TempoPersistentData.PersistentTable;
import com.apps.foundry.tempo.element.CategoryView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Top news: channels, pages, refresh, stored rows offline, read marks, the category overlay, the
 * update prompt and the pruning of old read records.
 */
@RunWith(RobolectricTestRunner.class)
public class TopNewsTest {

	@BeforeClass
	public static void servers() {
		Stand.startServers();
	}

	/**
	 * Builds and starts a new TopListActivity with an empty intent; its first page loads in the
	 * background.
	 */
	private static TopListActivity open() {
		return Robolectric.buildActivity(TopListActivity.class, new Intent()).setup().get();
	}

	private static int rows(TopListActivity top) {
		// The ListActivity's own adapter excludes the footer, so the footer sits at index
		// rows(top).
		return top.getListAdapter().getCount();
	}

	private static String newsId(TopListActivity top, int position) {
		return ((JSONObject) top.getListAdapter().getItem(position)).optString("newsId");
	}

	/** The row the list shows at this position, as the adapter draws it. */
	private static View row(TopListActivity top, int position) {
		ListView list = top.getListView();
		// A null convertView makes the adapter inflate a new row each time, so the view returned
		// is not the one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static boolean footerShown(TopListActivity top) {
		// The footer row always exists after the last item; it is hidden, not removed, once there
		// is nothing more to load.
		return row(top, rows(top)).getVisibility() == View.VISIBLE;
	}

	private static void tap(TopListActivity top, int position) {
		ListView list = top.getListView();
		// Going through ListView.performItemClick reaches the activity's item-click handling as a
		// real tap would.
		list.performItemClick(row(top, position), position, list.getAdapter().getItemId(position));
	}

	@Test
	public void channelsPagesAndRefresh() throws Exception {
		TopListActivity top = open();
		ViewGroup menu = top.findViewById(R.id.scroll_layout);
		// The channel menu holds 14 entries.
		assertEquals(14, menu.getChildCount());
		// 10 rows of channel 1, newest first, with the banner slot at BANNER_IN_LIST_INDEX
		Stand.waitFor(() -> rows(top) == 11 && footerShown(top));
		assertEquals("1001", newsId(top, 0));
		assertEquals("1010", newsId(top, 10));

		// Tapping the footer loads page two: six rows, 1011 to 1016 at positions 11 to 16, so 11 +
		// 6 = 17 rows. That reaches the channel's total, so the footer hides.
		tap(top, rows(top)); // the load-more footer
		Stand.waitFor(() -> rows(top) == 17);
		assertEquals("1011", newsId(top, 11));
		assertEquals("1016", newsId(top, 16));
		assertFalse(footerShown(top));
		// Joining the pages keeps the brackets in the rows' text.
		assertEquals("Baliho dipasang di pohon, tiang listrik, dan jembatan penyeberangan orang [JPO].",
				((JSONObject) top.getListAdapter().getItem(12)).getString("shortContent"));

		// Refresh drops the loaded pages and fetches the first page again (the stored rows are
		// gone, so only the service can fill the list).
		TempoPersistentData.deleteData(top, PersistentTable.TOP_NEWS, null);
		// The top-news menu item acts as the refresh.
		Shadows.shadowOf(top).clickMenuItem(R.id.menu_topnews);
		Stand.waitFor(() -> rows(top) == 11 && footerShown(top));
		assertEquals("1001", newsId(top, 0));

		// Channel 2: four news rows plus the banner slot make 5.
		menu.getChildAt(1).performClick();
		Stand.waitFor(() -> rows(top) == 5);
		assertEquals("2001", newsId(top, 0));
		assertEquals("2004", newsId(top, 4));
		TopListActivity reopened = open(); // opens on the channel last selected
		Stand.waitFor(() -> rows(reopened) == 5 && "2001".equals(newsId(reopened, 0)));

		// Back on channel 1, its kept page shows with its own total, so more can still be loaded.
		menu.getChildAt(0).performClick();
		assertEquals(11, rows(top));
		assertTrue(footerShown(top));
	}

	@Test
	public void offlineShowsStoredRowsAndToast() throws Exception {
		TopListActivity online = open();
		// This load stores channel 1's first page, which the offline screen shows.
		Stand.waitFor(() -> rows(online) == 11 && footerShown(online));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app treats itself as offline.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		// Clearing earlier toasts makes the latest toast the offline message.
		ShadowToast.reset();
		TopListActivity offline = open();
		// Nothing appears on screen to wait for, so the looper is simply run for a while.
		Stand.settle();
		assertEquals(11, rows(offline));
		assertEquals("1001", newsId(offline, 0));
		assertEquals(offline.getString(R.string.error_no_internet_1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedRequestKeepsStoredRowsAndLateReplyStaysInItsChannel() throws Exception {
		TopListActivity top = open();
		Stand.waitFor(() -> rows(top) == 11 && footerShown(top));
		ViewGroup menu = top.findViewById(R.id.scroll_layout);
		try {
			// A reply for channel 2 that comes once channel 1 is shown again is dropped.
			StandInServer.hold("/news/");
			menu.getChildAt(1).performClick();
			menu.getChildAt(0).performClick();
			StandInServer.release();
			// The sleep gives the released reply time to reach the app's worker thread before the
			// looper runs its callback.
			Thread.sleep(500);
			Stand.settle();
			// Channel 1's 11 rows stay in place; channel 2's late rows were not put in.
			assertEquals(11, rows(top));
			assertEquals("1010", newsId(top, 10));

			// The stored rows are shown first; a request that gets no reply leaves them stored.
			StandInServer.answer("/news/", "not json");
			TopListActivity again = open();
			Stand.waitFor(() -> again.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
			// Channel 1's 10 stored rows survive the failed request.
			assertEquals(10, TempoPersistentData.loadData(again, PersistentTable.TOP_NEWS, "channel = '1'", null).getInt("total"));
		} finally {
			StandInServer.release();
			// A null answer gives back the normal replies.
			StandInServer.answer("/news/", null);
		}
	}

	@Test
	public void openedRowShowsAsRead() throws Exception {
		TopListActivity top = open();
		Stand.waitFor(() -> rows(top) == 11 && footerShown(top));
		// Opening a row starts NewsDetailActivity and records that row as read.
		tap(top, 0);
		Intent started = Shadows.shadowOf(top).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), started.getComponent().getClassName());

		// Reopened, the service rows are marked from the read records.
		TopListActivity again = open();
		Stand.waitFor(() -> footerShown(again));
		// Row 0 was opened, so its indicator is invisible; row 1 was not, so its indicator stays
		// visible.
		assertEquals(View.INVISIBLE, row(again, 0).findViewById(R.id.read_indicator).getVisibility());
		assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.read_indicator).getVisibility());
	}

	@Test
	public void categoryOverlayReachesScreensAndCloses() throws Exception {
		TopListActivity top = open();
		CategoryView category = top.findViewById(R.id.category_view);
		// The image button in the navigation bar opens the category overlay.
		top.findViewById(R.id.navigation_view).findViewById(R.id.image_button).performClick();
		assertEquals(View.VISIBLE, category.getVisibility());

		Class<?>[] screens = {NewsPhotoActivity.class, CitizenActivity.class, SettingActivity.class};
		int[] buttons = {R.id.category_news_photo, R.id.category_citizen, R.id.category_settings};
		// The two arrays are parallel: button i must start screens[i].
		for (int i = 0; i < buttons.length; i++) {
			category.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), Shadows.shadowOf(top).getNextStartedActivity().getComponent().getClassName());
		}

		category.findViewById(R.id.category_news).performClick();
		// The overlay hides only after the looper clock moves on, so a second of looper time is
		// run before the check.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, category.getVisibility());

		top.findViewById(R.id.navigation_view).findViewById(R.id.image_button).performClick();
		assertEquals(View.VISIBLE, category.getVisibility());
		// Back closes the open overlay and leaves the list enabled.
		top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, category.getVisibility());
		assertTrue(top.getListView().isEnabled());
	}

	@Test
	public void newerVersionPromptsAndOpensDownload() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try {
			// Same version as the manifest: the check completes (the version is saved) and no dialog.
			open();
			// A version saved in the app's preferences shows that the version check has finished.
			Stand.waitFor(() -> !app.getSharedPreferences("Tempo", Context.MODE_PRIVATE).getString("Version.version", "").isEmpty());
			Stand.settle();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			// setVersion makes StandInServer report a version newer than the manifest's, which
			// brings up the prompt.
			StandInServer.setVersion("2.0");
			TopListActivity top = open();
			Stand.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Versi baru Tempo tersedia. Perbarui sekarang?", Shadows.shadowOf(dialog).getMessage().toString());
			// The positive button opens the download page with ACTION_VIEW and closes the dialog.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Stand.settle();
			Intent view = Shadows.shadowOf(top).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://www.tempo.co/download", view.getDataString());
			assertFalse(dialog.isShowing());
		} finally {
			// null gives back the server's default version.
			StandInServer.setVersion(null);
		}
	}

	@Test
	public void oldReadRecordsArePrunedAtStart() throws Exception {
		AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
		// One read record made through the app, which the prune must keep.
		app.setNewsReadStatus(new JSONObject().put("newsId", "1001").put("categoryId", "2"), Global.MENU_TOP_NEWS);
		// Twenty days back in epoch seconds: 20 × 86400 = 1,728,000 seconds before now, which is
		// old enough to be pruned.
		long old = System.currentTimeMillis() / 1000 - 20 * 24 * 60 * 60;
		TempoPersistentData.insertData(app, PersistentTable.NEWS_READ, new JSONArray().put(new JSONObject()
				.put("newsId", "1002").put("categoryId", "3").put("pageType", "0").put("timestamp", String.valueOf(old))), null);

		// Calling onCreate again runs the start-up pruning on demand.
		app.onCreate();
		JSONArray left = TempoPersistentData.loadData(app, PersistentTable.NEWS_READ, null, null).getJSONArray("results");
		// Only the old record is dropped; the recent one is left.
		assertEquals(1, left.length());
		assertEquals("1001", left.getJSONObject(0).getString("newsId"));
	}
}
