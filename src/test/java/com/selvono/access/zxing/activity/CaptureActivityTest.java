package com.selvono.access.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.selvono.Host;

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
		Host.showQr(a, null); // no code in view: keep scanning
		// decoding turns false once the frame without a code is processed; the activity must still
		// be open then.
		assertTrue(host.waitFor(() -> !(Boolean) ReflectionHelpers.getField(a, "decoding"), 5000));
		assertFalse(a.isFinishing());

		Host.showQr(a, "https://example.com/扫码?id=42");
		// Only a frame holding a code ends the activity, with RESULT_OK and the full text,
		// non-ASCII part included.
		assertTrue(host.waitFor(a::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("https://example.com/扫码?id=42", shadowOf(a).getResultIntent().getStringExtra("result"));
	}
}
