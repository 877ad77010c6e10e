/*
 * Shows a download as an ongoing system notification with a progress bar, then opens the file when
 * it arrives. One shared instance, built lazily, holds the notification service and the prompt
 * strings. Each call to startNotiUpdateTask takes the next notification id and hands off to
 * startDownload. That method refuses a URL whose download is already running, posts the first
 * notification, and gives DownloadFileManager a listener whose callbacks update, cancel or replace
 * that same notification.
 */
package com.selvono.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.access.AccessInstance;
import com.selvono.network.manager.DownloadFileManager;

import java.io.File;

public class KndDownLoadManager {

    private static KndDownLoadManager mInstance;

    /**
     * Counter that startNotiUpdateTask hands out, so each download gets its own notification id;
     * the id is used up even when startDownload then rejects a duplicate URL.
     */
    private int nextId = 0;

    private NotificationManager mNotificationManager;

    private String mTitle;

    private String mMessage;

    private KndDownLoadManager(){
        mNotificationManager = (NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        mTitle = AppContext.getInstance().getString(R.string.download_start_prompt);
        mMessage = AppContext.getInstance().getString(R.string.download_starting_prompt);

    }

    /**
     * Double-checked lazy creation: the null test outside the lock skips locking once the instance
     * exists, and the second test inside it stops two racing threads from each building one.
     */
    public static KndDownLoadManager getInstance(){
        if(mInstance == null){
            synchronized (KndDownLoadManager.class){
                if(mInstance == null)
                    mInstance = new KndDownLoadManager();
            }
        }

        return mInstance;
    }

    public void startNotiUpdateTask(Context context, final String url, String title) {
        int id = nextId;
        nextId ++;

        startDownload(context, url, title, id);


    }

    private void startDownload(final Context context, final String url, final String title, final int id) {
        if (DownloadFileManager.isRunTask(url)) {
            //当前已经存在该任务下载!
            Toast.makeText(context, "当前已经存在该任务下载!", Toast.LENGTH_SHORT).show();
            return;
        }
        final android.app.Notification.Builder mBuilder = new android.app.Notification.Builder(
                context);
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title).setWhen(System.currentTimeMillis()).setContentText(
                mMessage).setOngoing(true).setTicker(title).setProgress(100, 0, false);
        mNotificationManager.notify(id, mBuilder.build());
        DownloadFileManager.downloadFile(context, url, new DownloadFileManager.DownloadListenner() {
            private int mAllSize = 0;
            private long lastNotifyTime;

            @Override
            public void downloadProgress(String path, int progress) {
                // Progress reports that come before downloadBegin supplies a positive total are
                // ignored, since the bar's maximum is taken from mAllSize.
                if (mAllSize > 0) {
                    long time = System.currentTimeMillis();
                    long sinceLastNotify = time - lastNotifyTime;
                    // Updates are throttled to one per 500 ms: if the last shown report was at
                    // 1000 ms, one at 1300 is dropped and one at 1600 is shown. The first report
                    // passes because lastNotifyTime starts at 0.
                    if (0 < sinceLastNotify && sinceLastNotify < 500) {
                        return;
                    }
                    lastNotifyTime = time;
                    String percent = Util.getPercent(mAllSize, progress);
                    mBuilder.setProgress(mAllSize, progress, false);
                    mBuilder.setContentText(mMessage + percent + " 已接收" + Util.formatFileLen(progress));
                    mNotificationManager.notify(id, mBuilder.build());
                }
            }

            @Override
            public void downloadFinish(String path, File saveFile) {
                mNotificationManager.cancel(id);
                AccessInstance.getInstance(context).openFile(saveFile);
            }

            @Override
            public void downloadError(String path) {
                mNotificationManager.cancel(id);
                Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void downloadBegin(String path, int allSize) {
                mAllSize = allSize;
            }
        });

    }

}
