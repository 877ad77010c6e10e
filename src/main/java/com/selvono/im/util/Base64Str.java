/*
 * Turns the full contents of a stream, such as a recorded voice file, into bytes, and encodes
 * bytes as single-line Base64.
 */
package com.selvono.im.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 语音等文件的 Base64 编码
 */
public class Base64Str {

	/** 读出流的全部内容并关闭流 */
	public static byte[] input2byte(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			// The stream is closed even if reading throws, so callers must not reuse it after this
			// call.
			in.close();
		}
		return out.toByteArray();
	}

	public static byte[] encode(byte[] data) {
		// NO_WRAP leaves out line breaks, so the output is one continuous string.
		return Base64.encode(data, Base64.NO_WRAP);
	}
}
