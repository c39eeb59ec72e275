/*
 * Shows one news article that arrives as a JSON string in the "news" extra. It then fetches a
 * fresh copy from the server, caches it in the local NEWS_DETAIL table, and lists it in a
 * sectioned ListView together with related articles and a comments entry. Worker threads do the
 * network and some database work and leave their results in shared fields (dataDetail,
 * dataRelated, arrayAds, jsFollow). They hand control back to the UI thread through runOnUiThread
 * or a Handler. The "referer" extra picks the detail endpoint and decides which sections, buttons
 * and banner ads appear. Share, follow, favorite and banner taps go through one click handler
 * keyed by view tag, and a Timer-driven banner rotation steps through the valid ads until none are
 * left, then slides the banner away.
 */
package com.apps.foundry.tempo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.foundry.tempo.adapter.NewsDetailAdapter;
import com.apps.foundry.tempo.adapter.NewsDetailButtonCommentAdapter;
import com.apps.foundry.tempo.adapter.NewsDetailRelatedAdapter;
import com.apps.foundry.tempo.adapter.NewsDetailRelatedHeaderAdapter;
import com.apps.foundry.tempo.adapter.SeparatedListAdapter;
import com.apps.foundry.tempo.application.AppDelegate;
import com.apps.foundry.tempo.component.AsyncImageLoader;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.HTMLDecoder;
import com.apps.foundry.tempo.component.Service;
import com.apps.foundry.tempo.component.TempoPersistentData;
import com.apps.foundry.tempo.component.TempoPersistentData.PersistentTable;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.element.LastUpdateView;
import com.apps.foundry.tempo.element.LoadingIndicator;
import com.apps.foundry.tempo.element.NavigationView;
import com.apps.foundry.tempo.facebook.android.AsyncFacebookRunner;
import com.apps.foundry.tempo.facebook.android.DialogError;
import com.apps.foundry.tempo.facebook.android.Facebook;
import com.apps.foundry.tempo.facebook.android.FacebookError;
import com.apps.foundry.tempo.facebook.android.LoginButton;
import com.apps.foundry.tempo.facebook.android.SessionEvents;
import com.apps.foundry.tempo.facebook.android.SessionStore;
import com.apps.foundry.tempo.model.JsonModel;
import com.apps.foundry.tempo.wrapper.NewsDetailBtnCommentWrapper;
import com.apps.foundry.tempo.wrapper.NewsDetailRelatedWrapper;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedListActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the NavigationView listener, so the top bar's right (share) button reaches
 * navigationButtonDidTap, and as the click listener for every tagged button set up in onCreate.
 */
public class NewsDetailActivity extends TrackedListActivity 
								implements NavigationView.NavigationViewListener,View.OnClickListener {
	
	/**
	 * Created only in shareFacebook when no token is stored; LoginDialogListener and
	 * SessionListener read this same instance afterwards.
	 */
	private Facebook _facebook;
    private AsyncFacebookRunner _asyncRunner;
	private LoginButton _loginButton;
    
    /**
     * Registered with SessionEvents in shareFacebook; it saves the session on successful login and
     * clears it on logout.
     */
    private SessionListener mSessionListener = new SessionListener();
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Screen size is written into static Util fields so other classes can read it; it is
		// refreshed each time this screen is created.
		Util.screenWidth=getWindowManager().getDefaultDisplay().getWidth();
	    Util.screenHeight=getWindowManager().getDefaultDisplay().getHeight();

	    // Both fields point at this activity; _context is what the dialogs, database calls and the
	    // login listener use.
	    activity=this;
	    _context=this;
	    
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.setContentView(R.layout.news_detail);


	    // Each button's tag is the exact string onClick compares against, so a tag and its onClick
	    // branch must be changed together.
	    ImageButton bFacebook = (ImageButton) findViewById(R.id.btnFacebook);
	    bFacebook.setTag("share facebook");
	    bFacebook.setOnClickListener(this);
	    
	    ImageButton bTwitter= (ImageButton) findViewById(R.id.btnTwitter);
	    bTwitter.setTag("share twitter");
	    bTwitter.setOnClickListener(this);
	    	    
	    
	    ImageButton btnEmail = (ImageButton) findViewById(R.id.btnEmail);
	    btnEmail.setTag("share email");
	    btnEmail.setOnClickListener(this);
	    
	    // The parent layouts of the follow and favorite buttons are made visible further down, and
	    // only for the top-news and followed-news referers.
	    ImageButton btnFollow = (ImageButton) findViewById(R.id.btnFollowed);
	    btnFollow.setTag("follow");
	    btnFollow.setOnClickListener(this);
	    
	    ImageButton btnFavorite = (ImageButton) findViewById(R.id.btnFavorite);
	    btnFavorite.setTag("favorite");
	    btnFavorite.setOnClickListener(this);
		
	    
	    updateView = (LastUpdateView) findViewById(R.id.last_update_view);
	    lView=getListView();
	    
	    lBanner=(LinearLayout) findViewById(R.id.layoutBanner);
	    imgBanner=(ImageView) findViewById(R.id.imgBanner);
	    // The banner image is tagged so that taps on it reach adsClick through onClick.
	    imgBanner.setTag("adButton");
	    imgBanner.setOnClickListener(this);
	    
	    _loadingDialog = (LoadingIndicator) findViewById(R.id.loading_dialog);
	    _loadingDialog.setActivity(this);
	    // The indicator stays up until processResult finds a stored row, or the service call ends
	    // without one.
	    _loadingDialog.setShow(View.VISIBLE);
	    // Sections list in the order they are added: detail, related header, related items, then
	    // the comment button for non-citizen articles. Every sub-adapter starts empty and is
	    // filled later by processResult and processRelatedResult.
	    _adapter=new SeparatedListAdapter(this);
	    _newsAdapter=new NewsDetailAdapter(this,new ArrayList<JSONObject>(),lView);
	    _relatedHeaderAdapter= new NewsDetailRelatedHeaderAdapter(this,new ArrayList<String>());
	    _relatedAdapter= new NewsDetailRelatedAdapter(this,new ArrayList<JSONObject>(),lView);
	    _commentAdapter=new NewsDetailButtonCommentAdapter(this,new ArrayList<String>());
	    
	    _adapter.addSection("detail",_newsAdapter,true);
	    
	    _adapter.addSection("Related_header", _relatedHeaderAdapter,true);
	    _adapter.addSection("related_news",  _relatedAdapter,true);

		_navigationView=(NavigationView)findViewById(R.id.navigation_view);
		_navigationView.setShowRightButton(Global.NAVIGATION_RIGHT_BUTTON_TYPE.SHARE);
		_navigationView.addNavigationViewListener(this);
		// Sharing stays disabled until processResult finds a stored detail row.
		_navigationView.setEnableRightButton(false);
		
		lShare=(LinearLayout) findViewById(R.id.layoutShare);
		// Without extras nothing is parsed or loaded, and the list is left with empty sections.
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			String news=extras.get("news").toString();
			referer=extras.get("referer").toString();
			Util.log(news);
			try {
				// The first pass runs with false, so it shows the cached row if one exists, or the
				// passed-in item, before the network answer arrives.
				jsNews=new JSONObject(news);
				processResult(false);
			} catch (JSONException e){
				Util.log(e.getLocalizedMessage());
			}
			if(referer.equals(TOP_NEWS_PAGE_NAME)||referer.equals(FOLLOW_PAGE_NAME)){
				((LinearLayout) btnFollow.getParent()).setVisibility(View.VISIBLE);
				((LinearLayout) btnFavorite.getParent()).setVisibility(View.VISIBLE);
			}
			// Added after the related sections, so the comment button lists below them.
			if(!referer.equals(CITIZEN_PAGE_NAME)){
				_adapter.addSection("comment_button", _commentAdapter, true);
				_navigationView.setNavigationImageResource(R.drawable.bar_categories_news);
			}else{
				_navigationView.setNavigationImageResource(R.drawable.bar_categories_citizen);
			}
			// The detail request reads jsNews and referer, so it is started only after both have
			// been set above.
			loadDataInThread();
			if(!referer.equals(CITIZEN_PAGE_NAME)){
				// Citizen articles never request banner ads, so lBanner stays hidden for them.
				loadAdsInThread();
			}
		}
		// The adapter is attached last, after every section has been added.
		lView.setAdapter(_adapter);
	}
	
	/**
	 * Any exception from the request leaves dataDetail null. processResult(true) then catches the
	 * resulting failure and falls back to the stored row.
	 */
	public void loadDataInThread(){
		// Runs off the UI thread; it reads jsNews and referer and writes only dataDetail before
		// posting back.
		Thread thread = new Thread(){
			public void run(){
				Util.log("test");
				JsonModel json=new JsonModel(NewsDetailActivity.this);
			
				HashMap<String,Object> hRequest = new  HashMap<String,Object>();
				
				try {
					// A missing key is only logged, and the request is still sent with whatever
					// keys were set.
					hRequest.put("newsId", jsNews.get("newsId").toString());
					hRequest.put("categoryId", jsNews.get("categoryId").toString());
				}catch (JSONException e) {
					Util.log("error");
				}
				Util.log("request :"+hRequest.toString());
				try{
					// Citizen articles use their own endpoint.
					if(!referer.equals(CITIZEN_PAGE_NAME)){
						dataDetail=json.loadResponse("/newsDetail/", hRequest);
					}else{
					
						dataDetail=json.loadResponse("/citizenNewsDetail/", hRequest);
					}
				}catch(Exception e){
					Util.log("error"+e.getCause()+":"+e.getMessage());
					dataDetail=null;
				}
				// processResult touches adapters and views, so it is posted to the UI thread.
				runOnUiThread(new Runnable(){
					public void run(){
						processResult(true);
					}
				});
			}
		};
		thread.start();
		
		
	}
	
	
	/**
	 * With _fromService true, a response with code "200" replaces the stored row for this newsId
	 * and categoryId. Then, in both modes, the stored row becomes jsonResult. The passed-in jsNews
	 * is shown when no row exists yet.
	 */
	public void processResult(boolean _fromService){
		
		if(_fromService){
			try {
				jsonResult=null;
				// Only code "200" counts as success; any other code, or an exception, leaves
				// jsonResult null and the table untouched.
				if(dataDetail.get("code").toString().equals("200")){
					jsonResult=dataDetail.getJSONObject("result");
					// Listing fields from the passed-in item are copied onto the server result, so
					// the cached row carries them as well.
					jsonResult.put("shortContent", jsNews.get("shortContent"));
					jsonResult.put("isRead", jsNews.get("isRead"));
					jsonResult.put("thumbnailUrl", jsNews.get("thumbnailUrl"));
					jsonResult.put("channel", jsNews.get("channel"));
					jsonResult.put("channelName", jsNews.get("channelName"));
					JSONArray jsArray = new JSONArray();
					jsArray.put(jsonResult);
					//save database
					TempoPersistentData.deleteData(this, PersistentTable.NEWS_DETAIL,"newsId = "+DatabaseUtils.sqlEscapeString(jsonResult.get("newsId").toString())+" AND categoryId="+DatabaseUtils.sqlEscapeString(jsonResult.get("categoryId").toString()));
					TempoPersistentData.insertData(this, PersistentTable.NEWS_DETAIL, jsArray,null);	
				}else{
					jsonResult=null;
				}
			} catch (Exception e) {
				Util.log("error service:"+e.getMessage());
				jsonResult=null;
			}
		}
		
				
		// Cleared again in both modes, so what is shown comes only from the table or from jsNews,
		// never straight from the response.
		jsonResult=null;	
		//cek database
		try {
			JSONObject jsDatabase=TempoPersistentData.loadData(_context,PersistentTable.NEWS_DETAIL,"newsId = "+DatabaseUtils.sqlEscapeString(jsNews.get("newsId").toString())+" AND categoryId="+DatabaseUtils.sqlEscapeString(jsNews.get("categoryId").toString()),null);
			
			// loadData wraps the matching rows in a "results" array; only the first row is used.
			JSONArray jsArrDB=jsDatabase.getJSONArray("results");
			if(jsArrDB.length()>0){
				Util.log("load database:");
				jsonResult=jsArrDB.getJSONObject(0);
				// Related news is requested only for these three referers, and only once a cached
				// row exists, so each successful processResult call starts a new related request.
				if(referer.equals(TOP_NEWS_PAGE_NAME)||
				   referer.equals(CITIZEN_PAGE_NAME)||
				   referer.equals(FOLLOW_PAGE_NAME)){
					
					loadRelatedDataInThread();
				}
				// Cleared first so that repeated calls leave exactly one comments label.
				if(!referer.equals(CITIZEN_PAGE_NAME)){
					_commentAdapter.clear();
					_commentAdapter.add(getString(R.string.lbl_comments));
					_commentAdapter.notifyDataSetChanged();
				}
				
				// Sharing and hiding the loader happen only on this cached-row path; the null
				// branch below handles the other case.
				_navigationView.setEnableRightButton(true);
				_loadingDialog.setShow(View.INVISIBLE);
			}
		} catch (Exception e) {
			Util.log("error load");
		}
		
		// With nothing stored, the passed-in item is shown: on the first call from onCreate, and
		// after a service call that failed or gave another code, which also ends the loading.
		if(jsonResult==null){
			jsonResult=jsNews;
				try {
					jsonResult.put("thumbnailUrl", jsNews.get("thumbnailUrl"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			if(_fromService){
				_loadingDialog.setShow(View.INVISIBLE);
			}
		}
		
		
			
			// The detail section always holds exactly one item, the current jsonResult.
			_newsAdapter.clear();
			_newsAdapter.add(jsonResult);
			_newsAdapter.notifyDataSetChanged();
			_adapter.notifyDataSetChanged();
		
		
	}
	
	public void loadRelatedDataInThread(){
		Thread thread = new Thread(){
			public void run(){
				JsonModel json=new JsonModel(NewsDetailActivity.this);
			
				HashMap<String,Object> hRequest = new  HashMap<String,Object>();
				
				try {
					hRequest.put("newsId", jsNews.get("newsId").toString());
					hRequest.put("categoryId", jsNews.get("categoryId").toString());
				}catch (JSONException e) {
					Util.log("error");
				}
				// Fixed paging values 0 and 10 are sent as limit1 and limit2.
				hRequest.put("limit1", new Integer(0));
				hRequest.put("limit2", new Integer(10));
				try{
					// A failed request sets dataRelated to null, which processRelatedResult turns
					// into a null arrayRelated.
					dataRelated=json.loadResponse("/relatedNews/", hRequest);
				}catch(Exception e){
					dataRelated=null;
				}
				
				runOnUiThread(new Runnable(){
					public void run(){
						// Posted to the UI thread because it updates the related adapters.
						processRelatedResult(true);
					}
				});
			}
		};
		thread.start();
	}
	
	/**
	 * With false nothing is fetched, and the last arrayRelated is redrawn.
	 */
	public void processRelatedResult(boolean _isFromService){
		
		if(_isFromService){
			try {
				// Only code "200" with a "results" array fills arrayRelated; every other outcome
				// sets it to null.
				if(dataRelated.get("code").toString().equals("200")){
					arrayRelated=dataRelated.getJSONArray("results");
					
				}else{
					arrayRelated=null;
				}
			} catch (Exception e) {
				arrayRelated=null;
			}
			Util.log("test result");
		}
		
		// A null array leaves the related sections exactly as they were.
		if(arrayRelated!=null){
			
			// The header is added only when there is at least one related item, and it is cleared
			// first so there is never more than one.
			if(arrayRelated.length()>0){
				_relatedHeaderAdapter.clear();
				_relatedHeaderAdapter.add(getString(R.string.lbl_related_news_header));
				_relatedHeaderAdapter.notifyDataSetChanged();
			}
			_relatedAdapter.clear();
				// Entries that cannot be read as JSON objects are skipped by the empty catch, and
				// the rest are still added.
				for(int i = 0; i<arrayRelated.length();i++){
					try {
						
							
						_relatedAdapter.add(arrayRelated.getJSONObject(i));
							
						
					Util.log(arrayRelated.getJSONObject(i).toString());	
					} catch (Exception e) {
						
					}
				}
				if(!_relatedAdapter.isEmpty()){
					_relatedAdapter.notifyDataSetChanged();
				}
		
				
			Util.log(jsonResult.toString());
			_adapter.notifyDataSetChanged();
		
			
		}
		
	}

	@Override
	public void onClick(View v) {
		Util.log("onclick");
		if(v.getTag().equals("share")){
			try {
				Util.log(jsonResult.toString());
				if(jsonResult!=null){
					if(jsonResult.get("content")!=null){
						layoutShowHide();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}else if(v.getTag().equals("share facebook")){
			// The social and email branches share jsonResult, the detail currently displayed.
			shareFacebook();
		}else if(v.getTag().equals("share twitter")){
			shareTwitter();
		}else if(v.getTag().equals("share email")){
			shareEmail();
		}else if(v.getTag().equals("follow")){
			// Follow and favorite first check the local caps and may ask to drop the oldest entry
			// before saving.
			checkMaxFollowed();
		}else if(v.getTag().equals("favorite")){
			checkMaxFavorite();
		}else if(v.getTag().equals("adButton")){
			Util.log("ads click");
			adsClick();
		}
	}
	
	public void loadComment(){
		Util.log("laod comment");
		// The comment screen receives the original passed-in item, not the refreshed jsonResult.
		Intent comment =new Intent(this,Comment.class);
		comment.putExtra("news", jsNews.toString());
		startActivity(comment);
	}
	
	 /*
     * Shows or hides the share layout
     */
    public void layoutShowHide(){
    	// The visibility of lShare decides the direction: a visible share bar is hidden, anything
    	// else is shown.
    	if(lShare.getVisibility()==View.VISIBLE){

    		// Hiding slides the list up by the share bar's height over 50 ms; the bar is set to
    		// GONE only in onAnimationEnd, so the layout change happens after the slide.
    		TranslateAnimation transAnimation=new TranslateAnimation(0,0,0,0-lShare.getHeight());
        	transAnimation.setDuration(50);
        	transAnimation.setFillEnabled(true);
        	transAnimation.setFillBefore(true);
        	transAnimation.setAnimationListener(new Animation.AnimationListener(){
        		public void onAnimationEnd(Animation animation) {
        			Util.log("animasi start gone");
        			lShare.setVisibility(View.GONE);
        		}
				public void onAnimationRepeat(Animation animation) {
					
				}

				public void onAnimationStart(Animation animation) {
					
				}
        	});
        	lView.startAnimation(transAnimation);
        	
    	}else{
	    	
	    	// The bar is made visible first; the list then starts shifted up by its height and
	    	// slides down to rest, so with a 120 px bar it moves from -120 to 0 over 150 ms.
	    	lShare.setVisibility(View.VISIBLE);
	       	Util.log("list share1="+lShare.getHeight());
	        
	    	TranslateAnimation transAnimation=new TranslateAnimation(0,0,0-lShare.getHeight(),0);
	    	transAnimation.setDuration(150);
	    	transAnimation.setFillEnabled(true);
	    	transAnimation.setFillBefore(true);
	    	transAnimation.setAnimationListener(new Animation.AnimationListener(){
	    		public void onAnimationEnd(Animation animation) {
	    			
	    		}
				public void onAnimationRepeat(Animation animation) {
					
				}

				public void onAnimationStart(Animation animation) {
					Util.log("animasi end view");
					lShare.setVisibility(View.VISIBLE);
				}
	    	});
	    	// The animation is attached to the list and run through startLayoutAnimation rather
	    	// than startAnimation as in the hide branch.
	    	lView.setAnimation(transAnimation);
	    	lView.startLayoutAnimation();
	    	
    	}
    	
    } 
    
    /**
     * The ad currently on the banner; adsClick reads it, and animateAds and changeAds replace it.
     */
    JSONObject jsonCurrentAds;
    String referer;
    /**
     * A loader separate from _asyncImageloader, used only for banner images, on both worker and
     * timer threads.
     */
    AsyncImageLoader _adsAsyncImageLoader = new AsyncImageLoader();
    /** Runs every step of the ad rotation; cancelled in onDestroy. */
    Timer _adsTimer = new Timer();
    /**
     * The item parsed from the "news" extra; every request takes its ids, channel or topic from
     * it.
     */
    JSONObject jsNews=null;
    /**
     * dataDetail, dataRelated and dataAds are replaced by worker threads and read back on the UI thread
     * after runOnUiThread or a Handler message.
     */
    JSONObject dataDetail = new JSONObject();
    JSONObject dataRelated = new JSONObject();
    JSONObject dataAds = new JSONObject();
    
    SeparatedListAdapter _adapter;
    NewsDetailAdapter _newsAdapter;
    NewsDetailRelatedHeaderAdapter _relatedHeaderAdapter;
    NewsDetailRelatedAdapter _relatedAdapter;
    NewsDetailButtonCommentAdapter _commentAdapter;

    
    
    LoadingIndicator _loadingDialog;
    
    
    
	/**
	 * Kept between calls so that processRelatedResult(false) can redraw the last result.
	 */
	JSONArray arrayRelated=null;
	/**
	 * Shared by the ad thread, animateAds and the timer tasks; entries outside their validity
	 * window are replaced by JSONObject.NULL so indexes stay fixed.
	 */
	JSONArray arrayAds=null;
    ListView lView;
    ImageButton btnShare;
    LinearLayout lShare;
    LinearLayout lBanner;
    ImageView imgBanner;
    TextView txtContent;
    /**
     * The detail shown and shared: either the cached row or jsNews.
     */
    JSONObject jsonResult=null;
    
    private Activity _context;
    
    /**
     * Compared with the "referer" extra to pick endpoints, sections, buttons and ads.
     */
    private static final String CITIZEN_PAGE_NAME="citizen_news";
    private static final String TOP_NEWS_PAGE_NAME="top_news";
    private static final String FAVORITE_PAGE_NAME="favorite_news";
    private static final String FOLLOW_PAGE_NAME="followed_news";
    /**
     * Caps checked before saving: up to 100 favorites and 5 followed topics, counting entries
     * other than the current one.
     */
    private static final int FAVORITE_MAX=100;
    private static final int FOLLOW_MAX=5;

    /**
     * Key passed to each Flurry session started in onResume.
     */
    private static final String FLURRY_KEY="YOUR_FLURRY_API_KEY";

    
    AsyncImageLoader _asyncImageloader =new AsyncImageLoader();

    LastUpdateView updateView;
    /**
     * Shown while followArticle waits on the network; the handler dismisses it on both success and
     * failure.
     */
    ProgressDialog postDialog;
    
    NewsDetailActivity activity;
    NavigationView _navigationView;
    /**
     * Written by the follow worker thread and read by its handler, which stores it in
     * FOLLOWED_NEWS.
     */
    JSONArray jsFollow=null;
    
    ArrayList<JSONObject> listRelated = new ArrayList<JSONObject>();

    JSONObject jsonExtra = new JSONObject();
	

	    @Override
		public void onResume(){
			super.onResume();
			// The Flurry session starts on every resume and ends in onStop.
			FlurryAgent.onStartSession(this,FLURRY_KEY);
				
		}
		@Override
		public void onStop(){
			super.onStop();
			FlurryAgent.onEndSession(this);
			  
			
		}
		@Override
		public void onDestroy(){
			super.onDestroy();
			// Stops pending ad-rotation tasks once the screen is gone; a cancelled Timer accepts
			// no new tasks.
			_adsTimer.cancel();
		}
      
	private final class LoginDialogListener implements Facebook.DialogListener {

		/**
		 * After a successful login, stores the token, fetches the profile from the Graph API
		 * synchronously inside this callback, commits the preferences, then opens the post screen.
		 */
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
			Util.log("auth success");
			SharedPreferences preferences = getSharedPreferences("Tempo", MODE_PRIVATE);
			// When no account preference exists, "fb" is used; the Facebook email is saved as
			// userEmail only when the preference is "fb".
			String preferredAccount = preferences.getString("preferredAccount", "fb");
		    SharedPreferences.Editor editor = preferences.edit();
			try {
				editor.putString("preferredAccount", preferredAccount);
		    	// The token is stored URL-decoded; a stored non-empty token is what lets
		    	// shareFacebook skip the login next time.
		    	editor.putString("facebook_token", URLDecoder.decode(_facebook.getAccessToken(),"UTF-8"));
		    	
					String token =_facebook.getAccessToken();
					String response=Service.connectToGMap("https://graph.facebook.com/me?access_token="+token);
					
					JSONObject jsonResp = new JSONObject(response);
					editor.putString("facebook_username",jsonResp.getString("name"));
					if(preferredAccount.equals("fb")){
						editor.putString("userEmail",jsonResp.getString("email"));
					}
					
					Util.log(response);
				
			} catch (UnsupportedEncodingException e) {
				// If encoding or JSON parsing fails, the values put so far are still committed
				// below.
				e.printStackTrace();
			} catch (JSONException e) {
			}
			         
			editor.commit();

			Intent intent=new Intent(_context,FacebookPost.class);
			// NEW_TASK is set because the activity is started through _context from a listener
			// callback.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("news_detail", jsonResult.toString());
			intent.putExtra("referer", referer);
			_context.startActivity(intent);
		}
		
		/**
		 * Dialog errors, Facebook errors and cancellation are all reported to SessionEvents as
		 * login errors.
		 */
		public void onError(DialogError e) {
			SessionEvents.onLoginError(e.getMessage());
		}
		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}
		
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}
    
    /*
     * Ads
     */
    
    public void loadAdsInThread(){
    	// Created on the calling UI thread, so animateAds runs there when the worker posts its
    	// message.
    	Handler _handler=new Handler(){
			public void handleMessage(Message msg){
				
				animateAds();
			}
			
		};
    	Thread _thread=new Thread(){
    		public void run(){
    			JsonModel json=new JsonModel(NewsDetailActivity.this);
    			HashMap<String,Object> hRequest = new  HashMap<String,Object>();
				try {
					// Ads are requested for the article's channel at the fixed position "2".
					hRequest.put("channel", jsNews.get("channel").toString());
					hRequest.put("position", "2");
				}catch (Exception e) {
					
				}
				try{
						dataAds=json.loadResponse("/ads/", hRequest);
						Util.log(dataAds.get("code").toString());
						// Code "200" tags each ad with channel and position and replaces the
						// cached rows for that pair; "300" only clears them; any other code keeps
						// the cache as it is.
						if(dataAds.get("code").toString().equals("200")){
							arrayAds=dataAds.getJSONArray("results");
							
							for(int i=0;i<arrayAds.length();i++){
								arrayAds.getJSONObject(i).put("channel", jsNews.getString("channel"));
								arrayAds.getJSONObject(i).put("position", "2");
							}
			    			TempoPersistentData.deleteData(_context, PersistentTable.ADS, "channel="+DatabaseUtils.sqlEscapeString(jsNews.get("channel").toString())+" and position='2'");
			    			TempoPersistentData.insertData(_context, PersistentTable.ADS, arrayAds, null);
			    		}else if(dataAds.get("code").toString().equals("300")){
			    			TempoPersistentData.deleteData(_context, PersistentTable.ADS, "channel="+DatabaseUtils.sqlEscapeString(jsNews.get("channel").toString())+" and position='2'");
			    		}
						
				    // The table is read in every case, and validFrom and validTo are in seconds,
				    // so they are scaled by 1000 to compare with the current milliseconds.
				    String sql = "channel = "+DatabaseUtils.sqlEscapeString(jsNews.get("channel").toString())+" AND position = '2' AND validFrom * 1000 <= "+System.currentTimeMillis() 
				    		+ " AND validTo * 1000 >= "+System.currentTimeMillis();
			    	
	    			JSONObject jsDb=TempoPersistentData.loadData(_context, PersistentTable.ADS,sql,null);
	    			
	    			if(jsDb.get("code").toString().equals("200")){
	    				arrayAds=jsDb.getJSONArray("results");
	    				
	    			}else{
	    				arrayAds=null;
	    			}
    				
				}catch (Exception e) {
	    			// A network or database failure is only logged; arrayAds then holds whatever
	    			// it had before, possibly the unfiltered results.
	    			Util.log("error db"+e.getMessage());
						
				}
						
				
				try{
					if(arrayAds!=null){
						long lDateNow=new Date().getTime();
						Util.log("validasi tanggal");
						for(int i = 0; i<arrayAds.length();i++){
							// Appending "000" multiplies the seconds by 1000, so "1500" becomes
							// 1500000 ms.
							long lValidFrom=Long.parseLong(arrayAds.getJSONObject(i).get("validFrom").toString()+"000");
							long lValidTo=Long.parseLong(arrayAds.getJSONObject(i).get("validTo").toString()+"000");
							
							// Only ads strictly inside their window are kept and marked "ads"; the
							// others become JSONObject.NULL rather than being removed, so later
							// indexes still line up.
							if(lValidFrom<lDateNow&&lValidTo>lDateNow){
								arrayAds.getJSONObject(i).put("ads", "true");
								String url=arrayAds.getJSONObject(i).get("thumbnailUrl").toString();
								// The image is fetched here on the worker thread, and the result
								// is only logged.
								Drawable drawable = _adsAsyncImageLoader.loadDrawableWithoutCallBack(url);
								if(drawable==null){
									Util.log(url+"=null");
								}else{
									Util.log(url+"!=null");
								}
							}else{
								arrayAds.put(i, JSONObject.NULL);
							}
						}	
						
						// The message is sent whenever arrayAds is non-null, even if every entry
						// was nulled.
						Message message=_handler.obtainMessage();
						_handler.sendMessage(message);
					}
				}catch(JSONException e){
	        		Util.log(e.getClass()+" : "+e.getMessage()+":"+e.getCause());
        		}
    		}
    	};
    	
    	_thread.start();
    }
    
    public void animateAds(){
    	Util.log("animate ads");
    	String url="";
    	int i=0;
		// Scans from the start for the first entry with a non-empty thumbnailUrl; JSONObject.NULL
		// entries make getJSONObject throw, and the catch lets i move on.
		while(url.equals("")&i<arrayAds.length()){
			try{					
				jsonCurrentAds= arrayAds.getJSONObject(i);
				url=arrayAds.getJSONObject(i).get("thumbnailUrl").toString().trim();
				String adUrl=arrayAds.getJSONObject(i).get("detailUrl").toString();
				Util.log("url="+url);
				Util.log("adUrl="+adUrl);
					Drawable drawable = _adsAsyncImageLoader.loadDrawableWithoutCallBack(url);
					if(drawable==null){
						// When the image for a found ad cannot be loaded, the banner is never
						// shown and no rotation is scheduled.
						return;
					}
					
					
					arrayAds.getJSONObject(i).put("image", url);
					
									
				}catch (JSONException e) {
					Util.log("error");
				}
			
				i++;
    		}
    	
    	// i has already moved one past the entry found, so the entry is i-1; for [NULL, ad] the
    	// loop ends with i = 2 and index = 1.
    	final int index=i-1;
    	
    	if(!url.equals("")){
    		
    		// The image is loaded again on a separate thread, and the banner is updated on the UI
    		// thread.
    		Thread thread = new Thread(){
    			public void run(){
    				Drawable drawable = null;
    				try{
    					drawable = _adsAsyncImageLoader.loadDrawableWithoutCallBack(arrayAds.getJSONObject(index).get("thumbnailUrl").toString());
    				}catch(Exception e){
    					Util.log(e.getMessage());
    				}
    				int height=drawable.getIntrinsicHeight();
    				Util.log(drawable.toString());
    				final Drawable adDrawable=drawable;
    				runOnUiThread(new Runnable() {
						public void run() {
							imgBanner.setImageDrawable(adDrawable);
			    			Util.log("animasi start");
							Util.log("height"+height);
							// The banner starts shifted down by the image's height and slides up
							// into place over one second.
							TranslateAnimation transAnimation=new TranslateAnimation(0,0,0+height,0);
			    	    	transAnimation.setDuration(1000);
			    	    	transAnimation.setFillEnabled(true);
			    	    	transAnimation.setFillBefore(true);
			    	    	transAnimation.setAnimationListener(new Animation.AnimationListener(){
			    	    		public void onAnimationEnd(Animation animation) {
			    	    			
			    	    			// The ad's "duration" is in seconds, with 1 used when the
			    	    			// field is missing, so "5" gives 5 × SECS_TO_MILLIS.
			    	    			String sTimer="1";
			    	    			try{
			    	    				sTimer=arrayAds.getJSONObject(index).get("duration").toString();
			    	    			}catch(JSONException ee){
			    	    				ee.printStackTrace();
			    	    			}
			    	    			long duration=Long.parseLong(sTimer)*Global.SECS_TO_MILLIS;
			    	            	Util.log("duration ="+duration);
			    	    			// The task fires once after the ad's duration, moves on to the
			    	    			// next ad, and cancels itself, so its 1000 ms period is never
			    	    			// used.
			    	    			_adsTimer.scheduleAtFixedRate(new TimerTask(){
			    	    				
			                     		@Override
			                     		public void run() {
			                     			changeAds(arrayAds,index);
			                     			this.cancel();
			                     		}
			                     	}, duration,1000);
			    	    		}
			    				public void onAnimationRepeat(Animation animation) {
			    					
			    				}

			    				public void onAnimationStart(Animation animation) {
			    					Util.log("ads end view");
			    					lBanner.setVisibility(View.VISIBLE);
			    				}
			    	    	});
			    	    	
			    	    	lBanner.startAnimation(transAnimation);
						}
					});
    					    		
    				
    			}
    		};
    		thread.start();
    	}
	    
		
    }
    
    
    public void changeAds(final JSONArray jsAds, final int index){
    	// The ad to show is at index + 1; index is the one currently on the banner.
    	final int nextIndex=index+1;
    	try{
			// Only a probe: it throws for a nulled, out-of-range or image-less entry, which sends
			// control to the skip branch.
			jsAds.getJSONObject(nextIndex).get("thumbnailUrl").toString();
			jsonCurrentAds=jsAds.getJSONObject(nextIndex);
			
		}catch (Exception e) {
			Thread thread= new Thread(){
				public void run(){
					// Skipping goes on while index + 1 < length - 1. With 4 entries and a bad
					// entry 1 from index 0, it recurses with 1; if entry 2 is bad as well, 2 < 3
					// fails and the banner is hidden.
					if(index+1<jsAds.length()-1){
						changeAds(jsAds, index+1);
					}else{
						hideAds(index);
					}
				}
			}; 
			thread.start();
			return;
		}
		try{
			Util.log("test "+String.valueOf(index));
			Drawable drawable = null;
			// One attempt: the loader gives null when the image cannot be had, and asking again at
			// once would loop without end, so this ad then shows no image for its duration.
			while(drawable==null){
				try{
					drawable = _adsAsyncImageLoader.loadDrawableWithoutCallBack(jsAds.getJSONObject(index+1).get("thumbnailUrl").toString());
					break;
				}catch(Exception e){
					drawable=null;
					Util.log("test error ="+String.valueOf(e.getClass())+"-"+e.getMessage());
				}
				break;
			}
			
			final Drawable adDrawable=drawable;
			// changeAds runs on timer or worker threads, so the view is updated on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					imgBanner.setImageDrawable(adDrawable);
					
				}
			});
			String sTimer="1";
			try{
				// The duration comes from the ad just put on the banner, defaulting to 1 second.
				sTimer=jsAds.getJSONObject(nextIndex).get("duration").toString();
			}catch(JSONException ee){
				ee.printStackTrace();
				Util.log("error duration");
			}
			long duration=Long.parseLong(sTimer)*Global.SECS_TO_MILLIS;
			Util.log("duration="+duration);
			// Each TimerTask cancels itself on its first run, so the 5000 ms period never fires.
			// The rotation continues only because every step schedules a new task.
			if(index+1<jsAds.length()-1){
				_adsTimer.scheduleAtFixedRate(new TimerTask(){
					public void run() {
						changeAds(jsAds, index+1);
						this.cancel();
					}
				}, duration,5000);
			}else{
				// After the last entry has been shown, the next step hides the banner. With 3
				// entries, index 0 shows entry 1 and schedules index 1, which shows entry 2 and
				// then schedules hideAds.
				_adsTimer.scheduleAtFixedRate(new TimerTask(){
					public void run() {
						hideAds(index);
						this.cancel();
					}
				}, duration,5000);
			}
			
		}catch(Exception e){
			Util.log(e.getMessage()+"-"+e.getCause());
		}
    	
    }
    
    /**
     * Reads the ad on the banner at tap time; any exception, including a tap before an ad is set,
     * is swallowed and nothing opens.
     */
    public void adsClick(){
    	try{
    		JSONObject banner=jsonCurrentAds;
			// Types "2" and "5" open detailUrl in BrowserActivity; "2" logs an image event and "5"
			// a URL event.
			if((banner.getString("detailType").equals("2"))||
			(banner.getString("detailType").equals("5"))
			){
				HashMap<String,String> flurryData = new HashMap<String,String>();
				flurryData.put("thumbnailUrl",banner.getString("thumbnailUrl"));
				flurryData.put("detailUrl",banner.getString("detailUrl"));
				flurryData.put("detailType",banner.getString("detailType"));
				if(banner.getString("detailType").equals("2")){
					FlurryAgent.onEvent("BANNER_IMAGE_TAPPED",flurryData);
				}else{
					FlurryAgent.onEvent("BANNER_URL_TAPPED",flurryData);
				}
				
				
				Intent intent=new Intent(NewsDetailActivity.this,BrowserActivity.class);
				intent.putExtra("url", banner.getString("detailUrl"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}else if(banner.getString("detailType").equals("3")){
				HashMap<String,String> flurryData = new HashMap<String,String>();
				flurryData.put("thumbnailUrl",banner.getString("thumbnailUrl"));
				flurryData.put("detailUrl",banner.getString("detailUrl"));
				flurryData.put("detailType",banner.getString("detailType"));
				FlurryAgent.onEvent("BANNER_VIDEO_TAPPED",flurryData);
				Intent i=new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(banner.getString("detailUrl")), "video/mp4");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				
			}else if(banner.getString("detailType").equals("4")){
				HashMap<String,String> flurryData = new HashMap<String,String>();
				flurryData.put("thumbnailUrl",banner.getString("thumbnailUrl"));
				flurryData.put("detailUrl",banner.getString("detailUrl"));
				flurryData.put("detailType",banner.getString("detailType"));
				FlurryAgent.onEvent("BANNER_AUDIO_TAPPED",flurryData);
				Intent i=new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(banner.getString("detailUrl")), "audio/mp3");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}catch(Exception e){
			
		}
    }
    /**
     * pos is only logged; the banner slides down by its own height over 500 ms and is set to GONE
     * when the slide ends.
     */
    public void hideAds(final int pos){
    	Util.log("hide ads:"+pos);
    	runOnUiThread(new Runnable(){
    		public void run(){
    			TranslateAnimation transAnimation=new TranslateAnimation(0,0,0,0+lBanner.getHeight());
	        	transAnimation.setDuration(500);
	        	transAnimation.setFillEnabled(true);
	        	transAnimation.setFillBefore(true);
	        	transAnimation.setAnimationListener(new Animation.AnimationListener(){
	        		public void onAnimationEnd(Animation animation) {
	        			Util.log("animasi start gone");
	        			lBanner.setVisibility(View.GONE);
	        		}
					public void onAnimationRepeat(Animation animation) {
						
					}
	
					public void onAnimationStart(Animation animation) {
						
					}
	        	});
	        	lBanner.startAnimation(transAnimation);
    		}
    	});
    	
    }
    
    public void shareEmail(){
    	try {
			// "created" is in seconds; appending "000" turns "1500" into 1500000 ms for the
			// formatter, which uses the device locale.
			long lDate = Long.parseLong(jsonResult.get("created").toString()+"000");
	    	SimpleDateFormat df = new SimpleDateFormat("EEEE, dd MMMM yyyy | HH:mm");
	    	String dt=df.format(lDate);
	    	
    		// The body is built as HTML and turned into styled text by Html.fromHtml before it is
    		// put in EXTRA_TEXT.
    		String messageBody ="-----<br/>"+getString(R.string.lbl_sent_from_tempo_interaktif)+"<br/>-----<br/><br/>"+getString(R.string.lbl_lihat_berita)+"&nbsp;<a href=\""+jsonResult.get("newsUrl").toString()+"\">"+jsonResult.get("newsUrl").toString()+"</a><br><br>"+Util.removeNewLine(HTMLDecoder.decode(jsonResult.get("title").toString()))+"<br><br>"+dt+"<br><br>"+jsonResult.get("shortContent").toString();
    		String subject="Tempo.co - "+Util.removeNewLine(HTMLDecoder.decode(jsonResult.get("title").toString()));
    		
    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    		emailIntent.setType("text/html");
    		
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(messageBody));
    		// A missing field in jsonResult throws, and the empty catch then leaves the tap
    		// without effect.
    		startActivity(Intent.createChooser(emailIntent, "Email:"));
		} catch (Exception e) {
			
		}
    }
    
    public void shareFacebook(){
    	
    	// An empty stored token starts the login flow; any stored token goes straight to the post
    	// screen.
    	if(getSharedPreferences("Tempo", MODE_PRIVATE).getString("facebook_token", "").equals("")){
			_facebook = new Facebook();
	        

	        _asyncRunner = new AsyncFacebookRunner(_facebook);
	        
	        // The same listener object receives both auth and logout events, so it saves or clears
	        // the session.
	        SessionEvents.addAuthListener(mSessionListener);
	        SessionEvents.addLogoutListener(mSessionListener);
	        
	        _facebook.authorize(_context,
            	  "YOUR_FACEBOOK_APP_ID",Global.PERMISSIONS, new LoginDialogListener());
		}else{
			/**
    		 * jika sudah login dengan facebook langsung masuk post
    		 */
			Intent intent=new Intent(this,FacebookPost.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("news_detail", jsonResult.toString());
			intent.putExtra("referer", referer);
			startActivity(intent);
			
			
    	}
    }
    
    public void shareTwitter(){
    	
    	// The activity starts even when the extras could not be read, because the catch only skips
    	// the putExtra calls.
    	Intent intent=new Intent(this,TwitterPost.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			intent.putExtra("tinyUrl", jsonResult.getString("newsTinyUrl"));
			intent.putExtra("title", jsonResult.getString("title"));
			intent.putExtra("referer", referer);
		}
		catch (Exception e){
			
		}
		startActivity(intent);
    	
    }
    
    /*
     * Modul favorite
     */
    public void checkMaxFavorite(){
    	try {
			
    		// Counts favorites other than this article ("<>" on either id), oldest first by _id,
    		// so results[0] is the one to drop.
    		final JSONObject jsData=TempoPersistentData.loadData(_context, PersistentTable.FAVORITES, "newsId<>"+DatabaseUtils.sqlEscapeString(jsonResult.get("newsId").toString())+" or categoryId<>"+DatabaseUtils.sqlEscapeString(jsonResult.get("categoryId").toString()), "_id ASC");
			String sMessage=getString(R.string.msg_favorite_max);
			// At 100 or more others, Yes deletes the oldest and saves this article, and No saves
			// nothing.
			if(jsData.getJSONArray("results").length()>=FAVORITE_MAX){
				AlertDialog.Builder builder = new AlertDialog.Builder(_context);
	    		builder.setMessage(sMessage).setCancelable(false)
	    		   	   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    		                public void onClick(DialogInterface dialog, int id) {
	    		                	try{
	    		                		
	    		                		TempoPersistentData.deleteData(_context, PersistentTable.FAVORITES, "newsId="+DatabaseUtils.sqlEscapeString(jsData.getJSONArray("results").getJSONObject(0).get("newsId").toString()) +
	    		                				" and categoryId="+DatabaseUtils.sqlEscapeString(jsData.getJSONArray("results").getJSONObject(0).get("categoryId").toString()));
			    		            	// Runs only after the oldest row has been deleted; a
			    		            	// failure in either step is swallowed.
			    		            	favoriteArticle();
	    		                	}catch(Exception e){
	    		                		
	    		                	}
		    		            		    		                	
	    		                }
	    		            })
	    		           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	    		                public void onClick(DialogInterface dialog, int id) {
	    		                     dialog.cancel();
	    		                }
	    		          });
	    		AlertDialog alert = builder.create();
	    		alert.show();
			}else{
				favoriteArticle();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    
	public void checkMaxFollowed(){
    	try {
			
    		// Counts followed topics other than this article's, oldest first; @topic1@ becomes the
    		// new topic and @topic2@ the oldest.
    		JSONObject jsData=TempoPersistentData.loadData(_context, PersistentTable.FOLLOWED_TOPICS, "topicId<>"+DatabaseUtils.sqlEscapeString(jsonResult.get("topicId").toString()), "_id ASC");
			String sMessage=getString(R.string.msg_follow_max);
			if(jsData.getJSONArray("results").length()>=FOLLOW_MAX){
				sMessage=sMessage.replace("@topic1@", jsonResult.getString("topicTitle"));
				sMessage=sMessage.replace("@topic2@", jsData.getJSONArray("results").getJSONObject(0).getString("topicTitle"));
				AlertDialog.Builder builder = new AlertDialog.Builder(_context);
	    		builder.setMessage(sMessage).setCancelable(false)
	    		   	   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    		                public void onClick(DialogInterface dialog, int id) {
	    		                	try{
			    		            	// Yes goes straight to followArticle, which drops the
			    		            	// oldest topic itself once the table holds 5 or more.
			    		            	followArticle();
		    		                	}catch(JSONException e){
		    		                		Util.log("error follow"+e.getMessage()+":"+e.getClass());
		    		                	}
	    		                	
	    		                }
	    		            })
	    		           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	    		                public void onClick(DialogInterface dialog, int id) {
	    		                     dialog.cancel();
	    		                }
	    		          });
	    		AlertDialog alert = builder.create();
	    		alert.show();
			}else{
				followArticle();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Shows a progress dialog, then fetches news for the topic on a worker thread using newsLimit1
     * 0 and newsLimit2 10. The handler saves the follow only when the response code is "200";
     * otherwise (message what 1) it closes the dialog with the error toast and saves nothing.
     */
    public void followArticle() throws JSONException{
    	String sMessage=getString(R.string.msg_following_news);
    	sMessage=sMessage.replace("@topicTitle@", jsonResult.getString("topicTitle"));
    	postDialog = ProgressDialog.show(
                this, "", sMessage , true);

    		
    		// Created on the UI thread, so the database writes, dialog and toast in handleMessage
    		// run there.
    		final Handler handler=new Handler(){
    			public void handleMessage(Message msg){
    			
    				try{
						// Message what 1 is thrown as an exception so the failure path shares the
						// error toast in the catch.
						if(msg.what==1){
							throw new JSONException("follow request failed");
						}
		            	
						JSONArray jsArray=new JSONArray();
				    	JSONObject jsObject=new JSONObject();
				    	jsObject.put("channel",jsonResult.get("channel"));
				    	jsObject.put("channelName", jsonResult.get("channelName"));
				    	jsObject.put("topicId",jsonResult.get("topicId"));
				    	jsObject.put("topicTitle",jsonResult.get("topicTitle"));
				    	Util.log("save to database");
				    	
		            	// The cached news for this topic is replaced by the freshly fetched
		            	// jsFollow items.
		            	TempoPersistentData.deleteData(_context, PersistentTable.FOLLOWED_NEWS, "topicId="+DatabaseUtils.sqlEscapeString(jsonResult.get("topicId").toString()));
			            TempoPersistentData.insertData(_context, PersistentTable.FOLLOWED_NEWS,jsFollow,null); 
				    	
						JSONObject jsData=TempoPersistentData.loadData(_context, PersistentTable.FOLLOWED_TOPICS, "topicId="+DatabaseUtils.sqlEscapeString(jsonResult.get("topicId").toString()), null);
			            postDialog.dismiss();
			            // A topic that is already followed is deleted and then reinserted below,
			            // which moves it to the newest position.
			            if(jsData.getJSONArray("results").length()>0){
			            	TempoPersistentData.deleteData(_context, PersistentTable.FOLLOWED_TOPICS, "topicId="+DatabaseUtils.sqlEscapeString(jsonResult.get("topicId").toString()));
			            }else{
			            	
			            	JSONArray jsArr = TempoPersistentData.loadData(_context, PersistentTable.FOLLOWED_TOPICS, null, "_id ASC").getJSONArray("results");
			            	// With 5 or more topics, the table is cleared and every topic except
			            	// the oldest (first by _id) is reinserted, followed by the new one.
			            	// For example, A B C D E becomes B C D E plus the new topic.
			            	if(jsArr.length()>=FOLLOW_MAX){
				            	for(int i= 0;i<jsArr.length()-1;i++){
				            		jsArray.put(jsArr.getJSONObject(i+1));
				            	}
				            	TempoPersistentData.deleteData(_context, PersistentTable.FOLLOWED_TOPICS, null);
			            	}
			            	
			            }
			            jsArray.put(jsObject);
				    	
				    	TempoPersistentData.insertData(_context, PersistentTable.FOLLOWED_TOPICS, jsArray,null); 
				    	// The timestamp key is the page name plus topicId, so topic "42" is saved
				    	// under "followed_news42".
				    	updateView.saveTimestamp(FOLLOW_PAGE_NAME+jsObject.getString("topicId"));
				    	
				    	 
				    	String sTitle=getString(R.string.msg_follow_success);
				    	sTitle=sTitle.replace("@topicTitle@", jsonResult.getString("topicTitle"));
				    	Util.log("message="+sTitle);
				    	Toast.makeText(_context, sTitle, 3*1000).show();
			            
			            ((AppDelegate)getApplicationContext()).setIsFollowedShouldRefresh(true);
			            
			           	}catch (Exception e) {
			           		Util.log("error"+e.getMessage()+":"+e.getClass());
    	    				String sTitle=getString(R.string.msg_follow_error);
				    		try {
								sTitle=sTitle.replace("@topicTitle@", jsonResult.getString("topicTitle"));
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
				    		Util.log("message="+sTitle);
			            	postDialog.dismiss();
				    		Toast.makeText(_context, sTitle, 3*1000).show();
					}			
    			}
    			
    		};
    		
    		Thread thread = new Thread(){
    			public void run(){
    				JSONObject jsonFollow=null;
    				JsonModel json=new JsonModel(NewsDetailActivity.this);
    				HashMap<String, Object> hRequest=new HashMap<String, Object>();
    				try {
    					ArrayList<String> arrayId =new ArrayList<String>();
    					
    					// The request carries a one-element list of topic ids, taken from jsNews.
    					arrayId.add(jsNews.get("topicId").toString());
    					hRequest.put("topicIds", arrayId);
					} catch (JSONException e) {
						Util.log("error");
					}
    				hRequest.put("newsLimit1",new Integer(0));
    				hRequest.put("newsLimit2",new Integer(10));
    	
	    	    	
	    	    	try{
	    	    		jsonFollow=json.loadResponse("/followedNews/", hRequest);
	    	    		Util.log(jsonFollow.toString());
	    	    		if(jsonFollow.get("code").toString().equals("200")){
	    	    			jsFollow=jsonFollow.getJSONArray("results");
	    	    			Util.log(jsFollow.toString());
	    	    			for(int i=0;i<jsFollow.length();i++){
	    	    				// Each fetched item is marked unread and given this article's
	    	    				// channel before it is stored.
	    	    				jsFollow.getJSONObject(i).put("isRead", "0");
	    	    				jsFollow.getJSONObject(i).put("channel", jsonResult.get("channel").toString());
	    	    				jsFollow.getJSONObject(i).put("channelName", jsonResult.get("channelName").toString());
	    	    			}
				    		Message message = handler.obtainMessage();
			    	    	handler.sendMessage(message);
	    	    		}else{
	    	    			
	    	    			jsFollow=null;
	    	    			// Any non-"200" code or exception sends what 1, so the dialog is
	    	    			// always dismissed through the handler.
	    	    			handler.sendEmptyMessage(1);
	    	    		}
	                	
	                }catch (Exception e) {
	    				Util.log("error");
	    				handler.sendEmptyMessage(1);
					}
    				
    	    	  
    			}
    		};
    		
    		thread.start();
    }
    
    public void favoriteArticle(){
    	try {
    		JSONArray jsArray = new JSONArray();
    		jsArray.put(jsonResult);
    		Util.log("save to favorite");
    		JSONObject jsData=TempoPersistentData.loadData(_context, PersistentTable.FAVORITES, "newsId="+DatabaseUtils.sqlEscapeString(jsonResult.get("newsId").toString())+" and categoryId="+DatabaseUtils.sqlEscapeString(jsonResult.get("categoryId").toString()), null);
    		// Inserted only when not already stored; the success toast and refresh flag follow in
    		// either case.
    		if(jsData.getJSONArray("results").length()<=0){
    			TempoPersistentData.insertData(_context, PersistentTable.FAVORITES, jsArray,null); 
    		}
    		
	    	
	    	String sMessage=getString(R.string.msg_favorite_success);
	    	sMessage=sMessage.replace("@newsTitle@", jsonResult.getString("title"));
	    	Util.log("message="+sMessage);
	    	Toast.makeText(_context, sMessage, 3*1000).show();
	    	((AppDelegate)getApplicationContext()).setIsFavoriteShouldRefresh(true);
		}catch (Exception e) {
			Util.log("error"+e.getMessage()+":"+e.getClass());
		}
    }
    
    /**
     * untuk melihat detail berita
     */
    
    @Override
    protected void onListItemClick(ListView l, View _view, int _position, long id) {
    	// Rows are told apart by the wrapper object each sub-adapter stores in its view tag.
    	Util.log(_view.getTag().getClass().toString());
    	if(_view.getTag() instanceof NewsDetailRelatedWrapper){
    		try{
    			AppDelegate app=(AppDelegate)getApplicationContext();
    			// The sectioned adapter maps the list position to the related item's JSON object.
    			JSONObject data=(JSONObject)l.getAdapter().getItem(_position);
    			
    			
    			app.setNewsReadStatus(data,Global.NEWS_DETAIL);
    			// Marked read in memory, through AppDelegate, and in the TOP_NEWS table, matched
    			// by newsId and categoryId.
    			data.put("isRead", "1");
    			data.put("channel", jsonResult.get("channel").toString());
    			data.put("channelName", jsonResult.get("channelName").toString());
	            TempoPersistentData.updateData(this, PersistentTable.TOP_NEWS, data,"newsId = "+DatabaseUtils.sqlEscapeString(data.getString("newsId"))+" AND categoryId = "+DatabaseUtils.sqlEscapeString(data.getString("categoryId")));
	        
	            _adapter.notifyDataSetChanged();
	            
	            Intent newsDetail=new Intent(this,NewsDetailActivity.class);
				newsDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				newsDetail.putExtra("news", data.toString());
				// The related article opens with the top-news referer, so it gets follow,
				// favorite, related news and comments.
				newsDetail.putExtra("referer",TOP_NEWS_PAGE_NAME);
				startActivity(newsDetail);
			}catch(JSONException e){
				Util.log(e.getMessage()+"-"+e.getCause());
			}
			
    	}else if(_view.getTag() instanceof NewsDetailBtnCommentWrapper){
    		// The comments row opens the comment screen for the original item.
    		loadComment();
    	}
    }
    @Override
    public void navigationButtonDidTap(View _v) {
    	try {
    		Util.log(jsonResult.toString());
			if(jsonResult!=null){
				if(jsonResult.get("content")!=null){
					layoutShowHide();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Saves the Facebook session when login succeeds and clears it when logout finishes; the other
     * callbacks do nothing.
     */
    private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		@Override
		public void onAuthSucceed() {
			SessionStore.save(_facebook, _context);
		}
		@Override
		public void onAuthFail(String error) {
			
		}
		@Override
		public void onLogoutBegin() {
			
		}
		@Override
		public void onLogoutFinish() {
			SessionStore.clear(_context);
		}
    }
    
}
