/*
 * Shows a dialog that records a voice clip into a new AMR file, plays it back, and on save passes
 * its path to the AccessInstance callback, or on cancel or close reports an error. A single state
 * field moves PREPARE→RECORDING→READY→PLAYING→READY as the record image is tapped, and each step
 * swaps the note text and the icon. A Timer counts recording seconds into minute and second, and a
 * background thread counts them down during playback. Both post their text to mHandler rather than
 * setting the views themselves. Built with a path, the dialog only plays that file.
 */
package com.selvono.access.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.access.AccessInstance;
import com.selvono.utils.FilePathUtils;
import com.selvono.im.util.MediaRecordUtil;
import com.selvono.utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class AccessRecordDialog extends Dialog implements android.view.View.OnClickListener {
	protected String		TAG			= getClass().getName();
	
	/**
	 * The states are ordered so that save can test state >= READY to accept only a finished or
	 * playing clip.
	 */
	public static final int	PREPARE		= 0;
	public static final int	RECORDING	= 1;
	public static final int	READY		= 2;
	public static final int	PLAYING		= 3;
	/**
	 * Message codes for mHandler: TIME carries the text for tvTime, and PLAYOK marks the end of
	 * playback.
	 */
	private static final int TIME = 1;
	private static final int PLAYOK = 5;
	
	private LinearLayout loTime;
	private TextView tvTime;
	private ImageView ivRecord;
	private TextView tvNote;
	private Button btnSave;

	/**
	 * Length of the last recording, or of the file in play-only mode. The recording timer advances
	 * it, and playback reads it as the countdown start and to restore the display.
	 */
	private int minute;
	private int second;
	
	private MediaRecordUtil mRecorder;
	private MediaPlayer mMediaPlayer;
	private Timer timer;
	/**
	 * Set by the play-only constructor or anew by each startRecord, and handed to the callback on
	 * save.
	 */
	private String mFileSavePath;
	public Context mContext;
	
	/**
	 * True only when the dialog is built with a path; it hides the bottom buttons and makes the
	 * delete action do nothing.
	 */
	private boolean playOnly = false;
	
	private int state = PREPARE;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case TIME:
				tvTime.setText(String.valueOf(msg.obj));
				break;
			// Playback ended: return to READY and show the full length again, e.g. minute 2 and
			// second 5 as 02'05''.
			case PLAYOK:
				state = READY;
				tvNote.setText(mContext.getString(R.string.play));
				ivRecord.setImageResource(R.drawable.record_play_seletor);
				tvTime.setText(String.format("%02d'%02d''", minute,second));
				break;
			}
		};
	};

	
	public AccessRecordDialog(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * Fields are set before init() because initView() reads playOnly and mFileSavePath.
	 */
	public AccessRecordDialog(Context context, String path) {
		super(context);
		mFileSavePath = path;
		mContext = context;
		playOnly = true;
		state = READY;
		init();
	}

	private void init() {
		setContentView(R.layout.as_dialog_voice);
		getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
		initView();
		mRecorder = MediaRecordUtil.getIntance();
	}
	
	
	private void initView(){
		loTime = (LinearLayout) findViewById(R.id.layout_time);
		tvTime = (TextView) findViewById(R.id.tv_record);
		ivRecord = (ImageView) findViewById(R.id.image_record);
		ivRecord.setOnClickListener(this);
		ivRecord.setImageResource(R.drawable.record_start_seletor);
		tvNote = (TextView) findViewById(R.id.tv_note);
		btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(this);
		
		findViewById(R.id.layout_btn_close).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		
		loTime.findViewById(R.id.iv_del).setVisibility(View.GONE);
		if(playOnly){
			tvNote.setText(mContext.getString(R.string.play));
			ivRecord.setImageResource(R.drawable.record_play_seletor);
			findViewById(R.id.layout_bottom).setVisibility(View.GONE);
			// Opens the file only to read its length. getDuration() is in milliseconds, so 125000
			// ms gives 125 s, which is second 5 and minute 2. Any failure hides the play control
			// and the time and shows the no-file note.
			try {
				MediaPlayer mp = new MediaPlayer();   
				mp.setDataSource(mFileSavePath);
				mp.prepare();
				second = mp.getDuration()/1000%60;
				minute = mp.getDuration()/1000/60;
				loTime.setVisibility(View.VISIBLE);
				tvTime.setText(String.format("%02d'%02d''", minute,second));
				mp.release();
			} catch (Exception e) {
				LogUtil.exception(e);
				ivRecord.setVisibility(View.GONE);
				loTime.setVisibility(View.GONE);
				tvNote.setText(mContext.getString(R.string.record_no_file));
			}
		}else{
			// INVISIBLE keeps the time row's space in the layout until recording starts; a later
			// tap on the row resets the clip.
			loTime.setVisibility(View.INVISIBLE);
			loTime.setOnClickListener(this);
		}
	}
	

	@Override
	public void onClick(View v) {
		// Cancel and close both report an error with an empty message before closing.
		if(v.getId()==R.id.btn_cancel || v.getId()==R.id.layout_btn_close){
			AccessInstance.AccessCallBack back = AccessInstance.getInstance(mContext).getAccessCallBack();
			if (back != null) {
				back.error("");
			}
			dismiss();
		}else if(v.getId()==R.id.btn_save){
			// Save acts only in READY or PLAYING. Running playback is stopped first, then the
			// current path goes to the callback.
			if(state>=READY){
				if(state==RECORDING) 	stopRecord();
				if(state==PLAYING) 	stopMediaPlay();
				AccessInstance.AccessCallBack back = AccessInstance.getInstance(mContext).getAccessCallBack();
				if (back != null) {
					back.success(mFileSavePath);
				}
				dismiss();
			}
		}else if(v.getId()==R.id.layout_time){//删除
			// Ignored while recording and in play-only mode; otherwise it returns to PREPARE and
			// greys out save.
			if(!playOnly){
				if (state != RECORDING) {
					if(state==PLAYING) 	stopMediaPlay();
					state = PREPARE;
					tvNote.setText(mContext.getString(R.string.record_start));
					ivRecord.setImageResource(R.drawable.record_start_seletor);
					loTime.setVisibility(View.INVISIBLE);
					btnSave.setTextColor(Color.parseColor("#aaaaaa"));
					loTime.findViewById(R.id.iv_del).setVisibility(View.GONE);
				}
			}
		}else if(v.getId()==R.id.image_record){
			// Each tap on the record image moves the state one step.
			switch (state) {
			case PREPARE:
				state = RECORDING;
				//有可能当前正在播放
				stopMediaPlay();
				// Every recording gets a freshly named file, and the clock restarts from zero.
				startRecord();
				startTimer();
				tvNote.setText(mContext.getString(R.string.record_stop));
				ivRecord.setImageResource(R.drawable.record_stop_seletor);
				loTime.setVisibility(View.VISIBLE);
				break;
			case RECORDING:
				// Stopping keeps minute and second as the clip length for playback, shows the
				// delete icon and turns save blue.
				state = READY;
				stopTimer();
				stopRecord();
				tvNote.setText(mContext.getString(R.string.play));
				ivRecord.setImageResource(R.drawable.record_play_seletor);
				btnSave.setTextColor(Color.parseColor("#3c8dda"));
				loTime.findViewById(R.id.iv_del).setVisibility(View.VISIBLE);
				break;
			case READY:
				state = PLAYING;
				mediaPlay();
				startCountDown();
				tvNote.setText(mContext.getString(R.string.stop));
				ivRecord.setImageResource(R.drawable.record_stop_seletor);
				break;
			case PLAYING:
				// The countdown thread sees the state change and exits, and the full length is
				// shown again.
				state = READY;
				stopMediaPlay();
				tvNote.setText(mContext.getString(R.string.play));
				ivRecord.setImageResource(R.drawable.record_play_seletor);
				tvTime.setText(String.format("%02d'%02d''", minute,second));
				break;
				
			default:
				break;
			}
		}
	}

	
	private void startRecord(){
		// The file name is the current time in milliseconds plus .amr, under the default record
		// directory.
		mFileSavePath = FilePathUtils.getIntance(mContext).getDefaultRecordPath() + "/" + System.currentTimeMillis() + ".amr";
		mRecorder.start(mFileSavePath);
	}
	
	private void stopRecord(){
		mRecorder.stop();
	}
	
	
	private void mediaPlay(){
		try {
			// A new player is made for each playback; its completion listener posts PLAYOK so the
			// view reset runs on the handler's thread.
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(mFileSavePath);
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer arg0) {
					mHandler.sendEmptyMessage(PLAYOK);
				}
			});
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}
	
	private void stopMediaPlay(){
		// The player is released directly, and nulling the field makes later calls no-ops, so
		// callers may invoke this whether or not anything is playing.
		if(mMediaPlayer!=null){
			try {
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception e) {
				LogUtil.exception(e);
			}
		}
	}
	
	/**
	 * Resets the count, then ticks once a second starting at once, so the first tick shows
	 * 00'01''. When second reaches 60 it wraps to 0 and minute grows, e.g. 00'59'' then 01'00''.
	 */
	private void startTimer(){
		minute = 0;
		second = 0;
		timer = new Timer();
		tvTime.setText("00'00''");
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				second++;
				if(second==60){
					second = 0;
					minute++;
				}
				Message msg = mHandler.obtainMessage();
				msg.what = TIME;
				msg.obj = String.format("%02d'%02d''", minute,second);
				mHandler.sendMessage(msg);
			}
		}, 0, 1000);
	}
	
	/**
	 * Expects a timer started by startTimer; cancel stops further ticks.
	 */
	private void stopTimer(){
		timer.cancel();
		timer = null;
	}
	
	
	/**
	 * Counts down once a second: from 01'02'' it shows 01'01'' and 01'00'', then borrows a minute
	 * for 00'59''. After 00'00'' the next step leaves tmpSec at -1 with no minute left, so it
	 * breaks. It also stops as soon as state leaves PLAYING.
	 */
	private void startCountDown(){
		tvTime.setText(String.format("%02d'%02d''", minute,second));
		new Thread(){
			public void run() {
				// Works on copies so that minute and second keep the full length for the reset
				// after playback.
				int tmpMin = minute;
				int tmpSec = second;
				while(tmpSec>-1 && state==PLAYING){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						LogUtil.exception(e);
					}
					tmpSec--;
					if(tmpSec==-1){
						if(tmpMin>0){
							tmpMin--;
							tmpSec = 59;
						}
					}
					if(tmpSec<0){
						break;
					}
					Message msg = mHandler.obtainMessage();
					msg.what = TIME;
					msg.obj = String.format("%02d'%02d''", tmpMin,tmpSec);
					mHandler.sendMessage(msg);
				}
			};
		}.start();
	}
	
	/**
	 * Stops a recording (and its clock) or playback that is still running before the dialog closes.
	 * Any failure is logged, so the dialog still closes.
	 */
	@Override
	public void dismiss() {
		try {
			if(state==RECORDING) {	stopTimer(); stopRecord(); }
			if(state==PLAYING) 		stopMediaPlay();
		} catch (Exception e) {
			LogUtil.exception(e);
		}
		super.dismiss();
	}


}
