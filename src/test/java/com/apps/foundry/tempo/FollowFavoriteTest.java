/*
 * Checks following a topic and keeping a favourite from an article, the limits of five topics and
 * one hundred favourites, and the screens that list and delete them. Article items are rebuilt
 * from the news.json sample under the stubs.dir property, and every article is opened from top
 * news and waited on until the service's detail is in jsonResult. Results are read from the
 * TempoPersistentData tables in _id order and from the toasts the buttons show. Some tests
 * pre-fill tables with insertData or updateData, and some hold or fix the replies of
 * /followedNews/ through StandInServer, resetting them in finally blocks.
 */
package com.apps.foundry.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.apps.foundry.tempo.component.TempoPersistentData;
import com.apps.foundry.tempo.component.TempoPersistentData.PersistentTable;
import com.apps.foundry.tempo.element.FollowedSectionView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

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
 * Following a topic and keeping a favourite from an article, with their limits.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowFavoriteTest {
	/**
	 * Runs once before the tests, so articles and followed news can load.
	 */
	@BeforeClass
	public static void servers() {
		Stand.startServers();
	}

	/** The list item of the sample data as the top-news list hands it to the article. */
	private static String item(String newsId) throws Exception {
		// Reads the sample file as UTF-8 text and walks its "news" array.
		JSONArray news = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.dir"), "news.json")), "UTF-8")).getJSONArray("news");
		for (int i = 0; i < news.length(); i++) {
			JSONObject it = news.getJSONObject(i);
			if (it.getString("newsId").equals(newsId)) {
				JSONObject row = new JSONObject().put("isRead", "1").put("channel", it.getString("channel")).put("channelName", "Terkini");
				// Copies nine fields with toString, so numeric values such as "created" become
				// strings as in a list item.
				for (String f : new String[] {"newsId", "categoryId", "title", "shortContent", "created", "thumbnailUrl", "author", "topicId", "topicTitle"})
					row.put(f, it.get(f).toString());
				return row.toString();
			}
		}
		// An id not in the sample fails the test at once instead of opening an empty article.
		throw new AssertionError(newsId);
	}

	/** Opens the article from top news and waits until the service's copy is stored and shown. */
	private static NewsDetailActivity article(String newsId) throws Exception {
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent().putExtra("news", item(newsId)).putExtra("referer", "top_news")).setup().get();
		// Checks for null first, since jsonResult may not be set yet while the article starts.
		Stand.waitFor(() -> detail.jsonResult != null && detail.jsonResult.has("content"));
		return detail;
	}

	private static List<String> column(PersistentTable table, String where, String field) throws Exception {
		// Sorted by _id ascending, so lists come back in the order the rows were stored.
		JSONArray rows = TempoPersistentData.loadData(RuntimeEnvironment.getApplication(), table, where, "_id ASC").getJSONArray("results");
		List<String> values = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++)
			values.add(rows.getJSONObject(i).getString(field));
		return values;
	}

	private static void tap(NewsDetailActivity detail, int button, String toast) throws Exception {
		View view = detail.findViewById(button);
		// The button's parent must be visible, so the tap reaches a button the user can see.
		assertEquals(View.VISIBLE, ((View) view.getParent()).getVisibility());
		view.performClick();
		// Waits for the exact toast, which marks that the action has finished.
		Stand.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void follow(String newsId, String topicTitle) throws Exception {
		// Following waits for the success toast, which names the topic's title.
		tap(article(newsId), R.id.btnFollowed, "Anda sekarang mengikuti topik " + topicTitle + ".");
	}

	private static String keptToast(NewsDetailActivity detail) throws Exception {
		// Built from the stored title in jsonResult, not from the list item's title.
		return "Berita \"" + detail.jsonResult.getString("title") + "\" ditambahkan ke favorit.";
	}

	/**
	 * Skips rows that are not JSONObjects, such as headers, and keeps the newsId of each news row.
	 */
	private static List<String> newsIds(ListView list) throws Exception {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof JSONObject)
				ids.add(((JSONObject) list.getAdapter().getItem(i)).getString("newsId"));
		return ids;
	}

	/**
	 * Reads the next Intent started by the screen and checks the class it targets, the newsId in
	 * "news", and the referer.
	 */
	private static void assertOpens(Activity screen, String newsId, String referer) throws Exception {
		Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(newsId, new JSONObject(opened.getStringExtra("news")).getString("newsId"));
		assertEquals(referer, opened.getStringExtra("referer"));
	}

	@Test
	public void followStoresTheTopicAndItsNews() throws Exception {
		follow("1001", "Banjir Jakarta");
		assertEquals(List.of("101"), column(PersistentTable.FOLLOWED_TOPICS, null, "topicId"));
		assertEquals(List.of("Banjir Jakarta"), column(PersistentTable.FOLLOWED_TOPICS, null, "topicTitle"));
		// Following stores the topic's news too, here the three rows of topic 101.
		assertEquals(List.of("1001", "1010", "2002"), column(PersistentTable.FOLLOWED_NEWS, "topicId='101'", "newsId"));
	}

	@Test
	public void aSixthTopicAsksAndDropsTheOldestWhileAFollowedOneMovesToNewest() throws Exception {
		follow("1001", "Banjir Jakarta");
		follow("1002", "Harga BBM");
		follow("1003", "Pilkada Serentak");
		follow("1004", "Startup Digital");
		follow("1005", "Timnas Sepak Bola");

		// A sixth topic is tapped while five are followed, so a confirm dialog shows instead of a
		// toast.
		article("1006").findViewById(R.id.btnFollowed).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Anda hanya dapat mengikuti 5 topik. Ikuti Kereta Cepat dan berhenti mengikuti Banjir Jakarta?",
				Shadows.shadowOf(ask).getMessage().toString());
		// Confirming drops the topic named in the question and follows the new one.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Stand.waitFor(() -> "Anda sekarang mengikuti topik Kereta Cepat.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of("103", "102", "106", "105", "104"), column(PersistentTable.FOLLOWED_TOPICS, null, "topicId"));

		// Following a topic again asks nothing and moves it to the newest place.
		follow("1009", "Harga BBM");
		assertEquals(List.of("102", "106", "105", "104", "103"), column(PersistentTable.FOLLOWED_TOPICS, null, "topicId"));
	}

	@Test
	public void favoriteStoresTheArticleOnce() throws Exception {
		NewsDetailActivity detail = article("1004");
		// The first tap stores the article and shows the kept toast.
		tap(detail, R.id.btnFavorite, keptToast(detail));
		// Reset so the second wait needs a fresh toast, not the one from the first tap.
		ShadowToast.reset();
		tap(detail, R.id.btnFavorite, keptToast(detail));
		// Keeping twice still leaves a single favourite row.
		assertEquals(List.of("1004"), column(PersistentTable.FAVORITES, null, "newsId"));
		// The stored row holds the article's content from the service, not just the list item.
		assertTrue(column(PersistentTable.FAVORITES, null, "content").get(0).length() > 0);
	}

	@Test
	public void theHundredAndFirstFavoriteReplacesTheOldest() throws Exception {
		JSONArray kept = new JSONArray();
		// Stores 100 favourites numbered 9000 to 9099 with empty detail fields, filling the limit.
		for (int i = 0; i < 100; i++) {
			JSONObject row = new JSONObject(item("1001")).put("newsId", String.valueOf(9000 + i));
			for (String f : new String[] {"content", "imageUrl", "imageCaption", "newsUrl", "newsTinyUrl", "relatedTotal", "commentTotal"})
				row.put(f, "");
			kept.put(row);
		}
		TempoPersistentData.insertData(RuntimeEnvironment.getApplication(), PersistentTable.FAVORITES, kept, null);

		NewsDetailActivity detail = article("1004");
		detail.findViewById(R.id.btnFavorite).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The hundred-and-first asks with msg_favorite_max before storing.
		assertEquals(detail.getString(R.string.msg_favorite_max), Shadows.shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Stand.waitFor(() -> keptToast(detail).equals(ShadowToast.getTextOfLatestToast()));

		List<String> ids = column(PersistentTable.FAVORITES, null, "newsId");
		assertEquals(100, ids.size());
		// The oldest, 9000, is dropped, so 9001 leads and the new 1004 is last at index 99,
		// keeping the count at 100.
		assertEquals("9001", ids.get(0));
		assertEquals("1004", ids.get(99));

		// A kept article does not count against the limit: keeping it again asks nothing.
		ShadowToast.reset();
		detail.findViewById(R.id.btnFavorite).performClick();
		// The latest dialog is still the earlier one, so keeping 1004 again showed no new
		// question.
		assertTrue(ask == ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(ids, column(PersistentTable.FAVORITES, null, "newsId"));
	}

	@Test
	public void followedScreenShowsATopicPerSectionDeletesOneAndOpensARow() throws Exception {
		follow("1001", "Banjir Jakarta");
		follow("1002", "Harga BBM");
		// The followed screen is opened with the "top_news" referer.
		FollowedActivity followed = Robolectric.buildActivity(FollowedActivity.class, new Intent().putExtra("referer", "top_news")).setup().get();
		Stand.settle();
		ViewGroup layout = followed.findViewById(R.id.section_layout);
		List<FollowedSectionView> sections = new ArrayList<>();
		List<String> titles = new ArrayList<>();
		// Only visible FollowedSectionView children count as topic sections.
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof FollowedSectionView && layout.getChildAt(i).getVisibility() == View.VISIBLE) {
				sections.add((FollowedSectionView) layout.getChildAt(i));
				titles.add(Stand.text(layout.getChildAt(i), R.id.section_title));
			}
		// The topic followed last comes first.
		assertEquals(List.of("Harga BBM", "Banjir Jakarta"), titles);
		ListView list = followed.findViewById(R.id.listView);
		// The list first shows the news of the first section's topic.
		assertEquals(List.of("1002", "1009", "3001", "3003"), newsIds(list));

		// Tapping the second section switches the list to the news of Banjir Jakarta.
		sections.get(1).findViewById(R.id.followed_section_layout).performClick();
		assertEquals(List.of("1001", "1010", "2002"), newsIds(list));
		assertTrue(Shadows.shadowOf(list).performItemClick(1));
		// Rows opened from this screen use "followed_news" as referer.
		assertOpens(followed, "1010", "followed_news");

		// Turns on delete mode, marks the first section, then confirms with the delete button.
		followed.findViewById(R.id.title_view).findViewById(R.id.delete_button).performClick();
		sections.get(0).findViewById(R.id.delete_button).performClick();
		followed.findViewById(R.id.delete_favorite_button).performClick();
		assertEquals(View.GONE, sections.get(0).getVisibility());
		// Only topic 101 is left stored once the first section is deleted.
		assertEquals(List.of("101"), column(PersistentTable.FOLLOWED_TOPICS, null, "topicId"));
	}

	@Test
	public void favoritesScreenShowsNewestFirstDeletesTheMarkedAndOpensARow() throws Exception {
		NewsDetailActivity first = article("1004"), second = article("1003");
		tap(first, R.id.btnFavorite, keptToast(first));
		tap(second, R.id.btnFavorite, keptToast(second));
		FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class, new Intent().putExtra("referer", "top_news")).setup().get();
		Stand.settle();
		ListView list = favorites.getListView();
		// The favourite kept last comes first.
		assertEquals(List.of("1003", "1004"), newsIds(list));
		assertTrue(Shadows.shadowOf(list).performItemClick(1));
		// Rows opened from favourites use "favorite_news" as referer.
		assertOpens(favorites, "1004", "favorite_news");

		// Turns on delete mode, marks the first row, confirms, and settles after each step that
		// changes the list.
		favorites.findViewById(R.id.title_view).findViewById(R.id.delete_button).performClick();
		Stand.settle();
		list.getChildAt(0).findViewById(R.id.delete_button).performClick();
		favorites.findViewById(R.id.delete_favorite_button).performClick();
		Stand.settle();
		// Only the unmarked 1004 stays, in the store and on screen.
		assertEquals(List.of("1004"), column(PersistentTable.FAVORITES, null, "newsId"));
		assertEquals(List.of("1004"), newsIds(list));
	}

	private static FollowedActivity followedScreen() throws Exception {
		FollowedActivity followed = Robolectric.buildActivity(FollowedActivity.class, new Intent().putExtra("referer", "top_news")).setup().get();
		// Lets the screen's loads finish before the test looks at it.
		Stand.settle();
		return followed;
	}

	/** The topic's stored news were fetched 16 minutes ago, so the screen fetches them again when it shows them. */
	private static String cachedLongAgo(String topicId) throws Exception {
		// 16 * 60 * 1000 = 960000 ms before now, as text like the stored timestamps.
		String old = String.valueOf(System.currentTimeMillis() - 16 * 60 * 1000L);
		// Overwrites the LAST_UPDATES row whose page is "followed_news" plus the topic id.
		TempoPersistentData.updateData(RuntimeEnvironment.getApplication(), PersistentTable.LAST_UPDATES,
				new JSONObject().put("page", "followed_news" + topicId).put("timestamp", old), "page='followed_news" + topicId + "'");
		return old;
	}

	/**
	 * The screen counts as loading while the last_update_progress view is visible.
	 */
	private static boolean spinning(FollowedActivity followed) {
		return followed.findViewById(R.id.last_update_progress).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aLoadOfTheTopicLeftDuringItDoesNotLandUnderTheNextTopic() throws Exception {
		follow("1001", "Banjir Jakarta");
		follow("1002", "Harga BBM");
		FollowedActivity followed = followedScreen();
		ViewGroup layout = followed.findViewById(R.id.section_layout);
		ListView list = followed.findViewById(R.id.listView);
		// Held replies leave the topic's load open while the user moves on.
		StandInServer.hold("/followedNews/");
		try {
			Shadows.shadowOf(followed).clickMenuItem(R.id.menu_followed);
			// The section at child index 2 is tapped while the load is still held.
			layout.getChildAt(2).findViewById(R.id.followed_section_layout).performClick();
			// The stored rows show at once, before any reply.
			assertEquals(List.of("1001", "1010", "2002"), newsIds(list));
		} finally {
			StandInServer.release();
		}
		// Settled twice, so the released reply and any work it starts have both run.
		Stand.settle();
		Stand.settle();
		assertEquals(List.of("1001", "1010", "2002"), newsIds(list));
		// The late reply neither changes the list nor the stored rows of topic 101.
		assertEquals(List.of("1001", "1010", "2002"), column(PersistentTable.FOLLOWED_NEWS, "topicId='101'", "newsId"));
	}

	@Test
	public void theSpinnerShowsWhileTheLoadOnOpenRuns() throws Exception {
		follow("1002", "Harga BBM");
		// The old stamp makes the screen fetch this topic again when it opens.
		cachedLongAgo("103");
		StandInServer.hold("/followedNews/");
		try {
			FollowedActivity followed = followedScreen();
			// The fetch is held, so the spinner must be showing right after the screen opens.
			assertTrue(spinning(followed));
			// Released inside the try to end the load, and again in finally in case an assertion
			// fails before this line.
			StandInServer.release();
			Stand.waitFor(() -> !spinning(followed));
		} finally {
			StandInServer.release();
		}
	}

	@Test
	public void aFailedLoadKeepsTheRowsAndTheirOldTime() throws Exception {
		follow("1002", "Harga BBM");
		String old = cachedLongAgo("103");
		StandInServer.answer("/followedNews/", "not json");
		try {
			FollowedActivity followed = followedScreen();
			Stand.waitFor(() -> !spinning(followed));
			// Replies that are not JSON leave the stored rows on screen.
			assertEquals(List.of("1002", "1009", "3001", "3003"), newsIds(followed.findViewById(R.id.listView)));
		} finally {
			StandInServer.answer("/followedNews/", null);
		}
		// A failed load does not move the topic's last-update time.
		assertEquals(List.of(old), column(PersistentTable.LAST_UPDATES, "page='followed_news103'", "timestamp"));
	}

	@Test
	public void deletingTheLastFavoritesEmptiesTheList() throws Exception {
		NewsDetailActivity detail = article("1004");
		tap(detail, R.id.btnFavorite, keptToast(detail));
		FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class, new Intent().putExtra("referer", "top_news")).setup().get();
		Stand.settle();
		ListView list = favorites.getListView();
		favorites.findViewById(R.id.title_view).findViewById(R.id.delete_button).performClick();
		Stand.settle();
		list.getChildAt(0).findViewById(R.id.delete_button).performClick();
		favorites.findViewById(R.id.delete_favorite_button).performClick();
		Stand.settle();
		// Deleting the only favourite leaves no news rows in the list.
		assertEquals(List.of(), newsIds(list));
		// The error view shows once the list is empty.
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.error_view).getVisibility());
	}
}
