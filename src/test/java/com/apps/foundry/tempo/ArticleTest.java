package com.apps.foundry.tempo;

import static com.apps.foundry.tempo.Stand.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * An article opened from the top news list shows the service's detail and related news, and a
 * related item opens its own article.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	@BeforeClass
	public static void servers() {
		Stand.startServers();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void tappedRowOpensArticleWithRelatedNews() throws Exception {
		TopListActivity top = Robolectric.buildActivity(TopListActivity.class, new Intent()).setup().get();
		Stand.waitFor(() -> top.getListAdapter().getCount() == 11);
		ListView topList = top.getListView();
		topList.performItemClick(row(topList, 0), 0, 0);
		Intent opened = Shadows.shadowOf(top).getNextStartedActivity();
		assertEquals("top_news", opened.getStringExtra("referer"));
		assertEquals("1001", new JSONObject(opened.getStringExtra("news")).getString("newsId"));

		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, opened).setup().get();
		ListView list = detail.getListView();
		// detail, related header, the two related items of 1001, comment button
		Stand.waitFor(() -> list.getAdapter().getCount() == 5);
		View article = row(list, 0);
		assertEquals("Gubernur: \"Tanggul Pantai Utara Harus Selesai Tahun Ini\"", text(article, R.id.title));
		assertEquals(new SimpleDateFormat(detail.getString(R.string.title_date_format)).format(1797399940000L), text(article, R.id.txtDate));
		assertEquals("Pemerintah provinsi menargetkan tanggul laut sepanjang 12 kilometer rampung sebelum musim hujan berikutnya. "
				+ "Pembangunan tanggul dikebut siang dan malam. Warga di Muara Baru berharap rob tidak lagi masuk ke rumah mereka.", text(article, R.id.txtContent));
		assertEquals("Ilustrasi: Banjir Jakarta.", text(article, R.id.textCaption));
		assertEquals(detail.getString(R.string.lbl_related_news_header), text(row(list, 1), R.id.title));

		list.performItemClick(row(list, 3), 3, 3);
		Intent related = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), related.getComponent().getClassName());
		assertEquals("2002", new JSONObject(related.getStringExtra("news")).getString("newsId"));
		NewsDetailActivity second = Robolectric.buildActivity(NewsDetailActivity.class, related).setup().get();
		ListView secondList = second.getListView();
		Stand.waitFor(() -> secondList.getAdapter().getCount() == 5);
		assertEquals(new SimpleDateFormat(second.getString(R.string.title_date_format)).format(1797338680000L), text(row(secondList, 0), R.id.txtDate));
	}
}
