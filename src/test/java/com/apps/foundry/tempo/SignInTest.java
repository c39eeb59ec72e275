/*
 * Robolectric tests of signing in: the comment screen asks for a sign-in before its form can be
 * used, and the settings screen signs Facebook and Twitter in and out and picks which signed-in
 * account writes comments. Twitter sign-in always runs through authorizeTwitter. It takes the
 * authorize URL the screen started for a result and reads StandInServer's redirect for it. It
 * hands that redirect to TempoWebView's client, then passes TempoWebView's result back to the
 * screen. Results arrive from worker threads, so each step waits with Stand.waitFor, which runs
 * the main looper until a condition holds.
 */
package com.apps.foundry.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.element.BulletView;
import com.apps.foundry.tempo.element.CustomDialogView;
import com.apps.foundry.tempo.element.FBButtonView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Signing in for comments and in the settings, and the account that names the author.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * The JSON news item handed to Comment in the "news" extra; the comment screen lists and posts
	 * comments for this item.
	 */
	private static final String NEWS = "{\"newsId\":\"1005\",\"categoryId\":\"6\",\"title\":\"Timnas U-23 Lolos ke Semifinal Setelah Adu Penalti\","
			+ "\"shortContent\":\"Kiper muda menepis dua tendangan penalti.\",\"created\":\"1797385300\",\"thumbnailUrl\":\"\",\"isRead\":\"1\","
			+ "\"channel\":\"1\",\"channelName\":\"Terkini\",\"topicId\":\"105\",\"topicTitle\":\"Timnas Sepak Bola\"}";

	/**
	 * Runs once before this class's tests, so every screen built below can reach StandInServer.
	 */
	@BeforeClass
	public static void servers() {
		Stand.startServers();
	}

	/** Plays Twitter's authorize page in TempoWebView for the sign-in the activity started and hands back its result. */
	private static void authorizeTwitter(Activity from) throws Exception {
		// The screen starts the sign-in activity only after a background request returns, so the
		// looper is run until a started-for-result intent is queued; the next line then takes it
		// off the queue.
		Stand.waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult login = Shadows.shadowOf(from).getNextStartedActivityForResult();
		// Opening the authorize URL directly with redirects turned off exposes the Location
		// header, which is the URL the web view would have been sent to.
		HttpURLConnection page = (HttpURLConnection) new URL(login.intent.getStringExtra("url")).openConnection();
		page.setInstanceFollowRedirects(false);
		// TempoWebView is built from the same intent the screen started, as the system would have
		// done.
		Activity web = Robolectric.buildActivity(TempoWebView.class, login.intent).setup().get();
		WebView view = web.findViewById(R.id.webview);
		// Handing the redirect target straight to shouldOverrideUrlLoading lets TempoWebView set
		// its result as if the page had navigated there; no page is loaded.
		Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page.getHeaderField("Location"));
		// Robolectric delivers no activity result by itself, so the web view's result code and
		// intent are handed to the starting screen by hand.
		Shadows.shadowOf(from).receiveResult(login.intent, Shadows.shadowOf(web).getResultCode(), Shadows.shadowOf(web).getResultIntent());
	}

	/**
	 * Scans the comment list's adapter for the first JSONObject row whose content equals the text,
	 * and returns that row or null; rows that are not JSONObjects are skipped.
	 */
	private static JSONObject shown(Activity comment, String content) {
		ListAdapter rows = ((ListView) comment.findViewById(R.id.listComment)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof JSONObject && content.equals(((JSONObject) rows.getItem(i)).optString("content")))
				return (JSONObject) rows.getItem(i);
		return null;
	}

	/**
	 * The text an FBButtonView shows: "Login" when signed out and the account name when signed in,
	 * as the settings test asserts.
	 */
	private static String label(FBButtonView button) {
		return Stand.text(button, R.id.txtView);
	}

	@Test
	public void commentAsksToSignInThenPostsAndShowsIt() throws Exception {
		// Existing comments load in the background, so the test waits for a known one before
		// touching the tabs.
		Activity comment = Robolectric.buildActivity(Comment.class, new Intent().putExtra("news", NEWS)).setup().get();
		Stand.waitFor(() -> shown(comment, "Garuda Muda luar biasa!") != null);
		// While signed out, tapping the write tab opens a CustomDialogView instead of the form.
		comment.findViewById(R.id.tabComment).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof CustomDialogView && login.isShowing());
		// The second dialog button closes the dialog and starts the sign-in that authorizeTwitter
		// then completes.
		login.findViewById(R.id.dialog_button_2).performClick();
		assertFalse(login.isShowing());
		authorizeTwitter(comment);
		// The user name is stored only after the access-token reply comes back on a worker thread,
		// hence the wait.
		Stand.waitFor(() -> "tempo_reader".equals(Util.getUserName(comment)));
		// Switching to the list tab and back repeats the tap that prompted before.
		comment.findViewById(R.id.tabCommentList).performClick();
		comment.findViewById(R.id.tabComment).performClick();
		assertFalse("signed in, the tab asks no more", login.isShowing());

		// nanoTime makes the text unique, so shown() cannot match a comment posted by an earlier
		// run.
		String text = "Ayo Garuda, juara! " + System.nanoTime();
		((EditText) comment.findViewById(R.id.txtComment)).setText(text);
		// The new comment has to come back in the reloaded list, written under the signed-in
		// Twitter name.
		comment.findViewById(R.id.button).performClick();
		Stand.waitFor(() -> shown(comment, text) != null);
		assertEquals(comment.getString(R.string.msg_send_comment_success), ShadowToast.getTextOfLatestToast());
		assertEquals("tempo_reader", shown(comment, text).getString("userName"));
	}

	@Test
	public void settingsSignInAndOutAndChooseTheAuthor() throws Exception {
		// SettingActivity is opened with the "referer" extra it gets when it is reached from top
		// news.
		Activity settings = Robolectric.buildActivity(SettingActivity.class, new Intent().putExtra("referer", "top_news")).setup().get();
		FBButtonView fb = settings.findViewById(R.id.buttonFB), twitter = settings.findViewById(R.id.buttonTwit);
		BulletView fbBullet = settings.findViewById(R.id.bulletFB), twitterBullet = settings.findViewById(R.id.bulletTwit);
		assertEquals("Login", label(fb));
		assertEquals("Login", label(twitter));

		// Facebook sign-in needs no started activity here: the label changes right after the
		// click.
		fb.getButtonView().performClick();
		assertEquals("Budi Santoso", label(fb));
		// While StandInServer holds the request-token path, the click must return without starting
		// the authorize screen; release in finally keeps a failed assertion from leaving the path
		// held.
		StandInServer.hold("/oauth/request_token");
		try {
			twitter.getButtonView().performClick();
			assertNull("the screen answers while the request token is on its way", Shadows.shadowOf(settings).peekNextStartedActivityForResult());
		} finally {
			StandInServer.release();
		}
		// Same for the access token: authorizeTwitter must return, and the label must still read
		// "Login", before the reply is let through.
		StandInServer.hold("/oauth/access_token");
		try {
			authorizeTwitter(settings);
			assertEquals("the screen answers while the access token is on its way", "Login", label(twitter));
		} finally {
			StandInServer.release();
		}
		// Once the reply is released, the label turns to the Twitter account name.
		Stand.waitFor(() -> "tempo_reader".equals(label(twitter)));
		// Signing in a second account leaves authorship with the account that signed in first.
		assertTrue(fbBullet.isSelect());
		assertEquals("Budi Santoso", Util.getUserName(settings));

		// Selecting the Twitter bullet moves authorship to it and clears the Facebook bullet.
		twitterBullet.performClick();
		assertTrue(twitterBullet.isSelect());
		assertFalse(fbBullet.isSelect());
		assertEquals("tempo_reader", Util.getUserName(settings));

		// Signing out of the chosen account hands authorship to the other one.
		twitter.getButtonView().performClick();
		assertEquals("Login", label(twitter));
		assertTrue(fbBullet.isSelect());
		assertEquals("Budi Santoso", Util.getUserName(settings));
		// The bullet of a signed-out account does not take authorship.
		twitterBullet.performClick();
		assertFalse(twitterBullet.isSelect());
		assertTrue(fbBullet.isSelect());
		assertEquals("Budi Santoso", Util.getUserName(settings));
		// With both accounts signed out, no bullet is selected and the user name is the empty
		// string.
		fb.getButtonView().performClick();
		assertEquals("Login", label(fb));
		assertFalse(fbBullet.isSelect());
		assertEquals("", Util.getUserName(settings));
	}

	@Test
	public void facebookSignInKeepsTheAccountEmail() throws Exception {
		// Facebook sign-in also stores the account's email, which is read back through
		// Util.getUserEmail.
		Activity settings = Robolectric.buildActivity(SettingActivity.class, new Intent().putExtra("referer", "top_news")).setup().get();
		((FBButtonView) settings.findViewById(R.id.buttonFB)).getButtonView().performClick();
		assertEquals("budi@example.com", Util.getUserEmail(settings));
	}
}
