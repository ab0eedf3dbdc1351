/*
 * Shows the news list page in a web view and swaps in an image view when the device was offline at
 * resume or the page fails to load. Each resume re-checks the network, resets both views and
 * reloads the page with the product id and phone language as query parameters. The remaining
 * helpers convert bitmaps to and from Base64 text and keep strings in a preferences file named
 * "SAVE_IMG".
 */
package com.galdador.wjs2018;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.galdador.acermarathon.tool.NetworkTool;
import com.galdador.acermarathon.tool.PhoneLanguage;

import java.io.ByteArrayOutputStream;

@SuppressLint("SetJavaScriptEnabled")
public class LastNewsFragment extends AFragment {
	public static String TAG = "LastNewsFragment";

	public WebView webView;
	private ImageView img;
	private final static int SAVE_IMG = 22345;

	/**
	 * Network state captured once per onResume; the web view client reads it on every resource
	 * load.
	 */
	private boolean isConnected = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.webview, container, false);
	}


	@Override
	public void onResume() {
		super.onResume();
		isConnected = NetworkTool
		 .checkNetwork(getActivity());
		
		// Views are looked up after the view exists. Both are reset here so that a failure on an
		// earlier visit does not keep the image showing.
		webView = (WebView) getView().findViewById(R.id.webview);
		img = (ImageView) getView().findViewById(R.id.imageview);
		img.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);		
		
		webView.getSettings().setJavaScriptEnabled(true);

		WJSApp app = (WJSApp) getActivity().getApplication();

		webView.loadUrl(ApiManager.GetNewsListURL() + "?product_id=" + app.pkno
				+ "&info_language=" + PhoneLanguage.getSendEBBGValue());
		 webView.setWebChromeClient(new WebChromeClient());
		 
		 webView.setWebViewClient(new myWebView());
	}

	private class myWebView extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		/**
		 * Runs for every resource the page requests, so when offline the image replaces the web
		 * view as soon as the first one is attempted.
		 */
		public void onLoadResource(WebView view, String url) {
			if (!isConnected) {
				webView.setVisibility(View.GONE);
				img.setVisibility(View.VISIBLE);

			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error hides the page and shows the image; the views are reset only on the
			// next resume.
			webView.setVisibility(View.GONE);
			img.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Returns "" when nothing is stored under the key.
	 */
	private String getid(String a) {
		return getActivity().getSharedPreferences("SAVE_IMG", SAVE_IMG)
				.getString(a, "");
	}

	/**
	 * Empty values are dropped, so an empty string never overwrites a stored one.
	 */
	private void setid(String key, String value) {
		if (value.equals("")) {
			return;
		}

		getActivity().getSharedPreferences("SAVE_IMG", SAVE_IMG).edit()
				.putString(key, value).commit();
	}

	public byte[] getBytesFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG at quality 70, so the result is lossy and any transparency is lost.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
		return stream.toByteArray();
	}

	/**
	 * 将图片转换为Base64编码的字符串
	 */
	public String getBase64SringForBitmap(Bitmap bitmap, int max) {
		byte[] b = getBytesFromBitmap(bitmap);
		Log.i("b", "" + b.length);

		// If the compressed size is below max bytes the method returns ""; only larger images are
		// encoded, without line breaks.
		if (b.length < max) {
			return "";
		}
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}

	/**
	 * 将Base64编码转换为图片
	 */
	public Bitmap getBase64(String name) {
		byte[] bitmapArray;
		// Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
		// returns null when the bytes are not a decodable image.
		bitmapArray = Base64.decode(name, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bitmapArray, 0,
				bitmapArray.length);
	}

	/**
	 * The constants NAME and IMG4 are key strings that pair with the name and img fields.
	 */
	public class DL {

		public static final String NAME = "name";
		public static final String IMG4 = "img4";

		public String name;
		public String img;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
