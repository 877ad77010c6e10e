/*
 * Loads images into ImageView widgets from a local path, an http address or a bare file-server
 * sha. It checks an in-memory LRU cache first, then a disk cache under the app cache directory,
 * then the network, and decodes at a size chosen by IMAGE_TYPE. setImage places the placeholder on
 * the main thread and hands loading to a three-thread pool. It tags the view so only the newest
 * request for that view may post its bitmap back. Addresses that proved not to be images are
 * remembered in a set so they are not fetched again until remove clears them.
 */
package com.selvono.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import com.selvono.im.manager.IMFileManager;
import com.selvono.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载: 本地文件、网络地址或 IM 文件服务器的 sha, 异步加载到 ImageView,
 * 内存缓存 + 磁盘缓存(按地址和类型); 以及拍照、压缩用的位图工具。
 */
public class ImageUtil {

	/** 发送图片时压缩到的最大宽高 */
	public static final int MAX_WIDTH = 720;
	public static final int MAX_HEIGHT = 1280;

	/** 图片类型, 决定解码尺寸和缓存 */
	public enum IMAGE_TYPE {
		/** 头像 */
		ME_HEAD(160),
		/** 聊天缩略图 */
		CHAT_IMG(360),
		/** 大图(查看图片、应用图标) */
		CHAT_IMG_DETAIL(MAX_HEIGHT);

		/**
		 * Decode bound passed to decode for both width and height.
		 */
		final int maxSize;

		IMAGE_TYPE(int maxSize) {
			this.maxSize = maxSize;
		}
	}

	/**
	 * Capacity is one eighth of the app's maximum heap, counted in bitmap bytes because sizeOf
	 * returns getByteCount.
	 */
	private static final LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** 不是图片或服务器没有的地址, 不再重复请求 */
	private static final Set<String> missing = Collections.synchronizedSet(new HashSet<String>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	/**
	 * 显示图片。先显示 defaultResId (null 则清空), 加载完成后若 ImageView 的 tag 仍是本图片才显示,
	 * 所以列表复用的 View 不会显示错图; 加载失败保留占位图。
	 */
	public static void setImage(final ImageView iv, final String src, Integer defaultResId, final IMAGE_TYPE type) {
		// The cache key joins type and source, so one address decoded as ME_HEAD and as CHAT_IMG
		// gives two entries, for example "ME_HEAD|abc" and "CHAT_IMG|abc".
		final String key = type.name() + "|" + src;
		iv.setTag(key);
		// A null source never hits the cache, even though its key would be "TYPE|null".
		Bitmap cached = src == null ? null : memCache.get(key);
		if (cached != null) {
			iv.setImageBitmap(cached);
			return;
		}
		if (defaultResId != null) {
			iv.setImageResource(defaultResId);
		} else {
			iv.setImageDrawable(null);
		}
		if (src == null || src.length() == 0 || missing.contains(src)) {
			return;
		}
		// The cache directory is resolved here on the calling thread from the view's context, so
		// the worker never touches the view except through the posted runnable.
		final File cacheDir = new File(iv.getContext().getCacheDir(), "images");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = load(cacheDir, src, type);
				if (bmp != null) {
					memCache.put(key, bmp);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// The view may have been rebound to another image while loading;
							// comparing tags drops the stale bitmap.
							if (key.equals(iv.getTag())) {
								iv.setImageBitmap(bmp);
							}
						}
					});
				}
			}
		});
	}

	/** 删除缓存的图片(如头像更换后) */
	public static void remove(Context context, String url, IMAGE_TYPE type) {
		memCache.remove(type.name() + "|" + url);
		missing.remove(url);
		// The disk file is named by md5 of the same string passed as src, so passing the same url
		// that was given to setImage removes that cached download.
		new File(new File(context.getCacheDir(), "images"), md5(url)).delete();
	}

	private static Bitmap load(File cacheDir, String src, IMAGE_TYPE type) {
		// A source that is an existing file is decoded in place and never copied into the disk
		// cache.
		if (new File(src).isFile()) {
			return decode(src, type.maxSize, type.maxSize);
		}
		String url = src;
		// Anything that does not start with http and has no slash is treated as a sha and turned
		// into a download address on the IM file server.
		if (!src.startsWith("http")) {
			if (src.contains("/")) {
				return null; // 本地文件已不存在
			}
			url = "http://" + IMFileManager.FILE_SERVER + "/file?method=download&path=" + IMFileManager.FILE_FOLDER
					+ "&access_token=&stat=&version=&sha=" + src;
		}
		File file = new File(cacheDir, md5(src));
		// Downloads only when the disk cache lacks the file; a failed download returns null
		// without decoding.
		if (!file.isFile() && !download(src, url, file)) {
			return null;
		}
		Bitmap bmp = decode(file.getAbsolutePath(), type.maxSize, type.maxSize);
		if (bmp == null) {
			// A file that downloads but will not decode is deleted and recorded in missing, so
			// later setImage calls skip it.
			missing.add(src);
			file.delete();
		}
		return bmp;
	}

	/** 下载到 file; 服务器回答非 200 时记入 missing, 网络异常下次再试 */
	private static boolean download(String src, String url, File file) {
		HttpURLConnection conn = null;
		// Writing to a .tmp file and renaming it at the end means a half-finished download is
		// never mistaken for a cached image.
		File tmp = new File(file.getPath() + ".tmp");
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// A non-200 reply marks the source missing for the life of the process, while
			// exceptions below only delete the temp file so the next request tries again.
			if (conn.getResponseCode() != 200) {
				missing.add(src);
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			return tmp.renameTo(file);
		} catch (Exception e) {
			LogUtil.exception(e);
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 按最大宽高采样解码, 不是图片返回 null */
	private static Bitmap decode(String path, int maxW, int maxH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Doubles the sample size while halving once more would still leave a side at or above the
		// bound. For example, 4000x3000 with bound 360 stops at 8, because 4000/16 = 250 and
		// 3000/16 = 187 are both below 360, giving a 500x375 bitmap.
		while (opts.outWidth / (sample * 2) >= maxW || opts.outHeight / (sample * 2) >= maxH) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// If MD5 is unavailable, the name falls back to the hex String hashCode, which is
			// shorter and can collide.
			return Integer.toHexString(s.hashCode());
		}
	}

	/**
	 * 读取图片并缩小到 maxW x maxH 以内(保持比例)
	 */
	public static Bitmap getImage(Context context, String path, int maxW, int maxH) {
		Bitmap bmp = decode(path, maxW, maxH);
		if (bmp == null) {
			return null;
		}
		// Power-of-two sampling can leave the bitmap above the bounds, so it is scaled by the
		// smaller ratio. For example, 1000x800 into 720x1280 gives min(0.72, 1.6) = 0.72 and a
		// 720x576 result.
		float scale = Math.min((float) maxW / bmp.getWidth(), (float) maxH / bmp.getHeight());
		if (scale < 1) {
			bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale),
					Math.round(bmp.getHeight() * scale), true);
		}
		return bmp;
	}

	/** 保存位图, .png 存为 PNG, 其它存为 JPEG */
	public static void saveImage(Context context, String path, Bitmap bmp) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// The format is chosen by the file extension, ignoring case, at quality 90; PNG
				// ignores the quality value.
				bmp.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
						: Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}

	/** 拍照保存的相册目录 */
	public static File getAlbumDir() {
		// A public Pictures subfolder, created on every call if it is absent.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "im_camera");
		dir.mkdirs();
		return dir;
	}

	/** 删除拍照取消后留下的临时文件 */
	public static void deleteTempFile(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}

	/** 位图转为 PNG 的 Base64 字符串 */
	public static String convertIconToString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
