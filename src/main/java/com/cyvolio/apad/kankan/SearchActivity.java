/*
 * Full-screen search page shown in a WebView, with two refresh buttons that reload it. The page
 * URL is the url_for_search resource plus Util.getUrlPF, loaded in onCreate and again by
 * refreshOnClick. Util.startRefresh and Util.stopRefresh bracket each load on mRefresh. Links
 * inside the page do not navigate, a timeout retries the failing URL up to twice per page, and the
 * reload layout shows only when the search URL itself fails with another error.
 */
package com.cyvolio.apad.kankan;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyvolio.apad.kankan.util.Util;

public class SearchActivity extends KankanActivity {
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private ImageView mLoadingPage;
	private RelativeLayout mReloadLayout;
	private ImageButton mRefreshBtn;
	private ImageButton mRefresh;
	
	
	@Override
	protected void onServiceRegistered() {
		
	}
	
	@Override
	protected void onServiceUnregistered() {
		
	}
	
	/**
	 * Shared by both refresh buttons: it swaps the reload layout for the loading image before
	 * loading, and it starts the refresh indicator even if loadUrl throws.
	 */
	private void refreshOnClick() {
		try{ 
			mReloadLayout.setVisibility(View.GONE);
			mLoadingPage.setVisibility(View.VISIBLE);
			mWebView.loadUrl(getResources().getString(R.string.url_for_search) + Util.getUrlPF(this));
		}catch(Exception e){
			e.printStackTrace();
		}
		Util.startRefresh(this, mRefresh);
	}


	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		// FLAG_FULLSCREEN hides the status bar while this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mProgressBar = (ProgressBar) findViewById(R.id.search_progressbar);
		mRefresh = (ImageButton) findViewById(R.id.search_refresh);
		mRefreshBtn = (ImageButton) findViewById(R.id.search_refresh_img_button);
		mReloadLayout = (RelativeLayout) findViewById(R.id.search_reload_layout);
		mReloadLayout.setVisibility(View.GONE);
		mLoadingPage = (ImageView) findViewById(R.id.search_loading_page);
		
		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshOnClick();
			}
		});
		
		mRefreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshOnClick();
			}
		});
		
		// Returning false leaves the touch unhandled, so the click listener still fires after
		// ACTION_UP.
		mRefreshBtn.setOnTouchListener(new View.OnTouchListener() {
			//change refresh button background
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch(motionEvent.getAction()){
				case MotionEvent.ACTION_DOWN:
					mRefreshBtn.setBackgroundResource(R.drawable.refresh_down);
					break;
				case MotionEvent.ACTION_UP:	
					mRefreshBtn.setBackgroundResource(R.drawable.refresh_up);
					break;
				default:
					break;
				}
				return false;
			}
		});
		


		mWebView = (WebView)findViewById(R.id.search_web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		mWebView.setWebViewClient(new WebViewClient() {
			// The same retry state as on the recommend page: mTimeout counts the retries left for
			// the current page, and mRetry keeps onPageStarted from resetting it.
			private boolean mFinishLoad = false;
			private int mTimeout = 2;
			private boolean mRetry = false;
			
			// Returning true without loading anything means taps on links inside the page never
			// navigate the WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//not load.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Stops the refresh indicator on every error, including timeouts that go on to
				// retry; the retry's onPageStarted starts it again.
				Util.stopRefresh(mRefresh);
				if (errorCode == WebViewClient.ERROR_TIMEOUT) { // one retry each, two for a page
					// With mTimeout at 2, two timeouts retry and the third finds 0; that last
					// timeout leaves the views unchanged.
					if (mTimeout -- > 0 && mFinishLoad == false) {
						try {
							mRetry = true;
							view.loadUrl(failingUrl); 
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				} else if ((getResources().getString(R.string.url_for_search) + Util.getUrlPF(SearchActivity.this)) 
							.equals(failingUrl)) {
					// Only a failure of the search page URL itself brings up the reload layout;
					// failures of other URLs the page loads are ignored.
					mReloadLayout.setVisibility(View.VISIBLE);
					mLoadingPage.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				Util.stopRefresh(mRefresh);
				mFinishLoad = true;
				// mProgressBar is only ever hidden in this file; loading feedback comes from the
				// loading image and the refresh indicator.
				mProgressBar.setVisibility(View.GONE);
				mLoadingPage.setVisibility(View.GONE);
			}


			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				mFinishLoad = false;
				// A retry keeps the reduced counter; any other page start resets it to two.
				if (!mRetry)
					mTimeout = 2;
				mRetry = false;
				mProgressBar.setVisibility(View.GONE);
				Util.startRefresh(SearchActivity.this, mRefresh);
			}

		});
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.addJavascriptInterface(new KankanActivity.JsController(),
				"kankan");
		// Consumes long clicks so the WebView does nothing on them.
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		try {
			mWebView.loadUrl(getResources().getString(R.string.url_for_search) + Util.getUrlPF(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
