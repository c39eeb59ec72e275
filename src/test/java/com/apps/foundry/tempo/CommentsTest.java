/*
 * Checks the comment list of an article: the first page of ten, older comments added by the
 * load-more row, and the no-comment line for an article that has none. The first test reaches
 * Comment from an article's comment button and builds it from the captured Intent. The second
 * opens Comment directly with article 4002. Both wait for the screen's asynchronous load before
 * asserting on rows drawn by the adapter.
 */
package com.apps.foundry.tempo;

import static com.apps.foundry.tempo.Stand.rows;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.apps.foundry.tempo.element.ErrorCommentView;

import java.text.SimpleDateFormat;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The comment list of an article: newest first, older pages by the load-more row, and the
 * no-comment line for an article without comments (4002, which no other test posts to).
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
	/**
	 * Runs once before the tests, so both the article and the comment paths can be loaded.
	 */
	@BeforeClass
	public static void servers() {
		Stand.startServers();
	}

	/**
	 * Builds the "news" extra for a list item; only the id and category change, and every other
	 * field is fixed.
	 */
	private static String news(String id, String category) {
		return "{\"newsId\":\"" + id + "\",\"categoryId\":\"" + category + "\",\"title\":\"Judul\",\"shortContent\":\"Isi\",\"created\":\"1797399940\","
				+ "\"thumbnailUrl\":\"\",\"isRead\":\"1\",\"channel\":\"1\",\"channelName\":\"Terkini\",\"topicId\":\"101\",\"topicTitle\":\"Banjir Jakarta\"}";
	}

	/** Text of a row's view, drawn by the list's adapter. */
	private static String text(ListView list, int position, int id) {
		// Passes a null convertView so each row is drawn fresh and shows only its own data.
		return Stand.text(list.getAdapter().getView(position, null, list), id);
	}

	@Test
	public void articleCommentsNewestFirstWithOlderPageOnLoadMore() throws Exception {
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent().putExtra("news", news("1001", "2")).putExtra("referer", "top_news")).setup().get();
		ListView detailList = detail.getListView();
		// The comment button is inside one of the article's rows, so the test waits until some row
		// holds it.
		Stand.waitFor(() -> findComment(detailList) != null);
		findComment(detailList).performClick();
		Intent started = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(Comment.class.getName(), started.getComponent().getClassName());

		Comment comment = Robolectric.buildActivity(Comment.class, started).setup().get();
		ListView list = (ListView) comment.findViewById(R.id.listComment);
		// Waits until the list is visible and ten comment rows are counted.
		Stand.waitFor(() -> list.getVisibility() == View.VISIBLE && rows(list) == 10);
		assertEquals("Budi", text(list, 0, R.id.txtUserName));
		// 1797399800000 ms is the comment's time, formatted with the app's comment_date_format
		// pattern so the check does not depend on the locale.
		assertEquals(new SimpleDateFormat(comment.getString(R.string.comment_date_format)).format(1797399800000L), text(list, 0, R.id.txtDate));
		assertEquals("Dewi & Rizal", text(list, 3, R.id.txtUserName));
		assertEquals("Rumah saya di Penjaringan masih tergenang \"semata kaki\".", text(list, 3, R.id.txtContent));
		assertEquals("Wati", text(list, 9, R.id.txtUserName));
		// Position 10 follows the ten comments and is the load-more row.
		View loadMore = list.getAdapter().getView(10, null, list);
		assertEquals(View.VISIBLE, loadMore.getVisibility());

		list.performItemClick(loadMore, 10, list.getAdapter().getItemId(10));
		// Fourteen rows: the older page adds four comments after the first ten.
		Stand.waitFor(() -> rows(list) == 14);
		assertEquals("Yusuf", text(list, 10, R.id.txtUserName));
		assertEquals("Ratna", text(list, 13, R.id.txtUserName));
		// The load-more row at 14 is hidden once no older comments are left.
		assertEquals(View.GONE, list.getAdapter().getView(14, null, list).getVisibility());
	}

	/**
	 * Scans the rows in order and returns the first one holding a Button with the btnComment id; a
	 * null row is skipped, and null is returned when none has one.
	 */
	private static Button findComment(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			View button = row == null ? null : row.findViewById(R.id.btnComment);
			if (button instanceof Button)
				return (Button) button;
		}
		return null;
	}

	@Test
	public void articleWithoutCommentsShowsNoCommentLine() throws Exception {
		// Opened directly with item 4002 in "news", without going through an article.
		Comment comment = Robolectric.buildActivity(Comment.class, new Intent().putExtra("news", news("4002", "4"))).setup().get();
		ErrorCommentView error = (ErrorCommentView) comment.findViewById(R.id.error_view);
		Stand.waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(comment.getString(R.string.lbl_no_comment), Stand.text(error, R.id.error_text));
		// Only the no-comment line shows, and the list stays hidden.
		assertEquals(View.GONE, comment.findViewById(R.id.listComment).getVisibility());
	}
}
