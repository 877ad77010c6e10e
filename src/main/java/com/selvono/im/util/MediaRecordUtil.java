/*
 * Records voice messages as AMR-NB from the microphone through one shared MediaRecorder, and
 * reports a smoothed loudness level for the recording screen. All state lives in the single
 * instance, and every public method is synchronized on it. start replaces any running recording,
 * stop always releases the recorder, and getAmplitude reads 0 whenever no recorder is active.
 */
package com.selvono.im.util;

import android.media.MediaRecorder;

import com.selvono.utils.LogUtil;

import java.io.File;

/**
 * 语音消息录音 (AMR), 并提供音量给录音界面显示
 */
public class MediaRecordUtil {

	private static MediaRecordUtil instance = null;

	private MediaRecorder mRecorder = null;
	/** 音量的指数平滑值 */
	private double mEMA = 0.0;

	private MediaRecordUtil() {
	}

	public static synchronized MediaRecordUtil getIntance() {
		if (instance == null) {
			instance = new MediaRecordUtil();
		}
		return instance;
	}

	/**
	 * 开始录音到 path, 正在进行的录音先停止; 无法录音(如没有权限)时只记录日志
	 */
	public synchronized void start(String path) {
		stop();
		File parent = new File(path).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// The recorder's setup calls must run in this order: source, output format, encoder,
		// output file, prepare, then start.
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(path);
			mRecorder.prepare();
			mRecorder.start();
			mEMA = 0.0;
		} catch (Exception e) {
			LogUtil.exception(e);
			// On failure the recorder is released and cleared, so stop becomes a no-op and
			// getAmplitude returns 0.
			mRecorder.release();
			mRecorder = null;
		}
	}

	public synchronized void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// 录音时间过短时 stop 会抛异常
				LogUtil.exception(e);
			}
			// release runs even when stop threw, so the native recorder is freed for very short
			// recordings too.
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * 当前音量, 约 0~12 (最大振幅 32767 / 2700), 经平滑处理; 没有录音时为 0
	 */
	public synchronized double getAmplitude() {
		if (mRecorder == null) {
			return 0;
		}
		// getMaxAmplitude reports the peak since the previous call, so the value depends on how
		// often the screen polls.
		double amp = mRecorder.getMaxAmplitude() / 2700.0;
		// New readings weigh 0.6 against 0.4 for the old value. For example, a previous 5 and a
		// new reading of 10 give 0.6*10 + 0.4*5 = 8.
		mEMA = 0.6 * amp + 0.4 * mEMA;
		return mEMA;
	}
}
