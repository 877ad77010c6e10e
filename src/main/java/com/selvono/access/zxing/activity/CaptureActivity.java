/*
 * Scans QR codes from the camera preview. Each preview frame reaches onPreviewFrame, and the
 * decoding flag lets only one frame at a time be decoded on a worker thread. The result is posted
 * back to handleResult on the main thread. Type 1 returns the first code found and closes. Type 2
 * keeps scanning, passes each new code to the shared AccessInstance callback, and shows a value
 * the page can refresh through the REFRESH_SCAN broadcast. The camera opens in onResume and is
 * released in onPause.
 */
package com.selvono.access.zxing.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jomoo.imobile.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selvono.access.AccessInstance;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫二维码:相机预览帧(NV21)交给zxing识别。
 * type 1:扫到一个码后以extra "result"返回;type 2:连续扫码,每个结果交给AccessInstance的回调,
 * as_camera_result_txt显示页面传来的value(扫码界面打开时页面经REFRESH_SCAN广播刷新)
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private int type;
	private Camera camera;
	private SurfaceHolder holder;
	private boolean hasSurface;
	/**
	 * True from the moment a frame is accepted until handleResult allows decoding again; frames
	 * that arrive meanwhile are dropped.
	 */
	private boolean decoding;
	private String reported; // type 2: the code in view that was handed over last
	private TextView resultTxt;
	/**
	 * Created with the activity on the main thread, so posted results run there and can touch
	 * views and fields without locking.
	 */
	private final Handler mHandler = new Handler();
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			resultTxt.setText(intent.getStringExtra("value"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.as_camera);
		type = getIntent().getIntExtra("type", 1);
		resultTxt = (TextView) findViewById(R.id.as_camera_result_txt);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		if (type == 2) {
			// isShowScan marks that a continuous scan screen is open. onDestroy clears it, and
			// unregisters the receiver, under the same type check.
			AccessInstance.isShowScan = true;
			resultTxt.setText(getIntent().getStringExtra("value"));
			registerReceiver(refreshReceiver, new IntentFilter(PubConstant.REFRESH_SCAN));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			camera.setDisplayOrientation(90);
			Camera.Parameters p = camera.getParameters();
			List<String> modes = p.getSupportedFocusModes();
			// Continuous focus is set only when the device lists it; otherwise the default focus
			// mode stays.
			if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(p);
			}
			camera.setPreviewCallback(this);
		} catch (RuntimeException e) {
			LogUtil.exception(e);
			Toast.makeText(this, R.string.scan_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Starts preview here if the surface was created before the camera opened; otherwise
		// surfaceCreated starts it.
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The preview callback is cleared before release so that no frame is delivered for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (type == 2) {
			AccessInstance.isShowScan = false;
			unregisterReceiver(refreshReceiver);
		}
	}

	private void startPreview() {
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (IOException e) {
				LogUtil.exception(e);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		if (decoding) {
			return;
		}
		decoding = true;
		// The preview size is read before the worker starts, and the worker then decodes the frame
		// bytes with these dimensions.
		final Camera.Size size = cam.getParameters().getPreviewSize();
		new Thread() {
			@Override
			public void run() {
				String text = null;
				try {
					// Uses the luminance plane at the start of the NV21 frame across the whole
					// preview, without cropping or rotating it.
					text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
							new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
									size.width, size.height, false))), hints).getText();
				} catch (ReaderException e) {
				}
				final String result = text;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						handleResult(result);
					}
				});
			}
		}.start();
	}

	private void handleResult(String text) {
		// A null result clears reported, so the same code shown again counts as new, and the next
		// frame may be decoded at once.
		if (text == null) {
			reported = null; // no code in view: the next one is new
			decoding = false;
		} else if (type == 2) {
			AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(this).getAccessCallBack();
			// 同一个码停留在画面里时不重复回调
			if (callBack != null && !text.equals(reported)) {
				callBack.success(text);
			}
			reported = text;
			// After a hit, decoding stays blocked for 1500 ms, so while a code is in view scanning
			// resumes at most about every 1.5 seconds.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					decoding = false;
				}
			}, 1500);
		} else {
			// Any type other than 2 returns the text as "result" and closes the screen.
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		}
	}
}
