/*
 * Checks the article screen under Robolectric once Stand.startServers has run for the class. A tap
 * in the top-news list starts NewsDetailActivity with the item's JSON in "news" and a "referer".
 * The test then builds that activity from the captured Intent and waits with Stand.waitFor for its
 * asynchronous loads before asserting. Tests that make StandInServer answer a path with a fixed
 * reply reset it to null in a finally block, so later tests get the normal replies again. The last
 * test drives NewsDetailAdapter directly to see what a recycled row does with its image.
 */
package com.apps.foundry.tempo;

import static com.apps.foundry.tempo.Stand.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.apps.foundry.tempo.adapter.NewsDetailAdapter;
import com.apps.foundry.tempo.component.TempoPersistentData;
import com.apps.foundry.tempo.component.TempoPersistentData.PersistentTable;

import java.text.SimpleDateFormat;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * An article opened from the top news list shows the service's detail and related news, and a
 * related item opens its own article.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	/**
	 * Runs once before any test in the class, so every test can reach the service paths the
	 * activities request.
	 */
	@BeforeClass
	public static void servers() {
		Stand.startServers();
	}

	/**
	 * Builds a fresh view for the row, passing a null convertView so no earlier row's state is
	 * reused; the list itself is the parent.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void tappedRowOpensArticleWithRelatedNews() throws Exception {
		TopListActivity top = Robolectric.buildActivity(TopListActivity.class, new Intent()).setup().get();
		// Eleven adapter rows: the test waits for this count before tapping, so the tap lands on a
		// filled list.
		Stand.waitFor(() -> top.getListAdapter().getCount() == 11);
		ListView topList = top.getListView();
		topList.performItemClick(row(topList, 0), 0, 0);
		// The click does not open the activity itself; the started Intent is recorded, and the
		// test builds the next screen from it by hand.
		Intent opened = Shadows.shadowOf(top).getNextStartedActivity();
		assertEquals("top_news", opened.getStringExtra("referer"));
		assertEquals("1001", new JSONObject(opened.getStringExtra("news")).getString("newsId"));

		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, opened).setup().get();
		ListView list = detail.getListView();
		// detail, related header, the two related items of 1001, comment button
		Stand.waitFor(() -> list.getAdapter().getCount() == 5);
		View article = row(list, 0);
		assertEquals("Gubernur: \"Tanggul Pantai Utara Harus Selesai Tahun Ini\"", text(article, R.id.title));
		// The item's "created" field is in seconds, 1797399940; times 1000 gives the 1797399940000
		// ms formatted here with the app's own title_date_format, so the check holds in any
		// locale.
		assertEquals(new SimpleDateFormat(detail.getString(R.string.title_date_format)).format(1797399940000L), text(article, R.id.txtDate));
		assertEquals("Pemerintah provinsi menargetkan tanggul laut sepanjang 12 kilometer rampung sebelum musim hujan berikutnya. "
				+ "Pembangunan tanggul dikebut siang dan malam. Warga di Muara Baru berharap rob tidak lagi masuk ke rumah mereka.", text(article, R.id.txtContent));
		assertEquals("Ilustrasi: Banjir Jakarta.", text(article, R.id.textCaption));
		assertEquals(detail.getString(R.string.lbl_related_news_header), text(row(list, 1), R.id.title));

		// Position 3 is the second related item, after the detail row and the related header.
		list.performItemClick(row(list, 3), 3, 3);
		Intent related = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), related.getComponent().getClassName());
		assertEquals("2002", new JSONObject(related.getStringExtra("news")).getString("newsId"));
		NewsDetailActivity second = Robolectric.buildActivity(NewsDetailActivity.class, related).setup().get();
		ListView secondList = second.getListView();
		// The related article 2002 gets the same five-row layout, and its date comes from its own
		// record, not from the first article.
		Stand.waitFor(() -> secondList.getAdapter().getCount() == 5);
		assertEquals(new SimpleDateFormat(second.getString(R.string.title_date_format)).format(1797338680000L), text(row(secondList, 0), R.id.txtDate));
	}

	/** The list item 1001 as the top-news list hands it to the article. */
	private static final String ITEM = "{\"newsId\":\"1001\",\"categoryId\":\"2\",\"title\":\"Judul Daftar\",\"shortContent\":\"Isi\",\"created\":\"1797399940\","
			+ "\"thumbnailUrl\":\"\",\"isRead\":\"1\",\"channel\":\"1\",\"channelName\":\"Terkini\",\"topicId\":\"101\",\"topicTitle\":\"Banjir Jakarta\"}";

	/**
	 * Opens the article directly with a list item as "news" and "top_news" as referer, without
	 * going through the top-news list.
	 */
	private static NewsDetailActivity open(String news) {
		return Robolectric.buildActivity(NewsDetailActivity.class, new Intent().putExtra("news", news).putExtra("referer", "top_news")).setup().get();
	}

	@Test
	public void failedDetailRequestKeepsThePassedInArticle() throws Exception {
		// Two failure kinds: a body that is not JSON at all, and well-formed JSON whose code is
		// 300.
		for (String reply : new String[] {"not json", "{\"code\":300}"}) {
			StandInServer.answer("/newsDetail/", reply);
			try {
				NewsDetailActivity detail = open(ITEM);
				View loading = detail.findViewById(R.id.loading_dialog);
				// Waits for the loading view to stop being visible, which marks the end of the
				// failed request.
				Stand.waitFor(() -> loading.getVisibility() != View.VISIBLE);
				ListView list = detail.getListView();
				// The reply is the assertion message, so a failure names which bad reply broke it;
				// row 0 must still show the list item's own title "Judul Daftar".
				assertEquals(reply, "Judul Daftar", text(row(list, 0), R.id.title));
			} finally {
				StandInServer.answer("/newsDetail/", null);
			}
		}
	}

	@Test
	public void followLimitAsksWithTopicTitlesHoldingDollarSigns() throws Exception {
		JSONArray topics = new JSONArray();
		for (int i = 0; i < 5; i++)
			topics.put(new JSONObject().put("channel", "1").put("channelName", "Terkini").put("topicId", "90" + i).put("topicTitle", "Kurs US$" + (i + 1)));
		// Written straight into FOLLOWED_TOPICS, so the article sees five followed topics without
		// any follow request.
		TempoPersistentData.insertData(RuntimeEnvironment.getApplication(), PersistentTable.FOLLOWED_TOPICS, topics, null);
		NewsDetailActivity detail = open(ITEM);
		// The follow button is only tapped once the service's detail, with its "content", has
		// reached jsonResult.
		Stand.waitFor(() -> detail.jsonResult.has("content"));
		detail.findViewById(R.id.btnFollowed).performClick();
		// The "$" must come through as typed, and the topic to drop is "Kurs US$1", the first of
		// the five inserted.
		assertEquals("Anda hanya dapat mengikuti 5 topik. Ikuti Banjir Jakarta dan berhenti mengikuti Kurs US$1?",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void failedFollowRequestClosesTheDialogWithTheErrorToast() throws Exception {
		NewsDetailActivity detail = open(ITEM);
		Stand.waitFor(() -> detail.jsonResult.has("content"));
		for (String reply : new String[] {"not json", "{\"code\":300}"}) {
			StandInServer.answer("/followedNews/", reply);
			try {
				// Cleared on every pass, so the second reply's toast cannot be confused with the
				// first one's.
				ShadowToast.reset();
				detail.findViewById(R.id.btnFollowed).performClick();
				// The latest dialog right after the tap is the progress dialog of the follow
				// request; its closing marks the request's end.
				Dialog progress = ShadowDialog.getLatestDialog();
				Stand.waitFor(() -> !progress.isShowing());
				assertEquals(reply, "Gagal mengikuti topik Banjir Jakarta.", ShadowToast.getTextOfLatestToast());
			} finally {
				StandInServer.answer("/followedNews/", null);
			}
		}
		// Neither failed reply may leave a followed topic stored.
		assertEquals(0, TempoPersistentData.loadData(detail, PersistentTable.FOLLOWED_TOPICS, null, null).getJSONArray("results").length());
	}

	@Test
	public void recycledArticleRowShowsOnlyItsOwnImage() throws Exception {
		// No Intent extras: the activity only serves as context and parent list for the adapter
		// built below.
		NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class).setup().get();
		String red = "http://localhost:8089/images/photo-red.png";
		List<JSONObject> items = new ArrayList<>();
		items.add(new JSONObject().put("title", "Satu").put("imageUrl", red));
		items.add(new JSONObject().put("title", "Dua").put("thumbnailUrl", "http://localhost:8089/images/missing.png"));
		// The second item has only a thumbnailUrl, while the first has only an imageUrl.
		NewsDetailAdapter adapter = new NewsDetailAdapter(activity, items, activity.getListView());
		View first = adapter.getView(0, null, activity.getListView());
		ImageView image = (ImageView) first.findViewById(R.id.image);
		// an item with a large image and no thumbnail shows the large one
		assertEquals(red, image.getTag());
		// Passing the row back as convertView must return the same view; the wait ends once the
		// image for "Satu" has been loaded into it.
		Stand.waitFor(() -> adapter.getView(0, first, activity.getListView()) == first && image.getDrawable() != null);
		// the row recycled for an item whose image is not (yet) there drops the earlier picture
		adapter.getView(1, first, activity.getListView());
		// The recycled ImageView must lose the picture of "Satu" rather than keep it while the
		// other image is missing.
		assertNull(image.getDrawable());
	}
}
