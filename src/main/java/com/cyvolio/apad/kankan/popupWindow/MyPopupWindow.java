/*
 * Wraps a drop-down PopupWindow inflated from R.layout.popupwindow. It holds a hot/new toggle plus
 * any number of horizontal option rows added by addTextGalleryView. Every choice lives in the
 * single list mIndex: slot 0 holds the toggle (0 for hot, 1 for new), and each added row owns the
 * next slot, which stores the clicked position. Touch and click handlers write straight into that
 * list, and getSelectIndex returns it. show places the popup below a given view.
 */
package com.cyvolio.apad.kankan.popupWindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.apad.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class MyPopupWindow {
	private static final String TAG = "MyPopupWindow";
	private View mPopView;
	/**
	 * Slot 0 is the toggle; each added row appends one slot, and that slot number is also the
	 * row's gallery id.
	 */
	private List<Integer> mIndex = new ArrayList<Integer>();
	private Context context;
	private PopupWindow mPopup;
	MyButton mBtn_new,mBtn_hot;
	OnSelectedListener mListener;
	
	public interface OnSelectedListener{
		public void onSelected(MyPopupWindow myPopupWindow, List<Integer> index);
	}
	public MyPopupWindow(Context context,OnSelectedListener listener){
		this.context = context;
		this.mListener = listener;
		initPopupWindow();
	}
	
	public void initPopupWindow()
	{	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Slot 0 starts at 0, matching the hot button that is shown focused below.
		mIndex.add(0,0);
		mPopView =  inflater.inflate(R.layout.popupwindow,null);
		
		mBtn_new = (MyButton) mPopView.findViewById(R.id.btn_new);
		mBtn_hot = (MyButton) mPopView.findViewById(R.id.btn_hot);
		// Hot is the default choice: it starts focused while new starts with its plain background.
		mBtn_hot.setButtonState(true, R.drawable.filter_hot_focus);
		mBtn_new.setBackgroundResource(R.drawable.filter_new);
		
		mBtn_new.setOnTouchListener(new View.OnTouchListener() {
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The choice switches as soon as the finger lands; returning false leaves the
				// touch unconsumed so the button still handles it normally.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					mBtn_new.setButtonState(true, R.drawable.filter_new_focus);
					mIndex.set(0, 1);
					mBtn_hot.setButtonState(false, R.drawable.filter_hot);
				}
				return false;
			}
		});
		mBtn_hot.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					mBtn_hot.setButtonState(true, R.drawable.filter_hot_focus);
					mIndex.set(0, 0);
					mBtn_new.setButtonState(false, R.drawable.filter_new);
				}
				return false;
			}
		});
		
		// Full width and only as tall as its content, shown as a drop-down under the anchor view.
		mPopup = new PopupWindow(mPopView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.filter_bg));
		mPopup.setFocusable(true);
		mPopup.update();
	}
	/**
	 * Returns the live list rather than a copy, so later touches and clicks change what the caller
	 * holds.
	 */
	public List<Integer> getSelectIndex() {
		return mIndex;
	}
	public void setOnDismissListener(PopupWindow.OnDismissListener listener){
		mPopup.setOnDismissListener(listener);
	}
	public void show(View parent){
		mPopup.showAsDropDown(parent);
	}
	
	public boolean isShowing(){
		return mPopup.isShowing();
	}
	
	public void dismiss(){
		mPopup.dismiss();
	}
	
	public GridGallery addTextGalleryView(String text,List<String> arrayList) {
		// Appends this row's slot at the end, initialised to position 0; with only the toggle slot
		// present, the list grows to two entries and this row owns slot 1.
		mIndex.add(mIndex.size(), 0);
		// The inflated root must be a LinearLayout; each new row is appended after its existing
		// children.
		LinearLayout layout = (LinearLayout) mPopView;
		LinearLayout rowLayout = new LinearLayout(context);
		ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		marginLayoutParams.setMargins(5,0,0,20);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(marginLayoutParams);
		rowLayout.setLayoutParams(params);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView textView = new TextView(context);
		textView.setText(text.toCharArray(), 0, text.length());
		textView.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setTextColor(Color.BLACK);
		textView.setGravity(Gravity.CENTER);
		rowLayout.addView(textView);
		
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		relativeLayout.setBackgroundResource(R.drawable.filter_gallery_bg);
		relativeLayout.setGravity(Gravity.CENTER);
		
		HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
		horizontalScrollView.setHorizontalScrollBarEnabled(false);
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		margin.setMargins(0, 0, 10, 0);
		horizontalScrollView.setLayoutParams(new RelativeLayout.LayoutParams(margin));
		
		FrameLayout frameLayout = new FrameLayout(context);
		frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		LinearLayout linearLayout_child = new LinearLayout(context);
		// The strip is 70 pixels per option, matching the column width set below, so five options
		// give a 350-pixel-wide strip inside the horizontal scroll view.
		int width = arrayList.size()*70;
		linearLayout_child.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		linearLayout_child.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		
		GridGallery gallery = new GridGallery(context);
		gallery.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		gallery.setGravity(Gravity.CENTER_VERTICAL);
		gallery.setHorizontalSpacing(1);
		// One column per option puts every option of the row on a single line.
		gallery.setNumColumns(arrayList.size());
		gallery.setStretchMode(GridView.NO_STRETCH);
		gallery.setColumnWidth(70);
		// A fully transparent selector hides the grid's own selection highlight, leaving only the
		// backgrounds painted by the click handler.
		ColorDrawable drawable = new ColorDrawable();
		drawable.setAlpha(0);
		// The id is the index of the slot just appended, so the click handler can find its slot
		// from the parent's id; for the first row this is 1.
		gallery.setId(mIndex.size()-1);
		gallery.setSelector(drawable);
		GalleryAdapter adapter = new GalleryAdapter(context, arrayList);
		gallery.setAdapter(adapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int count = parent.getCount();
				int index = parent.getId();
				// Repaints every option so only the clicked one shows the focus background.
				for (int i = 0; i < count; i++) {
					 View v = parent.getChildAt(i);  
		             if (i == position) {  
		                 v.setBackgroundResource(R.drawable.filter_new_focus);
		             } else {  
		                 v.setBackgroundResource(R.drawable.filter_galleryitem_bg);
		             }
				}
				// Records the clicked position in this row's slot, for example position 3 in the
				// first row sets mIndex[1] to 3.
				mIndex.set(index, position);
			}
		});
		linearLayout_child.addView(gallery);
		frameLayout.addView(linearLayout_child);
		horizontalScrollView.addView(frameLayout);
		relativeLayout.addView(horizontalScrollView);
		rowLayout.addView(relativeLayout);
		layout.addView(rowLayout);
		return gallery;
	}
}
