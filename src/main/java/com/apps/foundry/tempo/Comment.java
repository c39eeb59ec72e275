/*
 * Shows the comments for one news item, passed as JSON in the "news" extra, with a list tab and a
 * comment-form tab. Cached comments for the item are shown first from the local COMMENTS table.
 * Then loadDataInThread fetches a page from "/comments/" on a worker thread and hands it to
 * processResult on the UI thread, which refreshes the cache for the first page and appends later
 * pages. The createdBefore field is the shared paging cursor: empty means the first page,
 * otherwise it holds the "created" value of the last listed comment. A successful post through the
 * Send button resets that cursor and reloads.
 */
package com.apps.foundry.tempo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.apps.foundry.tempo.adapter.CommentAdapter;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.Service;
import com.apps.foundry.tempo.component.TempoPersistentData;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.element.CustomDialogView;
import com.apps.foundry.tempo.element.ErrorCommentView;
import com.apps.foundry.tempo.element.LoadMoreView;
import com.apps.foundry.tempo.element.LoadingCommentView;
import com.apps.foundry.tempo.element.LoginDialogCheck;
import com.apps.foundry.tempo.element.LoginDialogCheckListener;
import com.apps.foundry.tempo.element.NavigationView;
import com.apps.foundry.tempo.model.JsonModel;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for its list, navigation bar, login check and login dialog, so
 * the callbacks below are driven by those objects.
 */
public class Comment extends TrackedActivity implements AdapterView.OnItemClickListener, LoginDialogCheckListener,NavigationView.NavigationViewListener,AbsListView.OnScrollListener,CustomDialogView.CustomDialogViewListener{
	Activity _context;
	FrameLayout tabCommentList,tabComment;
	LinearLayout layoutForm,layoutComment;
	FrameLayout layoutContent,frameContent;
	RelativeLayout rLayout;
	/**
	 * Request code that onActivityResult matches before handing a Twitter result to
	 * loginDialogCheck.
	 */
	private static int TWITTER_CONNECT =1;
	/**
	 * limit2 is the page size sent under the "limit2" key; total is the server's count, compared
	 * with the adapter count to decide whether the load-more footer stays.
	 */
	int limit2 = 10,total=0;
	String username = "";
	JSONObject jsObjDetail;
	LoginDialogCheck loginDialogCheck;
	EditText txtComment;
	ListView listComment;
	ErrorCommentView _errorView;
	CommentAdapter _commentAdapter;
	LoadingCommentView _loadingView;
	NavigationView _navigationView;
	ImageView imgNews,imgShadow;
	CustomDialogView _loginDialog;
	/**
	 * jsNews supplies newsId and categoryId for every request and cache query; dataComments is
	 * written by the worker thread and read by processResult only after the hand-off through
	 * runOnUiThread.
	 */
	JSONObject jsNews =null,dataComments=new JSONObject();
	JSONArray jsonResult=null;
	ProgressDialog pDialog;
	LoadMoreView _loadMore;
	/**
	 * Empty means the next request fetches the first page and replaces the cache; otherwise it is
	 * the "created" value of the oldest comment listed.
	 */
	String createdBefore ="";
	/** True from the start of a page request until its result is applied. */
	boolean loadingPage = false;
    /**
     * Backing list given to CommentAdapter, so adapter add and clear calls change this list.
     */
    ArrayList<JSONObject> _listComment = new ArrayList<JSONObject>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_context = this;
		setContentView(R.layout.comment);
		
		// The footer starts hidden; processResult shows it only while fewer comments are listed
		// than the server's total.
		_loadMore = new LoadMoreView(this);
		_loadMore.setVisibility(View.GONE);
		_loadingView = (LoadingCommentView) findViewById(R.id.loading_comment_view);
		_loadingView.setVisibility(View.GONE);
		_errorView = (ErrorCommentView) findViewById(R.id.error_view);
		_errorView.setVisibility(View.GONE);
		_errorView.setErrorMessage(getString(R.string.empty_top_list));
		_navigationView = (NavigationView) findViewById(R.id.navigation_view);
		_navigationView.setShowRightButton(Global.NAVIGATION_RIGHT_BUTTON_TYPE.SEND);
		_navigationView.addNavigationViewListener(this);
		// Send stays disabled until the form tab is opened.
		_navigationView.setEnableRightButton(false);
		
		_loginDialog = new CustomDialogView(this);
		_loginDialog.setCancelable(true);
		_loginDialog.setDialogText(getString(R.string.menu_title_comment_connect));
		_loginDialog.setButton1Title(getString(R.string.menu_connect_facebook));
		_loginDialog.setButton2Title(getString(R.string.menu_connect_twitter));
		_loginDialog.addCustomDialogViewListener(this);
		
		tabCommentList = (FrameLayout) findViewById(R.id.tabCommentList);
		tabCommentList.setTag("FB");
		tabComment = (FrameLayout) findViewById(R.id.tabComment);
		tabComment.setTag("commen");
		
		layoutForm = (LinearLayout) findViewById(R.id.layoutForm);
		layoutForm.setTag("form");
	
		rLayout = (RelativeLayout) findViewById(R.id.rLayout);
		layoutContent = (FrameLayout) findViewById(R.id.layoutContent);
		layoutComment = (LinearLayout) findViewById(R.id.layoutComment);
		frameContent = (FrameLayout) findViewById(R.id.FrameContent);
		
		txtComment = (EditText) findViewById(R.id.txtComment);
		
		Util.hideKeyboard(_context,txtComment);
		
		tabCommentList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layoutContent.setVisibility(View.VISIBLE);
				layoutComment.setVisibility(View.GONE);
				rLayout.bringChildToFront(layoutForm);
				rLayout.bringChildToFront(tabCommentList);
				rLayout.invalidate();
				_navigationView.setEnableRightButton(false);
				Util.hideKeyboard(_context,txtComment);
			}
		});
		
		tabComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layoutContent.setVisibility(View.GONE);
				layoutComment.setVisibility(View.VISIBLE);
				rLayout.bringChildToFront(layoutForm);
				rLayout.bringChildToFront(tabComment);
				rLayout.invalidate();
				// The first tap builds the LoginDialogCheck with this activity as its listener;
				// later taps only run checkUserName again.
				if (loginDialogCheck == null) {
					loginDialogCheck = new LoginDialogCheck(_context,(Comment) _context);
				}else{
					loginDialogCheck.checkUserName();
				}
				_navigationView.setEnableRightButton(true);
			}
		});
		
		// The screen opens on the list tab, with the form layer and this tab brought above the
		// other children.
		rLayout.bringChildToFront(layoutForm);
		rLayout.bringChildToFront(tabCommentList);
		rLayout.requestLayout();
		
		listComment = (ListView) findViewById(R.id.listComment);
        listComment.setVisibility(View.GONE);
        listComment.setFocusable(false);
        listComment.setOnItemClickListener(this);
        listComment.setOnScrollListener(this);
        
        // The footer is added before setAdapter because older ListView versions reject
        // addFooterView after an adapter is set.
        _commentAdapter = new CommentAdapter(this,_listComment,listComment);
        listComment.addFooterView(_loadMore);
        listComment.setAdapter(_commentAdapter);
		
		Bundle extra = getIntent().getExtras();
		if (extra!=null) {
			String news = extra.get("news").toString();
			Util.log(news);
			try {
				jsNews = new JSONObject(news);
				// Because createdBefore is still empty, this shows the cached comments before the
				// network reply arrives.
				processResult(false);
			} catch (JSONException e) {
				Util.log(e.getLocalizedMessage());
			}
			
			loadDataInThread();
		}
		
	}

	/**
	 * Requests one page of comments for jsNews; the page shown depends on createdBefore, and the
	 * result always goes through processResult on the UI thread.
	 */
	public void loadDataInThread(){
		// The full-screen loading view is only for an empty list; later pages show progress in the
		// footer instead.
		if (_commentAdapter.getCount()<=0) {
			_loadingView.setVisibility(View.VISIBLE);
		}
		if (!Util.isHasConnection(this)) {
			Toast.makeText(this, getString(R.string.error_no_internet_1), Toast.LENGTH_LONG).show();
			// Nothing is requested, so the loading view and the load-more spinner go again.
			_loadingView.setVisibility(View.GONE);
			_loadMore.setLoadingText(getString(R.string.load_more));
			_loadMore.setLoadingTextColor("4F4F4F");
			_loadMore.showLoadMoreProgress(false);
		}else{
		// Set before the thread starts so onItemClick ignores footer taps until the result is
		// applied.
		loadingPage = true;
		new Thread() {
		    public void run() {
		    Util.log("test");	
			JsonModel model = new JsonModel(Comment.this);
			
			HashMap<String, Object> hRequest = new HashMap<String, Object>();
			try {
				hRequest.put("newsId", jsNews.get("newsId").toString());
				hRequest.put("categoryId", jsNews.get("categoryId").toString());
				// First-page requests leave out the cursor.
				if (!createdBefore.equals("")) {
				hRequest.put("createdBefore", createdBefore);
				}
				hRequest.put("limit2", limit2);
			} catch (JSONException e) {
				Util.log("error");
			}
			Util.log("request :"+hRequest.toString());
				
		    	try {
		    		dataComments = model.loadResponse("/comments/", hRequest);
				} catch (Exception e) {
					// A null response makes processResult fail inside its try, so a first page
					// falls back to the cached rows.
					dataComments=null;
				}
		    	
		        runOnUiThread(new Runnable() {
		            public void run() {
		            	loadingPage = false;
		            	processResult(true);
		            }
		        });
		    }
		 }.start();
		}		
	}
	
	/**
	 * Applies a response (fromService true) or only the cache (false). For the first page, the
	 * list is read back from the COMMENTS table after caching. For later pages, the raw results
	 * are appended.
	 */
	public void processResult(boolean fromService){
		Util.log("process result");
		if (fromService) {
			try {
				jsonResult = null;
				Util.log(dataComments.toString());
				if (dataComments.get("code").toString().equals("200")) {
					jsonResult = dataComments.getJSONArray("results");
					total = dataComments.getInt("total");
					if (createdBefore.equals("")) {
					// Cached rows of this item are deleted, then each result is tagged with newsId
					// and categoryId so the query below finds it after insertion; sqlEscapeString
					// quotes both values.
					TempoPersistentData.deleteData(this, TempoPersistentData.PersistentTable.COMMENTS,"newsId = "+DatabaseUtils.sqlEscapeString(jsNews.get("newsId").toString())+" AND categoryId="+DatabaseUtils.sqlEscapeString(jsNews.get("categoryId").toString()));
					for(int i=0;i<jsonResult.length();i++){
						try {
							jsonResult.getJSONObject(i).put("newsId", jsNews.get("newsId").toString());
							jsonResult.getJSONObject(i).put("categoryId", jsNews.get("categoryId").toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					TempoPersistentData.insertData(this, TempoPersistentData.PersistentTable.COMMENTS, jsonResult,null);
					}
				}else{ 
					Util.log("show error message");
					jsonResult = null;
					listComment.setVisibility(View.GONE);
					_loadingView.setVisibility(View.GONE);
					_errorView.setVisibility(View.VISIBLE);
					_errorView.setErrorMessage(getString(R.string.lbl_no_comment));
				}
			} catch (Exception e) {
					Util.log("error service:"+e.getMessage());
				 jsonResult=null;
			}
		}
		// On the first page the rows always come from the table, so after a failed or non-200 call
		// any rows cached earlier are still listed.
		if (createdBefore.equals("")) {
			jsonResult = null;
			try {
				jsonResult = TempoPersistentData.loadData(_context, TempoPersistentData.PersistentTable.COMMENTS,"newsId = "+DatabaseUtils.sqlEscapeString(jsNews.get("newsId").toString())+" AND categoryId="+DatabaseUtils.sqlEscapeString(jsNews.get("categoryId").toString()), null).getJSONArray("results"); 
				Util.log("database:");
				} catch (Exception e) {
					Util.log("error load");
				}
		}
		// The first page replaces the adapter contents; later pages are appended to it.
		if (createdBefore.equals("")) {
			_commentAdapter.clear();
		}
		Util.log("proses jsonresult");
			if (jsonResult!=null && jsonResult.length()>0) {
				Util.log(jsonResult.toString());
				for(int i=0;i<jsonResult.length();i++){
					try {
						_commentAdapter.add(jsonResult.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// With a total of 25 and pages of 10, the footer stays after 10 and 20 rows and is
				// hidden once the count reaches 25.
				if (_commentAdapter.getCount() < total) {
					_loadMore.setLoadingText(getString(R.string.load_more));
					_loadMore.setLoadingTextColor("4F4F4F");
					_loadMore.showLoadMoreProgress(false);
					_loadMore.setVisibility(View.VISIBLE);
				}else{
					_loadMore.setVisibility(View.GONE);
				}
				_loadingView.setVisibility(View.GONE);
				_errorView.setVisibility(View.GONE);
				listComment.setVisibility(View.VISIBLE);
				_commentAdapter.notifyDataSetChanged();
			}
	}
	
	/**
	 * Returns from the form to the list tab when the user has not logged in, using the same view
	 * steps as the list tab.
	 */
	private void hideCommentTab() {
		// The tab is only closed while it is open and no user name is stored.
		if(layoutComment.getVisibility()==View.VISIBLE && Util.getUserName(_context).equals("")) {
		layoutComment.setVisibility(View.GONE);
		layoutContent.setVisibility(View.VISIBLE);
		rLayout.bringChildToFront(layoutForm);
		rLayout.bringChildToFront(tabCommentList);
		rLayout.invalidate();
		_navigationView.setEnableRightButton(false);
		}
	}
	
	@Override
	public void OnLoginSucceed(String userName) {
		Util.log("login success");
		username = userName;
		layoutContent.setVisibility(View.GONE);
		layoutComment.setVisibility(View.VISIBLE);
		rLayout.bringChildToFront(layoutForm);
		rLayout.bringChildToFront(tabComment);
		rLayout.invalidate();
	}

	@Override
	public void onRequestLogin() {
		// Offers Facebook or Twitter login through the dialog built in onCreate.
		_loginDialog.show();
	}
	
	@Override
	public void onFacebookError() {
		
	}

	@Override
	public void onCancel() {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Relies on loginDialogCheck, which the form tab creates, to take the returned "url"
		// extra.
		if(requestCode == TWITTER_CONNECT){
			Util.log("result activity");
            if (resultCode == Activity.RESULT_OK) {
            	Util.log("result ok");
                String url = data.getExtras().getString("url");
                loginDialogCheck.onTwitterLogin(url);
            } 
		}
	}

	@Override
	public void navigationButtonDidTap(View v) {
		// Posts the form text for jsNews on a worker thread and reports the outcome through a
		// handler.
		pDialog = ProgressDialog.show(_context, "", getString(R.string.msg_send_comment));
		// Created here on the UI thread, so handleMessage runs there; message.obj carries the
		// response code, or 0 when the reply could not be read.
		final Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message message) {
	        	pDialog.dismiss();
	        	int code = (Integer)message.obj;
	        	Util.log("code:"+code);
	        	if (code == 200) {
	        		layoutContent.setVisibility(View.VISIBLE);
	        		layoutComment.setVisibility(View.GONE);
	        		rLayout.bringChildToFront(layoutForm);
	        		rLayout.bringChildToFront(tabCommentList);
	        		rLayout.invalidate();
	        		Toast.makeText(_context, getString(R.string.msg_send_comment_success), 3000).show();
	        		txtComment.setText("");
	        			_loadingView.setVisibility(View.VISIBLE);
	        			// Hides whichever of the error view or the list was showing, leaving only
	        			// the loading view until the reload finishes.
	        			if (_errorView.getVisibility()==View.VISIBLE) {
	        				_errorView.setVisibility(View.GONE);
						}else{
							listComment.setVisibility(View.GONE);
						}
	        			// Resetting the cursor makes the reload a first page, so the cache is
	        			// replaced and the new comment can appear.
	        			createdBefore="";
	        			loadDataInThread();
	        			
	        	}else{
	        		Toast.makeText(_context, getString(R.string.msg_send_comment_failed), 3000).show();
	        	}
	        }
	    };
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Util.hideKeyboard(_context,txtComment);
				String newsId = "";
				String categoryId = "";
			   	try {
			   		newsId = jsNews.get("newsId").toString();
	        		categoryId = jsNews.get("categoryId").toString();
				} catch (Exception e) {
				}
			   	
			   	HashMap<String,Object> hReqPostComnt = new HashMap<String, Object>();
			   	hReqPostComnt.put("deviceType", "4");
			   	hReqPostComnt.put("newsId", newsId);
			   	hReqPostComnt.put("categoryId", categoryId);
			   	try {
			   		// "Guest" is used only when reading the stored name throws.
			   		hReqPostComnt.put("userName", Util.getUserName(_context));
				} catch (Exception e) {
						hReqPostComnt.put("userName", "Guest");
				}
			   	try {
			   		hReqPostComnt.put("userEmail", Util.getUserEmail(_context));
				} catch (Exception e) {
				}
			   	hReqPostComnt.put("userType", Util.getLoginType(_context));
			   	// The text, not the Editable: new JSONObject(map) would turn an Editable into null.
			   	hReqPostComnt.put("content", txtComment.getText().toString());
			   	
			   	JSONObject jsRequest = new JSONObject(hReqPostComnt);
			   	
			   	String request =jsRequest.toString();
			   	
			   	String response = Service.connectToService("/postComment/",request);
			   	try {
			   		JSONObject jsonResult = new JSONObject(response);
			   		Util.log(response);
						Message message = handler.obtainMessage(0,jsonResult.getInt("code"));
						handler.sendMessage(message);
					} catch (Exception e) {
						// Code 0 leads to the failure toast.
						Message message = handler.obtainMessage(0,0);
						handler.sendMessage(message);
					}
			   	
			}
		}).start();
	}

	/**
	 * The scroll callbacks do nothing; more comments load only when the footer is tapped.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// the footer "load more" row has item id -1; a tap while a page is loading is ignored
		if (position>0 && id==-1 && !loadingPage) {
			_loadMore.setLoadingText(getString(R.string.load_more_news));
			_loadMore.setLoadingTextColor("B7B7B7");
			_loadMore.showLoadMoreProgress(true);
			try {
				// The cursor becomes the "created" value of the last comment in the adapter; if
				// that key is missing, the previous cursor is kept.
				createdBefore = _commentAdapter.getItem(_commentAdapter.getCount()-1).getString("created");
				Util.log("created before:"+createdBefore);
			} catch (JSONException e) {
				Util.log("created before failed");
			}
			
			loadDataInThread();
		}
		
	}

	@Override
	public void dialogButtonDidTap(CustomDialogView dialog, View v) {
		//which button she's clicked?
		if(((Integer)v.getTag()==0)){
			loginDialogCheck.facebookLogin();
		}else{
			loginDialogCheck.twitterLogin();
		}
		dialog.dismiss();
	}

	@Override
	public void dialogDidCancel(CustomDialogView dialog) {
		// Cancelling without a stored user name closes the form tab, since no comment can be sent.
		if (Util.getUserName(this).equals("")) {
		hideCommentTab();
		}
	}

	@Override
	public void dialogDidDismiss(CustomDialogView dialog) {
		
	}
	
}
