/*
 * Lets the user share an article on Twitter with an optional comment. The article's title and
 * short link arrive as intent extras and are trimmed to fit 140 characters, and the comment is
 * capped to whatever space is left. refreshActivity either loads a saved token from the "Tempo"
 * preferences and enables the send button, or fetches a request token on a worker thread and opens
 * a web view to sign in. That web view's callback URL carries an oauth_verifier, which is
 * exchanged for an access token on a worker thread and saved, and then refreshActivity runs again.
 * Tapping send posts the signed status on a background thread and reports the HTTP status code
 * back through a Handler.
 */
package com.apps.foundry.tempo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.HTMLDecoder;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.element.NavigationView;
import com.apps.foundry.tempo.oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import com.apps.foundry.tempo.oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TwitterPost extends TrackedActivity implements NavigationView.NavigationViewListener{
	/**
	 * Request code for the login web view; onActivityResult handles only results that carry this
	 * code.
	 */
	private static int TWITTER_CONNECT = 1;

	private static final String FAVORITE_PAGE_NAME = "favorite_news";
	private static final String FOLLOW_PAGE_NAME = "followed_news";
	private static final String CITIZEN_PAGE_NAME = "citizen_news";
	private static final String TOP_NEWS_PAGE_NAME = "top_news";
	private static final String NEWS_PHOTO_NAME = "news_photo";
	
	Activity _context;
	
	ProgressDialog postDialog;

	String referer;

	private CommonsHttpOAuthConsumer _consumer;
	private CommonsHttpOAuthProvider  _provider;
	
	NavigationView _navigationView;

	TextView tRemaining;
	TextView tArticle;
	/**
	 * Limit for the whole status, which is the comment, a space and the article text together.
	 */
	int maxChar = 140;
	EditText eComment;
	/**
	 * Set by calcCharRemain; it goes negative when the text is over the limit.
	 */
	int charsRemaining = 0;

	/**
	 * Assigned in refreshActivity, so logoutFromTwitter only works after refreshActivity has run
	 * at least once.
	 */
	SharedPreferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("oncreate");
		_context = this;
		setContentView(R.layout.twitter);
		
		_navigationView = (NavigationView) findViewById(R.id.navigation_view);
		_navigationView.setShowRightButton(Global.NAVIGATION_RIGHT_BUTTON_TYPE.SEND);
		_navigationView.addNavigationViewListener(this);
		// Send stays disabled until refreshActivity or retrieveAccessToken finds a usable token.
		_navigationView.setEnableRightButton(false);

		tArticle = (TextView)findViewById(R.id.txtArticle);
		tRemaining = (TextView)findViewById(R.id.txtRemain);
		eComment = (EditText)findViewById(R.id.txtComment);
		eComment.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				calcCharRemain();
				if (charsRemaining < 0) {
					calcCharRemain();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});

		Bundle extra = getIntent().getExtras();
		
		if (extra != null) {
			String title = Util.removeNewLine(HTMLDecoder.decode(extra.getString("title")));
			String url = Util.removeNewLine(HTMLDecoder.decode(extra.getString("tinyUrl")));
			// Example: a 150-char title and a 20-char url give 171, so lebih is 31 and
			// titleMaxLength is 116; the title becomes 119 chars with the ellipsis, and 119 + 1 +
			// 20 = 140.
			if((title+" "+url).length() > maxChar){
				int lebih = (title+" "+url).length() - maxChar;
				int titleMaxLength = title.length()-lebih-3;
				
				title = title.substring(0, titleMaxLength)+"...";
			}
			
			String article = title+" "+url;
			tArticle.setText(article);
			
			// The extra 1 leaves room for the space that joins comment and article; a 100-char
			// article lets the comment hold 39 chars.
			Util.setTextViewMaxLength(eComment, maxChar - tArticle.getText().length() - 1);
			
			// The referer only picks the navigation bar image; any page name other than citizen or
			// photo gets the news image.
			referer = extra.get("referer").toString();
			if (referer.equals(CITIZEN_PAGE_NAME)){
				_navigationView.setNavigationImageResource(R.drawable.bar_categories_citizen);
			}else if (referer.equals(NEWS_PHOTO_NAME)){
				_navigationView.setNavigationImageResource(R.drawable.bar_categories_newsphoto);
			}else{
				_navigationView.setNavigationImageResource(R.drawable.bar_categories_news);
			}
		}

		// Runs even without extras, so the counter shows a value from the start.
		calcCharRemain();

		_navigationView.setEnableRightButton(false);

		_consumer = new CommonsHttpOAuthConsumer(
				"YOUR_TWITTER_CONSUMER_KEY",
				"YOUR_TWITTER_CONSUMER_SECRET");

		_provider = new CommonsHttpOAuthProvider(
				"http://api.twitter.com/oauth/request_token",
				"http://api.twitter.com/oauth/access_token",
				"http://api.twitter.com/oauth/authorize");
		// In OAuth 1.0a the verifier returned by the callback is required when the request token
		// is exchanged for an access token.
		_provider.setOAuth10a(true);
		// Must run after _consumer and _provider exist, because it either loads a token into the
		// consumer or starts the login.
		refreshActivity();

	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Flurry sessions open on every resume and close in onStop.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	 @Override
	public void onStop()
	{
	 super.onStop();
	 FlurryAgent.onEndSession(this);
	}
	// Runs on a worker thread (see refreshActivity); the login screen is started on the UI thread.
	private void loginToTwitter()
	{
		try
		{
			// onActivityResult accepts only returned URLs that start with this same callback, so
			// the two strings must match.
			String
			authUrl = _provider.retrieveRequestToken(_consumer, "tempotwit://twitterconnect");
			final Intent twitLogin = new Intent(this, TempoWebView.class);
			twitLogin.putExtra("url", authUrl);
			runOnUiThread(new Runnable(){
				public void run(){
					// startActivityForResult is called on the UI thread because this method runs
					// on a worker.
					startActivityForResult(twitLogin, TWITTER_CONNECT);
				}
			});

		} catch (OAuthMessageSignerException e)

		{

			// For all four failures only a stack trace is printed, so no login screen opens and
			// send stays disabled.
			e.printStackTrace();

		} catch (OAuthNotAuthorizedException e)

		{

			e.printStackTrace();

		} catch (OAuthExpectationFailedException e)

		{

			e.printStackTrace();

		} catch (OAuthCommunicationException e)

		{

			e.printStackTrace();

		}

	}
	// Runs on a worker thread (see onActivityResult); the button is enabled on the UI thread.
	private void retrieveAccessToken(String
			_oauthVerifier){

			try {

			   // On success the consumer holds the access token and secret that are saved below.
			   _provider.retrieveAccessToken(_consumer, _oauthVerifier);

			   SharedPreferences prefs = getSharedPreferences("Tempo", MODE_PRIVATE);
			   	// preferredAccount defaults to "twitter" and is written back unchanged; when it is
			   	// "twitter", the stored userEmail is removed.
			   	String preferredAccount = prefs.getString("preferredAccount", "twitter");
		       SharedPreferences.Editor editor = prefs.edit();

		       editor.putString("Prefs.Verifier", _oauthVerifier);
		       editor.putString("Prefs.Token", _consumer.getToken());
		       editor.putString("Prefs.Secret", _consumer.getTokenSecret());
		       editor.putString("twitter_username",
		    		_consumer.getScreenName());
		       
		       editor.putString("preferredAccount", preferredAccount);
			   if(preferredAccount.equals("twitter")){
			   		   editor.remove("userEmail");
			   }
				   
		       // commit writes synchronously, which is acceptable here because this runs off the
		       // UI thread.
		       editor.commit();
		       runOnUiThread(new Runnable(){
		    	   public void run(){
		                (_navigationView).setEnableRightButton(true);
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
	/**
	 * Clears the token both in the consumer and in the saved preferences, so the next
	 * refreshActivity finds empty strings and starts the login again.
	 */
	private void logoutFromTwitter()
	{
		_navigationView.setEnableRightButton(false);
		_consumer.setTokenWithSecret(null, null);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("Prefs.Verifier", "");
		editor.putString("Prefs.Token", "");
		editor.putString("Prefs.Secret", "");
		editor.commit();
	}

	private void postToTwitter()
	{
		// The indeterminate dialog stays up until the handler below receives the result.
		postDialog = ProgressDialog.show(this, "", "Posting to Twitter", true);
		// The Handler is built on the UI thread because the tap calls postToTwitter, so
		// handleMessage runs there. A 200 shows success and closes the screen; any other code
		// shows the error toast.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg){
				postDialog.dismiss();
				int statusCode = ((Integer)msg.obj).intValue();
				if (statusCode == 200){
					Toast.makeText(_context, getString(R.string.msg_share_to_twitter_success), Toast.LENGTH_LONG).show();
					finish();
				}else{
					Toast.makeText(_context, getString(R.string.msg_share_to_twitter_error), Toast.LENGTH_LONG).show();
				}
			}
		};
		new Thread(){
			public void run(){
				// Stays 0 if anything in the try throws, and the handler treats 0 as a failure.
				int statusCode = 0;
				try	{
					Util.hideKeyboard(_context, eComment);
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost("http://twitter.com/statuses/update.json");
					List<NameValuePair> parameters = new ArrayList<NameValuePair>();
					// The status is the comment, a space and the article, the same sum that
					// calcCharRemain counts.
					parameters.add(new BasicNameValuePair("status", eComment.getText().toString()+" "+tArticle.getText().toString()));
					post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
					// Turns off the Expect: 100-continue handshake for this request.
					post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
					// Signing comes after the entity is set, because the OAuth signature covers
					// the form parameters.
					_consumer.sign(post);
					HttpResponse response = client.execute(post);
					response.getEntity().consumeContent();
					statusCode = response.getStatusLine().getStatusCode();
					Util.log("code "+statusCode);
					Util.log("Twitter Update Error: " + response.getStatusLine().getReasonPhrase());
					Util.log("Twitter Response: " + Util.httpResponseHelper(response));
					// Releases the client's connections; a new client is made for each post.
					client.getConnectionManager().shutdown();
					if (statusCode == 200){
						Toast.makeText(_context, getString(R.string.msg_share_to_twitter_error), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e){
				}
				
				// The status code is boxed into msg.obj, which handleMessage unboxes.
				Message message = handler.obtainMessage(0,Integer.valueOf(statusCode));
				handler.sendMessage(message);
			}
		}.start();

	}

	@Override

	protected void onActivityResult(int requestCode, int resultCode, Intent data)

	{

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==TWITTER_CONNECT){
			Util.log("result activity");
			// A cancelled or failed login leaves the token unset and send disabled.
			if(resultCode==RESULT_OK){
				Util.log("result ok");
				 Bundle extras = data.getExtras();
			        // The web view returns the URL it finished on in the "url" extra.
			        String url=extras.getString("url");
					 Uri uri = Uri.parse(url);
					 Util.log("url");
				if ((uri != null) &&

						(uri.toString().startsWith("tempotwit://twitterconnect")))
				
				{
					Util.log("retrieve access");

					// The verifier is read from the callback's query string and passed to the
					// worker thread.
					final String oauthVerifier = uri.getQueryParameter("oauth_verifier");

					// The token exchange is a network request, so it runs off the UI thread; the
					// screen is refreshed once it is done.
					new Thread(){
						public void run(){
							retrieveAccessToken(oauthVerifier);
							runOnUiThread(new Runnable(){
								public void run(){
									refreshActivity();
								}
							});
						}
					}.start();

				}
			}
			
		}
		
	}

	public void refreshActivity()
	{
		// Preferences are read again on every call, so tokens saved by retrieveAccessToken are
		// picked up.
		preferences = getSharedPreferences("Tempo", MODE_PRIVATE);
		String token = preferences.getString("Prefs.Token", "");
		String tokenSecret = preferences.getString("Prefs.Secret", "");
		// A token and a secret are both needed; the empty strings written by logoutFromTwitter
		// count as missing.
		if(token.length()>0&&tokenSecret.length()>0){
			try{
			_consumer.setTokenWithSecret(token , tokenSecret);
			}catch(Exception er){
				er.printStackTrace();
			}
			_navigationView.setEnableRightButton(true);
		}else{
			// The request-token fetch is a network request, so it runs off the UI thread.
			new Thread(){
				public void run(){
					loginToTwitter();
				}
			}.start();
		}
		
		

	}

	public void calcCharRemain() {
		// The comment counts one extra char for the joining space only when it is not empty. A
		// 10-char comment and a 100-char article use 111, leaving 29.
		int useChar = eComment.getText().length() > 0 ? eComment.getText()
				.length() + 1 : 0;
		useChar += tArticle.getText().length();
		charsRemaining = maxChar - useChar;

		tRemaining.setText("" + charsRemaining);

	}

	@Override
	public void navigationButtonDidTap(View v) {
		// The only navigation button is the send button, which is enabled only once a token is
		// loaded.
		postToTwitter();
	}}
