/*
 * Reads a QR code from a card photo and, if its text is a vCard, converts it to JSON for an
 * AccessCallBack. upVCard does the work on a new thread, so the callback runs off the main thread.
 * readQRCode decodes the image to at most 1600x1600 and passes its ARGB pixels to zxing, and parse
 * flattens the vCard lines into lowercase keys. An undecodable image, a missing QR code and
 * non-vCard text all end in the same error callback.
 */
package com.selvono.access.util;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selvono.access.AccessInstance;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * 名片识别云服务的替身(stand-in):不上传照片,只读取名片照片上的vCard二维码,
 * 字段以JSON(属性名小写,如fn、tel、email、org)交给回调
 */
public class VCardUtils {
	private static VCardUtils instance;

	public static VCardUtils getInstance() {
		if (instance == null) {
			instance = new VCardUtils();
		}
		return instance;
	}

	public void upVCard(final String imagePath, final AccessInstance.AccessCallBack callBack) {
		new Thread() {
			@Override
			public void run() {
				JSONObject card = null;
				try {
					card = parse(readQRCode(imagePath));
				} catch (JSONException e) {
				}
				if (card == null) {
					callBack.error("未识别到名片二维码");
				} else {
					callBack.success(card.toString());
				}
			}
		}.start();
	}

	/**
	 * Returns null when the file cannot be decoded or no QR code is found, and parse then returns
	 * null as well.
	 */
	private static String readQRCode(String path) {
		Bitmap bm = BitmapUtil.decode(path, 1600, 1600);
		if (bm == null) {
			return null;
		}
		int w = bm.getWidth(), h = bm.getHeight();
		int[] pixels = new int[w * h];
		bm.getPixels(pixels, 0, w, 0, 0, w, h);
		bm.recycle();
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		// The UTF-8 hint lets non-ASCII names and addresses in the code come through intact.
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			return new QRCodeReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	/**
	 * vCard文本转JSON,同名属性(多个电话等)成数组;不是vCard或没有字段时返回null
	 */
	static JSONObject parse(String text) throws JSONException {
		if (text == null || !text.trim().toUpperCase(Locale.US).startsWith("BEGIN:VCARD")) {
			return null;
		}
		JSONObject card = new JSONObject();
		// Unfolds continuation lines first, meaning a line break followed by a space or tab,
		// because vCard folds long values that way; the text is then split into logical lines.
		for (String line : text.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
			int colon = line.indexOf(':');
			// Lines with no colon, or with the colon first, have no property name and are skipped.
			if (colon <= 0) {
				continue;
			}
			// Drops parameters and any group prefix. For example, "item1.TEL;TYPE=CELL:123"
			// becomes key "tel" with value "123".
			String name = line.substring(0, colon).split(";")[0];
			name = name.substring(name.lastIndexOf('.') + 1).trim().toLowerCase(Locale.US);
			if (!name.equals("begin") && !name.equals("end") && !name.equals("version")) {
				// accumulate turns a repeated key into a JSON array, so two TEL lines give "tel"
				// holding both numbers.
				card.accumulate(name, line.substring(colon + 1).trim());
			}
		}
		return card.length() > 0 ? card : null;
	}
}
