/*
 * Shows the Twitter authorize page and returns the callback URL to the caller as RESULT_OK.
 */
package com.apps.foundry.tempo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the Twitter authorize page from the "url" extra. When the page goes on to the app's
 * callback URL, the screen returns RESULT_OK with that URL in the "url" extra.
 */
public class TempoWebView extends Activity {
	/**
	 * A prefix match, so the callback's query string stays in the returned URL.
	 */
	private static final String CALLBACK_URL = "tempotwit://twitterconnect";

	private WebView _webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		_webView = (WebView) findViewById(R.id.webview);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(CALLBACK_URL)) {
					Intent result = new Intent();
					result.putExtra("url", url);
					setResult(RESULT_OK, result);
					finish();
					// Returning true keeps the WebView from trying to load the custom scheme.
					return true;
				}
				return false;
			}
		});

		Bundle extras = getIntent().getExtras();
		// With no extras nothing is loaded and the page stays blank.
		if (extras != null) {
			_webView.loadUrl(extras.getString("url"));
		}
	}
}
