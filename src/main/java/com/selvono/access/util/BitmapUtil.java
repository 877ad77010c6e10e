/*
 * Turns image files into downscaled, upright JPEG data for the H5 bridge. decode samples and
 * scales a file to fit a box and applies its EXIF rotation, and compress writes JPEG bytes and
 * recycles the bitmap. The public helpers then Base64-encode that data, write it to the default
 * compressed-image path, or rotate a file in place. A bitmap passed to compress or rotate must not
 * be used afterwards. Unreadable images give an empty string or zero rather than an exception.
 */
package com.selvono.access.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Base64;

import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * H5拍照、相册、视频接口的图片压缩、旋转与Base64转换
 */
public class BitmapUtil {

	/**
	 * 读取图片并缩小到w*h之内(保持宽高比,小图不放大),按拍摄方向转正
	 */
	static Bitmap decode(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions into outWidth and outHeight, without allocating
		// any pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the power-of-two sample while halving once more still keeps both sides at or
		// above the box, so the decode never drops below the target. For example, 4000x4000 into
		// 1000x1000 ends at sample 4, which decodes about 1000x1000.
		while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null) {
			return null;
		}
		// The smaller ratio makes both sides fit while keeping the aspect ratio. For example,
		// 2000x1500 into 1600x1600 gives min(0.8, 1.07) = 0.8, so the result is 1600x1200. A scale
		// of 1 or more leaves small images at their size, and Math.max keeps each side at least
		// one pixel.
		float scale = Math.min((float) w / bm.getWidth(), (float) h / bm.getHeight());
		if (scale < 1) {
			Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)),
					Math.max(1, Math.round(bm.getHeight() * scale)), true);
			bm.recycle();
			bm = scaled;
		}
		return rotate(bm, readDegree(path));
	}

	/**
	 * Maps EXIF orientation to clockwise degrees. Any other tag value, including the mirrored
	 * ones, and any read error give 0.
	 */
	private static int readDegree(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			LogUtil.exception(e);
		}
		return 0;
	}

	private static Bitmap rotate(Bitmap bm, int degree) {
		if (degree == 0) {
			return bm;
		}
		Matrix m = new Matrix();
		m.setRotate(degree);
		// The source is recycled after the copy, so callers must use only the returned bitmap.
		Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
		bm.recycle();
		return rotated;
	}

	private static byte[] compress(Bitmap bm, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
		bm.recycle();
		return out.toByteArray();
	}

	/**
	 * 压缩图片并转成Base64字符串,图片无法读取时返回空串
	 */
	public static String bitmapToString(String path, int w, int h, int quality) {
		Bitmap bm = decode(path, w, h);
		// NO_WRAP keeps the Base64 text on a single line with no inserted line breaks.
		return bm == null ? "" : Base64.encodeToString(compress(bm, quality), Base64.NO_WRAP);
	}

	/**
	 * 压缩图片保存到默认压缩图片路径,返回压缩后的字节数
	 */
	public static int bitmapSize(Context context, String path, int w, int h, int quality) {
		Bitmap bm = decode(path, w, h);
		if (bm == null) {
			return 0;
		}
		byte[] data = compress(bm, quality);
		try {
			// A write failure is only logged, and the compressed byte count is still returned.
			FileOutputStream fos = new FileOutputStream(FilePathUtils.getIntance(context).getDefaultBitmapPath());
			fos.write(data);
			fos.close();
		} catch (IOException e) {
			LogUtil.exception(e);
		}
		return data.length;
	}

	/**
	 * 把Base64内容还原成文件
	 */
	public static void saveBase64ToFile(String base64, File file) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			// The finally block closes the file even when decoding or writing fails, and the
			// exception still reaches the caller.
			fos.write(Base64.decode(base64, Base64.DEFAULT));
		} finally {
			fos.close();
		}
	}

	/**
	 * 视频截图的Base64字符串
	 */
	public static String getVideoBase64Str(String videoPath) {
		Bitmap bm = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
		return bm == null ? "" : Base64.encodeToString(compress(bm, 80), Base64.NO_WRAP);
	}

	/**
	 * 按拍摄方向把图片转正后存回原文件
	 */
	public static void saveMobileMatrixImage(String path) {
		int degree = readDegree(path);
		// Files that need no rotation are left untouched, which avoids a lossy re-encode.
		if (degree == 0) {
			return;
		}
		Bitmap bm = BitmapFactory.decodeFile(path);
		if (bm == null) {
			return;
		}
		bm = rotate(bm, degree);
		try {
			FileOutputStream fos = new FileOutputStream(path);
			// A .png suffix keeps PNG format; any other file is rewritten as JPEG at quality 100.
			bm.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (IOException e) {
			LogUtil.exception(e);
		}
		bm.recycle();
	}
}
