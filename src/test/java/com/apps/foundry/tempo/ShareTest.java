/*
 * Exercises the article's share bar in NewsDetailActivity: email goes through a chooser, and
 * Facebook and Twitter go through their post screens. shareBar opens the article and the bar, and
 * each test follows the intents the bar starts into FacebookPost or TwitterPost. Each test then
 * checks what the app saved in the "Tempo" preferences and what StandInServer received. authorize
 * plays the browser step of Twitter's sign-in, and StandInServer.hold stalls a path until release,
 * so the screen can be checked while a token request is pending.
 */
package com.apps.foundry.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The article's share bar: email, Facebook and Twitter, signing in through the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private static final String NEWS = "{\"newsId\":\"1003\",\"categoryId\":\"2\",\"title\":\"KPU Tetapkan Jadwal Debat Calon Gubernur\","
			+ "\"shortContent\":\"Debat pertama digelar di Jakarta Convention Center dengan tema ekonomi dan lapangan kerja.\",\"created\":\"1797392620\","
			+ "\"thumbnailUrl\":\"http://localhost:8089/images/photo-green.png\",\"isRead\":\"1\",\"channel\":\"1\",\"channelName\":\"Terkini\","
			+ "\"topicId\":\"102\",\"topicTitle\":\"Pilkada Serentak\"}";
	/**
	 * Must equal the title in NEWS; subject, body, feed post and status are all checked against
	 * it.
	 */
	private static final String TITLE = "KPU Tetapkan Jadwal Debat Calon Gubernur";

	@BeforeClass
	public static void servers() {
		Stand.startServers();
	}

	/** Opens the article, waits until it is stored and opens the share bar with the SHARE button. */
	private static Activity shareBar() throws Exception {
		Activity detail = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent().putExtra("news", NEWS).putExtra("referer", "top_news")).setup().get();
		Stand.waitFor(() -> detail.findViewById(R.id.image_button).isEnabled());
		detail.findViewById(R.id.image_button).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutShare).getVisibility());
		return detail;
	}

	private static SharedPreferences prefs() {
		// The preference file the app writes sign-in tokens and user names to, read through the
		// application context.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Tempo", Context.MODE_PRIVATE);
	}

	@Test
	public void emailCarriesTheArticle() throws Exception {
		Activity detail = shareBar();
		detail.findViewById(R.id.btnEmail).performClick();
		// Email goes through a chooser whose EXTRA_INTENT is the ACTION_SEND intent carrying the
		// mail fields.
		Intent chooser = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The subject is a fixed prefix followed by the article title.
		assertEquals("Tempo.co - " + TITLE, send.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The link carries the news id and the topic title as a lowercase hyphenated slug:
		// "Pilkada Serentak" becomes pilkada-serentak.
		assertTrue(body, body.contains("http://www.tempo.co/read/news/2026/12/16/1003/pilkada-serentak"));
		assertTrue(body, body.contains(TITLE));
		// created is in seconds, so 1797392620 becomes 1797392620000 ms, printed with this pattern
		// in the default locale and time zone.
		assertTrue(body, body.contains(new SimpleDateFormat("EEEE, dd MMMM yyyy | HH:mm").format(1797392620000L)));
		assertTrue(body, body.contains("Debat pertama digelar di Jakarta Convention Center"));
	}

	@Test
	public void facebookSignsInThenPostsToTheFeed() throws Exception {
		Activity detail = shareBar();
		detail.findViewById(R.id.btnFacebook).performClick();
		// One tap signs in before the post screen opens: the token and user name are already
		// stored.
		assertTrue(prefs().getString("facebook_token", "").startsWith("stand-in-"));
		assertEquals("Budi Santoso", prefs().getString("facebook_username", ""));
		Intent open = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(FacebookPost.class.getName(), open.getComponent().getClassName());

		Activity post = Robolectric.buildActivity(FacebookPost.class, open).setup().get();
		// nanoTime makes the message unique, so the loop below finds this post among every feed
		// post the shared server recorded during the run.
		String comment = "Semoga debatnya bermutu " + System.nanoTime();
		((EditText) post.findViewById(R.id.txtComment)).setText(comment);
		post.findViewById(R.id.button).performClick();
		// FacebookPost finishes itself once the post is sent, which is what the wait watches.
		Stand.waitFor(post::isFinishing);
		assertEquals(post.getString(R.string.msg_share_to_facebook_success), ShadowToast.getTextOfLatestToast());
		Map<String, String> sent = null;
		for (Map<String, String> form : StandInServer.feedPosts())
			if (comment.equals(form.get("message")))
				sent = form;
		assertNotNull(sent);
		// The feed post carries the article link, title, thumbnail URL, site caption and the start
		// of the short content.
		assertEquals("http://www.tempo.co/read/news/2026/12/16/1003/pilkada-serentak", sent.get("link"));
		assertEquals(TITLE, sent.get("name"));
		assertEquals("http://localhost:8089/images/photo-green.png", sent.get("picture"));
		assertEquals("www.tempo.co", sent.get("caption"));
		assertTrue(sent.get("description").startsWith("Debat pertama digelar"));

		// Signed in, the button opens the post screen at once.
		detail.findViewById(R.id.btnFacebook).performClick();
		assertEquals(FacebookPost.class.getName(), Shadows.shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void twitterSignsInThroughTheWebViewThenPostsTheStatus() throws Exception {
		Activity detail = shareBar();
		detail.findViewById(R.id.btnTwitter).performClick();
		Activity twitter = Robolectric.buildActivity(TwitterPost.class, Shadows.shadowOf(detail).getNextStartedActivity()).setup().get();
		authorize(twitter);
		Stand.waitFor(() -> twitter.findViewById(R.id.button).isEnabled());

		// After sign-in, the access token, its secret and the user name are stored.
		assertFalse(prefs().getString("Prefs.Token", "").isEmpty());
		assertFalse(prefs().getString("Prefs.Secret", "").isEmpty());
		assertEquals("tempo_reader", prefs().getString("twitter_username", ""));
		assertTrue(twitter.findViewById(R.id.button).isEnabled());

		String article = TITLE + " http://tempo.co/s/1003";
		assertEquals(article, ((TextView) twitter.findViewById(R.id.txtArticle)).getText().toString());
		String comment = "Tonton " + System.nanoTime();
		((EditText) twitter.findViewById(R.id.txtComment)).setText(comment);
		// Remaining is 140 minus the comment, one joining space and the article: the title has 40
		// characters and the URL 22, so the article is 63, and a 20-character comment leaves 140 −
		// 20 − 1 − 63 = 56.
		assertEquals(String.valueOf(140 - comment.length() - 1 - article.length()), ((TextView) twitter.findViewById(R.id.txtRemain)).getText().toString());
		twitter.findViewById(R.id.button).performClick();
		Stand.waitFor(twitter::isFinishing);
		assertEquals(twitter.getString(R.string.msg_share_to_twitter_success), ShadowToast.getTextOfLatestToast());
		List<String> statuses = StandInServer.statuses();
		// The sent status is the comment, a space and the article line.
		assertTrue(statuses.toString(), statuses.contains(comment + " " + article));
	}

	@Test
	public void twitterTokenRequestsLeaveTheScreenAnswering() throws Exception {
		ActivityController<TwitterPost> controller = Robolectric.buildActivity(TwitterPost.class, new Intent().putExtra("title", TITLE)
				.putExtra("tinyUrl", "http://tempo.co/s/1003").putExtra("referer", "top_news"));
		// With the request-token reply held, no sign-in page can have started yet, which shows
		// that setup did not wait on the request.
		StandInServer.hold("/oauth/request_token");
		try {
			controller.setup();
			assertNull("the screen is up while the request token is on its way", Shadows.shadowOf(controller.get()).peekNextStartedActivityForResult());
		} finally {
			// Release in finally, so a failed check cannot leave the path held for later tests.
			StandInServer.release();
		}
		Activity twitter = controller.get();
		// With the access-token reply held, the send button stays off, but the screen still
		// returns from handling the sign-in result.
		StandInServer.hold("/oauth/access_token");
		try {
			authorize(twitter);
			assertFalse("the screen answers while the access token is on its way", twitter.findViewById(R.id.button).isEnabled());
		} finally {
			StandInServer.release();
		}
		Stand.waitFor(() -> twitter.findViewById(R.id.button).isEnabled());
		assertEquals("tempo_reader", prefs().getString("twitter_username", ""));
		// Once released, the sign-in completes and no second sign-in page is started.
		assertNull("signed in, no second sign-in", Shadows.shadowOf(twitter).peekNextStartedActivityForResult());
	}

	/** Waits for the sign-in page TwitterPost opens, plays Twitter's authorize page in TempoWebView and hands back its result. */
	private static void authorize(Activity twitter) throws Exception {
		// TwitterPost opens the sign-in page for a result only after its request token arrives,
		// hence the wait.
		Stand.waitFor(() -> Shadows.shadowOf(twitter).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult login = Shadows.shadowOf(twitter).getNextStartedActivityForResult();
		assertEquals(TempoWebView.class.getName(), login.intent.getComponent().getClassName());
		String authorize = login.intent.getStringExtra("url");
		assertTrue(authorize, authorize.startsWith("http://api.twitter.com/oauth/authorize?oauth_token="));

		HttpURLConnection page = (HttpURLConnection) new URL(authorize).openConnection();
		// Redirects are not followed, so the 302's Location header yields the callback URL a
		// browser would be sent to.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String callback = page.getHeaderField("Location");
		Activity web = Robolectric.buildActivity(TempoWebView.class, login.intent).setup().get();
		WebView view = web.findViewById(R.id.webview);
		// The web view's client must claim the callback URL by returning true, and then finish
		// with a result.
		assertTrue(Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback));
		assertTrue(web.isFinishing());
		// Hands TempoWebView's result code and data to TwitterPost as the answer to its sign-in
		// request, as Android would on finish.
		Shadows.shadowOf(twitter).receiveResult(login.intent, Shadows.shadowOf(web).getResultCode(), Shadows.shadowOf(web).getResultIntent());
	}

	@Test
	public void twitterShortensALongTitleAndTheCommentToFit() throws Exception {
		// The title is 19 + 4 × 39 = 175 characters, too long to fit with the URL.
		String title = "Pemerintah Umumkan " + "Rencana Besar Pembangunan Kereta Cepat ".repeat(4);
		Activity twitter = Robolectric.buildActivity(TwitterPost.class, new Intent().putExtra("title", title)
				.putExtra("tinyUrl", "http://tempo.co/s/1003").putExtra("referer", "top_news")).setup().get();
		String article = ((TextView) twitter.findViewById(R.id.txtArticle)).getText().toString();
		// The line is cut to exactly 140: the 26 characters of "... " plus the 22-character URL
		// leave 114 for the start of the title.
		assertEquals(140, article.length());
		assertTrue(article, article.startsWith("Pemerintah Umumkan Rencana") && article.endsWith("... http://tempo.co/s/1003"));
		EditText comment = twitter.findViewById(R.id.txtComment);
		comment.setText("Tonton");
		// With no room left, the comment field takes nothing, and the counter shows 0.
		assertEquals("", comment.getText().toString());
		assertEquals("0", ((TextView) twitter.findViewById(R.id.txtRemain)).getText().toString());
	}
}
