/*
 * Runs resumable HTTP file uploads and downloads, one worker thread per transfer id, with each
 * direction on its own single-thread pool. addUploadItem or addDownloadItem must create the
 * FileBean record first, because each thread's constructor looks it up by id through
 * getFileBeanById. save() caches changed records in mapDb and queues them in mapSave. A one-second
 * timer writes that queue to the im_file_transfer table, and a half-second timer pushes progress
 * percentages to the callbacks. mapFiles holds the live threads; cancel removes an entry and
 * raises its flag, and results reach each FileTransCallback through the thread's Handler.
 */
package com.selvono.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selvono.data.db.DbOpenHelper;
import com.selvono.im.util.DateUtil;
import com.selvono.network.manager.RequestTask;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * 文件传输管理类 <br>
 *
 */
public class IMFileManager {
    // 使用线程池异步传输文件
    private ExecutorService poolUpload = Executors.newFixedThreadPool(1);
    /**
     * Each pool has one thread, so at most one upload and one download run at a time, and later
     * ones wait in submission order.
     */
    private ExecutorService poolDownload = Executors.newFixedThreadPool(1);
    /**
     * Live transfers keyed by the id as a string; isTransfering means an entry is present here.
     * Worker threads, timers and callers all touch this map, which is why it is concurrent.
     */
    private ConcurrentHashMap<String, FileThread> mapFiles = new ConcurrentHashMap<String, FileThread>();
    /**
     * In-memory copy of every record loaded or saved, keyed by id string; getFileBeanById and the
     * progress timer read this before the database.
     */
    private HashMap<String, FileBean> mapDb = new HashMap<String, FileBean>();
    /**
     * Records changed since the last flush, guarded by locking on this map; a second save of the
     * same id replaces the first, so only the latest state is written.
     */
    private HashMap<String, FileBean> mapSave = new HashMap<String, FileBean>();

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static IMFileManager manager = null;
    private Context ct;
    private DbOpenHelper mDbOpenHelper;
    /**
     * Last id handed out; it starts at the table's row count and is incremented by each add
     * method, e.g. 5 stored rows make the next id 6.
     */
    private int rowId;

    /**
     * Host used to build the default URLs when a caller passes an empty server URL.
     */
    public static final String FILE_SERVER = "fileserver.example:8081";// 文件服务器地址
    public static final String FILE_FOLDER = "kuc";// 默认文件夹
    private static final String CHARSET = "UTF-8";

    // 10KB
    public static final int BUFFER_SIZE = 10 * 1024;
    /**
     * 10 buffers, i.e. 102400 bytes: the most file data one upload request carries.
     */
    public static final int PACKET_SIZE = 10 * BUFFER_SIZE;
    /**
     * In milliseconds; applied only to the download connection's connect and read timeouts.
     */
    private static final int TIME_OUT = 5000;

    // 文件传输回调
    public static interface FileTransCallback {
        /**
         * Receives 0..100 from the progress timer, plus a final 100 after success.
         */
        public void onProgress(int percentage);

        /**
         * Gets the downloaded file's absolute path, or for uploads the server's JSON entry for the
         * file with a name field added.
         */
        public void onSucess(String result);

        /**
         * Gets the file name followed by a fixed failure text, or only that text when the record
         * was missing.
         */
        public void onFaild(String reason);
    }

    /**
     * In-memory form of one im_file_transfer row; pos is the offset from which a transfer resumes.
     */
    public class FileBean {
        public int id; // 编号
        public int type; // 文件类型 1：上传 0：下载
        public String path; // 文件路径
        public String tmpName; // 临时文件名
        public long pos; // 文件当前位置（单位：字节）
        public long size; // 文件大小（单位：字节）
        public String sha; // sha值（用于文件下载）
    }

    // 文件线程基类
    class FileThread extends Thread {
        /**
         * Set once run passes its status check and never cleared here; isRunning reports it.
         */
        protected boolean running;
        /**
         * Raised by cancel or cancelAll from other threads; the worker checks it between attempts
         * and between chunks.
         */
        protected boolean cancel;
        protected FileBean bean;
        protected FileTransCallback callback;
        protected String serverUrl; // 调用时给的服务器地址，为空时用默认地址
    }

    // 文件下载线程
    class DownloadThread extends FileThread {

        /**
         * The record is looked up now and may be null for an unknown id; run reports that as a
         * failure.
         */
        public DownloadThread(int id, FileTransCallback callback) {
            super();
            this.callback = callback;
            bean = getFileBeanById(id);
            running = false;
            cancel = false;

        }

        @Override
        public void run() {
            // 检查此任务状态
            if (bean != null && !isTransfering(bean.id)) {
                // The id was cancelled before the pool started this thread, so it exits without
                // any callback.
                return;
            }

            running = true;

            // 检查任务参数有效性
            if (bean == null) {
                // Without a record the id key is unknown, so the entry is removed by value before
                // failure is reported.
                mapFiles.values().remove(this);
                handler.sendEmptyMessage(-1);
                return;
            }

            File file = new File(bean.path);
            // 检查文件当前位置
            if (0 == bean.pos && file.exists()) {
                // 文件存在且pos为0，表示文件重命名下载
                bean.path = bean.tmpName;
                // A file already at the target path with nothing downloaded: switch to the
                // timestamped tmpName so the existing file is left alone, and save so a resume
                // keeps that name.
                file = new File(bean.path);
                save(bean);
            } else if (bean.pos > bean.size) {
                // 文件出错
                file.delete();
                // An offset past the expected size means the partial data cannot be trusted, so it
                // is discarded and the download restarts at 0.
                bean.pos = 0;
                save(bean);
            }

            // 文件下载

            FileOutputStream os = null;
            // Counts failed attempts; the third one ends the transfer with a failure callback.
            int tryTimes = 0;

            // Each pass is one HTTP attempt resuming from bean.pos.
            while (!cancel) {
                try {
                    // 断点续传
                    String webUrl = "http://" + FILE_SERVER + "/file?method=download&path=" + FILE_FOLDER
                            + "&access_token=&stat=&version=&sha=" + bean.sha;
                    // A caller URL replaces the whole default URL, sha included, so it must
                    // identify the file by itself.
                    if (!TextUtils.isEmpty(serverUrl)) {
                        webUrl = serverUrl;
                    }
                    URL url = new URL(webUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(TIME_OUT);
                    conn.setConnectTimeout(TIME_OUT);
                    // 设置下载位置
                    conn.setRequestProperty("Range", String.format("bytes=%d-", bean.pos));
                    // Only 206 Partial Content is accepted; even with pos 0 (Range "bytes=0-"), a
                    // plain 200 reply counts as a failed attempt.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                        InputStream is = conn.getInputStream();
                        // Append mode adds the new bytes after the partial data already on disk,
                        // whose length should equal pos.
                        os = new FileOutputStream(file, true);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int len = 0;

                        while ((len = is.read(buffer)) != -1 && !cancel) {
                            os.write(buffer, 0, len);
                            // pos moves per buffer and is queued for saving each time; the timer
                            // writes it to the table at most once a second.
                            bean.pos += len;
                            // 接收完成后修改接收长度
                            save(bean);
                        }
                        is.close();

                        // Success needs pos to equal size exactly; a stream that ended short
                        // without a cancel reports failure, while a cancelled one reports nothing.
                        if (bean.pos == bean.size) {
                            // 传输成功
                            Message msg = handler.obtainMessage();
                            msg.what = 1;
                            msg.obj = file.getAbsoluteFile();
                            handler.sendMessage(msg);
                    	} else if (!cancel) {
                            // 传输失败
                            handler.sendEmptyMessage(-1);
                        }
                        // Any 206 response ends the loop, so a short stream is not retried here.
                        break;
                    } else {
                        // 响应失败
                        tryTimes++;
                        // Waits three seconds before the next attempt.
                        try {
                            // 睡眠3秒
                            Thread.sleep(3 * 1000);
                        } catch (InterruptedException e) {
                            LogUtil.w("Exception", "", e);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.exception(e);
                    // Exceptions count toward the same limit as bad responses, e.g. two non-206
                    // replies and then a timeout reach 3.
                    tryTimes++;

                    try {
                        // 睡眠3秒
                        Thread.sleep(3 * 1000);
                    } catch (InterruptedException e2) {
                        LogUtil.w("Exception", "", e2);
                    }
                } finally {
                    // Closed on every pass, success or not, so the next attempt reopens the file
                    // in append mode.
                    if (os != null) {
                        try {
                            os.flush();
                            os.close();
                        } catch (Exception e) {
                            LogUtil.exception(e);
                        }
                        // Cleared so a later pass that fails before opening does not close the
                        // stream twice.
                        os = null;
                    }

                    // 保存接收长度
                    save(bean);
                }

                if (tryTimes >= 3) {
                    // tryTimes已经到达最大值，传输失败
                    handler.sendEmptyMessage(-1);
                    break;
                }
            }

            // Removes the entry only if it still points to this thread; after a cancel, a new
            // thread may already be registered under the same id.
            if (this == mapFiles.get("" + bean.id)) {
                cancel(bean.id);
            }
            // Thread.run on a thread built without a Runnable does nothing.
            super.run();
        }

        /**
         * Built during the constructor, so it uses the Looper of the thread that called download,
         * and callbacks run on that thread; what 1 means success and -1 failure.
         */
        Handler handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {

                if (callback != null) {
                    // 发送完成监听
                    switch (msg.what) {
                        case 1:
                            // obj is a File, so concatenation gives its path; the explicit 100
                            // fills the progress even if the timer has not ticked yet.
                            callback.onSucess(msg.obj + "");
                            callback.onProgress(100);
                            break;
                        case -1:
                            callback.onFaild((bean == null ? "" : new File(bean.path).getName()) + "下载失败");
                            break;
                    }
                }
            }
        };
    }

    // 文件上传线程
    class UploadThread extends FileThread {

        /**
         * As in the download thread, the record is fetched here and may be null.
         */
        public UploadThread(int id, FileTransCallback callback) {
            super();
            this.callback = callback;
            bean = getFileBeanById(id);
            running = false;
            cancel = false;
        }

        @Override
        public void run() {
            // 检查上传状态
            if (bean != null && !isTransfering(bean.id)) {
                // The id was cancelled before the pool started this thread; exit without a
                // callback.
                return;
            }

            running = true;

            // 检查任务参数有效性
            if (bean == null) {
                // The id is unknown without a record, so the entry is removed by value.
                mapFiles.values().remove(this);
                handler.sendEmptyMessage(-1);
                return;
            }

            /**
             * 文件上传的http请求
             */
            // 设置边界
            String BOUNDARY = "---------" + UUID.randomUUID();
            // 请求的url
            String webUrl = "http://" + FILE_SERVER + "/file?method=upload&path="  + FILE_FOLDER +  "&access_token=&stat=&version=";
            // A caller URL replaces the whole default upload URL.
            if (!TextUtils.isEmpty(serverUrl)) {
                webUrl = serverUrl;
            }
            File file = new File(bean.path);

            // Reset to 0 after every accepted 200 reply, so only consecutive failures end the
            // upload.
            int tryTimes = 0;

            // One packet per pass starting at bean.pos; a zero-length file skips the loop, so
            // neither callback fires.
            while (bean.pos < bean.size && !cancel) {
                try {
                    URL url = new URL(webUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("connection", "Keep-Alive");
                    conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
                    conn.setRequestProperty("Charsert", CHARSET);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

                    // 添加cookie
                    if (!TextUtils.isEmpty(RequestTask.mSESSIONID)) {
                        // Sends the shared session id as a cookie when one is set.
                        conn.setRequestProperty("Cookie", "jsessionid=" + RequestTask.mSESSIONID);
                    }

                    // 算出此次要传输的长度
                    long endPos = bean.pos + PACKET_SIZE - 1;
                    // Clamps the range to the file's end, e.g. size 250000 and pos 204800 give
                    // 307199, so endPos becomes 249999 and the header reads "bytes
                    // 204800-249999/250000".
                    if (endPos > bean.size) {
                        // 到达文件尾部
                        endPos = bean.size - 1;
                    }
                    // 设置此次传输的范围
                    conn.setRequestProperty("Content-Range",
                            String.format("bytes %d-%d/%d", bean.pos, endPos, bean.size));

                    // The multipart body is the part header, up to one packet of file bytes, then
                    // the closing boundary.
                    OutputStream out = new DataOutputStream(conn.getOutputStream());
                    // 结束边界
                    byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();

                    // 文件头
                    StringBuilder sb = new StringBuilder();
                    sb.append("--");
                    sb.append(BOUNDARY);
                    sb.append("\r\n");
                    // The part carries the local absolute path and uses tmpName as the part name.
                    sb.append("Content-Disposition: form-data;files=\" " + file.getAbsolutePath() + " \";name=\"")
                            .append(bean.tmpName).append("\"\r\n");
                    sb.append("Content-Type:application/octet-stream\r\n\r\n");
                    // getBytes without an argument uses the platform default charset.
                    byte[] data = sb.toString().getBytes();
                    out.write(data);

                    // 写入文件数据
                    DataInputStream in = new DataInputStream(new FileInputStream(file));
                    // 设置起始位置
                    in.skip(bean.pos);

                    // The file is opened again on each pass and skipped forward to pos so that
                    // only the unsent bytes are read.
                    int bytes = 0;
                    byte[] bufferOut = new byte[BUFFER_SIZE];
                    int sent = 0;
                    // The size check runs after each read, so the read that ends the loop is
                    // dropped; with full reads exactly ten buffers (102400 bytes) go out.
                    while ((bytes = in.read(bufferOut)) != -1 && sent < PACKET_SIZE) {
                        sent += bytes;
                        out.write(bufferOut, 0, bytes);
                    }
                    in.close();

                    // 写入文件尾部
                    out.write(end_data);
                    out.flush();
                    out.close();

                    // Only 200 is treated as success; any other code counts as a failed attempt.
                    switch (conn.getResponseCode()) {
                        case HttpURLConnection.HTTP_OK:
                            // 获取服务器响应
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(conn.getInputStream()));
                            // Only the first line is read; it must be a JSON object whose files
                            // array holds this file's status first.
                            String line = reader.readLine();

                            JSONObject json = new JSONObject(line);
                            // 获取此次上传状态
                            JSONObject jsonFile = (JSONObject) json.getJSONArray("files").get(0);

                            // 更新下次上传的位置，服务器未返回时前进一字节，避免重复上传
                            bean.pos = jsonFile.optLong("size", bean.pos + 1);
                            // The size the server reports becomes the next offset, e.g. 102400
                            // after the first packet; it is queued for saving.
                            save(bean);

                            // Status "1" means the server has the whole file; otherwise the loop
                            // goes on from the new pos, and it also ends when pos reaches size
                            // without this status.
                            if ("1".equals(jsonFile.optString("status", "0"))) {
                                // 返回成功，结束传输
                                Message msg = handler.obtainMessage();
                                msg.what = 1;
                                msg.obj = jsonFile;

                                // The name is added before sending and the message holds the same
                                // object, so the callback sees it.
                                jsonFile.put("name", file.getName());
                                handler.sendMessage(msg);
                            }

                            // This break leaves only the switch, not the loop.
                            tryTimes = 0;
                            break;

                        default:
                            // 响应失败
                            tryTimes++;
                            // Counted here, then the loop retries at once without the three-second
                            // wait used for exceptions.
                            break;
                    }

                    // 断开http链接
                    conn.disconnect();
                } catch (Exception e) {
                    LogUtil.exception(e);

                    try {
                        // 睡眠3秒
                        Thread.sleep(3 * 1000);
                    } catch (InterruptedException e2) {
                        LogUtil.w("Exception", "", e2);
                    }

                    // Three exceptions, or a mix with bad replies, end the upload.
                    tryTimes++;
                }

                // The failure is reported once, then the thread stops.
                if (tryTimes >= 3) {
                    // tryTimes已经到达最大值，传输失败
                    handler.sendEmptyMessage(-1);
                    break;
                }
            }

            // Only unregisters itself if no newer thread took the id.
            if (this == mapFiles.get("" + bean.id)) {
                cancel(bean.id);
            }
            super.run();
        }

        /**
         * Created in the constructor, so callbacks run on the thread that called upload.
         */
        Handler handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {

                if (callback != null) {
                    // 发送完成监听
                    switch (msg.what) {
                        case 1:
                            // obj is the JSONObject; concatenation gives its JSON text.
                            callback.onSucess(msg.obj + "");
                            callback.onProgress(100);
                            break;
                        case -1:
                            callback.onFaild((bean == null ? "" : new File(bean.path).getName()) + "上传失败");
                            break;
                    }
                }
            }
        };
    }

    // ---------------定时器
    private void startTimer() {
        // Timer thread, first run after 20 ms and then every second: writes the queued records to
        // the table.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // 临时复制
                List<FileBean> tmp = new ArrayList<FileBean>();

                // Copies and clears the queue under the lock, then writes to the database outside
                // it so save() is not kept waiting.
                synchronized (mapSave) {
                    if (mapSave.isEmpty())
                        return;

                    Iterator<Map.Entry<String, FileBean>> it = mapSave.entrySet().iterator();

                    while (it.hasNext()) {
                        tmp.add(it.next().getValue());
                    }
                    mapSave.clear();
                }

                // If the database is not open, this batch is dropped because the queue was already
                // cleared.
                SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
                if (db.isOpen()) {
                    for (FileBean bean : tmp) {
                        // One statement per changed record, whether the record is new or updated.
                        db.execSQL("REPLACE INTO [im_file_transfer]([row_id],[type],[path],[tmp_name],[pos],[size],[sha]) VALUES(?,?,?,?,?,?,?)",
                                new Object[] { "" + bean.id, "" + bean.type, bean.path, bean.tmpName, bean.pos,
                                        bean.size, bean.sha });
                    }
                }
            }
        }, 20, 1000);

        // 进度回调
        Handler handler = new Handler() {

            // Built in the constructor, so progress callbacks run on the Looper of whoever first
            // called getInstance.
            @Override
            public void dispatchMessage(Message msg) {

                // obj holds the callback of the transfer this percentage belongs to.
                FileTransCallback callback = (FileTransCallback) msg.obj;
                callback.onProgress(msg.arg1);
                super.dispatchMessage(msg);
            }
        };

        // Every 500 ms, posts a percentage for each live transfer that has a callback and a cached
        // record.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Iterator<Map.Entry<String, FileThread>> itFile = mapFiles.entrySet().iterator();
                Map.Entry<String, FileThread> entry;
                while (itFile.hasNext()) {
                    entry = itFile.next();
                    FileThread t = entry.getValue();
                    // Reads the cached record, e.g. pos 51200 of size 204800 gives 25; size 0
                    // gives 0 to avoid dividing by zero.
                    FileBean bean = mapDb.get(entry.getKey());
                    if (t.callback != null && bean != null) {
                        Message msg = handler.obtainMessage();

                        if (bean.size == 0)
                            msg.arg1 = 0;
                        else
                            msg.arg1 = (int) (bean.pos * 100 / bean.size);
                        msg.obj = t.callback;
                        handler.sendMessage(msg);
                    }
                }
            }
        }, 20, 500);
    }

    // ---------------单例
    public static IMFileManager getInstance(Context ct) {
        // Only the Context from the first call is kept; later arguments are ignored.
        if (manager == null) {
            manager = new IMFileManager(ct);
        }
        return manager;
    }

    // ---------------初始化
    public IMFileManager(Context ct) {
        this.ct = ct;
        mDbOpenHelper = DbOpenHelper.getInstance(ct);
        // Ids continue from the stored row count; the timers start with the instance.
        rowId = getRowCount();
        // 开启定时器
        startTimer();
    }

    // ---------------上传方法
    /**
     * 文件上传
     * 
     * @param id
     *            文件id
     * @param webUrl
     *            服务器地址
     * @param filePath
     *            文件路径
     * @param callback
     *            回调
     * @return 文件id
     */
    public int upload(int id, String webUrl, String filePath, FileTransCallback callback) {
        // A second call for an id that is still active does nothing, and its callback and URL are
        // ignored; the id is returned either way.
        if (!mapFiles.containsKey("" + id)) {
            UploadThread t = new UploadThread(id, callback);
            // Set before execute so the worker sees it when run builds the URL.
            t.serverUrl = webUrl;
            mapFiles.put("" + id, t);
            poolUpload.execute(t);
        }

        return id;
    }

    // ---------------下载方法
    /**
     * 文件下载
     * 
     * @param id
     *            文件id
     * @param webUrl
     *            服务器地址
     * @param callback
     *            回调
     */
    public void download(int id, String webUrl, FileTransCallback callback) {
        // Ignored while the id is active, as for upload.
        if (!mapFiles.containsKey("" + id)) {
            DownloadThread t = new DownloadThread(id, callback);
            t.serverUrl = webUrl;
            mapFiles.put("" + id, t);
            poolDownload.execute(t);
        }
    }

    // ---------------取消传输
    public void cancel(int id) {
        // The flag makes a running worker stop after its current chunk or attempt; removing the
        // entry makes a queued one return at its first check. The record stays, so a later call
        // resumes from pos.
        FileThread t = mapFiles.get("" + id);

        if (t != null) {
            t.cancel = true;
        }

        mapFiles.remove("" + id);
    }

    // 取消所有任务
    public void cancelAll() {
        // Flags every live thread before dropping all entries, with the same effect as cancel on
        // each.
        Iterator<Map.Entry<String, FileThread>> it = mapFiles.entrySet().iterator();
        Map.Entry<String, FileThread> entry;

        while (it.hasNext()) {
            entry = it.next();
            entry.getValue().cancel = true;
        }

        mapFiles.clear();
    }

    public boolean isTransfering(int id) {
        return mapFiles.containsKey("" + id);
    }

    /**
     * True only after the worker started its run and while the id is still registered.
     */
    public boolean isRunning(int id) {
        boolean ret = false;

        if (isTransfering(id)) {
            FileThread t = mapFiles.get("" + id);

            ret = t.running;
        }

        return ret;
    }

    /**
     * Seeds rowId; returns 0 if the database is not open.
     */
    private int getRowCount() {
        int ret = 0;
        SQLiteDatabase db = mDbOpenHelper.getReadableDatabase();

        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM [im_file_transfer]", null);

            if (cursor.moveToNext()) {
                ret = cursor.getInt(0);
            }
        }

        return ret;
    }

    /**
     * Checks the cache first, so records saved but not yet flushed are still found; returns null
     * when the id is absent or the database is not open.
     */
    public FileBean getFileBeanById(int id) {
        FileBean ret = mapDb.get("" + id);

        if (ret == null) {
            SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();

            if (db.isOpen()) {
                Cursor cursor = db
                        .rawQuery(
                                "SELECT [row_id],[type],[path],[tmp_name],[pos],[size],[sha] FROM [im_file_transfer] WHERE [row_id] = ?",
                                new String[] { "" + id });

                if (cursor.moveToNext()) {
                    ret = new FileBean();
                    ret.id = cursor.getInt(0);
                    ret.type = cursor.getInt(1);
                    ret.path = cursor.getString(2);
                    ret.tmpName = cursor.getString(3);

                    ret.pos = cursor.getLong(4);
                    ret.size = cursor.getLong(5);
                    ret.sha = cursor.getString(6);

                    // Cached so later lookups and the progress timer skip the query.
                    mapDb.put("" + ret.id, ret);
                }
            }
        }

        return ret;
    }

    // ---------------保存状态
    private void save(FileBean bean) {

        // Cache update and queueing happen under one lock, so the flush never sees a queued record
        // missing from the cache.
        synchronized (mapSave) {
            mapDb.put("" + bean.id, bean);
            mapSave.put("" + bean.id, bean);
        }
    }

    // ---------------添加上传记录
    public int addUploadItem(String filePath) {
        // Upload records use type 1 and start at offset 0 with the file's current length.
        rowId++;
        int id = rowId;
        FileBean fb = new FileBean();
        fb.id = id;
        fb.type = 1;
        fb.path = filePath;

        String suffix = "";
        File file = new File(filePath);
        // 获取文件扩展名
        if (file.getName().contains(".")) {
            // Keeps the dot and only the last extension, e.g. "a.b.jpg" gives ".jpg".
            suffix = file.getName().substring(file.getName().lastIndexOf("."));
        }

        // 生成临时文件名
        fb.tmpName = DateUtil.CurTime2Str() + suffix;
        fb.pos = 0;
        // File.length gives 0 for a missing file, and the upload loop then never runs.
        fb.size = file.length();
        fb.sha = "";

        // 保存记录
        save(fb);

        return id;
    }

    // ---------------添加下载记录
    public int addDownloadItem(String json, String savePath) {
        // Returns the new id, or -1 on any exception; rowId is incremented before most checks, so
        // a failure can still use up an id.
        int ret = 0;

        try {
            JSONObject data = new JSONObject(json);

            rowId++;
            ret = rowId;

            FileBean fb = new FileBean();
            fb.id = ret;
            fb.type = 0;

            String path = savePath;
            if (path == null || "".equals(path)) {
                // Falls back to the default folder when no save path is given.
                path = FilePathUtils.getDefaultFilePath();
            }
            fb.path = path + "/" + data.getString("name");
            // Rejects names that resolve outside the save folder, e.g. "../x", by throwing, which
            // makes this return -1.
            checkInside(new File(path), new File(fb.path));

            String suffix = data.getString("type");
            if (suffix.length() <= 0) {
                suffix = "";
            }
            if (suffix.length() > 0) {
                suffix = "." + suffix;
            }

            // 获取去掉扩展名的文件路径，没有扩展名时就是文件路径
            String tmpName = fb.path;
            // Strips the extension only when the last path part has a dot, so "/sd/kuc/a.pdf" with
            // type "pdf" becomes "/sd/kuc/a(<time>).pdf".
            if (new File(fb.path).getName().contains(".")) {
                tmpName = fb.path.substring(0, fb.path.lastIndexOf("."));
            }

            // 生成临时文件名
            tmpName = tmpName + "(" + DateUtil.CurTime2Str() + ")";
            // The timestamped name must resolve to a path inside its own parent folder.
            File tmpDir = new File(tmpName).getCanonicalFile().getParentFile();
            if (tmpDir != null) {
                checkInside(tmpDir, new File(tmpName + suffix));
            }
            fb.tmpName = tmpName + suffix;
            fb.pos = 0;
            // size sets when the download counts as complete, and sha is used in the default
            // download URL.
            fb.size = data.getLong("size");
            fb.sha = data.getString("sha");

            // 保存记录
            save(fb);
        } catch (Exception e) {
            // Invalid JSON, missing fields or a rejected path all end up here.
            ret = -1;
        }

        return ret;
    }

    // 校验目标文件位于指定目录内
    private static void checkInside(File base, File target) throws IOException {
        // Canonical paths with a trailing separator stop "/data/kuc" from matching "/data/kucx/f";
        // a target equal to the base itself also fails.
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("文件路径无效");
        }
    }

    // 传输进度
    public int getTransPercentage(int id) {
        // 0 for an unknown record or zero size; e.g. pos 30000 of size 120000 gives 25.
        int ret = 0;

        FileBean bean = getFileBeanById(id);

        if (bean != null && bean.size > 0) {
            ret = (int) (bean.pos * 100 / bean.size);
        }

        return ret;
    }

    /**
     * Empty for an unknown id; otherwise both values are passed through Util.formatFileLen and
     * joined as "done/total".
     */
    public String getSizeStr(int id) {
        String ret = "";

        FileBean bean = getFileBeanById(id);

        if (bean != null) {
            ret = String.format("%s/%s", Util.formatFileLen(bean.pos), Util.formatFileLen(bean.size));
        }

        return ret;
    }
}
