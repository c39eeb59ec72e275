/*
 * Drives sign-in through Facebook or Twitter for an activity and records the results in the
 * "Tempo" shared preferences. The constructor immediately asks the listener for a login when no
 * user name is stored, so the listener must be ready before construction. Facebook sign-in runs
 * through the SDK dialog, whose callbacks arrive here as DialogListener and SessionEvents listener
 * methods. Twitter sign-in has two steps: twitterLogin gets a request token and opens the sign-in
 * page, then onTwitterLogin takes the callback URL and exchanges the verifier, reusing the
 * consumer and provider that twitterLogin stored in fields.
 */
package com.apps.foundry.tempo.element;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.apps.foundry.tempo.TempoWebView;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.Service;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.facebook.android.AsyncFacebookRunner;
import com.apps.foundry.tempo.facebook.android.DialogError;
import com.apps.foundry.tempo.facebook.android.Facebook;
import com.apps.foundry.tempo.facebook.android.FacebookError;
import com.apps.foundry.tempo.facebook.android.SessionEvents;
import com.apps.foundry.tempo.facebook.android.SessionStore;
import com.apps.foundry.tempo.oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import com.apps.foundry.tempo.oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialogCheck implements SessionEvents.AuthListener,
		SessionEvents.LogoutListener, Facebook.DialogListener {

	LoginDialogCheckListener _listener;
	Activity _context;
	/**
	 * Request code passed to startActivityForResult for the Twitter sign-in screen.
	 */
	private static int TWITTER_CONNECT = 1;
	private CommonsHttpOAuthConsumer _consumer;
	private CommonsHttpOAuthProvider _provider;

	AsyncFacebookRunner _asyncRunner;
	Facebook _facebook;

	public LoginDialogCheck(Activity context, LoginDialogCheckListener listener) {
		_context = context;
		_listener = listener;
		checkUserName();
	}

	/**
	 * Only an empty stored name triggers onRequestLogin; any other value leaves the listener
	 * untouched.
	 */
	public void checkUserName() {
		String currentUserName = Util.getUserName(_context);
		if (currentUserName.equals("")) {
			_listener.onRequestLogin();
		}
	}

	/**
	 * Does nothing when a Facebook token is already stored. Otherwise it registers this object for
	 * session events before authorizing, so onAuthSucceed and onLogoutFinish are delivered here.
	 */
	public void facebookLogin() {
		SharedPreferences prefs = _context.getSharedPreferences("Tempo", Context.MODE_PRIVATE);
		String accessToken = prefs.getString("facebook_token", "");
		if (accessToken.equals("")) {
			_facebook = new Facebook();
			_asyncRunner = new AsyncFacebookRunner(_facebook);
			SessionEvents.addAuthListener(this);
			SessionEvents.addLogoutListener(this);
			_facebook.authorize(_context, "YOUR_FACEBOOK_APP_ID",
					Global.PERMISSIONS, this);
		}
	}

	/**
	 * The request-token fetch is a network request, so it runs off the UI thread; the login screen
	 * is started on the UI thread.
	 */
	public void twitterLogin() {
		new Thread() {
			public void run() {
				try {

					_consumer = new CommonsHttpOAuthConsumer(
							"YOUR_TWITTER_CONSUMER_KEY",
							"YOUR_TWITTER_CONSUMER_SECRET");
					_provider = new CommonsHttpOAuthProvider(
							"http://api.twitter.com/oauth/request_token",
							"http://api.twitter.com/oauth/access_token",
							"http://api.twitter.com/oauth/authorize");
					_provider.setOAuth10a(true);
					// onTwitterLogin checks for this same callback prefix, so the two must change
					// together.
					String authUrl = _provider.retrieveRequestToken(_consumer,
							"tempotwit://twitterconnect");
					final Intent twitLogin = new Intent(_context, TempoWebView.class);
					twitLogin.putExtra("url", authUrl);
					_context.runOnUiThread(new Runnable() {
						public void run() {
							_context.startActivityForResult(twitLogin, TWITTER_CONNECT);
						}
					});

				} catch (OAuthMessageSignerException e) {
					// Any OAuth failure is only printed: the listener is not told and no screen
					// opens.
					e.printStackTrace();
				} catch (OAuthNotAuthorizedException e) {
					e.printStackTrace();
				} catch (OAuthExpectationFailedException e) {
					e.printStackTrace();
				} catch (OAuthCommunicationException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onCancel() {
		// Reports the cancel to the session listeners first, then to this object's listener.
		SessionEvents.onLoginError("Action Canceled");
		_listener.onCancel();
	}

	@Override
	public void onComplete(Bundle values) {

		SessionEvents.onLoginSuccess();
		Util.log("auth success");
		SharedPreferences prefs = _context.getSharedPreferences("Tempo", Context.MODE_PRIVATE);
		// Defaults to "fb" when no account has been chosen yet. The value is written back
		// unchanged, so a first Facebook sign-in records Facebook as preferred.
		String preferredAccount = prefs.getString("preferredAccount", "fb");
		SharedPreferences.Editor editor = prefs.edit();
		try {
			editor.putString("preferredAccount", preferredAccount);
			// The token is stored URL-decoded with UTF-8, while the raw token is what goes into
			// the profile request below.
			editor.putString("facebook_token",
					URLDecoder.decode(_facebook.getAccessToken(), "UTF-8"));
			final String token = _facebook.getAccessToken();
			String fetchUrl = "https://graph.facebook.com/me?access_token="
					+ token;
			String result = Service.connectToGMap(fetchUrl);
			JSONObject json;
			try {
				// No reply (null) is taken as a profile that cannot be read.
				json = new JSONObject(result == null ? "" : result);
				// The name is stored before the email is read, so a reply without an email still
				// keeps the name. Any parse failure is ignored and skips the rest of this block.
				editor.putString("facebook_username", json.getString("name"));
				if (preferredAccount.equals("fb")) {
					// The email overwrites userEmail only when Facebook is the preferred account.
					editor.putString("userEmail", json.getString("email"));
				}
				Util.log(result);

			} catch (JSONException e) {
			}

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Committed whether or not the profile fetch succeeded, so the token is kept even without
		// a name.
		editor.commit();
	}

	@Override
	public void onError(DialogError e) {
		SessionEvents.onLoginError(e.getMessage());
	}

	@Override
	public void onFacebookError(FacebookError e) {
		SessionEvents.onLoginError(e.getMessage());
		// Unlike onError, this also tells this object's listener.
		_listener.onFacebookError();
	}

	@Override
	public void onAuthFail(String error) {
	}

	@Override
	public void onAuthSucceed() {
		// Saves the session of the Facebook object that facebookLogin created.
		SessionStore.save(_facebook, _context);
	}

	@Override
	public void onLogoutBegin() {
	}

	@Override
	public void onLogoutFinish() {
		SessionStore.clear(_context);
	}

	public void onTwitterLogin(String url) {
		Util.log("result ok");
		Uri uri = Uri.parse(url);
		Util.log("url");
		// Only URLs under the callback prefix given in twitterLogin are handled; any other URL is
		// ignored without telling the listener.
		if (uri != null
				&& uri.toString().startsWith("tempotwit://twitterconnect")) {
			Util.log("retrieve access");
			final String verifier = uri.getQueryParameter("oauth_verifier");

			// The token exchange is a network request, so it runs off the UI thread.
			new Thread() {
				public void run() {
					retrieveAccessToken(verifier);
				}
			}.start();
		}
	}

	/**
	 * Runs on a worker thread (see onTwitterLogin); once the account is stored, the listener is
	 * told on the UI thread.
	 */
	private void retrieveAccessToken(String verifier) {
		try {
			_provider.retrieveAccessToken(_consumer, verifier);
			final SharedPreferences prefs = _context.getSharedPreferences(
					"Tempo", Context.MODE_PRIVATE);
			// Defaults to "twitter" when no account has been chosen yet.
			String preferredAccount = prefs.getString("preferredAccount", "twitter");
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putString("Prefs.Verifier", verifier);
			edit.putString("Prefs.Token", _consumer.getToken());
			edit.putString("Prefs.Secret", _consumer.getTokenSecret());
			edit.putString("twitter_username", _consumer.getScreenName());
			edit.putString("preferredAccount", preferredAccount);
			// userEmail is removed only when Twitter is preferred; otherwise an email saved by a
			// Facebook sign-in is kept.
			if (preferredAccount.equals("twitter")) {
				edit.remove("userEmail");
			}

			edit.commit();
			Util.log("consumer scren" + _consumer.getScreenName());
			Util.log("twitter screen name from Util :"
					+ Util.getUserName(_context));
			final String screenName = _consumer.getScreenName();
			// The listener is reached only after the commit, so it sees the stored account. On any
			// OAuth exception it is never called.
			_context.runOnUiThread(new Runnable() {
				public void run() {
					_listener.OnLoginSucceed(screenName);
				}
			});
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		}
	}
}
