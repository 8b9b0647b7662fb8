/*
 * Base activity for pages that work with KankanService: it binds the service while in the
 * foreground, gives it mKankanHandler, and turns the service's result messages into success or
 * error dialogs. Binding starts in onResume and ends in onPause, through the application context.
 * Once mService is set, onServiceConnected calls the subclass hook onServiceRegistered.
 * JsController is the page-facing object. Its setters store the current movie id and file name,
 * which playVideo and download read later, and default values are used when a setter was never
 * called. download opens a confirm dialog, and the handler closes it when message 100 or 101
 * arrives.
 */
package com.cyvolio.apad.kankan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.apad.kankan.service.KankanService;
import com.cyvolio.apad.kankan.service.TaskInfo;
import com.cyvolio.apad.kankan.update.Config;
import com.cyvolio.apad.kankan.util.Util;
import com.cyvolio.apad.kankan.util.VideoItem;

import java.io.File;

public abstract class KankanActivity extends Activity {
	private final static String TAG = "KankanActivity";

    /**
     * Confirm dialog opened by JsController.download; handling message 100 or 101 dismisses it and
     * clears the field.
     */
    private AlertDialog mDownloadDialog;
    
    private AlertDialog mSuccessDialog;
    private AlertDialog mErrorDialog;
	private NotificationManager m_NM;
	private Intent m_Intent;
	private PendingIntent m_PendingIntent;
	/**
	 * Starts false. When true, both playVideo and the download OK button choose
	 * VideoItem.VIDEO_3D.
	 */
	private boolean m_b3D = false;
    /**
     * Definition passed to PlayActivity; it starts at 1.
     */
    private int mDefinition = 1;
	
	/**
	 * Created in a field initializer, so the no-argument Handler binds to the looper of the thread
	 * that builds the activity, normally the main thread, and its dialogs are shown there. The
	 * service reaches it through setListener, called in onServiceConnected and again in the
	 * download OK handler.
	 */
	protected Handler mKankanHandler = new Handler() {
		public void handleMessage(Message msg) {
			Util.log(TAG, "handleMessage msg.what : " + msg.what);
			
	     	// Both fields are assigned again on every message, whatever its code.
	     	m_NM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	     	m_Intent = new Intent(KankanReceiver.ACTION);

			// Code 100 shows the success dialog and 101 the error dialog; 102 and any other code
			// do nothing.
			switch(msg.what) {
			case 100: {
				
				// If no download dialog is open, dismiss throws on null and the catch logs it. The
				// finally clears the field in every case.
				try {
					mDownloadDialog.dismiss();
					mDownloadDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mDownloadDialog = null;
				}
				
				
				// msg.obj must be a TaskInfo, or the cast throws.
				TaskInfo taskInfoFinish = (TaskInfo) msg.obj;
		        
		        // show() runs before the window's setContentView so that the custom layout
		        // replaces the content the dialog installs when it is shown.
		        mSuccessDialog = new AlertDialog.Builder(KankanActivity.this).create();
		        mSuccessDialog.show();
		        Window windowSuccess = mSuccessDialog.getWindow();
		        windowSuccess.setContentView(R.layout.download_success_dialog);
		        
		        String strSuccess = "影片" + "\"" + taskInfoFinish.mFileName + "\"" + " 保存成功!";
		        TextView taskName = (TextView) windowSuccess.findViewById(R.id.download_task_success_info);
		        taskName.setText(strSuccess);
		        
		        // This button cancels the dialog and then opens LocalActivity. A failed start is
		        // only logged.
		        ImageButton btntoLocal = (ImageButton) windowSuccess.findViewById(R.id.download_success_to_local);
		        btntoLocal.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						mSuccessDialog.cancel();
	                    Intent intent = new Intent();
	                    intent.setClass(KankanActivity.this, LocalActivity.class);
	                    
	                    try {
	                        startActivity(intent);
	                    } catch (Exception ee) {    
	                        ee.printStackTrace();
	                    }
					}
				});
	            ImageButton btnContinue = (ImageButton) windowSuccess.findViewById(R.id.download_success_continue);
	            btnContinue.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						mSuccessDialog.cancel();
					}
				});
	           
	            
	            ImageButton btnCancel = (ImageButton) windowSuccess.findViewById(R.id.download_success_btn_cancel);
	            btnCancel.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						mSuccessDialog.cancel();
					}
				});
				break;
			}
			case 101: {
				try {
					mDownloadDialog.dismiss();
					mDownloadDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mDownloadDialog = null;
				}
				
				TaskInfo taskInfoErr = (TaskInfo) msg.obj;
			        
			        mErrorDialog = new AlertDialog.Builder(KankanActivity.this).create();
			        mErrorDialog.show();
			        Window windowErr = mErrorDialog.getWindow();
			        windowErr.setContentView(R.layout.download_error_dialog);//失败界面
			        String strErr = "";
			        // arg1 carries the error code. Codes other than the three tested below leave
			        // strErr empty, so the dialog shows no text.
			        int error = msg.arg1;
			        
			        //Task's previous task existed
			        if(error == 102409) {
			        	strErr = "影片" + "\"" + taskInfoErr.mFileName + "\"" + " 已经存在!";
			        } else if(102416 == error) {
			        	strErr = "文件" + " \"" + taskInfoErr.mFileName + "\"" + " 已经存在!";
			        } else if(error == 13) {
			        	// Code 13 is shown as a missing-SD-card message when Util.isSDCardExist
			        	// returns false, and as a save failure otherwise.
			        	if(Util.isSDCardExist()) {
			        		strErr = "影片" + "\"" + taskInfoErr.mFileName + "\"" + " 保存失败!";
			        	} else {
			        		strErr = "SD卡不存在，无法下载!";
			        	}
			        }
			        TextView taskName = (TextView) windowErr.findViewById(R.id.download_error_info);
			        taskName.setText(strErr);
			        
			        ImageButton btntoLocal = (ImageButton) windowErr.findViewById(R.id.download_error_to_local);
			        btntoLocal.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							mErrorDialog.cancel();
		                    Intent intent = new Intent();
		                    intent.setClass(KankanActivity.this, LocalActivity.class);
		                    
		                    try {
		                        startActivity(intent);
		                    } catch (Exception ee) {    
		                        ee.printStackTrace();
		                    }
						}
					});
		            // Two separate close buttons, download_error_cancel and
		            // download_error_btn_cancel, both only cancel the dialog.
		            ImageButton btnCancel = (ImageButton) windowErr.findViewById(R.id.download_error_cancel);
		            btnCancel.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							mErrorDialog.cancel();
						}
					});
		           
		            
		            ImageButton btnCancel2 = (ImageButton) windowErr.findViewById(R.id.download_error_btn_cancel);
		            btnCancel2.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							mErrorDialog.cancel();
						}
					});
				break;
			}
			case 102: {
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Util.log(TAG, "onCreate");
    	super.onCreate(savedInstanceState);
	}
    
    @Override
    protected void onStart() {
    	Util.log(TAG, "onStart");
    	super.onStart();
    }
    
    @Override  
    protected void onResume() {  
    	Util.log(TAG, "onResume");
    	super.onResume();  
    	// Flags 0 means this bind does not create KankanService, so mConn is called only once the
    	// service is running. The flag check stops a repeated resume from binding twice.
    	if(!mIsServiceBinded) {
        	Intent intent = new Intent();
        	intent.setClass(KankanActivity.this, KankanService.class);
        	// The application context is used here and in onPause because unbindService must be
        	// called on the same context that bound.
        	mIsServiceBinded = getApplicationContext().bindService(intent, mConn, 0);
        	Util.log(TAG, "CONTEXT:" + this + "  CONN:" + mConn);
    	}
    }
    
 
    @Override
    protected void onPause() {
    	Util.log(TAG, "onPause");
    	super.onPause();  
    	if(mIsServiceBinded) {
    		getApplicationContext().unbindService(mConn);
    		// Clearing the flag lets the next onResume bind again.
    		mIsServiceBinded = false;
    	}
    }
    
    @Override
    protected void onDestroy() {
    	Util.log(TAG, "onDestroy");
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    	Util.log(TAG, "onKeyDown:" + keyEvent);
    	return super.onKeyDown(keyCode, keyEvent);
    }
    
    public class JsController {
        /**
         * These are the values a page passes to canBeDownloaded; any other value leaves
         * mAllowDownload unchanged.
         */
        private static final int FORBID_DOWNLOAD = 0;
        private static final int ALLOW_DOWNLOAD = 1;
        public static final String NameSpace = "kankan";
        
        /**
         * Set through setFileName and setMovieId. The values persist across calls and are read by
         * playVideo, download and setAllPlayUrl.
         */
        private String mFileName;
        private String mMovieId;
        private String mUrl;
        private String mPosterUrl;
        private String mPosterName;
        private boolean mAllowDownload = true;
        
        public String getVersion() {
        	return Config.getVerName(KankanActivity.this);
        }
        
        public void setFileName(String fileName) {
        	Util.log(TAG, "Set File Name:" + fileName);
            mFileName = fileName;
        }
        public void setMovieId(String movieId) {
        	Util.log(TAG, "Set Movie ID:" + movieId);
            mMovieId = movieId;
        }
        public void canBeDownloaded(int yesorno) {
        	Util.log(TAG, "canBeDownloaded:" + yesorno);
            if (ALLOW_DOWNLOAD == yesorno) {
                mAllowDownload = true;
            } else if(FORBID_DOWNLOAD == yesorno){
                mAllowDownload = false;
            }
        }
        /**
         * Opens CommonActivity with the title and URL stored under extra keys taken from string
         * resources. A failed start is only logged.
         */
        public void open(String title, String url) {
        	Util.log(TAG, "open:<" + title + ", " + url + ">");
        	Intent intent = new Intent();
        	intent.setClass(KankanActivity.this, CommonActivity.class);
        	intent.putExtra(getResources().getString(R.string.intent_title_name_str), title);
        	intent.putExtra(getResources().getString(R.string.intent_url_name_str), url);
        	try {
        		startActivity(intent);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        public void openLocal() {
        	Util.log(TAG, "open LocalActivity");
        	Intent intent = new Intent();
			intent.setClass(KankanActivity.this, LocalActivity.class);
			try {
    			startActivity(intent);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
        /**
         * Plays the URL in PlayActivity's LOCAL_WIFI_PLAY_MODE, without the movie id, file name or
         * definition that playVideo sends.
         */
        public void playVideoEx(String url) {
        	Util.log(TAG, "playVideoEx:<" + url + ">");

        	Intent intent = new Intent();
        	intent.setClass(KankanActivity.this, PlayActivity.class);
        	intent.putExtra(getResources().getString(R.string.intent_url_name_str), url);
        	intent.putExtra(getResources().getString(R.string.intent_play_mode_name_str), PlayActivity.LOCAL_WIFI_PLAY_MODE);
        	try {
        		startActivity(intent);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        public void setAllPlayUrl(String nMovieId, String url)
        {
        	// A null or empty id falls back to the id last given to setMovieId.
        	if(nMovieId == null || "".equals(nMovieId))
        		nMovieId = mMovieId;
        	
        	Util.log(TAG, " setAllPlayUrl url : " + url + " , nMovieId :" + nMovieId);
        	
        	VideoItem.PutPlayAllUrl(url,nMovieId);
        }
        public void playVideo(String url) {
        	Util.log(TAG, "playVideo:<" + url + ">");
        	
        	// Missing values are replaced after a toast, and the replacements stay in the fields
        	// for later calls.
        	if(null == mMovieId || "".equals(mMovieId)) {
        		Util.showToast(KankanActivity.this, "找不到影片", Toast.LENGTH_SHORT);
        		mMovieId = "61510";
        	}
        	if(null == mFileName || "".equals(mFileName)) {
        		Util.showToast(KankanActivity.this, "找不到影片名！", Toast.LENGTH_SHORT);
        		mFileName = "迅雷看看";
        	}
        	// The part of the file name from the last underscore onward is appended to the id sent
        	// to PlayActivity, while mMovieId itself is left unchanged. For example, id "900" with
        	// file "Film_2" sends "900_2". A name without '_' sends the id as it is.
        	int index = mFileName.lastIndexOf('_');
        	String movieId = mMovieId;
        	if(-1 != index) {
        		String sub = mFileName.substring(index);
        		movieId += sub;
            	Util.log(TAG, "Change Movie Id to:" + mMovieId);
        	}

        	Intent intent = new Intent();
        	intent.setClass(KankanActivity.this, PlayActivity.class);
        	intent.putExtra(getResources().getString(R.string.intent_movie_id_name_str), movieId);
        	intent.putExtra(getResources().getString(R.string.intent_url_name_str), url);
        	intent.putExtra(getResources().getString(R.string.intent_file_name_name_str), "" + mFileName);
        	intent.putExtra(getResources().getString(R.string.intent_play_mode_name_str), PlayActivity.WEBVIEW_PLAY_MODE);
        	
        	// Once VIDEO_3D is written, the field keeps it for later calls.
        	if(m_b3D)
        		mDefinition = VideoItem.VIDEO_3D;
        	intent.putExtra(getResources().getString(R.string.intent_movie_play_definition), mDefinition);
        	Util.log(TAG,"mDefinition: "+mDefinition);
        	
        	try {
        		startActivity(intent);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        
        /**
         * Only opens the confirm dialog. The task is created when OK is pressed, using the fields
         * as they are at that moment, so a setFileName or setMovieId call before the click changes
         * the task.
         */
        public void download(String url) {
        	Util.log(TAG, "JsController download:<" + url + ">");
            if(null == mFileName || "".equals(mFileName)) {
            	Util.showToast(KankanActivity.this, "找不到影片名！", Toast.LENGTH_SHORT);
            	mFileName = "迅雷看看";
            }
            mUrl = url;
            Util.log(TAG, " mService.createDownloadTask  pre url : " + url);
            
            
            mDownloadDialog = new AlertDialog.Builder(KankanActivity.this).create();
            mDownloadDialog.show();
            Window window = mDownloadDialog.getWindow();
            window.setContentView(R.layout.download_dialog);//下载界面
            //Task's Name
            TextView taskName = (TextView) window.findViewById(R.id.download_task_name);
            taskName.setText(mFileName);
            
            ImageButton btnOK = (ImageButton) window.findViewById(R.id.download_btn_ok);
            btnOK.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// While the service is unbound, the click does nothing and the dialog stays
					// open.
					if(null != mService) {
						VideoItem videoItem = new VideoItem(mMovieId, mUrl, mFileName);
						if(m_b3D)
							videoItem.setSuitableType(VideoItem.VIDEO_3D);
						
						// A type of -1, or a file name that isPlainFileName rejects, skips both
						// the video task and the poster fetch.
						int idx = videoItem.getSuitableType();
						Util.log(TAG, " JsController poster url : " + videoItem.getPosterUrl());
						Util.log(TAG, " JsController index : " + idx + " , mFileName : " + mFileName);
		        		if(-1 != idx && isPlainFileName(mFileName)) {
		        			// The listener is set again before the task is created so that this
		        			// task's results reach this activity's handler, which then dismisses
		        			// the confirm dialog.
		        			mService.setListener(mKankanHandler);
		            		boolean bRetVal = mService.createDownloadTask(videoItem.getUrl(idx), mFileName);
		            		Util.log(TAG, " mService.createDownloadTask : " + bRetVal + " , mFileName : " + mFileName + " , url : " + videoItem.getUrl(idx));
		            		
		            		//下载jpg图片
		            		mPosterUrl = videoItem.getPosterUrl();
		            		if(mPosterUrl != null) {
		            			// The poster is saved in the service's download path under the
		            			// file name plus ".jpg"; for example, "Film_2" becomes
		            			// "Film_2.jpg".
		            			mPosterName = mFileName + ".jpg";
		            			Util.log(TAG, " mService.createDownloadTask  url: " + mPosterUrl +"mPosterName: "+ mPosterName);
		            			mService.httpGetFile(mPosterUrl,mService.getDownloadPath(), mPosterName, 1);
		            		}
		        		}
					}
				}
			});
            ImageButton btnCancel = (ImageButton) window.findViewById(R.id.download_btn_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
  				
  				@Override
  				public void onClick(View v) {
  					mDownloadDialog.cancel();
  				}
  			});
			                
        }
    }	

    /**
     * Accepts a name only when it is non-empty, is not "." or "..", contains no '/' or '\', and
     * equals its own File.getName. So "abc" passes, while "a/b" and ".." fail.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        return name.indexOf('/') == -1 && name.indexOf('\\') == -1
                && name.equals(new File(name).getName());
    }

    /**
     * Loads a link that a page's WebView follows. Only links on the host of the app's own pages
     * (url_for_host) stay in the WebView, which carries the "kankan" bridge; other links open in
     * the browser.
     */
    protected void loadPageLink(WebView view, String url) {
    	// A URL with no host, such as a relative path, parses to a null host and takes the browser
    	// branch.
    	String host = Uri.parse(url).getHost();
    	String baseHost = Uri.parse(getResources().getString(R.string.url_for_host)).getHost();
    	// The comparison ignores case; a subdomain of the base host does not match.
    	if (host != null && host.equalsIgnoreCase(baseHost)) {
    		view.loadUrl(url);
    	} else {
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    	}
    }

    private ProgressDialog mDialog;
    private ProgressDialog createProgressDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.context_menu_title);
        dialog.setMessage(message);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            	// Returning true for Back and Search consumes those keys, so neither key closes
            	// the dialog. Other keys pass through.
            	return (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode);
            }
        });
        return dialog;
    }
    
    protected KankanService mService;
    protected boolean mIsServiceBinded = false;
    /**
     * onServiceConnected sets mService and onServiceDisconnected clears it. Code using mService
     * checks it for null first.
     */
    private ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
        	// The cast expects the service to return its own KankanBinder, which holds only when
        	// the service runs in this process.
        	mService = ((KankanService.KankanBinder) service).getService();
            Util.log(TAG, "onServiceConnected:" + mService);
            // The listener is installed before onServiceRegistered, so subclass code in that hook
            // already has messages routed to this handler.
            mService.setListener(mKankanHandler);
            
            onServiceRegistered();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// mIsServiceBinded stays true here, so onPause still unbinds.
			mService = null;
			
			onServiceUnregistered();
		}
    };
    
    /**
     * Subclass hooks, run each time mService becomes available or is lost.
     */
    protected abstract void onServiceRegistered();
    protected abstract void onServiceUnregistered();
}
