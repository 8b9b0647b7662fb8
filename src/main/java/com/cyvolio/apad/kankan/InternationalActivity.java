/*
 * Shows the page at the launching intent's URL extra in a WebView, with a button that only closes
 * the screen. Link clicks go through the inherited loadPageLink, page scripts reach JsController
 * under the name kankan, and network images are held back until each page finishes. Timeouts are
 * retried up to twice per page; other errors only clear the view. The service callbacks do
 * nothing.
 */
package com.cyvolio.apad.kankan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.cyvolio.apad.kankan.util.Util;

public class InternationalActivity extends KankanActivity {
	private static final String TAG = "InternationalActivity";

	private WebView mWebView;
	private Button mClose;
	private String mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log(TAG, "onCreate");
		setContentView(R.layout.international);
		Intent intent = getIntent();

		mUrl = intent.getStringExtra(getResources().getString(
				R.string.intent_url_name_str));
		Util.log(TAG, "getIntent, sorry_info url:" + mUrl);

		mClose = (Button) findViewById(R.id.internation_close_btn);
		mClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InternationalActivity.this.finish();
			}
		});

		mWebView = (WebView) findViewById(R.id.international_web_view);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			// mTimeout counts the timeout retries left for the current page; mRetry tells
			// onPageStarted not to reset that count.
			private boolean mFinishLoad = false;
			private int mTimeout = 2;
			private boolean mRetry = false;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					loadPageLink(view, url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// True means the WebView does not load the link itself; loadPageLink does.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Util.log(TAG, "onReceivedError errorCode : " + errorCode
						+ " , failingUrl : " + failingUrl);
				// The view is cleared before any retry, so a failed page never stays visible; this
				// screen has no failure layout.
				mWebView.clearView();
				// retry on a timeout error, once per timeout and twice for a page
				if (errorCode == WebViewClient.ERROR_TIMEOUT) {
					// With mTimeout starting at 2, the first two timeouts reload the URL and a
					// third leaves the view cleared.
					if (mTimeout-- > 0 && !mFinishLoad) {
						try {
							mRetry = true;
							view.loadUrl(failingUrl);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mFinishLoad = true;
				mWebView.getSettings().setBlockNetworkImage(false);
				Util.log(TAG, "onPageFinished: " + url);

			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mFinishLoad = false;
				// Only a new navigation restores the retry count.
				if (!mRetry)
					mTimeout = 2;
				mRetry = false;
				Util.log(TAG, "onPageStarted: " + url);
				mWebView.getSettings().setBlockNetworkImage(true);
			}
		});

		mWebView.addJavascriptInterface(new JsController(), "kankan");

		try {
			mWebView.loadUrl(mUrl);
			Util.log(TAG, "load international page:" + mUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onServiceRegistered() {

	}

	@Override
	protected void onServiceUnregistered() {

	}
}
