/*
 * Checks BitmapUtil's compression and VCardUtils' QR card reading on pictures written as PNG files
 * into the app's cache folder. qr draws a ZXing matrix into a bitmap, png saves it, and read waits
 * for the callback's answer.
 */
package com.selvono.access.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selvono.access.AccessInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The bridge's picture helpers: compressed pictures fit the asked box, business cards are read from their QR code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessUtilTest {

	@Test
	public void bitmapFitsTheBoxKeepingRatioAndNeverGrows() throws Exception {
		// A 400x200 picture in a 100x100 box is scaled by 100/400 on both sides, giving 100x50.
		// The 40x20 one already fits and keeps its size, so it is never enlarged.
		Bitmap big = decode(BitmapUtil.bitmapToString(png("big", Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)), 100, 100, 80));
		assertEquals("100x50", big.getWidth() + "x" + big.getHeight());
		Bitmap small = decode(BitmapUtil.bitmapToString(png("small", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)), 100, 100, 80));
		assertEquals("40x20", small.getWidth() + "x" + small.getHeight());
	}

	@Test
	public void vCardFieldsOrErrorWithoutVCard() throws Exception {
		// The two TEL lines are expected to come back as one "tel" array of length 2.
		String card = "BEGIN:VCARD\nVERSION:3.0\nFN:张三\nTEL;TYPE=CELL:13800000001\nTEL;TYPE=WORK:0592-5550001\n"
				+ "EMAIL:zhangsan@corp.example\nEND:VCARD";
		JSONObject json = new JSONObject(read(qr("card", card)));
		assertEquals("张三", json.getString("fn"));
		assertEquals(2, json.getJSONArray("tel").length());
		assertEquals("zhangsan@corp.example", json.getString("email"));
		// A QR code holding a plain link is not a card, so the error callback fires and read
		// prefixes "error:".
		assertEquals("error:未识别到名片二维码", read(qr("text", "https://example.com")));
	}

	private static String read(String path) throws InterruptedException {
		// One slot is enough because each call answers once. poll waits up to ten seconds, and a
		// null result means no callback came, which fails the assertion.
		final BlockingQueue<String> q = new ArrayBlockingQueue<String>(1);
		VCardUtils.getInstance().upVCard(path, new AccessInstance.AccessCallBack() {
			public void success(String s) {
				q.add(s);
			}

			public void error(String msg) {
				q.add("error:" + msg);
			}
		});
		String s = q.poll(10, TimeUnit.SECONDS);
		assertTrue(s != null);
		return s;
	}

	private static String qr(String name, String text) throws Exception {
		// The UTF-8 hint lets the Chinese name be encoded and read back unchanged.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
				Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
		Bitmap bm = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				// A set matrix module becomes a black pixel and every other pixel is white.
				bm.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		return png(name, bm);
	}

	private static String png(String name, Bitmap bm) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}

	private static Bitmap decode(String base64) {
		byte[] b = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}
}
