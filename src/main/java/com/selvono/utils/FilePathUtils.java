/*
 * Resolves the app's storage folders under a root named after the package, on external storage
 * when it is mounted and in the internal files directory otherwise. Every folder getter goes
 * through getDir, which creates the folder on demand and returns its absolute path. Static getters
 * use the application from AppContext, and instance getters use the context kept by the singleton.
 * The class also decodes images at a reduced size, saves images by file extension, picks list
 * icons and lists storage roots.
 */
package com.selvono.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用的存储目录：外部存储（不可用时为应用内部目录）下以包名命名的文件夹，
 * 其中 files 下载文件、unzip 解压的功能包和皮肤、log 日志、recv 接收文件、image 图片、
 * record 录音、photo 拍照、bitmap 压缩图片、temp_zip 临时解压
 */
public class FilePathUtils {

	private static FilePathUtils instance;

	private final Context mContext;

	private FilePathUtils(Context context) {
		// Keeping the application context means the singleton never holds on to the activity that
		// created it.
		mContext = context.getApplicationContext();
	}

	/**
	 * The first call fixes the context; the argument of every later call is ignored.
	 */
	public static synchronized FilePathUtils getIntance(Context context) {
		if (instance == null) {
			instance = new FilePathUtils(context);
		}
		return instance;
	}

	private static File getRoot(Context context) {
		// The root depends on the storage state at the moment of the call, so the same folder name
		// can resolve to different places if storage is mounted or removed between calls.
		File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : context.getFilesDir();
		return new File(base, context.getPackageName());
	}

	private static String getDir(Context context, String name) {
		File dir = new File(getRoot(context), name);
		if (!dir.exists()) {
			// The result of mkdirs is not checked, so the path is returned even when the folder
			// could not be created.
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/** 下载文件目录 */
	public static String getDefaultFilePath() {
		return getDir(AppContext.getInstance(), "files");
	}

	public static String getDefaultFilePath(Context context) {
		return getDir(context, "files");
	}

	/** 功能包、皮肤包解压目录 */
	public static String getDefaultUnzipFile() {
		return getDir(AppContext.getInstance(), "unzip");
	}

	/** 日志目录 */
	public static String getDefaultLogPath() {
		return getDir(AppContext.getInstance(), "log");
	}

	/**
	 * 清除所有缓存文件（应用目录和缓存目录）
	 */
	public static void deleteAllCacel() {
		Context context = AppContext.getInstance();
		// Removes the whole package root, including logs, unpacked packages and received files,
		// and then every entry inside the cache directory; the cache directory itself is kept.
		Util.deletefile(getRoot(context).getAbsolutePath());
		File[] files = context.getCacheDir().listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			Util.deletefile(files[i].getAbsolutePath());
		}
	}

	/**
	 * 按宽高缩小读取图片
	 */
	public static Bitmap compressBySize(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This first pass fills only outWidth and outHeight and allocates no pixels.
		BitmapFactory.decodeFile(path, opts);
		int scale = 1;
		// Doubles the scale while halving once more still leaves either side at or above the
		// target, which gives a power of two for inSampleSize. For a 4000x3000 image and an
		// 800x600 target the scale goes 1, 2, 4 and stops there because 4000/8 is 500 and 3000/8
		// is 375, so the image decodes at 1000x750.
		while (opts.outWidth / (scale * 2) >= width || opts.outHeight / (scale * 2) >= height) {
			scale *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 把图片保存到文件（png 后缀存 PNG，其余存 JPEG）
	 */
	public static void saveFileImg(Bitmap bitmap, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			// The extension check ignores case. The quality of 100 has no effect on lossless PNG,
			// and JPEG output is written at quality 80.
			if (path.toLowerCase().endsWith(".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
		} finally {
			// Closing in finally releases the file even when compress throws.
			out.close();
		}
	}

	/**
	 * 按文件名取列表图标
	 */
	public static int getFileIcon(String fileName) {
		return isPicture(new File(fileName)) ? R.drawable.fdd : R.drawable.ic_list_file_type;
	}

	/**
	 * 按后缀判断是否图片
	 */
	public static boolean isPicture(File file) {
		String name = file.getName().toLowerCase();
		return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
				|| name.endsWith(".gif") || name.endsWith(".bmp");
	}

	/** 接收文件目录 */
	public String getRecvFilePath() {
		return getDir(mContext, "recv");
	}

	/** 图片目录 */
	public String getDefaultImageFilePath() {
		return getDir(mContext, "image");
	}

	/** 录音目录 */
	public String getDefaultRecordPath() {
		return getDir(mContext, "record");
	}

	/** 拍照图片目录 */
	public String getDefaultImagePath() {
		return getDir(mContext, "photo");
	}

	/** 压缩图片文件 */
	public String getDefaultBitmapPath() {
		return getDir(mContext, "bitmap") + "/compress.jpg";
	}

	/** 查看 zip 时的临时解压目录 */
	public String getDefaultTempZipFilePath() {
		return getDir(mContext, "temp_zip");
	}

	public void openFile(File file) {
		Util.openFile(mContext, file);
	}

	/**
	 * 所有存储卡的根目录
	 */
	public List<String> getExtSDCardPaths() {
		List<String> paths = new ArrayList<String>();
		paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		if (Build.VERSION.SDK_INT >= 19) {
			// From API 19 the platform lists one app-specific directory per storage volume, and an
			// entry can be null for a volume that is not available.
			for (File f : mContext.getExternalFilesDirs(null)) {
				// 形如 <根目录>/Android/data/<包名>/files
				if (f != null && f.getAbsolutePath().contains("/Android/data/")) {
					// Keeps the part before "/Android/data/", so
					// "/storage/sdcard1/Android/data/x/files" gives "/storage/sdcard1".
					String root = f.getAbsolutePath().substring(0, f.getAbsolutePath().indexOf("/Android/data/"));
					// The primary volume usually repeats the first entry, and this check keeps the
					// list free of duplicates.
					if (!paths.contains(root)) {
						paths.add(root);
					}
				}
			}
		}
		return paths;
	}
}
