/*
 * A single-page browser screen: it sets up the title bar with the page layout, turns on JavaScript
 * and loads the intent's URL into the web view.
 */
package com.evnolin.android.web;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnolin.android.R;
import com.evnolin.android.utils.EvnolinTitleBar;

/**
 * Shows the page at the "url" extra. The "title" extra goes in the title bar; without one the
 * window has no title.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvnolinTitleBar.setTitleBar(this, R.layout.page_webview, getIntent().getStringExtra("title"));

		// The webview id belongs to R.layout.page_webview, which is passed to the title bar setup
		// above, so this lookup must come after that call.
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links and redirects open in this view rather than in the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
