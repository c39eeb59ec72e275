/*
 * Shows a news article passed in as JSON and shares it to the user's Facebook feed with an
 * optional comment. onCreate parses the "news_detail" extra into jsObjDetail, fills the title,
 * body and image, picks the navigation banner from the "referer" extra, and hands a new Facebook
 * object to SessionStore.restore. Tapping the navigation send button starts a worker thread that
 * posts the article fields and that object's access token to the Graph feed endpoint. The worker
 * then passes the HTTP status to a Handler, which dismisses the progress dialog and reports the
 * outcome. Two tabs switch between the article view and the comment box.
 */
package com.apps.foundry.tempo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.foundry.tempo.component.AsyncImageLoader;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.HTMLDecoder;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.element.NavigationView;
import com.apps.foundry.tempo.facebook.android.AsyncFacebookRunner;
import com.apps.foundry.tempo.facebook.android.BaseDialogListener;
import com.apps.foundry.tempo.facebook.android.BaseRequestListener;
import com.apps.foundry.tempo.facebook.android.Facebook;
import com.apps.foundry.tempo.facebook.android.FacebookError;
import com.apps.foundry.tempo.facebook.android.GraphHttpPost;
import com.apps.foundry.tempo.facebook.android.SessionStore;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPost extends TrackedActivity implements NavigationView.NavigationViewListener
{
	private static final String[] PERMISSIONS =
        new String[] { "email", "publish_stream", "read_stream", "offline_access" };

	private static final String FAVORITE_PAGE_NAME = "favorite_news";
	private static final String FOLLOW_PAGE_NAME = "followed_news";
	private static final String CITIZEN_PAGE_NAME = "citizen_news";
	private static final String TOP_NEWS_PAGE_NAME = "top_news";
	private static final String NEWS_PHOTO_NAME = "news_photo";

	Activity _context;
	private AsyncFacebookRunner _asyncRunner;

	NavigationView _navigationView;
	FrameLayout tabFB,tabComment,frameContent;
	ImageView imgNews;
	ProgressDialog pDialog;
	SharedPreferences preferences;
	LinearLayout layoutComment,layoutForm;
	ScrollView layoutContent;
	RelativeLayout rLayout;
	EditText txtComment;
	String referer;
	private Facebook _facebook;
	JSONObject jsObjDetail;
	/**
	 * One loader serves the single article image shown in onCreate.
	 */
	AsyncImageLoader _asyncImageLoader = new AsyncImageLoader();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook);

		_navigationView = (NavigationView) findViewById(R.id.navigation_view);
		_navigationView.setShowRightButton(Global.NAVIGATION_RIGHT_BUTTON_TYPE.SEND);
		_navigationView.addNavigationViewListener(this);
		_navigationView.setEnableRightButton(true);
		_context = this;
		tabFB = (FrameLayout)findViewById(R.id.tabFB);
		tabFB.setTag("FB");
		tabComment = (FrameLayout)findViewById(R.id.tabComment);
		tabComment.setTag("commen");
		layoutForm = (LinearLayout)findViewById(R.id.layoutForm);
		layoutForm.setTag("form");
		rLayout = (RelativeLayout)findViewById(R.id.rLayout);
		layoutContent = (ScrollView)findViewById(R.id.layoutContent) ;
		layoutComment = (LinearLayout)findViewById(R.id.layoutComment);
		frameContent = (FrameLayout)findViewById(R.id.FrameContent);
		txtComment = (EditText)findViewById(R.id.txtComment);
		// Shows the article and hides the comment box. The form is brought forward before the tab,
		// so the selected tab ends up drawn on top of the form panel.
		tabFB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				layoutContent.setVisibility(View.VISIBLE);
				layoutComment.setVisibility(View.GONE);
				rLayout.bringChildToFront(layoutForm);
				rLayout.bringChildToFront(tabFB);
				rLayout.invalidate();
				_navigationView.setEnableRightButton(true);
				Util.hideKeyboard(_context, frameContent);
			}
		});

		// Unlike the article tab, this does not hide the keyboard, so the comment box can be typed
		// into straight away.
		tabComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				layoutContent.setVisibility(View.GONE);
				layoutComment.setVisibility(View.VISIBLE);
				rLayout.bringChildToFront(layoutForm);
				rLayout.bringChildToFront(tabComment);
				rLayout.invalidate();
				_navigationView.setEnableRightButton(true);
			}
		});

		// Starts with the article tab in front, matching the initial visibility of the content
		// views.
		rLayout.bringChildToFront(layoutForm);
		rLayout.bringChildToFront(tabFB);
		rLayout.requestLayout();

		Bundle extras = getIntent().getExtras();
		// Without extras, jsObjDetail and referer stay null. The catch in the posting thread then
		// skips all article fields, so only the token and comment are sent.
		if(extras != null) {
			String news_detail_string = extras.get("news_detail").toString();

			try{
				jsObjDetail = new JSONObject(news_detail_string);
			}catch(JSONException e){
				// A null here makes the next try block fail at once, so title, content and image
				// stay unset. The exception is only logged.
				jsObjDetail = null;
			}

			imgNews = (ImageView) findViewById(R.id.imgNews);
			try {
				Util.log(jsObjDetail.toString());
				// The image view is shown only when thumbnailUrl is non-empty, but the full
				// imageUrl is what gets loaded. A drawable returned at once is set directly, and
				// the callback sets one that arrives later.
				if(!jsObjDetail.get("thumbnailUrl").toString().equals("")){
					imgNews.setVisibility(View.VISIBLE);
					Drawable img = _asyncImageLoader.loadDrawable( jsObjDetail.get("imageUrl").toString(), new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							imgNews.setImageDrawable(imageDrawable);
						}
					});
					if (img != null) {
						imgNews.setImageDrawable(img);
					}
				}
				TextView txtTitle = (TextView)findViewById(R.id.textTitle);
				txtTitle.setText(Util.removeNewLine(HTMLDecoder.decode(jsObjDetail.getString("title"))));
				TextView txtContent = (TextView)findViewById(R.id.txtContent);
				txtContent.setText(Util.removeSlashR(HTMLDecoder.decode(jsObjDetail.getString("content"))));
			} catch (Exception e) {
				Util.log(e.getCause() + " : " + e.getMessage());
			}

			// citizen_news and news_photo get their own banners. Every other referer, including
			// the favourite, followed and top news names, gets the general news banner.
			referer = extras.get("referer").toString();
			if(referer.equals(CITIZEN_PAGE_NAME)) _navigationView.setNavigationImageResource(R.drawable.bar_categories_citizen);
			else if(referer.equals(NEWS_PHOTO_NAME)) _navigationView.setNavigationImageResource(R.drawable.bar_categories_newsphoto);
			else _navigationView.setNavigationImageResource(R.drawable.bar_categories_news);
		}

        // facebook
        _facebook = new Facebook();
        _asyncRunner = new AsyncFacebookRunner(_facebook);

        SessionStore.restore(_facebook, this);
        
		Util.hideKeyboard(_context, frameContent);
	}

	public void onResume() {
		super.onResume();

		// The Flurry session opened here is closed in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
	}

	public void onStop(){
	    super.onStop();

	    FlurryAgent.onEndSession(this);
	}

	/**
	 * Only logs the raw Graph response.
	 */
	public class FBTwitGraphListener extends BaseRequestListener {
		public void onComplete(final String response) {
			Log.d("FBTwit", response);

		}
	}

	/**
	 * When the dialog reports a post_id, that post is fetched back through
	 * WallPostRequestListener. Without one, nothing is requested.
	 */
	public class FBTwitDialogListener extends BaseDialogListener {
		public void onComplete(Bundle values) {
			final String postId = values.getString("post_id");
			if (postId != null) {
				Log.d("FBTwit", "Dialog Success! post_id = " + postId);
				_asyncRunner.request(postId, new WallPostRequestListener());
			} else {
				Log.d("FBTwit", "No wall post made.");
			}
		}
	}

	/**
	 * Parses the fetched post and logs its "message" on the UI thread. On a JSON or Facebook
	 * error, "<empty>" is logged instead.
	 */
	public class WallPostRequestListener extends BaseRequestListener {
		public void onComplete(final String response) {
			Log.d("FBTwit", "Got response: " + response);
			String message = "<empty>";
			try {
				final JSONObject json = com.apps.foundry.tempo.facebook.android.Util
						.parseJson(response);
				message = json.getString("message");
			} catch (final JSONException e) {
				Log.w("FBTwit", "JSON Error in response");
			} catch (final FacebookError e) {
				Log.w("FBTwit", "Facebook Error: " + e.getMessage());
			}
			final String text = message;
			FacebookPost.this.runOnUiThread(new Runnable() {
				public void run() {
					Log.d("FBTwit", text);
				}
			});
		}
	}
	
	@Override
    public void navigationButtonDidTap(View view) {
		Log.d("FBTwit", "Post GRAPH Button Clicked.");
		// The dialog is shown on the UI thread before the worker starts, and only the handler
		// below dismisses it.
		pDialog = ProgressDialog.show(_context, "", "Posting to Facebook"); 
		// receives the HTTP status code of the feed post (0 when there was no response)
		final Handler handler = new Handler(){
		 	@Override
	 		public void handleMessage(Message message){
	 			pDialog.dismiss();
	 			// obj holds the status code that the worker boxed as an Integer through
	 			// obtainMessage.
	 			int code = (Integer) message.obj;
	 			if(code == 0){
					Toast.makeText(FacebookPost.this._context, getString(R.string.msg_share_to_facebook_error), Toast.LENGTH_LONG).show();
				} else if(code == 200) {
					Toast.makeText(FacebookPost.this._context, getString(R.string.msg_share_to_facebook_success), Toast.LENGTH_LONG).show();
					finish();
				} else if (code == 403){
					Toast.makeText(FacebookPost.this._context, getString(R.string.msg_share_to_twitter_duplicate), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(FacebookPost.this._context, getString(R.string.msg_share_to_twitter_error), Toast.LENGTH_LONG).show();
				}
			}
	 	};
	 	
	 	final Runnable r = new Runnable(){

			public void run() {
				GraphHttpPost request = new GraphHttpPost();	
				Util.hideKeyboard(_context, txtComment);	
				
				Util.log("post facebook");
				List<NameValuePair> postData = new ArrayList<NameValuePair>();
				preferences = getSharedPreferences("Tempo", Context.MODE_PRIVATE);
				String token = _facebook.getAccessToken();
				Util.log("token present: " + (token != null));
				postData.add(new BasicNameValuePair("access_token",token));
				// The message field is added only when the comment box is non-empty, so an empty
				// comment posts the link alone.
				if(!txtComment.getText().toString().equals("")) postData.add(new BasicNameValuePair("message",txtComment.getText().toString()));
				// Each field is added in order, and the first failing get stops the rest. For
				// example, a missing "imageUrl" still sends link and name, but not picture,
				// caption or description. The post is sent regardless.
				try{
					postData.add(new BasicNameValuePair("link",jsObjDetail.get("newsUrl").toString()));
					postData.add(new BasicNameValuePair("name",jsObjDetail.get("title").toString()));
					postData.add(new BasicNameValuePair("picture",jsObjDetail.get("imageUrl").toString()));
					postData.add(new BasicNameValuePair("caption","www.tempo.co"));
					postData.add(new BasicNameValuePair("description",jsObjDetail.get("content").toString()));
				} catch (Exception e){ Util.log(e.getMessage()); };
				// A blocking network call, which is why it runs on this worker thread rather than
				// the UI thread.
				HttpResponse response = request.send("https://graph.facebook.com/me/feed", postData);
				
				// Stays 0 when there is no response, which the handler treats as a failed share.
				int code = 0;
				if(response != null) {
					code = response.getStatusLine().getStatusCode();
                Util.log(response.getStatusLine().toString());
                Util.log(response.getParams().toString());
                
				}
				// what is 0, and the status code travels in obj for the handler to unbox.
				Message message = handler.obtainMessage(0, code);
				handler.sendMessage(message);
			}
		};
		// Each tap starts a fresh thread, and the send button stays enabled while it runs.
		new Thread(r).start();
		
 
    }
}
