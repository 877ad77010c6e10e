/*
 * Tracks file uploads and downloads as rows keyed by an integer id, keeping each transfer's path,
 * temporary name, byte position, size and hash or JSON in an SQLite table. Callers first register
 * an item with addUploadItem or addDownloadItem, which assigns the next id and queues its state,
 * then call upload or download to start a worker for that id. Workers change the shared FileBean
 * and call save, which updates an in-memory cache and a pending-write map. One timer flushes
 * pending beans to the database each second, and another pushes progress percentages to each
 * task's callback every half second through a Handler. Tasks remove themselves from mapFiles when
 * they finish, so isTransfering only reports queued or running work.
 */
package com.selvono.im.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import cn.jomoo.imobile.R;

import com.selvono.im.db.ImSQLiteOpenHelper;
import com.selvono.im.util.DateUtil;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.Util;
import com.selvono.utils.LogUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 即时边发送边写数据库
 * 
 */
public class IMFileManager {

	public static final String FILE_FOLDER = "kuc";
	public static final String FILE_SERVER = "files.vendor.example:8081";
	/**
	 * Bytes sent per upload request, 100 KiB; BUFFER_SIZE is the read size used when copying
	 * between streams.
	 */
	public static final int PACKET_SIZE = 102400;
	public static final int BUFFER_SIZE = 10 * 1024;

	private static final String CHARSET = "UTF-8";
	/**
	 * Milliseconds used as both connect and read timeout for downloads.
	 */
	private static final int TIME_OUT = 5 * 1000;

	/**
	 * Created on the first getInstance call; later calls return it and ignore their Context.
	 */
	private static IMFileManager manager = null;

	private Context ct;

	/**
	 * Last id handed out, seeded from the table's row count; with 5 rows the next added item gets
	 * id 6.
	 */
	private int rowId;

	public static IMFileManager getInstance(Context ct) {
		if (manager == null) {
			manager = new IMFileManager(ct);
		}
		return manager;
	}

	public IMFileManager(Context ct) {
		this.ct = ct;
		rowId = getRowCount();
		startTimer();// 启动定时器，定时更新进度和存库
	}

	/**
	 * Each pool has one thread, so uploads run one at a time in submission order, and downloads
	 * likewise, independently of uploads.
	 */
	private ExecutorService poolUpload = Executors.newFixedThreadPool(1);
	private ExecutorService poolDownload = Executors.newFixedThreadPool(1);

	/**
	 * Live tasks keyed by id as a string; being present here is what isTransfering and a worker's
	 * start check rely on.
	 */
	private ConcurrentHashMap<String, FileThread> mapFiles = new ConcurrentHashMap<String, FileThread>();
	private HashMap<String, FileBean> mapDb = new HashMap<String, FileBean>();
	/**
	 * Beans waiting for the next database flush; also the lock that guards mapDb.
	 */
	private HashMap<String, FileBean> mapSave = new HashMap<String, FileBean>(); // 保存到数据库

	/**
	 * An existing task for the id only gets its callback replaced, so a screen can reattach to a
	 * running transfer without starting a second one.
	 */
	public synchronized int upload(int id, FileTransCallback callback) {
		FileThread t = mapFiles.get("" + id);
		if (t == null) {// 新建任务
			t = new UploadThread(id, callback);
			mapFiles.put("" + id, t);
			poolUpload.execute(t);
		} else {
			t.callback = callback;
		}
		return id;
	}

	public synchronized void download(int id, FileTransCallback callback) {
		FileThread t = mapFiles.get("" + id);
		if (t == null) {// 新建任务
			t = new DownloadThread(id, callback);
			mapFiles.put("" + id, t);
			poolDownload.execute(t);
		} else {
			t.callback = callback;
		}
	}

	/**
	 * Sets the flag the transfer loops poll; removing the entry also makes a task still waiting in
	 * the pool return at once when it starts.
	 */
	public void cancel(int id) {
		FileThread t = mapFiles.get("" + id);
		if (t != null)
			t.cancel = true;
		mapFiles.remove("" + id);
	}

	public void cancelAll() {
		Iterator<Map.Entry<String, FileThread>> it = mapFiles.entrySet().iterator();
		while (it.hasNext()) {
			it.next().getValue().cancel = true;
		}
		mapFiles.clear();
	}

	public boolean isTransfering(int id) {
		return mapFiles.containsKey("" + id);
	}

	/**
	 * 是否正在运行
	 */
	public boolean isRunning(int id) {
		if (isTransfering(id)) {
			FileThread t = mapFiles.get("" + id);
			return t.running;
		}
		return false;
	}

	private int getRowCount() {
		Cursor cursor;
		SQLiteDatabase db;
		db = ImSQLiteOpenHelper.getInstance(ct).getWritableDatabase();
		cursor = db.rawQuery("SELECT COUNT(*) FROM [im_file_transfer]", null);
		if (cursor.moveToNext()) {
			return cursor.getInt(0);
		}
		return 0;
	}

	/**
	 * Looks in the cache first, then the database, caching what it reads; returns null when no row
	 * has this id. The cached instance is the same object workers change, so progress reads see
	 * their updates.
	 */
	public FileBean getFileBeanById(int id) {
		FileBean bean = mapDb.get("" + id);
		if (bean == null) {
			Cursor cursor;
			SQLiteDatabase db;
			db = ImSQLiteOpenHelper.getInstance(ct).getWritableDatabase();
			cursor = db.rawQuery("SELECT [row_id],[type],[path],[tmp_name],[pos],[size],[sha] "
					+ "FROM [im_file_transfer] " + "WHERE [row_id] = ?", new String[] { "" + id });
			if (cursor.moveToNext()) {
				bean = new FileBean();
				bean.id = cursor.getInt(0);
				bean.type = cursor.getInt(1);
				bean.path = cursor.getString(2);
				bean.tmpName = cursor.getString(3);
				bean.pos = cursor.getLong(4);
				bean.size = cursor.getLong(5);
				bean.sha = cursor.getString(6);
				mapDb.put("" + bean.id, bean);
			}
		}
		return bean;
	}

	/**
	 * 启动定时器，定时更新进度和存库
	 */
	private void startTimer() {
		// After copying and clearing the pending map under its lock, the database writes run
		// without holding it. Since the map is keyed by id, several saves within one second end up
		// as a single REPLACE of the newest state.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				List<FileBean> tmp = new ArrayList<FileBean>();
				synchronized (mapSave) {
					if (mapSave.isEmpty()) {
						return;
					} else {
						tmp.addAll(mapSave.values());
						mapSave.clear();
					}
				}
				SQLiteDatabase db = ImSQLiteOpenHelper.getInstance(ct).getWritableDatabase();
				for (FileBean bean : tmp) {
					db.execSQL("REPLACE INTO "
							+ "[im_file_transfer]([row_id],[type],[path],[tmp_name],[pos],[size],[sha]) "
							+ "VALUES(?,?,?,?,?,?,?)", new Object[] { "" + bean.id, "" + bean.type, bean.path,
							bean.tmpName, bean.pos, bean.size, bean.sha });
				}
			}
		}, 20, 1000);

		// Built with no Looper, so it uses the constructing thread's Looper, and progress
		// callbacks run on that thread.
		final Handler handler = new Handler() {
			public void dispatchMessage(Message msg) {
				FileTransCallback callback = (FileTransCallback) msg.obj;
				callback.onProgress(msg.arg1);
				super.dispatchMessage(msg);
			}
		};
		// Every 500 ms, for each task that has a callback and a cached bean, posts the current
		// percentage; the bean check means getTransPercentage reads from the cache here.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				Iterator<Map.Entry<String, FileThread>> itFile = mapFiles.entrySet().iterator();
				while (itFile.hasNext()) {
					Map.Entry<String, FileThread> entry = itFile.next();
					FileThread t = entry.getValue();
					synchronized (mapSave) {
						FileBean bean = mapDb.get(entry.getKey());
						if (t.callback != null && bean != null) {
							Message msg = handler.obtainMessage();
							msg.arg1 = getTransPercentage(bean.id);
							msg.obj = t.callback;
							handler.sendMessage(msg);
						}
					}
				}
			}
		}, 20, 500);
	}

	/**
	 * Base for both workers: cancel is set by cancel and cancelAll, running marks that run has
	 * begun, and bean is the shared cached state for the id.
	 */
	class FileThread extends Thread {
		protected boolean cancel;
		protected boolean running;
		protected FileTransCallback callback;
		protected FileBean bean;
	}

	class UploadThread extends FileThread {

		/**
		 * Message 1 reports success with the server JSON, forces 100 %, then drops the task from
		 * mapFiles; -1 reports failure with the file name.
		 */
		Handler handler = new Handler() {
			public void dispatchMessage(Message msg) {
				if (callback != null)
					switch (msg.what) {
					case 1:
						callback.onSucess("" + msg.obj);
						callback.onProgress(100);
						cancel(bean.id);
						break;
					case -1:
						callback.onFaild((bean == null ? "" : new File(bean.path).getName()) + ct.getResources().getString(R.string.txt_send_error));
						break;
					}
			};
		};

		public UploadThread(int id, FileTransCallback callback) {
			super();
			this.callback = callback;
			bean = IMFileManager.this.getFileBeanById(id);
			running = false;
			cancel = false;
		}

		public void run() {
			// A bean exists but the task has already left mapFiles, so it was cancelled while
			// queued and exits without reporting.
			if (bean != null && !IMFileManager.this.isTransfering(bean.id)) {
				return;
			}
			running = true;

			// No row for this id: drop this task and report failure.
			if (bean == null) {
				mapFiles.values().remove(this);
				handler.sendEmptyMessage(-1);
				return;
			}

			// A sha that begins with "{" holds the server JSON of a finished upload, so success is
			// reported without any network call.
			if (bean.sha.startsWith("{")) { // 之前已经上传过，json已经在sha里面
				bean.pos = bean.size;
				IMFileManager.this.save(bean);
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = bean.sha;
				handler.sendMessage(msg);
			} else {
				String end = "\r\n";
				String twoHyphens = "--";
				String boundary = "---------" + UUID.randomUUID();
				String httpUrl = "http://" + FILE_SERVER + "/file?method=upload&path=" + FILE_FOLDER
						+ "&access_token=&stat=&version=";
				int fail = 0;

				File file = new File(bean.path);
				// One POST per chunk; the server's returned size becomes the next start, and the
				// loop ends at the end of the file, on cancel, or after three failures.
				while (bean.pos < bean.size && !cancel) {
					try {
						URL url = new URL(httpUrl);
						HttpURLConnection con = (HttpURLConnection) url.openConnection();
						con.setDoOutput(true);
						con.setDoInput(true);
						con.setUseCaches(false);
						con.setRequestMethod("POST");
						con.setRequestProperty("connection", "Keep-Alive");
						con.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
						con.setRequestProperty("Charsert", CHARSET);
						con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
						// With size 250000: pos 0 gives "bytes 0-102399/250000", pos 102400 gives
						// 102400-204799, and pos 204800 first yields 307199, which is clipped to
						// 249999.
						long to = bean.pos + IMFileManager.PACKET_SIZE - 1;
						if (to > bean.size) {
							to = bean.size - 1;
						}
						con.setRequestProperty("Content-Range",
								String.format("bytes %d-%d/%d", bean.pos, to, bean.size));

						OutputStream out = new DataOutputStream(con.getOutputStream());
						byte[] end_data = (end + twoHyphens + boundary + twoHyphens + end).getBytes();
						StringBuilder sb = new StringBuilder();
						sb.append(twoHyphens);
						sb.append(boundary);
						sb.append(end);
						sb.append("Content-Disposition: form-data;name=\"file\";filename=\"").append(bean.tmpName)
								.append("\"");
						sb.append(end);
						sb.append("Content-Type:application/octet-stream");
						sb.append(end);
						sb.append(end);

						byte[] data = sb.toString().getBytes();
						out.write(data);

						// The file is reopened for each request and skipped forward to the current
						// position.
						DataInputStream fStream = new DataInputStream(new FileInputStream(file));
						fStream.skip(bean.pos);
						byte[] buffer = new byte[BUFFER_SIZE];
						int length = -1;
						int len = 0;
						while ((length = fStream.read(buffer)) != -1 && len < IMFileManager.PACKET_SIZE) {
							len += length;
							out.write(buffer, 0, length);
						}
						fStream.close();
						out.write(end_data);
						out.flush();
						out.close();

						int res = con.getResponseCode();
						switch (res) {
						case HttpURLConnection.HTTP_OK:
							BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
							String line = rd.readLine();
							JSONObject json = new JSONObject(line);
							JSONObject jsonFile = (JSONObject) json.getJSONArray("files").get(0);
							// The server's size is taken as the new position; without it the
							// position still moves forward by one, so the loop cannot stall on the
							// same value.
							bean.pos = jsonFile.optLong("size", bean.pos + 1);
							bean.sha = jsonFile.optString("sha", "");
							IMFileManager.this.save(bean);
							int status = 0;
							// Only status "1" counts as complete; the success message carries the
							// server's file JSON plus the local file name.
							if ("1".equals(jsonFile.optString("status", "0")))
								status = 1;

							if (status == 1) {
								Message msg = handler.obtainMessage();
								msg.what = 1;
								msg.obj = jsonFile;
								jsonFile.put("name", file.getName());
								handler.sendMessage(msg);
							}
							// Any 200 resets the failure count, while other codes and exceptions
							// increase it (exceptions also wait 3 s), so three failures in a row
							// end the upload.
							fail = 0;
							break;
						default:
							fail++;
						}

						con.disconnect();
					} catch (Exception e) {
						LogUtil.exception(e);
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							LogUtil.w("Exception", "", e1);
						}
						fail++;
					}
					if (fail >= 3) {
						handler.sendEmptyMessage(-1);
						break;
					}
				}
			}

			// Posted to the handler's thread, and it removes the entry only if it is still this
			// task, so a newer task registered for the same id stays in place.
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (UploadThread.this == mapFiles.get("" + bean.id)) {
						IMFileManager.this.cancel(bean.id);
					}
				}
			});
			// No Runnable was given to the Thread, so this call does nothing.
			super.run();
		}
	}

	class DownloadThread extends FileThread {

		public DownloadThread(int id, FileTransCallback callback) {
			super();
			this.callback = callback;
			bean = IMFileManager.this.getFileBeanById(id);
			running = false;
			cancel = false;
		}

		/**
		 * Unlike uploads, success does not remove the task here; run removes it itself when it
		 * ends.
		 */
		Handler handler = new Handler() {
			public void dispatchMessage(Message msg) {
				if (callback != null)
					switch (msg.what) {
					case 1:
						callback.onSucess("");
						callback.onProgress(100);
						break;
					case -1:
						callback.onFaild((bean == null ? "" : new File(bean.path).getName()) + ct.getResources().getString(R.string.txt_receiver_error));
						break;
					}
			};
		};

		public void run() {
			if (bean != null && !IMFileManager.this.isTransfering(bean.id)) {
				return;
			}
			running = true;

			if (bean == null) {
				mapFiles.values().remove(this);
				handler.sendEmptyMessage(-1);
				return;
			}

			// 推送过来的，没有pos的赋值
			bean.pos = 0;
			IMFileManager.this.save(bean);

			File file = new File(bean.path);
			FileOutputStream fos = null;

			// 如果最初文件名存在则改为tmp_name
			if (0 == bean.pos && file.exists()) {
				// The position was just reset to 0, so this runs whenever a file already exists at
				// path: the download goes to tmpName instead, which addDownloadItem built with a
				// timestamp so the existing file is kept.
				bean.path = bean.tmpName;
				file = new File(bean.path);
				IMFileManager.this.save(bean);
			} else if (bean.pos > bean.size) {
				// 临时文件存在但是长度大于原文件后则删除
				file.delete();
				bean.pos = 0;
				IMFileManager.this.save(bean);
			}

			int fail = 0;
			while (!cancel) {
				try {
					URL url = null;
					String wwwUrl = "http://" + FILE_SERVER + "/file?method=download&path=" + FILE_FOLDER
							+ "&access_token=&stat=&version=&sha=" + bean.sha;
					// A sha holding an http URL is fetched as is; any other sha is passed to the
					// file server as a query parameter.
					if (bean.sha.startsWith("http")) {
						wwwUrl = bean.sha;
					} 
					url = new URL(wwwUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(TIME_OUT);
					conn.setConnectTimeout(TIME_OUT);
					int res = conn.getResponseCode();
					if (res != HttpURLConnection.HTTP_OK) {
						if (res == HttpURLConnection.HTTP_OK) {
							BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
							String line = reader.readLine();
							LogUtil.d("IMFileManager", line);
							continue;
						}
						// Non-200 replies count as failures, wait 3 s and retry, and the third one
						// reports failure and stops.
						fail++;
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							LogUtil.w("Exception", "", e1);
						}
						if (fail >= 3) {
							handler.sendEmptyMessage(-1);
							break;
						}
						continue;
					}
					InputStream inStream = conn.getInputStream();
					// The file is opened for overwriting, so each attempt writes from the start
					// and the position is reset with it.
					fos = new FileOutputStream(file);
					bean.pos = 0; // 文件从头写，重试时位置也从头算

					byte[] buffer = new byte[BUFFER_SIZE];
					int len = -1;
					while ((len = (inStream.read(buffer))) != -1 && !cancel) {
						fos.write(buffer, 0, len);
						bean.pos += len;
						// Called for each buffer but only updates the maps; the database sees this
						// at most once a second.
						IMFileManager.this.save(bean);
					}
					inStream.close();

					// Success requires exactly the declared size; a short or cancelled read ends
					// the loop, and failure is reported only when not cancelled.
					if (bean.pos == bean.size) {
						handler.sendEmptyMessage(1);
						break;
					} else {
						if (!cancel) {
							handler.sendEmptyMessage(-1);
						}
					}
					break;
				} catch (Exception e) {
					LogUtil.exception(e);
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
						LogUtil.w("Exception", "", e1);
					}
					fail++;
				} finally {
					// Runs on success, failure and exception alike, closing the output and
					// queueing the last position.
					if (fos != null) {
						try {
							fos.flush();
							fos.close();
						} catch (Exception ex) {
							LogUtil.exception(ex);
						}
					}
					IMFileManager.this.save(bean);
				}

				if (fail >= 3) {
					handler.sendEmptyMessage(-1);
					break;
				}
			}

			if (this == mapFiles.get("" + bean.id)) {
				IMFileManager.this.cancel(bean.id);
			}
			super.run();
		}
	}

	/**
	 * pos and size are in bytes; sha holds a content hash, a download URL, or, after an upload,
	 * the server's JSON.
	 */
	public class FileBean {
		public int id;
		public int type;// 0接收，1发送
		public String path;
		public String tmpName;
		public long pos;
		public long size;
		public String sha;
	}

	/**
	 * Called on the thread that owns the Handler in question, not on the worker thread.
	 */
	public interface FileTransCallback {
		public void onSucess(final String json);

		public void onFaild(final String errMsg);

		public void onProgress(final int percentage);
	}

	/**
	 * Stores the same instance in both maps under the lock, so the cache and the next flush share
	 * its state.
	 */
	public void save(FileBean bean) {
		synchronized (mapSave) {
			mapDb.put("" + bean.id, bean);
			mapSave.put("" + bean.id, bean);
		}
	}

	/**
	 * Accepts a plain local path or a JSON string. If the JSON's sha is an http URL, the whole
	 * JSON is kept as sha, so upload later reports it as already sent; otherwise the JSON's sha is
	 * used as the local path.
	 */
	public int addUploadItem(String jsonPath) {
		rowId++;
		int id = rowId;
		FileBean bean = new FileBean();
		bean.id = id;
		bean.type = 1;

		bean.path = jsonPath;
		JSONObject fileInfo = null;
		try {
			fileInfo = new JSONObject(jsonPath);
		} catch (Exception e) {
		}
		if (fileInfo != null) {
			bean.path = jsonPath;
			bean.path = fileInfo.optString("sha");
			if (bean.path.startsWith("http")) {
				bean.tmpName = fileInfo.optString("name");
				bean.pos = 0;
				bean.size = fileInfo.optInt("size");
				bean.sha = jsonPath;
			} else {
				File file = new File(bean.path);
				bean.tmpName = file.getName();
				bean.pos = 0;
				// File.length gives 0 for a file that does not exist.
				bean.size = file.length();
				bean.sha = "";
			}

		} else {
			File file = new File(jsonPath);
			bean.tmpName = file.getName();
			bean.pos = 0;
			bean.size = file.length();
			bean.sha = "";
		}

		IMFileManager.this.save(bean);

		return id;
	}

	/**
	 * Example: dir "/sdcard/recv", name "a/report.pdf", type "application/pdf" gives path
	 * "/sdcard/recv/report.pdf" and tmpName "/sdcard/recv/report(<time>).pdf". Any missing field
	 * or bad JSON returns -1.
	 */
	public int addDownloadItem(String jsonResult, String downloadPath) {
		try {
			JSONObject data = new JSONObject(jsonResult);
			rowId++;
			int id = rowId;
			FileBean bean = new FileBean();
			bean.id = id;
			bean.type = 0;
			String dir = downloadPath;
			if (dir == null || "".equals(dir)) {
				dir = FilePathUtils.getIntance(ct).getRecvFilePath();
			}
			bean.path = dir + "/" + new File(data.getString("name")).getName();
			// Only the last segment of type is kept, so "application/pdf" becomes "pdf".
			String suffix = new File(data.getString("type")).getName();
			if (suffix.length() <= 0) {
				suffix = "";
			}
			if (suffix.length() > 0) {
				suffix = "." + suffix;
			}
			String namePrefix = bean.path; // 没有扩展名时就是文件路径
			if (new File(bean.path).getName().contains(".")) {
				namePrefix = bean.path.substring(0, bean.path.lastIndexOf("."));
			}
			namePrefix += "(" + DateUtil.CurTime2Str() + ")";
			bean.tmpName = namePrefix + suffix;
			bean.pos = 0;
			bean.size = data.getLong("size");
			bean.sha = data.getString("sha");
			IMFileManager.this.save(bean);
			return id;
		} catch (Exception e) {
		}
		return -1;
	}

	public int getTransPercentage(int id) {
		FileBean bean = getFileBeanById(id);
		if (bean != null && bean.size > 0) {
			// Integer division rounds down: 51200 of 102400 bytes gives 50; a zero size returns 0
			// rather than dividing.
			return (int) (bean.pos * 100 / bean.size);
		}
		return 0;
	}

	/**
	 * Returns "" for an unknown id; otherwise shows transferred and total sizes as formatted by
	 * Util.
	 */
	public String getSizeStr(int id) {
		FileBean bean = getFileBeanById(id);
		if (bean != null) {
			return String.format("%s/%s", Util.formatFileLen(bean.pos), Util.formatFileLen(bean.size));
		}
		return "";
	}
}
