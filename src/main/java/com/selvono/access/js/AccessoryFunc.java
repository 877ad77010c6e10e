/*
 * Opens an attachment for a web page that calls openFile through the JavaScript bridge. The JSON
 * argument picks one of three routes. An http or https filePath is downloaded first and the
 * downloaded file is then opened. Any other non-empty filePath is opened directly. With no
 * filePath, the stored download path for fileID is looked up in IMFileDao. AccessInstance does the
 * opening, by type when one is given. No result is sent back to the page; only a parse error or a
 * failed download shows a toast.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import cn.jomoo.imobile.R;

import com.selvono.access.AccessInstance;
import com.selvono.activity.WebViewActivity;
import com.selvono.data.db.IMFileDao;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.network.manager.DownloadFileManager;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附件操作
 *
 */
public class AccessoryFunc {
    private Handler mHandler = null;
    private WebViewActivity.IfWebLoad mWebView = null;
    private Context mContext;
    private IMFileDao mIMFileDao;

    public AccessoryFunc(Context context, Handler handler, WebViewActivity.IfWebLoad webView) {
        this.mWebView = webView;
        this.mHandler = handler;
        this.mContext = context;
        // The DAO is created once per instance and is read only in the fileID branch of openFile.
        mIMFileDao = new IMFileDao(mContext);
    }

    @JavascriptInterface
    public void openFile(String jsonStr) {
        LogUtil.d("HTML5", "accessoryfunc.openFile(" + jsonStr + ")");
        UserCollection.nativeEnable(mContext, "openFile", "查看文件");
        try {
            JSONObject json = new JSONObject(jsonStr);
            String type = json.optString("type");
            String fileName = json.optString("fileName");
            String fileID = json.optString("fileID");
            //filePath传递两种格式的格式本地地址或是http的下载地址，传下载地址时会先下载附件，打开本应用目录下已经下载好的附件
            String filePath = json.optString("filePath");
            if (filePath != null && (filePath.startsWith("http://") || filePath.startsWith("https://"))) {
                DownloadFileManager.downloadFile(mContext, filePath,
                        new DownloadFileManager.DownloadListenner() {
                            @Override
                            public void downloadProgress(String title, int process) {
                            }

                            @Override
                            public void downloadFinish(String filePath, File file) {
                                AccessInstance.getInstance(mContext)
                                        .openFile(file.getAbsoluteFile());
                            }

                            @Override
                            public void downloadError(String title) {
                                ToastUtil.showToast(mContext, "文件下载失败！！请重试");
                            }

                            @Override
                            public void downloadBegin(String name, int progressMax) {
                            }
                        }, true);
            } else if (!Util.isNull(filePath)) {
                // A local path is used as given; a non-empty type is passed through to
                // openFileByType, otherwise the plain openFile overload is used.
                if (Util.isNull(type)) {
                    AccessInstance.getInstance(mContext).openFile(filePath);
                } else {
                    AccessInstance.getInstance(mContext).openFileByType(type, filePath);
                }
            } else {
                String path = mIMFileDao.getDownloadInfo(fileID);
                // When fileID has no stored path or the file is no longer on disk, nothing is
                // opened and the page gets no notice.
                if (!Util.isNull(path) && new File(path).exists()) {
                    if (Util.isNull(type)) {
                        AccessInstance.getInstance(mContext).openFile(path);
                    } else {
                        AccessInstance.getInstance(mContext).openFileByType(type, path);
                    }
                }
            }

        } catch (JSONException e) {
            // Malformed JSON is logged and reported with the shared parameter-error toast.
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }


}
