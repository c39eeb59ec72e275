/*
 * Shows a web page, loaded from the "url" extra, in a WebView under a title bar labelled as an
 * advertisement. A WebViewClient keeps link navigation inside this WebView. It turns the title's
 * loading indicator on for each new load and off once a page finishes. A Flurry analytics session
 * is opened in onResume and closed in onStop.
 */
package com.apps.foundry.tempo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apps.foundry.tempo.element.TitleView;
import com.flurry.android.FlurryAgent;

public class BrowserActivity extends Activity {
	
	private TitleView _titleView;
	private WebView _browser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.browser);
		
		_browser = (WebView)findViewById(R.id.webkit);
		_titleView = (TitleView)findViewById(R.id.title_view);
		_titleView.setTitleText(getString(R.string.advertisement));
		_titleView.showLoadingProgress(true);
		
		Bundle extras = getIntent().getExtras();
		// Without extras no URL is loaded.
		if(extras != null){
			_browser.loadUrl(extras.getString("url"));
		}
		
		_browser.setWebViewClient(new WebViewClient(){
			/* (non-Javadoc)
			 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The indicator is turned back on for every link followed, matching the call made
				// before the first load.
				_titleView.showLoadingProgress(true);
				view.loadUrl(url);
				// Returning true after loadUrl means this client has handled the URL itself, so
				// the page opens in this WebView.
				return true;
			}
			
			/* (non-Javadoc)
			 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				_titleView.showLoadingProgress(false);
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Each session started on resume is ended in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
