/*
 * Home screen with buttons that open the play record and search screens, and a WebView that shows
 * the recommendation page. The page loads once in onCreate with network images blocked, and images
 * are unblocked when a page finishes. Link clicks are routed through loadPageLink instead of being
 * loaded by the WebView. On a timeout the failing URL is retried; other errors, or a timeout with
 * no retries left, hide the loading image and show the reload layout.
 */
package com.cyvolio.apad.kankan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvolio.apad.kankan.util.Util;

public class RecommendActivity extends KankanActivity {
	private static final String TAG = " RecommendActivity ";
	
	private ImageButton mSearchBtn;
	private ImageButton mPlayRecordBtn;
	private WebView mWebView;
	private ImageView mLoadingPage;
	private RelativeLayout mReloadLayout;
	private Intent mPlayRecordIntent = null;
	private Intent mSearchIntent = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend);
        
        mSearchBtn = (ImageButton) findViewById(R.id.search_btn);
        mPlayRecordBtn = (ImageButton) findViewById(R.id.play_record_btn);
        mReloadLayout = (RelativeLayout) findViewById(R.id.recommend_reload_layout);
        mReloadLayout.setVisibility(View.GONE);
        mLoadingPage = (ImageView) findViewById(R.id.recommend_loading_page);
        mLoadingPage.setVisibility(View.VISIBLE);
        
        // Both intents are built once here and reused on each button press.
        mPlayRecordIntent = new Intent();
        mPlayRecordIntent.setClass(RecommendActivity.this, PlayRecordActivity.class);
        mPlayRecordBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(mPlayRecordIntent);
			}
		});
        
        mSearchIntent = new Intent();
        mSearchIntent.setClass(RecommendActivity.this, SearchActivity.class);
        mSearchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(mSearchIntent);
			}
		});
        
        mWebView = (WebView)findViewById(R.id.recommend_web_view);
        mWebView.setBackgroundResource(R.drawable.page_loading);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
        	// Shared by the callbacks below: mFinishLoad marks a finished page, mTimeout counts
        	// the retries left for the current page, and mRetry marks that the next onPageStarted
        	// comes from a retry.
        	private boolean mFinishLoad = false;
        	private int mTimeout = 2;
        	private boolean mRetry = false;
        	@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try{
					Util.log(TAG, " , url : " + url);
					// Returning true stops the WebView from loading the URL itself, so every
					// navigation goes through loadPageLink; an exception there is only printed.
					loadPageLink(view, url);
				}catch(Exception e){
					e.printStackTrace();
				}
				return true;
			}
        	
        	@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Util.log(TAG, "onReceivedError errorCode : " + errorCode 
						+ " , mTimeout : " + mTimeout
						+ " , description : " + description 
						+ " , failingUrl : " + failingUrl);
				// one retry per timeout, two for a page; the reload layout shows when none runs
				if (errorCode == WebViewClient.ERROR_TIMEOUT) {
					// The post-decrement tests the old value: starting at 2, the first and second
					// timeouts retry (2 to 1, 1 to 0), and the third sees 0 and falls through to
					// the reload layout. A page that has already finished is never retried.
					if (mTimeout -- > 0 && mFinishLoad == false) {
						try{
							mRetry = true;
							view.loadUrl(failingUrl);	
							return;
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				// Reached for any non-timeout error, for a timeout with no retries left, or when
				// the retry's loadUrl threw.
				mWebView.clearView();
				mReloadLayout.setVisibility(View.VISIBLE);
				mLoadingPage.setVisibility(View.GONE);
			}
        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		mFinishLoad = true;
        		// Lifts the image block that onCreate sets before the first load.
        		mWebView.getSettings().setBlockNetworkImage(false);
        		Util.log(TAG, "onPageFinished: " + url);
        		mLoadingPage.setVisibility(View.GONE);
        		
        		super.onPageFinished(view, url);
        	}
        	
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		mFinishLoad = false;
        		// A page started by a retry keeps the reduced counter; any other page start gets
        		// two fresh retries.
        		if (!mRetry)
        			mTimeout = 2;
        		mRetry = false;
        		Util.log(TAG, "onPageStarted: " + url);
        		super.onPageStarted(view, url, favicon);
        	}
        	
        	@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				Util.log(TAG, "onLoadResource" + " , Resource:" + url);
			}
        	
		});
        mWebView.addStatesFromChildren();
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.addJavascriptInterface(new KankanActivity.JsController(),
				"kankan");
        // Returning true consumes the long click, so the WebView does not act on it.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Util.log(TAG, "setOnLongClickListener" + " , onLongClick ");
				return true;
			}
		});

        try {
        	// Images stay blocked until onPageFinished; the URL is the url_for_recommend string
        	// with Util.getUrlPF appended.
        	mWebView.getSettings().setBlockNetworkImage(true);
        	mWebView.loadUrl(getResources().getString(R.string.url_for_recommend) + Util.getUrlPF(this));
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
    
    @Override
    public void onServiceRegistered() {
    	
    }
    
    @Override
    public void onServiceUnregistered() {
    	
    }

}
