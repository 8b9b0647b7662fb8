/*
 * Shows the device's local videos in one grid: first the download tasks that the bound service
 * sends as a list, then the rows of a content-provider cursor holding files received over Wi-Fi. A
 * tap plays a finished item, or pauses or resumes an unfinished download. A long press asks for
 * confirmation before deleting a row. The service reports back through mHandler, which swaps the
 * task list, updates state icons, closes the progress dialog and shows error toasts. The adapter's
 * getCount also posts a throttled message that redraws the storage bar, and mSyncObj guards
 * mContent between the handler that replaces it and the adapter that reads it.
 */
package com.cyvolio.apad.kankan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.apad.kankan.provider.WifiRecordTable;
import com.cyvolio.apad.kankan.service.TaskInfo;
import com.cyvolio.apad.kankan.util.Util;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

/**
 * mService and the onServiceRegistered/onServiceUnregistered hooks come from KankanActivity.
 * mService is checked for null before most uses because the Activity can get UI events before the
 * service binds.
 */
public class LocalActivity extends KankanActivity {
    private static final String LOCAL_DOWNLOAD_TAG = "LocalDownload";
	private static final String TAG = "LocalActivity";
    /**
     * Lock held when the handler replaces mContent, when the adapter counts or builds rows, and
     * while a download delete reads a task. Java monitors are re-entrant, so getView can take it
     * again inside its own synchronized block.
     */
    private Object mSyncObj = new Object();

    private TextView mTotalMemoryTextView;

    private TextView mExtraMemoryTextView;

    private ImageView mNoTaskBackgroundView;

    private GridView mGridView;

    private Button mBtnWifiTransfer;

    private Button mBtnBack;
    
    private ProgressBar mLocalContentProgressBar;
    
    private TextView mLocalVideoSpaceTextView;

    private TextView mOtherProgramSpaceTextView;

    /**
     * Download tasks from the service. This is null until the first 10000 message arrives, and it
     * fills grid positions 0 to size()-1.
     */
    private List<TaskInfo> mContent;
    
    /**
     * Set once in onServiceRegistered and always ends with "/". Until then, taps on finished
     * downloads do nothing.
     */
    private String mDownloadPath = null;
    
    /**
     * Wi-Fi records. Grid position p maps to cursor row p - downloadCnt, so with 3 downloads, grid
     * position 5 is cursor row 2.
     */
    private Cursor mCursor;
    
    /**
     * The same provider URI is written out again as a literal in onWifiItemClick.
     */
    private String mUri = "content://com.cyvolio.apad.kankan.provider/normal_wifi_record";
    
    private LocalListAdapter mAdapter = new LocalListAdapter();
    
    // 缓存下载任务view
    private Hashtable<Integer, View> mDownloadHolder = new Hashtable<Integer, View>();
    
    // 缓存wifi任务view
    private Hashtable<String, View> mWifiHolder = new Hashtable<String, View>();

    private ProgressBar mWaitProgress;
    
    private ImageView mTaskStateImageView;
    
    /**
     * The one progress dialog for pending service requests. showDialog closes any earlier one
     * before it opens a new one, so at most one is held here.
     */
    private ProgressDialog mDialog;
    
    /**
     * Unit labels and divisors for convertFileSize, indexed 0 to 3 as bytes, KB, M and G. BASE_GB
     * is 1073741824, which still fits in an int.
     */
    private static final String UNIT_B = "B";

    private static final String UNIT_KB = "KB";

    private static final int BASE_KB = 1024;

    private static final String UNIT_BIT = "KB";

    private static final int BASE_B = 1;

    private static final String UNIT_MB = "M";

    private static final int BASE_MB = 1024 * 1024;

    private static final String UNIT_GB = "G";

    private static final int BASE_GB = 1024 * 1024 * 1024;
    
    /**
     * Item ids for the context menu. Only MENU_DELETE_ID has a branch in the selection handlers;
     * any other id falls to default and does nothing.
     */
    private static final int MENU_GROUP_ID = 0;

    private static final int MENU_DELETE_ID = MENU_GROUP_ID + 0;

    private static final int MENU_CANCEL_ID = MENU_GROUP_ID + 1;
    
    /**
     * The what code for the storage-bar refresh, 1000000. It differs from the numeric codes the
     * service sends (7, 104 to 108, 10000), so the handler switch can tell them apart.
     */
    private static final int UPDATE_TASK_INFO_BAR = 1000 * 1000;
    
    /**
     * Display names longer than this are cut. For example, "abcdefghijk" (11 chars) becomes
     * "abcdefghi...".
     */
    private static final int FILENAME_LEN  = 9;
    
    /**
     * Opens the Wi-Fi record cursor before fillView attaches the adapter, so the first getCount
     * already sees its rows. The observer is built with mHandler, so onChange runs on that
     * handler's thread, where it requeries and redraws the grid.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        ContentResolver resolv = getContentResolver();
        mCursor = resolv.query(Uri.parse(mUri), null, null, null, null);
        if (mCursor != null)
        {
            // Ties the cursor to the provider URI so that provider changes reach the observer
            // below. The deletes in onWifiItemClick and onWifiItemSelected refresh the grid this
            // way, not by touching the adapter.
            mCursor.setNotificationUri(resolv, Uri.parse(mUri));
            mCursor.registerContentObserver(new ContentObserver(mHandler) {
                public void onChange(boolean selfChange) {
                    Util.log(TAG, "mCursor.registerContentObserver onChange");

                    mCursor.requery();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
        fillView();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The service timer runs only while the Activity is visible. If the service is not bound
        // yet this does nothing, and onServiceRegistered starts the timer instead.
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }
    
    /**
     * Releases the cursor and the two view caches. mContent.clear() empties the list object that
     * came in the last 10000 message.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mCursor != null)
        {
            mCursor.close();
        }
         if (mContent != null)
         {
             mContent.clear();
         }
         if (mDownloadHolder != null)
         {
             mDownloadHolder.clear();
         }
         if (mWifiHolder != null)
         {
             mWifiHolder.clear();
         }
    }
    
    @Override  
    public boolean onContextItemSelected(MenuItem item)
    {
        // Uses the same position split as a tap: with 3 downloads, position 1 gives index -2
        // (download 1) and position 4 gives index 1 (cursor row 1). Exceptions from a stale
        // position are swallowed, so the menu choice is then ignored.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int index = menuInfo.position - mContent.size();
        try
        {
            if (index < 0)
            {
                onDownloadItemSelected(item.getItemId(), menuInfo.position);
            }
            else
            {
                onWifiItemSelected(item.getItemId(), index);
            }
        }
        catch (Exception e)
        {
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    protected void onServiceRegistered() {
        // Sends all service callbacks to mHandler, whose switch decodes them.
        mService.setListener(mHandler);
        
        // 下载路径处理
        if (null == mDownloadPath)
        {
            mDownloadPath = mService.getDownloadPath();
            // Normalises the path, so "/sdcard/dl" becomes "/sdcard/dl/".
            if (!mDownloadPath.endsWith("/"))
            {
                mDownloadPath = mDownloadPath + "/";
            }
        }
        
        startTimer();
    }

    @Override
    protected void onServiceUnregistered() {
    }
    
    /*
     * 下载item的列表项点击事件
     */
    private void onDownloadItemClick(int position) {
        TaskInfo taskItem = mContent.get(position);
        Util.log(TAG,
                "onDownloadItemClick position : " + position + " , task.mTaskState : "
                        + taskItem.mTaskState + " , mDownloadPath : " + mDownloadPath);
        if (taskItem.mTaskState == TaskInfo.SUCCESS)
        {
            String filePathName = mDownloadPath;
            if (null == filePathName)
            {
                return;
            }

            try
            {
                // A finished task whose files are gone gets the "file damaged, download again"
                // toast instead of playback.
                if (!mService.isTaskFilesExist(taskItem.mTaskId))
                {
                	Util.showToast(LocalActivity.this, "文件被破坏，请重新下载！", Toast.LENGTH_LONG);
                    Util.log(TAG, " onDownloadItemClick , mService.isTaskFilesExist task.mTaskId : " + taskItem.mTaskId);
                    return ;
                }
                // PlayActivity gets the task id, the file name and the local-download play mode.
                // The extra keys are string resources, so they must match what PlayActivity reads.
                Intent intent = new Intent();
                intent.setClass(LocalActivity.this, PlayActivity.class);
                
                intent.putExtra(getResources().getString(R.string.intent_task_id_name_str), taskItem.mTaskId);
                intent.putExtra(getResources().getString(R.string.intent_file_name_name_str), taskItem.mFileName);
                intent.putExtra(getResources().getString(R.string.intent_play_mode_name_str), PlayActivity.LOCAL_DOWNLOAD_PLAY_MODE);
                Util.log(TAG, "onDownloadItemClick  TaskInfo.SUCCESS mTaskId : " + taskItem.mTaskId
                        + " , task.mFileName : " + taskItem.mFileName);
                startActivity(intent);
                return ;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        if (taskItem.mTaskState == TaskInfo.RUNNING)
        {
            Util.log(LOCAL_DOWNLOAD_TAG,"/****************onDownloadItemClick********************");
            Util.log(LOCAL_DOWNLOAD_TAG,"taskId = "+taskItem.mTaskId+",taskState = RUNNING");
            Util.log(LOCAL_DOWNLOAD_TAG,"mIsOperating = "+taskItem.mIsOperating);
            if (taskItem.mIsOperating == false && mService != null)
            {
                // Only the RUNNING case shows the progress dialog. Message 105 (pause failed)
                // closes it, or message 108 PAUSED closes it when mIsOperating is still true.
                showDialog();
                
                taskItem.mIsOperating = true;
                Util.log(LOCAL_DOWNLOAD_TAG,"mIsOperating = "+taskItem.mIsOperating);
                mService.pauseDownloadTask(taskItem.mTaskId);
            }
            Util.log(LOCAL_DOWNLOAD_TAG,"*****************onDownloadItemClick*******************/");
        }
        else if (taskItem.mTaskState == TaskInfo.WAITING)
        {
            Util.log(LOCAL_DOWNLOAD_TAG,"/****************onDownloadItemClick********************");
            Util.log(LOCAL_DOWNLOAD_TAG,"taskId = "+taskItem.mTaskId+",taskState = WAITING");
            Util.log(LOCAL_DOWNLOAD_TAG,"mIsOperating = "+taskItem.mIsOperating);
            if (taskItem.mIsOperating == false && mService != null)
            {
                taskItem.mIsOperating = true;
                Util.log(LOCAL_DOWNLOAD_TAG,"mIsOperating = "+taskItem.mIsOperating);
                // A waiting task is paused without a dialog. Its mIsOperating is cleared when a
                // 108 state message arrives for it.
                mService.pauseDownloadTask(taskItem.mTaskId);
            }
            Util.log(LOCAL_DOWNLOAD_TAG,"*****************onDownloadItemClick*******************/");
        }
        else if (taskItem.mTaskState == TaskInfo.FAILED)
        {
            Util.log(LOCAL_DOWNLOAD_TAG,"/****************onDownloadItemClick********************");
            Util.log(LOCAL_DOWNLOAD_TAG,"taskId = "+taskItem.mTaskId+",taskState = FAILED");
            Util.log(LOCAL_DOWNLOAD_TAG,"mIsOperating = "+taskItem.mIsOperating);
            if (taskItem.mIsOperating == false && mService != null)
            {
                taskItem.mIsOperating = true;
                Util.log(LOCAL_DOWNLOAD_TAG,"mIsOperating = "+taskItem.mIsOperating);
                // Retries a failed task. If the start is refused, message 107 clears mIsOperating
                // and reports the error code.
                mService.resumeDownloadTask(taskItem.mTaskId);
                
            }
            Util.log(LOCAL_DOWNLOAD_TAG,"*****************onDownloadItemClick*******************/");
        }
        else if (taskItem.mTaskState == TaskInfo.PAUSED)
        {
            // This branch checks mService before logging, while the other branches check it inside
            // their mIsOperating test.
            if (mService == null)
            {
                return;
            }
            Util.log(LOCAL_DOWNLOAD_TAG,"/****************onDownloadItemClick********************");
            Util.log(LOCAL_DOWNLOAD_TAG,"taskId = "+taskItem.mTaskId+",taskState = PAUSED");
            Util.log(LOCAL_DOWNLOAD_TAG,"mIsOperating = "+taskItem.mIsOperating);
            if (taskItem.mIsOperating == false)
            {
                taskItem.mIsOperating = true;
                Util.log(LOCAL_DOWNLOAD_TAG,"mIsOperating = "+taskItem.mIsOperating);
                mService.resumeDownloadTask(taskItem.mTaskId);
            }
            Util.log(LOCAL_DOWNLOAD_TAG,"*****************onDownloadItemClick*******************/");
        }
        
    }

    /*
     * Wifi item的列表项点击事件
     */
    private void onWifiItemClick(int position) {
        Util.log(TAG, " onWifiItemClick position : " + position + " , mCursor : " + (null != mCursor));
        
        // moveToPosition returns false for a row that is gone, for example after a requery made
        // the cursor shorter, so the tap is ignored.
        if (null != mCursor && mCursor.moveToPosition(position))
        {
            String filePath = mCursor.getString(mCursor.getColumnIndex("file_path"));
            File file = new File(filePath);
            Util.log(TAG, "onWifiItemClick file.exists() : " + file.exists() + " , file.isFile() : "
                    + file.isFile() + " , filePath : " + filePath);
            if (file.exists() && file.isFile())
            {
                Util.log(TAG, "onWifiItemClick FILE_PATH : " + mCursor.getString(mCursor.getColumnIndex("file_path")) );
                Intent intent = new Intent();
                intent.setClass(LocalActivity.this, PlayActivity.class);
                
                intent.putExtra(getResources().getString(R.string.intent_file_name_name_str), mCursor.getString(mCursor.getColumnIndex("file_name")));
                intent.putExtra(getResources().getString(R.string.intent_url_name_str), mCursor.getString(mCursor.getColumnIndex("file_path")));
                intent.putExtra(getResources().getString(R.string.intent_play_mode_name_str), PlayActivity.LOCAL_WIFI_PLAY_MODE);
                
                startActivity(intent);
            }
            else
            {
                try {
                    ContentResolver resolver = getContentResolver();
                    // The path is bound through "?", so any characters in it are matched
                    // literally. The delete notifies the URI, and the observer registered in
                    // onCreate then requeries.
                    resolver.delete(Uri.parse("content://com.cyvolio.apad.kankan.provider/normal_wifi_record"),
                    		" file_path=?",
                            new String[] { filePath });
                    
                    Util.showToast(LocalActivity.this, "找不到影片", Toast.LENGTH_SHORT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * 下载的任务列表context menu选项选择操作
     */
    private void onDownloadItemSelected(int id, int position) {
        switch (id) {
        case MENU_DELETE_ID:
            if (mService != null)
            {
                synchronized (mSyncObj) 
                {
                    showDialog();  
                    TaskInfo taskItem = mContent.get(position);
                    mService.deleteDownloadTask(taskItem.mTaskId);
                    mDownloadHolder.remove(taskItem.mTaskId);
                }
            }
            break;

        default:
            break;
        }
    }

    /*
     * WIFI的任务列表context menu选项选择操作
     */
    private void onWifiItemSelected(int id, int position) {
        switch (id) {
        case MENU_DELETE_ID:
            if (mCursor != null && null != mService) {
                showDialog();
                mCursor.moveToPosition(position);
                
                String fileName = mCursor.getString(mCursor.getColumnIndex("file_name"));
                String pathName = mService.getKankanPath() + "TDWifi/" + fileName;
                
                File file = new File(pathName);
                if (file.exists())
                {
                    file.delete();
                }
                
                ContentResolver resolver = getContentResolver();
                // The _id is read as the argument string is built, before the delete runs, so the
                // cursor is still on the chosen row when it is read.
                resolver.delete(Uri.parse(mUri), "_id="
                        + mCursor.getString(mCursor.getColumnIndex("_id")), null);
                dismissDialog();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Needs setContentView to have run, because every lookup here assumes the local layout is
     * inflated.
     */
    private void fillView() {
        mTotalMemoryTextView = (TextView) findViewById(R.id.local_total_memory);
        mExtraMemoryTextView = (TextView) findViewById(R.id.local_extra_memory);
        mLocalVideoSpaceTextView = (TextView) findViewById(R.id.local_all_videos);
        mOtherProgramSpaceTextView = (TextView) findViewById(R.id.local_other_programs);
        mNoTaskBackgroundView =(ImageView)findViewById(R.id.local_nomovie_background);
        
        mLocalContentProgressBar = (ProgressBar)findViewById(R.id.local_progress_bar); 
        

        mGridView = (GridView) findViewById(R.id.local_grid_view);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mGridView.setOnItemLongClickListener(mOnItemLongClickListener);
        mGridView.setAdapter(mAdapter);

        mBtnWifiTransfer = (Button) findViewById(R.id.local_wifi_btn);
        setOnClickListener(mBtnWifiTransfer, mOnClickListener);
        mBtnBack = (Button) findViewById(R.id.local_back_btn);
        setOnClickListener(mBtnBack, mOnClickListener);
        
        mWaitProgress = (ProgressBar)findViewById(R.id.wait_progress);
    }

    /**
     * One listener serves both buttons and tells them apart by object identity.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBtnWifiTransfer) {
                Intent intent = new Intent();
                intent.setClass(LocalActivity.this, WifiTransportActivity.class);
                startActivity(intent);
            }
            if (v == mBtnBack) {
                finish();
            }
        }

    };

    private void setOnClickListener(View v, View.OnClickListener listener) {
        v.setOnClickListener(listener);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Any exception from a stale position is printed and the tap is dropped.
            try
            {
                // This uses the same split as the adapter. A negative index is the download task
                // at position; otherwise it is a cursor row.
                // mContent is null until the service sends its first list: no download rows yet
                int downloadCnt = (mContent==null)?0:mContent.size();
                int index = position - downloadCnt;
                Util.log(TAG, "onItemClick  , position : " + position + " , id : " + id + " , mContent.size() : " + downloadCnt + " , i : " + index);
                if(index < 0)
                {
                    onDownloadItemClick(position);
                }
                else 
                {
                    onWifiItemClick(index);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Saves the pressed position and opens the delete confirmation. Returning true consumes the
     * long press.
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            
            itemLongClickSelected = position;
            
            deleteTaskDialog(itemLongClickSelected);
            
            return true;
        }
    };

    /**
     * The position of the last long press. It is only handed on to deleteTaskDialog.
     */
    private int itemLongClickSelected = 0;

    /**
     * Builds a Delete/Cancel menu whose ids match the switches in onDownloadItemSelected and
     * onWifiItemSelected.
     */
    private View.OnCreateContextMenuListener mMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(getResources().getString(R.string.context_menu_title));
            menu.add(MENU_GROUP_ID, MENU_DELETE_ID, 0,
                    getResources().getString(R.string.context_menu_delete));
            menu.add(MENU_GROUP_ID, MENU_CANCEL_ID, 0,
                    getResources().getString(R.string.context_menu_cancel));
        }

    };
    
    /**
     * Lists the download tasks first, then the cursor rows. Row views are cached by task id or
     * file name instead of being recycled through convertView. getItem and getItemId return
     * placeholders because the click handlers map positions themselves.
     */
    private class LocalListAdapter extends BaseAdapter {
        /**
         * The minimum gap, in milliseconds, between two storage-bar refresh requests.
         */
        private static final int WAIT_MIN_VALUE = 500;

        /**
         * The time of the last refresh request. It starts at construction, so the first request
         * goes out once 500 ms have passed since then.
         */
        private long mLastPlayTime = System.currentTimeMillis();

        /**
         * Besides the count, this posts UPDATE_TASK_INFO_BAR with the count in arg1 at most once
         * per 500 ms. For example, 2 downloads and 3 cursor rows return 5, and the handler then
         * hides the no-movie background because arg1 is not 0.
         */
        @Override
        public int getCount() {
            synchronized (mSyncObj) 
            {
                int downloadCnt = (mContent==null)?0:mContent.size();
                int wifiCnt = (mCursor==null)?0:mCursor.getCount();
                int totalCnt = downloadCnt + wifiCnt;
                long currentTime = System.currentTimeMillis();
                // 限制存储信息栏的刷新频率
                if((currentTime - mLastPlayTime) >= WAIT_MIN_VALUE)
                {
                    mLastPlayTime = System.currentTimeMillis();
                    // sendToTarget only queues the message, so the storage maths runs later in the
                    // handler and not inside the adapter call.
                    mHandler.obtainMessage(UPDATE_TASK_INFO_BAR,totalCnt,0).sendToTarget();
                }
                return totalCnt;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Positions below downloadCnt are download tasks, and the rest are cursor rows at position
         * - downloadCnt. For example, with 2 tasks, position 2 is cursor row 0.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            synchronized (mSyncObj) {
                View view = null;
                int downloadCnt = (mContent==null)?0:mContent.size();
                if (position < downloadCnt) 
                {
                    synchronized (mSyncObj) {
                        view = getDownloadItemView(position,convertView);
                    }
                }
                else
                {
                   view = getWifiItemView(position - downloadCnt,convertView);
                }
                return view;
            }
        }
        
        /*
         * 下载中任务列表项
         */
        private View getDownloadItemView(int position, View convertView) {
            View view = null;
            if(mContent==null || mContent.get(position) == null)
            {
                return view;
            }
            int task_id = mContent.get(position).mTaskId;
            view = mDownloadHolder.get(task_id);
            if (view == null) {
                LayoutInflater li = LayoutInflater.from(LocalActivity.this);
                view = (RelativeLayout) li.inflate(R.layout.local_task_item, null);
                mDownloadHolder.put(task_id, view);
            }
            TaskInfo task = mContent.get(position);
            setTaskInfoViewText(view, task);
            
            return view;
        }
        
        /**
         * Wifi传输的任务列表项
         * @param position
         * @param convertView
         * @return
         */
        private View getWifiItemView(int position, View convertView) {
            View view = null;
            if(mCursor!=null && mCursor.moveToPosition(position))
            {
                String fileName         = mCursor.getString(mCursor.getColumnIndex("file_name"));
                int fileSize                 = mCursor.getInt(mCursor.getColumnIndex("file_size"));
                view = mWifiHolder.get(fileName);
                if (view == null) {
                    LayoutInflater li = LayoutInflater.from(LocalActivity.this);
                    view = (RelativeLayout) li.inflate(R.layout.local_wifi_list_item, null);
                    mWifiHolder.put(fileName, view);
                }
                TextView fileNameTextView = (TextView)view.findViewById(R.id.wifi_file_name);
                TextView fileSizeTextView = (TextView)view.findViewById(R.id.wifi_file_size);

                String tmpFileName = null;
                if (fileName.length() > FILENAME_LEN)
                {
                	tmpFileName = fileName.substring(0, FILENAME_LEN);
                    tmpFileName = tmpFileName + "...";
                    fileNameTextView.setText(tmpFileName);
                }
                else
                {
                	fileNameTextView.setText(fileName);
                }
                
                // The size is formatted by WifiRecordTable.getSizeString with 2 as the precision
                // argument.
                fileSizeTextView.setText(WifiRecordTable.getSizeString(fileSize, 2));
            }
            return view;
        }
    }
    
    /**
     * A linear search for the entry in mContent with the same task id. It returns null when there
     * is none, and mContent must be non-null.
     */
    private TaskInfo getTaskInfo(TaskInfo task)
    {
        int size = mContent.size();
        for (int i = 0; i < size; i++)
        {
        	if (mContent.get(i).mTaskId == task.mTaskId)
        	{
        		return mContent.get(i);	
        	}
        }

        return null;
    }
    
    /**
     * Adds up the full sizes of all download tasks. Callers check mContent for null first.
     */
    private long getAllTaskSize()
    {
        int size = mContent.size();
        long result = 0;
        for (int i = 0; i < size; i++)
        {
            result += mContent.get(i).fileSize;    
        }
        
        return result;
    }
    
    /**
     * Adds up the file_size column of every Wi-Fi row and stops at the first row it cannot reach.
     * It leaves the cursor moved, which is harmless because getWifiItemView and the click handlers
     * position it themselves.
     */
    private long getAllWifiTaskSize()
    {
        int size = mCursor.getCount();
        long result = 0;
        for (int i = 0; i < size; i++)
        {
            if (!mCursor.moveToPosition(i))
            {
                break;
            }
            result += mCursor.getInt(mCursor.getColumnIndex("file_size"));
        }
        
        return result;
    }
    
    /**
     * Adds up the bytes downloaded so far across all tasks, including unfinished ones.
     */
    private long getAllTaskDownloadedSize()
    {
        int size = mContent.size();
        long result = 0;
        for (int i = 0; i < size; i++)
        {
            result += mContent.get(i).downloadedSize;    
        }
        
        return result;
    }
    
    /**
     * Returns the cached row view for the task, or null when the task is null or its row was never
     * built. Message 108 therefore updates icons only for rows that have been displayed.
     */
    private View getTaskItemView(TaskInfo task)
    {
        if (null == task)
        {
            return null;
        }
        
        if (mDownloadHolder.containsKey(task.mTaskId))
        {
            return mDownloadHolder.get(task.mTaskId); 
        }
        
        return null;
    }
    
    private void startTimer()
    {
        if (mService != null)
        {
            mService.startTimer();
        }
    }

    private void stopTimer()
    {
        if (mService != null)
        {
            mService.stopTimer();
        }
    }
    
    /**
     * Formats bytes. unit 0 picks the unit by dividing by 1024 until the value drops below 1024,
     * and units 1 to 3 force KB, M or G. Example: 123456789 gives 120563, then 117, then 0, so i
     * is 2 and the unit is M. That is 117.737..., with pi 3 and location 3+2=5, so the result is
     * "117.7M".
     */
    private String convertFileSize(long file_size,int precision,int unit) { 

        double fileSize = file_size; 
        
        long temp = file_size; 
        int i = unit; 
        int tempunit = BASE_B; 
        String tss = UNIT_MB; 
        if (unit == 0) { 
            // Each division by 1024 moves one unit up. For 1610612736 (1.5 × 1024³) the loop runs
            // three times, so i is 3 and the unit is G.
            while ((temp / BASE_KB) > 0) { 
                temp = temp / BASE_KB; 
                i = i + 1; 
            } 
        } 
        switch (i) { 
        case 0: 
            tempunit = BASE_B; 
            tss = UNIT_B; 
            break; 
        case 1: 
            tempunit = BASE_KB; 
            tss = UNIT_BIT; 
            break; 
        case 2: 
            tempunit = BASE_MB; 
            tss = UNIT_MB; 
            break; 
        case 3: 
            tempunit = BASE_GB; 
            tss = UNIT_GB; 
            break; 
        default: 
            break; 
        } 
        double resultSize = fileSize / tempunit; 
        // Values below 0.01, negative ones included, print as 0. Tiny remainders then show as
        // "0.0G" instead of small fractions.
        if(resultSize < 0.01){
            resultSize = 0;
        }
        String strSize = Double.toString(resultSize); 
        int pi = 0; 
        switch(precision){ 
        case 0: 
            pi = strSize.indexOf('.'); 
            if(-1 == pi){ 
                strSize = strSize + tss; 
            } 
            else{ 
                strSize = strSize.substring(0, pi); 
                strSize = strSize + tss; 
            } 
            break; 
            default: 
                pi = strSize.indexOf('.'); 
                if(-1 == pi) 
                    strSize = strSize + tss; 
                else if(strSize.length() <= pi+precision+1) 
                    strSize = strSize + tss; 
                else{ 
                    int location = 0 ; 
                    // The kept length depends on the integer digits. "2.34567" keeps "2.34",
                    // "12.345" keeps "12.34", "117.73" keeps "117.7", and "1234.5" keeps "1234"
                    // because 4+2 is not below 6.
                    location = (pi < 3) ? (pi+1) : pi; 
                    if(location + precision < 6) 
                        location += precision; 

                    strSize = strSize.substring(0, location); 
                    strSize = strSize + tss; 
                }                 
        } 
        return strSize; 
    }
    
    /**
     * The free external storage, in an automatically chosen unit with precision 2.
     */
    private String getAvailableExternalMemorySize()
    {
        long extraMemory = Util.getAvailableExternalMemorySize();
        return convertFileSize(extraMemory, 2, 0);
    }
    
    /**
     * The total external storage, formatted like the free space above.
     */
    private String getTotalExternalMemorySize() 
    {
        long totalMemory = Util.getTotalExternalMemorySize();
        return convertFileSize(totalMemory, 2, 0);
    }
    
    /**
     * Fills one download row: the shortened name, "downloaded / total", a status icon and the
     * poster. A dark overlay covers the part of the poster that is not yet downloaded.
     */
    private void setTaskInfoViewText(View view, TaskInfo task)
    {
        TextView fileName                   = (TextView) view.findViewById(R.id.file_name);
        TextView downedAndFileSize     = (TextView) view.findViewById(R.id.downloaded_and_filesize);
        ImageView iconStatus                    = (ImageView) view.findViewById(R.id.task_status_icon);
        ImageView imageBackground       = (ImageView) view.findViewById(R.id.local_task_image);
        ImageView imageBlack                     = (ImageView) view.findViewById(R.id.local_task_black_image);
        Long downloaded = task.downloadedSize;
        // The next line's percentage divides by total/100+1. Example: downloaded 500 of 1000 gives
        // 500/11 = 45. The +1 keeps files under 100 bytes, or of size 0, from dividing by zero.
        Long total = task.fileSize;
        
        //下载进度
        Long amount = downloaded/(total/100+1);
        //status icon
        switch (task.mTaskState)
        {
            case TaskInfo.RUNNING:
                iconStatus.setBackgroundResource(R.drawable.pad_local_task_download_status);
                break;
            case TaskInfo.WAITING:
                iconStatus.setBackgroundResource(R.drawable.pad_local_task_wait_status);
                break;
            case TaskInfo.PAUSED:
                iconStatus.setBackgroundResource(R.drawable.pad_local_task_pause_status);
                break;
            case TaskInfo.SUCCESS:
                // Finished tasks show 100 so that the overlay below gets a height of 0.
                amount = 100L;
                iconStatus.setBackgroundResource(R.drawable.pad_local_task_success_status);
                break;
            case TaskInfo.FAILED:
                iconStatus.setBackgroundResource(R.drawable.pad_local_task_pause_status);
                break;
            default:
                break;
        }
 
        String downloadedSize = null;
        // A finished task shows its full size on both sides of the "/".
        if (task.mTaskState == TaskInfo.SUCCESS)
        {
        	downloadedSize = convertFileSize(task.fileSize, 2, 0);
        }
        else
        {
        	downloadedSize = convertFileSize(task.downloadedSize, 2, 0);
        }
        
        String fileSize = convertFileSize(task.fileSize, 2, 0);
        Util.log(TAG," == downloadedSizeStr "+ downloadedSize); 
        Util.log(TAG," == fileSizeStr " + fileSize); 
        Util.log(TAG," == filename length =  "+task.mFileName.length());
        Util.log(TAG," == filename :" +task.mFileName);

        String tmpFileName = null;
        if (task.mFileName.length() > FILENAME_LEN)
        {
        	tmpFileName = task.mFileName.substring(0, FILENAME_LEN);
            tmpFileName = tmpFileName + "...";
            fileName.setText(tmpFileName);
        }
        else
        {
        	fileName.setText(task.mFileName);
        }        
        downedAndFileSize.setText(downloadedSize+" / "+fileSize);
        
        
        //截屏
        String posterNameStr = mService.getDownloadPath() +"/"+task.mFileName; 
        // The poster path is the service download path plus "/" plus the file name plus ".jpg".
        // Because mService is used directly, rows can only be filled after the service is bound.
        posterNameStr += ".jpg";
        Util.log(TAG," == posterNameStr "+posterNameStr); 
        
        File captureFile = new File(posterNameStr);
        if (captureFile.exists())
        {
        	Bitmap bm = Util.createBitmap(posterNameStr);
        	imageBackground.setImageBitmap(bm);
        }
        else
        {	
            imageBackground.setBackgroundResource(R.drawable.pad_local_default_item);
        }
        
        ViewGroup.LayoutParams paraImage = imageBackground.getLayoutParams();
        ViewGroup.LayoutParams paraBlack = imageBlack.getLayoutParams();
        // The overlay keeps the unfinished share of the poster height. For example, a height of
        // 200 at 45% gives 200*55/100 = 110. This assumes the poster's layout height is a fixed
        // size.
        int new_height = paraImage.height*(100-(int)(long)amount)/100;
        Util.log(TAG," ==filename :" + task.mFileName + " height: "+paraImage.height+" progress:"
                + amount+"new:"+new_height);
        paraBlack.height = new_height;
        imageBlack.setLayoutParams(paraBlack);
        imageBlack.setVisibility(View.VISIBLE);
    }
    
    /**
     * Decodes the service callbacks and the adapter's storage-bar request. msg.obj is either the
     * task list or one TaskInfo, and arg1 holds a state, an error code, a task id or a count,
     * depending on what.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TaskInfo taskItem = null;
            Util.log(TAG, " handleMessage : msg.what " + msg.what);
            switch (msg.what)
            {
                // Replaces the task list while holding the lock the adapter reads under. The old
                // list is cleared before the new one from msg.obj takes its place.
                case 10000: {
                    synchronized (mSyncObj) {
                        if (null != mContent) {
                            mContent.clear();
                        }
                        
                        try {
                            mContent = (List<TaskInfo>) msg.obj;
                            
                            Util.log(TAG, "UPDATE_ALL_TASK");
                            mAdapter.notifyDataSetChanged();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                case 104:
                	// Marks the TaskInfo that came with the message as paused. The row is redrawn
                	// on the next getView.
                	taskItem = (TaskInfo) msg.obj;
                    if (taskItem != null)
                    {
                    	taskItem.mTaskState = TaskInfo.PAUSED;
                    }
                    break;
                case 106:
                	// Reloads the task's state from the service, which is skipped when the service
                	// is gone.
                	taskItem = (TaskInfo) msg.obj;
                         if (taskItem != null && mService != null)
                         {
                         	taskItem.mTaskState = mService.getTaskState(taskItem.mTaskId);
                         }
                    break;
                case 7:
                    try {
                        // Removes the task's cached view and the play record row whose _id equals
                        // the task id, which the engine sends in arg1, then closes the delete dialog.
                        int taskId = msg.arg1;
                        mDownloadHolder.remove(taskId);
                        
                        ContentResolver resolver = getContentResolver();
                        Uri uri = Uri.parse("content://com.cyvolio.apad.kankan.provider/normal_local_play_record");
                        resolver.delete(uri, " _id="
                                + taskId, null);
                       Util.log(TAG, " task.mTaskId : " + taskId + " uri : " + uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    dismissDialog();
                    break;
                // A pause request failed. The flag is cleared so the row can be tapped again. Code
                // 13 gives the "access denied" toast, and any other code is shown in decimal.
                case 105:
                    try {
                        TaskInfo taskInfo = (TaskInfo) msg.obj;
                        if (taskInfo != null)
                        {
                        	taskInfo.mIsOperating = false;
                        }
                        
                        dismissDialog();
                        if (msg.arg1 == 13)
                        	Toast.makeText(LocalActivity.this, "暂停任务失败,拒绝访问", Toast.LENGTH_SHORT).show();
                        else
                        	Toast.makeText(LocalActivity.this, "暂停任务失败,未知错误("+
                        			Integer.toString(msg.arg1, 10) +")", Toast.LENGTH_SHORT).show();
                        Util.log(TAG, " handleMessage msg.arg1: " + msg.arg1);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    break;
                // A start or resume request failed. Code 13 means access was denied if the SD card
                // is present, and otherwise that the card is missing. Code 3173 means the disk is
                // full, and any other code is shown in decimal.
                case 107:
                {
                    TaskInfo t = (TaskInfo) msg.obj;
                    if (t != null)
                    {
                    	t.mIsOperating = false;
                    }
                    dismissDialog();
                    if (msg.arg1 == 13)
                    {
                        if(Util.isSDCardExist())
                        {
                        	Toast.makeText(LocalActivity.this, "开始任务失败,拒绝访问", Toast.LENGTH_SHORT).show();
                        	break;
                        }
                        Toast.makeText(LocalActivity.this, "SD卡不存在，开始任务失败", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    
                    if (msg.arg1 == 3173)
                    {
                        Toast.makeText(LocalActivity.this, "磁盘空间不足，开始任务失败", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Toast.makeText(LocalActivity.this, "开始任务失败,未知错误("+
                    		Integer.toString(msg.arg1, 10) +")", Toast.LENGTH_SHORT).show();
                    break;
                }
        		// A task changed state, with the new state in arg1. The cached row's icon is
        		// updated and mIsOperating is cleared. A FAILED state with no SD card shows the
        		// "card removed" toast.
        		case 108:
        		{
        			int state = msg.arg1;
        			Util.log(TAG,"handleMessage taskState : "+state);
        			taskItem = (TaskInfo)msg.obj;
        			View view = getTaskItemView(taskItem);
            		if (null != view)
            		{
            			ImageView iconStatus    = (ImageView) view.findViewById(R.id.task_status_icon);
            			switch(state)
            			{
            				case TaskInfo.RUNNING:
            				{
            					if(taskItem.mIsOperating == true)
            					{
            						taskItem.mIsOperating = false;
            					}
            					Util.log(LOCAL_DOWNLOAD_TAG,"taskId = "+taskItem.mTaskId);
            					Util.log(LOCAL_DOWNLOAD_TAG,"mIsOperating = "+taskItem.mIsOperating);
            					iconStatus.setBackgroundResource(R.drawable.pad_local_task_download_status);
            				}
            				break;
            				case TaskInfo.WAITING:
            				{
            					if(taskItem.mIsOperating == true)
            					{
            						taskItem.mIsOperating = false;
            					}
            					Util.log(LOCAL_DOWNLOAD_TAG,"taskId = "+taskItem.mTaskId);
            					Util.log(LOCAL_DOWNLOAD_TAG,"mIsOperating = "+taskItem.mIsOperating);
            					iconStatus.setBackgroundResource(R.drawable.pad_local_task_wait_status);
            				}
            				break;
            				case TaskInfo.FAILED:{
            					taskItem.mIsOperating = false;
            					Util.log(LOCAL_DOWNLOAD_TAG,"taskId = "+taskItem.mTaskId);
            					Util.log(LOCAL_DOWNLOAD_TAG,"mIsOperating = "+taskItem.mIsOperating);
            					try{
                					iconStatus.setBackgroundResource(R.drawable.pad_local_task_pause_status);
                					Util.log(TAG," Util.isSDCardExist() : "+Util.isSDCardExist());
                					if (!Util.isSDCardExist())
                					{
                						Toast.makeText(LocalActivity.this, "SD卡拨出，下载失败", Toast.LENGTH_SHORT).show();
                					}
                				}catch (Exception e) {
                					e.printStackTrace();
                				}
            				}
            				break;
            				case TaskInfo.PAUSED:
            				{
            					// The dialog is only closed here when this task had a request
            					// pending, as the RUNNING tap leaves it.
            					if(taskItem.mIsOperating == true)
            					{
            						dismissDialog();
            						taskItem.mIsOperating = false;
            					}
            					Util.log(LOCAL_DOWNLOAD_TAG,"taskId = "+taskItem.mTaskId);
            					Util.log(LOCAL_DOWNLOAD_TAG,"mIsOperating = "+taskItem.mIsOperating);
            					iconStatus.setBackgroundResource(R.drawable.pad_local_task_pause_status);
            				}
            				break;
            				case TaskInfo.SUCCESS:
            				{
            					taskItem.mIsOperating = false;
            					Util.log(LOCAL_DOWNLOAD_TAG,"taskId = "+taskItem.mTaskId);
            					Util.log(LOCAL_DOWNLOAD_TAG,"mIsOperating = "+taskItem.mIsOperating);
            					iconStatus.setBackgroundResource(R.drawable.pad_local_task_success_status);
            				}
            				break;
            			}
            		}
        		}break;
        		
                // Redraws the storage bar. Other programs are total - available - (downloaded
                // bytes + Wi-Fi bytes). Both bars are out of 1000 of total. Example: total 1000
                // MB, 400 MB free, tasks 300 MB (200 MB downloaded), no Wi-Fi files: other is 400
                // MB, the primary bar about 399 and the secondary about 699.
                case UPDATE_TASK_INFO_BAR:
                    {
                        long total = Util.getTotalExternalMemorySize();
                        long available = Util.getAvailableExternalMemorySize();
                        long totalWifiTaskSize = getAllWifiTaskSize();
                        long totalNetTaskSize = (null==mContent)?0:getAllTaskSize();
                        long allTaskSize = totalNetTaskSize + totalWifiTaskSize;
                        long totalNetTaskDownloadSize = (null==mContent)?0:getAllTaskDownloadedSize();
                        long allTaskDownloadSize = totalNetTaskDownloadSize + totalWifiTaskSize;
                        long otherTaskSize = (total - available - allTaskDownloadSize);

                        int secondprogress = (int)(1000 * otherTaskSize/(total+1));
                        int progress = (int)(1000 * allTaskSize/(total+1) + secondprogress);
                        // arg1 is the item count from getCount, so 0 shows the empty-list
                        // background.
                        if(msg.arg1 == 0)
                        {
                            mNoTaskBackgroundView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            mNoTaskBackgroundView.setVisibility(View.GONE);
                        }

                        // Unit 3 fixes the labels to G, whatever their size.
                        mLocalVideoSpaceTextView.setText(convertFileSize(allTaskSize, 2, 3));
                        mOtherProgramSpaceTextView.setText(convertFileSize(otherTaskSize, 2, 3));
                        mTotalMemoryTextView.setText(convertFileSize(total, 2, 3));
                        mExtraMemoryTextView.setText(convertFileSize((total-allTaskSize-otherTaskSize), 2, 3));
                        mLocalContentProgressBar.setProgress(secondprogress);
                        mLocalContentProgressBar.setSecondaryProgress(progress);
                    }
                    break;
            }
        }
    };
    
    /**
     * Closes any earlier dialog, then shows a transparent-backed progress dialog that Back and
     * Search cannot close.
     */
    private void showDialog()
    {
        dismissDialog();
        try
        {
            mDialog = new ProgressDialog(LocalActivity.this);
            mDialog.setTitle(R.string.context_menu_title);
            mDialog.setMessage("正在操作中,请稍后...");
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    // Consumes Back and Search so the user cannot close the dialog while a
                    // request is pending. Only dismissDialog closes it.
                    if(KeyEvent.KEYCODE_BACK==keyCode ||KeyEvent.KEYCODE_SEARCH==keyCode)
                    {
                        return true;
                    }
                    
                    return false;
                }
            });
            mDialog.show();
            mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    /**
     * Does nothing when no dialog is open. mDialog is set to null after dismiss, so repeated calls
     * from several handler cases do nothing.
     */
    private void dismissDialog()
    {
        if (null != mDialog)
        {
            try
            {
                mDialog.dismiss();
                mDialog = null;
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
        }
    }
    
    /**
     * Shows the custom confirmation layout, which replaces the window content after show(). OK
     * maps pos to a download task or a cursor row the same way as a tap. If deleting throws,
     * cancel is not reached and the confirmation stays open.
     */
    private void deleteTaskDialog(final int pos)
    {
        final AlertDialog dlg = new AlertDialog.Builder(LocalActivity.this).create();
        dlg.show();

        Window window = dlg.getWindow();
        window.setContentView(R.layout.local_delete_dialog);
        
        ImageButton ok = (ImageButton)window.findViewById(R.id.local_delete_btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int downloadCnt = (mContent==null)?0:mContent.size();
                try
                {
                    int index = pos - downloadCnt;
                    
                    if (index < 0)
                    {
                        onDownloadItemSelected(MENU_DELETE_ID, pos);
                    }
                    else
                    {
                        onWifiItemSelected(MENU_DELETE_ID, index);
                    }
                    // Closes the confirmation only after the delete request was issued without an
                    // exception.
                    dlg.cancel();
                }
                catch (Exception e)
                {
                    // e.g. the row went in a requery: the progress dialog must not stay up
                    e.printStackTrace();
                    dismissDialog();
                }
            }
        });
        
        ImageButton cancel = (ImageButton)window.findViewById(R.id.local_delete_btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                     dlg.cancel();
                }
        });
    }
}
