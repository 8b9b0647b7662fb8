/*
 * Supplies one centred black text view per string in the list to an adapter view, and reuses a
 * recycled view when one is handed in.
 */
package com.cyvolio.apad.kankan.popupWindow;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvolio.apad.kankan.R;

import java.util.List;

/**
 * The items of one filter row: one text per entry.
 */
public class GalleryAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Held by reference: changes to the caller's list show after notifyDataSetChanged.
	 */
	private List<String> mList;

	public GalleryAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id belongs to a different entry once the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view already has its layout, colour and background, so only a new one is
		// styled. The text is set every time because a recycled view still shows its old entry.
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = new TextView(mContext);
			textView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.BLACK);
			textView.setBackgroundResource(R.drawable.filter_galleryitem_bg);
		}
		textView.setText(mList.get(position));
		return textView;
	}
}
