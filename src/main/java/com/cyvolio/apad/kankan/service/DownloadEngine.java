/*
 * Wraps a native download library behind one message thread. Public request methods pack their
 * arguments into messages for MessageHandler, which calls the native functions on that thread and
 * reports results to the Handler set with setListener. Two kinds of work are kept: a list of file
 * download tasks (mDownloadTask), refreshed on demand or by a 2-second timer, and at most one VOD
 * task (mKankanTaskInfo), whose playable URL and speed are polled by Timer threads. The message
 * thread and the timers share the VOD state and reads of mTaskInfo under mSyncObj. The usual order
 * is construct, setListener, startEngine, then requests, and finally stopEngine or release.
 */
package com.cyvolio.apad.kankan.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cyvolio.apad.kankan.update.Config;
import com.cyvolio.apad.kankan.util.AssetFiles;
import com.cyvolio.apad.kankan.util.PartnerID;
import com.cyvolio.apad.kankan.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance starts its own message thread in the constructor, and most native calls run there.
 * The Timer tasks and direct public wrappers such as getTaskState, isTaskFileExist and
 * taskItemUpdate call the engine on the caller's thread instead.
 */
public class DownloadEngine {

	private final static String TAG = "DownloadEngine";

	private Context mContext;
	/**
	 * Receives every result message (codes such as 100 to 108, 7, 10000, 203 and 204). Several
	 * handlers call obtainMessage on it without a null check, so setListener must come before
	 * those requests.
	 */
	private Handler mHandler;

	/**
	 * Looper thread whose handler becomes mMessageQueue; it keeps running until release quits its
	 * Looper.
	 */
	private MessageThread mMessageThread;

	/**
	 * Download tasks, newest first, since both addTaskItem and createDownloadTaskByUrl insert at
	 * index 0. Lookups go by mTaskId through getTaskIndexByTaskId, and the list is not guarded by
	 * mSyncObj.
	 */
	private List<TaskInfo> mDownloadTask;
	/**
	 * Appended to the SD card directory to give the default save folder for download tasks.
	 */
	public static final String DOWNLOAD_DEFAULT_PATH = "TDDOWNLOAD/DOWNLOAD";

	/**
	 * Appended to the SD card directory to give the default path handed to setkankanpath.
	 */
	private static final String KANKAN_DEFAULT_PATH = "TDDOWNLOAD/";

	/**
	 * Appended to the app's data directory to form mSystemPath, the home path passed to init.
	 */
	public static final String SYSTEM_DEFAULT_PATH = "Thunder/";

	/**
	 * Drives SDTimerTask; it is non-null only between startUpdateTaskTimer and stopUpdateTaskTimer
	 * or engineStop.
	 */
	private Timer mTaskUpdateTimer = null;

	/**
	 * Scratch object read right after gettaskrunningstatus returns. The list refresh,
	 * taskItemUpdate and the speed timer copy its fields while holding mSyncObj.
	 */
	public TaskInfo mTaskInfo = new TaskInfo();
	/**
	 * Scratch object read right after getdownloadtaskinfo returns 0 in
	 * getDownloadTaskInfoByTaskId.
	 */
	public TaskInfo mDownloadTaskInfo = new TaskInfo();

	/**
	 * Set at the end of engineStart and cleared first in engineStop; sdCardOperated forwards to
	 * the engine only while it is true.
	 */
	private boolean mInit = false;

	/**
	 * Handler on the message thread. It is null until MessageThread.run creates it and again after
	 * release, and request methods that check it drop their request while it is null.
	 */
	private MessageHandler mMessageQueue;

	private String mDownloadPath;
	private String mKankanPath;
	private String mSystemPath;

	/**
	 * Lock shared by the message thread and the Timer threads over mKankanTaskInfo, the VOD timers
	 * and reads of mTaskInfo.
	 */
	private Object mSyncObj = new Object();
	/**
	 * Id of a newly created task, read right after a successful createvodtask or createtask; no
	 * Java code in this class assigns it.
	 */
	private int mTaskId = 0;

	/**
	 * Polls getlocalurl for the current VOD task every 500 ms until a URL arrives or MAX_COUNT
	 * runs have passed.
	 */
	private Timer mGetUrlTimer;
	/**
	 * Polls the current VOD task's speed every 2 s once startSpeedTimer has run.
	 */
	private Timer mGetSpeedTimer;
	/**
	 * Handler and what code saved by engineStart; networkChangedNotify sends that code once and
	 * then clears the handler.
	 */
	private Handler mInitHandler;
	private int mInitWhat;

	/**
	 * The single current VOD task. It is replaced by each create request and set to null on
	 * delete, on a failed create and in engineStop.
	 */
	private KankanTaskInfo mKankanTaskInfo;

	/**
	 * Servers found by the current search. Each mStartSearchServer recreates it, and the whole
	 * list is sent to the listener as each server is added.
	 */
	private List<ServerInfo> mServerList;

	/**
	 * What codes for mMessageQueue only. MessageHandler dispatches on them, and a code without a
	 * case is ignored.
	 */
	private static final int CREATE_VOD_TASK_BY_URL = 0x0000;
	private static final int CREATE_VOD_TASK_BY_TASK_ID = 0x0001;
	private static final int DELETE_VOD_TASK = 0x0002;
	private static final int CREATE_DOWNLOAD_TASK = 0x0064;
	private static final int PAUSE_DOWNLOAD_TASK = 0x0065;
	private static final int RESUME_DOWNLOAD_TASK = 0x0066;
	private static final int DELETE_DOWNLOAD_TASK = 0x0067;
	private static final int UPDATE_ALL_DOWNLOAD_TASK = 0x0068;
	private static final int GET_DOWNLOAD_TASK_STATE = 0x0069;
	private static final int GET_DOWNLOAD_TASK_INFO = 0x006A;
	private static final int DELETE_WIFI_FILE = 0x006B;
	private static final int DOWNLOAD_ENGINE_INIT = 0x03E8;
	private static final int DOWNLOAD_ENGINE_RELEASE = 0x03E9;
	private static final int REPORT_MODE_SWITCH = 0x07D0;
	private static final int REPORT_WIFI_TRANSFER = 0x07D1;
	private static final int REPORT_PLAY_DURATION = 0x07D2;

	/**
	 * What code for sendMessage; it differs from every request code, so a bridged call is never
	 * taken for a request.
	 */
	private static final int JNI_BRIDGE = 20110809;


	static {
		// Runs once when the class is initialised, so the libraries are loaded before any instance
		// or native call exists. A missing library throws UnsatisfiedLinkError, and the class
		// cannot be used.
		System.loadLibrary("common");
		System.loadLibrary("xml");
		System.loadLibrary("download_engine");

		System.loadLibrary("httpsvr");

		System.loadLibrary("thunder_kankan_htc");
	}

	/**
	 * Sets the paths and copies the bundled assets, then starts the message thread. The native
	 * engine is not initialised here; startEngine must follow.
	 */
	public DownloadEngine(Context context) {
		Util.log(TAG, "DownloadEngine start ");
		mContext = context;
		mDownloadTask = new ArrayList<TaskInfo>();
		// For a package p this gives /data/data/p/Thunder/.
		mSystemPath = "/data/data/" + mContext.getPackageName() + '/'
				+ SYSTEM_DEFAULT_PATH;
		String path = Util.getSDCardDir();
		// Adds a separator only when it is missing: "/sdcard" and "/sdcard/" both give
		// "/sdcard/TDDOWNLOAD/DOWNLOAD" and "/sdcard/TDDOWNLOAD/".
		if (path.endsWith("/")) {
			setDownloadPath(path + DOWNLOAD_DEFAULT_PATH);
			setKankanPath(path + KANKAN_DEFAULT_PATH);
		} else {
			setDownloadPath(path + '/' + DOWNLOAD_DEFAULT_PATH);
			setKankanPath(path + '/' + KANKAN_DEFAULT_PATH);
		}

		// Assets are copied into <mSystemPath>resource/, below the home path that init later
		// receives.
		String res_path = mSystemPath + "resource/";
		AssetFiles assetfile = new AssetFiles();
		assetfile.copyResource(mContext.getAssets(), res_path);

		// Started last. mMessageQueue stays null until the new thread reaches MessageThread.run,
		// so a checked request made right after construction may be dropped.
		mMessageThread = new MessageThread();
		mMessageThread.start();
		Util.log(TAG, "DownloadEngine end ");
	}


	/**
	 * Forwards SD card changes only between a completed engineStart and the next engineStop; calls
	 * outside that span are ignored.
	 */
	public void sdCardOperated(boolean valid) {
		if (mInit) {
			sdcardoperated(valid);
		}
	}

	/**
	 * Runs the native check on the caller's thread; a native result of 0 gives true, and any other
	 * value gives false.
	 */
	public boolean isTaskFileExist(int taskId) {
		return (istaskfilesexist(taskId) == 0);
	}

	/**
	 * Sends what 10000 with a new list that holds the same TaskInfo objects as mDownloadTask,
	 * skipping nulls. Only RUNNING tasks are refreshed, and only when
	 * gettaskrunningstatus returns 0. The fresh values are read from mTaskInfo right after that
	 * call.
	 */
	private void downloadTaskListUpdate() {
		Message message = mHandler.obtainMessage();
		List<TaskInfo> mList = new ArrayList<TaskInfo>();
		for (int i = 0; i < mDownloadTask.size(); i++) {
			TaskInfo tmpTaskInfo = mDownloadTask.get(i);
			if (tmpTaskInfo != null) {
				mList.add(tmpTaskInfo);
				if (tmpTaskInfo.mTaskState == TaskInfo.RUNNING) {
					// mTaskInfo is shared with the speed timer, so call and read hold mSyncObj
					synchronized (mSyncObj) {
						int ret = gettaskrunningstatus(tmpTaskInfo.mTaskId);
						if (ret == 0) {
							tmpTaskInfo.downloadedSize = mTaskInfo.downloadedSize;
							tmpTaskInfo.fileSize = mTaskInfo.fileSize;
							tmpTaskInfo.mTaskState = mTaskInfo.mTaskState;
							tmpTaskInfo.mDownloadSpeed = mTaskInfo.mDownloadSpeed;
						}
					}
				}
			}
		}
		message.obj = mList;
		message.what = 10000;
		message.sendToTarget();
	}

	/**
	 * Refreshes one task in place on the caller's thread, the same way as the list refresh but
	 * without the speed and without sending a message. Unknown ids and tasks that are not RUNNING
	 * are left as they are.
	 */
	public void taskItemUpdate(int taskId) {
		int index = getTaskIndexByTaskId(taskId);
		if (-1 != index) {
			TaskInfo tmpTaskInfo = mDownloadTask.get(index);
			if (tmpTaskInfo != null) {
				if (tmpTaskInfo.mTaskState == TaskInfo.RUNNING) {
					synchronized (mSyncObj) {
						if (gettaskrunningstatus(taskId) == 0) {
							Util.log("downloadedSize",
									Long.toString(mTaskInfo.downloadedSize));
							Util.log("mTaskState", Integer.toString(mTaskInfo.mTaskState));
							tmpTaskInfo.downloadedSize = mTaskInfo.downloadedSize;
							tmpTaskInfo.fileSize = mTaskInfo.fileSize;
							tmpTaskInfo.mTaskState = mTaskInfo.mTaskState;
						}
					}
				}
				Util.log("mTaskState", Integer.toString(tmpTaskInfo.mTaskState));

			}

		}
	}


	/**
	 * Calls the native getAllTasks on the caller's thread and returns its result unchanged.
	 */
	public int loadAllDownloadTasks() {
		return getAllTasks();
	}

	/**
	 * Builds a task record and puts it at the front of mDownloadTask without checking for an
	 * existing entry with the same id. getTaskIndexByTaskId would then find the newer record
	 * first. Always returns 0.
	 */
	public int addTaskItem(int taskId, int taskState, String fileName,
			long downloadedSize, long fileSize) {
		TaskInfo mTaskItem = new TaskInfo();
		mTaskItem.mTaskId = taskId;
		mTaskItem.mFileName = fileName;
		mTaskItem.downloadedSize = downloadedSize;
		mTaskItem.fileSize = fileSize;
		mTaskItem.mTaskState = taskState;
		mTaskItem.mIsOperating = false;

		mDownloadTask.add(0, mTaskItem);
		Util.log("task_id", Integer.toString(mTaskItem.mTaskId, 10));
		Util.log("task_state", Integer.toString(mTaskItem.mTaskState, 10));
		return 0;
	}

	/**
	 * Replaces the result listener; messages already obtained from the old one keep it as their
	 * target.
	 */
	public void setListener(Handler listener) {
		mHandler = listener;
	}

	/**
	 * Moves a call onto the message thread. The two ints travel in a Bundle under JNI_BRIDGE and
	 * are passed unchanged to sendMessageHandler there; nothing happens while mMessageQueue is
	 * null.
	 */
	public void sendMessage(int callBack, int userData) {
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(JNI_BRIDGE);
			Bundle data = new Bundle();
			data.putInt("callBack", callBack);
			data.putInt("userData", userData);
			msg.setData(data);
			msg.sendToTarget();
		}
	}

	/**
	 * Records a new state for a listed task and reports it to the listener as what 108, with the
	 * state in arg1 and the task in obj. Returns -1 only for an id not in the list; a null entry
	 * or a missing listener still returns 0.
	 */
	public int taskStateChangedNotify(int taskId, int taskState) {
		Util.log(LOCAL_DOWNLOAD_TAG, "/****************taskStateChangedNotify********************");
		int index = getTaskIndexByTaskId(taskId);
		if (-1 != index) {
			TaskInfo tmpTaskInfo = mDownloadTask.get(index);
			if (tmpTaskInfo != null) {
				tmpTaskInfo.mTaskState = taskState;
				String str = "";
				// The names are for the log only. Values outside 0 to 5 are still stored and sent,
				// but they are logged as an empty string.
				switch (taskState) {
				case 0:
					str = "WAITING";
					break;
				case 1:
					str = "RUNNING";
					break;
				case 2:
					str = "PAUSED";
					break;
				case 3:
					str = "SUCCESS";
					break;
				case 4:
					str = "FAILED";
					break;
				case 5:
					str = "DELETED";
					break;
				default:
					break;
				}

				Util.log(LOCAL_DOWNLOAD_TAG, "taskId = " + taskId + ",taskState = " + str);
				Util.log(LOCAL_DOWNLOAD_TAG, "mIsOperating = " + tmpTaskInfo.mIsOperating);
				if (mHandler == null) {
					return 0;
				}
				Message msg = mHandler.obtainMessage();
				msg.what = 108;
				msg.arg1 = taskState;
				msg.obj = tmpTaskInfo;
				msg.sendToTarget();
			}
			Util.log(LOCAL_DOWNLOAD_TAG, "*****************taskStateChangedNotify*******************/");
			return 0;
		}
		return -1;
	}

	/**
	 * The arguments are unused. The first call after engineStart sends the saved init code to the
	 * saved handler. Later calls find mInitHandler null, so the exception is caught and printed
	 * and no second reply is sent.
	 */
	public int networkChangedNotify(int networkState, int netWorkType) {
		try {
			mInitHandler.obtainMessage(mInitWhat).sendToTarget();
			mInitHandler = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns the home path built in the constructor; no method here changes it afterwards.
	 */
	public String getHomePath() {
		return mSystemPath;
	}

	/**
	 * init receives this instance as its delegate. The Java methods below read mTaskId, mTaskInfo
	 * or mDownloadTaskInfo right after the matching calls.
	 */
	private native int init(Context context, DownloadEngine delegate,
			String homePath, String verName, int partnerId);

	private native int uninit();

	private native String getdownloadpath();

	private native int setdownloadpath(String path);

	private native int setkankanpath(String path);

	private native int createtask(String addr, String SavePath,
			String fileName);

	private native int destroytask(int index, boolean deleteFile);

	private native String getlocalurl(int index);

	private native int gettaskrunningstatus(int index);

	private native int getdownloadtaskinfo(int index);

	private native int gettaskinfo(int index);

	private native int getAllTasks();

	private native int pausetask(int index);

	private native int resumetask(int index);

	private native int gettaskidbyurl(String url);

	private native int createvodtask(String url);

	private native int gettaskstate(int taskId);

	private native int destroyvodtask(int taskId);

	private native int httpgetfile(String url, String filePath,
			String fileName, int action);

	private native int restartsearchserver();

	private native int stopsearchserver();

	private native int startsearchserver();

	private native String geterrorinfo(int errorcode);

	private native void sdcardoperated(boolean valid);

	private static native void sendMessageHandler(int callBack, int userData);

	private native int reportModeSwitch(int play_mode, int movie_id,
			int episode_id, int video_type);

	private native int reportWifiTransfer(int method, String file_path,
			int error);

	private native int reportPlayDuration(int play_mode, int movie_id,
			int episode_id, int vido_type, int is_history, int play_duration);

	private static native int writefile(String string);

	private native int istaskfilesexist(int taskId);


	/**
	 * Runs on the message thread. init comes first, then the path setters and the task load, and
	 * mInit is set only after all of them. Their return values are ignored, and the saved handler
	 * is answered later from networkChangedNotify, not here.
	 */
	private void engineStart(Handler listener, int what) {
		mInitHandler = listener;
		mInitWhat = what;
		init(mContext, this, mSystemPath, Config.getVerName(mContext),
				PartnerID.getPartnerId());
		Util.log(TAG, "PartenrID" + PartnerID.getPartnerId());
		setdownloadpath(mDownloadPath);
		setkankanpath(mKankanPath);
		loadAllDownloadTasks();
		mInit = true;
	}

	/**
	 * mInit is cleared first, so sdCardOperated stops forwarding at once. The three timers are
	 * cancelled before uninit so no further runs are scheduled, but cancel does not interrupt a
	 * run already in progress.
	 */
	private void engineStop() {
		mInit = false;

		mKankanTaskInfo = null;

		if (mTaskUpdateTimer != null) {
			mTaskUpdateTimer.cancel();
			mTaskUpdateTimer = null;
		}

		if (mGetSpeedTimer != null) {
			mGetSpeedTimer.cancel();
			mGetSpeedTimer = null;
		}

		if (mGetUrlTimer != null) {
			mGetUrlTimer.cancel();
			mGetUrlTimer = null;
		}

		uninit();

	}

	/**
	 * Handles requests one at a time in arrival order, so the native calls made here never overlap
	 * one another.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CREATE_VOD_TASK_BY_URL:
				createKankanTaskByUrl((KankanTaskInfo) msg.obj);
				break;
			case CREATE_VOD_TASK_BY_TASK_ID:
				createKankanTaskByTaskId((KankanTaskInfo) msg.obj);
				break;
			case DELETE_VOD_TASK:
				deleteKankanTaskByTaskId(msg.arg1, (Handler) msg.obj);
				break;
			case CREATE_DOWNLOAD_TASK:
				createDownloadTaskByUrl((TaskInfo) msg.obj);
				break;
			case PAUSE_DOWNLOAD_TASK:
				pauseDownloadTaskByTaskId(msg.arg1);
				break;
			case RESUME_DOWNLOAD_TASK:
				resumeDownloadTaskByTaskId(msg.arg1);
				break;
			case DELETE_DOWNLOAD_TASK:
				deleteDownloadTaskByTaskId(msg.arg1, msg.arg2);
				break;
			case UPDATE_ALL_DOWNLOAD_TASK:
				downloadTaskListUpdate();
				break;
			case GET_DOWNLOAD_TASK_INFO:
				Util.log(TAG, "GET_DOWNLOAD_TASK_INFO");
				getDownloadTaskInfoByTaskId(msg.arg1);
				break;
			case DOWNLOAD_ENGINE_INIT:
				engineStart((Handler) msg.obj, msg.arg1);
				break;
			case DOWNLOAD_ENGINE_RELEASE:
				// The stop completes before the caller's handler receives arg1 as an empty
				// message's what code.
				engineStop();
				((Handler) msg.obj).sendEmptyMessage(msg.arg1);
				break;
			case LOCAL_DOWNLOAD_SEARCH_START:
				mStartSearchServer();
				break;
			case LOCAL_DOWNLOAD_SEARCH_STOP:
				mStopSearchServer();
				break;
			case LOCAL_DOWNLOAD_SEARCH_RESTART:
				mRestartSearchServer();
				break;
			// url, path and file_name come from the Bundle set by httpGetFile, and arg1 carries
			// the action.
			case LOCAL_DOWNLOAD_GET_COVER:
				Bundle b = msg.getData();
				mHttpGetFile(b.getString("url"), b.getString("path"),
						b.getString("file_name"), msg.arg1);
				break;
			case REPORT_MODE_SWITCH:
				ReportModeSwitchParamInfo modeSwitchParamInfo = (ReportModeSwitchParamInfo) msg.obj;
				int desc_mode_switch = reportModeSwitch(
						modeSwitchParamInfo.play_mode,
						modeSwitchParamInfo.movie_id,
						modeSwitchParamInfo.episode_id,
						modeSwitchParamInfo.video_type);
				// Only the mode switch result is logged; the results of the other two reports are
				// ignored.
				Log.e(TAG, "REPORT_MODE_SWITCH ret" + desc_mode_switch);
				Util.log(TAG, "REPORT_MODE_SWITCH");
				break;

			case REPORT_WIFI_TRANSFER:
				ReportWifiTransferParamInfo wifiTransferParamInfo = (ReportWifiTransferParamInfo) msg.obj;
				reportWifiTransfer(wifiTransferParamInfo.method,
						wifiTransferParamInfo.file_path,
						wifiTransferParamInfo.error);
				Util.log(TAG, "REPORT_WIFI_TRANSFER");
				break;
			case REPORT_PLAY_DURATION:
				ReportPlayDurationParamInfo playDurationParamInfo = (ReportPlayDurationParamInfo) msg.obj;
				reportPlayDuration(playDurationParamInfo.play_mode,
						playDurationParamInfo.movie_id,
						playDurationParamInfo.episode_id,
						playDurationParamInfo.vido_type,
						playDurationParamInfo.is_history,
						playDurationParamInfo.play_duration);
				Util.log(TAG, "REPORT_PLAY_DURATION");
				break;
			case DELETE_WIFI_FILE:
				Util.log(TAG, "DELETE_WIFI_FILE");
				// The list and folder arrive in msg.obj, not in getData. Names are joined to the
				// folder with no separator, so the folder must end with '/': "/sdcard/wifi/" and
				// "a.mp4" give /sdcard/wifi/a.mp4. Missing files are skipped, and failed deletes
				// are not reported.
				Bundle mBundle = (Bundle) msg.obj;
				String fileDir = mBundle.getString("wifiFilePath");
				ArrayList<String> list = mBundle
						.getStringArrayList("wifiTransferList");
				if (list != null) {
					Util.log(TAG, "DELETE_WIFI_FILE, wifiList = " + list);
					for (int i = 0; i < list.size(); i++) {
						String fileName = list.get(i);
						File file = new File(fileDir + fileName);
						Util.log(TAG, "DELETE_WIFI_FILE, file = " + file);
						if (file.exists()) {
							Util.log(TAG, "DELETE_WIFI_FILE, delete begin");
							file.delete();
							Util.log(TAG, "DELETE_WIFI_FILE, delete end");
						}
					}
				}
				break;
			// Calls the static native on the message thread with the pair queued by sendMessage.
			case JNI_BRIDGE:
				Bundle bundle = msg.getData();
				sendMessageHandler(bundle.getInt("callBack"),
						bundle.getInt("userData"));
				break;
			}
		}
	}

	/**
	 * Hosts the Looper that MessageHandler runs on.
	 */
	private class MessageThread extends Thread {
		@Override
		public void start() {
			// Clears the queue before the thread starts, so checked requests are dropped until run
			// has created the new handler.
			mMessageQueue = null;
			super.start();
		}

		@Override
		public void run() {
			Util.log(TAG, "MessageThread , run() : start");
			// Looper.prepare must come before new MessageHandler(), which binds to the Looper of
			// the thread that constructs it. loop then blocks until release quits it.
			Looper.prepare();
			mMessageQueue = new MessageHandler();
			Looper.loop();
			Util.log(TAG, "MessageThread , run() End: ");
		}
	}

	public void setLanVideoHandler(Handler handler) {
	}

	public void setVideoExplorerHandler(Handler handler) {
	}

	/**
	 * Queues engineStart with the reply handler in obj and its what code in arg1. It is dropped
	 * while mMessageQueue is null, and the reply comes later through networkChangedNotify.
	 */
	public void startEngine(Handler handler, int msg) {
		if (mMessageQueue != null) {
			mMessageQueue.obtainMessage(DOWNLOAD_ENGINE_INIT, msg, 0, handler)
					.sendToTarget();
		}
	}

	/**
	 * Queues engineStop; once it has run, handler receives msg as the what code of an empty
	 * message.
	 */
	public void stopEngine(Handler handler, int msg) {
		if (mMessageQueue != null) {
			mMessageQueue.obtainMessage(DOWNLOAD_ENGINE_RELEASE, msg, 0,
					handler).sendToTarget();
		}
	}

	/**
	 * Stops the engine on the message thread, then ends that thread. Requests made after this are
	 * dropped by the methods that check mMessageQueue.
	 */
	public void release() {
		if (mMessageQueue != null) {
			// The posted Runnable runs on the message thread after the requests already queued,
			// and Looper.myLooper() there returns that thread's Looper.
			mMessageQueue.post(new Runnable() {
				public void run() {
					engineStop();
					mMessageQueue = null;
					Looper.myLooper().quit();
				}
			});
		}
	}

	/**
	 * These codes are 200, 201, 202 and 210. They key the queue messages, and the first three are
	 * also the what codes that the search methods send to the listener on failure.
	 */
	private static final int LOCAL_DOWNLOAD_SEARCH_START = 0x00C8;
	private static final int LOCAL_DOWNLOAD_SEARCH_STOP = 0x00C9;
	private static final int LOCAL_DOWNLOAD_SEARCH_RESTART = 0x00CA;
	private static final int LOCAL_DOWNLOAD_GET_COVER = 0x00D2;

	/**
	 * Dropped while mMessageQueue is null; mStartSearchServer does the work on the message thread.
	 */
	public void startSearchServer() {
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(LOCAL_DOWNLOAD_SEARCH_START);
			msg.sendToTarget();
		}
	}

	public void stopSearchServer() {
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(LOCAL_DOWNLOAD_SEARCH_STOP);
			msg.sendToTarget();
		}
	}

	public void restartSearchServer() {
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(LOCAL_DOWNLOAD_SEARCH_RESTART);
			msg.sendToTarget();
		}
	}

	/**
	 * The action value is used twice: as arg1 of the queued message and as the what code of any
	 * reply to the listener, both on an immediate failure and in onHttpGetFileNotify.
	 */
	public void httpGetFile(String request, String filePath, String fileName,
			int action) {
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(LOCAL_DOWNLOAD_GET_COVER,
					action, 0);
			Bundle b = new Bundle();
			b.putString("url", request);
			b.putString("path", filePath);
			b.putString("file_name", fileName);
			msg.setData(b);
			msg.sendToTarget();
		}
	}

	/**
	 * A fresh list replaces mServerList before the native start, so servers from an earlier search
	 * are not carried over. On a non-zero return the listener gets what 200 with no error code; on
	 * 0 nothing is sent from here.
	 */
	private void mStartSearchServer() {
		Util.log(TAG, "/***************mStartSearchServer***************");
		mServerList = new ArrayList<ServerInfo>();
		int ret = startsearchserver();
		Util.log(TAG, "Func:startsearchserver, ret = " + ret);
		if (ret != 0) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(LOCAL_DOWNLOAD_SEARCH_START);
			}
		}
		Util.log(TAG, "***************mStartSearchServer***************/");
	}

	/**
	 * On a non-zero return the listener gets what 201 with the code in arg1; on 0 nothing is sent
	 * from here.
	 */
	private void mStopSearchServer() {
		Util.log(TAG, "/***************mStopSearchServer***************");
		int ret = stopsearchserver();
		Util.log(TAG, "Func:stopsearchserver, ret = " + ret);
		if (ret != 0) {
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage(LOCAL_DOWNLOAD_SEARCH_STOP,
						ret, 0);
				msg.sendToTarget();
			}
		}
		Util.log(TAG, "***************mStopSearchServer***************/");
	}

	/**
	 * Works like mStopSearchServer, using restartsearchserver and what 202.
	 */
	private void mRestartSearchServer() {
		Util.log(TAG, "/***************mRestartSearchServer***************");
		int ret = restartsearchserver();
		Util.log(TAG, "Func:restartsearchserver, ret = " + ret);
		if (ret != 0) {
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage(LOCAL_DOWNLOAD_SEARCH_RESTART,
						ret, 0);
				msg.sendToTarget();
			}
		}
		Util.log(TAG, "***************mRestartSearchServer***************/");
	}

	/**
	 * A non-zero return is reported at once with what set to action, the code in arg1 and the
	 * request string in obj; a 0 return sends nothing from here.
	 */
	private void mHttpGetFile(String request, String filePath,
			String fileName, int action) {
		Util.log(TAG, "/***************mHttpGetFile***************");
		Util.log(TAG, "Func:mHttpGetFile, url = " + request + "; filepath = "
				+ filePath + "; filename = " + fileName + ";");
		int ret = httpgetfile(request, filePath, fileName, action);
		Util.log(TAG, "Func:httpgetfile, ret = " + ret);
		if (ret != 0) {
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage(action, ret, 0, request);
				msg.sendToTarget();
			}
		}
		Util.log(TAG, "***************mHttpGetFile***************/");
	}

	/**
	 * Adds the server to mServerList only when every description field parses; any missing or
	 * malformed field is logged and the server is dropped without telling the listener. For
	 * example, "ip=h1;&Box;file_num=3;password=1" gives mIpStr h1, mServerName Box, mFileNum 3 and
	 * mIsNeedPassword 1.
	 */
	private void onFindServerNotify(int ip, int port, String description) {
		Util.log(TAG, "/*********************onFindServerNotify********************");
		Util.log(TAG, "Func:onFindServerNotify, ip = " + ip + ", port = "
				+ port + ", description = " + description);
		ServerInfo serverInfo = new ServerInfo();
		serverInfo.server_type = 0;
		serverInfo.ip = ip;
		serverInfo.port = port;
		serverInfo.description = description;
		// the description carries "ip=...;", "password=...", "&<name>;" and "file_num=...;" parts
		if (description == null) {
			Util.log(TAG, "onFindServerNotify, description is null");
			return;
		}
		String ipStr = getDescriptionField(description, "ip=");
		if (ipStr == null) {
			Util.log(TAG, "onFindServerNotify, no ip in description");
			return;
		}
		serverInfo.mIpStr = ipStr;
		Util.log(TAG, "mIpStr = " + serverInfo.mIpStr);
		String key = "password=";
		int begin = description.indexOf(key);
		if (begin < 0) {
			Util.log(TAG, "onFindServerNotify, no password in description");
			return;
		}
		// The password value is read to the end of the string, so it must come last and hold
		// nothing but an integer; "password=1;" fails to parse, and the server is dropped.
		begin += key.length();
		try {
			serverInfo.mIsNeedPassword = Integer.valueOf(description
					.substring(begin));
		} catch (NumberFormatException e) {
			Util.log(TAG, "onFindServerNotify, bad password value");
			return;
		}
		Util.log(TAG, "mIsNeedPassword = " + serverInfo.mIsNeedPassword);
		String serverName = getDescriptionField(description, "&");
		if (serverName == null) {
			Util.log(TAG, "onFindServerNotify, no name in description");
			return;
		}
		serverInfo.mServerName = serverName;
		Util.log(TAG, "mServerName = " + serverInfo.mServerName);
		String fileNum = getDescriptionField(description, "file_num=");
		if (fileNum == null) {
			Util.log(TAG, "onFindServerNotify, no file_num in description");
			return;
		}
		try {
			serverInfo.mFileNum = Integer.valueOf(fileNum);
		} catch (NumberFormatException e) {
			Util.log(TAG, "onFindServerNotify, bad file_num value");
			return;
		}
		Util.log(TAG, "mFileNum = " + serverInfo.mFileNum);
		serverInfo.mPassword = null;
		// Before the first search mServerList is null, and the server is not stored.
		if (mServerList != null) {
			mServerList.add(serverInfo);
		}
		if (mHandler != null) {
			// obj is mServerList itself, not a copy, so the listener's reference also shows
			// servers added later in the same search.
			Message msg = mHandler.obtainMessage(203, mServerList);
			msg.sendToTarget();
		}
		Util.log(TAG, "size = " + mServerList.size());
		for (int i = 0; i < mServerList.size(); i++) {
			ServerInfo info = mServerList.get(i);
			Util.log(TAG, "ip = " + info.ip + ", port = " + info.port
					+ ", description = " + info.description);
		}
		Util.log(TAG, "*********************onFindServerNotify********************/");
	}

	/**
	 * Returns the text between the first occurrence of key and the next ';', or null when either
	 * is missing. With key "file_num=", "file_num=3;" gives "3", while "file_num=;" gives the
	 * empty string, which then fails Integer.valueOf.
	 */
	private static String getDescriptionField(String description, String key) {
		int begin = description.indexOf(key);
		if (begin < 0) {
			return null;
		}
		begin += key.length();
		int end = description.indexOf(";", begin);
		if (end < 0) {
			return null;
		}
		return description.substring(begin, end);
	}

	/**
	 * Reports the search result to the listener as what 204, with the code in arg1.
	 */
	private void onFinishFindServerNotify(int ret) {
		Util.log(TAG, "/*********************onFinishFindServerNotify********************");
		if (mHandler != null) {
			Util.log(TAG, "Func:onFinishFindServerNotify, result = " + ret);
			Message msg = mHandler.obtainMessage(204, ret, 0);
			msg.sendToTarget();
		}
		Util.log(TAG, "size = " + mServerList.size());
		Util.log(TAG, "*********************onFinishFindServerNotify********************/");
	}

	/**
	 * The action value doubles as the listener's what code, with the result in arg1.
	 */
	private void onHttpGetFileNotify(int ret, int action) {
		Util.log(TAG, "/*********************onHttpGetFileNotify********************");
		Util.log(TAG, "result = " + ret + ", action = " + action);
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(action, ret, 0);
			msg.sendToTarget();
		}
		Util.log(TAG, "*********************onHttpGetFileNotify********************/");
	}


	private static final String LOCAL_DOWNLOAD_TAG = "LocalDownload";

	/**
	 * This class and the next two carry report arguments from the caller's thread to the message
	 * thread in msg.obj.
	 */
	private class ReportModeSwitchParamInfo {
		public int play_mode;
		public int movie_id;
		public int episode_id;
		public int video_type;
	}

	private class ReportWifiTransferParamInfo {
		public int method;
		public String file_path;
		public int error;
	}

	private class ReportPlayDurationParamInfo {
		public int play_mode;
		public int movie_id;
		public int episode_id;
		public int vido_type;
		public int is_history;
		public int play_duration;
	}


	/**
	 * Returns true at once whatever happens. The outcome reaches taskHandler as RUNNING or FAILED,
	 * and later as READY or FAILED from the URL poll. mMessageQueue is used without a null check,
	 * so the message thread must be running.
	 */
	public boolean createKankanTask(String request, Handler taskHandler) {
		Util.log(TAG, " createKankanTask url : " + request + " listener : "
				+ taskHandler);
		KankanTaskInfo info = new KankanTaskInfo();
		info.mUrl = request;
		info.mHandler = taskHandler;
		Message msg = mMessageQueue.obtainMessage(CREATE_VOD_TASK_BY_URL, info);
		msg.sendToTarget();
		Util.log(TAG, " createKankanTask end url : " + request + " listener : "
				+ taskHandler);
		return true;
	}

	/**
	 * Only one VOD task exists at a time. An earlier task with a non-zero id has its timers
	 * cancelled before it is destroyed, so no poll runs against a destroyed id. On failure the
	 * listener gets FAILED with the error text, and mKankanTaskInfo is left null. On success it
	 * gets RUNNING with the new id in arg1, and URL polling starts.
	 */
	private void createKankanTaskByUrl(KankanTaskInfo info) {
		synchronized (mSyncObj) {
			Util.log(TAG, "createKankanTask URL:" + info.mUrl);
			Util.log(TAG, "createKankanTask Listener:" + info.mHandler);

			if (mKankanTaskInfo != null && mKankanTaskInfo.mTaskId != 0) {
				if (mGetUrlTimer != null) {
					mGetUrlTimer.cancel();
					mGetUrlTimer = null;
				}
				if (mGetSpeedTimer != null) {
					mGetSpeedTimer.cancel();
					mGetSpeedTimer = null;
				}

				destroyvodtask(mKankanTaskInfo.mTaskId);
				mKankanTaskInfo = null;
			}

			mKankanTaskInfo = new KankanTaskInfo();
			mKankanTaskInfo.mHandler = info.mHandler;
			// The new record already holds the listener before the native create, so a failure can
			// still be reported to it.
			int err_code = createvodtask(info.mUrl);
			if (err_code != 0) {
				String err_info = geterrorinfo(err_code);
				Util.log(TAG, "createKankanTaskByUrl Code:" + err_code
						+ "  DESC:" + info);
				Message msg = mKankanTaskInfo.mHandler
						.obtainMessage(KankanTaskInfo.FAILED, err_info);
				msg.sendToTarget();
				mKankanTaskInfo = null;
			} else {
				// The new id is read from mTaskId and sent in arg1 of RUNNING. The poll starts 50
				// ms later and repeats every 500 ms, so with MAX_COUNT 60 a URL that never arrives
				// fails after about 50 + 59 × 500 = 29,550 ms.
				mKankanTaskInfo.mTaskId = mTaskId;
				mKankanTaskInfo.mHandler.obtainMessage(
						KankanTaskInfo.RUNNING, mTaskId, 0)
						.sendToTarget();
				Util.log(TAG, "createKankanTaskByUrl Start Timer");
				mGetUrlTimer = new Timer();
				mGetUrlTimer.schedule(new GetUrlTimerTask(
						mKankanTaskInfo.mTaskId), 50, 500);
			}
		}
	}

	/**
	 * Queues adoption of an existing VOD task by id. Like the URL variant, it returns true at once
	 * and needs a running message thread.
	 */
	public boolean createKankanTask(int taskId, Handler listener) {
		KankanTaskInfo info = new KankanTaskInfo();
		info.mTaskId = taskId;
		info.mHandler = listener;
		Message msg = mMessageQueue.obtainMessage(CREATE_VOD_TASK_BY_TASK_ID,
				info);
		msg.sendToTarget();
		return true;
	}

	/**
	 * Unlike the URL variant, it creates nothing natively and sends no RUNNING message: it
	 * replaces any current task with one holding the given id and starts the URL poll. A current
	 * task with id 0 is replaced without destroyvodtask. Being public, it runs on whatever thread
	 * calls it.
	 */
	public void createKankanTaskByTaskId(KankanTaskInfo info) {
		synchronized (mSyncObj) {
			Util.log(TAG, "createKankanTask TaskId:" + info.mTaskId);
			Util.log(TAG, "createKankanTask Listener:" + info.mHandler);

			if (mKankanTaskInfo != null && mKankanTaskInfo.mTaskId != 0) {
				if (mGetUrlTimer != null) {
					mGetUrlTimer.cancel();

					mGetUrlTimer = null;
				}
				if (mGetSpeedTimer != null) {
					mGetSpeedTimer.cancel();
					mGetSpeedTimer = null;
				}

				destroyvodtask(mKankanTaskInfo.mTaskId);
				mKankanTaskInfo = null;
			}

			mKankanTaskInfo = new KankanTaskInfo();
			mKankanTaskInfo.mTaskId = info.mTaskId;
			mKankanTaskInfo.mHandler = info.mHandler;
			Util.log(TAG, "Start Timer");
			mGetUrlTimer = new Timer();
			mGetUrlTimer.schedule(new GetUrlTimerTask(mKankanTaskInfo.mTaskId),
					50, 500);
		}
	}

	/**
	 * Queues the delete and returns true at once; the taskId travels in arg1 and the reply handler
	 * in obj.
	 */
	public boolean deleteKankanTask(int taskId, Handler handler) {
		Message msg = mMessageQueue.obtainMessage(DELETE_VOD_TASK);
		msg.arg1 = taskId;
		msg.obj = handler;
		msg.sendToTarget();
		return true;
	}

	/**
	 * The taskId argument is only logged; the task destroyed is always the current VOD task. The
	 * handler gets RELEASE only when a current task existed, and no reply is sent otherwise.
	 */
	private void deleteKankanTaskByTaskId(int taskId, Handler handler) {
		synchronized (mSyncObj) {
			Util.log(TAG, "deleteKankanTask TaskId:" + taskId);
			if (mKankanTaskInfo == null) {
				Util.log(TAG, "Kankan Task Info Is null");
				return;
			} else {
				if (mGetUrlTimer != null) {
					mGetUrlTimer.cancel();
					mGetUrlTimer = null;
				}

				if (mGetSpeedTimer != null) {
					mGetSpeedTimer.cancel();
					mGetSpeedTimer = null;
				}

				Util.log(TAG,
						" deleteKankanTaskByTaskId destroyvodtask begin id : "
								+ mKankanTaskInfo.mTaskId);
				// The return value is only logged; RELEASE is sent whether or not the destroy
				// succeeded.
				int ret = destroyvodtask(mKankanTaskInfo.mTaskId);
				Util.log(TAG,
						" deleteKankanTaskByTaskId destroyvodtask end id : "
								+ mKankanTaskInfo.mTaskId + " , ret : " + ret);
				handler.sendEmptyMessage(KankanTaskInfo.RELEASE);
				mKankanTaskInfo = null;
				Util.log(TAG, "deleteKankanTask ret:" + ret);
			}
		}
	}

	/**
	 * Creates the directory and stores the path. Only engineStart passes it to setkankanpath, so a
	 * later change is not passed on by any method here.
	 */
	public void setKankanPath(String path) {
		mKankanPath = path;
		Util.ensureDir(path);
	}

	public String getKankanPath() {
		return mKankanPath;
	}


	/**
	 * Returns true at once; the listener later gets what 100 with the new id, or 101 with the
	 * error code. The message thread must be running.
	 */
	public boolean createDownloadTask(String request, String fileName) {
		Util.log(TAG, " createDownloadTask fileName : " + fileName
				+ " , url : " + request);
		TaskInfo info = new TaskInfo();
		info.mUrl = request;
		info.mFileName = fileName;
		Message msg = mMessageQueue.obtainMessage(CREATE_DOWNLOAD_TASK, info);
		msg.sendToTarget();
		return true;
	}

	/**
	 * Both failure branches send what 101 with the code in arg1 and a record holding only the file
	 * name; 102409 differs only in the log line. Nothing is added to mDownloadTask on failure.
	 */
	private void createDownloadTaskByUrl(TaskInfo info) {
		Message message = mHandler.obtainMessage();
		TaskInfo tmpTaskItem = new TaskInfo();
		tmpTaskItem.mFileName = info.mFileName;
		Util.log(TAG,
				"createDownloadTaskByUrl fileName = " + info.mFileName);
		// Each task is saved under the current mDownloadPath, so setDownloadPath affects tasks
		// created after it.
		int ret = createtask(info.mUrl, mDownloadPath, info.mFileName);
		if (ret != 0) {
			if (ret == 102409) {
				message.what = 101;
				message.arg1 = ret;
				message.obj = tmpTaskItem;
				message.sendToTarget();
				Util.log(TAG, "createDownloadTaskByUrl TaskInfo.TASK_ALREADY_EXIST");
			} else {
				message.what = 101;
				message.arg1 = ret;
				message.obj = tmpTaskItem;
				message.sendToTarget();
				Util.log(TAG, "createDownloadTaskByUrl TaskInfo.ADD_TASK_FAILED ret : " + ret);
			}
		} else {
			// The id comes from mTaskId right after createtask, and the new record goes to the
			// front of the list.
			tmpTaskItem.mTaskId = mTaskId;
			tmpTaskItem.mIsOperating = false;
			mDownloadTask.add(0, tmpTaskItem);
			message.what = 100;
			message.arg1 = tmpTaskItem.mTaskId;
			message.obj = tmpTaskItem;
			message.sendToTarget();
			Util.log(TAG, "createDownloadTaskByUrl TaskInfo.ADD_TASK_SUCCESS");
		}
	}

	/**
	 * Starts only for a VOD task whose URL is known, which in this class happens only after the
	 * URL poll has sent READY. A second call while the timer runs does nothing. The first poll is
	 * immediate and then repeats every 2000 ms for the id captured now.
	 */
	public void startSpeedTimer() {
		if (mKankanTaskInfo != null && mKankanTaskInfo.mUrl != null) {
			if (mGetSpeedTimer == null) {
				mGetSpeedTimer = new Timer();
				mGetSpeedTimer.schedule(new GetSpeedTimerTask(
						mKankanTaskInfo.mTaskId), 0, 2000);
			}
		}
	}

	/**
	 * Cancels the speed poll; a later startSpeedTimer may create a new one.
	 */
	public void stopSpeedTimer() {
		if (mGetSpeedTimer != null) {
			mGetSpeedTimer.cancel();
			mGetSpeedTimer = null;
		}
	}


	/**
	 * Returns true at once; the listener later gets what 102 with the refreshed task, or 103 with
	 * the error code.
	 */
	public boolean getDownloadTaskInfo(int id) {
		Message msg = mMessageQueue.obtainMessage(GET_DOWNLOAD_TASK_INFO, id, 0);
		msg.sendToTarget();
		return true;
	}

	/**
	 * On a 0 return the listed task takes its sizes, name and state from mDownloadTaskInfo and is
	 * sent as what 102. If the id is not in the list, nothing is sent, because the return comes
	 * before sendToTarget. Any other return sends 103 with the code.
	 */
	private void getDownloadTaskInfoByTaskId(int taskId) {
		Message message = mHandler.obtainMessage();
		int index;

		int ret = getdownloadtaskinfo(taskId);
		if (ret == 0) {
			message.what = 102;
			index = getTaskIndexByTaskId(taskId);
			if (-1 == index) {
				return;
			}
			TaskInfo tmpTaskInfo = mDownloadTask.get(index);
			if (tmpTaskInfo != null) {
				tmpTaskInfo.downloadedSize = mDownloadTaskInfo.downloadedSize;
				tmpTaskInfo.fileSize = mDownloadTaskInfo.fileSize;
				tmpTaskInfo.mFileName = mDownloadTaskInfo.mFileName;
				tmpTaskInfo.mTaskState = mDownloadTaskInfo.mTaskState;
			}
			message.obj = tmpTaskInfo;
		} else {
			message.what = 103;
			message.arg1 = ret;
		}
		message.sendToTarget();
	}

	/**
	 * Linear scan that returns the first index whose id matches, or -1. New tasks go to the front,
	 * so a duplicated id resolves to the most recently added record.
	 */
	private int getTaskIndexByTaskId(int taskId) {
		for (int i = 0; i < mDownloadTask.size(); i++) {
			TaskInfo tmpInfo = mDownloadTask.get(i);
			if (tmpInfo.mTaskId == taskId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the same scratch instance every time, not a snapshot; its fields change with each
	 * status call.
	 */
	public TaskInfo getTaskInfoField() {
		return mTaskInfo;
	}

	/**
	 * Returns the shared scratch object read by getDownloadTaskInfoByTaskId, not a copy.
	 */
	public TaskInfo getDownloadTaskInfoField() {
		return mDownloadTaskInfo;
	}


	/**
	 * Returns true at once; the listener later gets 104 on success or 105 on failure.
	 */
	public boolean pauseDownloadTask(int taskId) {
		Message msg = mMessageQueue.obtainMessage(PAUSE_DOWNLOAD_TASK);
		msg.arg1 = taskId;
		msg.sendToTarget();
		return true;
	}

	/**
	 * An unknown id sends 105 with arg1 0 and no task. A native failure sends 105 with the code
	 * and the task, and success sends 104 with the task. The task's stored state is not changed
	 * here.
	 */
	private void pauseDownloadTaskByTaskId(int taskId) {
		Message message = mHandler.obtainMessage();
		TaskInfo tmpTaskItem;
		int index = getTaskIndexByTaskId(taskId);
		if (-1 == index) {
			message.what = 105;
			message.arg1 = 0;
			message.sendToTarget();
		} else {
			tmpTaskItem = mDownloadTask.get(index);
			int ret = pausetask(taskId);
			if (ret != 0) {
				message.what = 105;
				message.obj = tmpTaskItem;
				message.arg1 = ret;
				message.sendToTarget();
			} else {
				message.what = 104;
				message.obj = tmpTaskItem;
				message.sendToTarget();
			}
		}
	}

	/**
	 * Returns true at once; the listener later gets 106 on success or 107 on failure.
	 */
	public boolean resumeDownloadTask(int taskId) {
		Message msg = mMessageQueue.obtainMessage(RESUME_DOWNLOAD_TASK);
		msg.arg1 = taskId;
		msg.sendToTarget();
		return true;
	}

	/**
	 * Follows the pause path with codes 106 and 107, except that 102436 also counts as success.
	 */
	private void resumeDownloadTaskByTaskId(int taskId) {
		Message message = mHandler.obtainMessage();
		TaskInfo tmpTaskItem;
		int index = getTaskIndexByTaskId(taskId);
		if (-1 == index) {
			message.what = 107;
			message.arg1 = 0;
			message.sendToTarget();
		} else {
			tmpTaskItem = mDownloadTask.get(index);
			int ret = resumetask(taskId);
			if (ret != 0 && ret != 102436) {
				message.what = 107;
				message.arg1 = ret;
				message.obj = tmpTaskItem;
				message.sendToTarget();
			} else {
				// for this engine code the task is paused and resumed once more
				if (ret == 102436) {
					pausetask(taskId);
					resumetask(taskId);
				}
				message.what = 106;
				message.obj = tmpTaskItem;
				message.sendToTarget();
			}
		}
	}

	/**
	 * Queues the delete with the id in arg1 and fileDeleteFlag in arg2, and returns true at once.
	 */
	public boolean deleteDownloadTask(int taskId, int fileDeleteFlag) {
		Util.log(TAG, "start deleteDownloadTask +");
		Message msg = mMessageQueue.obtainMessage(DELETE_DOWNLOAD_TASK);
		msg.arg1 = taskId;
		msg.arg2 = fileDeleteFlag;
		msg.sendToTarget();
		Util.log(TAG, "end deleteDownloadTask +");
		return true;
	}

	/**
	 * The record leaves mDownloadTask before the native calls, so a refresh run after this no
	 * longer sees it. Only a fileDeleteFlag of 1 deletes the local file. The listener gets what 7
	 * with the id in arg1 in every case, known id or not, and the native results are ignored.
	 */
	private void deleteDownloadTaskByTaskId(int taskId, int fileDeleteFlag) {
		Util.log(TAG, "start deleteDownloadTask - : " + taskId);
		int index = getTaskIndexByTaskId(taskId);
		if (index == -1) {
			mHandler.obtainMessage(7,
					taskId, 0).sendToTarget();
			Util.log(TAG, " quit deleteDownloadTask -");
		} else {
			try {

				mDownloadTask.remove(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Util.log(TAG, "deleteDownloadTask 1");
			boolean del_local_file = (fileDeleteFlag == 1);
			pausetask(taskId);
			Util.log(TAG, "deleteDownloadTask 2");
			destroytask(taskId, del_local_file);
			Util.log(TAG, "deleteDownloadTask 3");
			mHandler.obtainMessage(7,
					taskId, 0).sendToTarget();
			Util.log(TAG, "end deleteDownloadTask -" + taskId);
		}
	}


	/**
	 * Queries the native state on the caller's thread, bypassing the message queue and
	 * mDownloadTask.
	 */
	public int getTaskState(int taskId) {
		return gettaskstate(taskId);
	}

	/**
	 * Creates the directory and stores the path used by every later createtask call; engineStart
	 * also passes it to setdownloadpath.
	 */
	public void setDownloadPath(String path) {
		mDownloadPath = path;
		Util.ensureDir(path);
	}

	public String getDownloadPath() {
		return mDownloadPath;
	}



	/**
	 * Reports are queued without a null check on mMessageQueue, so the message thread must be
	 * running; the native report runs there.
	 */
	public void sendmsg_report_mode_switch(int play_mode, int movie_id,
			int episode_id, int video_type) {
		Util.log(TAG, "start sendmsg_report_mode_switch +");
		Log.e(TAG, "start sendmsg_report_mode_switch +");
		ReportModeSwitchParamInfo info = new ReportModeSwitchParamInfo();
		info.play_mode = play_mode;
		info.movie_id = movie_id;
		info.episode_id = episode_id;
		info.video_type = video_type;
		mMessageQueue.obtainMessage(REPORT_MODE_SWITCH, info).sendToTarget();
		Util.log(TAG, "end sendmsg_report_mode_switch ");
	}

	public void sendmsg_report_wifi_transfer(int method, String file_path,
			int error) {
		Util.log(TAG, "begin sendmsg_report_wifi_transfer ");
		ReportWifiTransferParamInfo info = new ReportWifiTransferParamInfo();
		info.file_path = file_path;
		info.method = method;
		info.error = error;
		mMessageQueue.obtainMessage(REPORT_WIFI_TRANSFER, info).sendToTarget();
		Util.log(TAG, "end sendmsg_report_wifi_transfer ");
	}

	public void sendmsg_report_play_duration(int play_mode, int movie_id,
			int episode_id, int vido_type, int is_history, int play_duration) {
		Util.log(TAG, "begin sendmsg_report_play_duration ");
		ReportPlayDurationParamInfo info = new ReportPlayDurationParamInfo();
		info.play_mode = play_mode;
		info.movie_id = movie_id;
		info.episode_id = episode_id;
		info.vido_type = vido_type;
		info.is_history = is_history;
		info.play_duration = play_duration;
		mMessageQueue.obtainMessage(REPORT_PLAY_DURATION, info).sendToTarget();
		Util.log(TAG, "end sendmsg_report_play_duration ");
	}

	/**
	 * Posts the refresh instead of running it on the Timer thread, so it runs on the message
	 * thread alongside the other list operations. Nothing is sent while mMessageQueue is null.
	 */
	public class SDTimerTask extends TimerTask {

		@Override
		public void run() {
			if (mMessageQueue != null) {
				mMessageQueue.sendEmptyMessage(UPDATE_ALL_DOWNLOAD_TASK);
			}
		}
	}


	/**
	 * The first refresh is immediate and then repeats every 2000 ms. Calls made while it runs do
	 * nothing, so at most one refresh timer exists.
	 */
	public void startUpdateTaskTimer() {
		if (mTaskUpdateTimer == null) {
			mTaskUpdateTimer = new Timer();
			mTaskUpdateTimer.schedule(new SDTimerTask(), 0, 2000);
		}
	}

	/**
	 * Refreshes already queued still run after the cancel.
	 */
	public void stopUpdateTaskTimer() {
		if (mTaskUpdateTimer != null) {
			mTaskUpdateTimer.cancel();
			mTaskUpdateTimer = null;
		}
	}

	/**
	 * Queues deletion of the listed files from wifiFilePath; the request is dropped while
	 * mMessageQueue is null.
	 */
	public void deleteWifiUploadingFile(ArrayList<String> wifiTransferList,
			String wifiFilePath) {
		Bundle b = new Bundle();
		b.putStringArrayList("wifiTransferList", wifiTransferList);
		b.putString("wifiFilePath", wifiFilePath);
		Util.log(TAG, "function -- deleteWifiUploadingFile,wifiFilePath = "
				+ wifiFilePath + "wifiTransferList = " + wifiTransferList);
		if (mMessageQueue != null) {
			mMessageQueue.obtainMessage(DELETE_WIFI_FILE, b).sendToTarget();
		}
	}

	/**
	 * Sends UPDATE_SPEED with the download speed from mTaskInfo in arg1, read after the status call. The
	 * status call runs inside mSyncObj, as the list refresh's does. If the VOD task has been
	 * cleared, the exception is caught.
	 */
	private class GetSpeedTimerTask extends TimerTask {
		private int _task_id;

		public GetSpeedTimerTask(int task_id) {
			_task_id = task_id;
		}

		@Override
		public void run() {
			synchronized (mSyncObj) {
				// The status result is ignored; the speed sent is whatever mTaskInfo last held,
				// even if this call failed.
				gettaskrunningstatus(_task_id);
				try {
					Util.log(TAG, "GetSpeedTimerTask");
					Message message = mKankanTaskInfo.mHandler.obtainMessage(
							KankanTaskInfo.UPDATE_SPEED,
							mTaskInfo == null ? 0 : mTaskInfo.mDownloadSpeed,
							0);
					message.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class GetUrlTimerTask extends TimerTask {
		/**
		 * 60 runs at 500 ms intervals, after the first 50 ms delay.
		 */
		private final int MAX_COUNT = 60;

		private int _task_id;
		private int _count;

		public GetUrlTimerTask(int task_id) {
			_task_id = task_id;
			_count = 0;
		}

		/**
		 * Runs on the Timer thread every 500 ms. Every run counts toward MAX_COUNT, including the
		 * run that gets the URL. The native lookup runs outside mSyncObj, and only mKankanTaskInfo
		 * and mGetUrlTimer are touched under the lock. If the VOD task was deleted in the
		 * meantime, mKankanTaskInfo is null and the resulting exception is caught and printed; if
		 * it was replaced, this run leaves the new task and its timer alone.
		 */
		@Override
		public void run() {
			Util.log(TAG, "GetUrlTimerTask");
			String request = getlocalurl(_task_id);
			Util.log(TAG, "GetUrlTimerTask run _count : " + _count
					+ " , _task_id : " + _task_id + " , new url : " + request);
			_count++;
			if (request != null) {
				synchronized (mSyncObj) {
					try {
						if (mKankanTaskInfo.mTaskId != _task_id)
							return;
						Util.log(TAG, "get url:" + request);
						Util.log(TAG, "change url to:" + request);
						mKankanTaskInfo.mUrl = request;
						// The 200 ms pause happens while mSyncObj is held. The message thread
						// therefore cannot replace or delete the VOD task before READY has been
						// sent.
						Thread.sleep(200);
						Message message = mKankanTaskInfo.mHandler
								.obtainMessage(
										KankanTaskInfo.READY,
										mKankanTaskInfo);
						message.sendToTarget();
						// Cancelling from inside run lets this run finish and prevents any later
						// run; clearing mGetUrlTimer lets the next create start a fresh one.
						mGetUrlTimer.cancel();
						mGetUrlTimer = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// After MAX_COUNT runs without a URL the listener gets FAILED with a fixed text message,
			// and polling stops.
			if (request == null && _count >= MAX_COUNT) {
				synchronized (mSyncObj) {
					try {
						if (mKankanTaskInfo.mTaskId != _task_id)
							return;
						Message message = mKankanTaskInfo.mHandler
								.obtainMessage(KankanTaskInfo.FAILED,
										"获取影片信息失败");
						message.sendToTarget();
						mGetUrlTimer.cancel();
						mGetUrlTimer = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
