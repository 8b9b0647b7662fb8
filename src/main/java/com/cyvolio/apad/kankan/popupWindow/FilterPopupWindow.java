/*
 * Shows a full-screen popup with two vertical columns of toggle buttons, one for time filters and
 * one for region filters, each built from a CategoryInfo.Filter field list. addTimeButtons and
 * addRegionButtons rebuild their column and seed both the pending index (mTime or mRegion) and the
 * committed one in mSelectedIndex. A button click moves only the highlight and the pending index.
 * The OK button commits both pending indexes and dismisses, while a tap on the background
 * dismisses without committing. Callers read the committed pair through getSelectedIndex.
 */
package com.cyvolio.apad.kankan.popupWindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cyvolio.apad.kankan.R;
import com.cyvolio.apad.kankan.channel.CategoryInfo;
import com.cyvolio.apad.kankan.util.Util;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class FilterPopupWindow extends PopupWindow{
	private static final String TAG = "FilterPopupWindow";
	private View mPopView;
	private View mBackgroundView;
	private ScrollView mTimeScroll;
	private ScrollView mRegionScroll;
	private Context context;
	/**
	 * Kept in display order, so a button's list position is the filter index that its click
	 * handler records.
	 */
	private List<Button> mTimeButtonList = new ArrayList<Button>();
	private List<Button> mRegionButtonList = new ArrayList<Button>();
	private ImageButton mOkButton;
	/**
	 * Committed selection, changed only by OK or by rebuilding a column.
	 */
	private TimeAndRegion mSelectedIndex = new TimeAndRegion();
	/**
	 * Pending indexes, updated by clicks and copied into mSelectedIndex only by OK.
	 */
	public int mTime = 0;
	public int mRegion = 0;
	
	public FilterPopupWindow(Context context,View popView)
	{
		// Fills the whole screen so the background view can catch taps outside the button columns.
		super(popView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		Util.log(TAG, "FilterPopupWindow");
		this.context = context;
		this.mPopView = popView;
		initPopupWindow();
		setFocusable(true);
		update();
	}
	
	public void initPopupWindow()
	{
		Util.log(TAG, "initPopupWindow");
		
		// The popup view must contain these ids; both lookups run from the constructor.
		mOkButton = (ImageButton) mPopView.findViewById(R.id.time_and_region_ok_btn);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.log(TAG, "mOkButton pressed; save time and region index; dismiss popupwindow");
				mSelectedIndex.time = mTime;
				mSelectedIndex.region = mRegion;
				FilterPopupWindow.this.dismiss();
			}
		});
		
		mBackgroundView = mPopView.findViewById(R.id.filter_background_view);
		mBackgroundView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Util.log(TAG, "Background View Pressed. PopUpWindow Dismiss...");
				// Unconfirmed clicks are not committed here, so getSelectedIndex still reports the
				// last OK or the seeded indexes.
				FilterPopupWindow.this.dismiss();
			}
		});
	}
	
	public void addTimeButtons(CategoryInfo.Filter filter,int index)
	{
		Util.log(TAG, "addTimeButtons");
		mTime = index;
		// The shown filter stays selected until OK picks another, so a dismiss alone keeps it.
		mSelectedIndex.time = index;
		mTimeScroll = (ScrollView) mPopView.findViewById(R.id.time_scroll);
		// A ScrollView holds a single child, so old buttons are removed before the column is
		// rebuilt for a new filter.
		if(mTimeScroll.getChildCount() != 0)
		{
			mTimeScroll.removeAllViews();
		}
		RelativeLayout layout = new RelativeLayout(context);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		mTimeButtonList.clear();
		int len = filter._field_list.size();
		for(int i=0;i<len;i++)
		{
			Button button = new Button(context);
			// Ids 300 + i give each button an id that the next one's BELOW rule refers to; for
			// example, the third button gets id 302 and sits below id 301.
			button.setId(i + 300);
			mTimeButtonList.add(button);
			final CategoryInfo.Filter.Field field = filter._field_list.get(i);
			String text = field._text;
			button.setText(text);
			button.setTextSize(14);
			// An index outside 0..len-1 highlights no button, yet mTime and the committed time
			// still hold it.
			if(i == index){
				button.setBackgroundResource(R.drawable.pad_time_and_region_btn_down);
				button.setTextColor(Color.rgb(255, 255, 255));
			}
			else{
				button.setBackgroundResource(R.drawable.pad_time_and_region_btn);
				button.setTextColor(Color.rgb(177, 177, 177));
			}
			
			// These raw layout values are pixels: each button is 65 wide and 39 high.
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(65,39);
			if(i == 0){
				lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}else{
				lParams.addRule(RelativeLayout.BELOW, mTimeButtonList.get(i-1).getId());
			}
			layout.addView(button, lParams);
			
			Util.log(TAG, "add the button:"+text);
			
			button.setOnClickListener(new View.OnClickListener() {		
				@SuppressLint("NewApi") @Override
				public void onClick(View v) {
					Util.log(TAG, "Channel Time Button:"+text+"pressed");
					int buttonCount = mTimeButtonList.size();
					// Repaints every button so only the clicked one stays highlighted; its list
					// position becomes mTime, so clicking the button with id 302 sets mTime to 2.
					for (int i = 0; i < buttonCount; i++) {
						Button tempButton = mTimeButtonList.get(i);
						if (tempButton == v) {
							tempButton.setBackgroundResource(R.drawable.pad_time_and_region_btn_down);
							tempButton.setTextColor(Color.rgb(255, 255, 255));
							mTime = i;
						} else {
							tempButton.setBackgroundResource(R.drawable.pad_time_and_region_btn);
							tempButton.setTextColor(Color.rgb(177, 177, 177));
						}
					}
				}
			});
		}
		mTimeScroll.addView(layout,layoutParams);
		Util.log(TAG, "add the layout to time scroll view");
	}
	
	public void addRegionButtons(CategoryInfo.Filter filter,int index){
		Util.log(TAG, "addRegionButtons");
		mRegion = index;
		// Seeds the pending and committed region just as addTimeButtons does for time.
		mSelectedIndex.region = index;
		mRegionScroll = (ScrollView) mPopView.findViewById(R.id.region_scroll);
		if(mRegionScroll.getChildCount() != 0)
		{
			mRegionScroll.removeAllViews();
		}
		RelativeLayout layout = new RelativeLayout(context);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		mRegionButtonList.clear();
		int len = filter._field_list.size();
		for(int i=0;i<len;i++)
		{
			Button button = new Button(context);
			// Region buttons number their ids from 400 and chain them with the same BELOW rule.
			button.setId(i + 400);
			mRegionButtonList.add(button);
			final CategoryInfo.Filter.Field field = filter._field_list.get(i);
			String text = field._text;
			button.setText(text);
			button.setTextSize(14);
			if(i == index){
				button.setBackgroundResource(R.drawable.pad_time_and_region_btn_down);
				button.setTextColor(Color.rgb(255, 255, 255));
			}
			else{
				button.setBackgroundResource(R.drawable.pad_time_and_region_btn);
				button.setTextColor(Color.rgb(177, 177, 177));
			}
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(65,39);
			if(i == 0){
				lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}else{
				lParams.addRule(RelativeLayout.BELOW, mRegionButtonList.get(i-1).getId());
			}
			layout.addView(button, lParams);
			
			Util.log(TAG, "add the button:"+text);
			
			button.setOnClickListener(new View.OnClickListener() {		
				@SuppressLint("NewApi") @Override
				public void onClick(View v) {
					Util.log(TAG, "Channel Region Button:"+text+"pressed");
					int buttonCount = mRegionButtonList.size();
					for (int i = 0; i < buttonCount; i++) {
						Button tempButton = mRegionButtonList.get(i);
						if (tempButton == v) {
							tempButton.setBackgroundResource(R.drawable.pad_time_and_region_btn_down);
							tempButton.setTextColor(Color.rgb(255, 255, 255));
							// The clicked button's list position becomes the pending region,
							// committed only by OK.
							mRegion = i;
						} else {
							tempButton.setBackgroundResource(R.drawable.pad_time_and_region_btn);
							tempButton.setTextColor(Color.rgb(177, 177, 177));
						}
					}
				}
			});
		}
		mRegionScroll.addView(layout,layoutParams);
		Util.log(TAG, "add the layout to region scroll view");
	}
	
	/**
	 * Indexes into the time and region field lists, as last committed.
	 */
	public class TimeAndRegion implements Cloneable{
		public int time = 0;
		public int region = 0;
	}
	
	public TimeAndRegion getSelectedIndex(){
		Util.log(TAG, "getSelectedIndex: timeIndex="+mSelectedIndex.time+"; regionIndex="+mSelectedIndex.region);
		// Returns the live object rather than a copy, so a later OK changes values a caller
		// already holds.
		return mSelectedIndex;
	}
}
