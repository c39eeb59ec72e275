/*
 * Helpers shared by the Robolectric tests: they start StandInServer with the news data file, run
 * the main looper so that results posted by worker threads get delivered, and read text and row
 * counts from views.
 */
package com.apps.foundry.tempo;

import static org.junit.Assert.fail;

import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.Shadows;

import standin.StandInServer;

/**
 * Test support: starts the stand-in servers, lets the app's worker threads hand their
 * results to the main looper, and reads what the screens show.
 */
public final class Stand {
	private Stand() {
	}

	public static void startServers() {
		// The test build must set stubs.dir; without it getProperty gives null and the path
		// becomes "null/news.json".
		StandInServer.start(System.getProperty("stubs.dir") + "/news.json");
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of one idle and a 20 ms sleep make about ten seconds; the condition is
		// checked right after each idle, so work just posted is seen. Exceptions from the
		// condition propagate.
		for (int i = 0; i < 500; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not reached");
	}

	/** Runs the main looper for a while, for work that shows nothing to wait for. */
	public static void settle() throws Exception {
		// 25 rounds of 20 ms, about half a second.
		for (int i = 0; i < 25; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The text of the TextView with the id inside the view. */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The list's rows, without its load-more footer. */
	public static int rows(ListView list) {
		// The cast holds only for a list with headers or footers, since ListView then wraps its
		// adapter in HeaderViewListAdapter.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		return adapter.getCount() - adapter.getFootersCount();
	}
}
