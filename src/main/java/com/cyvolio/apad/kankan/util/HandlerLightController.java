/*
 * Dims the activity window directly to BRIGHTNESS while loading and restores system brightness
 * when done. The timeout does not touch the window. After TIMEOUT it sends an empty message to the
 * caller's handler, whose code decides what happens next.
 */
package com.cyvolio.apad.kankan.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public abstract class HandlerLightController extends LightController {
	private Handler m_timerHandler = null;
	public HandlerLightController(Activity act, Handler handler) {
		super(act);
		m_timerHandler = handler;
	}

	public void setBrightness(float fltBrightness){
		WindowManager.LayoutParams lp = m_act.getWindow().getAttributes(); 
		lp.screenBrightness = fltBrightness;  
		m_act.getWindow().setAttributes(lp);
	}
	
	public void startAction(){
		PreAction();
		m_bClickable = false;

		setBrightness(BRIGHTNESS);
		// Kept in mTimer, so finishAction cancels the timeout.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask()
		{
			public void run(){
				// Runs on the timer thread; the message moves the work to the handler's thread.
				Message msg = m_timerHandler.obtainMessage();
				msg.sendToTarget();
			}
		}, TIMEOUT ,java.lang.Integer.MAX_VALUE);
	}
	
	public void finishLoadingAction(){
		finishLightAction();
		NextAction();
	}
	
	public void finishLightAction(){
		finishAction();
		// BRIGHTNESS_OVERRIDE_NONE removes the window override so the system brightness applies
		// again.
		setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
	}
}
