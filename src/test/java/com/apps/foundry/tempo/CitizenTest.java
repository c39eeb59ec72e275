/*
 * Checks the citizen-news screen: the recent list with paging, the nearby list sorted by distance
 * from a location fix, the map panel with its pins and balloons, and how failed or late replies
 * are handled. Each test opens CitizenActivity the way the app does, through the citizen button on
 * TopListActivity, and waits until the list has more than one row. Location comes from
 * Robolectric's shadow LocationManager, either as a last known fix set before the screen opens or
 * as a simulated fix while it runs. Paths answered with fixed replies or held by StandInServer are
 * reset in finally blocks, so later tests see normal replies.
 */
package com.apps.foundry.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.foundry.tempo.component.TempoPersistentData;
import com.apps.foundry.tempo.component.TempoPersistentData.PersistentTable;
import com.apps.foundry.tempo.element.TempoMapView;
import com.apps.foundry.tempo.readystatesoftware.mapviewballoons.BalloonOverlayView;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.StandInServer;

/**
 * Citizen news: the recent and nearby lists, paging, the article and the map.
 */
@RunWith(RobolectricTestRunner.class)
public class CitizenTest {
	/** Near Grogol, where report 8009 was made. */
	private static final double LAT = -6.168, LNG = 106.791;

	/**
	 * Runs once per class before any test, so the lists and the map have something to load.
	 */
	@BeforeClass
	public static void servers() {
		Stand.startServers();
	}

	/**
	 * Grants both fine and coarse location before returning the LocationManager, so the screen can
	 * register for and read locations.
	 */
	private static LocationManager locations() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * A GPS fix at LAT and LNG, stamped with the current time so it counts as recent.
	 */
	private static Location fix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** Opens the citizen screen from the category overlay's citizen button, as the app does. */
	private static CitizenActivity open() throws Exception {
		TopListActivity top = Robolectric.buildActivity(TopListActivity.class, new Intent()).setup().get();
		// Goes through the category citizen button and checks which activity it starts, rather
		// than building CitizenActivity straight away.
		top.findViewById(R.id.category_citizen).performClick();
		Intent next = Shadows.shadowOf(top).getNextStartedActivity();
		assertEquals(CitizenActivity.class.getName(), next.getComponent().getClassName());
		CitizenActivity citizen = Robolectric.buildActivity(CitizenActivity.class, next).setup().get();
		// More than one row means at least one report has loaded beside the footer row.
		Stand.waitFor(() -> list(citizen).getAdapter().getCount() > 1);
		return citizen;
	}

	private static ListView list(CitizenActivity citizen) {
		return (ListView) citizen.findViewById(R.id.list);
	}

	/**
	 * Rows of these lists are JSONObjects; a missing newsId makes getString throw and fails the
	 * test.
	 */
	private static String newsId(Adapter adapter, int position) throws Exception {
		return ((JSONObject) adapter.getItem(position)).getString("newsId");
	}

	@Test
	public void recentListPagesAndOpensArticle() throws Exception {
		CitizenActivity citizen = open();
		ListView list = list(citizen);
		Adapter rows = list.getAdapter();
		// The first page: ten reports, newest first, then the "load more" footer.
		assertEquals(11, rows.getCount());
		// Compares each neighbouring pair, so the first ten "created" values never increase down
		// the list.
		for (int i = 1; i < 10; i++)
			assertTrue(((JSONObject) rows.getItem(i - 1)).getLong("created") >= ((JSONObject) rows.getItem(i)).getLong("created"));
		// Position 10 follows the ten reports and is the load-more footer.
		View footer = rows.getView(10, null, list);
		assertEquals(View.VISIBLE, footer.getVisibility());

		// The next page (offset 10) brings the rest; with all loaded, the footer hides.
		list.performItemClick(footer, 10, rows.getItemId(10));
		// The footer row hides once the second page has brought the rest of the reports.
		Stand.waitFor(() -> footer.getVisibility() == View.GONE);
		// Read again after the load, in case the list now holds a different adapter.
		rows = list.getAdapter();
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < rows.getCount() - 1; i++)
			ids.add(newsId(rows, i));
		// A set as large as the rows before the footer means no report shows twice across the two
		// pages.
		assertEquals(rows.getCount() - 1, ids.size());
		// Every id from 8001 to 8012 must be present, so all twelve reports are shown after the
		// two pages.
		for (int id = 8001; id <= 8012; id++)
			assertTrue(ids.contains(String.valueOf(id)));
		assertEquals("8012", newsId(rows, rows.getCount() - 2));
		// Joining the pages keeps the brackets in the items' text.
		assertEquals("Laporan warga: kerja bakti di tebet [RT 05].", ((JSONObject) rows.getItem(rows.getCount() - 3)).getString("shortContent"));

		int at = 0;
		// Searches by id because the position of 8007 depends on the order; without it the search
		// runs past the end and getItem fails.
		while (!"8007".equals(newsId(rows, at)))
			at++;
		list.performItemClick(rows.getView(at, null, list), at, rows.getItemId(at));
		Intent started = Shadows.shadowOf(citizen).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), started.getComponent().getClassName());
		// The citizen list sends "citizen_news" as referer, which the article uses to pick its
		// source.
		assertEquals("citizen_news", started.getStringExtra("referer"));
		assertEquals("8007", new JSONObject(started.getStringExtra("news")).getString("newsId"));

		// The article comes from /citizenNewsDetail/ with its whole text, and has no comment button.
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, started).setup().get();
		Adapter sections = detail.getListView().getAdapter();
		// Waits until section 0 holds "content", meaning the full article has replaced the list
		// item.
		Stand.waitFor(() -> ((JSONObject) sections.getItem(0)).has("content"));
		assertTrue(((JSONObject) sections.getItem(0)).getString("content").endsWith("sudah berlangsung beberapa hari."));
		// No section may be the lbl_comments string, since citizen articles offer no comment
		// button.
		for (int i = 0; i < sections.getCount(); i++)
			assertFalse(detail.getString(R.string.lbl_comments).equals(sections.getItem(i)));
	}

	@Test
	public void nearbyListsNearestFirstWithDistance() throws Exception {
		CitizenActivity citizen = open();
		ListView list = list(citizen);
		citizen.findViewById(R.id.nearby_button).performClick();
		// Channel "2" on the first row shows the nearby list has loaded, as recent rows carry
		// channel "1".
		Stand.waitFor(() -> "2".equals(((JSONObject) list.getAdapter().getItem(0)).getString("channel")));
		// Before any fix the nearby list is not centred on Grogol, so 8009 must not lead yet.
		assertFalse("8009".equals(newsId(list.getAdapter(), 0)));

		// The first fix reloads the nearby list around it.
		Shadows.shadowOf(locations()).simulateLocation(fix());
		// The fix from fix() is at Grogol, so once the list is reloaded around it, 8009 must come
		// first.
		Stand.waitFor(() -> "8009".equals(newsId(list.getAdapter(), 0)));
		double last = 0;
		// Starts from 0, so the first ten distances must be non-negative and never decrease.
		for (int i = 0; i < 10; i++) {
			double km = ((JSONObject) list.getAdapter().getItem(i)).getDouble("distance");
			assertTrue(km >= last);
			last = km;
		}
		double km = ((JSONObject) list.getAdapter().getItem(0)).getDouble("distance");
		// Under 0.2 km, as LAT and LNG lie near where 8009 was reported.
		assertTrue(km < 0.2);
		TextView distance = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.distance);
		assertEquals(View.VISIBLE, distance.getVisibility());
		// The label uses two decimals in the default locale plus the km string, so 0.1234 would
		// show as "0.12" followed by a space and the string.
		assertEquals(String.format("%.2f", km) + " " + citizen.getString(R.string.km), distance.getText().toString());
	}

	@Test
	public void mapShowsPinsAddressAndOpensArticle() throws Exception {
		// Set before the screen opens, so a location is already known when the nearby list and the
		// map load.
		Shadows.shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix());
		CitizenActivity citizen = open();
		ListView list = list(citizen);
		citizen.findViewById(R.id.nearby_button).performClick();
		Stand.waitFor(() -> "8009".equals(newsId(list.getAdapter(), 0)));

		citizen.findViewById(R.id.map_button).performClick();
		TempoMapView panel = (TempoMapView) citizen.findViewById(R.id.map_view);
		TextView address = (TextView) panel.findViewById(R.id.location_information);
		// With Locale.US the expected text is "Jl. -6.1680, 106.7910, Jakarta, Indonesia"; the
		// wait ends once the panel shows it.
		String expected = String.format(Locale.US, "Jl. %.4f, %.4f, Jakarta, Indonesia", LAT, LNG);
		Stand.waitFor(() -> expected.equals(address.getText().toString()));
		assertEquals(View.VISIBLE, panel.getVisibility());

		// A pin per listed report; centred on the nearest, zoomed to the span of the ten (about 11 km).
		MapView map = (MapView) panel.findViewById(R.id.map);
		// Keeps the last ItemizedOverlay on the map; if there were none, pins would stay null and
		// size() would fail.
		ItemizedOverlay<?> pins = null;
		for (Overlay overlay : map.getOverlays())
			if (overlay instanceof ItemizedOverlay)
				pins = (ItemizedOverlay<?>) overlay;
		assertEquals(10, pins.size());
		// Latitude in millionths of a degree: -6167000 is -6.167.
		assertEquals(-6167000, map.getMapCenter().getLatitudeE6());
		assertEquals(106790000, map.getMapCenter().getLongitudeE6());
		// Zoom level 12 for a span of about 11 km; the last test gets 11 for a wider span.
		assertEquals(12, map.getZoomLevel());

		// Tap the pin of the second report (half its 36-px height above the point), then its balloon.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		OverlayItem second = pins.getItem(1);
		Point pixel = map.getProjection().toPixels(second.getPoint(), null);
		// Projects the pin's point to pixels and raises the touch by 18 px, half the 36-px pin
		// height, so the tap lands on the pin body.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pixel.x, pixel.y - 18, 0));
		// The balloon for the tapped pin is added as the map's first child view.
		BalloonOverlayView balloon = (BalloonOverlayView) map.getChildAt(0);
		assertEquals("Sampah Menumpuk di Tanah Abang", Stand.text(balloon, R.id.balloon_item_title));
		balloon.findViewById(R.id.balloon_inner_layout).performClick();
		Intent started = Shadows.shadowOf(citizen).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), started.getComponent().getClassName());
		// The second pin belongs to report 8005, whose balloon title is checked above.
		assertEquals("8005", new JSONObject(started.getStringExtra("news")).getString("newsId"));

		panel.findViewById(R.id.close_button).performClick();
		// Advances the main looper by one second so the delayed work of closing runs before the
		// visibility check.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void failedRepliesKeepStoredRowsAndEachChannelsState() throws Exception {
		CitizenActivity citizen = open();
		ListView list = list(citizen);
		// The error view of the first screen, checked later after its nearby request fails.
		View error = citizen.findViewById(R.id.error_view);
		try {
			// A first visit shows the stored rows; a request that gets no reply leaves them stored.
			StandInServer.answer("/citizenNews/", "not json");
			// A second screen opened while the request gets a reply that is not JSON, to see what
			// happens to the rows stored by the first one.
			CitizenActivity again = Robolectric.buildActivity(CitizenActivity.class, new Intent()).setup().get();
			Stand.waitFor(() -> again.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
			// The ten recent rows of channel 1 are still stored after the failed request.
			assertEquals(10, TempoPersistentData.loadData(again, PersistentTable.CITIZEN_NEWS, "channel = '1'", null).getInt("total"));

			// A malformed reply on nearby shows the error.
			StandInServer.answer("/citizenNews/", "{}");
			citizen.findViewById(R.id.nearby_button).performClick();
			// The error view of the first screen shows after the reply "{}".
			Stand.waitFor(() -> error.getVisibility() == View.VISIBLE);
			// A null answer brings back the normal reply before switching channels.
			StandInServer.answer("/citizenNews/", null);

			// Recent comes back with its own code, and nearby loads when asked again.
			citizen.findViewById(R.id.recent_button).performClick();
			// Checked at once without waiting: going back to recent hides the error and shows ten
			// rows plus the footer.
			assertEquals(View.GONE, error.getVisibility());
			assertEquals(11, list.getAdapter().getCount());
			citizen.findViewById(R.id.nearby_button).performClick();
			// Nearby must load normally once asked again, with channel "2" rows and more than a
			// footer.
			Stand.waitFor(() -> list.getAdapter().getCount() > 1 && "2".equals(((JSONObject) list.getAdapter().getItem(0)).getString("channel")));
		} finally {
			StandInServer.answer("/citizenNews/", null);
		}
	}

	@Test
	public void replyForChannelLeftIsDropped() throws Exception {
		CitizenActivity citizen = open();
		ListView list = list(citizen);
		try {
			// Replies for the path are held back until release, so the nearby request is still
			// open when the user switches back.
			StandInServer.hold("/citizenNews/");
			citizen.findViewById(R.id.nearby_button).performClick();
			citizen.findViewById(R.id.recent_button).performClick();
		} finally {
			StandInServer.release();
		}
		// Gives the released reply time to arrive before settling the screen's work.
		Thread.sleep(500);
		Stand.settle();
		// The late nearby reply must not replace the recent list: still eleven rows, all channel
		// "1".
		assertEquals(11, list.getAdapter().getCount());
		for (int i = 0; i < 10; i++)
			assertEquals("1", ((JSONObject) list.getAdapter().getItem(i)).getString("channel"));
	}

	@Test
	public void mapZoomsToSpanFromNearestToFarthest() throws Exception {
		// South-west of the reports: 8008 is nearest, 8003 farthest, about 16 km apart.
		Location south = fix();
		south.setLatitude(-6.30);
		south.setLongitude(106.70);
		// Set before opening, so the map uses this location from the start.
		Shadows.shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, south);
		CitizenActivity citizen = open();
		MapView map = (MapView) citizen.findViewById(R.id.map_view).findViewById(R.id.map);
		// The map centre is at latitude -6.237, given in millionths of a degree.
		assertEquals(-6237000, map.getMapCenter().getLatitudeE6());
		// The wider span of about 16 km gives zoom 11, one step wider than the 12 used for about
		// 11 km.
		assertEquals(11, map.getZoomLevel());
	}
}
