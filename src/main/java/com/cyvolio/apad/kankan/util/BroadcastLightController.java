/*
 * Dims the screen indirectly by broadcasting an intent on MainActivity.CHANNEL_ACTION. The
 * intent's extra, keyed by the brightness string, carries the resource id of turnDark or
 * turnNormal. startAction blocks clicks and ends the light action after TIMEOUT, while
 * finishLoadingAction ends it early and then runs NextAction.
 */
package com.cyvolio.apad.kankan.util;

import android.app.Activity;
import android.content.Intent;

import com.cyvolio.apad.kankan.MainActivity;
import com.cyvolio.apad.kankan.R;

import java.util.Timer;
import java.util.TimerTask;

public abstract class  BroadcastLightController extends LightController {
	private final int TURN_DARK = 0;
	private final int TURN_NORMAL = 1;
	
	public BroadcastLightController(Activity act) {
		super(act);
	}
	
	/**
	 * Values other than 0 and 1 send the broadcast with no brightness extra.
	 */
	public void sendBroadcastInfo(int iLight)
	{
		Intent intent = new Intent();
		switch(iLight)
		{
		case TURN_DARK:
			// The extra holds the resource id itself, not the resolved string.
			intent.putExtra(m_act.getResources().getString(R.string.brightness), R.string.turnDark);
			break;
		case TURN_NORMAL:
			intent.putExtra(m_act.getResources().getString(R.string.brightness), R.string.turnNormal);
			break;
		}
		
		intent.setAction(MainActivity.CHANNEL_ACTION);
		m_act.sendBroadcast(intent);
	}

	public void startAction(){
		PreAction();
		m_bClickable = false;

		sendBroadcastInfo(TURN_DARK);
		mTimer = new Timer();
		// With a period of Integer.MAX_VALUE the task effectively runs once, on the timer thread.
		// finishAction cancels it if loading finishes first.
		mTimer.schedule(new TimerTask()
		{
			public void run(){
				finishLightAction();
			}
		}, TIMEOUT ,java.lang.Integer.MAX_VALUE);
	}
	
	public void finishLoadingAction(){
		finishLightAction();
		NextAction();
	}
	
	public void finishLightAction(){
		finishAction();
		sendBroadcastInfo(TURN_NORMAL);
	}
}
