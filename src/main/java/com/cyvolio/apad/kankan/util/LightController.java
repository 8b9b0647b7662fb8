/*
 * Base for screen-dimming controllers that holds the activity, a timeout timer and a clickable
 * flag. Subclasses clear the flag and start mTimer in startAction. finishAction restores the flag
 * and cancels the timer, and a second call finds mTimer null.
 */
package com.cyvolio.apad.kankan.util;

import android.app.Activity;

import java.util.Timer;

public abstract class LightController {
	/**
	 * In milliseconds, so 15000 is fifteen seconds.
	 */
	public final static int TIMEOUT = 15000;
	/**
	 * On the window brightness scale from 0 to 1.
	 */
	public final static float BRIGHTNESS = 0.5f;
	public final static int HANDLER_MODE = 0;
	public final static int BROADCAST_MODE = 1;
	
	protected Activity m_act = null;
	protected Timer mTimer = null; 
	protected boolean m_bClickable = true;
		
	public LightController(Activity act){
		m_act = act;
		m_bClickable = true;
	}
	
	public boolean IsClickable(){
		return m_bClickable;
	}
	
	abstract public void PreAction();
	abstract public void NextAction();
	public void startAction(){}
	public void finishLoadingAction(){}
	public void finishLightAction(){}
	
	public void finishAction(){
		m_bClickable = true;
		if (mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}
}
