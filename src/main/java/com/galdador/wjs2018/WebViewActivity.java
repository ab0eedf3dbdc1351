/*
 * Shows one web page whose address comes from the intent's url extra; the title extra is only
 * logged, at error level, together with the url.
 */
package com.galdador.wjs2018;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

public class WebViewActivity extends AActivity {
	private String TAG = "WebViewActivity";
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		webview = (WebView) findViewById(R.id.webview);

		Log.e("WebViewActivity", getIntent().getStringExtra("title") + " " + getIntent().getStringExtra("url"));
		webview.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
