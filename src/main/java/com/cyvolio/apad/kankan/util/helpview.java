/*
 * Builds a full-screen help overlay. setMainViewResource adds a full-size background image, and
 * setQuitViewResource adds an image in the top-right corner that hides the overlay when clicked.
 * Hiding sets the visibility to GONE, and nothing here shows the overlay again, so callers make it
 * visible when it is needed.
 */
package com.cyvolio.apad.kankan.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class helpview extends RelativeLayout {
    
    /**
     * Kept from the constructor so the child ImageViews can be created later.
     */
    private Context mContext;
    private ImageView mQuitView;
    private ImageView mMainView;
    


    public helpview(Context context) {
        super(context);
        mContext = context;
    }
    
    public helpview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    public helpview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        
    }
    
    /**
     * resId becomes the overlay's background. Each call adds another ImageView.
     */
    public void setMainViewResource(int resId) {
        mMainView = new ImageView(mContext);
        mMainView.setBackgroundResource(resId);
        // the image fills the overlay
        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);     
        layoutparams.alignWithParent = false;       
        mMainView.setLayoutParams(layoutparams);
        addView(mMainView);
    }
    
    public void setQuitViewResource(int resId) {
        mQuitView = new ImageView(mContext);
        mQuitView.setImageResource(resId);
        // the rules below pin it to the top-right corner
        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);     
        layoutparams.alignWithParent = true;   
        layoutparams.addRule(ALIGN_PARENT_TOP);
        layoutparams.addRule(ALIGN_PARENT_RIGHT);
        mQuitView.setLayoutParams(layoutparams);
        mQuitView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });
        addView(mQuitView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // any touch hides the help view
        setVisibility(View.GONE);
        // Returning true without calling super consumes every touch here, so no child receives it.
        return true;
    }

}
