/*
 * Checks the rotating banner on the top list and on the article screen, the activity each kind of
 * banner starts, and the in-app browser. shownBanner accepts a banner only when its row is
 * visible, its image is drawn and the view's tag equals that banner's thumbnailUrl. This means a
 * test never reads a banner whose image has not yet replaced the previous one. Rotation is driven
 * by idling the main looper for whole seconds against each banner's duration plus
 * Global.BANNER_DELAY_IN_SECS.
 */
package com.apps.foundry.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.TempoPersistentData;
import com.apps.foundry.tempo.component.TempoPersistentData.PersistentTable;
import com.apps.foundry.tempo.element.BannerView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Banners on the top list and the article screen, what tapping one opens, and the in-app browser.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@BeforeClass
	public static void servers() {
		Stand.startServers();
	}

	private static BannerView bannerView(ListView list) {
		// getChildAt counts from the first row on screen, so the adapter position is shifted by
		// getFirstVisiblePosition. A row that is not laid out gives null.
		View row = list.getChildAt(Global.BANNER_IN_LIST_INDEX - list.getFirstVisiblePosition());
		return row == null ? null : (BannerView) row.findViewById(R.id.banner);
	}

	/**
	 * The banner row's banner once it shows with its image, or null. The list is kept at its top,
	 * where the banner row is: the host's window is not in touch mode, so focus on the load-more
	 * footer can scroll the list down.
	 */
	private static JSONObject shownBanner(ListView list) throws Exception {
		list.setSelection(0);
		BannerView view = bannerView(list);
		// The slot is read only once the list has grown past the banner position.
		if (list.getCount() <= Global.BANNER_IN_LIST_INDEX)
			return null;
		JSONObject slot = (JSONObject) list.getItemAtPosition(Global.BANNER_IN_LIST_INDEX);
		// The tag check ties the drawn image to this slot's banner, so a view still showing the
		// previous banner's image fails it.
		if (view == null || view.getVisibility() != View.VISIBLE || view.getImageView().getDrawable() == null || !slot.has("banner")
				|| !slot.getJSONObject("banner").getString("thumbnailUrl").equals(view.getTag())) {
			return null;
		}
		return slot.getJSONObject("banner");
	}

	private static void idleSecs(int secs) {
		// Moves the main looper's clock forward and runs every posted task that falls due within
		// that span.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs));
	}

	/** Taps the banner row and returns what it started. */
	private static Intent tapBanner(Activity activity, ListView list) {
		// Clicks the banner row the way the list would, with its position and id, so the app's
		// item listener decides what to start.
		list.performItemClick(bannerView(list), Global.BANNER_IN_LIST_INDEX, list.getItemIdAtPosition(Global.BANNER_IN_LIST_INDEX));
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	private static void opensBrowser(Intent started, String url) {
		assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(url, started.getStringExtra("url"));
	}

	/** An ACTION_VIEW intent on the URL that the package manager hands to the player. */
	private static void opensPlayer(Intent started, String url, String type, Class<? extends Activity> player) {
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(url, started.getDataString());
		assertEquals(type, started.getType());
		// Resolves the intent against the app's manifest filters, so the check covers both the
		// intent the app builds and which activity claims that type. The type is used as the
		// failure message.
		ResolveInfo viewer = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(started, 0);
		assertNotNull(type, viewer);
		assertEquals(player.getName(), viewer.activityInfo.name);
	}

	@Test
	public void topListBannersRotateAndOpenTheirTargets() throws Exception {
		TopListActivity top = Robolectric.buildActivity(TopListActivity.class).setup().get();
		ListView list = top.getListView();
		Stand.waitFor(() -> shownBanner(list) != null);
		assertEquals("2", shownBanner(list).getString("detailType"));
		opensBrowser(tapBanner(top, list), "http://localhost:8089/images/photo-orange.png");

		// Shown for its duration (5 s) plus BANNER_DELAY_IN_SECS, then the next one.
		idleSecs(5 + Global.BANNER_DELAY_IN_SECS - 1);
		assertEquals("2", shownBanner(list).getString("detailType"));
		idleSecs(1);
		Stand.waitFor(() -> shownBanner(list) != null);
		assertEquals("5", shownBanner(list).getString("detailType"));
		opensBrowser(tapBanner(top, list), "http://www.tempo.co/");

		// Waits 4 s plus the delay, the time this test allows the type 5 banner before the video
		// banner.
		idleSecs(4 + Global.BANNER_DELAY_IN_SECS);
		Stand.waitFor(() -> shownBanner(list) != null);
		opensPlayer(tapBanner(top, list), "http://www.tempo.co/media/promo.mp4", "video/mp4", MediaActivity.class);

		// Allows 6 s plus the delay for the video banner before the audio banner.
		idleSecs(6 + Global.BANNER_DELAY_IN_SECS);
		Stand.waitFor(() -> shownBanner(list) != null);
		opensPlayer(tapBanner(top, list), "http://www.tempo.co/media/jingle.mp3", "audio/mp3", AudioStreamActivity.class);
	}

	@Test
	public void returningToTheListShowsOnlyBannersInTheirWindowAndRotationGoesOn() throws Exception {
		ActivityController<TopListActivity> controller = Robolectric.buildActivity(TopListActivity.class).setup();
		ListView list = controller.get().getListView();
		Stand.waitFor(() -> shownBanner(list) != null);
		assertEquals("2", shownBanner(list).getString("detailType"));

		// The stored image banner's window has closed when the screen comes back.
		TempoPersistentData.updateData(RuntimeEnvironment.getApplication(), PersistentTable.ADS,
				new JSONObject().put("validTo", "1767139200"), "detailType = '2'");
		// The where clause picks rows by detailType, so every stored type 2 banner gets the new
		// validTo. The pause and resume cycle is what makes that change take effect on screen, and
		// the list then starts at type 5.
		controller.pause().resume();
		Stand.waitFor(() -> shownBanner(list) != null);
		assertEquals("5", shownBanner(list).getString("detailType"));

		idleSecs(4 + Global.BANNER_DELAY_IN_SECS);
		Stand.waitFor(() -> shownBanner(list) != null);
		// Rotation continues from type 5 to type 3 after 4 s plus the delay, and type 2 stays left
		// out.
		assertEquals("3", shownBanner(list).getString("detailType"));
	}

	@Test
	public void articleShowsItsOwnBannerAndOpensIt() throws Exception {
		// The news extra is the article as a JSON string in which every field, newsId and created
		// included, is a string.
		Activity detail = Robolectric.buildActivity(NewsDetailActivity.class, new Intent().putExtra("referer", "top_news")
				.putExtra("news", "{\"newsId\":\"1001\",\"categoryId\":\"1\",\"title\":\"Judul\",\"shortContent\":\"Isi\",\"created\":\"1796000000\","
						+ "\"thumbnailUrl\":\"\",\"isRead\":\"1\",\"channel\":\"1\",\"channelName\":\"Terkini\"}")).setup().get();
		View strip = detail.findViewById(R.id.layoutBanner);
		ImageView banner = (ImageView) detail.findViewById(R.id.imgBanner);
		Stand.waitFor(() -> strip.getVisibility() == View.VISIBLE && banner.getDrawable() != null);
		banner.performClick();
		opensBrowser(Shadows.shadowOf(detail).getNextStartedActivity(), "http://www.tempo.co/iklan");
	}

	@Test
	public void browserLoadsTheUrlUnderTheAdvertisementTitleWithProgressUntilFinished() {
		String url = "http://localhost:8089/images/photo-orange.png";
		Activity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("url", url)).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.webkit);
		View progress = browser.findViewById(R.id.title_view).findViewById(R.id.loading_progress);
		assertEquals(browser.getString(R.string.advertisement), Stand.text(browser.findViewById(R.id.title_view), R.id.title));
		assertEquals(url, Shadows.shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, progress.getVisibility());

		WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
		// Robolectric's WebView loads no pages, so the test calls the app's client callbacks
		// itself. onPageFinished must hide the progress.
		client.onPageFinished(web, url);
		assertEquals(View.GONE, progress.getVisibility());

		// A link followed on the page loads in the same view, with the progress shown again.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.tempo.co/"));
		// The true asserted just above means the app takes the link over itself and loads it in
		// this WebView instead of leaving it to the system.
		assertEquals("http://www.tempo.co/", Shadows.shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, progress.getVisibility());
	}

	@Test
	public void articleRotationMovesPastABannerWhoseImageCannotBeHad() throws Exception {
		// The time is in seconds, like the validFrom and validTo values the ads carry.
		long now = System.currentTimeMillis() / 1000;
		// Each ad is valid from an hour before now to an hour after, and lasts 1 s. The two %s
		// fill in the image name and the detail path.
		String ad = "{\"thumbnailUrl\":\"http://localhost:8089/images/%s.png\",\"duration\":1,\"validFrom\":" + (now - 3600) + ",\"validTo\":" + (now + 3600)
				+ ",\"detailType\":\"2\",\"detailUrl\":\"http://www.tempo.co/%s\"}";
		// Three ads in order: yellow with /a, then one whose image is named missing with /b, then
		// navy with /c.
		StandInServer.answer("/ads/", "{\"code\":200,\"total\":3,\"results\":[" + String.format(ad, "banner-yellow", "a") + ","
				+ String.format(ad, "missing", "b") + "," + String.format(ad, "banner-navy", "c") + "]}");
		try {
			NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, new Intent().putExtra("referer", "top_news")
					.putExtra("news", "{\"newsId\":\"1001\",\"categoryId\":\"2\",\"title\":\"Judul\",\"shortContent\":\"Isi\",\"created\":\"1796000000\","
							+ "\"thumbnailUrl\":\"\",\"isRead\":\"1\",\"channel\":\"1\",\"channelName\":\"Terkini\"}")).setup().get();
			ImageView banner = (ImageView) detail.findViewById(R.id.imgBanner);
			// yellow for a second, the missing one for a second, then navy
			Stand.waitFor(() -> banner.getDrawable() != null && "http://www.tempo.co/c".equals(detail.jsonCurrentAds.optString("detailUrl")));
			// The wait before this tap required jsonCurrentAds, read straight from the activity,
			// to reach the /c ad with its image drawn. Reaching it shows that rotation did not
			// stall at the ad whose image fails.
			banner.performClick();
			opensBrowser(Shadows.shadowOf(detail).getNextStartedActivity(), "http://www.tempo.co/c");
		} finally {
			// The /ads/ override is reset in finally, so it cannot reach other tests.
			StandInServer.answer("/ads/", null);
		}
	}
}
