/*
 * Lets a web page take a photo or pick album images and receive paths, sizes and encoded image
 * data through named JavaScript callbacks. goPhoto returns only the captured path. fromImgLibrary,
 * depending on source and backType, adds compressed output from BitmapUtil, built on a worker
 * thread or an AsyncTask. The fields iWidth, iHeight and quality size and compress every image.
 * iWidth and iHeight persist between calls, so a request without valid divisors reuses the last
 * ones, starting from 150 by 150. Both callBackHtml overloads post a javascript: URL through
 * mHandler: the String form passes JSON as an object literal, and the JSONObject form passes it
 * quoted as a string.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import cn.jomoo.imobile.R;

import com.selvono.access.AccessInstance;
import com.selvono.access.util.BitmapUtil;
import com.selvono.utils.FilePathUtils;
import com.selvono.activity.WebViewActivity;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ProgressDialog;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureFunc {
    //截取图片宽度默认为
    private int iWidth = 150;
    //截取图片高度默认为
    private int iHeight = 150;
    //压缩图片质量
    private int quality = 80;

    private Handler mHandler = null;
    private Context mContext;
    private WebViewActivity.IfWebLoad mWebView;

    public CaptureFunc(Context context, Handler handler, WebViewActivity.IfWebLoad webView) {
        this.mHandler = handler;
        this.mContext = context;
        this.mWebView = webView;
    }

    @JavascriptInterface
    public void goPhoto(String jsonStr) {

        LogUtil.d("HTML5", "capturefunc.goPhoto(" + jsonStr + ")");
        UserCollection.nativeEnable(mContext, "goPhoto", "调用系统摄像头 照相");
        try {
            JSONObject json = new JSONObject(jsonStr);
            // Missing callback names fall back to these fixed names, unlike fromImgLibrary, where
            // a missing name stays an empty string.
            final String sCallback = json.optString("sCallback", "KND.NativeCb.photoFinish");
            final String fCallback = json.optString("fCallback", "KND.NativeCb.failed");
            String backType = json.optString("backType");
            String wDivisor = json.optString("wDivisor");
            String hDivisor = json.optString("hDivisor");
            try {
                // The two parses run in order, so a valid wDivisor with an invalid hDivisor
                // updates only iWidth; an empty string also throws and leaves both values as they
                // were.
                iWidth = Integer.parseInt(wDivisor);
                iHeight = Integer.parseInt(hDivisor);
            } catch (NumberFormatException e) {
                LogUtil.exception(e);
            }
            AccessInstance.getInstance(mContext).goPicture(new AccessInstance.AccessCallBack() {
                        @Override
                        public void success(final String path) {
                            // Builds the reply on a new thread; callBackHtml then posts the web
                            // view load through mHandler.
                            new Thread() {
                                @Override
                                public void run() {
                                    JSONObject json = new JSONObject();
                                    try {
                                        json.put("imgPath", path);
                                        callBackHtml(sCallback, json.toString());
                                    } catch (Exception e) {
                                        LogUtil.exception(e);
                                    }
                                }
                            }.start();
                        }

                        @Override
                        public void error(String msg) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("status", false);
                            } catch (JSONException e) {
                                LogUtil.exception(e);
                            }
                            // Uses the JSONObject overload, so the failure callback receives the
                            // text '{"status":false}' as a string argument rather than as an
                            // object.
                            callBackHtml(fCallback, json);
                        }
                    });
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    @JavascriptInterface
    public void openPhoto(String jsonStr) {
        LogUtil.d("HTML5", "capturefunc.openPhoto(" + jsonStr + ")");
        UserCollection.nativeEnable(mContext, "openPhoto", "调用系统图片查看器 查看图片");
        try {
            JSONObject json = new JSONObject(jsonStr);
            String imgPath = json.optString("imgPath");
            // No callback is made; the path is passed straight to AccessInstance.
            AccessInstance.getInstance(mContext).openImage(imgPath);
        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }

    }

    @JavascriptInterface
    public void fromImgLibrary(String jsonStr) {
        LogUtil.d("HTML5", "capturefunc.fromImgLibrary(" + jsonStr + ")");
        UserCollection.nativeEnable(mContext, "fromImgLibrary", "打开本地相册");
        try {
            JSONObject json = new JSONObject(jsonStr);
            final String sCallback = json.optString("sCallback");
            final String fCallback = json.optString("fCallback");
            final String backType = json.optString("backType");
            String wDivisor = json.optString("wDivisor");
            String hDivisor = json.optString("hDivisor");
            // optInt gives 0 when photoNumber is absent; the value is used only for the Album
            // source.
            int photoNumber = json.optInt("photoNumber");
            String source = json.optString("source");

            // The empty catch means unparsable divisors silently keep the current size.
            try {
                iWidth = Integer.parseInt(wDivisor);
                iHeight = Integer.parseInt(hDivisor);
            } catch (NumberFormatException nfe) {
            }
            // The source selects the capture route; any value other than "Camera" or "Album" does
            // nothing and calls neither callback.
            if ("Camera".equals(source)) {
                AccessInstance.getInstance(mContext).goPicture(
                        new AccessInstance.AccessCallBack() {
                            @Override
                            public void success(
                                    final String path) {

                                AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
                                    @Override
                                    protected String doInBackground(String... value) {
                                        // The path arrives through execute(path) below, carrying
                                        // the same value as the enclosing success parameter.
                                        String path = value[0];
                                        File file = new File(path);
                                        // Stays empty if building the payload throws, and the
                                        // success callback is then invoked with no argument.
                                        String result = "";
                                        JSONObject json = new JSONObject();

                                        try {
                                            json.put("backType", backType);
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                        try {

                                            // backType "1" returns only compressed details, "2"
                                            // the original path and length plus the compressed
                                            // data, and "3" both; any other value yields an object
                                            // holding only backType.
                                            if ("1".equals(backType)) {
                                                // The compressed length uses the current iWidth,
                                                // iHeight and quality, so it reflects whatever
                                                // divisors the latest request set.
                                                int compressedLength = BitmapUtil
                                                            .bitmapSize(mContext, path, iWidth, iHeight, quality);
                                                JSONArray jarry = new JSONArray();
                                                JSONObject Obj = new JSONObject();
                                                // The compressed path is the default bitmap path
                                                // from FilePathUtils, not a path derived from the
                                                // source file.
                                                Obj.put("compressedPicPath", FilePathUtils.getIntance(mContext).getDefaultBitmapPath());
                                                Obj.put("compressedPicLength",
                                                        compressedLength);
                                                Obj.put("compressedPicData", BitmapUtil.bitmapToString(path, iWidth,
                                                        iHeight, quality));
                                                jarry.put(Obj);
                                                json.put("result", jarry);
                                            } else if ("2".equals(backType)) {
                                                JSONArray jsonArray = new JSONArray();
                                                JSONObject obj = new JSONObject();
                                                obj.put("originalPicPath", path);
                                                // File.length reports the original size in bytes, or
                                                // 0 if the file does not exist.
                                                obj.put("originalPicLength",
                                                        file.length());
                                                obj.put("compressedPicData", BitmapUtil.bitmapToString(path, iWidth,
                                                        iHeight, quality));
                                                jsonArray.put(obj);
                                                json.put("result", jsonArray);
                                            } else if ("3".equals(backType)) {
                                                int compressedLength = BitmapUtil
                                                        .bitmapSize(mContext, path, iWidth, iHeight, quality);
                                                JSONArray jarry = new JSONArray();
                                                JSONObject Obj = new JSONObject();
                                                Obj.put("originalPicPath", path);
                                                Obj.put("originalPicLength",
                                                        file.length());
                                                Obj.put("compressedPicPath", FilePathUtils.getIntance(mContext).getDefaultBitmapPath());
                                                Obj.put("compressedPicLength",
                                                        compressedLength);
                                                Obj.put("compressedPicData", BitmapUtil.bitmapToString(path, iWidth,
                                                        iHeight, quality));
                                                jarry.put(Obj);
                                                json.put("result", jarry);
                                            }
                                            result = json.toString();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return result;
                                    }

                                    @Override
                                    protected void onPostExecute(
                                            String result) {
                                        // Hands the string from doInBackground to callBackHtml,
                                        // which still posts the load through mHandler.
                                        callBackHtml(sCallback,
                                                result);
                                        super
                                                .onPostExecute(result);
                                    }

                                };
                                // The task is started before the dialog is shown; how the dialog
                                // tracks the task is left to ProgressDialog.
                                ProgressDialog dlg = ProgressDialog
                                        .createDialog(mContext, task, false);
                                task.execute(path);
                                dlg.show();
                            }

                            @Override
                            public void error(String msg) {
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("status", false);
                                } catch (JSONException e) {
                                    LogUtil.exception(e);
                                }
                                callBackHtml(fCallback, json);
                            }
                        });
            } else if ("Album".equals(source)) {
                // photoNumber is passed as the selection count; the isAll flag of the reply is not
                // used here.
                AccessInstance.getInstance(mContext)
                        .startChooseImage(photoNumber, new AccessInstance.NativeImgCallBack() {

                            @Override
                            public void resultImgCall(final List<String> path, boolean isAll) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONArray jsonArray = new JSONArray();
                                            // Produces one entry per selected path, in the order
                                            // the picker returned them.
                                            for (String p : path) {
                                                File f = new File(p);
                                                JSONObject json = new JSONObject();
                                                if ("1".equals(backType)) {
                                                    int compressedLength = BitmapUtil
                                                            .bitmapSize(mContext, p, iWidth, iHeight, quality);
                                                    json.put("compressedPicPath", FilePathUtils.getIntance(mContext).getDefaultBitmapPath());
                                                    json.put("compressedPicLength",
                                                            compressedLength);
                                                    json.put("compressedPicData", BitmapUtil.bitmapToString(p, iWidth,
                                                            iHeight, quality));
                                                } else if ("2".equals(backType)) {
                                                    // Unlike the Camera route, "2" here carries no
                                                    // compressedPicData, only the original path and
                                                    // length.
                                                    json.put("originalPicPath", p);
                                                    json.put("originalPicLength", f.length());
                                                } else if ("3".equals(backType)) {
                                                    int compressedLength = BitmapUtil
                                                            .bitmapSize(mContext, p, iWidth, iHeight, quality);
                                                    json.put("originalPicPath", p);
                                                    json.put("originalPicLength", f.length());
                                                    // Every entry reports the same default compressed
                                                    // path, while compressedPicData is computed
                                                    // separately for each image.
                                                    json.put("compressedPicPath", FilePathUtils.getIntance(mContext).getDefaultBitmapPath());
                                                    json.put("compressedPicLength",
                                                            compressedLength);
                                                    json.put("compressedPicData", BitmapUtil.bitmapToString(p, iWidth,
                                                            iHeight, quality));
                                                }
                                                jsonArray.put(json);
                                            }
                                            JSONObject obj = new JSONObject();
                                            obj.put("backType", backType);
                                            obj.put("result", jsonArray);
                                            // The reply wraps the array as
                                            // {"backType":...,"result":[...]}; an empty selection
                                            // still sends an empty array.
                                            callBackHtml(sCallback, obj.toString());
                                        } catch (Exception e) {
                                            // Any failure while encoding images is only logged,
                                            // and neither callback reaches the page.
                                            LogUtil.exception(e);
                                        }
                                    }
                                }.start();
                            }

                            @Override
                            public void error(String msg) {
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("status", false);
                                } catch (JSONException e) {
                                    LogUtil.exception(e);
                                }
                                // The failure reply matches the Camera route: a quoted
                                // '{"status":false}' string.
                                callBackHtml(fCallback, json);
                            }
                        });
            }

        } catch (JSONException e) {
            LogUtil.exception(e);
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * Inlines the JSON as an object argument after turning escaped slashes back into plain ones,
     * e.g. "a\/b.jpg" becomes "a/b.jpg".
     */
    private void callBackHtml(final String sCallback, final String jsonStr) {
        mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					String url = "javascript:" + sCallback + "(" + jsonStr.replaceAll("\\\\/", "/")
							+ ")";
					mWebView.loadUrl(url);
					LogUtil.d("HTML5", url);
				}
			}
		});
    }

    /**
     * Wraps the JSON text in single quotes, so the page receives a string it must parse itself; no
     * slash unescaping is done here.
     */
    private void callBackHtml(final String sCallback, final JSONObject json) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl("javascript:" + sCallback + "('"
                            + String.valueOf(json) + "')");
                }
            }
        });
    }
}
