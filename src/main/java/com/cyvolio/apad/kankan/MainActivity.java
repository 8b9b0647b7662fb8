/*
 * Runs the app's main screen: it shows a startup layout, loads channel tab data in the background
 * and, three seconds later, swaps in the main layout with a WebView, a column of channel buttons,
 * category and order buttons, and a time/region filter popup. Channel data arrives through
 * mLoadXMLHandler into mChannelInfo, and a built-in default set is substituted whenever it is
 * missing. Button presses update mCurrentChannelIndex, then loadChannelPage turns those indices
 * into a query URL for the WebView and saves them per channel in mChannelRecord. mHandler receives
 * replies from the download service, and quitting stops its engine before the activity finishes,
 * with a timed process kill as a fallback.
 */
package com.cyvolio.apad.kankan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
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
import android.widget.ScrollView;
import android.widget.Toast;

import com.cyvolio.apad.kankan.channel.CategoryInfo;
import com.cyvolio.apad.kankan.channel.ChannelSelectedRecord;
import com.cyvolio.apad.kankan.channel.TabsInfo;
import com.cyvolio.apad.kankan.channel.TabsInfoController;
import com.cyvolio.apad.kankan.commonClass.ChannelRecordIndex;
import com.cyvolio.apad.kankan.popupWindow.FilterPopupWindow;
import com.cyvolio.apad.kankan.popupWindow.PlayrecordPopupWindow;
import com.cyvolio.apad.kankan.service.KankanService;
import com.cyvolio.apad.kankan.util.Util;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends KankanActivity {
	private static final String TAG = "MainActivity";
	
	public static final String CHANNEL_ACTION = "com.cyvolio.kankan.Channel.Action";
	public static final String ThreeD_ACTION = "com.cyvolio.kankan.3d.Action";
	
	static final String UPDATE_SERVER = "http://192.168.7.1/";
	static final String UPDATE_APKNAME = "KankanActivity.apk";
	static final String UPDATE_VERJSON = "ver.json";
	static final String UPDATE_DOWNLOAD_PATH = "/sdcard/Thunder";
	/**
	 * Engine state: -1 means the service has not been asked yet; 1 means startDownloadEngine
	 * returned true; 0 means it returned false or a stop has been requested. onServiceRegistered
	 * starts the engine only while the value is -1.
	 */
	private int mIsNeedStopDownloadEngine = -1;
	
	/**
	 * These four values are the indices into mChannelButtonGroup, mChannelButtonGroupId,
	 * mChannelButtonGroupFocusId and mChannelButtonId, and the ids that changeChannel switches on.
	 */
	private static final int CHANNEL_TYPE_MOVIE = 0;//电影
	private static final int CHANNEL_TYPE_SERIES = CHANNEL_TYPE_MOVIE + 1;//电视剧
	private static final int CHANNEL_TYPE_VARIETY = CHANNEL_TYPE_SERIES + 1;//综艺
	private static final int CHANNEL_TYPE_ANIMATION = CHANNEL_TYPE_VARIETY + 1;//动漫
	private static final int CHANNEL_TYPE_COUNT = CHANNEL_TYPE_ANIMATION + 1;
	
	/**
	 * Message codes handled by mHandler; the two engine codes are passed to the service so that
	 * its replies can be matched here.
	 */
	private static final int MSG_WHAT_START_DOWNLOAD_ENGINE = 1000;
	private static final int MSG_WHAT_STOP_DOWNLOAD_ENGINE= 1001;
	private static final int MSG_AUTOUPDATE = 2000;
	
	private static final int MENU_GROUP_ID = 1000;
	private static final int MENU_UPDATE_CODE = Menu.FIRST + 1;
	private static final int MENU_QUIT_CODE = Menu.FIRST + 2;
	
	/**
	 * Set on the first loadMainView so that the automatic update check is posted only once per
	 * activity instance.
	 */
	private boolean mUpdated = false;
	
	private TabsInfo mChannelInfo;
	private CategoryInfo mCategoryInfo = new CategoryInfo();
	private ImageButton mLocalBtn;
	private ImageButton mSearchBtn;
	private ImageButton mAboutBtn;
	private ImageButton mRecordBtn;
	private ImageButton mMainpageBtn;
	private RelativeLayout mLoadingPage;
	private RelativeLayout mLoadingFailed;
	private ImageButton mGotoLocationBtn;
	private ImageButton mReloadBtn;
	private HorizontalScrollView mCategoryScroll;
	private ImageView mTheMoreFlag;
	private List<Button> mCategoryButtonList = new ArrayList<Button>();
	private List<ImageButton> mOrderButtonList = new ArrayList<ImageButton>();
	/**
	 * Normal and pressed backgrounds for the order buttons, in the same order as mOrderButtonList
	 * (best, newest, hottest). This is the reverse of the order field list.
	 */
	private int[] mOrderButtonDrawableId = new int[] {
		R.drawable.pad_channel_best,
		R.drawable.pad_channel_newest,
		R.drawable.pad_channel_hotest
	};
	private int[] mOrderButtonDownDrawableId = new int[] {
		R.drawable.pad_channel_best_down,
		R.drawable.pad_channel_newest_down,
		R.drawable.pad_channel_hotest_down
	};
	/**
	 * Background per channel button, indexed by CHANNEL_TYPE_*; the focus array below holds the
	 * pressed versions at the same indices.
	 */
	private int[] mChannelButtonGroupId = new int[] {
		R.drawable.pad_movie_btn,
		R.drawable.pad_series_btn,
		R.drawable.pad_variety_btn,
		R.drawable.pad_animation_btn,
	};
	private int[] mChannelButtonGroupFocusId = new int[] {
		R.drawable.pad_movie_btn_down,
		R.drawable.pad_series_btn_down,
		R.drawable.pad_variety_btn_down,
		R.drawable.pad_animation_btn_down,
	};
	/**
	 * View ids given to the generated channel buttons. createChannelButtons fills them with 1..4,
	 * so a non-zero first entry tells getButtons that the buttons exist.
	 */
	private int[] mChannelButtonId = new int[CHANNEL_TYPE_COUNT];
    private ImageButton[] mChannelButtonGroup = new ImageButton[CHANNEL_TYPE_COUNT];//channel tabs
	/**
	 * Filters last found by createPopupWindowForFilter; the filter button text and the popup both
	 * read their field lists using iYear and iArea.
	 */
	private CategoryInfo.Filter mTimeFilter = null;
	private CategoryInfo.Filter mRegionFilter = null;
    private RelativeLayout mChannelBar;//channel tabs layout
    private FilterPopupWindow mFilterPopupWindow;//filter options window
    private Button mFilterButton;//filter options tab
    private ProgressDialog mDialog = null;
    private Dialog mSetNetworkDialog = null;
    private ScrollView mChannelScroll;
    private PlayrecordPopupWindow mRecordPopupWindow;
    
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private ChannelSelectedRecord mChannelRecord;
    private EngineRunnable mEngineRunnable;
    /**
     * The first onResume comes before the delayed loadMainView has created mWebView, so that
     * resume must skip the JavaScript refresh.
     */
    private boolean mIsFirstLoading = true;
    /**
     * Set by the WebView's onReceivedError and cleared by any reload or navigation button; while
     * set, onPageFinished keeps the failure page showing and onResume skips the refresh.
     */
    private boolean mIsErrorOccurred = false;
   
    /**
     * Query values currently sent to the channel page. loadChannelPage fills them from
     * mCurrentChannelIndex, and reset() puts back the "h"/"all" values that match the first
     * entries of the default channel info.
     */
    public class ChannelSelected {
    	public String channel;
    	public String order;
    	public String category;
    	public String year;
    	public String area;
    	
        public void reset() {
        	channel = "";
        	order = "h";
        	category = "all";
        	year = "all";
        	area = "all";
        }
    };

    private ChannelSelected mCurrentChannel = new ChannelSelected();
    /**
     * Selected channel, order, category, year and area as indices into mChannelInfo and
     * mCategoryInfo. changeChannel replaces it with the record saved for the chosen channel.
     */
    private ChannelRecordIndex mCurrentChannelIndex = new ChannelRecordIndex();

	/**
	 * The startup layout stays up while tab data loads; loadMainView always replaces it after a
	 * fixed 3 s, whether or not the data has arrived.
	 */
	public void onCreate(Bundle savedInstanceState) {
        Util.log(TAG, "onCreate : " + savedInstanceState);
		super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        						WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
		setContentView(R.layout.main_start_up);
		
		// The service is started only if it is not running. The shared mService is set later, and
		// onServiceRegistered is called at that point.
		if (!KankanService.isServiceRunning()) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, KankanService.class);
			startService(intent);
			Util.log(TAG, "Func:onCreate, startService");
		}
        // Runs TabsInfoController.loadTabsInfo off the UI thread; the result is delivered to
        // mLoadXMLHandler rather than returned from the task.
        class LoadXmlAsyncTask extends AsyncTask<Integer, Integer, Integer> {

			@Override
			protected Integer doInBackground(Integer... params) {
				TabsInfoController.loadTabsInfo(mLoadXMLHandler);
				return 0;
			}
        }
        
        LoadXmlAsyncTask loadXMLTask = new LoadXmlAsyncTask();
        loadXMLTask.execute(0);
        
        // If loading has not finished within these 3 s, createChannelButtons falls back to
        // getDefaultChannelInfo.
        mHandler.postDelayed(new Runnable(){

			public void run() {
				loadMainView();
			}
        	
        }, 3000);
        
        // Created after the delayed post but still before loadMainView can run, because that
        // runnable executes on this same thread only after onCreate returns.
        mChannelRecord = new ChannelSelectedRecord(MainActivity.this);
	}
	
	public void onStart() {
		Util.log(TAG, "onStart");
		super.onStart();
	}
	
	protected void onResume() {
		super.onResume();
		Util.log(TAG, "onResume");
		// On every resume after the first, the page is asked to refresh its play record. The catch
		// also absorbs a failure if mWebView is not built yet.
		if (mIsFirstLoading) {
			mIsFirstLoading = false;
			Util.log(TAG, "it is first load");
		}
		else {
			try {
				if(!mIsErrorOccurred)
					mWebView.loadUrl("javascript:refreshPlayRecord()");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void onPause() {
		Util.log(TAG, "onPause");
		super.onPause();
	}
	
	public void onStop() {
		Util.log(TAG, "onStop");
		super.onStop();		
	}
	
	public void onDestroy() {
		Util.log(TAG, "onDestroy");
		super.onDestroy();				
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first ACTION_DOWN of Back (repeat count 0) is intercepted, so holding the key
		// does not stack dialogs. Returning true stops the default Back handling from finishing
		// the activity.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN &&
				0 == event.getRepeatCount()) {
			showQuitDialog();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(MENU_GROUP_ID, MENU_UPDATE_CODE, 0, R.string.exit_menu_upgrate).setIcon(R.drawable.menuupgrateselector);
		menu.add(MENU_GROUP_ID, MENU_QUIT_CODE, 0, R.string.exit_menu_quit).setIcon(R.drawable.menuquitselector);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		// Opens the update screen manually; a failure to start it is logged and ignored. The
		// automatic variant sends the extra "AutoUpdate".
		case MENU_UPDATE_CODE:
			intent = new Intent();
			intent.setClass(MainActivity.this, UpdateActivity.class);
			try {
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
		case MENU_QUIT_CODE:
			showQuitDialog();
			break;
			
		default:
			break;	
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Called once, from the delayed runnable in onCreate. createChannelButtons must run before
     * getButtons, because getButtons looks up the channel buttons by the ids it assigns.
     */
    private void loadMainView() {
		setContentView(R.layout.main);
		
		mIsErrorOccurred = false;
		//Auto Update
		if (!mUpdated) {
			mUpdated = true;
			mHandler.sendEmptyMessage(MSG_AUTOUPDATE);
		}
		
		//layout
		mProgressBar = (ProgressBar) findViewById(R.id.mainpage_progressbar);
		mLoadingPage = (RelativeLayout)findViewById(R.id.mainpage_loading_page);
		mLoadingFailed = (RelativeLayout)findViewById(R.id.mainpage_loading_failed);
		// The failure panel starts hidden and is shown only by onReceivedError.
		mLoadingFailed.setVisibility(View.GONE);
		mTheMoreFlag=(ImageView)findViewById(R.id.the_more_flag);
		
		createChannelButtons();	
		
		//buttons
		getButtons();
			
		//web view
		mWebView = (WebView) findViewById(R.id.mainpage_web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient(){
			private boolean mFinishLoad = false;
			private int mTimeout = 2;
			// Every link clicked in the page goes through loadPageLink, and returning true stops
			// the WebView from loading the URL itself. Exceptions are logged so a bad link cannot
			// crash the activity.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	try{
            		loadPageLink(view, url);
            	 }catch (Exception e){
        			e.printStackTrace();
        		}
				return true;	
            }
			
			 // Page loads begin with network images blocked (see loadMainPage and
			 // loadChannelPage), and they are unblocked here once the page finishes. If an error
			 // was reported, the failure panel is left showing instead.
			 public void onPageFinished(WebView view, String url) {
				 Util.log(TAG, "onPageFinished: " + url);
				 
				 if(!mIsErrorOccurred) {
					 mFinishLoad = true;
					 mWebView.getSettings().setBlockNetworkImage(false);
					 mProgressBar.setVisibility(View.GONE);
					 mLoadingPage.setVisibility(View.GONE);
				 }
			 }
			 
			 // Blanks the view and shows the failure panel. Record and search stay disabled until
			 // the home button, reload button or a channel button clears mIsErrorOccurred.
			 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { 
				 Util.log(TAG, "onPageReceivedError errorCode : " + errorCode + " , failingUrl : " + failingUrl);
				 mWebView.clearView();// blank all
				 mLoadingPage.setVisibility(View.GONE);
				 mLoadingFailed.setVisibility(View.VISIBLE);
				 //disable record and search button
				 mRecordBtn.setEnabled(false);
				 mSearchBtn.setEnabled(false);
				 mIsErrorOccurred = true;
			 }

			 public void onPageStarted(WebView view, String url, Bitmap favicon) {
				 mFinishLoad = false;
				 mTimeout = 2;
				 Util.log(TAG, "onPageStarted: " + url);
				 mLoadingPage.setVisibility(View.VISIBLE);
				 mProgressBar.setVisibility(View.VISIBLE);
			 }
        });
        
		mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // Exposes a JsController instance to page scripts under the name "kankan".
        mWebView.addJavascriptInterface(new JsController(), "kankan");
        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        //disable long click
        mWebView.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
		
        // load the main page
		loadMainPage();
    }

	/**
	 * Blocks network images before loading; onPageFinished unblocks them after the page text has
	 * loaded.
	 */
	private void loadMainPage() {
		Util.log(TAG, "loadMainPage");
		
		try {
			mWebView.getSettings().setBlockNetworkImage(true);
			mWebView.loadUrl(getResources().getString(R.string.url_for_mainpage));
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Builds the channel query from the current indices. Channel index +1 skips tab 0, the home
	 * tab. Example with the default info and all indices 0 on the series channel (iChannel 1):
	 * mTabs.get(2) gives "te", so the URL is
	 * film.html?restype=te&order=h&category=all&year=all&area=all. Every index must be in range
	 * for its list. The indices are saved for this channel afterwards, so later visits restore
	 * them.
	 */
	private void loadChannelPage() {
		Util.log(TAG, "loadChannelPage");
		
		mCurrentChannel.channel = mChannelInfo.mTabs.get(mCurrentChannelIndex.iChannel + 1)._value;//"restype";
		mCurrentChannel.order = mCategoryInfo.mOrder._field_list.get(mCurrentChannelIndex.iOrder)._value;//sort
		// Filters are read by position: 0 is category, 1 is year, 2 is area, as in the default
		// info. Any loaded info must use the same order.
		mCurrentChannel.category = mCategoryInfo.mCategory.get(0)._field_list.get(mCurrentChannelIndex.iCategory)._value;//type
		mCurrentChannel.year = mCategoryInfo.mCategory.get(1)._field_list.get(mCurrentChannelIndex.iYear)._value;//time
		mCurrentChannel.area = mCategoryInfo.mCategory.get(2)._field_list.get(mCurrentChannelIndex.iArea)._value;//region
				
		String mURLString = mCategoryInfo.mQueryUrl + "?" + "restype=" + mCurrentChannel.channel + "&order=" + 
			mCurrentChannel.order + "&category=" + mCurrentChannel.category + "&year=" + mCurrentChannel.year + 
			"&area=" + mCurrentChannel.area;		
		
		try {
			mWebView.getSettings().setBlockNetworkImage(true);
			mWebView.loadUrl(mURLString);
			
			Util.log(TAG, "channel load url:" + mURLString);			
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		mChannelRecord.setChannelRecord(mCurrentChannelIndex);
	}
	
	/**
	 * If no channel data exists yet, a reload is started asynchronously, but the defaults are used
	 * at once so the switch can proceed. The later reply may replace mChannelInfo. The category,
	 * order and filter controls are then rebuilt from the chosen channel's CategoryInfo and its
	 * saved indices.
	 */
	private void changeChannel(int channelId) {
		Util.log(TAG, "changeChannel");
		
		if (null == mChannelInfo) {
			tryToLoadChannelInfo();
			Util.showToast(MainActivity.this, 
					getResources().getString(R.string.get_channel_info_failed), Toast.LENGTH_LONG);
			Util.log(TAG, "ChannelInfo: " + mChannelInfo);
			mChannelInfo = getDefaultChannelInfo();
		}
		
		// An unknown id leaves mCategoryInfo as the previous channel's info.
		switch (channelId) {
		case CHANNEL_TYPE_MOVIE:
			mCategoryInfo = mChannelInfo.mMvInfo;
			break;
		case CHANNEL_TYPE_SERIES:
			mCategoryInfo = mChannelInfo.mTvInfo;
			break;
		case CHANNEL_TYPE_VARIETY:
			mCategoryInfo = mChannelInfo.mArtInfo;
			break;
		case CHANNEL_TYPE_ANIMATION:
			mCategoryInfo = mChannelInfo.mAnInfo;
			break;
		default:
			break;
		}
		
		// Restores the indices saved the last time this channel was shown. A fresh index is used
		// if nothing was saved.
		mCurrentChannelIndex = mChannelRecord.getChannelRecord(channelId);
		if (mCurrentChannelIndex == null)
			mCurrentChannelIndex = new ChannelRecordIndex();
		
		mCurrentChannelIndex.iChannel = channelId;
		
		loadChannelPage();
		createCategoryButtons();//change category details buttons
		createOrderButtons();//change order buttons
		createPopupWindowForFilter();//change time and reagion details buttons
	}
	
	/**
	 * Reloads tab data with a fresh handler. The result simply overwrites mChannelInfo when it
	 * arrives and is replaced by defaults if null. It does not rebuild any buttons.
	 */
	private void tryToLoadChannelInfo() {
		TabsInfoController.loadTabsInfo(
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (TabsInfoController.LOAD_FINISH_WHAT == msg.what) {
							mChannelInfo = (TabsInfo) msg.obj;
							Util.log(TAG, "tryToLoadChannelInfo finished");
							
							if (null == mChannelInfo) {
								Util.showToast(MainActivity.this, 
										getResources().getString(R.string.get_channel_info_failed), Toast.LENGTH_LONG);
								mChannelInfo = getDefaultChannelInfo();
							}
						}
					}
		});
	}
	
	/**
	 * Created during construction on the main thread, so the reply from the background load is
	 * handled on the UI thread. A mSorryUrl in the data opens InternationalActivity with that URL.
	 * Missing data or tabs fall back to defaults.
	 */
	Handler mLoadXMLHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (TabsInfoController.LOAD_FINISH_WHAT == msg.what) {
				mChannelInfo = (TabsInfo) msg.obj;
				Util.log(TAG, "loadTabsInfo finished, mChannelInfo:" + mChannelInfo);
				
				if (mChannelInfo != null && mChannelInfo.mSorryUrl != null) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, InternationalActivity.class);
					intent.putExtra(getResources().getString(R.string.intent_url_name_str), mChannelInfo.mSorryUrl);
					startActivity(intent);
				}
				if (mChannelInfo == null || mChannelInfo.mTabs == null) {
					Util.showToast(MainActivity.this, 
							getResources().getString(R.string.get_channel_info_failed), Toast.LENGTH_LONG);
					mChannelInfo = getDefaultChannelInfo();
				}
			}
		}
	};
	
	/**
	 * Built-in channel data: six tabs (home, four channels, local), and a single CategoryInfo with
	 * three order fields (h, y, s) and category/year/area filters that each hold only "all". All
	 * four channels share the same CategoryInfo object, so an order selection marked on one is
	 * seen by all.
	 */
	private TabsInfo getDefaultChannelInfo() {
		TabsInfo tabsInfo = new TabsInfo();
		CategoryInfo cateInfo = new CategoryInfo();
		TabsInfo.Tab tab;
		CategoryInfo.Order order;
		CategoryInfo.Order.Field orderField;
		CategoryInfo.Filter filter;
		CategoryInfo.Filter.Field filterField;
		
		//index
		tab = tabsInfo.new Tab();
		tab._title = "首页";
		tab._url = getResources().getString(R.string.url_for_host) + "index.html";
		tab._value = "index";
		tab._selected = "1";
		tab._type = "1";
		tabsInfo.mTabs.add(tab);
		//mv
		tab = tabsInfo.new Tab();
		tab._title = "电影";
		tab._url = getResources().getString(R.string.url_for_host) + "xml1.0/all_all_all_m_h.cxml";
		tab._value = "m";
		tab._selected = "";
		tab._type = "1";
		tabsInfo.mTabs.add(tab);
		//tv
		tab = tabsInfo.new Tab();
		tab._title = "电视剧";
		tab._url = getResources().getString(R.string.url_for_host) + "xml1.0/all_all_all_te_h.cxml";
		tab._value = "te";
		tab._selected = "";
		tab._type = "1";
		tabsInfo.mTabs.add(tab);
		//art
		tab = tabsInfo.new Tab();
		tab._title = "综艺";
		tab._url = getResources().getString(R.string.url_for_host) + "xml1.0/all_all_all_t_h.cxml";
		tab._value = "t";
		tab._selected = "";
		tab._type = "1";
		tabsInfo.mTabs.add(tab);
		//an
		tab = tabsInfo.new Tab();
		tab._title = "动漫";
		tab._url = getResources().getString(R.string.url_for_host) + "xml1.0/all_all_all_a_h.cxml";
		tab._value = "a";
		tab._selected = "";
		tab._type = "1";
		tabsInfo.mTabs.add(tab);
		//locallist
		tab = tabsInfo.new Tab();
		tab._title = "本地";
		tab._url = "";
		tab._value = "";
		tab._selected = "";
		tab._type = "1";
		tabsInfo.mTabs.add(tab);
	
		cateInfo.mQueryUrl = getResources().getString(R.string.url_for_host) + "film.html";
		//order
		order = cateInfo.new Order();
		//field 1
		orderField = order.new Field();
		orderField._text = "最热";
		orderField._value = "h";
		orderField._selected = "1";
		order._field_list.add(orderField);
		//field 2
		orderField = order.new Field();
		orderField._text = "最新";
		orderField._value = "y";
		orderField._selected = "";
		order._field_list.add(orderField);
		//field 3
		orderField = order.new Field();
		orderField._text = "好评";
		orderField._value = "s";
		orderField._selected = "";
		order._field_list.add(orderField);
		cateInfo.mOrder = order;
		//category
		//field 1
		filter = cateInfo.new Filter();
		filter._category = "类型";
		filter._value = "category";
		filterField = filter.new Field();
		filterField._text = "全部";
		filterField._value = "all";
		filterField._selected = "1";
		filter._field_list.add(filterField);
		cateInfo.mCategory.add(filter);
		//field 2
		filter = cateInfo.new Filter();
		filter._category = "时间";
		filter._value = "year";
		filterField = filter.new Field();
		filterField._text = "全部";
		filterField._value = "all";
		filterField._selected = "1";
		filter._field_list.add(filterField);
		cateInfo.mCategory.add(filter);
		//field 3
		filter = cateInfo.new Filter();
		filter._category = "地区";
		filter._value = "area";
		filterField = filter.new Field();
		filterField._text = "全部";
		filterField._value = "all";
		filterField._selected = "1";
		filter._field_list.add(filterField);
		cateInfo.mCategory.add(filter);
		
		tabsInfo.mMvInfo = cateInfo;
		tabsInfo.mTvInfo = cateInfo;
		tabsInfo.mArtInfo = cateInfo;
		tabsInfo.mAnInfo = cateInfo;
		
		return tabsInfo;
	}
	
	/**
	 * Builds one button per channel tab, skipping the first (home) and last (local) tab. With the
	 * six default tabs, i runs 1..4, giving ids 1..4 at array slots 0..3. The buttons are stacked
	 * vertically with BELOW rules. Nothing is built if mChannelButtonGroup[0] is already set, so
	 * the column is created at most once.
	 */
	private void createChannelButtons() {
		Util.log(TAG, "createChannelButtons");
		mChannelScroll = (ScrollView) findViewById(R.id.channel_scroll);
		RelativeLayout mRelativeLayout = new RelativeLayout(MainActivity.this);
		if(mChannelInfo == null) {
			mChannelInfo=getDefaultChannelInfo();
		}
		if(mChannelButtonGroup[0] == null) {
			int length = mChannelInfo.mTabs.size();
			String name;
			ImageButton mButton;
			TabsInfo.Tab tab;
			RelativeLayout.LayoutParams layoutParams;
			for(int i = 1; i < length - 1; i ++) {
				tab = mChannelInfo.mTabs.get(i);
				name = tab._title;
				mButton = new ImageButton(MainActivity.this);
				mButton.setId(i);
				mChannelButtonId[i - 1] = mButton.getId();
				mChannelButtonGroup[i - 1] = mButton;
				mButton.setBackgroundResource(mChannelButtonGroupId[i - 1]);
				layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				if(i == 1) {
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				else {
					layoutParams.addRule(RelativeLayout.BELOW, mChannelButtonId[i-2]);
				}
				mRelativeLayout.addView(mButton,layoutParams);
				Util.log(TAG, "add the button:" + name);
			}
			mChannelScroll.addView(mRelativeLayout);
			Util.log(TAG, "add the layout to scroll view");
		}
	}
	
	/**
	 * Rebuilds the horizontal row of category buttons for the current channel. It removes any old
	 * row, marks the button at iCategory as pressed, and shows mTheMoreFlag when the row is wider
	 * than the scroll view.
	 */
	private void createCategoryButtons() {
		int length;
		RelativeLayout.LayoutParams layoutParams;
		
		mCategoryScroll = (HorizontalScrollView) findViewById(R.id.channel_category_scroll_view);
		if(mCategoryInfo == null) {
			tryToLoadChannelInfo();
			Util.showToast(MainActivity.this, 
					getResources().getString(R.string.get_channel_info_failed), Toast.LENGTH_LONG);
			Util.log(TAG, "mCategoryInfo: " + mCategoryInfo);
		}
		if(mCategoryScroll.getChildCount() != 0) {
			mCategoryScroll.removeAllViews();
		}
		RelativeLayout mRelativeLayout = new RelativeLayout(MainActivity.this);
		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		
		CategoryInfo.Filter filter = null;
		// Stops at the filter whose value is "category". If there is none, filter ends as the last
		// entry in the list. mCategory must not be empty.
		length = mCategoryInfo.mCategory.size();
		for (int i = 0; i < length; i++) {
			filter = mCategoryInfo.mCategory.get(i);
			if (filter._value.equals("category")) {
				break;
			} 
		}
		
		mCategoryButtonList.clear();
		final int width = 77;
		final int height = 39;
		length = filter._field_list.size();
		for (int i = 0; i < length; i++) {
			Button button = new Button(MainActivity.this);
			// Ids start at 200, which keeps them unique within the row so that each RIGHT_OF rule
			// can refer to the previous button.
			button.setId(i + 200);
			mCategoryButtonList.add(button);
			CategoryInfo.Filter.Field field = filter._field_list.get(i);
			final String text = field._text;
			button.setText(text);
			button.setTextSize(16.0f);
			if(i == mCurrentChannelIndex.iCategory) {
				button.setBackgroundResource(R.drawable.pad_channel_category_btn_down);
				button.setTextColor(Color.rgb(255, 255, 255));	
			}
			else{
				button.setBackgroundResource(R.drawable.pad_channel_category_btn);
				button.setTextColor(Color.rgb(0x88, 0x88, 0x88));	
			}
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(width, height);
			if(i == 0) {
				lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			else {
				lParams.addRule(RelativeLayout.RIGHT_OF, mCategoryButtonList.get(i-1).getId());
			}
			mRelativeLayout.addView(button,lParams);
			Util.log(TAG, "add the button:" + text);
			
			// Highlights the clicked button, unhighlights the rest, stores the clicked position as
			// iCategory and reloads the channel page with it.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Util.log(TAG, "Channel Category Button:" + text + "pressed");
					int length = mCategoryButtonList.size();
					for(int i = 0; i < length; i ++) {
						Button tempButton = mCategoryButtonList.get(i);
						if(tempButton == v) {
							tempButton.setBackgroundResource(R.drawable.pad_channel_category_btn_down);
							tempButton.setTextColor(Color.rgb(255, 255, 255));
							mCurrentChannelIndex.iCategory = i;
						}
						else {
							tempButton.setBackgroundResource(R.drawable.pad_channel_category_btn);
							tempButton.setTextColor(Color.rgb(0x88, 0x88, 0x88));	
						}
					}
					
					loadChannelPage();
				}					
			});
			
		}
		mCategoryScroll.addView(mRelativeLayout,layoutParams);
		Util.log(TAG, "add the layout to scroll view");
		
		// Compares the fixed 77-pixel button width times the count with the scroll view's current
		// width. For example, 10 buttons need 770, so the flag shows if the view is 700 wide.
		int scrollWidth = mCategoryScroll.getWidth();
		Util.log(TAG, "scroll Width=" + scrollWidth);
		Util.log(TAG, "all Buttons' width:" + width + "*[" + length + "]=" + (width * length));
		
		if(width * length > scrollWidth) {
			mTheMoreFlag.setVisibility(View.VISIBLE);
		}
		else {
			mTheMoreFlag.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Wires the three fixed order buttons. Button i maps to order field length-i-1. With three
	 * buttons, "best" (i 0) maps to field 2, which is "s" in the default info, and "hottest" (i 2)
	 * maps to field 0, "h". The drawable branches select index 0, length-1 or 1, which for exactly
	 * three buttons equals index i.
	 */
	private void createOrderButtons() {
		mOrderButtonList.clear();
		ImageButton bestButton = (ImageButton)findViewById(R.id.channel_best_btn);
		ImageButton newestButton = (ImageButton)findViewById(R.id.channel_newest_btn);
		ImageButton hotestButton = (ImageButton)findViewById(R.id.channel_hotest_btn);
		mOrderButtonList.add(bestButton);//好评
		mOrderButtonList.add(newestButton);//最新
		mOrderButtonList.add(hotestButton);//最热
		
		int length = mOrderButtonList.size();
		for(int i = 0; i < length; i ++) {
			final ImageButton orderButton = mOrderButtonList.get(i);
			if(length - i - 1 == mCurrentChannelIndex.iOrder) {
				if(i == 0) {
					orderButton.setBackgroundResource(mOrderButtonDownDrawableId[0]);
				}
				else if(i == length - 1) {
					orderButton.setBackgroundResource(mOrderButtonDownDrawableId[length - 1]);
				}
				else {
					orderButton.setBackgroundResource(mOrderButtonDownDrawableId[1]);
				}
			}
			else {
				if(i == 0) {
					orderButton.setBackgroundResource(mOrderButtonDrawableId[0]);
				}
				else if(i == length - 1) {
					orderButton.setBackgroundResource(mOrderButtonDrawableId[length - 1]);
				}
				else {
					orderButton.setBackgroundResource(mOrderButtonDrawableId[1]);
				}
			}
			
 			// On click, the clicked button gets its pressed drawable, and its field is marked
 			// selected and stored as iOrder. Every other field has its selection cleared. The page
 			// is then reloaded.
 			mOrderButtonList.get(i).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int length = mOrderButtonList.size();
					for(int i = 0; i < length; i ++) {
						ImageButton tempButton = mOrderButtonList.get(i);
						if(tempButton == v) {
							if(i == 0) {
								tempButton.setBackgroundResource(mOrderButtonDownDrawableId[0]);
							}
							else if(i == length - 1) {
								tempButton.setBackgroundResource(mOrderButtonDownDrawableId[length - 1]);
							}
							else {
								tempButton.setBackgroundResource(mOrderButtonDownDrawableId[1]);
							}
							CategoryInfo.Order.Field tempField = mCategoryInfo.mOrder._field_list.get(length - i - 1);
							tempField._selected = "1";
							mCategoryInfo.mOrder._field_list.set(length - i - 1, tempField);
							mCurrentChannelIndex.iOrder = length - i -1;
							Util.log(TAG, "Channel Order Button:" + tempField._text + "pressed");
						}
						else {
							if(i == 0) {
								tempButton.setBackgroundResource(mOrderButtonDrawableId[0]);
							}
							else if(i == length - 1) {
								tempButton.setBackgroundResource(mOrderButtonDrawableId[length - 1]);
							}
							else {
								tempButton.setBackgroundResource(mOrderButtonDrawableId[1]);
							}	
							mCategoryInfo.mOrder._field_list.get(length - i - 1)._selected = "";
						}
					}
					loadChannelPage();
				}							
			});
		}
	}
	
	/**
	 * Finds the year and area filters by value, then labels the filter button "time/region" from
	 * the saved indices, for example "全部/全部" with the default info. A filter that is missing from
	 * this channel keeps the one found for the previous channel.
	 */
	private void createPopupWindowForFilter() {
		if(mCategoryInfo == null) {
			tryToLoadChannelInfo();
			Util.showToast(MainActivity.this, 
					getResources().getString(R.string.get_channel_info_failed), Toast.LENGTH_LONG);
			Util.log(TAG, "mCategoryInfo: " + mCategoryInfo);
		}
		int length = mCategoryInfo.mCategory.size();
		CategoryInfo.Filter filter;
		String name;
		for(int i = 0; i < length; i ++) {
			filter = mCategoryInfo.mCategory.get(i);
			name = filter._value;
			if(name.equals("year")) {
				mTimeFilter=filter;
			}
			else if(name.equals("area")) {
				mRegionFilter=filter;
			}	
		}
		mFilterButton = (Button) findViewById(R.id.time_and_region_filter_btn);
		String timeText = mTimeFilter._field_list.get(mCurrentChannelIndex.iYear)._text;
		String regionText = mRegionFilter._field_list.get(mCurrentChannelIndex.iArea)._text;
		String finalText = timeText + "/" + regionText;
		mFilterButton.setText(finalText);
		mFilterButton.setOnClickListener(mFilterButtonListener);
	}
 
	/**
	 * The view's tag, "true" or "false", records whether the popup is open. A click on an open
	 * popup dismisses it and drops the reference; otherwise a new popup is built and shown
	 * centred. Its dismiss listener resets the button, so closing it from outside also restores
	 * the normal drawable.
	 */
	private View.OnClickListener mPlayRecordButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Util.log(TAG, "PlayRecord Button pressed");
			
			final String flag = (String) v.getTag();
			if ("true".equals(flag)) {
				Util.log(TAG, "close Record popupwindow");
				v.setTag("false");
				v.setBackgroundResource(R.drawable.pad_record_btn);
				mRecordPopupWindow.dismiss();
				mRecordPopupWindow = null;
			}
			else {
				Util.log(TAG, "open Record popupwindow");
				v.setTag("true");
				v.setBackgroundResource(R.drawable.pad_record_btn_down);
				
				LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				View mPopView = layoutInflater.inflate(R.layout.playrecord_popupwindow, null);
				mRecordPopupWindow = new PlayrecordPopupWindow(MainActivity.this, mPopView);
				
				View mainView = layoutInflater.inflate(R.layout.main, null);
				mRecordPopupWindow.showAtLocation(mainView, Gravity.CENTER, 0, 0);
				mRecordPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() { 
		             public void onDismiss() { 
		                    mRecordBtn.setTag("false");
		    				mRecordBtn.setBackgroundResource(R.drawable.pad_record_btn);     
		             } 
		        }); 
			}
		}
	};
	
	/**
	 * Works as an open/close toggle like the record button. Before opening, it re-reads the saved
	 * indices for the current channel so the popup's time and region buttons start on the stored
	 * selection. The page reloads only when the dismissed popup reports a different year or area.
	 */
	private View.OnClickListener mFilterButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Util.log(TAG, "FilterButton pressed");
			
			final String flag = (String) v.getTag();
			if("true".equals(flag)) {
				Util.log(TAG, "close Filter popupwindow");
				v.setTag("false");
				v.setBackgroundResource(R.drawable.pad_time_and_region_filter);
				mFilterPopupWindow.dismiss();
				mFilterPopupWindow = null;
			}
			else {
				Util.log(TAG, "open Filter popupwindow");
				v.setTag("true");
				v.setBackgroundResource(R.drawable.pad_time_and_region_filter_down);
				
				LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				View mPopView = layoutInflater.inflate(R.layout.filter_popupwindow, null);
				mFilterPopupWindow = new FilterPopupWindow(MainActivity.this, mPopView);
				
				mCurrentChannelIndex = mChannelRecord.getChannelRecord(mCurrentChannelIndex.iChannel);
				if (mCurrentChannelIndex == null) {
					Util.log(TAG, "ERROR:mCurrentChannelIndex == null");
					mCurrentChannelIndex = new ChannelRecordIndex();
				}
									
				mFilterPopupWindow.addTimeButtons(mTimeFilter, mCurrentChannelIndex.iYear);
				mFilterPopupWindow.addRegionButtons(mRegionFilter, mCurrentChannelIndex.iArea);
				
				View mainView = layoutInflater.inflate(R.layout.main, null);
				mFilterPopupWindow.showAtLocation(mainView, Gravity.CENTER, 0, 0);
				mFilterPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() { 
		             public void onDismiss() { 
		                 Util.log(TAG, "FilterPopupWindow.OnDismissListener");
		                 
		                 mFilterButton.setTag("false");
		                 mFilterButton.setBackgroundResource(R.drawable.pad_time_and_region_filter);
		                 
		                 FilterPopupWindow.TimeAndRegion selectedIndex = mFilterPopupWindow.getSelectedIndex();
		                 int iYear = selectedIndex.time;
		                 int iArea = selectedIndex.region;
		                 
		                 // An unchanged selection causes no reload. A changed one updates the
		                 // indices, relabels the button and loads the channel page, which also
		                 // saves the new indices.
		                 if (mCurrentChannelIndex.iYear != iYear || mCurrentChannelIndex.iArea != iArea) {
		                	 mCurrentChannelIndex.iYear = iYear;
		                	 mCurrentChannelIndex.iArea = iArea;
		                	 
		                	 String text = mTimeFilter._field_list.get(mCurrentChannelIndex.iYear)._text  + "/"
		                	 + mRegionFilter._field_list.get(mCurrentChannelIndex.iArea)._text;
		                	 
		                	 mFilterButton.setText(text);
		                	 
		                	 Util.log(TAG, "selected time and region:" + text);
		                     loadChannelPage();
		                 }
		             } 
		        }); 
			} 
		}
	};
	
	/**
	 * Looks up the fixed toolbar buttons in the main layout and attaches their click handlers. It
	 * also attaches handlers to the generated channel buttons when createChannelButtons has
	 * already assigned their ids.
	 */
	private void getButtons() {
		mChannelBar = (RelativeLayout)findViewById(R.id.mainpage_channel_bar);
		mMainpageBtn = (ImageButton)findViewById(R.id.main_page_btn);
		// Returns to the home page: clears the error state, re-enables record and search, shows
		// home as pressed, resets every channel button to normal and hides the channel bar.
		mMainpageBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Util.log(TAG, "mMainpageBtn pressed");
				loadMainPage();
				mLoadingFailed.setVisibility(View.GONE);
				mIsErrorOccurred = false;
				mRecordBtn.setEnabled(true);
				mSearchBtn.setEnabled(true);
				mMainpageBtn.setBackgroundResource(R.drawable.pad_home_btn_down);
				if (mChannelButtonGroup[0] != null) {
					for (int i = 0; i < CHANNEL_TYPE_COUNT; i++) {
						mChannelButtonGroup[i].setBackgroundResource(mChannelButtonGroupId[i]);
					}
					Util.log(TAG, "set loading visibility");
					mLoadingPage.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.VISIBLE);
					mChannelBar.setVisibility(View.GONE);
				}
			}
		});
		mSearchBtn = (ImageButton)findViewById(R.id.search_btn);
		final Intent mSearchIntent = new Intent();
		mSearchIntent.setClass(MainActivity.this, CommonActivity.class);
		mSearchIntent.putExtra(getResources().getString(R.string.intent_title_name_str), getResources().getString(R.string.search_title));
		mSearchIntent.putExtra(getResources().getString(R.string.intent_url_name_str),
				getResources().getString(R.string.url_for_search));
		mSearchBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Util.log(TAG, "mSearchBtn pressed");
				startActivity(mSearchIntent);
			}
		});
		
		mRecordBtn = (ImageButton)findViewById(R.id.play_record_btn);
		mRecordBtn.setOnClickListener(mPlayRecordButtonListener);
		
		mLocalBtn = (ImageButton)findViewById(R.id.local_btn);
		final Intent mLocalIntent = new Intent();
		mLocalIntent.setClass(MainActivity.this, LocalActivity.class);
		mLocalBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Util.log(TAG, "mLocalBtn pressed");
				startActivity(mLocalIntent);
			}
		});
		
		mAboutBtn = (ImageButton)findViewById(R.id.about_btn);
		final Intent mAboutIntent = new Intent();
		mAboutIntent.setClass(MainActivity.this, AboutActivity.class);
		mAboutBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Util.log(TAG, "mAboutBtn pressed");
				startActivity(mAboutIntent);
			}
		});
		
		// Reloads whatever the WebView last tried to load and clears the error state, so
		// onPageFinished will hide the loading page again.
		mReloadBtn = (ImageButton)findViewById(R.id.mainpage_reload_btn);
		mReloadBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Util.log(TAG, "mReloadBtn onClick");
				mLoadingFailed.setVisibility(View.GONE);
				mLoadingPage.setVisibility(View.VISIBLE);
				mWebView.reload();
				mIsErrorOccurred = false;
				//enable record and search
				mRecordBtn.setEnabled(true);
				mSearchBtn.setEnabled(true);
			}
		});
		
		// Offers the local screen from the failure panel, using the same intent as the local
		// button.
		mGotoLocationBtn = (ImageButton)findViewById(R.id.mainpage_goto_location_btn);
		mGotoLocationBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Util.log(TAG, "mGotoLocationBtn onClick");
				startActivity(mLocalIntent);
			}
		});
		
		// mChannelButtonId[0] is 1 once createChannelButtons has run, so the buttons can be found
		// by id. A click compares the view id with each stored id, highlights the match and calls
		// changeChannel with its index, which equals the CHANNEL_TYPE_* value.
		if (mChannelButtonId[0] != 0) {
			for (int i = 0; i < CHANNEL_TYPE_COUNT; i++) {
				mChannelButtonGroup[i] = (ImageButton)findViewById(mChannelButtonId[i]);
				mChannelButtonGroup[i].setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Util.log(TAG, "Channel Button Pressed.");
						int buttonId = v.getId();
						mMainpageBtn.setBackgroundResource(R.drawable.pad_home_btn);
						Util.log(TAG, "set loading visibility");
						mLoadingPage.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.VISIBLE);
						mLoadingFailed.setVisibility(View.GONE);
						mIsErrorOccurred = false;
						mRecordBtn.setEnabled(true);
						mSearchBtn.setEnabled(true);
						mChannelBar.setVisibility(View.VISIBLE);
						for(int i = 0; i < CHANNEL_TYPE_COUNT; i ++) {
							if(buttonId == mChannelButtonId[i]) {
								mChannelButtonGroup[i].setBackgroundResource(mChannelButtonGroupFocusId[i]);
								changeChannel(i);
							}
							else {
								mChannelButtonGroup[i].setBackgroundResource(mChannelButtonGroupId[i]);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Receives engine replies, the auto-update trigger and network hints from the service.
	 * onServiceRegistered sets it as the service listener, and it is also posted to for the
	 * delayed startup and quit fallback.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
			if (MSG_WHAT_START_DOWNLOAD_ENGINE == msg.what) {
				Util.log(TAG, "Start Download Engine Success!");
				if(mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}
			else if (MSG_WHAT_STOP_DOWNLOAD_ENGINE == msg.what) {
				// The engine stopped in time, so the pending 15 s kill is cancelled before the
				// service is stopped and the activity finishes.
				mHandler.removeCallbacks(mEngineRunnable);
    			if (mDialog != null) {
    				mDialog.dismiss();
    				mDialog = null;
    			}
				Util.log(TAG, "Stop Download Engine Success!");
				Util.log(TAG, "isServiceRunning : " + KankanService.isServiceRunning());
				if (KankanService.isServiceRunning()) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, KankanService.class);
					stopService(intent);
					Util.log(TAG, "Func:handleMessage, msg.what = MSG_WHAT_STOP_DOWNLOAD_ENGINE, stopService");
				}
				MainActivity.this.finish();
			}
			else if(MSG_AUTOUPDATE == msg.what) {
				Intent intent = new Intent();
				intent.putExtra("AutoUpdate", true);
				intent.setClass(MainActivity.this, UpdateActivity.class);
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (KankanService.START_SET_HINT_DIALOG == msg.what) {
				// arg1 0 hides the network hint; any other value shows it.
				if (msg.arg1 == 0) {
					dismissSetNetworkDialog();
				}
				else {
					showSetNetworkDialog();
				}
			}
		}
	};	

	private void showSetNetworkDialog() {
		// At most one dialog exists at a time; a further show request while one is open does
		// nothing. It cannot be cancelled with Back, and its first button opens the wireless
		// settings screen.
		if (mSetNetworkDialog == null) {
			mSetNetworkDialog = new AlertDialog.Builder(MainActivity.this).setCancelable(false)
					.setTitle("提示").setMessage("您当前为2G网络，需要3G或WIFI网络下使用。")
					.setPositiveButton("设置", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mSetNetworkDialog != null) {
								mSetNetworkDialog.dismiss();
								mSetNetworkDialog = null;
							}
						}
					}).create();
			mSetNetworkDialog.show();
		}
	}
	
	private void dismissSetNetworkDialog() {
		if (mSetNetworkDialog != null) {
			mSetNetworkDialog.dismiss();
			mSetNetworkDialog = null;
		}
	}

	/**
	 * On confirmation, if the service is bound, a progress dialog is shown and the service is
	 * asked to stop the engine. A fallback kill is scheduled 15 s later in case no reply arrives.
	 * Without a bound service, confirming only closes the dialog. The second setMessage call
	 * replaces the first, so quit_info is the text shown.
	 */
	private void showQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.exit_info );
		builder.setPositiveButton(R.string.ok, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					Util.log(TAG, " showQuitDialog : " + "mService : " + (mService != null) 
							+ ",  mNeedStop : " + mIsNeedStopDownloadEngine);
					
					if (null != mService) {
						mDialog = createProgressDialog("正在退出迅雷看看");
    					mDialog.show();
    					mEngineRunnable = new EngineRunnable();
				        mHandler.postDelayed(mEngineRunnable, 15*1000);
						mService.stopDownloadEngine(mHandler, MSG_WHAT_STOP_DOWNLOAD_ENGINE);
						mIsNeedStopDownloadEngine = 0;
					}
				}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();	
					}
				});
		builder.setMessage(R.string.quit_info);
		builder.create().show();
	}
	
	/**
	 * The key listener consumes Back and Search, so the user cannot dismiss the progress dialog
	 * while the engine starts or stops.
	 */
	private ProgressDialog createProgressDialog(String message) {
	   	ProgressDialog dialog = new ProgressDialog(MainActivity.this);
		dialog.setTitle(R.string.context_menu_title);
        dialog.setMessage(message);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
	        public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode;
			}
        });
        return dialog;
	}
	
	/**
	 * Fallback for quitting: it closes any progress dialog and kills this process when the
	 * engine-stop reply has not cancelled it within the delay.
	 */
	private class EngineRunnable implements Runnable {
	    public void run() {
	    	try {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				Process.killProcess(Process.myPid());
				Util.log(TAG, "We Kill it!Bye-Bye!!");
			} catch (Exception e) {}
	    }
	}

	/**
	 * Called once mService is available. The engine is started only on the first call (state -1),
	 * and the "initialising" dialog is shown only when startDownloadEngine returns true.
	 */
	@Override
	public void onServiceRegistered() {
		mService.setServiceListener(mHandler);
		Util.log(TAG, "onServiceConnected:" + mService);
		if (-1 == mIsNeedStopDownloadEngine) {
			mDialog = createProgressDialog("正在初始化...");
			mIsNeedStopDownloadEngine = mService.startDownloadEngine(mHandler, MSG_WHAT_START_DOWNLOAD_ENGINE) ? 1 : 0;
			// Shown only while the engine starts: its reply (MSG_WHAT_START_DOWNLOAD_ENGINE) closes it.
			if (1 == mIsNeedStopDownloadEngine) {
				mDialog.show();
			}
		}
	}

	@Override
	public void onServiceUnregistered() {}   
}
