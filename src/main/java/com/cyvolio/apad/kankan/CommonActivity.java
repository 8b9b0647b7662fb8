/*
 * Shows a web page in a full-screen WebView, using the title and URL passed in the launching
 * intent's extras, with loading, failure and reload states. Creating the screen starts
 * KankanService if it was not already running, and pausing stops it again in that case. When the
 * service connection arrives, the download engine is started once. If that call returned true,
 * Back asks the service to stop the engine, and the screen finishes only when the stop message
 * reaches mHandler. The movie_id of the last finished page is kept so that resuming can ask the
 * page to refresh its play record.
 */
package com.cyvolio.apad.kankan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.apad.kankan.service.KankanService;
import com.cyvolio.apad.kankan.util.Util;

public class CommonActivity extends KankanActivity {
	private static final String TAG = " CommonActivity ";

	/**
	 * Message codes handed to the service together with mHandler, so handleMessage can tell the
	 * reply to a start from the reply to a stop.
	 */
	private static final int MSG_WHAT_START_DOWNLOAD_ENGINE = 0x3E8;
	private static final int MSG_WHAT_STOP_DOWNLOAD_ENGINE = 0x3E9;

	private RelativeLayout mLoadingFailed;
	private RelativeLayout mLoadingPage;
	private ProgressBar mProgressBar;
	private ImageButton mReloadBtn;
	private ImageButton mGotoLocationBtn;
	private Button mBack;
	private WebView mWebView;
	/**
	 * Set when a load fails and cleared by reload; while it is set, onPageFinished does not open
	 * the keyboard.
	 */
	private boolean mIsErrorOccurred = false;
	private ImageButton mFinishSearch;
	private InputMethodManager mInputMethodManager;
	private TextView mTitle;
	/**
	 * The movie_id query value of the last finished page, or empty when that URL had none;
	 * onResume reads it.
	 */
	private String mMovieId = "";
	/**
	 * -1 until the service connects and the engine start is requested, then 1 if
	 * startDownloadEngine returned true and 0 otherwise; both back paths treat 1 as "stop the
	 * engine before leaving".
	 */
	private int mNeedStop = -1;
	/**
	 * Whether the service was already running when the screen was created; when false, this screen
	 * started it and onPause stops it.
	 */
	private boolean mIsServiceRunning = false;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (MSG_WHAT_START_DOWNLOAD_ENGINE == msg.what) {
				Util.log(TAG, "Start Download Engine Success!");
			} else if (MSG_WHAT_STOP_DOWNLOAD_ENGINE == msg.what) {
				Util.log(TAG, "Stop Download Engine Success!");
				// Once a stop has been requested, this is the only place the screen closes, so
				// leaving waits for the engine to stop.
				finish();
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.log(TAG, "onCreate : " + savedInstanceState);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common);
		mMovieId = "";
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mLoadingFailed = (RelativeLayout) findViewById(R.id.common_loading_failed);
		// The screen starts in the loading state; onPageFinished or onReceivedError switches it.
		mLoadingFailed.setVisibility(View.GONE);

		mLoadingPage = (RelativeLayout) findViewById(R.id.common_loading_page);
		mLoadingPage.setVisibility(View.VISIBLE);

		mProgressBar = (ProgressBar) findViewById(R.id.common_progressbar);

		mIsServiceRunning = KankanService.isServiceRunning();
		if(!mIsServiceRunning){
		  Intent serviceIntent = new Intent();
		  serviceIntent.setClass(CommonActivity.this, KankanService.class);
		  startService(serviceIntent);
		}

		mReloadBtn = (ImageButton) findViewById(R.id.common_reload_btn);
		mReloadBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.log(TAG, "mReloadBtn onClick");
				mLoadingFailed.setVisibility(View.GONE);
				mLoadingPage.setVisibility(View.VISIBLE);
				// Cleared before reloading so the next onPageFinished can treat the page as good
				// again.
				mIsErrorOccurred = false;

				mWebView.reload();
			}
			
		});

		mGotoLocationBtn = (ImageButton) findViewById(R.id.common_goto_location_btn);
		final Intent mLocalIntent = new Intent();
		mLocalIntent.setClass(CommonActivity.this, LocalActivity.class);
		mGotoLocationBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.log(TAG, "mGotoLocationBtn onClick");
				startActivity(mLocalIntent);
			}
		});

		mFinishSearch = (ImageButton) findViewById(R.id.common_finish_search);
		final Intent mMainIntent = new Intent();
		mMainIntent.setClass(CommonActivity.this, MainActivity.class);
		// CLEAR_TOP returns to an existing MainActivity and closes the screens above it, instead
		// of stacking a new one.
		mMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mFinishSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(mMainIntent);
			}
		});
		Intent intent = getIntent();

		final String title = intent.getStringExtra(getResources().getString(
				R.string.intent_title_name_str));

		final String url = intent.getStringExtra(getResources().getString(
				R.string.intent_url_name_str));

		Util.log(TAG, "getIntent");

		final String searchResult = getResources().getString(R.string.search_result);
		// The finish-search button appears only when the title equals the search result string; a
		// null title hides it.
		if (searchResult.equals(title)) {
			mFinishSearch.setVisibility(View.VISIBLE);
		} else {
			mFinishSearch.setVisibility(View.GONE);
		}

		mTitle = (TextView) findViewById(R.id.common_title);
		mTitle.setText(title);
		Util.log(TAG, "page title:" + title);
		mBack = (Button) findViewById(R.id.common_back);

		mBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			  if (mNeedStop == 1){
			    mService.stopDownloadEngine(mHandler, MSG_WHAT_STOP_DOWNLOAD_ENGINE);
		      } else {
			    // The manager is set only after the search page has loaded, so for other pages
			    // there is no keyboard to hide.
			    if (mInputMethodManager != null){
				  mInputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			    }
			    CommonActivity.this.finish();
			  }
			}
		});

		mWebView = (WebView) findViewById(R.id.common_web_view);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			// Per-client timeout state: mTimeout counts the retries left for the current page, and
			// mRetry marks that the next onPageStarted comes from a retry, so that call keeps the
			// count.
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
				// Returning true stops the WebView from loading the link itself; loadPageLink
				// handles it, and its exceptions are only printed.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Util.log(TAG, "onReceivedError errorCode : " + errorCode
						+ " , failingUrl : " + failingUrl);
				// retry on a timeout error, once per timeout and twice for a page; the failure
				// shows only when no retry runs
				if (errorCode == WebViewClient.ERROR_TIMEOUT) {
					// Post-decrement trace: at 2 a retry runs and the count drops to 1; at 1 one
					// more runs and it drops to 0; a third timeout sees 0, fails the test and
					// falls through to the failure view. A timeout after the page has finished
					// never retries.
					if (mTimeout-- > 0 && !mFinishLoad) {
						try {
							mRetry = true;
							view.loadUrl(failingUrl);
							// Returning here keeps the failure view hidden while the retry loads.
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				mWebView.clearView();
				mLoadingFailed.setVisibility(View.VISIBLE);
				mLoadingPage.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
				mIsErrorOccurred = true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mFinishLoad = true;
				// Images were blocked in onPageStarted so the text shows first; they load now that
				// the page is done.
				mWebView.getSettings().setBlockNetworkImage(false);
				Util.log(TAG, "onPageFinished: " + url);
				mLoadingPage.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
				mMovieId = "";
				// For example, detail?movie_id=123&from=list splits to 123&from=list and then to
				// 123; if no other parameter follows, the whole rest is kept.
				if (url.contains("movie_id=")){
				  String movieId = url.split("movie_id=")[1];
				  try{
				    movieId = movieId.split("&")[0];
				  }
				  catch(Exception e){
				  	e.printStackTrace();
				  }
				  mMovieId = movieId;
				}
				Util.log(TAG, "mMovieId: " + mMovieId);
				// The keyboard opens only for the search page and only when no load error was
				// seen; this is also where mInputMethodManager is set for the back button.
				if (!mIsErrorOccurred) {
					if (title.equals(getResources().getString(
							R.string.search_title))) {
						Util.log(TAG, "Show soft input keyboard!");
                        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mFinishLoad = false;
				// A new navigation restores the two retries; a retry load keeps the reduced count.
				if (!mRetry)
					mTimeout = 2;
				mRetry = false;
				Util.log(TAG, "onPageStarted: " + url);
				mProgressBar.setVisibility(View.VISIBLE);
				mWebView.getSettings().setBlockNetworkImage(true);
			}
		});
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);

		// Page JavaScript can call JsController through the global name kankan.
		mWebView.addJavascriptInterface(new JsController(), "kankan");

		WebSettings web = mWebView.getSettings();
		web.setJavaScriptEnabled(true);

		// consume long clicks so no context menu is shown
		mWebView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		try {
			mWebView.loadUrl(url);
			Util.log(TAG, "load common page:" + url);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    protected void onPause() {
	  Util.log(TAG, "OnPause");
	  super.onPause();
	  // Only a service that this screen started is stopped.
	  if(!mIsServiceRunning){
	    Intent serviceIntent = new Intent();
	    serviceIntent.setClass(CommonActivity.this, KankanService.class);
		stopService(serviceIntent);
	    Util.log(TAG, "stopService");
	  }
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// Tells the page script to refresh the play record for the stored movie id when the screen
		// comes back; nothing is sent when no movie_id was seen.
		if (!mMovieId.equalsIgnoreCase("")) {
			try {
				mWebView.loadUrl("javascript:refreshSubPlayRecord(\"" + mMovieId
						+ "\" )");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onServiceRegistered() {
		mService.setServiceListener(mHandler);
		// This guard makes the engine start run once per activity instance, even if the service
		// connects again.
		if (-1 == mNeedStop){
		  mNeedStop = (mService.startDownloadEngine(mHandler, MSG_WHAT_START_DOWNLOAD_ENGINE) ? 1 : 0);
	      Util.log(TAG, "Need Stop:" + mNeedStop);
	    }
	}

	protected void onServiceUnregistered() {

	}

	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		Util.log(TAG, "onKeyDown");
			if (KeyEvent.KEYCODE_BACK == keyCode) {
			  // Returning true consumes Back, so the screen stays until the stop message arrives.
			  if (mNeedStop == 1){
			    // the screen finishes when the engine has stopped
			    mService.stopDownloadEngine(mHandler, MSG_WHAT_STOP_DOWNLOAD_ENGINE);
			    return true;
		      } else {
		        // After finish, the key still goes on to the superclass handler.
		        finish();
		      }

			}
		return super.onKeyDown(keyCode, keyEvent);
	}
}
