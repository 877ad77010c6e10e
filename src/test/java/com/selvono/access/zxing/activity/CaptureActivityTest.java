package com.selvono.access.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selvono.Host;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The scanner decodes preview frames until one holds a QR code, then returns its text as "result". */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	@Test
	public void decodesPreviewFrameAndReturnsText() throws Exception {
		Host host = new Host();
		final CaptureActivity a = host.launch(CaptureActivity.class);
		int w = 240, h = 240;
		Camera camera = ReflectionHelpers.getField(a, "camera");
		Camera.Parameters p = camera.getParameters();
		p.setPreviewSize(w, h);
		camera.setParameters(p);
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		shadowOf(camera).invokePreviewCallback(frame); // no code in view: keep scanning
		assertTrue(host.waitFor(() -> !(Boolean) ReflectionHelpers.getField(a, "decoding"), 5000));
		assertFalse(a.isFinishing());

		BitMatrix m = new QRCodeWriter().encode("https://example.com/扫码?id=42", BarcodeFormat.QR_CODE, w, h,
				Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				frame[y * w + x] = m.get(x, y) ? 0 : (byte) 255;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(host.waitFor(a::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("https://example.com/扫码?id=42", shadowOf(a).getResultIntent().getStringExtra("result"));
	}
}
