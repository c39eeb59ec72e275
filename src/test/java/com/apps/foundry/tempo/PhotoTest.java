/*
 * Drives the photo gallery screens under Robolectric against servers that Stand.startServers
 * brings up once for the class. NewsPhotoActivity lists galleries two to a row with a load-more
 * footer, and PhotoDetailActivity shows one gallery as four rows. Loading is asynchronous, so
 * every check first waits with Stand.waitFor or Stand.settle. The failure test swaps the gallery
 * path's replies through StandInServer.answer and restores them in a finally block. The offline
 * tests clear the active network, so the screens fall back to what TempoPersistentData stored on
 * an earlier load in the same test.
 */
package com.apps.foundry.tempo;

import static com.apps.foundry.tempo.Stand.rows;
import static com.apps.foundry.tempo.Stand.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.apps.foundry.tempo.adapter.NewsPhotoAdapter;
import com.apps.foundry.tempo.adapter.NewsPhotoDetailScrollViewAdapter;
import com.apps.foundry.tempo.component.TempoPersistentData;
import com.apps.foundry.tempo.component.TempoPersistentData.PersistentTable;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Photo galleries: the list two a row with its next page, and one gallery with its photo strip.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
	/** The gallery as the list hands it on (categoryId "0", as the list request tags it). */
	private static final String GALLERY = "{\"newsId\":\"5014\",\"categoryId\":\"0\",\"title\":\"Festival Layang-Layang Pangandaran\",\"created\":\"1797328000\","
			+ "\"photoTotal\":\"13\",\"isRead\":\"1\",\"channel\":\"0\",\"channelName\":\"\"}";
	/**
	 * Prefix of the photo URLs the served galleries carry; image tags and strip entries are
	 * compared against it, with " main" appended for the main photo.
	 */
	private static final String IMAGES = "http://localhost:8089/images/";

	@BeforeClass
	public static void servers() {
		Stand.startServers();
	}

	@Test
	public void galleriesTwoARowWithNextPageAndOpenOnTap() throws Exception {
		// setup() runs the lifecycle through resume, which starts the first page request that the
		// wait below watches.
		NewsPhotoActivity activity = Robolectric.buildActivity(NewsPhotoActivity.class, new Intent().putExtra("referer", "top_news")).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// Five rows means ten galleries at two per row, the same ten the failure test finds
		// stored; the footer follows them at position 5.
		Stand.waitFor(() -> rows(list) == 5);
		// A null convertView makes the adapter inflate a fresh row, so the checks do not depend on
		// views the list recycled.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Banjir Rob di Pesisir Utara", text(first, R.id.title1));
		assertEquals("(5 photos)", text(first, R.id.total1));
		assertEquals("Parade Budaya Nusantara", text(first, R.id.title2));
		assertEquals("(4 photos)", text(first, R.id.total2));
		// Position 5 is one past the last gallery row, so this is the load-more footer, visible
		// while another page can be fetched.
		View loadMore = list.getAdapter().getView(5, null, list);
		assertEquals(View.VISIBLE, loadMore.getVisibility());

		// Tapping the footer fetches the next page, which adds two rows: 5 becomes 7, and the
		// footer moves to position 7.
		list.performItemClick(loadMore, 5, list.getAdapter().getItemId(5));
		Stand.waitFor(() -> rows(list) == 7);
		View last = list.getAdapter().getView(6, null, list);
		assertEquals("Panen Raya di Karawang", text(last, R.id.title1));
		assertEquals("(2 photos)", text(last, R.id.total1));
		assertEquals("(13 photos)", text(last, R.id.total2));
		// With the second page in, the footer at position 7 is GONE, so no further page is
		// offered.
		assertEquals(View.GONE, list.getAdapter().getView(7, null, list).getVisibility());

		// The left cell of the first row starts PhotoDetailActivity with that gallery's JSON in
		// the "newsPhoto" extra, the same extra openGallery fills.
		first.findViewById(R.id.photoLayout1).performClick();
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("5001", new JSONObject(started.getStringExtra("newsPhoto")).getString("newsId"));

		// A row of one gallery hides the right cell that a recycled row of two brings.
		NewsPhotoAdapter single = new NewsPhotoAdapter(activity, new JSONArray("[[" + GALLERY + "]]"), list);
		assertEquals(View.INVISIBLE, single.getView(0, first, list).findViewById(R.id.photoLayout2).getVisibility());
	}

	private static PhotoDetailActivity openGallery() {
		// The offline test calls this twice, so the second screen can find what the first one
		// stored.
		return Robolectric.buildActivity(PhotoDetailActivity.class, new Intent().putExtra("newsPhoto", GALLERY)).setup().get();
	}

	/** Rows: title, main photo, caption, photo strip. */
	private static View row(PhotoDetailActivity activity, int position) {
		ListView list = activity.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void galleryShowsMainPhotoCaptionAndStripWhoseTapSelects() throws Exception {
		PhotoDetailActivity activity = openGallery();
		ListView list = activity.getListView();
		// Four rows once the gallery has loaded, in the order the row helper's comment gives.
		Stand.waitFor(() -> list.getAdapter().getCount() == 4);
		View title = row(activity, 0);
		assertEquals("Festival Layang-Layang Pangandaran", text(title, R.id.txtTitle));
		// created is in seconds, so "1797328000" becomes 1797328000000 ms; formatting it with the
		// app's own pattern and the default locale and time zone keeps the expected text in step
		// with the screen.
		assertEquals(new SimpleDateFormat(activity.getString(R.string.title_date_format)).format(1797328000000L), text(title, R.id.txtDate));
		// The tag is the photo URL plus " main", which the wait below uses to find the image in
		// the live list.
		assertEquals(IMAGES + "photo-red.png main", row(activity, 1).findViewById(R.id.image).getTag());
		assertEquals("Suasana pagi hari di lokasi. (Festival Layang-Layang Pangandaran, foto 1)", text(row(activity, 2), R.id.txtContent));
		// Thirteen photos fill the strip's ten slots.
		View strip = row(activity, 3);
		assertEquals(View.VISIBLE, strip.findViewById(R.id.photo_button_10).getVisibility());
		// Waits until the download has set a drawable on the live main image, so the tap below
		// does not race the first load.
		Stand.waitFor(() -> {
			View main = list.findViewWithTag(IMAGES + "photo-red.png main");
			return main != null && ((ImageView) main).getDrawable() != null;
		});

		// The third strip button selects the third photo: the main tag switches to photo-green and
		// the caption ends in "foto 3".
		strip.findViewById(R.id.photo_button_3).performClick();
		Stand.settle();
		assertEquals(IMAGES + "photo-green.png main", row(activity, 1).findViewById(R.id.image).getTag());
		assertEquals("Petugas memeriksa keadaan. (Festival Layang-Layang Pangandaran, foto 3)", text(row(activity, 2), R.id.txtContent));

		// A recycled strip shows only the photos of the gallery bound to it, and they take taps.
		NewsPhotoDetailScrollViewAdapter strips = new NewsPhotoDetailScrollViewAdapter(activity, null, list);
		// The first gallery has an empty URL in slot 1 and a photo in slot 2; the second gallery
		// has one photo.
		strips.add(new JSONArray("[{\"imageUrl\":\"\"},{\"imageUrl\":\"" + IMAGES + "photo-blue.png\"}]"));
		strips.add(new JSONArray("[{\"imageUrl\":\"" + IMAGES + "photo-red.png\"}]"));
		// The live strip comes in with all ten buttons visible from the 13-photo gallery; binding
		// the two-entry gallery must hide slot 1, whose URL is empty, and every slot past the
		// entries, such as 3.
		View recycled = strips.getView(0, strip, list);
		assertEquals(View.GONE, recycled.findViewById(R.id.photo_button_1).getVisibility());
		assertEquals(View.GONE, recycled.findViewById(R.id.photo_button_3).getVisibility());
		// Slot 1 of the one-photo gallery is enabled even in a view that had it hidden.
		assertTrue(strips.getView(1, recycled, list).findViewById(R.id.photo_button_1).isEnabled());
	}

	@Test
	public void failedOrOfflinePagesAddNoRowsAndRefreshShowsFirstPage() throws Exception {
		NewsPhotoActivity activity = Robolectric.buildActivity(NewsPhotoActivity.class, new Intent().putExtra("referer", "top_news")).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		Stand.waitFor(() -> rows(list) == 5);
		View loadMore = list.getAdapter().getView(5, null, list);
		// The footer's spinner shows while a page request is in flight; the waits below use it to
		// tell when a request has ended.
		View progress = loadMore.findViewById(R.id.load_more_progress);
		View error = activity.findViewById(R.id.error_view);
		try {
			// A request that gets no reply leaves the stored rows stored, and a page that gets none
			// adds no row and hands the footer back.
			StandInServer.answer("/newsPhotos/", "not json");
			// A second list screen makes its own first-page request, which gets the unparsable
			// reply; the last-update spinner going away marks its end.
			NewsPhotoActivity again = Robolectric.buildActivity(NewsPhotoActivity.class, new Intent()).setup().get();
			Stand.waitFor(() -> again.findViewById(R.id.last_update_progress).getVisibility() == View.GONE);
			// The stored first page still reports its ten galleries for channel '0', so a failed
			// fetch leaves it in place.
			assertEquals(10, TempoPersistentData.loadData(again, PersistentTable.NEWS_PHOTO, "channel = '0'", null).getInt("total"));
			list.performItemClick(loadMore, 5, list.getAdapter().getItemId(5));
			// The wait also ends on a row change, so a wrong row count reaches the assertion
			// instead of a timeout.
			Stand.waitFor(() -> rows(list) != 5 || progress.getVisibility() == View.GONE);
			assertEquals(5, rows(list));

			// A malformed reply shows the error, and a refresh loads again.
			StandInServer.answer("/newsPhotos/", "{}");
			list.performItemClick(loadMore, 5, list.getAdapter().getItemId(5));
			Stand.waitFor(() -> error.getVisibility() == View.VISIBLE);
			// null restores the normal reply before the refresh, which must then show the first
			// page again.
			StandInServer.answer("/newsPhotos/", null);
			Shadows.shadowOf(activity).clickMenuItem(R.id.menu_refresh);
			Stand.waitFor(() -> rows(list) == 5 && error.getVisibility() == View.GONE && loadMore.getVisibility() == View.VISIBLE);
		} finally {
			StandInServer.answer("/newsPhotos/", null);
		}
		list.performItemClick(loadMore, 5, list.getAdapter().getItemId(5));
		Stand.waitFor(() -> rows(list) == 7);

		// Offline, a tap on the footer hands it back, and a refresh shows the stored first page once.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		// The footer is now at position 7; offline, its spinner is already hidden right after the
		// tap, with no wait.
		list.performItemClick(loadMore, 7, list.getAdapter().getItemId(7));
		assertEquals(View.GONE, progress.getVisibility());
		Shadows.shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// The stored ten galleries at two per row give 5 rows: not the 7 shown before, and not 10
		// from adding the page twice.
		assertEquals(5, rows(list));
	}

	@Test
	public void galleryOfferedOfflineFromEarlierVisit() throws Exception {
		ListView online = openGallery().getListView();
		Stand.waitFor(() -> online.getAdapter().getCount() == 4);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);

		PhotoDetailActivity activity = openGallery();
		// Offline, the screen shows the no-internet toast and still fills its four rows from the
		// gallery stored by the online open.
		assertEquals(activity.getString(R.string.error_no_internet_1), ShadowToast.getTextOfLatestToast());
		assertEquals(4, activity.getListView().getAdapter().getCount());
		assertEquals("Festival Layang-Layang Pangandaran", text(row(activity, 0), R.id.txtTitle));
		assertEquals(View.VISIBLE, row(activity, 3).findViewById(R.id.photo_button_10).getVisibility());
	}
}
