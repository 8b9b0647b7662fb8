/*
 * Shows the twenty most recent play records from a content provider in a list, and lets the user
 * replay one, delete one, or clear them all. onCreate queries the record table once and keeps the
 * cursor in mCursor. The list adapter, the click handlers and the delete methods all read rows
 * from that same cursor by list position. Deletes go through the ContentResolver, and the cursor
 * carries a notification URI for the table, so the adapter can see the change and the list and
 * count follow. The cursor is closed in onDestroy.
 */
package com.cyvolio.apad.kankan;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.apad.kankan.provider.PlayRecordTable;

/**
 * 最近播放Activity
 */
public class PlayRecordActivity extends KankanActivity {
	/**
	 * Item ids are offset from Menu.FIRST, and onContextItemSelected matches on these same
	 * constants, so any new menu item needs a constant here and a case there.
	 */
	private static final int CONTEXT_MENU_GROUP = 0; //上下文菜单
	private static final int CONTEXT_MENU_PLAY_VIDEO_ID = Menu.FIRST;
	private static final int CONTEXT_MENU_DELETE_RECORD_ID = Menu.FIRST + 1;
	private static final int CONTEXT_MENU_CANCEL_ID = Menu.FIRST + 2;
	private Button mCleanButton = null;	//清空按钮
	private ImageButton mReturnButton = null;	//返回按钮
	private ListView mListView = null;	//列表
	private TextView mCountView = null;		//记录总数显示
	private LayoutInflater mInflater = null; 	//布局扩展器
	/**
	 * Owned by this activity from onCreate until onDestroy closes it; it is null if the query
	 * failed, and then every action below returns early.
	 */
	private Cursor mCursor = null;		//游标
	private Uri mUri = null;	//播放记录表的uri
	private KankanCursorAdapter mAdapter = null;
	
	/**
	 * 创建视图
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_record);
		
		mInflater = LayoutInflater.from(this);
		mCountView = (TextView)findViewById(R.id.play_record_count);
		mReturnButton = (ImageButton)findViewById(R.id.play_record_return_btn);
		mReturnButton.setOnClickListener(new View.OnClickListener() {	//返回按钮绑定按钮事件
			@Override
			public void onClick(View v) {
				finish();
			}			
		});
		
		mCleanButton = (Button)findViewById(R.id.play_record_clean);
		mCleanButton.setOnClickListener(new View.OnClickListener() {	//清空按钮绑定事件
			@Override
			public void onClick(View v) {
				showAlertDialog(R.string.play_record_clear_warn); //弹出清空警告框
			}
		});
		
		mListView = (ListView)findViewById(R.id.play_record_list);
		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				//对于每项条目选中时弹出来的上下文菜单进行初始化
				menu.setHeaderTitle(getResources().getString(R.string.context_menu_title));
				menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_DELETE_RECORD_ID, 
						0, getResources().getString(R.string.context_menu_delete));
				menu.add(CONTEXT_MENU_GROUP, CONTEXT_MENU_CANCEL_ID, 
						0, getResources().getString(R.string.context_menu_cancel));
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				playVideo(position);	//开始播放选中的影片
			}
		});
		
		ContentResolver cr = getContentResolver();
		String strUri = "content://com.cyvolio.apad.kankan.provider/normal_play_record";
		mUri = Uri.parse(strUri); 
		// Column order matters: playVideo and deleteRecord read index 2 as _id, and bindView reads
		// 0 for the name and 1 and 3 for the time text. The sort string also carries a limit, so
		// only the newest 20 rows by date_time are loaded.
		mCursor = cr.query(mUri, new String[]{"vedio_name", 
				"vedio_time", "_id",
				"vedio_length"}, 
				null, null, " date_time DESC limit 0,20");

		// With no cursor the list gets no adapter and stays empty.
		if(mCursor != null) {
			mAdapter = new KankanCursorAdapter(this, mCursor);
			// Ties the cursor to the table URI so notifications on it reach the cursor; the
			// two-argument CursorAdapter constructor requeries on such a change, which refreshes
			// both the rows and the count label.
			mCursor.setNotificationUri(cr, mUri);
			mListView.setAdapter(mAdapter);
		}
	}
	
	/**
	 * 上下文菜单选项的处理函数
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		boolean nRet = false; 
		// Returns true for the ids handled here so the event stops at this activity; cancel does
		// nothing beyond letting the menu close, and unknown ids return false for other handlers.
		switch(item.getItemId()) {
		case CONTEXT_MENU_PLAY_VIDEO_ID: //Play video.
			playVideo(menuInfo.position);
			nRet = true;
			break;
		case CONTEXT_MENU_DELETE_RECORD_ID: //Delete one video item.
			deleteRecord(menuInfo.position);
			nRet = true;
			break;
		case CONTEXT_MENU_CANCEL_ID: //Cancel.
			nRet = true;
			break;
		default:
			break;
		}
		return nRet;
	}
	
	/**
	 * 销毁
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mCursor != null) {
			mCursor.close();
		}
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onServiceRegistered() {
	}
	@Override
	protected void onServiceUnregistered() {
	}
	
	/**
	 * 播放视频文件
	 */
	private void playVideo(long position) {
		// Positions come from the list, which is backed by this cursor, so the same index selects
		// the row shown; moveToPosition fails for an out-of-range index and the call then does
		// nothing.
		if(mCursor == null || !mCursor.moveToPosition((int)position)) {
			return;
		}
		String id = mCursor.getString(2);
		Intent intent = new Intent();
		intent.setClass(PlayRecordActivity.this, PlayActivity.class);
		intent.putExtra(getResources().getString(R.string.intent_movie_id_name_str), id);
		intent.putExtra(getResources().getString(R.string.intent_play_mode_name_str), PlayActivity.PLAY_RECORD_PLAY_MODE);
		startActivity(intent);
	}
	
	/**
	 * 删除当前选中的记录项
	 */
	private void deleteRecord(long position) {
		if(mCursor == null || !mCursor.moveToPosition((int)position)) {
			return;
		}
		// Deletes by the row's _id; the list updates through the notification URI set in onCreate
		// once the provider signals the change.
		String id = mCursor.getString(2);
		ContentResolver cr = getContentResolver();
		cr.delete(mUri, " _id = '" + id + "'", null);
	}
	
	/**
	 * 删除所有的播放记录项
	 */
	private void deleteAllRecord() {
		// Skips the provider call when nothing is listed; passing a null selection deletes every
		// row under mUri.
		if(mCursor == null || mCursor.getCount() <= 0) return;
		ContentResolver cr = getContentResolver();
		cr.delete(mUri, null, null);
	}

	
	/**
	 * 弹出警告对话框
	 * @param msgId 消息文字资源
	 */
	public void showAlertDialog(int msgId) {
		// Both buttons dismiss the dialog, and only the positive one clears the records, after its
		// dismiss.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(msgId);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteAllRecord(); //删除所有的播放记录
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create().show();
	}
	
	/**
	 * 自定义Cursor表适配器
	 */
	private class KankanCursorAdapter extends CursorAdapter {

		public KankanCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}
		
		//重写于父类，以确定计数
		@Override
		public int getCount() {
			// CursorAdapter reports zero when it has no valid cursor. The list asks for the count
			// on every layout and data change, so the label follows the data; three rows format
			// the play_record_count string with 3.
			int iCount = super.getCount();
			String strCount = String.format(getResources().getString(R.string.play_record_count), iCount);
			if(!strCount.contentEquals(mCountView.getText())) mCountView.setText(strCount); //设置记录总数，只在变化时
			return iCount;
		}

		/**
		 * Cursor适配器，负责为每项数据更新用户界面各项元素的初值
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The reads below use mCursor, the cursor given to the adapter in onCreate, which the
			// adapter has already moved to the row being bound.
			if(cursor == null || cursor.getCount() == 0) return;
			TextView fileNameText = (TextView)view.findViewById(R.id.play_record_item_name);
			TextView playTimeText = (TextView)view.findViewById(R.id.play_record_item_time);
			//设置影片名
			fileNameText.setText(mCursor.getString(0));
			//设置观看时间
			playTimeText.setText(PlayRecordTable.getVideoTime(
					mCursor.getInt(1), mCursor.getInt(3)));
		}

		/**
		 * 为每项新建立UI视图
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Only inflates the row layout; bindView fills in the name and time views afterwards
			// for each position.
			View view = mInflater.inflate(R.layout.play_record_item, null);
			return view;
		}
		
	}
	
	/**
	 * 为数据库中添加一项记录
	 */
	@SuppressWarnings("unused")
	private void add() {
		ContentValues values = new ContentValues();
		values.put("_id", "1111");
		values.put("vedio_name", "变形金刚");
		values.put("vedio_time", "观看5分钟");
		
		ContentResolver cr = getContentResolver();
		cr.insert(mUri, values);
		values.clear();

	}

}
