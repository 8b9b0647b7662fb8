/*
 * A custom LinearLayout that inflates a vertical slider and a sound switch button, and uses both
 * to control the music stream volume through AudioManager. The slider's range and starting
 * position come from the stream's maximum and current volume. Slider moves set the volume
 * directly. The button mutes and restores it. Both keep mIsSoundOn and the button image in step
 * with whether the volume is zero.
 */
package com.cyvolio.apad.kankan.voiceControl;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyvolio.apad.kankan.R;
import com.cyvolio.apad.kankan.util.Util;

public class VoiceControl extends LinearLayout {

	private static final String TAG = "VoiceControl";
	private Context mContext;
	private VerticalSeekBar mVerticalSeekBar;
	private ImageButton mSoundSwitch;

	private AudioManager mAudioManager;
	/**
	 * True while the music volume is nonzero; both the slider listener and the switch click
	 * handler update it.
	 */
	private boolean mIsSoundOn = true;
	/**
	 * Volume saved when the switch mutes, and restored when it unmutes; it stays 0 until the first
	 * mute by the switch.
	 */
	private int mVoiceForSoundSwitch;

	public VoiceControl(Context context) {
		super(context);
		this.mContext = context;
		this.initView();
	}

	public VoiceControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.initView();
	}

	/**
	 * Called from both constructors after mContext is set, because the system services below are
	 * looked up through it.
	 */
	public void initView() {
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.play_voice_control, null);
		this.addView(view);

		/**
		 * 设置进度条及其监听
		 */
		mVerticalSeekBar = (VerticalSeekBar) view
				.findViewById(R.id.verticalseekbar);
		// The slider range matches the stream's volume steps, so progress maps one to one onto the
		// volume index; with a maximum of 15, progress 7 sets volume 7.
		mVerticalSeekBar.setMax(mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		Util.log(TAG, " m_iVoiceMax : " + mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		int current_voice = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		mVerticalSeekBar.setProgress(current_voice);
		Util.log(TAG, "current voice : " + current_voice);
		mVerticalSeekBar
				.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(VerticalSeekBar seekBar) {
					}

					public void onStartTrackingTouch(VerticalSeekBar seekBar) {
					}

					public void onProgressChanged(VerticalSeekBar seekBar,
							int progress, boolean fromUser) {
						Util.log(TAG, "mVerticalSeekBar onProgressChanged progress : "+progress);
						// Flag 0 changes the volume without showing the system volume panel.
						mAudioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, progress, 0);
						// Dragging to zero counts as muted, so the next switch press takes the
						// unmute branch and applies mVoiceForSoundSwitch.
						if (progress == 0) {
							mSoundSwitch
									.setBackgroundResource(R.drawable.pad_play_sound_off);
							mIsSoundOn = false;
						} else {
							mSoundSwitch
									.setBackgroundResource(R.drawable.pad_play_sound_on);
							mIsSoundOn = true;
						}
					}
				});

		/**
		 * 设置声音开关及其监听
		 */
		mSoundSwitch = (ImageButton) view.findViewById(R.id.sound_switch);
		// The switch's first state follows the volume read above, so it starts as off when the
		// stream is already silent.
		if (current_voice == 0) {
			mSoundSwitch.setBackgroundResource(R.drawable.pad_play_sound_off);
			mIsSoundOn = false;
		} else {
			mSoundSwitch.setBackgroundResource(R.drawable.pad_play_sound_on);
			mIsSoundOn = true;
		}
		mSoundSwitch.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// If the volume is on, the switch saves it and sets it to 0; otherwise it restores
				// the saved value.
				if (mIsSoundOn) {
					// 设置声音开关按钮显示状态
					mSoundSwitch
							.setBackgroundResource(R.drawable.pad_play_sound_off);
					// 记录开关前的音量，以供重新打开开关时使用
					mVoiceForSoundSwitch = mAudioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					Util.log(TAG, "Sound off!Old volume:"+ mVoiceForSoundSwitch);
					// 设置当前音量
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
							0);
					// 设置进度条显示状态
					mVerticalSeekBar.setProgress(0);
					mIsSoundOn = false;
				} else {
					// 设置声音开关按钮显示状态
					mSoundSwitch
							.setBackgroundResource(R.drawable.pad_play_sound_on);
					// 设置当前音量
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							mVoiceForSoundSwitch, 0);
					Util.log(TAG,"Sound on!New volume:" + mVoiceForSoundSwitch);
					// 设置进度条显示状态
					mVerticalSeekBar.setProgress(mVoiceForSoundSwitch);
					mIsSoundOn = true;
				}
			}
		});
	}
	
	/**
	 * Only moves the slider; the volume changes only through its change listener.
	 */
	public void setProgress(int progress){
		mVerticalSeekBar.setProgress(progress);
	}
}
