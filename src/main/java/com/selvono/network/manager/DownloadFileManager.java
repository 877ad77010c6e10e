/*
 * Downloads a URL to a local file in the background and reports begin, progress, finish or error
 * to a listener. Each downloadFile overload checks the URL and skips it if a task for it is
 * already registered. Otherwise it starts a FileDownloadTask on a one-thread pool and records it
 * in the static taskCollection, keyed by URL; the task removes that key when it ends or is
 * cancelled. Because the pool has one thread, downloads run one after another in submission order.
 * cancelTask and cancelAllTasks look tasks up in the same map.
 */
package com.selvono.network.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.selvono.utils.FilePathUtils;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadFileManager {

	public static final String TAG = "DownloadFileManager";
	/**
	 * 用对HashMap存储下载任务列表
	 */
	private static HashMap<String, FileDownloadTask> taskCollection = new HashMap<String, FileDownloadTask>();

	/**
	 * 使用线程池管理多个下载任务
	 */
	private static ExecutorService mFileThreadPool = Executors.newFixedThreadPool(1);

	/**
	 * @param context
	 * @param fileName
	 *            文件保存的名称
	 * @param downPath
	 *            下载路径
	 * @param downloadListenner
	 */
	@SuppressLint("HandlerLeak")
	public static void downloadFile(Context context, String fileName, String downPath, DownloadListenner downloadListenner) {
		// Null, empty and the literal text "null" are dropped silently, and the listener gets no
		// callback at all.
		if (downPath != null && !"".equals(downPath) && !"null".equals(downPath)) {
			if (!isRunTask(downPath)) {
				// fileName is passed as the save path, so the file ends up at exactly that path
				// and the .cache name comes from its last segment; reuse of an existing file is
				// always on here.
				FileDownloadTask task = new FileDownloadTask(context, fileName, downPath, downloadListenner, true);
				task.executeOnExecutor(mFileThreadPool);
				taskCollection.put(downPath, task);
			}
		}

	}

	/**
	 * 下载文件
	 *
	 * @param downPath
	 *            下载路径
	 * @param downloadListenner
	 */
	@SuppressLint("HandlerLeak")
	public static void downloadFile(Context context, String downPath, DownloadListenner downloadListenner) {
		if (downPath != null && !"".equals(downPath) && !"null".equals(downPath)) {

			if (!isRunTask(downPath)) {
				// With no save path, the file goes under the receive folder, named after the URL's
				// last segment.
				FileDownloadTask task = new FileDownloadTask(context, downPath, downloadListenner, true);
				task.executeOnExecutor(mFileThreadPool);
				taskCollection.put(downPath, task);
			}

		}

	}

	/**
	 * 下载文件
	 *
	 * @param downPath
	 *            下载路径
	 * @param downloadListenner
	 * @param isUseCache
	 *            本地文件已存在时是否直接使用
	 */
	@SuppressLint("HandlerLeak")
	public static void downloadFile(Context context, String downPath, DownloadListenner downloadListenner, boolean isUseCache) {
		if (downPath != null && !"".equals(downPath) && !"null".equals(downPath)) {

			if (!isRunTask(downPath)) {
				FileDownloadTask task = new FileDownloadTask(context, downPath, downloadListenner, isUseCache);
				task.executeOnExecutor(mFileThreadPool);
				// The key is removed again in onPostExecute or onCancelled, which lets the same URL be downloaded
				// again later.
				taskCollection.put(downPath, task);
			}

		}

	}

	/**
	 * 取消一个下载的任务
	 * @param url
	 */
	public static void cancelTask(String url) {
		// The URL is not removed here; removal is left to the task's onCancelled.
		if (taskCollection != null && taskCollection.size() > 0) {
			FileDownloadTask task = taskCollection.get(url);
			if (task != null) {
				task.cancel(true);
			}
		}
	}

	/**
	 * 取消全部下载任务
	 */
	public static void cancelAllTasks() {
		if (taskCollection != null && taskCollection.size() > 0) {
			Collection<FileDownloadTask> tasks = taskCollection.values();
			// Every registered task, queued or started, gets cancel(true).
			for (FileDownloadTask task : tasks) {
				task.cancel(true);
			}
		}
	}

	/**
	 * 判断一个文件是否正在被下载
	 * @param downPath
	 * @return
	 */
	public static boolean isRunTask(String downPath) {
		// True from submission until onPostExecute or onCancelled, so queued tasks count as running too.
		return taskCollection.containsKey(downPath);
	}

	/**
	 * Runs one download: it resolves the target path, returns an existing file when reuse is
	 * allowed, and otherwise streams the response into a .cache file and renames it. The progress
	 * and result callbacks then forward to the listener.
	 */
	static class FileDownloadTask extends AsyncTask<Void, Integer, File> {

		private Context mContext;
		private String mSavePath;
		private String mDownPath;
		private DownloadListenner mListenner;
		/**
		 * Content length as reported by the response entity, which is -1 when the server gives
		 * none.
		 */
		private int mFileSize;
		private boolean isUseCache;

		public FileDownloadTask(Context context, String savePath, String downPath, DownloadListenner listenner, boolean isUseCache) {
			mContext = context;
			mSavePath = savePath;
			mDownPath = downPath;
			mListenner = listenner;
			this.isUseCache = isUseCache;
		}

		public FileDownloadTask(Context context, String downPath, DownloadListenner listenner, boolean isUseCache) {
			this(context, null, downPath, listenner, isUseCache);
		}

		/**
		 * Makes downloadBegin fire once, on the first progress update. A reused file publishes no
		 * progress, so the listener then sees downloadFinish without downloadBegin.
		 */
		private boolean beginNotified = false;

		@Override
		protected File doInBackground(Void... params) {
			FileOutputStream tempOutStream = null;
			InputStream is = null;
			boolean failed = false;
			File targetFile = null;
			try {
				String fileName;
				if (TextUtils.isEmpty(mSavePath)) {
					fileName = getFileName(mDownPath);
					mSavePath = new File(FilePathUtils.getIntance(mContext).getRecvFilePath(), fileName).getAbsolutePath();
				} else {
					fileName = getFileName(mSavePath);
				}
				targetFile = new File(mSavePath);
				
				// isFile is already false for a missing path, so this matches only an existing
				// regular file, and only when reuse was asked for.
				if (targetFile.isFile() && targetFile.exists() && isUseCache) {
					failed = false;
					return targetFile;
				}
				HttpClient httpClient = RequestTask.getHttpClient();
				HttpGet get = new HttpGet(mDownPath);
				// Data is written to "<name>.cache" first and renamed at the end, so targetFile only
				// appears once the transfer has finished.
				File cacheFile = new File(FilePathUtils.getIntance(mContext).getRecvFilePath(), fileName + ".cache");
				tempOutStream = new FileOutputStream(cacheFile);
				HttpResponse response = httpClient.execute(get, RequestTask.mLocalContext);

				int code = response.getStatusLine().getStatusCode();

				if (code == 200) {
					HttpEntity entity = response.getEntity();
					mFileSize = (int) entity.getContentLength();
					int completedLen = 0;
					if (entity != null) {
						is = entity.getContent();

						// The buffer is about 1% of the file but at least 2048 bytes: 1,000,000
						// bytes gives 10,000, 100,000 bytes gives 1,000 and so 2048, and an
						// unknown length of -1 gives 2048.
						final int bufferSize = (mFileSize / 100 > 2048) ? mFileSize / 100 : 2048;
						byte[] buffer = new byte[bufferSize];
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							tempOutStream.write(buffer, 0, len);
							completedLen += len;
							// 发布已下载的字节数
							publishProgress(completedLen);
						}

					}
					// 重命名临时文件
					cacheFile.renameTo(targetFile);
				} else {
					// A non-200 status counts as failure and the listener gets downloadError; its body
					// is consumed so the pooled connection is released.
					if (response.getEntity() != null) {
						response.getEntity().consumeContent();
					}
					failed = true;
				}

			} catch (Exception e) {
				// Any exception, network or file, is logged and turns into a null result, which
				// onPostExecute reports as downloadError.
				LogUtil.exception(e);
				failed = true;
			} finally {
				if (tempOutStream != null) {
					try {
						tempOutStream.close();
					} catch (IOException e) {
						LogUtil.exception(e);
					}
				}
				// Closing the body also after a failed write releases the shared client's connection.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						LogUtil.exception(e);
					}
				}
			}
			return failed ? null : targetFile;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (!beginNotified) {
				LogUtil.d(TAG, "downloadBegin----" + mDownPath);
				mListenner.downloadBegin(mDownPath, mFileSize);
				beginNotified = true;
			}
			mListenner.downloadProgress(mDownPath, values[0]);
		}

		@Override
		protected void onCancelled() {
			// A cancelled task never reaches onPostExecute: its URL is freed here.
			taskCollection.remove(mDownPath);
		}

		@Override
		protected void onPostExecute(File result) {
			taskCollection.remove(mDownPath);
			if (null == result) {
				LogUtil.w(TAG, "downloadError----" + mDownPath);
				mListenner.downloadError(mDownPath);
			} else {
				// An empty file, whether downloaded or reused, is also reported as an error.
				if (result.length() == 0) {
					LogUtil.w(TAG, "downloadError----" + mDownPath);
					mListenner.downloadError(mDownPath);
				} else {
					LogUtil.d(TAG, "downloadFinish----" + mDownPath);
					mListenner.downloadFinish(mDownPath, result);
				}
			}
		}
	}

	/**
	 * 截取文件名
	 * @param filePath
	 *            路径
	 * @return
	 */
	public static String getFileName(String filePath) {
		// Keeps the text after the last "/": "a/b/c.png" gives "c.png". A string with no "/" or
		// ending in "/" comes back unchanged, as do null and empty.
		if (!TextUtils.isEmpty(filePath)) {
			int index = filePath.lastIndexOf("/");
			if (index > -1 && index < filePath.length() - 1) {
				filePath = filePath.substring(index + 1, filePath.length());
			}
		}
		return filePath;
	}

	/**
	 * Callback for one download, keyed by the download URL. fileSize in downloadBegin is the
	 * reported content length, and downCount in downloadProgress is the number of bytes received
	 * so far.
	 */
	public interface DownloadListenner {

		public void downloadBegin(String downPath, int fileSize);

		public void downloadProgress(String downPath, int downCount);

		public void downloadFinish(String downPath, File localFile);

		public void downloadError(String downPath);

	}
}
