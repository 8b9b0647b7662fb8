/*
 * Plays one video, either through the platform MediaPlayer drawing on a SurfaceView (local Wi-Fi
 * mode) or through a page loaded in a WebView that drives a plugin-based player with javascript:
 * URLs and reports back through the JSFlvPlayerController bridge. onCreate reads the play mode
 * from the intent, loads the saved resume point from a content provider or a VideoItem record, and
 * starts KankanService. onResume binds to the service; on connection it starts the download engine
 * and, for network modes, requests a task whose READY message supplies the playable URL. Playback
 * starts only once the surface exists and the URL is ready, and the mStatus and mUrlStatus fields
 * gate every control. Pausing, exiting or switching episode or definition runs
 * stopPlayerIfNecessary, which writes the position back before the player is released or the task
 * deleted.
 */
package com.cyvolio.apad.kankan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.apad.kankan.popupWindow.PlayrecordPopupWindow;
import com.cyvolio.apad.kankan.service.KankanService;
import com.cyvolio.apad.kankan.service.KankanTaskInfo;
import com.cyvolio.apad.kankan.util.Util;
import com.cyvolio.apad.kankan.util.VideoItem;
import com.cyvolio.apad.kankan.voiceControl.VoiceControl;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Keeps two parallel widget sets: the activity layout used by the MediaPlayer path and an overlay
 * window used by the WebView path. mbStartSystemPlayer picks which set every handler and listener
 * touches, so each UI change is written twice, once per branch.
 */
public class PlayActivity extends Activity {

	/**
	 * Holds one installed package found by getAppPackageName; only the package name is filled
	 * there, the label and version stay null.
	 */
	private class CAppInfo {

		/** @ApplicationInfo.packageName 应用程序包路径 */
		public String mAppPackageName;
		/** @ApplicationInfo.nonLocalizedLabel 应用程序名称 */
		public String mAppName;
		/** @PackageInfo.versionName 应用程序版本号 */
		public String mAppVersion;

		public CAppInfo(String strAppPackageName, String strAppName,
				String strAppVersion) {
			mAppPackageName = strAppPackageName;
			mAppName = strAppName;
			mAppVersion = strAppVersion;
		}
	}

	private static final String TAG = "PlayActivity";
	/**
	 * Play modes read from the intent. Only mode 0 uses MediaPlayer; the rest use the WebView
	 * player. The code also compares modes numerically, so "mPlayMode > LOCAL_DOWNLOAD_PLAY_MODE"
	 * means the two VideoItem-based network modes.
	 */
	public static final int LOCAL_WIFI_PLAY_MODE = 0;
	public static final int LOCAL_DOWNLOAD_PLAY_MODE = 1;
	public static final int WEBVIEW_PLAY_MODE = 2;
	public static final int PLAY_RECORD_PLAY_MODE = 3;
	/**
	 * Message codes understood by mControlHandler; they only need to be distinct within that
	 * handler.
	 */
	private static final int SHOW_CONTROL_BAR = 0;
	private static final int HIDE_CONTROL_BAR = 1;
	private static final int SHOW_WAITING_BAR = 2;
	private static final int HIDE_WAITING_BAR = 3;
	private static final int UPDATE_WAITING_BAR = 4;
	/**
	 * PAUSE_PR puts the pause drawable on both play/pause buttons and is sent while playback runs;
	 * PLAY_PR puts the start drawable and is sent when stopped, paused or buffering.
	 */
	private static final int PAUSE_PR = 6;
	private static final int PLAY_PR = 5;
	private static final int UPDATE_TITLE = 7;
	private static final int UPDATE_POSITION = 8;
	private static final int SHOW_MODE_BAR = 9;
	private static final int HIDE_MODE_BAR = 10;
	private static final int SHOW_SCREEN_BAR = 11;
	private static final int HIDE_SCREEN_BAR = 12;
	private static final int PLAY_BUFFERING = 13;
	private static final int PLAY_SET_MOVIE_TITLE = 14;
	private static final int PLAY_COMPLETION = 15;
	private static final int PLAY_IS_ABLE_TO_PRESS = 16;
	private static final int FILL_SIZE = 2;
	/**
	 * Titles longer than this are cut to the first 15 characters plus "...", so a 17-character
	 * name "ABCDEFGHIJKLMNOPQ" shows as "ABCDEFGHIJKLMNO...".
	 */
	private static final int FILENAME_LEN = 16; // 文件名长度
	private static final int ALPHA_VALUE = 50;
	/**
	 * Screen taps that arrive within 500 ms of the previous accepted tap are dropped, both in
	 * onTouchEvent and on the overlay view.
	 */
	private static final long CLICK_INTERVAL_TIME_MIN = 500;
	/**
	 * Results of the plugin check made in onResume. checkIsFlashPlugin itself yields only OK or
	 * NOT_INSTALL; onResume shows a different message when mnFlashPlugin holds VERSION_LOW.
	 */
	public static final int FLASHPLUGIN_CHECK_OK=0;
	public static final int FLASHPLUGIN_CHECK_NOT_INSTALL=1;
	public static final int FLASHPLUGIN_CHECK_VERSION_LOW=2;
	public int mnFlashPlugin= FLASHPLUGIN_CHECK_OK;
	
	/**
	 * The only what code mPlayerScreenHandler acts on; arg1 carries the screen type index.
	 */
	private static final int PLAYER_SCREEN_TYPE = 10;
	/**
	 * Player states. Their numeric order matters: "mStatus <= PLAYER_INIT" blocks the play
	 * buttons, and "PLAYER_PREPARE < mStatus" means the player can report a position (prepared,
	 * playing, paused, buffering or completed).
	 */
	private static final int PLAYER_ERROR = -1;
	private static final int PLAYER_IDLE = 0;
	private static final int PLAYER_INIT = 1;
	private static final int PLAYER_PREPARE = 2;
	private static final int PLAYER_PREPARED = 3;
	private static final int PLAYER_PLAY = 4;
	private static final int PLAYER_PAUSE = 5;
	private static final int PLAYER_BUFFERING = 6;
	private static final int PLAYER_COMPLETION = 7;
	/**
	 * Both seek bars run 0..1000. The page reports play and buffer progress on a 0..10000 scale,
	 * so a reported 2500 maps to 250 on the bar and its secondary progress is the buffer value
	 * divided by 10.
	 */
	private static final int SEEK_BAR_MAX = 1000;
	private static final int SEEK_BAR_MAX_GNR = 10000;

	/**
	 * URL_WAIT and URL_STOP sit below URL_GETTING, so "mUrlStatus < URL_GETTING" means no task
	 * request is in flight and playModule may be called.
	 */
	private static final int URL_WAIT = -1;
	private static final int URL_GETTING = 0;
	private static final int URL_READY = 1;
	private static final int URL_STOP = -2;

	/**
	 * Screen types cycle 0, 1, 2 and wrap back to 0 after HEIGHT_ALIGNMENT. SUITABLE_SIZE and
	 * WIDTH_ALIGNMENT share the value 1; SCREEN_TYPE_NUM is the cycle length.
	 */
	private static final int ORIGIN_SIZE = 0;
	private static final int SUITABLE_SIZE = 1;
	private static final int WIDTH_ALIGNMENT = 1;
	private static final int HEIGHT_ALIGNMENT = 2;
	private static final int SCREEN_TYPE_NUM = 3;

	/**
	 * What codes passed to the service's engine start and stop calls and delivered back on
	 * mPlayHandler next to the KankanTaskInfo codes.
	 */
	private static final int MSG_WHAT_START_DOWNLOAD_ENGINE = 1000;
	private static final int MSG_WHAT_STOP_DOWNLOAD_ENGINE = 1001;
	/**
	 * Minimum gap between two previous/next episode switches; an earlier request is ignored.
	 */
	private static final long INTERVAL_TIME_MIN = 3000;

	/**
	 * Current player state, one of the PLAYER_ values; read from the UI thread, the timer thread
	 * and the bridge thread.
	 */
	private int mStatus;
	/**
	 * Progress of getting a playable URL, one of the URL_ values.
	 */
	private int mUrlStatus;
	
	/**
	 * The URL actually given to the player: from the intent (prefixed with the local server
	 * address) in Wi-Fi mode, otherwise from the task READY message.
	 */
	private String mUrl;
	private String mCurlUrl; // 当前这个影片对应的url（与mItem相对应）
	private String mMovieId;
	private String mEpisodeIdStr;
	private int mPlayMode;
	private MediaPlayer mPlayer;
	private RelativeLayout mControlBar;
	private RelativeLayout mWaitingBar;
	private SurfaceView mView;
	private SurfaceHolder mHolder;
	private ImageView mNext;
	private ImageView mPlayCurMode;
	private ImageView mPlayScreen;
	private ImageView mStartPausePlay;
	private ImageButton mBack;
	private ImageButton mPlayerBack;
	private ImageView mLast;
	private ImageButton mScreen;
	private ImageView mPRBtn;
	private TextView mSpeed;
	private TextView mPosition;
	private TextView mTitle;
	private SeekBar mSeek;
	private VoiceControl mVoiceControl;
	private VoiceControl mPlayVoiceControl;
	private RelativeLayout mModeBar;
	private RelativeLayout mPlayModeBar;
	/**
	 * Static list of installed packages, rebuilt by getAppPackageName on each flash-path onResume
	 * and emptied again by checkIsFlashPlugin.
	 */
	private static Vector<CAppInfo> mAppVector;
	
	// flash player
	private static final String FLVPLAYER_URL = "http://127.0.0.1:26002/index.html";
	/**
	 * Prefix for Wi-Fi playback; the file path from the intent is appended as-is and the result
	 * goes to MediaPlayer.setDataSource.
	 */
	private static final String FLVPLAYER_WIFIURL = "http://127.0.0.1:26002/localfile?fullpath=";
	/**
	 * strType values the page passes to OnInitListener; any other value is treated as an init
	 * failure.
	 */
	private static final String FLVPLAYER_BUFFER_START = "bufferStart";
	private static final String FLVPLAYER_BUFFER_END = "bufferEnd";
	private static final String FLVPLAYER_INIT_OK = "inited";
	private static final String FLVPLAYER_INIT_OUTTIME = "timeout";

	/**
	 * Size names sent to SetMovieSize. SetScreen_FlvPlayer maps type 0 to "normal", type 1 to
	 * "full" and type 2 to "16:9".
	 */
	private static final String FLVPLAYER_SCREEN_ORIGIN = "normal";
	private static final String FLVPLAYER_SCREEN_FULL = "full";
	private static final String FLVPLAYER_SCREEN_SUITABLE = "16:9";

	/**
	 * Player id passed as the first argument of every Android_Player call and echoed back in the
	 * bridge callbacks.
	 */
	private int mFlvPlayerId = 1;
	/**
	 * Resume point in seconds, handed to the page's Start call; read from saved records and reset
	 * to 0 by stopPlayerIfNecessary unless a definition switch is carrying the position over.
	 */
	private int mBeginTime = 0;
	private boolean mbFlvPlayerInitOK = false;
	/**
	 * Last play time reported by the page through SetCurPlayTime, or set directly by
	 * SeekTo_FlvPlayer in milliseconds.
	 */
	private int mCurTimeFlvPlayer = 0;
	/**
	 * Movie length in milliseconds from SetDuration; it only grows until stopPlayerIfNecessary
	 * resets it to 0.
	 */
	private int mMovieDuration = 0;
	private int mBufferProgress = 0;
	private int mCurPlayProgress = 0;
	private WebView mWebView;
	/**
	 * True only in LOCAL_WIFI_PLAY_MODE; chooses MediaPlayer plus the layout widgets, otherwise
	 * the WebView plus the overlay widgets.
	 */
	private boolean mbStartSystemPlayer = false;
	// flv player
	private View mPlayerCtlView;
	private RelativeLayout mPlayerModeInfo;
	private RelativeLayout mBufferingBar;
	private RelativeLayout mPlayViewInfo;
	private SeekBar mSeekBar;
	private TextView mPlaySpeed;
	private TextView mPlayPosition;
	private TextView mPlayTitle;
	private ImageView mPlayNormalRes;
	private ImageView mPlayHighRes;
	private ImageView mPlayFluentRes;	
	private ImageView mPlayLast;
	private ImageView mPlayNext;
	private Handler mPlayerScreenHandler;
	/**
	 * Cleared while the user drags the overlay seek bar or the page is buffering, so timer updates
	 * change the time label but not the thumb.
	 */
	private boolean mbNeedUpdateSeekBar = true;
	// ----------------------------------------

	private boolean mIsServiceRunning = false;

	private Timer mTimer;
	private ContentValues mValues;
	private boolean mIsPaused = false;
	private KankanService mService;
	private int mTaskId;
	/**
	 * -1 until the first service connection; then 1 if this activity started the download engine
	 * and must stop it when the task is released, otherwise 0.
	 */
	private int mNeedStop = -1;
	/**
	 * Set while a task is deleted to switch definition or episode; the RELEASE message then calls
	 * playModule for a new task instead of finishing.
	 */
	private boolean mChangeMode;
	private Dialog mSetNetworkDialog;

	private VideoItem mItem;
	private int mVideoType;
	/**
	 * Set by onPlayModule so the next stopPlayerIfNecessary keeps the current position as
	 * mBeginTime instead of resetting it to 0.
	 */
	private boolean isChangeVideoType = false;

	private AudioManager mAudioMgr;
	private boolean mIsServiceBinded = false;
	private boolean mIsViewCreated = false;
	/**
	 * Index into the screen type cycle and into mScreenId and mPlayScreenId.
	 */
	private int mScreenType = 0;
	private int mScreenWidth;
	private int mScreenHeight;
	private int[] mScreenId = new int[] {
			R.drawable.pad_play_screen_width_alignment_selector,
			R.drawable.pad_play_screen_height_alignment_selector,
			R.drawable.pad_play_screen_origin_size_selector };
	private ProgressDialog mDialog;
	/**
	 * Tracks whether the overlay window is attached; every path that calls removeView checks and
	 * sets it so the view is added and removed once each.
	 */
	private boolean mIsViewRemoved = true; // 悬浮窗口是否已经被移除
	/**
	 * Which icon the play/pause buttons should show when released: true means the pause icon
	 * (playing).
	 */
	private boolean isPlayControlStart = false;
	/**
	 * Set once the player is prepared; until then both play/pause buttons ignore clicks and
	 * touches.
	 */
	private boolean isAbleToPress = false;
	private String tmpFileName;
	private String m_strFileName;
	private int[] mPlayScreenId = new int[] {
	R.drawable.pad_play_screen_width_alignment_selector,
	R.drawable.pad_play_screen_height_alignment_selector,
	R.drawable.pad_play_screen_origin_size_selector };
	/**
	 * Marks a press that began on a play/pause button so the matching release restores the normal
	 * drawable.
	 */
	private boolean mIsDown = false;
	/**
	 * Set by each screen change; onResume steps mScreenType back one so the onScreen call made
	 * when the player prepares again lands on the same type.
	 */
	private boolean mIsScreenChanged = false;

	/**
	 * Transient or permanent loss of audio focus pauses playback through superPause; regaining
	 * focus does not resume it.
	 */
	private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			Util.log(TAG, "mAudioFocusChangeListener onAudioFocusChange");
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				superPause();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Shared click listener for both widget sets; ids ending in _gnr belong to the overlay view,
	 * the others to the activity layout.
	 */
	View.OnClickListener mControlListener = new View.OnClickListener() {
		public void onClick(View v) {
			Util.log(TAG, "mControlListener onClick");
			switch (v.getId()) {
			case R.id.play_module_normal:
			case R.id.play_module_normal_gnr:
				onPlayModule(VideoItem.VIDEO_NORMAL);
				break;
			case R.id.play_module_better:
			case R.id.play_module_better_gnr:
				onPlayModule(VideoItem.VIDEO_STANDARD);
				break;
			case R.id.play_module_best_old:
			case R.id.play_module_best:
			case R.id.play_module_best_gnr:
				onPlayModule(VideoItem.VIDEO_HD);
				break;
			case R.id.play_module_3d:
				onPlayModule(VideoItem.VIDEO_3D);
				break;
			case R.id.pr_play_btn:
			case R.id.play_start_pause_gnr:
				// Play/pause clicks do nothing until the player is prepared; then they go to the
				// handler for the active player.
				if (isAbleToPress) {			
					if(mbStartSystemPlayer)
					{
						onPRBtn();
					}else
					{
						onPRBtn_FLVPlayer();
					}
				}
				break;
			case R.id.play_last_gnr:
				onPlayLast();
				break;
			case R.id.play_next_gnr:
				onPlayNext();
				break;
			case R.id.play_screen_size_btn:
			case R.id.play_screen_size_gnr:
				onScreen();
				break;
			case R.id.play_back:
			case R.id.play_back_gnr:
				exit();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Keeps the control bar from auto-hiding while a finger is down and schedules the hide 6 s
	 * after release; returning false lets the click listener still run.
	 */
	View.OnTouchListener mControlTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Util.log(TAG, "mControlTouchListener onTouch");
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				mControlHandler.removeCallbacks(mControlRun);
				break;
			}
			case MotionEvent.ACTION_UP: {
				mControlHandler.postDelayed(mControlRun, 6000);
				break;
			}
			}
			return false;
		}
	};

	/**
	 * Created during activity construction, so it runs on the main thread; the timer thread and
	 * the bridge post here to touch views. Every case is wrapped in a catch so a widget missing in
	 * the current mode cannot crash the activity.
	 */
	private Handler mControlHandler = new Handler() {
		// Counts position updates since the last drag; the thumb moves only from the third update
		// on, so the first two after a drag ends change the label alone.
		private int nCount = 0;

		public void handleMessage(Message msg) {
			Util.log(TAG, "mControlHandler handleMessage msg.what : "+msg.what);
			try {
				switch (msg.what) {
				case SHOW_CONTROL_BAR: {
					if (mbStartSystemPlayer) {
						mControlBar.setVisibility(View.VISIBLE);
					} else {
						mPlayViewInfo.setVisibility(View.VISIBLE);
						mPlayCurMode.setVisibility(View.VISIBLE); // 收起播放模式
						mPlayerModeInfo.setVisibility(View.GONE);
					}
					// Showing the bar also makes sure the position timer is running.
					startTimer();
					break;
				}
				case HIDE_CONTROL_BAR: {
					if (mbStartSystemPlayer) {
						mControlBar.setVisibility(View.GONE);
					} else {
						mPlayViewInfo.setVisibility(View.GONE);
					}
					break;
				}
				case SHOW_WAITING_BAR: {
					if (mbStartSystemPlayer) {
						mWaitingBar.setVisibility(View.VISIBLE);
					} else {
						mBufferingBar.setVisibility(View.VISIBLE);
					}
					break;
				}
				case HIDE_WAITING_BAR: {
					if (mbStartSystemPlayer) {
						mWaitingBar.setVisibility(View.GONE);
					} else {
						mBufferingBar.setVisibility(View.GONE);
					}
					break;
				}
				case PAUSE_PR: {
					mPRBtn.setBackgroundResource(R.drawable.pad_play_pause_btn_selector);
					mStartPausePlay.setBackgroundResource(R.drawable.pad_play_pause_btn_selector);
					break;
				}
				case PLAY_PR: {
					mPRBtn.setBackgroundResource(R.drawable.pad_play_start_btn_selector);
					mStartPausePlay.setBackgroundResource(R.drawable.pad_play_start_btn_selector);
					break;
				}
				case UPDATE_WAITING_BAR: {
					break;
				}
				case UPDATE_POSITION: {
					if (mbStartSystemPlayer) {
						mPosition.setText((String) msg.obj);
						mSeek.setProgress(msg.arg1);
					} else {
						// After PLAY_COMPLETION the overlay bar stays full and stops taking
						// position updates.
						if (mStatus != PLAYER_COMPLETION) {
							if (mbNeedUpdateSeekBar) {
								mPlayPosition.setText((String) msg.obj);
								nCount++;							
								if (nCount > 2) {
									mSeekBar.setProgress(msg.arg1);
								}
							} else {
								nCount = 0;
							}
							// Buffer progress is on the page's 0..10000 scale, so 5000 shows as
							// 500 of 1000.
							mSeekBar.setSecondaryProgress((int) (mBufferProgress / 10));
						}
					}
					break;
				}
				case SHOW_MODE_BAR: {
					if (mbStartSystemPlayer) {
						mModeBar.setVisibility(View.VISIBLE);
					} else {
						mPlayModeBar.setVisibility(View.VISIBLE);
					}
					break;
				}
				case HIDE_MODE_BAR: {
					if (mbStartSystemPlayer) {
						mModeBar.setVisibility(View.GONE);
					} else {
						mPlayModeBar.setVisibility(View.GONE);
					}
					break;
				}
				case SHOW_SCREEN_BAR: {
					if (mbStartSystemPlayer) {
						mScreen.setVisibility(View.VISIBLE);
					} else {
						mPlayScreen.setVisibility(View.VISIBLE);
					}
					break;
				}
				case HIDE_SCREEN_BAR: {
					if (mbStartSystemPlayer) {
						mScreen.setVisibility(View.GONE);
					} else {
						mPlayScreen.setVisibility(View.GONE);
					}
					break;
				}
				case PLAY_BUFFERING: {
					mStatus = PLAYER_BUFFERING;
					break;
				}

				case PLAY_SET_MOVIE_TITLE: {
					// Title source here is m_strFileName, which StartNextPlay rewrites for the new
					// episode before this message is sent.
					if (m_strFileName.length() > FILENAME_LEN) {
						tmpFileName = m_strFileName.substring(0, FILENAME_LEN - 1);
						tmpFileName += "...";
						mPlayTitle.setText(tmpFileName);
					} else {
						mPlayTitle.setText(m_strFileName);
					}
					break;
				}

				case PLAY_COMPLETION: {
					mStatus = PLAYER_COMPLETION;
					mSeekBar.setProgress(SEEK_BAR_MAX);
					break;
				}

				// Posted by onPlayerPrepared after it starts the page player; it moves the state
				// to playing and unlocks the play/pause buttons.
				case PLAY_IS_ABLE_TO_PRESS: {
					mStatus = PLAYER_PLAY;
					isPlayControlStart = true;
					isAbleToPress = true;
					break;
				}

				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
			Util.log(TAG, "handleMessage  msg.what End : " + msg.what);
		}
	};

	/**
	 * The auto-hide task; callers remove it before rescheduling so only one delayed hide is
	 * pending.
	 */
	private Runnable mControlRun = new Runnable() {
		public void run() {
			Util.log(TAG, "mControlRun run");
			mControlHandler.sendEmptyMessage(HIDE_CONTROL_BAR);
		}
	};

	/**
	 * Receives service results: network prompts, task state, speed and engine start/stop. It is
	 * set as the service listener on connection and also passed to each task and engine call.
	 */
	private Handler mPlayHandler = new Handler() {
		public void handleMessage(Message msg) {
			Util.log(TAG, " mPlayHandler handleMessage! msg.what : " + msg.what);
			switch (msg.what) {
			case KankanService.START_SET_HINT_DIALOG: {
				Util.log(TAG,"handleMessage KankanService.START_SET_HINT_DIALOG msg.arg1 : "+ msg.arg1);
				// arg1 of 0 closes the 2G network prompt; any other value shows it.
				if (msg.arg1 == 0) {
					dismissSetNetworkDialog();
				} else {
					showSetNetworkDialog();
				}
				break;				
			}
			// RUNNING only records the task id, so exit can delete the task even before READY
			// arrives.
			case KankanTaskInfo.RUNNING: {
				mTaskId = msg.arg1;
				Util.log(TAG, "mPlayHandler handleMessage! KankanTaskInfo.RUNNING mTaskId : "+ mTaskId);
				break;
			}
			// READY closes the waiting dialog, marks the URL ready and clears mChangeMode so a
			// later RELEASE finishes the activity; playback still waits for the surface in
			// startPlayerIfNecessary.
			case KankanTaskInfo.READY: {
				KankanTaskInfo info = (KankanTaskInfo) msg.obj;
				Util.log(TAG, "KankanTaskInfo.READY URL:" + info.mUrl);
				mUrl = info.mUrl;
				mTaskId = info.mTaskId;
				Util.log(TAG, "mPlayHandler handleMessage! KankanTaskInfo.READY mTaskId : "+ mTaskId);
				if (mDialog != null) {
					try {
						mDialog.dismiss();
						Util.log(TAG,"Dismiss dialog At create kankan task ready");
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mDialog = null;
					}
				}
				Util.log(TAG, "URL:" + info.mUrl);
				mUrl = info.mUrl;
				mTaskId = info.mTaskId;
				mUrlStatus = URL_READY;
				mChangeMode = false;				
				Util.log(TAG, "mPlayHandler handleMessage! KankanTaskInfo.READY mTaskId : "+ mTaskId
						+ " , mUrl : " + mUrl);
				startPlayerIfNecessary();
				break;
			}
			// RELEASE has three outcomes: during a switch a new task is requested; if this
			// activity started the engine it is stopped and finish waits for
			// MSG_WHAT_STOP_DOWNLOAD_ENGINE; otherwise the activity finishes now.
			case KankanTaskInfo.RELEASE: {
				if (mChangeMode) {
					playModule();
					break;
				}
				if (mService != null) {
					if (1 == mNeedStop) {
						mService.stopDownloadEngine(mPlayHandler,
								MSG_WHAT_STOP_DOWNLOAD_ENGINE);
						Util.log(TAG, "KankanTaskInfo.RELEASE stop Engine");
						// Setting 0 makes a later RELEASE take the finish path instead of stopping
						// the engine again.
						mNeedStop = 0;
						break;
					}
					if (mDialog != null) {
						try {
							mDialog.dismiss();
							Util.log(TAG, "Dismiss dialog At delete kankan task");
						} catch (Exception e) {
						} finally {
							mDialog = null;
						}
					}
					Util.log(TAG,"KankanTaskInfo.RELEASE we do not need to stop Engine");
					finish();
				}
				break;
			}
			case KankanTaskInfo.UPDATE_SPEED: {
				if (mbStartSystemPlayer) {
					mSpeed.setVisibility(View.GONE);
				} else {
					// arg1 is bytes per second, shown in whole kilobytes: 204800 becomes
					// "200KB/S".
					mPlaySpeed.setText((msg.arg1 / 1024) + "KB/S");
				}
				break;
			}
			// FAILED is handled as a failed task creation: the dialog closes and an error toast
			// shows, and the activity stays open.
			case KankanTaskInfo.FAILED: {
				if (mDialog != null) {
					try {
						mDialog.dismiss();
						Util.log(TAG,
								"Dismiss dialog At create kankan task failed");
					} catch (Exception e) {
					} finally {
						mDialog = null;
					}
				}
				Util.showToast(
						PlayActivity.this,
						getResources().getString(
								R.string.info_for_kankan_create_task_error),
						Toast.LENGTH_LONG);
				break;
			}
			case MSG_WHAT_START_DOWNLOAD_ENGINE: {
				Util.log(TAG, "Start Download Engine Success! msg.what : "
						+ msg.what + " , mPlayMode : " + mPlayMode
						+ " , mUrlStatus : " + mUrlStatus + " , mDialog : "
						+ mDialog);
				// Runs for every mode above Wi-Fi, including local download, and only when no URL
				// request is in flight. This continues the start that onServiceConnected stopped
				// while the engine was coming up.
				if (mPlayMode > 0) {
					if (mUrlStatus < URL_GETTING) {									
						if (mDialog != null) {
							try {
								mDialog.dismiss();
								Util.log(TAG,
										"Dismiss dialog At MSG_WHAT_START_DOWNLOAD_ENGINE");
							} catch (Exception e) {
							} finally {
								mDialog = null;
							}
						}						
						playModule();
					}
				}
				break;
			}
			case MSG_WHAT_STOP_DOWNLOAD_ENGINE: {
				if (mDialog != null) {
					try {
						mDialog.dismiss();
						Util.log(TAG,
								"Dismiss dialog At MSG_WHAT_STOP_DOWNLOAD_ENGINE");
					} catch (Exception e) {
					} finally {
						mDialog = null;
					}
				}
				Util.log(TAG, "Stop Download Engine Success!");
				// The engine stop was started from RELEASE during exit, so finishing here
				// completes that exit.
				finish();
				break;
			}
			}
			Util.log(TAG, " mPlayHandler handleMessage! end  msg.what : " + msg.what);
		}
	};

	
	/**
	 * Reuses the dialog if one exists. The positive button opens the wireless settings screen
	 * without dismissing; the negative button dismisses and drops the reference so the next call
	 * builds a fresh dialog.
	 */
	private void showSetNetworkDialog() {
		Util.log(TAG," showSetNetworkDialog begin mSetNetworkDialog : " + mSetNetworkDialog);
		if (mSetNetworkDialog == null) {
			mSetNetworkDialog = new AlertDialog.Builder(PlayActivity.this)
					.setTitle("提示")
					.setMessage("您当前为2G网络，需要3G或WIFI网络下使用。")
					.setPositiveButton("设置",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Util.log(TAG,
											"mSetNetworkDialog PositiveButton onClick");
									startActivity(new Intent(
											Settings.ACTION_WIRELESS_SETTINGS));
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Util.log(TAG,
											"mSetNetworkDialog NegativeButton onClick");
									if (mSetNetworkDialog != null) {
										mSetNetworkDialog.dismiss();
										mSetNetworkDialog = null;
									}
								}
							}).create();
		}
		mSetNetworkDialog.show();
		Util.log(TAG, " showSetNetworkDialog end  ");
	}

	/**
	 * Dismisses and forgets the network prompt; a null dialog is a no-op.
	 */
	private void dismissSetNetworkDialog() {
		Util.log(TAG, " dismissSetNetworkDialog begin  mSetNetworkDialog : " + mSetNetworkDialog);
		try {
			if (mSetNetworkDialog != null) {
				mSetNetworkDialog.dismiss();
				mSetNetworkDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		Util.log(TAG, " dismissSetNetworkDialog end  ");
	}
	
	/**
	 * Connection callbacks for the bind made in onResume. The first connection asks the service to
	 * start the download engine; when that returns true the flow waits for
	 * MSG_WHAT_START_DOWNLOAD_ENGINE instead of continuing here.
	 */
	private ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((KankanService.KankanBinder) service).getService();
			Util.log(TAG, "onServiceConnected:" + mService);
			mService.setServiceListener(mPlayHandler);
			// Reconnections after onPause find mNeedStop already 0 or 1 and skip the engine start.
			if (-1 == mNeedStop) {
				mNeedStop = mService.startDownloadEngine(mPlayHandler,
						MSG_WHAT_START_DOWNLOAD_ENGINE) ? 1 : 0;
				Util.log(TAG,"Need Stop:" + mNeedStop);
				if (1 == mNeedStop) {
					return;
				}
			}
			// Wi-Fi mode already has its URL, so only the player start is attempted; other modes
			// request a task unless one is already being fetched.
			if (mPlayMode == LOCAL_WIFI_PLAY_MODE) {
				startPlayerIfNecessary();
			} else {
				if (mUrlStatus < URL_GETTING) {
					playModule();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Util.log(TAG, "onServiceDisconnected");
			// Only the reference is cleared; the next onResume binds again and gets a new one.
			mService = null;
		}
	};

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Util.log(TAG, "onNewIntent");
	}

	/**
	 * Watch time in milliseconds, summed across pauses and reported by exit; mPlayStartTime is the
	 * int-truncated clock at the last start, 0 while not counting.
	 */
	private int mPlayDuration = 0;// 此次播放的时长 
	private int mPlayStartTime = 0; // 开始播放的时间
	
	public void onCreate(Bundle savedInstanceState) {
		Util.log(TAG, "onCreate");
		// Layout is set before fillView looks up its widgets.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		Util.log(TAG, "setContentView");
		// Audio focus is taken at creation and given back only in onDestroy.
		requestAudioFocus();
		mPlayStartTime = (int) System.currentTimeMillis();  
		
		// flash player
		mWebView = (WebView) findViewById(R.id.FlvPlayerWebview);
		// The player page needs JavaScript and plugins; the bridge object is exposed to it under
		// the name "kankan".
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginsEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		mWebView.addJavascriptInterface(new JSFlvPlayerController(),
				JSFlvPlayerController.NameSpace);
		mWebView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error replaces the page with about:blank; onPageFinished then still
				// sends PreStart.
				mWebView.loadUrl("about:blank");
				Util.log(TAG, " mWebView , onReceivedError errorCode : "
						+ errorCode + " , description : " + description
						+ " , failingUrl : " + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
				// Pages with certificate errors are not loaded.
				handler.cancel();
			}

			public void onPageFinished(WebView view, String url) {
				Util.log(TAG, "mWebView onPageFinished : " + url);
				super.onPageFinished(view, url);
				// After each page load the page's PreStart is called with the player id; the page
				// then reports back through OnInitListener.
				mWebView.loadUrl("javascript:Android_Player.PreStart(\""
						+ mFlvPlayerId + "\")");
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Util.log(TAG, "mWebView onPageStarted : " + url);
				super.onPageStarted(view, url, favicon);
			}

			public void onLoadResource(WebView view, String url) {
				Util.log(TAG, "mWebView onLoadResource url : " + url);
				super.onLoadResource(view, url);
			}

			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				Util.log(TAG, "onLoadResource host : " + host + " , realm : "
						+ realm);
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Util.log(TAG,
						"mWebView.setWebChromeClient onJsAlert url " + url
								+ " , message : " + message);
				// Alerts are confirmed at once so page script does not block waiting for a user
				// answer.
				result.confirm();
				return super.onJsAlert(view, url, message, result);
			}

			public boolean onJsPrompt(WebView view, String url,
					String message, String defaultValue, JsPromptResult result) {
				Util.log(TAG, "mWebView.setWebChromeClient onJsPrompt");
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		});
		// Integer.MIN_VALUE read as ARGB has alpha 0x80 and zero colour, a half-transparent black.
		mWebView.setBackgroundColor(Integer.MIN_VALUE);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Screen size is read once here and used by the MediaPlayer sizing math.
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();

		mStatus = PLAYER_IDLE;
		mUrlStatus = URL_WAIT;
		mIsPaused = false;
		Util.log(TAG, "initView");
		Util.log(TAG, "get play info");
		Intent intent = getIntent();
		// A missing extra falls back to Wi-Fi mode.
		mPlayMode = intent
				.getIntExtra(
						getResources().getString(
								R.string.intent_play_mode_name_str),
						LOCAL_WIFI_PLAY_MODE);
		if (mPlayMode == LOCAL_WIFI_PLAY_MODE) {
			mbStartSystemPlayer = true;
			mWebView.setVisibility(View.GONE);
		}

		Util.log(TAG, "Play Mode:" + mPlayMode + "********************************************");
		// fillView must run before the mode switch because every branch sets text on widgets it
		// looks up.
		fillView();
		switch (mPlayMode) {
		case LOCAL_WIFI_PLAY_MODE: {
			mSpeed.setVisibility(View.GONE);
			mPlaySpeed.setVisibility(View.GONE);
			mUrl = intent
					.getStringExtra(getResources().getString(
							R.string.intent_url_name_str));
			String fileName = intent
					.getStringExtra(getResources().getString(
							R.string.intent_file_name_name_str));
			mValues = new ContentValues();
			ContentResolver resolver = getContentResolver();

			// The Wi-Fi record is looked up by file path; if none exists the activity finishes
			// before the service is started. The row is copied into mValues, which later receives
			// the play time and length.
			Cursor cr = resolver
					.query(Uri
							.parse("content://com.cyvolio.apad.kankan.provider/normal_wifi_record"),
							null, " file_path=?", new String[] { String.valueOf(mUrl) }, null);
			if (cr != null) {
				if (cr.getCount() == 0) {
					Util.showToast(PlayActivity.this, "找不到影片", Toast.LENGTH_SHORT);
					cr.close();
					finish();
					return;
				}
				cr.moveToFirst();
				mValues.put(
						"file_name",
						cr.getString(cr
								.getColumnIndex("file_name")));
				mValues.put(
						"date_time",
						cr.getString(cr
								.getColumnIndex("date_time")));
				mValues.put(
						"file_path",
						cr.getString(cr
								.getColumnIndex("file_path")));
				mValues.put(
						"file_size",
						cr.getInt(cr
								.getColumnIndex("file_size")));
				mValues.put(
						"play_time",
						cr.getInt(cr
								.getColumnIndex("play_time")));
				mValues.put(
						"length",
						cr.getInt(cr
								.getColumnIndex("length")));
				Util.log(
						TAG,
						" FILE_NAME : "
								+ cr.getString(cr
										.getColumnIndex("file_name"))
								+ " DATETIME : "
								+ cr.getString(cr
										.getColumnIndex("date_time"))
								+ " FILE_PATH : "
								+ cr.getString(cr
										.getColumnIndex("file_path"))
								+ " FILE_SIZE : "
								+ cr.getInt(cr
										.getColumnIndex("file_size"))
								+ " PLAY_TIME : "
								+ cr.getInt(cr
										.getColumnIndex("play_time"))
								+ " LENGTH : "
								+ cr.getInt(cr
										.getColumnIndex("length"))
								+ " ,mBeginTime : " + mBeginTime);
				cr.close();
			}
			// A start with the path alone (the page's playVideoEx) takes the name from the record.
			if (fileName == null) {
				// Later title code calls length() on fileName, so it relies on the record
				// supplying a name here.
				fileName = mValues.getAsString("file_name");
			}

			// Title truncation: a name longer than 16 characters keeps 15 characters plus "...".
			if (mbStartSystemPlayer) {
				if (fileName.length() > FILENAME_LEN) {
					tmpFileName = fileName .substring(0, FILENAME_LEN - 1);
					tmpFileName += "...";
					mTitle.setText(tmpFileName);
				} else {
					mTitle.setText(fileName);
				}
			} else {
				if (fileName.length() > FILENAME_LEN) {
					tmpFileName = fileName.substring( 0, FILENAME_LEN - 1);
					tmpFileName += "...";
					mPlayTitle.setText(tmpFileName);
				} else {
					mPlayTitle.setText(fileName);
				}
			}			
			mControlHandler.sendEmptyMessage(HIDE_MODE_BAR); // 不显示播放模式
			// The file path is put behind the local server address and that full URL is what
			// MediaPlayer opens.
			mUrl = FLVPLAYER_WIFIURL + mUrl;// 设置flv播放url
			Util.log(TAG, "Url:" + mUrl + "    Title:" + fileName);
			mUrlStatus = URL_READY;
			// The surface usually does not exist yet at this point, so this call normally returns
			// and surfaceCreated starts the player.
			startPlayerIfNecessary();
			
			break;
		}
		case LOCAL_DOWNLOAD_PLAY_MODE: {
			mSpeed.setVisibility(View.GONE);
			mPlaySpeed.setVisibility(View.GONE);
			// Task id defaults to 0, which elsewhere means "no task": exit then finishes directly
			// without deleting anything.
			mTaskId = intent
					.getIntExtra(getResources().getString(
							R.string.intent_task_id_name_str), 0);// 获取播放的id
			String fileName = intent //  获取播放的名字
					.getStringExtra(getResources().getString(
							R.string.intent_file_name_name_str));
			mValues = new ContentValues(); //  值初始化
			ContentResolver resolver = getContentResolver();
			Cursor cr = resolver
					.query(Uri
							.parse("content://com.cyvolio.apad.kankan.provider/normal_local_play_record"),
							null, " _id=" + mTaskId, null, null);
			if (cr != null) {
				// With no record the defaults start playback from 0 and build a row that
				// stopPlayerIfNecessary inserts later.
				if (cr.getCount() == 0) {
					mValues.put("_id", mTaskId);
					mValues.put("vedio_name", fileName);
					mValues.put("play_time", 0);
					mValues.put("length", 0);
					mBeginTime = 0;
				} else {
					cr.moveToFirst();  // 移动到第一项
					mValues.put("_id", cr.getInt(cr.getColumnIndex("_id")));
					mValues.put("vedio_name", cr.getString(cr.getColumnIndex("vedio_name")));
					mValues.put("play_time", cr.getString(cr.getColumnIndex("play_time")));
					mValues.put("length",cr.getInt(cr.getColumnIndex("length")));
					// play_time is copied as a String and converted back here; milliseconds become
					// whole seconds, so 95500 gives 95.
					mBeginTime = mValues.getAsInteger("play_time") / 1000;// 开始时间
				}
				cr.close();  // 查询结束关闭
			}

			if (mbStartSystemPlayer) {
				if (fileName.length() > FILENAME_LEN) {
					tmpFileName = fileName.substring(0, FILENAME_LEN - 1);
					tmpFileName += "...";
					mTitle.setText(tmpFileName);
				} else {
					mTitle.setText(fileName);
				}
			} else {
				if (fileName.length() > FILENAME_LEN) {
					tmpFileName = fileName.substring( 0, FILENAME_LEN - 1);
					tmpFileName += "...";
					mPlayTitle.setText(tmpFileName);
				} else {
					mPlayTitle.setText(fileName);
				}
			}
			mControlHandler.sendEmptyMessage(HIDE_MODE_BAR); // 不显示播放模式
			Util.log(TAG, "TaskId:" + mTaskId + "    Title:" + fileName+" , mBeginTime : "+mBeginTime);
			break;
		}
		case WEBVIEW_PLAY_MODE: {
			mSpeed.setVisibility(View.VISIBLE);
			mPlaySpeed.setVisibility(View.VISIBLE);
			mMovieId = intent
					.getStringExtra(getResources().getString(
							R.string.intent_movie_id_name_str));
			String url = intent
					.getStringExtra(getResources().getString(
							R.string.intent_url_name_str));
			mCurlUrl = url; //当前这个url
			String name = intent
					.getStringExtra(getResources().getString(
							R.string.intent_file_name_name_str));
			Util.log(TAG, "mMovieId:" + mMovieId + "    Url:" + url
					+ "  Name:" + name);

			// The saved record is looked up by the full movie id; without one a new item is built
			// from the intent's URL and name.
			mItem = VideoItem.load(PlayActivity.this, mMovieId);
			if (mItem == null) {
				mItem = new VideoItem(mMovieId, url, name);
			}

			// Only the part before the first '_' is kept ("123_4" becomes "123"); exit and
			// playModule parse it with Integer.parseInt for reports.
			mMovieId = mMovieId.split("_", 2)[0]; // 取前一个字段

			String strFileName = mItem.getFileName();
			m_strFileName = strFileName;

			mControlHandler.sendEmptyMessage(SHOW_MODE_BAR); // 显示播放模式
			mVideoType = mItem.getSuitableType();
			// The intent can override the saved definition; without the extra the item's stored
			// suitable type is used.
			int playDefinition = intent  // 得到清晰度
					.getIntExtra(
							getResources().getString(
									R.string.intent_movie_play_definition),
							mVideoType);
			// VIDEO_3D is the type bound to the 3D button. "(3D)" is inserted before the first
			// '_', so "Movie_3" becomes "Movie(3D)_3". A name without '_' just gets it appended.
			if (VideoItem.VIDEO_3D == playDefinition) {
				mVideoType = VideoItem.VIDEO_3D; 
				int index = strFileName.lastIndexOf('_');
				if (-1 != index) {
					String strTemp[] = strFileName.split("_", 2);
					strFileName = strTemp[0];
					strFileName += "(3D)";
					strFileName += "_";
					strFileName += strTemp[1];
				} else {
					strFileName += "(3D)";
				}
			}
			
			
			// The episode part follows the first '_': "Movie(3D)_3" gives "3", later turned into a
			// number by parseInt.
			if (strFileName.contains("_")) { // 从文件名中取剧集编号
				mEpisodeIdStr = (strFileName.split("_", 2))[1];
			}

			// 加载标题
			if (mbStartSystemPlayer) {
				if (strFileName.length() > FILENAME_LEN) {
					tmpFileName = strFileName.substring(0, FILENAME_LEN - 1);
					tmpFileName += "...";
					mTitle.setText(tmpFileName);
				} else {
					mTitle.setText(strFileName);
				}
			} else {
				if (strFileName.length() > FILENAME_LEN) {
					tmpFileName = strFileName
							.substring(0, FILENAME_LEN - 1);
					tmpFileName += "...";
					mPlayTitle.setText(tmpFileName);
				} else {
					mPlayTitle.setText(strFileName);
				}
			}

			// Resume point in seconds from the saved play time; an item whose play time equals its
			// length was watched to the end and restarts at 0.
			mBeginTime = mItem.getPlayTime() / 1000; //得到时间
			if (mItem.getLength() == mItem.getPlayTime()) { // 已播放完毕则从头开始
				mBeginTime = 0;
			}
			Util.log(TAG, "onCreate WEBVIEW_PLAY_MODE mBeginTime : " + mBeginTime);
			break;
		}
		case PLAY_RECORD_PLAY_MODE: {
			mSpeed.setVisibility(View.VISIBLE);
			mPlaySpeed.setVisibility(View.VISIBLE);
			String movieId = intent.getStringExtra(getResources().getString(
					R.string.intent_movie_id_name_str));// 得到更多节目id
			Util.log(TAG, "mMovieId:" + movieId);
			// Record ids may lack an episode part; then the whole id is the movie id.
			if (movieId.contains("_")) {
				mMovieId = (movieId.split("_", 2))[0];
			} else {
				mMovieId = movieId;
			}
			mItem = VideoItem.load(PlayActivity.this, movieId); // 取出更多节目信息
			// A missing record shows a toast, broadcasts a refresh action and finishes before the
			// service is started.
			if (mItem == null) { // 播放记录找不到
				Util.showToast(PlayActivity.this, "找不到播放记录", Toast.LENGTH_LONG);
				Intent i = new Intent();
				i.setAction("android.appwidget.action.refresh");
				sendBroadcast(i);
				finish();
				return;
			}
			mBeginTime = mItem.getPlayTime() / 1000;
			if (mItem.getLength() == mItem.getPlayTime()) {
				mBeginTime = 0;
			}
			m_strFileName = mItem.getFileName();
			if (mbStartSystemPlayer) {
				mTitle.setText(mItem.getFileName());
			} else {
				mPlayTitle.setText(mItem.getFileName());
			}

			Util.log(TAG, "onCreate PLAY_RECORD_PLAY_MODE  mBeginTime : " + mBeginTime);
			if (mItem.getFileName().contains("_")) {
				mEpisodeIdStr = (mItem.getFileName().split("_", 2))[1];
			}
			mControlHandler.sendEmptyMessage(SHOW_MODE_BAR); // 显示播放模式
			mVideoType = mItem.getSuitableType();
			break;
		}
		default: {
			Util.log(TAG, "Get error play mode");
			break;
		}
		}
		// fillPlayView reads mItem, which only these two modes set.
		if (WEBVIEW_PLAY_MODE == mPlayMode
				|| PLAY_RECORD_PLAY_MODE == mPlayMode) {
			fillPlayView();
		}
		Util.log(TAG, "********************************************");		
		// 判断全局进程是否在运行
		mIsServiceRunning = KankanService.isServiceRunning();
		if (!mIsServiceRunning) {
			// 启动KankanService
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(this, KankanService.class);
			startService(serviceIntent);
		}
		Util.log(TAG, "****************mIsServiceRunning : "
				+ mIsServiceRunning);
		
	}

	private int parseInt(String episodeIdStr)
	{
		// Collects every decimal digit and skips anything else, so "ep12a" gives 12 and "3" gives
		// 3; null and a string without digits give 0.
		Util.log(TAG, "parseInt");
		int retval = 0;

		if (episodeIdStr != null) {
			int size = episodeIdStr.length();
			for (int i = 0; i < size; i++) {
				if (episodeIdStr.charAt(i) >= '0'
						&& episodeIdStr.charAt(i) <= '9') {
					retval *= 10;
					retval += (episodeIdStr.charAt(i) - '0');
				}
			}
			return retval;
		} else {
			return 0;
		}
	}

	public void onStart() {
		super.onStart();
		Util.log(TAG, "onStart");		
	}

	public void onResume() {		
		// In the WebView path the plugin is checked on every resume; if it is missing a dialog
		// whose OK button finishes the activity is shown and nothing else is set up.
		Util.log(TAG, "onResume begin mbPausePlay :" + mbPausePlay
				+ " , mbStartSystemPlayer : " + mbStartSystemPlayer
				+ " , mIsViewRemoved : " + mIsViewRemoved
				+ " , mIsServiceBinded : " + mIsServiceBinded);
		
		if (mbStartSystemPlayer == false) { // flash player
			//检测falsh插件
			getAppPackageName();//先得到所有软件
			// The argument is ignored; the result depends only on the package list just built.
			mnFlashPlugin = checkIsFlashPlugin(null);
			if (FLASHPLUGIN_CHECK_OK != mnFlashPlugin) {
				// super.onResume is called on this early-return path too, as the framework
				// requires it from every onResume.
				super.onResume();
				try {
					String strMsg = "为确保正常观看影片 请安装Adobe Flash Player插件10.2以上版本,并重启看看！";
					if (FLASHPLUGIN_CHECK_VERSION_LOW == mnFlashPlugin) {
						strMsg = "Flash Player插件版本过低，为确保正常观看影片 请安装高版本Flash Player插件,并重启看看";
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(strMsg);
					builder.setTitle("FlashPlayer错误");
					builder.setPositiveButton(R.string.ok,new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dialog.dismiss();
									} catch (Exception e) {
									} finally {
										finish();
									}
								}
							});
					builder.create().show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}			
		}

		if (mbStartSystemPlayer == false) {
			// The overlay window is re-added on each resume because onPause removes it.
			if (mIsViewRemoved) {
				addPlayerControllerLayout();
				mIsViewRemoved = false;
			}
		}

		if (!mIsServiceBinded) {
			Intent intent = new Intent();
			intent.setClass(this, KankanService.class);
			// Flags 0 bind without creating the service, which onCreate started; the return value
			// records whether a bind is active for onPause to undo.
			mIsServiceBinded = bindService(intent, mConn, 0);
		}

		if (mIsPaused && mIsScreenChanged) {
			// Steps the screen type back one, wrapping 0 to 2, so the onScreen call made when the
			// player prepares again restores the type in use before the pause.
			if (mScreenType == 0) {
				mScreenType = SCREEN_TYPE_NUM - 1;
			} else {
				mScreenType--;
			}
			mIsScreenChanged = false;
		}

		if (mbStartSystemPlayer == false) {
			// onPause ran stopPlayerIfNecessary, which saved the position and cleared mBeginTime,
			// so the resume point is read back from the saved record here.
			if (mbPausePlay)// 暂停后重进行，需要重新对齐起始时间
			{
				if (mPlayMode == LOCAL_WIFI_PLAY_MODE) {
					if (mValues != null) {
						mBeginTime = mValues.getAsInteger("play_time") / 1000;
					}
				} else if (LOCAL_DOWNLOAD_PLAY_MODE == mPlayMode) {
					if (mValues != null) {
						mBeginTime = mValues.getAsInteger("play_time") / 1000;
					}
				} else if (LOCAL_DOWNLOAD_PLAY_MODE < mPlayMode) {
					if (mItem != null) {
						mBeginTime = mItem.getPlayTime() / 1000;
					}
				}
				Util.log(TAG, " onResume  mBeginTime : " + mBeginTime
						+ " , mPlayMode : " + mPlayMode);
			}
		}

		super.onResume();
	}

	public void onPause() {		
		// Order matters: the timer and overlay go first, the service is unbound and its listener
		// cleared, then the player is paused, stopped, its position saved and released. The 500 ms
		// sleep blocks the UI thread before the framework continues.
		Util.log(TAG, "onPause");
		stopTimer();
		mbPausePlay = true;
		if (mbStartSystemPlayer == false) {
			if (!mIsViewRemoved) {
				WindowManager wm = (WindowManager) getApplicationContext()
						.getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(mPlayerCtlView);
				mIsViewRemoved = true;
			}
		}

		if (mIsServiceBinded) {
			unbindService(mConn);
			mIsServiceBinded = false;
		}
		if (mService != null) {
			// Clears the listener on the service, which mService still references after the
			// unbind, so task messages stop reaching this activity's handler while paused.
			mService.setServiceListener(null);
		}

		superPause();
		try {
			Stop_FlvPlayer();// 播放器停止
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopPlayerIfNecessary(); // 释放播放资源
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	public void onStop() {
		Util.log(TAG, "onStop");
		super.onStop();
	}

	public void onDestroy() {
		// The service is stopped only if this activity started it. mDialog may be null here; the
		// resulting exception is swallowed and the field cleared anyway.
		Util.log(TAG, "start onDestroy mIsServiceRunning : "+ mIsServiceRunning);
		if (!mIsServiceRunning) {
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(this, KankanService.class);
			boolean bRetVal = stopService(serviceIntent);
			Util.log(TAG, " , bRetVal : " + bRetVal);
		}

		try {
			mDialog.dismiss();
			Util.log(TAG, "Dismiss dialog on Destroy");
		} catch (Exception e) {
		} finally {
			mDialog = null;
		}

		abandonAudioFocus();
		super.onDestroy();
		Util.log(TAG, "End onDestroy ");
	}

	public void onBackPressed() {
		// Closes any progress dialog and the overlay before exit, then lets the framework handle
		// back as well.
		Util.log(TAG, "onBackPressed begin mUrlStatus : " + mUrlStatus);
		if (mDialog != null) {
			try {
				mDialog.dismiss();
				Util.log(TAG, "Dismiss dialog At create kankan task ready");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mDialog = null;
			}
		}

		Util.log(TAG, " onBackPressed mbStartSystemPlayer : "
				+ mbStartSystemPlayer + " , mIsViewRemoved : "
				+ mIsViewRemoved);
		if (mbStartSystemPlayer == false) {
			if (!mIsViewRemoved) {
				WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(mPlayerCtlView);
				mIsViewRemoved = true;
			}
		}

		try {
			exit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onBackPressed();
		Util.log(TAG, "onBackPressed end mUrlStatus : " + mUrlStatus);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// A tap toggles the control bar in the active widget set after the 500 ms debounce;
		// releasing the finger schedules the auto-hide 6 s later.
		Util.log(TAG, "onTouchEvent");
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {

			long lTime = System.currentTimeMillis() - mLastClickTime;
			if (lTime < CLICK_INTERVAL_TIME_MIN) {
				Util.log(TAG, "mLastClickTime lTime : " + lTime);
				break;
			}
			mLastClickTime = System.currentTimeMillis();

			if (mbStartSystemPlayer) {
				if (mControlBar.getVisibility() == View.VISIBLE) {
					mControlHandler.removeCallbacks(mControlRun);
					mControlHandler.sendEmptyMessage(HIDE_CONTROL_BAR);
				} else {
					mControlHandler.removeCallbacks(mControlRun);
					mControlHandler.sendEmptyMessage(SHOW_CONTROL_BAR);
				}				
			} else {
				if (mPlayerCtlView.getVisibility() == View.VISIBLE) {
					mControlHandler.removeCallbacks(mControlRun);
					mControlHandler.sendEmptyMessage(HIDE_CONTROL_BAR);
				} else {
					mControlHandler.removeCallbacks(mControlRun);
					mControlHandler.sendEmptyMessage(SHOW_CONTROL_BAR);
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			mControlHandler.postDelayed(mControlRun, 6000);
			break;
		}
		}
		Util.log(TAG, "end onTouchEvent action : " + action);
		return super.onTouchEvent(event);
	}

	// 退出播放：保存记录、上报时长，有任务时删除任务，否则直接关闭
	private void exit() {
		Util.log(TAG, " exit start mService : " + (mService != null)
				+ " , mTaskId : " + mTaskId);
		// Saving the position and releasing the player come first, before the task is deleted or
		// the activity finishes.
		stopPlayerIfNecessary();
		int new_current_time = (int) System.currentTimeMillis();
		// Both times are currentTimeMillis cut to int. Their difference still comes out right
		// while the interval fits in an int (about 24 days), because both subtractions wrap the
		// same way. A start time of 0 means the clock is stopped (paused, or already added).
		if (mPlayStartTime != 0)
			mPlayDuration += new_current_time - mPlayStartTime;
		// Zeroing the start stops the clock, so a second exit does not count the same interval
		// twice.
		mPlayStartTime = 0;
		// Watch time is reported only for the two VideoItem modes; mMovieId must be numeric for
		// Integer.parseInt.
		if ((WEBVIEW_PLAY_MODE == mPlayMode || PLAY_RECORD_PLAY_MODE == mPlayMode)
				&& mService != null) {
			mService.report_play_duration(mPlayMode,
					Integer.parseInt(mMovieId), parseInt(mEpisodeIdStr),
					mVideoType, 0, mPlayDuration);
		}
		// Marks the URL as stopped.
		mUrlStatus = URL_STOP;
		stopTimer();
		if (mbStartSystemPlayer == false) {
			if (!mIsViewRemoved) {
				WindowManager wm = (WindowManager) getApplicationContext()
						.getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(mPlayerCtlView);
				mIsViewRemoved = true;
			}
		}

		// With a live task the activity does not finish here: deleting the task leads to a RELEASE
		// message, and mPlayHandler finishes there or after the engine stops. mTaskId is zeroed so
		// a repeated exit takes the direct path.
		if (mService != null && mTaskId != 0) {
			mChangeMode = false;
			if (mDialog == null) {
				try {
					mDialog = createProgressDialog("正在退出播放器");
					Util.log(TAG, "show dialog:正在退出播放器");
					mDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Util.log(TAG, "exit mService.deleteKankanTask begin");
			mService.deleteKankanTask(mTaskId, mPlayHandler);
			Util.log(TAG, "exit mService.deleteKankanTask end");
			mTaskId = 0;
			Util.log(TAG, " exit end return");
		} else {
			// Without a task the player is destroyed and the activity finishes at once.
			try {
				Destroy_Player();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mDialog != null) {
				try {
					mDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mDialog = null;
				}
			}
			finish();
			Util.log(TAG, " exit end");
		}
	}

	// 加载信息到views上
	private void fillPlayView() {
		// Binds the layout's definition buttons. Items without 3D hide the 3D and new HD buttons;
		// items with 3D hide the old HD button, so exactly one HD button stays visible.
		Util.log(TAG, "start fillPlayView");

		m3D = (ImageView) mControlBar.findViewById(R.id.play_module_3d);
		mHDOld = (ImageView) mControlBar
				.findViewById(R.id.play_module_best_old);
		mHD = (ImageView) mControlBar.findViewById(R.id.play_module_best);
		if (!mItem.Is3DVideo()) {
			Util.log(TAG, "not show 3d");	
			m3D.setVisibility(View.GONE);
			mHD.setVisibility(View.GONE);
		} else {
			mHDOld.setVisibility(View.GONE);
		}
		mStandard = (ImageView) mControlBar
				.findViewById(R.id.play_module_better);
		mNormal = (ImageView) mControlBar.findViewById(R.id.play_module_normal);
		m3D.setOnClickListener(mControlListener);
		mHD.setOnClickListener(mControlListener);
		mHDOld.setOnClickListener(mControlListener);
		mStandard.setOnClickListener(mControlListener);
		mNormal.setOnClickListener(mControlListener);

		Util.log(TAG, "end fillPlayView");
	}

	// 初始化播放中的控制条或者视频，并进行消息接受处理
	private void fillView() {
		// Looks up the layout widgets, wires the surface callbacks and the layout seek bar, then
		// builds the overlay widgets and registers the click listeners for the active mode.
		Util.log(TAG, "start fillView");
		mView = (SurfaceView) findViewById(R.id.play_view);
		mHolder = mView.getHolder();	
		// Surface creation is the second gate for startPlayerIfNecessary; whichever of the surface
		// and the URL becomes ready last starts playback.
		mHolder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceDestroyed(SurfaceHolder holder) {
				mIsViewCreated = false;
				Util.log(TAG, "surfaceDestroyed");
			}
			public void surfaceCreated(SurfaceHolder holder) {
				mIsViewCreated = true;
				Util.log(TAG, "surfaceCreated");
				startPlayerIfNecessary();
			}
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				Util.log(TAG, "surfaceChanged");
			}
		});
		// Push-buffer type is set for MediaPlayer output on this surface.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mControlBar = (RelativeLayout) findViewById(R.id.play_info_bar);
		mWaitingBar = (RelativeLayout) findViewById(R.id.wait_bar);
		mLast = (ImageView) findViewById(R.id.play_last);
		mNext = (ImageView) findViewById(R.id.play_next);
		mScreen = (ImageButton) mControlBar
				.findViewById(R.id.play_screen_size_btn);
		mTitle = (TextView) mControlBar.findViewById(R.id.play_title_text);
		mBack = (ImageButton) mControlBar.findViewById(R.id.play_back);
		mVoiceControl = (VoiceControl) findViewById(R.id.voicectl);
		mPRBtn = (ImageView) findViewById(R.id.pr_play_btn);
		// Only swaps pressed and released drawables; it returns false so the click listener
		// performs the actual play or pause.
		mPRBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isAbleToPress) {
					// Touches are ignored while the player is idle, initializing or buffering.
					if (mStatus <= PLAYER_INIT
							|| mStatus == PLAYER_BUFFERING) {
						Util.log(TAG, "Sorry, I am not able to be touched.....");
						return false;
					} else {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							mIsDown = true;
							mControlHandler.removeCallbacks(mControlRun);
							if (isPlayControlStart) {
								mPRBtn.setBackgroundResource(R.drawable.pad_play_pause_btn_down);
								isPlayControlStart = false;
							} else {
								mPRBtn.setBackgroundResource(R.drawable.pad_play_start_btn_down);
								isPlayControlStart = true;
							}
							break;
						}
						case MotionEvent.ACTION_UP: {
							// A release without a matching press flips the icon state and resyncs
							// the drawable to mStatus instead.
							if (mIsDown) {
								mControlHandler.postDelayed(mControlRun, 6000);
								if (!isPlayControlStart) {
									mPRBtn.setBackgroundResource(R.drawable.pad_play_start_btn);
								} else {
									mPRBtn.setBackgroundResource(R.drawable.pad_play_pause_btn);
								}
								mIsDown = false;
							} else {
								isPlayControlStart = !isPlayControlStart;
								if (PLAYER_PAUSE == mStatus) {
									mControlHandler.sendEmptyMessage(PAUSE_PR);
								}
								if (PLAYER_PLAY == mStatus) {
									mControlHandler.sendEmptyMessage(PLAY_PR);
								}
								break;
							}
						}
						}
						return false;
					}
				} else {
					Util.log(TAG, "Sorry, I am not able to be touched.....");
					return false;
				}
			}
		});
		mSpeed = (TextView) mControlBar.findViewById(R.id.play_speed);
		mPosition = (TextView) mControlBar.findViewById(R.id.play_playtime);
		mModeBar = (RelativeLayout) mControlBar.findViewById(R.id.play_mode);
		mSeek = (SeekBar) findViewById(R.id.seek_bar);
		mSeek.setMax(SEEK_BAR_MAX);
		// This bar seeks on every user move. The target is duration/1000 * progress: a 600000 ms
		// video at progress 250 seeks to 150000 ms.
		mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Do nothing
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			// Do nothing
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					if (PLAYER_PREPARED == mStatus
							|| PLAYER_PAUSE == mStatus
							|| PLAYER_PLAY == mStatus) {
						mControlHandler.sendEmptyMessage(SHOW_WAITING_BAR);
						mControlHandler.sendEmptyMessage(SHOW_CONTROL_BAR);
						mControlHandler.sendEmptyMessage(PAUSE_PR);
						try {
							Util.log(TAG, "Duration:"+ mPlayer.getDuration());
							Util.log(TAG, "SeekBar Progress:" + progress);
							Util.log(TAG, "SeekBar MAX:"+ mSeek.getMax());
							int pos = (int) ((float) mPlayer.getDuration() / 1000 * progress);
							Util.log(TAG, "Change to seek to:" + pos);
							mPlayer.seekTo(pos);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Before the player is prepared, a user move snaps the bar back to 0.
						seekBar.setProgress(0);
					}
				}
			}
		});
		fillView_FlvPlayer();
		registerListener();
	}

	//加载flv播放器
	private void fillView_FlvPlayer() {		
		// Builds the overlay view; all widgets below are found inside it, not in the activity
		// layout, and the view is attached later by addPlayerControllerLayout.
		Util.log(TAG, " Start to create flv player view... ");
		createPlayerControllerView();
		mStartPausePlay = (ImageView) mPlayerCtlView
				.findViewById(R.id.play_start_pause_gnr);
		mStartPausePlay.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (isAbleToPress) {
					if (mStatus <= PLAYER_INIT
							|| mStatus == PLAYER_BUFFERING) {
						return false;
					} else {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							mIsDown = true;
							mControlHandler.removeCallbacks(mControlRun);
							if (isPlayControlStart) {
								mStartPausePlay.setBackgroundResource(R.drawable.pad_play_pause_btn_down);
								isPlayControlStart = false;
							} else {
								mStartPausePlay.setBackgroundResource(R.drawable.pad_play_start_btn_down);
								isPlayControlStart = true;
							}
							break;
						}
						case MotionEvent.ACTION_UP: {
							if (mIsDown) {
								mControlHandler.postDelayed(mControlRun, 6000);
								if (!isPlayControlStart) {
									mStartPausePlay
											.setBackgroundResource(R.drawable.pad_play_start_btn);
								} else {
									mStartPausePlay
											.setBackgroundResource(R.drawable.pad_play_pause_btn);
								}
								mIsDown = false;
							} else {
								isPlayControlStart = (isPlayControlStart ? false
										: true);
								if (PLAYER_PAUSE == mStatus) {
									mControlHandler.sendEmptyMessage(PAUSE_PR);
								}
								if (PLAYER_PLAY == mStatus) {
									mControlHandler.sendEmptyMessage(PLAY_PR);
								}
								break;
							}
						}
						}
					}
				}
				return false;
			}
		});
		mPlayVoiceControl = (VoiceControl) mPlayerCtlView
				.findViewById(R.id.voicectl_gnr);
		mPlayerBack = (ImageButton) mPlayerCtlView
				.findViewById(R.id.play_back_gnr);
		mBufferingBar = (RelativeLayout) mPlayerCtlView
				.findViewById(R.id.wait_bar_gnr);
		mControlHandler.sendEmptyMessage(HIDE_WAITING_BAR);
		mPlayerModeInfo = (RelativeLayout) mPlayerCtlView
				.findViewById(R.id.play_mode_bar_gnr);
		mPlayViewInfo = (RelativeLayout) mPlayerCtlView
				.findViewById(R.id.play_view_info);
		mSeekBar = (SeekBar) mPlayerCtlView.findViewById(R.id.seek_bar_gnr);
		mSeekBar.setMax(SEEK_BAR_MAX);
		// Dragging only seeks once: starting a drag stops thumb updates, and releasing restores
		// them and seeks to the final position.
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				mbNeedUpdateSeekBar = true;
				Util.log(TAG," mSeekBar onStopTrackingTouch seekBar.getProgress() :"+ seekBar.getProgress());
				try {
					ProcessSeekBarChanged(seekBar, seekBar.getProgress());
				} catch (Exception e) {
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				mbNeedUpdateSeekBar = false;
				Util.log(TAG," mSeekBar onStartTrackingTouch seekBar.getProgress() :"+ seekBar.getProgress());
			}
			private void ProcessSeekBarChanged(SeekBar seekBar, int progress){
				Util.log(TAG, "mSeekBar ProcessSeekBarChanged progress : "+ progress);
				if (PLAYER_PREPARED == mStatus
						|| PLAYER_PAUSE == mStatus
						|| PLAYER_PLAY == mStatus) {
					mControlHandler.sendEmptyMessage(SHOW_WAITING_BAR);
					mControlHandler.sendEmptyMessage(SHOW_CONTROL_BAR);
					mControlHandler.sendEmptyMessage(PLAY_PR);
					try {
						Util.log(TAG," onProgressChanged SeekTo_Player  progress : "+ progress+ " , mbNeedUpdateSeekBar :"+ mbNeedUpdateSeekBar);
						// The flag was just set by onStopTrackingTouch, so the seek always runs;
						// the state moves to buffering so the play button and timer wait for the
						// page's buffer-end report.
						if (mbNeedUpdateSeekBar) 
						{
							mStatus = PLAYER_BUFFERING;
							SeekTo_Player(progress);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Before the player is prepared the overlay bar is reset to 0 and no seek is
					// made.
					seekBar.setProgress(0);
				}
			}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {							
				Util.log(TAG, " onProgressChanged progress : "+ progress + " , fromUser " + fromUser);	
			}
		});

		mPlaySpeed = (TextView) mPlayerCtlView.findViewById(R.id.play_speed_gnr);
		mPlayPosition = (TextView) mPlayerCtlView .findViewById(R.id.play_playtime_gnr);
		mPlayScreen = (ImageView) mPlayerCtlView.findViewById(R.id.play_screen_size_gnr);
		mPlayTitle = (TextView) mPlayerCtlView .findViewById(R.id.play_title_text_gnr);
		mPlayNormalRes = (ImageView) mPlayerCtlView .findViewById(R.id.play_module_better_gnr);
		mPlayHighRes = (ImageView) mPlayerCtlView .findViewById(R.id.play_module_best_gnr);
		mPlayFluentRes = (ImageView) mPlayerCtlView .findViewById(R.id.play_module_normal_gnr);
		mPlayCurMode = (ImageView) mPlayerCtlView.findViewById(R.id.play_curr_mode);
		mPlayModeBar = (RelativeLayout) mPlayerCtlView .findViewById(R.id.play_mode_bar_info);
		mPlayLast = (ImageView) mPlayerCtlView.findViewById(R.id.play_last_gnr);
		mPlayNext = (ImageView) mPlayerCtlView.findViewById(R.id.play_next_gnr);
		registerListener();

		// Updates the overlay screen-size icon from arg1; indexes outside the three icons are
		// ignored.
		mPlayerScreenHandler = new Handler() {
			public void handleMessage(Message msg) {
				Util.log(TAG," mPlayerScreenHandler handleMessage msg.what : "+ msg.what + " , msg.arg1 : "+ msg.arg1);
				switch (msg.what) {
				case PLAYER_SCREEN_TYPE: {
					if (msg.arg1 >= 0 && msg.arg1 < SCREEN_TYPE_NUM) {
						mPlayScreen .setBackgroundResource(mPlayScreenId[msg.arg1]);
					}
					break;
				}
				default: {
					break;
				}
				}
			}
		};

		Util.log(TAG, "end fillView");
	}

	private void registerListener() {
		// Wires click and touch listeners for the active widget set only, so the other set stays
		// without handlers.
		Util.log(TAG, "registerListener");
		if (mbStartSystemPlayer) {
			mBack.setOnClickListener(mControlListener);
			mScreen.setOnClickListener(mControlListener);
			mLast.setOnClickListener(mControlListener);
			mNext.setOnClickListener(mControlListener);
			mPRBtn.setOnClickListener(mControlListener);
			mNext.setOnTouchListener(mControlTouchListener);
			mLast.setOnTouchListener(mControlTouchListener);
			mScreen.setOnTouchListener(mControlTouchListener);
			mBack.setOnTouchListener(mControlTouchListener);
		}else {
			mStartPausePlay.setOnClickListener(mControlListener); // 开始按钮
			mPlayerBack.setOnClickListener(mControlListener);
			mPlayScreen.setOnClickListener(mControlListener);
			mPlayNormalRes.setOnClickListener(mControlListener);
			mPlayHighRes.setOnClickListener(mControlListener);
			mPlayFluentRes.setOnClickListener(mControlListener);
			mPlayLast.setOnClickListener(mControlListener);
			mPlayNext.setOnClickListener(mControlListener);
			mPlayNext.setOnTouchListener(mControlTouchListener);
			mPlayLast.setOnTouchListener(mControlTouchListener);
			mPlayScreen.setOnTouchListener(mControlTouchListener);
			mPlayNormalRes.setOnTouchListener(mControlTouchListener);
			mPlayHighRes.setOnTouchListener(mControlTouchListener);
			mPlayFluentRes.setOnTouchListener(mControlTouchListener);
			mPlayerBack.setOnTouchListener(mControlTouchListener);
			mPlayVoiceControl.setOnTouchListener(mControlTouchListener);
			// The current-definition button opens the definition list; SHOW_CONTROL_BAR folds it
			// again.
			mPlayCurMode.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mPlayCurMode.setVisibility(View.GONE);// 隐藏当前模式收起按钮
					mPlayerModeInfo.setVisibility(View.VISIBLE); // 展开模式
				}
			});
		}		
	}

	/**
	 * Both clocks start at construction, so an episode switch within 3 s of opening, or a tap
	 * within 500 ms, is ignored.
	 */
	private long mLastPlayTime = System.currentTimeMillis();
	private long mLastClickTime = System.currentTimeMillis();
	private boolean mbPausePlay = false;

	private void onPlayLast() {
		Util.log(TAG, "onPlayLast");
		// Episode switching works only in WEBVIEW_PLAY_MODE; other modes do nothing. A result of 0
		// means the switch started, anything else shows the "no previous" toast.
		if (WEBVIEW_PLAY_MODE == mPlayMode) {			
			long lTime = System.currentTimeMillis() - mLastPlayTime;
			if (lTime < INTERVAL_TIME_MIN) {
				Util.log(TAG, "onPlayLast lTime : " + lTime);
				return;
			}
			mLastPlayTime = System.currentTimeMillis();

			int iRst = PlayPreVideo_FlvPlayer();
			if (0 == iRst) { // 已经这后切换到上一个了
				if (m_strFileName.length() > FILENAME_LEN) {
					tmpFileName = m_strFileName.substring(0, FILENAME_LEN - 1);
					tmpFileName += "...";
					mPlayTitle.setText(tmpFileName);
				} else {
					mPlayTitle.setText(m_strFileName);				
				}
				mControlHandler.sendEmptyMessage(PLAY_PR);
				// The new episode starts its screen type cycle from the first type.
				mScreenType = 0;
			} else {
				Util.showToast(this, getResources().getString( R.string.play_no_last_movie), Toast.LENGTH_SHORT);
			}
		}
	}

	private void onPlayNext() {
		Util.log(TAG, "onPlayNext");
		// Same flow as onPlayLast, moving forward to the next episode.
		if (WEBVIEW_PLAY_MODE == mPlayMode) {			
			long lTime = System.currentTimeMillis() - mLastPlayTime;
			if (lTime < INTERVAL_TIME_MIN) {
				Util.log(TAG, "onPlayNext lTime : " + lTime);
				return;
			}
			mLastPlayTime = System.currentTimeMillis();

			int iRst = PlayNextVideo_FlvPlayer();
			if (0 == iRst) { // 已经这后切换到下一个了
				if (m_strFileName.length() > FILENAME_LEN) {
					tmpFileName = m_strFileName.substring(0, FILENAME_LEN - 1);
					tmpFileName += "...";
					mPlayTitle.setText(tmpFileName);
				} else {
					mPlayTitle.setText(m_strFileName);
				}
				mControlHandler.sendEmptyMessage(PLAY_PR);
				mScreenType = 0;
			} else {
				Util.showToast(this, getResources().getString(R.string.play_no_next_movie), Toast.LENGTH_SHORT);
			}
		}
	}

	private void startSystemPlayer() {
		// Creates and wires a new MediaPlayer, then prepares the URL asynchronously; onPrepared
		// seeks to the resume point and starts playback.
		Util.log(TAG, "startSystemPlayer");
		mPlayer = new MediaPlayer();
		mStatus = PLAYER_INIT; // PLAY_INIT -> players has been initialized!!

		// When use  MediaPlayer to play Url
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						Util.log(TAG, "Load Position :" + percent);
						mSeek.setSecondaryProgress(0);
					}
				});

		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mStatus = PLAYER_ERROR; // PLAYER_ERROR -> error !!
						Util.log(TAG, "Player Error:<" + what + ", " + extra + ">");
						// The unknown error paired with this extra value gets the
						// unsupported-format message; other pairs show their codes. Returning true
						// marks the error handled, so MediaPlayer does not also call onCompletion.
						if (MediaPlayer.MEDIA_ERROR_UNKNOWN == what && Integer.MIN_VALUE == extra) {
							Util.showToast(PlayActivity.this, "视频格式不被支持", Toast.LENGTH_LONG);
						} else {
							Util.showToast(PlayActivity.this,"播放错误<" + what + ", " + extra + ">", Toast.LENGTH_LONG);
						}
						if (mbStartSystemPlayer) {
							exit();
						}
						return true;
					}
				});
		mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					public void onSeekComplete(MediaPlayer mp) {
						mControlHandler.sendEmptyMessage(HIDE_WAITING_BAR);
						// After a seek the player starts only if it is still merely prepared and
						// not paused by the user.
						if (mIsPaused) {
							mControlHandler.sendEmptyMessage(PAUSE_PR);
						} else {
							Util.log(TAG, "onSeekComplete");
							mControlHandler.sendEmptyMessage(PLAY_PR);
							if (PLAYER_PREPARED == mStatus
									&& mPlayer != null) {
								mPlayer.start();
								mControlHandler.sendEmptyMessage(SHOW_SCREEN_BAR);
								mControlHandler.postDelayed(mControlRun,6000);
								mStatus = PLAYER_PLAY;
							}
						}
					}
				});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						Util.log(TAG, "onCompletion");
						mControlHandler.sendEmptyMessage(SHOW_CONTROL_BAR);
						mControlHandler.sendEmptyMessage(PLAY_PR);
						Util.showToast(PlayActivity.this, "播放完成",Toast.LENGTH_LONG);
						// Reaching the end exits, which saves the position and releases any task.
						exit();
					}
				});
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						mStatus = PLAYER_PREPARED;
						isPlayControlStart = true;
						isAbleToPress = true;
						try {
							Util.log(TAG, "onPrepared");
							// Applies the first screen type step now that the video size is known.
							onScreen();

							int playTime = 0;
							// The player's duration is stored into the record or item so the
							// position timer and the saved record both use it.
							int length = GetDuration();
							if (mPlayMode == LOCAL_WIFI_PLAY_MODE) {
								if (mValues != null) {
									playTime = mValues .getAsInteger("play_time");
									mValues .put("length",length);
								}
							} else if (LOCAL_DOWNLOAD_PLAY_MODE == mPlayMode) {
								if (mValues != null) {
									playTime = mValues .getAsInteger("play_time");
									mValues .put("length",length);
								}
							} else if (LOCAL_DOWNLOAD_PLAY_MODE < mPlayMode) {
								if (mItem != null) {
									playTime = mItem.getPlayTime();
									mItem.setLength(length);
								}
							}
							Util.log(TAG, "Play Time:" + playTime);
							Util.log(TAG, "Dur:" + length);
							// A resume point within 2 s of the end restarts from the beginning:
							// length 600000 with play time 599000 gives 0.
							if (playTime + 2000 >= length) {
								playTime = 0;
							}

							if (mIsPaused) {
								isPlayControlStart = false;
							}

							if (playTime != 0) {
								mPlayer.seekTo(playTime);
								Util.log(TAG, "Seekto " + playTime);
								mControlHandler.sendEmptyMessage(HIDE_WAITING_BAR);
								if (mIsPaused) {
									mControlHandler.sendEmptyMessage(PLAY_PR);
								} else {
									mControlHandler.sendEmptyMessage(PAUSE_PR);
									if (PLAYER_PREPARED == mStatus && mPlayer != null) {
										mPlayer.start();
										mControlHandler.sendEmptyMessage(SHOW_SCREEN_BAR);
										mControlHandler.postDelayed(mControlRun,6000);
										mStatus = PLAYER_PLAY;
									}
								}
							} else {
								mControlHandler.sendEmptyMessage(HIDE_WAITING_BAR);// 播放
								if (!mIsPaused) {
									if (PLAYER_PREPARED == mStatus) {
										mControlHandler.postDelayed(mControlRun,6000);
										mControlHandler.sendEmptyMessage(PAUSE_PR);// 播放
										mControlHandler.sendEmptyMessage(SHOW_SCREEN_BAR);// 播放
										mPlayer.start();// 开始播放
										mStatus = PLAYER_PLAY;
									} else if (PLAYER_PAUSE == mStatus) {
										Util.log(TAG, "Prepard, but paused");
									} else if (PLAYER_PLAY == mStatus) {
										mControlHandler.postDelayed(mControlRun,6000);
										mControlHandler.sendEmptyMessage(PAUSE_PR);// 播放
										mControlHandler.sendEmptyMessage(SHOW_SCREEN_BAR);// 播放
										mPlayer.start();// 开始播放
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setDisplay(mHolder);
		mPlayer.setScreenOnWhilePlaying(true);

		try {
			if (mPlayMode == LOCAL_WIFI_PLAY_MODE) {				
				Util.log(TAG, "Basic Url: " + mUrl);
			}  else if (LOCAL_DOWNLOAD_PLAY_MODE == mPlayMode) { // 两种类型
				Util.log(TAG, "Task Id:" + mTaskId);
			}  else {				
				Util.log(TAG, "Basic Url: " + mItem.getUrl(mVideoType));
			}
			mControlHandler.sendEmptyMessage(SHOW_CONTROL_BAR);
			mControlHandler.sendEmptyMessage(SHOW_WAITING_BAR);
			// The data source is mUrl in every mode; the item URL logged above is the source
			// address, not what the player opens.
			mPlayer.setDataSource(mUrl);
			Util.log(TAG, "prepareAsync");
			mStatus = PLAYER_PREPARE;
			mPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// A failing setDataSource or prepare resets the state through stopPlayerIfNecessary.
			stopPlayerIfNecessary();
		}
	}

	/**
	 * to create Controller bar layout
	 */
	private void createPlayerControllerView() {
		// Inflates the overlay layout; tapping the overlay itself toggles the control bar with the
		// same 500 ms debounce as onTouchEvent.
		Util.log(TAG, "createPlayerControllerView");

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPlayerCtlView = inflater.inflate(R.layout.player_controller, null);

		mPlayerCtlView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				long lTime = System.currentTimeMillis() - mLastClickTime;
				if (lTime < CLICK_INTERVAL_TIME_MIN) {
					Util.log(TAG, "mLastClickTime lTime : " + lTime);
					return;
				}
				mLastClickTime = System.currentTimeMillis();
				setPlayerCtlVisibility();
			}
		});
	}

	/**
	 * Add Controller bar layout on fload view
	 */
	private void addPlayerControllerLayout() {
		// Attaches the overlay as a full-screen window anchored top-left at (0, 0).
		// FLAG_NOT_FOCUSABLE keeps key events with the activity, and the view must be removed
		// before the activity goes away, as onPause, exit and onBackPressed do.
		Util.log(TAG, "addPlayerControllerLayout");

		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		// 以屏幕左上角为原点，设置x、y初始值
		wmParams.x = 0;
		wmParams.y = 0;

		// 设置悬浮窗口长宽
		wmParams.width = WindowManager.LayoutParams.FILL_PARENT;
		wmParams.height = WindowManager.LayoutParams.FILL_PARENT;

		wmParams.format = PixelFormat.RGBA_8888;
		wm.addView(mPlayerCtlView, wmParams);
	}

	private void setPlayerCtlVisibility() {
		Util.log(TAG, "setPlayerCtlVisibility");

		// Hides the bar if shown; otherwise shows it and schedules the hide 6 s later.
		if (mPlayViewInfo.getVisibility() == View.VISIBLE) {
			mControlHandler.removeCallbacks(mControlRun);
			mControlHandler.sendEmptyMessage(HIDE_CONTROL_BAR);
		} else {
			mControlHandler.removeCallbacks(mControlRun);
			mControlHandler.sendEmptyMessage(SHOW_CONTROL_BAR);
			mControlHandler.postDelayed(mControlRun, 6000);
		}
	}

	//开始播放
	private void Start_FlvPlayer() {
		// Two-step start: if the page is not initialized it is loaded, and OnInitListener with
		// "inited" sets the flag and calls back here. The second call sends Start with the URL and
		// resume point in seconds. The timer starts in both steps.
		Util.log(TAG, "Start_FlvPlayer");
		mStatus = PLAYER_INIT; // Let's initialize!

		Util.log(TAG, " start_FlvPlayer begin mbFlvPlayerInitOK : "+ mbFlvPlayerInitOK + " , mBeginTime : " + mBeginTime);
		try {
			startTimer();// 进度条线程函数
			if (mbFlvPlayerInitOK) {
				Util.log(TAG, " ^^^^^^^^^IS OK");
				mControlHandler.sendEmptyMessage(SHOW_CONTROL_BAR);
				mControlHandler.sendEmptyMessage(SHOW_WAITING_BAR);
				// The URL is escaped so quotes or backslashes in it cannot break out of the
				// JavaScript string literal.
				mWebView.loadUrl("javascript:Android_Player.Start(\""+ mFlvPlayerId + "\" , \"" + escapeJsString(mUrl) + "\", \"" + mBeginTime + "\")");
			} else {
				Util.log(TAG, " ^^^^^^^^^NOT OK");
				mWebView.loadUrl(FLVPLAYER_URL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Util.log(TAG, " start_FlvPlayer end");
	}

	private static String escapeJsString(String value) {
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int k = hex.length(); k < 4; k++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	private void Pause_FlvPlayer() {
		Util.log(TAG, " Pause_FlvPlayer begin");
		try {
			// Pause, ReStart, Stop and the other Android_Player calls below are fire-and-forget;
			// any answer comes back through the bridge.
			mWebView.loadUrl("javascript:Android_Player.Pause(\"" + mFlvPlayerId + "\" )");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Util.log(TAG, " Pause_FlvPlayer end");
	}

	private void ReStart_FlvPlayer() {
		Util.log(TAG, " ReStart_FlvPlayer begin");

		try {
			mWebView.loadUrl("javascript:Android_Player.ReStart(\""+ mFlvPlayerId + "\" )");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Util.log(TAG, " ReStart_FlvPlayer end");
	}

	private void SeekTo_FlvPlayer(int toPos) {
		// Pauses first, then converts the 0..1000 slider value to seconds: toPos 250 with a 600000
		// ms duration gives 150 s. mCurTimeFlvPlayer becomes 150000 and play progress 2500 on the
		// page scale, so the label shows the target at once.
		Util.log(TAG, " SeekTo_FlvPlayer begin toPos : " + toPos);

		try {
			Pause_FlvPlayer();

			int nToTime = (int) ((toPos / 1000.0f) * (mMovieDuration / 1000));
			mCurTimeFlvPlayer = nToTime * 1000;
			mCurPlayProgress = toPos * 10;
			mBufferProgress = 0;

			Util.log(TAG, "SeekTo_FlvPlayer  toPos  : " + toPos
					+ " , nToTime :  " + nToTime + " , mMovieDuration : "
					+ mMovieDuration + " , mCurTimeFlvPlayer : "
					+ mCurTimeFlvPlayer);

			if (nToTime <= mMovieDuration && nToTime >= 0) {
				mWebView.loadUrl("javascript:Android_Player.SeekTo(\""+ mFlvPlayerId + "\" , \"" + nToTime + "\" )");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Util.log(TAG, " SeekTo_FlvPlayer end");
	}

	private void Stop_FlvPlayer() {
		Util.log(TAG, " Stop_FlvPlayer begin");
		try {
			stopTimer();
			// The timer stops first so no progress request is sent after Stop; both progress
			// values are reset for the next start.
			mWebView.loadUrl("javascript:Android_Player.Stop(\""+ mFlvPlayerId + "\" )");
			mBufferProgress = 0;
			mCurPlayProgress = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Util.log(TAG, " Stop_FlvPlayer end");
	}

	private void Destroy_FlvPlayer() {
		Util.log(TAG, " Destory_FlvPlayer begin");
		try {
			// After this the WebView is destroyed and cannot load anything; the 500 ms sleep gives
			// the Destory call time to run and blocks the calling thread.
			mbFlvPlayerInitOK = false;
			mWebView.loadUrl("javascript:Android_Player.Destory(\""+ mFlvPlayerId + "\" )");
			Thread.sleep(500);
			mWebView.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Util.log(TAG, " Destory_FlvPlayer end");
	}

	private void GetDuration_FlvPlayer() {
		Util.log(TAG, " GetDuration_FlvPlayer begin");
		try {
			// The duration is not returned; it arrives later through SetDuration.
			mWebView.loadUrl("javascript:Android_Player.GetDuration(\""+ mFlvPlayerId + "\" )");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Util.log(TAG, " GetDuration_FlvPlayer end");
	}

	private void GetCurPlayTime_FlvPlayer() {
		Util.log(TAG, " GetCurPlayTime_FlvPlayer begin");
		try {
			// The play time arrives later through SetCurPlayTime.
			mWebView.loadUrl("javascript:Android_Player.GetCurPlayTime(\""+ mFlvPlayerId + "\" )");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Util.log(TAG, " GetCurPlayTime_FlvPlayer end");
	}

	private void GetPlayerWidth_FlvPlayer() {
		Util.log(TAG, " GetPlayerWidth_FlvPlayer begin");
		try {
			// The answer arrives through the bridge's GetPlayerWidth, which only logs it.
			mWebView.loadUrl("javascript:Android_Player.GetPlayerWidth(\""+ mFlvPlayerId + "\" )");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Util.log(TAG, " GetPlayerWidth_FlvPlayer end");
	}

	private void GetPlayerHight_FlvPlayer() {
		Util.log(TAG, " GetPlayerHight_FlvPlayer begin");
		try {
			// The answer arrives through GetPlayerHeight, which only logs it.
			mWebView.loadUrl("javascript:Android_Player.GetPlayerHight(\""+ mFlvPlayerId + "\" )");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Util.log(TAG, " GetPlayerHight_FlvPlayer end");
	}

	private void SetPlayerWidthHight_FlvPlayer(int nWidth, int nHeight) {
		Util.log(TAG, " SetPlayerWidthHight_FlvPlayer begin nWidth : "+ nWidth + " , nHeight : " + nHeight);
		try {
			// Width and height are sent as quoted strings.
			mWebView.loadUrl("javascript:Android_Player.SetPlayerWidthHight(\""+ mFlvPlayerId + "\" , + \"" + nWidth + "\" , \"" + nHeight + "\" )");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Util.log(TAG, " SetPlayerWidthHight_FlvPlayer end");
	}

	private void GetBufferProgress_FlvPlayer() {
		Util.log(TAG, " GetBufferProgress_FlvPlayer begin ");
		try {
			// The value arrives later through SetBufferProgress.
			mWebView.loadUrl("javascript:Android_Player.GetBufferProgress(\""+ mFlvPlayerId + "\" )");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Util.log(TAG, " GetBufferProgress_FlvPlayer end");
	}

	private void GetPlayProgress_FlvPlayer() {
		Util.log(TAG, " GetPlayProgress_FlvPlayer begin ");
		try {
			// The value arrives later through SetPlayProgress.
			mWebView.loadUrl("javascript:Android_Player.GetPlayProgress(\""+ mFlvPlayerId + "\" )");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Util.log(TAG, " GetPlayProgress_FlvPlayer end");
	}

	private int PlayNextVideo_FlvPlayer() {
		// Returns 0 once a switch to the next episode has started, 1 when there is none or
		// something threw.
		int nRetVal = 1;
		try {
			Util.log(TAG, " PlayNextVideo_FlvPlayer begin ");
			nRetVal = StartNextPlay(true);
			Util.log(TAG, " PlayNextVideo_FlvPlayer begin nRetVal : "+ nRetVal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nRetVal;
	}

	private int PlayPreVideo_FlvPlayer() {
		// Same as the next-episode call but moves backwards.
		int nRetVal = 1;
		try {
			Util.log(TAG, " PlayPreVideo_FlvPlayer begin ");
			nRetVal = StartNextPlay(false);
			Util.log(TAG, " PlayPreVideo_FlvPlayer begin nRetVal : "+ nRetVal);
		} catch (Exception e) {
		}
		return nRetVal;
	}

	private int StartNextPlay(boolean bPlayNextVideo) {
		// Only WEBVIEW_PLAY_MODE items whose id splits into exactly two parts on '_' are switched.
		// VideoItem finds the neighbour of the current URL; on success mItem is replaced and the
		// current task deleted with mChangeMode set, so RELEASE calls playModule for the new
		// episode.
		int nRetVal = 1;
		Util.log(TAG, " StartNextPlay bPlayNextVideo : " + bPlayNextVideo
				+ " , mPlayMode : " + mPlayMode);
		if (WEBVIEW_PLAY_MODE == mPlayMode) {
			try {
				String movieId = mItem.getMovieId();
				String strTemp[] = movieId.split("_");
				Util.log(TAG, " StartNextPlay movieId : " + movieId
						+ " movie name : " + mItem.getFileName());
				if (2 == strTemp.length && strTemp[0] != null
						&& strTemp[1] != null) {
					Util.log(TAG, " StartNextPlay movieId : " + movieId
							+ " , strTemp[0] : " + strTemp[0]
							+ " , strTemp[1] : " + strTemp[1]);
					nRetVal = VideoItem.FindNeedVideoUrl(strTemp[0],mCurlUrl,bPlayNextVideo);// 找到需要的url
					if (nRetVal == 0) {
						String url = VideoItem.GetNeedUrl();// 得到上一集或下一集url
						String subTitle = VideoItem.GetNeedSubTitle(); // 得到上一集或下一集title
						// The new id joins the show part and the new subtitle; the title's episode
						// part is replaced too, so "Show_3" with subtitle "4" becomes "Show_4".
						String newMovieId = strTemp[0] + "_" + subTitle;
						// 下一集名字
						int index = m_strFileName.lastIndexOf('_');
						if (-1 != index) {
							m_strFileName = m_strFileName.split("_", 2)[0];
							m_strFileName += "_";
							m_strFileName += subTitle;
						}
						Util.log(TAG, " StartNextPlay m_strFileName : "
								+ m_strFileName + " url : " + url);
						// The episode being left is stopped, and its position saved, before mItem
						// becomes the new episode.
						Stop_FlvPlayer();
						mControlHandler.sendEmptyMessage(SHOW_WAITING_BAR);
						// Saves the old episode's position while mItem still refers to it.
						stopPlayerIfNecessary(); // 采取停止服务
						mItem = new VideoItem(newMovieId, url, m_strFileName); // 创建一个视频
						Util.log(TAG, " StartNextPlay newMovieId : "
								+ newMovieId + " ,name :  " + m_strFileName
								+ " , url : " + url);

						// 设置最大类型
						String strTempPlayUrl = mItem.getUrl(mVideoType);// 根据后台已保存的原始比特率
						// If the new episode lacks the current definition, its suitable type is
						// used instead.
						if (null == strTempPlayUrl
								|| "null".equals(strTempPlayUrl)) {
							mVideoType = mItem.getSuitableType();
							Util.log(TAG,
									" StartNextPlay  getSuitableType mVideoType: "
											+ mVideoType);// 获取一个最合适的视频源
						}

						PlayrecordPopupWindow.setSubPlayRecordAsCookie(
								PlayActivity.this, strTemp[0], subTitle);// 记录上一集与下一集切换
						if (mService != null) {
							Util.log(TAG, "StartNextPlay  mTaskId : " + mTaskId);
							// Without a task id nothing is deleted, so no RELEASE arrives to
							// request the new episode's task.
							if (mTaskId != 0) {
								if (mDialog == null) {
									try {
										mDialog = createProgressDialog("正在为您切换影片...");
										Util.log(TAG,
												"show dialog:正在为您切换影片...");
										mDialog.show();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								try {
									mChangeMode = true;
									mService.deleteKankanTask(mTaskId,
											mPlayHandler);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				} else {
					Util.log(TAG, " PlayPreVideo_FlvPlayer movieId : "
							+ movieId + " not has pre video");
				}
			} catch (Exception e) {
			}
		}
		return nRetVal;
	}

	// 获取当前播放时间
	private int GetCurrentPosition()
	{
		int nPos = 0;
		// The WebView path clamps the last reported time to the known duration.
		if (mbStartSystemPlayer) {
			nPos = mPlayer.getCurrentPosition();
		} else {
			nPos = mCurTimeFlvPlayer;
			if (nPos > mMovieDuration) {
				nPos = mMovieDuration;
			}
		}
		Util.log(TAG, "GetCurrentPosition nPos : " + nPos);
		return nPos;
	}

	private int GetDuration()
	{
		// The WebView path returns the cached duration; the JavaScript call only asks for a
		// refresh that arrives later through SetDuration.
		int nDuration = 0;
		try {
			if (mbStartSystemPlayer) {
				nDuration = mPlayer.getDuration();
			} else {
				mWebView.loadUrl("javascript:Android_Player.GetDuration(\""+ mFlvPlayerId + "\")");
				nDuration = mMovieDuration;
			}
		} catch (Exception e) {

		}
		Util.log(TAG, "GetDuration nDuration : " + nDuration);
		return nDuration;
	}

	private void Start_Player_Necessary()
	{
		// If the user had paused, the control bar is shown and kept visible before the player is
		// created.
		Util.log(TAG, "Start_Player_Necessary begin  ");
		try {
			if (mIsPaused) {
				mControlHandler.removeCallbacks(mControlRun);
				mControlHandler.sendEmptyMessage(SHOW_CONTROL_BAR);
			}
			if (mbStartSystemPlayer) {
				startSystemPlayer();
			} else {
				Util.log(TAG, "Start_Player_Necessary--->Start_FlvPlayer");
				Start_FlvPlayer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Util.log(TAG, "Start_Player_Necessary end  ");
	}

	private void Start_Player() {
		Util.log(TAG, "Start_Player begin  ");
		try {
			// Resumes playback; the WebView path uses ReStart rather than Start, which would
			// reload the URL.
			if (mbStartSystemPlayer) {
				mPlayer.start();
			} else {
				ReStart_FlvPlayer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Util.log(TAG, "Start_Player end  ");
	}

	private void Pause_Player() {
		Util.log(TAG, "Pause_Player begin  ");
		try {
			// Pauses the active player without changing mStatus; callers set the state.
			if (mbStartSystemPlayer) {
				mPlayer.pause();
			} else {
				Pause_FlvPlayer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Util.log(TAG, "Pause_Player end  ");
	}

	private void Stop_Player() {
		Util.log(TAG, "Stop_Player begin  ");
		try {
			// Stops the active player; the MediaPlayer is not released here.
			if (mbStartSystemPlayer) {
				mPlayer.stop();
			} else {
				Stop_FlvPlayer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Util.log(TAG, "Stop_Player end  ");
	}

	private void Destroy_Player() {
		Util.log(TAG, "Destroy_Player begin  ");
		try {
			// Releases the MediaPlayer when present; in the WebView path, or when mPlayer is
			// already null, the page player and the WebView are destroyed instead.
			if (mbStartSystemPlayer && mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			} else {
				Destroy_FlvPlayer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Util.log(TAG, "Destroy_Player end  ");
	}

	private void SeekTo_Player(int nPos) {
		Util.log(TAG, "SeekTo_Player begin  ");
		try {
			if (mbStartSystemPlayer) {
				Util.log(TAG, "SeekTo_Player Duration:"
						+ mPlayer.getDuration() + " , SeekBar Progress: "
						+ nPos + " , SeekBar MAX: " + mSeek.getMax());
				int pos = (int) ((float) mPlayer.getDuration() / 1000 * nPos);
				Util.log(TAG, "Change to seek to:" + pos);
				mPlayer.seekTo(pos);
			} else {
				SeekTo_FlvPlayer(nPos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Util.log(TAG, "SeekTo_Player end  ");
	}

	private void startPlayerIfNecessary() {
		// Starts only from the idle state and only when both gates are open: surface created and
		// URL ready. It is called from READY, surfaceCreated and onServiceConnected, so whichever
		// comes last starts playback once.
		Util.log(TAG, "start startPlayerIfNecessary:" + mIsViewCreated + ", "
				+ (URL_READY == mUrlStatus));
		if (mIsViewCreated && URL_READY == mUrlStatus) {
			if (mStatus == PLAYER_IDLE) {
				Util.log(TAG, "startPlayerIfNecessary , mbStartSystemPlayer : "+ mbStartSystemPlayer);
				Start_Player_Necessary();
			}
			Util.log(TAG, "end startPlayerIfNecessary");
		} else {
			Util.log(TAG, "end startPlayerIfNecessary");
		}
	}

	private void superPause() {
		// Marks the activity paused and shows the start icon. Only MediaPlayer is paused here; the
		// page player is stopped separately in onPause.
		Util.log(TAG, "start superPause");
		try {
			mIsPaused = true;
			mControlHandler.sendEmptyMessage(PLAY_PR);
			if (PLAYER_PLAY == mStatus || PLAYER_PAUSE == mStatus) {
				mStatus = PLAYER_PAUSE;
				Util.log(TAG, "Pause player");
				if (mbStartSystemPlayer) {
					mPlayer.pause();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Util.log(TAG, "end superPause");
	}

	private void stopPlayerIfNecessary() {
		// Resets the progress UI, saves the current position for the mode, clears timing state and
		// releases the player. Only the UI reset and the URL reset run when the player is already
		// idle.
		Util.log(TAG, "start stopPlayerIfNecessary  , mStatus " + mStatus);
		mControlHandler.sendEmptyMessage(HIDE_SCREEN_BAR);
		mControlHandler.sendEmptyMessage(HIDE_WAITING_BAR);
		mControlHandler.obtainMessage(UPDATE_POSITION, 0, 0, "").sendToTarget();
		if (mbStartSystemPlayer) {
			mSeek.setSecondaryProgress(0);
		} else {
			mSeekBar.setSecondaryProgress(0);
			mBufferProgress = 0;
		}

		int cur = 0;
		if (mStatus != PLAYER_IDLE) {
			try {
				if (mPlayMode == LOCAL_WIFI_PLAY_MODE) {
					// The position is readable only after prepare; earlier states save nothing in
					// Wi-Fi mode.
					if (PLAYER_PREPARE < mStatus) {
						if (mbStartSystemPlayer) {
							cur = mPlayer.getCurrentPosition();
						} else {
							cur = GetCurrentPosition();
						}
						mValues.put("play_time", cur);
						ContentResolver resolver = getContentResolver();
						String uri = "content://com.cyvolio.apad.kankan.provider/normal_wifi_record";
						// The Wi-Fi row is matched by file name here although onCreate found it by
						// path; a missing row is inserted.
						Cursor cr = resolver.query(Uri.parse(uri), null,
								" file_name=?",
								new String[] { String.valueOf(mValues.getAsString("file_name")) },
								null);
						if (cr == null || cr.getCount() == 0) {
							resolver.insert(Uri.parse(uri), mValues);
						} else {
							resolver.update(
									Uri.parse(uri),
									mValues,
									" file_name=?",
									new String[] { String.valueOf(mValues.getAsString("file_name")) });
						}
						if (cr != null) {
							cr.close();
						}
					}
				} else if (LOCAL_DOWNLOAD_PLAY_MODE == mPlayMode) {
					if ((URL_READY == mUrlStatus)) {
						if (PLAYER_PREPARE < mStatus) {
							if (mbStartSystemPlayer) {
								cur = mPlayer.getCurrentPosition();
							} else {
								cur = GetCurrentPosition();
							}
							mValues.put("play_time", cur);
							ContentResolver resolver = getContentResolver();
							String uri = "content://com.cyvolio.apad.kankan.provider/normal_local_play_record";
							// Local playback rows are keyed by task id; the row is created on
							// first save.
							Cursor cr = resolver.query(
									Uri.parse(uri),
									null,
									" _id="
											+ mValues
													.getAsInteger("_id"),
									null, null);
							if (cr == null || cr.getCount() == 0) {
								resolver.insert(Uri.parse(uri), mValues);
							} else {
								resolver.update(
										Uri.parse(uri),
										mValues,
										" _id="
												+ mValues
														.getAsInteger("_id"),
										null);
							}
							if (cr != null) {
								cr.close();
							}
						}
					}
				} else if (LOCAL_DOWNLOAD_PLAY_MODE < mPlayMode) {
					if (URL_READY == mUrlStatus) {
						if (PLAYER_PREPARE < mStatus) {
							if (mbStartSystemPlayer) {
								cur = mPlayer.getCurrentPosition();
							} else {
								cur = GetCurrentPosition();
							}
						} else {
							// A network item not yet prepared keeps its old resume point instead
							// of being saved at 0.
							cur = mBeginTime * 1000;
						}
						Util.log(TAG, " stopPlayerIfNecessary cur : " + cur
								+ " , mStatus : " + mStatus + " , mBeginTime : "
								+ mBeginTime);
						mItem.setPlayTime(cur);
						mItem.setSuitableType(mVideoType);
						VideoItem.save(PlayActivity.this, mItem); // 保存进播放记录
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			mCurTimeFlvPlayer = 0;
			mMovieDuration = 0;

			// A definition switch carries the position over: cur 150000 gives mBeginTime 150. The
			// flag is consumed here.
			if (!isChangeVideoType) {
				mBeginTime = 0;
			} else {
				mBeginTime = cur / 1000;
				isChangeVideoType = false;
			}

			Util.log(TAG, "isChangeVideoType========" + isChangeVideoType);
			Util.log(TAG, "isChangeVideoType==mBeginTime===" + mBeginTime);

			// Back to idle with the play buttons locked until the next prepare.
			mStatus = PLAYER_IDLE;
			isPlayControlStart = false;
			isAbleToPress = false;
			try {
				Util.log(TAG, "Before Release MediaPlayer");
				if (mbStartSystemPlayer) {
					mPlayer.release();
					mPlayer = null;
				} else {
					// The page player is paused rather than destroyed so the same WebView can
					// start the next URL.
					Pause_FlvPlayer();
				}
				Util.log(TAG, "After Release MediaPlayer");
			} catch (Exception e) {
				e.printStackTrace();
			}
			mPlayer = null;
		}

		// Wi-Fi playback keeps its URL ready for a restart; other modes must fetch a new task URL.
		if (mPlayMode != LOCAL_WIFI_PLAY_MODE) {
			mUrlStatus = URL_WAIT;
		}
		Util.log(TAG, "end stopPlayerIfNecessary");
	}

	private void onPRBtn_FLVPlayer() {
		// Toggles the page player. Pausing adds the time since the last start to the watch time;
		// resuming from pause restarts that clock, while a first start from prepared leaves it
		// alone.
		Util.log(TAG, "onPRBtn_FLVPlayer---->status=" + mStatus);
		if (mStatus == PLAYER_IDLE) {
			Util.showToast(this, "正在准备播放...", Toast.LENGTH_SHORT);
		} else if (PLAYER_PLAY == mStatus) {
			mStatus = PLAYER_PAUSE;
			int new_current_time = (int) System.currentTimeMillis();
			if (mPlayStartTime != 0)
				mPlayDuration += new_current_time - mPlayStartTime;
			mPlayStartTime = 0;
			
			Pause_Player();// 停止
			mControlHandler.postDelayed(mControlRun, 6000);
		} else if (PLAYER_PREPARED == mStatus || PLAYER_PAUSE == mStatus) {
			mIsPaused = false;
			
			if(PLAYER_PAUSE == mStatus){
				mPlayStartTime = (int) System.currentTimeMillis();// flv播放没有好处理，此处并不准确
			}
			
			mStatus = PLAYER_PLAY;
			Start_Player();// 开始
			mControlHandler.postDelayed(mControlRun, 6000);
			mControlHandler.sendEmptyMessage(SHOW_SCREEN_BAR);
			mControlHandler.sendEmptyMessage(HIDE_WAITING_BAR);
		}
	}

	private void onPRBtn() {
		// MediaPlayer version of the toggle; it does not track watch time.
		Util.log(TAG, "onPRBtn");
		if (mStatus == PLAYER_IDLE) {
			Util.showToast(this, "正在准备播放...", Toast.LENGTH_SHORT);
		} else if (PLAYER_PLAY == mStatus) {
			mStatus = PLAYER_PAUSE;
			mPlayer.pause(); // 停止
			mControlHandler.postDelayed(mControlRun, 6000);
		} else if (PLAYER_PREPARED == mStatus || PLAYER_PAUSE == mStatus) {
			mIsPaused = false;
			mStatus = PLAYER_PLAY;
			mPlayer.start(); // 开始
			mControlHandler.postDelayed(mControlRun, 6000);
			mControlHandler.sendEmptyMessage(SHOW_SCREEN_BAR);
			mControlHandler.sendEmptyMessage(HIDE_WAITING_BAR);
		}
	}

	private void onPlayModule(int type) {
		// Switches definition. A type whose URL is null or "null" is refused; choosing the current
		// type only shows a toast. Otherwise the player stops with the position kept, and with a
		// live task that task is deleted so RELEASE requests the new definition.
		Util.log(TAG, "onPlayModule:<" + mVideoType + ", " + type + ">");
		Util.log(TAG, " mPlayMode : " + mPlayMode);

		mPlayCurMode.setVisibility(View.VISIBLE);
		mPlayerModeInfo.setVisibility(View.GONE);

		if (mItem == null
				|| null == (mItem.getUrl(type))
				|| "null".equals((mItem.getUrl(type)))) {
			Util.showToast(PlayActivity.this, "影片暂不支持此格式", Toast.LENGTH_SHORT,
					40, 100);
			return;
		}

		if (type == mVideoType) {
			Util.showToast(PlayActivity.this, "您选择的为当前的播放模式！",
					Toast.LENGTH_SHORT, 40, 100);
			isChangeVideoType = false;
		} else {
			isChangeVideoType = true;

			// 加载标题
			if (mbStartSystemPlayer) {
				if (m_strFileName.length() > FILENAME_LEN) {
					tmpFileName = m_strFileName .substring(0,FILENAME_LEN - 1);
					tmpFileName += "...";
					mTitle.setText(tmpFileName);
				} else {
					mTitle.setText(m_strFileName);
				}
			} else {
				if (m_strFileName.length() > FILENAME_LEN) {
					tmpFileName = m_strFileName .substring(0,FILENAME_LEN - 1);
					tmpFileName += "...";
					mPlayTitle.setText(tmpFileName);
				} else {
					mPlayTitle.setText(m_strFileName);
				}
			}
			// For type 4 a prompt is shown: OK adds "(3D)" to the title, Cancel exits. The dialog
			// does not block, so the switch below runs before any answer.
			if (type == 4) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this);
				builder.setMessage(R.string.play_3d_prompt_info);
				builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								dialog.dismiss();
								// 3D影片标题
								String strFileName = m_strFileName;
								int index = strFileName.lastIndexOf('_');
								if (-1 != index) {
									String strTemp[] = strFileName.split("_", 2);
									strFileName = strTemp[0];
									strFileName += "(3D)";
									strFileName += "_";
									strFileName += strTemp[1];
								} else {
									strFileName += "(3D)";
								}

								if (mbStartSystemPlayer) {
									if (strFileName.length() > FILENAME_LEN) {
										tmpFileName = strFileName .substring(0,FILENAME_LEN - 1);
										tmpFileName += "...";
										mTitle.setText(tmpFileName);
									} else {
										mTitle.setText(strFileName);
									}
								} else {
									if (strFileName.length() > FILENAME_LEN) {
										tmpFileName = strFileName .substring(0,FILENAME_LEN - 1);
										tmpFileName += "...";
										mPlayTitle.setText(tmpFileName);
									} else {
										mPlayTitle.setText(strFileName);
									}
								}
							}});
				builder.setNegativeButton(R.string.cancel,new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
						exit();
					}});
				builder.setMessage(R.string.play_3d_prompt_info);
				builder.create().show();
			}
			mVideoType = type;

			mControlHandler.sendEmptyMessage(SHOW_WAITING_BAR);
			stopPlayerIfNecessary(); // 采取停止服务
			if (mService != null && mTaskId != 0) {
				if (mDialog == null) {
					try {
						mDialog = createProgressDialog("正在为您切换影片...");
						Util.log(TAG, "show dialog:正在为您切换影片...");
						mDialog.show();
						// The item's saved time and length are cleared only when this call creates
						// the dialog; the resume point was already copied into mBeginTime.
						mItem.setPlayTime(0);
						mItem.setLength(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Stop_Player();// 停止播放
				mControlHandler.sendEmptyMessage(PLAY_PR);
				mChangeMode = true;
				mService.deleteKankanTask(mTaskId, mPlayHandler);
				mSeekBar.setSecondaryProgress(0);
				mTaskId = 0;
			}
		}
	}

	private ImageView m3D;
	private ImageView mHD;
	private ImageView mHDOld;
	private ImageView mStandard;
	private ImageView mNormal;

	private void setPlayModeBackground() {
		// For each of the three definitions: unavailable shows the disabled drawable, the current
		// one shows the pressed drawable and sets the collapsed current-mode icon, the rest show
		// the normal selector.
		Util.log(TAG, "setPlayModeBackground");

		boolean isHDVideoAvailable = isHDVideo();
		boolean isStandardVideoAvailable = isStandardVideo();
		boolean isFluentVideoAvailable = isNormalVideo();

		if (!isHDVideoAvailable) {
			mPlayHighRes .setBackgroundResource(R.drawable.pad_play_mode_distinct_unabled);
		} else {
			if (VideoItem.VIDEO_HD == mVideoType) {
				mPlayCurMode.setBackgroundResource(R.drawable.pad_play_mode_distinct_selector);
				mPlayHighRes .setBackgroundResource(R.drawable.pad_play_mode_distinct_down);
			} else {
				mPlayHighRes .setBackgroundResource(R.drawable.pad_play_mode_distinct_selector);
			}
		}

		if (!isStandardVideoAvailable) {
			mPlayNormalRes.setBackgroundResource(R.drawable.pad_play_mode_standard_unabled);
		} else {
			if (VideoItem.VIDEO_STANDARD == mVideoType) {
				mPlayCurMode.setBackgroundResource(R.drawable.pad_play_mode_standard_selector);
				mPlayNormalRes .setBackgroundResource(R.drawable.pad_play_mode_standard_down);
			} else {
				mPlayNormalRes.setBackgroundResource(R.drawable.pad_play_mode_standard_selector);
			}
		}

		if (!isFluentVideoAvailable) {
			mPlayFluentRes.setBackgroundResource(R.drawable.pad_play_mode_fluency_unabled);
		} else {
			if (VideoItem.VIDEO_NORMAL == mVideoType) {
				mPlayCurMode.setBackgroundResource(R.drawable.pad_play_mode_fluency_selector);
				mPlayFluentRes .setBackgroundResource(R.drawable.pad_play_mode_fluency_down);
			} else {
				mPlayFluentRes.setBackgroundResource(R.drawable.pad_play_mode_fluency_selector);
			}
		}
	}

	private void playModule() {
		// Highlights the current definition, then asks the service for a task: by task id in local
		// download mode, otherwise by the item's URL for mVideoType. The result comes back as
		// READY or FAILED on mPlayHandler. An unknown type returns before anything is requested.
		Util.log(TAG, "playModule:<" + mVideoType + ", " + mVideoType + ">");
		Util.log(TAG, " mPlayMode : " + mPlayMode);
		if (WEBVIEW_PLAY_MODE == mPlayMode
				|| PLAY_RECORD_PLAY_MODE == mPlayMode) {
			setPlayModeBackground();

			if (VideoItem.VIDEO_3D == mVideoType) {
				m3D.setAlpha(ALPHA_VALUE);
				m3D.setBackgroundResource(R.drawable.play_module_3d_focus);
				mHD.setBackgroundResource(R.drawable.pad_play_mode_distinct_selector);
				mHDOld.setBackgroundResource(R.drawable.play_module_best_old);
				mStandard.setBackgroundResource(R.drawable.pad_play_mode_standard_selector);
				mNormal.setBackgroundResource(R.drawable.pad_play_mode_fluency_selector);
			} else if (VideoItem.VIDEO_HD == mVideoType) {
				m3D.setBackgroundResource(R.drawable.play_module_3d);
				mHD.setAlpha(ALPHA_VALUE);
				mHD.setBackgroundResource(R.drawable.pad_play_mode_distinct_down);
				mHDOld.setBackgroundResource(R.drawable.play_module_best_old_focus);
				mHDOld.setAlpha(ALPHA_VALUE);
				mStandard.setBackgroundResource(R.drawable.pad_play_mode_standard_selector);
				mNormal.setBackgroundResource(R.drawable.pad_play_mode_fluency_selector);
			} else if (VideoItem.VIDEO_STANDARD == mVideoType) {
				m3D.setBackgroundResource(R.drawable.play_module_3d);
				mHD.setBackgroundResource(R.drawable.pad_play_mode_distinct_selector);
				mHDOld.setBackgroundResource(R.drawable.play_module_best_old);
				mStandard.setBackgroundResource(R.drawable.pad_play_mode_standard_down);
				mStandard.setAlpha(ALPHA_VALUE);
				mNormal.setBackgroundResource(R.drawable.pad_play_mode_fluency_selector);
			} else if (VideoItem.VIDEO_NORMAL == mVideoType) {
				m3D.setBackgroundResource(R.drawable.play_module_3d);
				mHD.setBackgroundResource(R.drawable.pad_play_mode_distinct_selector);
				mHDOld.setBackgroundResource(R.drawable.play_module_best_old);
				mStandard.setBackgroundResource(R.drawable.pad_play_mode_standard_selector);
				mNormal.setAlpha(ALPHA_VALUE);
				mNormal.setBackgroundResource(R.drawable.pad_play_mode_fluency_down);
			} else { // Normally, this will never happen!!
				return;
			}
		}

		if (mService != null) {
			// During a switch the switching dialog is already up, so no second one is shown.
			if (!mChangeMode && mDialog == null) {
				try {
					mDialog = createProgressDialog("正在为您获取影片");
					Util.log(TAG, "show dialog:正在为您获取影片");
					mDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Marks the request in flight so engine-start and connection callbacks do not start
			// another.
			mUrlStatus = URL_GETTING;

			if (LOCAL_DOWNLOAD_PLAY_MODE == mPlayMode) {
				mService.createKankanTask(mTaskId, mPlayHandler);
			} else {
				mCurlUrl = mItem.getUrl(mVideoType); // 原始地址		
				boolean bRetVal = mService.createKankanTask(mItem.getUrl(mVideoType), mPlayHandler); // 创建一个任务
				Util.log(TAG, " createKankanTask bRetVal : " + bRetVal + " , url : " + mItem.getUrl(mVideoType));
			}
		}
		// The switch is reported only when both a movie id and an episode part exist.
		if ((WEBVIEW_PLAY_MODE == mPlayMode || PLAY_RECORD_PLAY_MODE == mPlayMode)
				&& ((mMovieId != null) && (mEpisodeIdStr != null))) {
			mService.report_mode_switch(mPlayMode,
					Integer.parseInt(mMovieId), parseInt(mEpisodeIdStr),
					mVideoType);
		}
		Util.log(TAG, "End playModule");
	}

	private void onScreen() {
		// Advances the screen type and applies it. MediaPlayer needs a known video size; with a
		// zero size the type is not advanced. The WebView path sends the type to the page and its
		// icon handler.
		Util.log(TAG, "onScreen");

		int width = 0, height = 0;
		if (mbStartSystemPlayer) {
			try {
				width = mPlayer.getVideoWidth();
				height = mPlayer.getVideoHeight();
				Util.log(TAG, "<W, H> --> <" + width + ", " + height + ">");
			} catch (Exception e) {
				return;
			} finally {
				if (width == 0 || height == 0) {
					return;
				}
			}
		}

		mScreenType++;
		mIsScreenChanged = true;
		if (mScreenType > HEIGHT_ALIGNMENT) {
			mScreenType = ORIGIN_SIZE;
		}
		if (!mbStartSystemPlayer) {
			mPlayerScreenHandler.obtainMessage(PLAYER_SCREEN_TYPE, mScreenType, 0,"").sendToTarget();
			SetScreen_FlvPlayer(mScreenType);
		} else {
			mScreen.setBackgroundResource(mScreenId[mScreenType]);
			// 0:原始; 1:合适; 2:撑满
			if (HEIGHT_ALIGNMENT == mScreenType) { // 撑满
				width = mScreenWidth;
				height = mScreenHeight;						
			} else if (mScreenType != ORIGIN_SIZE) { // 按比例合适
				// Fits the video inside the screen keeping its ratio: on 1280x800 a 640x360 video
				// gives 460800 < 512000, so width becomes 1280 and height 1280*360/640 = 720. Type
				// 2 uses 1280x800; type 0 keeps 640x360.
				if (mScreenWidth * height > mScreenHeight * width) {
					width = (int) ((float) mScreenHeight * width / height + 0.5);
					height = mScreenHeight;
				} else {
					height = (int) ((float) mScreenWidth * height / width + 0.5);
					width = mScreenWidth;
				}
			}
			ViewGroup.LayoutParams params = mView.getLayoutParams();
			params.width = width;
			params.height = height;
			mView.setLayoutParams(params);
		}
	}

	private void setScreenSize() {
		// Same cycle, but type 1 matches the screen width and type 2 the screen height: 640x360 on
		// 1280x800 gives 1280x720 for type 1 and 1422x800 for type 2.
		Util.log(TAG, "setScreenSize");

		int width = 0, height = 0;
		if (mbStartSystemPlayer) {
			try {
				width = mPlayer.getVideoWidth();
				height = mPlayer.getVideoHeight();
				Util.log(TAG, "<W, H> --> <" + width + ", " + height + ">");
			} catch (Exception e) {
				return;
			} finally {
				if (width == 0 || height == 0) {
					return;
				}
			}
		}

		mScreenType++;
		mIsScreenChanged = true;
		if (mScreenType > HEIGHT_ALIGNMENT) {
			mScreenType = ORIGIN_SIZE;
		}

		switch (mScreenType) {
		case WIDTH_ALIGNMENT: {
			height = (int) ((float) mScreenWidth * height / width + 0.5);
			width = mScreenWidth;
			break;
		}
		case HEIGHT_ALIGNMENT: {
			width = (int) ((float) mScreenHeight * width / height + 0.5);
			height = mScreenHeight;
			break;
		}
		}
		ViewGroup.LayoutParams params = mView.getLayoutParams();
		params.width = width;
		params.height = height;

		if (!mbStartSystemPlayer) {
			mPlayerScreenHandler.obtainMessage(PLAYER_SCREEN_TYPE, mScreenType, 0,"").sendToTarget();
			SetScreen_FlvPlayer(mScreenType);
		} else {
			mScreen.setBackgroundResource(mScreenId[mScreenType]);
			mView.setLayoutParams(params);
		}
	}

	private void SetScreen_FlvPlayer(int nScreenType) {
		// Sends the page the size name for the type; values outside 0..2 send nothing.
		Util.log(TAG, "SetScreen_FlvPlayer begin nScreenType : " + nScreenType);
		try {
			if (nScreenType == ORIGIN_SIZE) {
				mWebView.loadUrl("javascript:Android_Player.SetMovieSize(\""+ mFlvPlayerId + "\" , \"" + FLVPLAYER_SCREEN_ORIGIN + "\")");
			} else if (SUITABLE_SIZE == nScreenType) {
				mWebView.loadUrl("javascript:Android_Player.SetMovieSize(\""+ mFlvPlayerId + "\" , \"" + FLVPLAYER_SCREEN_FULL + "\")");
			} else if (HEIGHT_ALIGNMENT == nScreenType) {
				mWebView.loadUrl("javascript:Android_Player.SetMovieSize(\""+ mFlvPlayerId + "\" , \"" + FLVPLAYER_SCREEN_SUITABLE + "\")");
			}
		} catch (Exception e) {

		}
		Util.log(TAG, "SetScreen_FlvPlayer end nScreenType : " + nScreenType);
	}

	private void startTimer() {
		// Starts the service speed timer for network modes with a ready URL, and a one-second
		// position timer for the active player if none is running.
		Util.log(TAG, "startTimer");
		if (mService != null && URL_READY == mUrlStatus
				&& LOCAL_DOWNLOAD_PLAY_MODE != mPlayMode) {
			mService.startSpeedTimer();
		}
		if (mTimer == null) {
			mTimer = new Timer();
			if (mbStartSystemPlayer) {
				mTimer.schedule(new PlayTimerTask(), 0, 1000);
			} else {
				mTimer.schedule(new PlayTimerTask_FLVPlayer(), 0, 1000);
			}
		}
	}

	// 线程停止
	private void stopTimer() {
		// Stops the service speed timer under the same conditions and cancels the position timer;
		// startTimer can create a new one afterwards.
		Util.log(TAG, "stopTimer");
		if (mService != null && URL_READY == mUrlStatus
				&& LOCAL_DOWNLOAD_PLAY_MODE != mPlayMode) {
			mService.stopSpeedTimer();
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		Util.log(TAG, "End stopTimer");
	}

	// 时间计数器
	private class PlayTimerTask extends TimerTask {
		/**
		 * Runs on the Timer thread once a second. The duration comes from the record or item where
		 * onPrepared stored it; cur 150000 of 600000 gives bar position 250. A missing duration or
		 * any exception skips the update.
		 */
		public void run() {
			Util.log(TAG, "PlayTimerTask run");
			if ((PLAYER_PLAY == mStatus || PLAYER_PREPARED == mStatus || PLAYER_PAUSE == mStatus)) {
				try {
					int cur = mPlayer.getCurrentPosition(); // 当前时间 ms
					int all = 0;
					if (mPlayMode == LOCAL_WIFI_PLAY_MODE) {
						all = mValues.getAsInteger("length");
					} else if ((LOCAL_DOWNLOAD_PLAY_MODE == mPlayMode)
							&& (URL_READY == mUrlStatus)) {
						all = mValues .getAsInteger("length");// 总时间
					} else if ((LOCAL_DOWNLOAD_PLAY_MODE < mPlayMode)
							&& (URL_READY == mUrlStatus)) {
						all = mItem.getLength();// 总时间
					}
					Util.log(TAG, "*************************************************");
					Util.log(TAG, "On PlayTimer");
					Util.log(TAG, "<Cur, Dur> -> <" + cur + ", " + all + ">");
					Util.log(TAG, "*************************************************");
					if (all != 0) { // 更新seekbar，也是在发送消息更新
						int pos = (int) (((float) cur / all) * SEEK_BAR_MAX);
						mControlHandler.obtainMessage(UPDATE_POSITION, pos, 0, Util.mToStr(cur) + "/" + Util.mToStr(all)).sendToTarget();
					}
				} catch (Exception e) {

				}
			}
		}
	}

	private class PlayTimerTask_FLVPlayer extends TimerTask {
		/**
		 * Requests buffer and play progress from the page; the answers update fields through the
		 * bridge, so each tick shows values from earlier requests.
		 */
		private void GetFlvPlayerProgress() {
			Util.log(TAG, "  PlayTimerTask GetFlvPlayerProgress() begin");
			try {
				mWebView.loadUrl("javascript:Android_Player.GetBufferProgress(\""+ mFlvPlayerId + "\")");
				mWebView.loadUrl("javascript:Android_Player.GetPlayProgress(\""+ mFlvPlayerId + "\")");
			} catch (Exception e) {
			}
			Util.log(TAG, "  PlayTimerTask GetFlvPlayerProgress() end");
		}

		public void run() {
			Util.log(TAG, " PlayTimerTask run() mStatus : "+ mStatus + " , mbStartSystemPlayer : "+ mbStartSystemPlayer + " , mMovieDuration : "+ mMovieDuration + " , mCurTimeFlvPlayer : "+ mCurTimeFlvPlayer);
			if (PLAYER_PLAY == mStatus || PLAYER_PREPARED == mStatus
					|| PLAYER_PAUSE == mStatus) {
				try {
					int cur = 0; // 当前时间 ms
					if (mbStartSystemPlayer) {
						mPlayer.getCurrentPosition();
					} else {
						GetFlvPlayerProgress();
						// The duration is requested each tick until SetDuration has supplied one.
						if (0 == mMovieDuration) {
							mWebView.loadUrl("javascript:Android_Player.GetDuration(\""+ mFlvPlayerId + "\")");
						}
						mWebView .loadUrl("javascript:Android_Player.GetCurPlayTime(\""+ mFlvPlayerId + "\")");
						cur = mCurPlayProgress;
						Util.log(TAG, "PlayTimerTask run() mCurPlayProgress : "+ mCurPlayProgress + " , mMovieDuration : "+ mMovieDuration);
					}

					int all = 0;
					if (mPlayMode == LOCAL_WIFI_PLAY_MODE) {
						all = mValues.getAsInteger("length");
					} else if ((LOCAL_DOWNLOAD_PLAY_MODE == mPlayMode)
							&& (URL_READY == mUrlStatus)) {
						all = mValues .getAsInteger("length");// 总时间
					} else if ((LOCAL_DOWNLOAD_PLAY_MODE < mPlayMode)
							&& (URL_READY == mUrlStatus)) {
						all = mItem.getLength();// 原始总时间
						Util.log(TAG, "PlayTimerTask_FLVPlayer Run all : "
								+ all);
					}

					// Falls back to the page's duration when the saved record has none.
					if (0 == all) {
						all = mMovieDuration;
					}

					Util.log(TAG, "*************************************************");
					Util.log(TAG, "On PlayTimer");
					Util.log(TAG, "<Cur, Dur> -> <" + cur + ", " + all + ">");
					Util.log(TAG, "*************************************************");
					if (all != 0) {
						int pos = 0;// 用于更新seekbar，也是在发送消息更新
						if (mbStartSystemPlayer) {
							pos = (int) (((float) cur / all) * SEEK_BAR_MAX);
						} else {
							// The page's 0..10000 progress is scaled to the bar: 2500 gives 250.
							// The label uses the reported time instead.
							pos = (int) (((float) cur / SEEK_BAR_MAX_GNR) * SEEK_BAR_MAX);
							cur = mCurTimeFlvPlayer;
							// Until the reported time passes the resume point, the resume point is
							// shown instead. This keeps the label from reading near zero right
							// after a resumed start. mBeginTime is in seconds, cur in ms.
							if (mBeginTime > 0 && mCurTimeFlvPlayer < mBeginTime * 1000) // 播放位置矫正
							{
								cur = mBeginTime * 1000;
							}
						}
						Util.log(TAG, " PlayTimerTask run() : pos : " + pos
								+ " , cur : " + cur);
						mControlHandler
								.obtainMessage(UPDATE_POSITION, pos, 0,
										Util.mToStr(cur) + "/"
												+ Util.mToStr(all))
								.sendToTarget();
					} else {
						Util.log(TAG, "all = 0 && mMovieDuration = 0");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Util.log(TAG, " PlayTimerTask run() End");
		}
	}

	// 播放进度条对话框
	private ProgressDialog createProgressDialog(String message) {
		// Builds but does not show the dialog; callers show it and keep it in mDialog so later
		// code can dismiss it.
		Util.log(TAG, "createProgressDialog");
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.context_menu_title);
		dialog.setMessage(message);
		return dialog;
	}

	private void requestAudioFocus() {
		// Requests music-stream focus; a refusal is only logged. The activity name is also written
		// to a system setting that abandonAudioFocus clears.
		Util.log(TAG, "requestAudioFocus");
		if (mAudioMgr == null) {
			mAudioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		if (mAudioMgr != null) {
			Util.log(TAG, "Request audio focus");
			int ret = mAudioMgr.requestAudioFocus(mAudioFocusChangeListener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Util.log(TAG, "request audio focus fail. " + ret);
			}

			Settings.System.putString(getContentResolver(),
					"headsetowner", "PlayActivity");
		}
	}

	private void abandonAudioFocus() {
		// Releases focus and clears the setting; a second call does nothing because the manager
		// reference is dropped.
		if (mAudioMgr != null) {
			Util.log(TAG, "Abandon audio focus");
			mAudioMgr.abandonAudioFocus(mAudioFocusChangeListener);
			mAudioMgr = null;

			Settings.System.putString(getContentResolver(),
					"headsetowner", "");
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys are consumed, so the framework's own handling does not run; the current
		// volume plus or minus one is passed to both VoiceControl widgets. Other keys go to the
		// default dispatch.
		boolean retval = true;
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int voice = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			voice++;
			mVoiceControl.setProgress(voice);
			mPlayVoiceControl.setProgress(voice);
			Util.log(TAG,"KEYCODE_VOLUME_UP, voice++, current voice:" + voice);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			voice--;
			mVoiceControl.setProgress(voice);
			mPlayVoiceControl.setProgress(voice);
			Util.log(TAG,
					"KEYCODE_VOLUME_DOWN, voice--, current voice:" + voice);
			break;
		default:
			retval = super.dispatchKeyEvent(event);
			break;
		}
		return retval;
	}

	// flv player java script
	// on play controller object
	public void onPlayerPrepared() {
		// Called from the buffer-end report on the main thread. The first call, while still
		// initializing, applies the screen type; every call sets prepared, hides the waiting bar,
		// schedules the bar hide and restarts the page player.
		Util.log(TAG, " onPlayerPrepared begin ");

		try {
			Util.log(TAG, "onPrepared");
			if (PLAYER_INIT == mStatus) {
				Util.log(TAG,"----->>>>>>>I am allowed to appear for only one time!");
				onScreen();
			}
			mStatus = PLAYER_PREPARED;// 准备好了, 等待seek就可以播放了
			mControlHandler.sendEmptyMessage(HIDE_WAITING_BAR);
			Util.log(TAG,"PLAYER_PREPARED == mStatus---------onPlayerPrepared--->HIDE_CONTROL_BAR---------");
			
			mControlHandler.postDelayed(mControlRun, 6000); // 6s后隐藏控制条
			// Buffer-end events also come through here, so playback is resumed each time.
			// PLAY_IS_ABLE_TO_PRESS then moves the status on to PLAYER_PLAY on the handler thread.
			if (PLAYER_PREPARED == mStatus) {
				mControlHandler.sendEmptyMessage(PAUSE_PR);// 播放
				mControlHandler.sendEmptyMessage(SHOW_SCREEN_BAR);// 播放
				
				Start_Player();// 开始播放								
				// 表示已经开始播放
				mControlHandler.sendEmptyMessage(PLAY_IS_ABLE_TO_PRESS);
				Util.log(TAG, "******Now, you can touch me!");
			} else if (PLAYER_PAUSE == mStatus) {
				Util.log(TAG, "Prepard, but paused");
			} else if (PLAYER_PLAY == mStatus) {
				mControlHandler.sendEmptyMessage(PAUSE_PR);// 播放
				mControlHandler.sendEmptyMessage(SHOW_SCREEN_BAR);// 播放
				
				Start_Player();// 开始播放												
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Util.log(TAG, " onPlayerPrepared end ");
	}

	// java script controller object
	public class JSFlvPlayerController {
		/**
		 * These methods are called from page JavaScript through the "kankan" object, on a WebView
		 * background thread rather than the UI thread. That is why UI changes here go through
		 * mControlHandler, and the error, completion and init reports, which stop or start the
		 * player, hop to the UI thread first.
		 */
		public static final String NameSpace = "kankan";

		/**
		 * Error codes the page passes to OnErrorListener; each one, known or not, stops playback
		 * and exits.
		 */
		private static final int PLAY_FAIL = 101;
		private static final int PLAY_SAFE_ERROR = 102;
		private static final int PLAY_FILE_NOT_FOUND = 103;

		/**
		 * Any error stops and exits; a toast is shown only while the overlay is attached.
		 */
		public void OnErrorListener(final int uUniqueId, final int nErrorCode, final String strDescriptor) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						OnErrorListener(uUniqueId, nErrorCode, strDescriptor);
					}
				});
				return;
			}
			Util.log(TAG, "JSFlvController OnError uUniqueId : "+ uUniqueId + " , nErrorCode : " + nErrorCode+ " , strDescriptor : ");
			if (PLAY_FAIL == nErrorCode) {
				if (!mIsViewRemoved) {
					Util.showToast(PlayActivity.this,"播放出错，请重新启启动", Toast.LENGTH_LONG);
				}
			} else if (PLAY_SAFE_ERROR == nErrorCode) {

			} else if (PLAY_FILE_NOT_FOUND == nErrorCode) {
				if (!mIsViewRemoved) {
					Util.showToast(PlayActivity.this,"播放文件出错，请重换个文件", Toast.LENGTH_LONG);
				}
			}

			try {
				// Clearing both first makes stopPlayerIfNecessary save position 0, so the next
				// open starts from the beginning.
				mBeginTime = 0;
				mCurTimeFlvPlayer = 0;

				stopPlayerIfNecessary(); // 采取停止服务
				exit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * At the end of an episode the next one is started from 0; if there is none, the position
		 * is saved and the activity exits.
		 */
		public void OnPlayCompletionListener(final int uUniqueId) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						OnPlayCompletionListener(uUniqueId);
					}
				});
				return;
			}
			Util.log(TAG, "JSFlvController OnPlayCompletion uUniqueId : "+ uUniqueId + " , mCurlUrl : " + mCurlUrl);
			mControlHandler.sendEmptyMessage(PLAY_COMPLETION);
			mControlHandler.sendEmptyMessage(SHOW_CONTROL_BAR);
			mControlHandler.sendEmptyMessage(PLAY_PR);

			mBeginTime = 0;
			int iRst = PlayNextVideo_FlvPlayer();
			if (0 == iRst) { // 切换到下一集播放,所以标题需要更新
				mControlHandler.sendEmptyMessage(PLAY_SET_MOVIE_TITLE);
			} else {
				stopPlayerIfNecessary(); // 采取停止服务
				exit();
			}
		}

		public void OnSeekToCompletionListener(int uUniqueId) {
			// Only posts a message, so it needs no hop to the UI thread.
			Util.log(TAG, "JSFlvController OnSeekToCompletion uUniqueId : "+ uUniqueId);
			mControlHandler.sendEmptyMessage(HIDE_WAITING_BAR);
		}

		/**
		 * Handles page events: "inited" starts playback and "bufferEnd" resumes it. "bufferStart"
		 * shows the waiting bar only when more than 10 s remain: 600000 ms duration at 595000 ms
		 * leaves 5000, so no bar.
		 */
		public void OnInitListener(final int uUniqueId, final String strType) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						OnInitListener(uUniqueId, strType);
					}
				});
				return;
			}
			Util.log(TAG, "JSFlvController OnInitCompletion uUniqueId : "+ uUniqueId + " , strType : " + strType);
			if (FLVPLAYER_INIT_OK.equals(strType)) {
				// 回调start
				try {
					mbFlvPlayerInitOK = true;
					Util.log(TAG, "OnInitListener  mbFlvPlayerInitOK = true");
					Start_FlvPlayer();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (FLVPLAYER_BUFFER_START.equals(strType)) {
				if ((mMovieDuration - mCurTimeFlvPlayer) > 10 * 1000) //缓冲时间控制
				{
					mControlHandler.sendEmptyMessage(SHOW_WAITING_BAR);
					mbNeedUpdateSeekBar = false;
					mControlHandler.sendEmptyMessage(PLAY_BUFFERING);
					mControlHandler.sendEmptyMessage(PLAY_PR);

					mBufferProgress = mCurPlayProgress;
				}
			} else if (FLVPLAYER_BUFFER_END.equals(strType)) {				
				mbNeedUpdateSeekBar = true;
				GetCurPlayTime_FlvPlayer();
				
				onPlayerPrepared();
			} else if (FLVPLAYER_INIT_OUTTIME.equals(strType)) {
				mbFlvPlayerInitOK = false;
			}

			// Every other type, including "timeout", ends with an error toast, a save and an exit.
			if (!FLVPLAYER_INIT_OK.equals(strType)
					&& !FLVPLAYER_BUFFER_START.equals(strType)
					&& !FLVPLAYER_BUFFER_END.equals(strType)) {
				try {
					Util.showToast(PlayActivity.this, "播放器初始化出错，请重新启动",Toast.LENGTH_LONG);
					stopPlayerIfNecessary(); // 采取停止服务
					exit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void SetDuration(int uUniqueId, String nDuration) {
			// The page sends seconds, possibly with a fraction: "5400.5" becomes 5400000 ms. Only
			// a longer value is stored and copied into the record or item.
			Util.log(TAG, "JSFlvController SetDuration uUniqueId : "+ uUniqueId + " , nDuration : " + nDuration);
			try {
				int nTime = parseString2Int(nDuration) * 1000;
				if (mMovieDuration < nTime) {
					mMovieDuration = nTime;
					if (mPlayMode == LOCAL_WIFI_PLAY_MODE) {
						mValues .put("length", mMovieDuration);
					} else if (LOCAL_DOWNLOAD_PLAY_MODE == mPlayMode) { // 保存时间
						mValues .put("length", mMovieDuration);
					} else if (LOCAL_DOWNLOAD_PLAY_MODE < mPlayMode) {
						mItem.setLength(mMovieDuration);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Util.log(TAG, "JSFlvController SetDuration mMovieDuration : "+ mMovieDuration);
		}

		public void SetCurPlayTime(int uUniqueId, String nCurPlayTime) {
			// Negative values are ignored, and the time updates only while the stored time does
			// not exceed the duration.
			Util.log(TAG, "JSFlvController SetCurPlayTime uUniqueId : "+ uUniqueId + " , nCurPlayTime : " + nCurPlayTime + " , mMovieDuration : "+ mMovieDuration);
			try {
				int nTime = parseString2Int(nCurPlayTime);
				if (nTime >= 0 && mMovieDuration >= mCurTimeFlvPlayer) // 校正时间
				{
					mCurTimeFlvPlayer = nTime;																										
				}
			} catch (Exception e) {

			}
		}

		public void GetPlayerWidth(int uUniqueId, String nPlayerWidth) {
			Util.log(TAG, "JSFlvController GetPlayerWidth uUniqueId : "+ uUniqueId + " , nPlayerWidth : " + nPlayerWidth);
		}

		public void GetPlayerHeight(int uUniqueId, String nPlayerHeight) {
			Util.log(TAG, "JSFlvController GetPlayerHeight uUniqueId : "+ uUniqueId + " , nPlayerHeight : " + nPlayerHeight);
		}

		public void SetBufferProgress(int uUniqueId, String nPlayerBufferProgress) {
			// Stores buffer progress on the page's 0..10000 scale; negative values are ignored.
			Util.log(TAG, "JSFlvController SetBufferProgress uUniqueId : "+ uUniqueId + " , nPlayerBufferProgress : " + nPlayerBufferProgress + " , mBufferProgress : " + mBufferProgress);
			try {
				int nProgress = parseString2Int(nPlayerBufferProgress);
				if (nProgress >= 0) {
					mBufferProgress = nProgress;					
				}
			} catch (Exception e) {

			}
		}

		public void SetPlayProgress(int uUniqueId, String nPlayerProgress) {
			// Stores play progress on the same 0..10000 scale the timer converts for the bar.
			Util.log(TAG, "JSFlvController SetPlayProgress uUniqueId : "+ uUniqueId + " , nPlayerProgress : " + nPlayerProgress + " , mCurPlayProgress : " + mCurPlayProgress);
			try {
				int nProgress = parseString2Int(nPlayerProgress);
				if (nProgress >= 0) {
					mCurPlayProgress = nProgress; 					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private int parseString2Int(String strData) {
		// Drops any fraction after the first '.', so "12.7" gives 12; text that is not a number
		// gives 0. strData must not be null, since indexOf runs outside the try; the bridge
		// callers catch that.
		Util.log(TAG, "parseString2Int");
		int iRst = 0;
		int iIndexOfPoint = strData.indexOf(".");
		try {
			if (-1 == iIndexOfPoint) {
				iRst = Integer.valueOf(strData);
			} else {
				iRst = Integer.valueOf(strData.substring(0, iIndexOfPoint));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iRst;
	}

	
	private boolean isHDVideo() {
		return IsExistVideo(VideoItem.VIDEO_HD);
	}

	private boolean isStandardVideo() {
		return IsExistVideo(VideoItem.VIDEO_STANDARD);
	}

	private boolean isNormalVideo() {
		return IsExistVideo(VideoItem.VIDEO_NORMAL);
	}

	private boolean IsExistVideo(int nType) {
		// A URL that is null or the literal text "null" counts as absent; any exception, such as a
		// null mItem, also gives false.
		boolean bRetVal = false;
		try {
			String strUrl = mItem.getUrl(nType);
			Util.log(TAG, " IsExistVideo nType : " + nType);
			if (null == strUrl || "null".equals(strUrl)) {
				Util.log(TAG, " null == strUrl || null.equals(strUrl)");
			} else {
				bRetVal = true;
			}
		} catch (Exception e) {

		}

		return bRetVal;
	}

	private int checkIsFlashPlugin(String strVersion) {
		// Looks for one fixed package name in mAppVector. The vector is cleared in finally, so
		// getAppPackageName must refill it before each call.
		int nRet = FLASHPLUGIN_CHECK_NOT_INSTALL;
		Util.log(TAG, " strVersion : " + strVersion);

		try {
			int nSize = mAppVector.size();
			for (int i = 0; i < nSize; i++) {
				CAppInfo appInfo = mAppVector.get(i);
				if (null == appInfo) {
					continue;
				}
				if ("com.adobe.flashplayer".equals(appInfo.mAppPackageName)) {
					nRet = FLASHPLUGIN_CHECK_OK;
					// 正常安装
				}
			}
		} catch (Exception e) {

		} finally {
			mAppVector.clear();
		}
		return nRet;
	}

	private void getAppPackageName(){
		// Replaces the static list with every installed package that has a version name; only
		// package names are kept.
		mAppVector = new Vector<CAppInfo>();
		List<PackageInfo> packs = this.getPackageManager()
				.getInstalledPackages(0);

		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if (p == null || p.versionName == null) {

				continue;
			}
			CAppInfo appInfo = new CAppInfo(p.packageName, null, null);
			mAppVector.addElement(appInfo);
		}
	}

}
