/*
 * Shows a browsable channel listing in a WebView where the user switches between five channel
 * types and narrows results with filters picked in a popup. onCreate wires the buttons and asks
 * TabsInfoController for the tab configuration; its Handler stores the resulting TabsInfo and
 * calls loadUrl, which builds a page URL from the current type (mClassType) and the filter
 * positions (mChannelIndex). fillView sets up the WebView client, the type bar and the filter
 * button, whose listeners change mClassType or mChannelIndex and then call loadUrl again. The
 * loading image is shown while a page loads and the reload layout when loading or configuration
 * fails.
 */
package com.cyvolio.apad.kankan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.apad.kankan.channel.CategoryInfo;
import com.cyvolio.apad.kankan.channel.TabsInfo;
import com.cyvolio.apad.kankan.channel.TabsInfoController;
import com.cyvolio.apad.kankan.popupWindow.MyPopupWindow;
import com.cyvolio.apad.kankan.util.Util;
import com.cyvolio.apad.kankan.util.helpview;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ChannelActivity extends KankanActivity {
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private boolean mWebConn = true;
	private ImageView mLoadingPage;
	private RelativeLayout mReloadLayout;
	private ImageButton mRefreshBtn;
	private ImageButton mPlayRecordBtn;

	// channel banner
	private HorizontalScrollView mScrollview;
	private ImageButton mChannelTypeLeft;
	private ImageButton mChannelTypeRight;
	private ImageButton mRefresh;

	// title
	private ImageView mTitleButton;
	private TextView mTitleView;
	private ImageView mDirButton;
	private RelativeLayout mClassBar;
	/**
	 * These type codes double as indices into the five parallel arrays below and into
	 * mClassButtonGroup, so the constants and the array entries must stay in the same order;
	 * CHANNEL_TYPE_COUNT sizes and bounds them.
	 */
	private static final int CHANNEL_TYPE_MV = 0;
	private static final int CHANNEL_TYPE_TV = 1;
	private static final int CHANNEL_TYPE_ART = 2;
	private static final int CHANNEL_TYPE_AN = 3;
	private static final int CHANNEL_TYPE_RECORD = 4;
	private static final int CHANNEL_TYPE_COUNT = 5;
	/**
	 * Current channel type; fillView starts it at CHANNEL_TYPE_MV and only the type-button
	 * listener changes it afterwards.
	 */
	private int mClassType;
	private Intent mPlayRecordIntent = null;

	private int[] mClassText = { R.string.channel_mv, R.string.channel_tv,
			R.string.channel_art, R.string.channel_an, R.string.channel_record };

	/**
	 * The clicked view's id is matched against this array to find which type was chosen.
	 */
	private int[] mClassButtonId = { R.id.channel_mv, R.id.channel_tv,
			R.id.channel_art, R.id.channel_an, R.id.channel_record };

	/**
	 * Normal backgrounds, paired by position with the focused ones below: the selected type's
	 * button gets its focused drawable, every other button its normal one.
	 */
	private int[] mClassButtonGroupId = { R.drawable.channel_mv,
			R.drawable.channel_tv, R.drawable.channel_art,
			R.drawable.channel_an, R.drawable.channel_record };
	private int[] mClassButtonGroupFocusId = { R.drawable.channel_mv_focus,
			R.drawable.channel_tv_focus, R.drawable.channel_art_focus,
			R.drawable.channel_an_focus, R.drawable.channel_record_focus };
	private ImageButton[] mClassButtonGroup = new ImageButton[CHANNEL_TYPE_COUNT];

	// channel info content
	private TabsInfo mChannelInfo;
	/**
	 * Selected positions: element 0 indexes info.mOrder, elements 1 to 3 index the field lists of
	 * categories 0 to 2. Null means defaults, which loadUrl fills in as four zeros; a type change
	 * resets it to null.
	 */
	private List<Integer> mChannelIndex;

	// others
	private Button mFilterButton;
	private TextView mFilterText;
	/**
	 * Created anew each time the filter popup opens and set to null when the filter button closes
	 * it.
	 */
	private MyPopupWindow mPopupWindow;

	// help
	private helpview mWizardView;

	private static final String TAG = "ChannelActivity";

	/**
	 * Writes the value into the window's screenBrightness attribute and reapplies the attributes
	 * so the change takes effect.
	 */
	public void setBrightness(float brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
	}

	@Override
	protected void onServiceRegistered() {

	}

	@Override
	protected void onServiceUnregistered() {

	}

	@Override
	protected void onDestroy() {
		Util.log(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.channel);

		mPlayRecordBtn = (ImageButton) findViewById(R.id.play_record_btn);
		mLoadingPage = (ImageView) findViewById(R.id.channel_loading_page);
		// The screen starts with the loading image up and the reload prompt hidden until a load
		// fails.
		mLoadingPage.setVisibility(View.VISIBLE);
		mReloadLayout = (RelativeLayout) findViewById(R.id.channel_reload_layout);
		mReloadLayout.setVisibility(View.GONE);

		mPlayRecordIntent = new Intent();
		mPlayRecordIntent.setClass(ChannelActivity.this,
				PlayRecordActivity.class);
		mPlayRecordBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(mPlayRecordIntent);
			}
		});

		mRefreshBtn = (ImageButton) findViewById(R.id.channel_refresh_img_button);
		mRefreshBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshOnClick();
			}
		});

		// Swaps the pressed and released artwork; returning false leaves the event unconsumed so
		// the click listener above still fires.
		mRefreshBtn.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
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

		// Only LOAD_FINISH_WHAT messages are acted on; a null TabsInfo means the configuration
		// could not be fetched, and only a toast is shown.
		TabsInfoController.loadTabsInfo(new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (TabsInfoController.LOAD_FINISH_WHAT == msg.what) {
					mChannelInfo = (TabsInfo) msg.obj;
					if (null == mChannelInfo) {
						Util.showToast(ChannelActivity.this, getResources()
								.getString(R.string.get_channel_info_failed),
								Toast.LENGTH_LONG);
					} else {
						loadUrl();
					}
				}
			}
		});

		fillView();
	}

	/**
	 * Same request as in onCreate, but on failure it also swaps the loading image for the reload
	 * prompt so the user can retry.
	 */
	private void tryToLoadChannelInfo() {
		TabsInfoController.loadTabsInfo(new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (TabsInfoController.LOAD_FINISH_WHAT == msg.what) {
					mChannelInfo = (TabsInfo) msg.obj;
					if (null == mChannelInfo) {
						Util.showToast(
								ChannelActivity.this,
								getResources().getString(
										R.string.get_channel_info_failed),
								Toast.LENGTH_LONG);
						Util.log(TAG, "ChannelInfo: " + mChannelInfo);
						mReloadLayout.setVisibility(View.VISIBLE);
						mLoadingPage.setVisibility(View.GONE);
					} else {
						loadUrl();
					}
				}

			}
		});
	}

	@SuppressWarnings("deprecation")
	private void loadUrl() {
		Util.log(TAG, "loadUrl");
		if (null == mChannelInfo) {
			// loads when the channel info arrives
			tryToLoadChannelInfo();
			return;
		}

		// Default selection: the first order entry and the first entry of each of the three
		// categories.
		if (null == mChannelIndex) {
			mChannelIndex = new ArrayList<Integer>();
			mChannelIndex.add(0);
			mChannelIndex.add(0);
			mChannelIndex.add(0);
			mChannelIndex.add(0);
		}
		Util.log(TAG, "ClassType: " + mClassType);
		CategoryInfo info;
		String type = "";
		// Picks the type's CategoryInfo and the type code placed into the URL; an unknown type
		// returns without loading anything.
		switch (mClassType) {
		case CHANNEL_TYPE_MV:
			info = mChannelInfo.mMvInfo;
			type = "m";
			break;
		case CHANNEL_TYPE_TV:
			info = mChannelInfo.mTvInfo;
			type = "te";
			break;
		case CHANNEL_TYPE_ART:
			info = mChannelInfo.mArtInfo;
			type = "t";
			break;
		case CHANNEL_TYPE_AN:
			info = mChannelInfo.mAnInfo;
			type = "a";
			break;
		case CHANNEL_TYPE_RECORD:
			info = mChannelInfo.mRecordInfo;
			type = "d";
			break;
		default:
			return;
		}

		try {
			// A type with no category info gets the fixed url_for_no3d page instead of a filtered
			// listing.
			if (null == info) {
				mWebView.loadUrl(getResources().getString(
						R.string.url_for_no3d)
						+ Util.getUrlPF(this));
			} else {
				Util.log(TAG,
						"ChannelIndex: "
								+ String.valueOf(mChannelIndex.get(1)));
				Util.log(TAG,
						"ChannelInfo Filter: "
								+ String.valueOf(info.mCategory.get(0)._field_list
										.get(mChannelIndex.get(1))));

				Util.log(TAG, String.format(getResources().getString(
						R.string.channel_class_format), info.mCategory.get(0)._field_list
								.get(mChannelIndex.get(1))._text, info.mCategory.get(1)._field_list.get(
										mChannelIndex.get(2))._text, info.mCategory.get(2)._field_list.get(
												mChannelIndex.get(3))._text));
				// Example: with mChannelIndex [2,0,1,3] the title joins the _text of entry 0 of
				// category 0, entry 1 of category 1 and entry 3 of category 2, and is shown beside
				// the filter button.
				String title = String.format(getResources().getString(
						R.string.channel_class_format),
						info.mCategory.get(0)._field_list
								.get(mChannelIndex.get(1))._text,
						info.mCategory.get(1)._field_list.get(mChannelIndex
								.get(2))._text,
						info.mCategory.get(2)._field_list.get(mChannelIndex
								.get(3))._text);
				mFilterText.setText(title);

				// The format arguments run type code, then categories 2, 1, 0 by _value, then the
				// order entry at mChannelIndex[0], then the URL-encoded title; the one-argument
				// URLEncoder.encode is the deprecated form, which the method's annotation covers.
				String url = String.format(getResources().getString(
						R.string.url_for_channel), type,
						info.mCategory.get(2)._field_list.get(mChannelIndex
								.get(3))._value,
						info.mCategory.get(1)._field_list.get(mChannelIndex
								.get(2))._value,
						info.mCategory.get(0)._field_list.get(mChannelIndex
								.get(1))._value,
						info.mOrder._field_list.get(mChannelIndex.get(0))._value,
						URLEncoder.encode(title));
				Util.log(TAG, "Load URL:" + url);
				// Network images stay blocked until onPageFinished turns them back on.
				mWebView.getSettings().setBlockNetworkImage(true);
				mWebView.loadUrl(url + Util.getUrlPF(this));
			}
		} catch (Exception e) {
			e.printStackTrace();
			mReloadLayout.setVisibility(View.VISIBLE);
			mLoadingPage.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the spinner on mRefresh whichever refresh button was pressed, then either refetches
	 * the configuration or reloads the WebView's current URL.
	 */
	private void refreshOnClick() {
		String urlString = mWebView.getUrl();
		Util.startRefresh(ChannelActivity.this, mRefresh);
		mReloadLayout.setVisibility(View.GONE);
		mLoadingPage.setVisibility(View.VISIBLE);
		// No current URL means no page has loaded yet, so the configuration is fetched again and
		// loadUrl builds the URL once it arrives.
		if (null == urlString) {
			TabsInfoController.loadTabsInfo(new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					if (TabsInfoController.LOAD_FINISH_WHAT == msg.what) {
						mChannelInfo = (TabsInfo) msg.obj;
						if (null == mChannelInfo) {
							Util.showToast(
									ChannelActivity.this,
									getResources()
											.getString(
													R.string.get_channel_info_failed),
									Toast.LENGTH_LONG);
						} else {
							loadUrl();
						}
					}
				}
			});
		}

		else
			try {
				mWebView.getSettings().setBlockNetworkImage(true);

				mWebView.loadUrl(urlString);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	// 实现频道页
	@SuppressWarnings("deprecation")
	private void fillView() {
		// 频道条的功能按钮
		mScrollview = (HorizontalScrollView) findViewById(R.id.channel_type_scrollview);
		mScrollview.setHorizontalScrollBarEnabled(false);
		mChannelTypeLeft = (ImageButton) findViewById(R.id.channel_type_left);
		mChannelTypeLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int scrollX = mScrollview.getScrollX();
				// Scrolls the type strip 100 pixels per press; HorizontalScrollView clamps the
				// position to its content, so repeated presses stop at the ends.
				mScrollview.scrollTo(scrollX - 100, 0);
			}
		});

		mChannelTypeRight = (ImageButton) findViewById(R.id.channel_type_right);
		mChannelTypeRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int scrollX = mScrollview.getScrollX();
				mScrollview.scrollTo(scrollX + 100, 0);
			}
		});

		mRefresh = (ImageButton) findViewById(R.id.channel_refresh);
		mRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				refreshOnClick();
			}

		});

		// 加载web页
		mProgressBar = (ProgressBar) findViewById(R.id.channel_progressbar);
		mWebView = (WebView) findViewById(R.id.channel_web_view);
		mWebView.setVerticalScrollBarEnabled(false);

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {

			// True once the current page has finished; a timeout after that is not retried.
			private boolean mFinishLoad = false;

			// Retries left for the current page; reset to 2 in onPageStarted unless that start
			// came from a retry.
			private int mTimeout = 2;
			// Marks that the next onPageStarted comes from a retry, so the retry budget is not
			// reset.
			private boolean mRetry = false;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					loadPageLink(view, url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Util.stopRefresh(mRefresh);

				// 判断超时
				if (errorCode == WebViewClient.ERROR_TIMEOUT) {
					// 如果是超时则尝试重新加载: one retry per timeout, two for a page
					if (mTimeout-- > 0 && !mFinishLoad)
						try {
							mRetry = true;
							view.loadUrl(failingUrl);
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}

				}

				// Non-timeout errors, spent retries and failed reload attempts all end here,
				// blanking the page and showing the reload prompt.
				mWebView.clearView();
				mReloadLayout.setVisibility(View.VISIBLE);
				mLoadingPage.setVisibility(View.GONE);

			}

			@SuppressWarnings("deprecation")
			@Override
			public void onPageFinished(WebView view, String url) {
				// Re-enables the images blocked before the load and hides every loading indicator.
				mWebView.getSettings().setBlockNetworkImage(false);
				mFinishLoad = true;
				mProgressBar.setVisibility(View.GONE);
				Util.stopRefresh(mRefresh);
				mLoadingPage.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mFinishLoad = false;
				// A fresh navigation restores the two-retry budget; a retry keeps what is left and
				// clears the flag for the next start.
				if (!mRetry)
					mTimeout = 2;
				mRetry = false;
				mProgressBar.setVisibility(View.VISIBLE);
				Util.startRefresh(ChannelActivity.this, mRefresh);

			}
		});
		// Page JavaScript reaches JsController under the name kankan.
		mWebView.addJavascriptInterface(new JsController(), "kankan");
		mWebView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the WebView's own long-press handling
				// does not run.
				return true;
			}
		});

		// Before any channel configuration arrives, the url_for_channel resource is loaded as is,
		// with only the platform suffix appended.
		mWebView.getSettings().setBlockNetworkImage(true);
		mWebView.loadUrl(getResources().getString(R.string.url_for_channel)
				+ Util.getUrlPF(this));

		mWebView.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.page_loading));

		mTitleButton = (ImageView) findViewById(R.id.channel_title_button);
		mTitleButton.setOnClickListener(mClassBarListener);

		mTitleView = (TextView) findViewById(R.id.channel_title_text);

		mClassType = CHANNEL_TYPE_MV;

		mDirButton = (ImageView) findViewById(R.id.channel_class_dir);
		mDirButton.setOnClickListener(mClassBarListener);

		mClassBar = (RelativeLayout) findViewById(R.id.channel_class_bar);
		mClassButtonGroup[0] = (ImageButton) mClassBar
				.findViewById(R.id.channel_mv);
		mClassButtonGroup[1] = (ImageButton) mClassBar
				.findViewById(R.id.channel_tv);
		mClassButtonGroup[2] = (ImageButton) mClassBar
				.findViewById(R.id.channel_art);
		mClassButtonGroup[3] = (ImageButton) mClassBar
				.findViewById(R.id.channel_an);
		mClassButtonGroup[4] = (ImageButton) mClassBar
				.findViewById(R.id.channel_record);

		mClassButtonGroup[0].setOnClickListener(mClassButtonGroupListener);
		mClassButtonGroup[1].setOnClickListener(mClassButtonGroupListener);
		mClassButtonGroup[2].setOnClickListener(mClassButtonGroupListener);
		mClassButtonGroup[3].setOnClickListener(mClassButtonGroupListener);
		mClassButtonGroup[4].setOnClickListener(mClassButtonGroupListener);

		mFilterButton = (Button) findViewById(R.id.channel_filter_button);
		// The tag "true" or "false" records whether the filter popup is open, which the filter
		// listener reads to toggle it.
		mFilterButton.setTag("false");
		mFilterButton.setOnClickListener(mFilterButtonListener);
		mFilterText = (TextView) findViewById(R.id.channel_filter_text);

		mWizardView = (helpview) findViewById(R.id.wizardview);
		mWizardView.setMainViewResource(R.drawable.wizardlayer_channelview);
		// The help overlay is shown only when Util.ensureFile returns true for the fileflag path
		// in the app's files directory.
		if (Util.ensureFile(getFilesDir() + "/fileflag")) {
			mWizardView.setVisibility(View.VISIBLE);
		} else {
			mWizardView.setVisibility(View.GONE);
		}

	}

	private View.OnClickListener mClassBarListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opening the type bar only shows it; closing it also calls loadUrl with the current
			// type and selection.
			if (View.GONE == mClassBar.getVisibility()) {
				mClassBar.setVisibility(View.VISIBLE);
				mDirButton
						.setBackgroundResource(R.drawable.channel_class_dir_up);
			} else {
				mClassBar.setVisibility(View.GONE);
				mDirButton
						.setBackgroundResource(R.drawable.channel_class_dir_down);
				loadUrl();
			}

		}

	};

	private View.OnClickListener mClassButtonGroupListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			mReloadLayout.setVisibility(View.GONE);
			mLoadingPage.setVisibility(View.VISIBLE);
			// Walks all five buttons so that exactly the clicked one is highlighted; the match
			// switches type, resets the filter selection to defaults and loads.
			for (int i = 0; i < CHANNEL_TYPE_COUNT; i++) {
				if (id == mClassButtonId[i]) {
					mClassType = i;
					mTitleView.setText(mClassText[i]);
					mClassButtonGroup[i]
							.setBackgroundResource(mClassButtonGroupFocusId[i]);
					mChannelIndex = null;

					loadUrl();
				} else
					mClassButtonGroup[i]
							.setBackgroundResource(mClassButtonGroupId[i]);
			}

		}

	};

	private View.OnClickListener mFilterButtonListener = new View.OnClickListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			// A second press on an open popup closes it, restoring the button's normal look.
			if ("true".equals(tag)) {
				v.setTag("false");
				v.setBackgroundResource(R.drawable.btn_bg);
				mPopupWindow.dismiss();
				mPopupWindow = null;
			} else {
				// Without channel info there are no filter lists to show, so the popup is not
				// opened.
				if (null == mChannelInfo) {
					Util.showToast(ChannelActivity.this, "正在获取频道配置数据...",
							Toast.LENGTH_LONG);
					return;
				}

				v.setTag("true");
				v.setBackgroundResource(R.drawable.btn_bg_focus);
				mPopupWindow = new MyPopupWindow(ChannelActivity.this, null);
				mPopupWindow
						.setOnDismissListener(new PopupWindow.OnDismissListener() {

							@Override
							public void onDismiss() {
								mFilterButton.setTag("false");
								mFilterButton
										.setBackgroundResource(R.drawable.btn_bg);
								// Example: with mChannelIndex [0,1,0,0] and a returned selection
								// [0,1,0,0] the loop reaches i equal to index.size() and returns
								// without reloading; a difference at any position breaks early and
								// the new selection is loaded. Only the first index.size()
								// positions are compared.
								List<Integer> index = mPopupWindow
										.getSelectIndex();
								Util.log(TAG,
										"index size:" + index.size());
								try {
									// skip reloading when the selection is unchanged
									if (!mChannelIndex.isEmpty()) {
										int i = 0;
										for (; i < index.size(); i++) {
											if (!mChannelIndex.get(i).equals(index
													.get(i)))
												break;
										}
										if (i == index.size())
											return;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								// The popup's list replaces the selection outright, and loadUrl
								// reads its positions from it.
								mChannelIndex = index;
								loadUrl();
							}

						});

				if (null != mChannelInfo) {
					CategoryInfo info = null;
					switch (mClassType) {
					case CHANNEL_TYPE_MV:
						info = mChannelInfo.mMvInfo;
						break;
					case CHANNEL_TYPE_TV:
						info = mChannelInfo.mTvInfo;
						break;
					case CHANNEL_TYPE_ART:
						info = mChannelInfo.mArtInfo;
						break;
					case CHANNEL_TYPE_AN:
						info = mChannelInfo.mAnInfo;
						break;
					case CHANNEL_TYPE_RECORD:
						info = mChannelInfo.mRecordInfo;
						break;
					default:
						break;
					}

					if (null != info) {
						try {
							// One gallery row per category, labelled with the category name plus a
							// colon and listing the _text of its fields in order; a failure part
							// way leaves the rows added so far.
							for (int i = 0; i < info.mCategory.size(); i++) {

								CategoryInfo.Filter filter = info.mCategory.get(i);
								List<String> arr = new ArrayList<String>();

								for (int j = 0; j < filter._field_list.size(); j++) {
									arr.add(filter._field_list.get(j)._text);
								}
								String typeName = filter._category + ":";
								mPopupWindow.addTextGalleryView(typeName, arr);
								Util.log(TAG, "Item list:" + arr
										+ ";Item count:"
										+ filter._field_list.size());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}

				// Shown anchored to the filter button, with whatever rows were built; a type
				// without category info gets an empty popup.
				mPopupWindow.show(v);
			}

		}

	};

}
