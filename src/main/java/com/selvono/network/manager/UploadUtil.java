/*
 * Uploads one file as a multipart form on a background task and reports the start, the bytes sent
 * and the final response to a NetUploadListenner on the main thread. uploadFileByForm builds an
 * entity with a "file" part plus optional UTF-8 string fields. It wraps the entity so that every
 * chunk written to the socket publishes a running byte count, then posts it with the client from
 * RequestTask. The background step returns either the response text or an Exception, and
 * onPostExecute tells them apart by type after dismissing the optional dialog.
 */
package com.selvono.network.manager;

import android.content.Context;
import android.text.TextUtils;

import com.selvono.utils.AsyncTask;
import com.selvono.utils.LogUtil;
import com.selvono.widget.ProgressDialog;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

/**
 * 表单方式异步上传文件（文件字段为 file，其余参数为普通字段），通过 NetUploadListenner 回调结果和进度
 */
public class UploadUtil {

	private static UploadUtil instance;

	private Context mContext;

	private UploadUtil(Context context) {
		mContext = context;
	}

	public static synchronized UploadUtil getInstance(Context context) {
		if (instance == null) {
			instance = new UploadUtil(context);
		}
		// The context is replaced even on an existing instance, so the dialog opens over the
		// screen of the latest caller.
		instance.mContext = context;
		return instance;
	}

	/**
	 * @param params       附加的表单字段，可为 null
	 * @param showProgress 是否显示进度对话框（返回键可取消上传）
	 * @param progressMsg  对话框文字
	 */
	public void uploadFileByForm(final String filePath, final String url, final Map<String, String> params,
			final NetUploadListenner listener, final boolean showProgress, final String progressMsg) {
		// Copied into a final local so that this task keeps the context of this call even if
		// getInstance is later called with another one.
		final Context context = mContext;
		new AsyncTask<Void, Integer, Object>() {
			private ProgressDialog dialog;
			private int allSize;

			@Override
			protected void onPreExecute() {
				if (showProgress) {
					// The task itself is handed to the dialog; per the parameter note, this is how
					// the back key can cancel the upload.
					dialog = ProgressDialog.createDialog(context, this, false);
					if (!TextUtils.isEmpty(progressMsg)) {
						dialog.setMessage(progressMsg);
					}
					dialog.show();
				}
			}

			@Override
			protected Object doInBackground(Void... p) {
				try {
					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null,
							Charset.forName("UTF-8"));
					entity.addPart("file", new FileBody(new File(filePath)));
					if (params != null) {
						for (Map.Entry<String, String> e : params.entrySet()) {
							entity.addPart(e.getKey(), new StringBody(e.getValue(), Charset.forName("UTF-8")));
						}
					}
					// The total is measured before sending so that begin() can report it alongside
					// the 0 published on the next line.
					allSize = (int) entity.getContentLength();
					// A published 0 is the start signal that onProgressUpdate turns into begin();
					// every later value is a cumulative count sent to progress().
					publishProgress(0);
					HttpPost post = new HttpPost(url);
					// 统计已写出的字节数作为进度
					post.setEntity(new HttpEntityWrapper(entity) {
						@Override
						public void writeTo(OutputStream out) throws IOException {
							// The wrapping stream counts the bytes that actually go out, so
							// progress follows the network write rather than the file read.
							super.writeTo(new FilterOutputStream(out) {
								private int count;

								@Override
								public void write(byte[] b, int off, int len) throws IOException {
									// Writes the whole chunk straight to the wrapped stream
									// instead of using the FilterOutputStream default, which
									// forwards one byte at a time. count is cumulative: chunks of
									// 4096 and then 2048 publish 4096 and then 6144.
									out.write(b, off, len);
									count += len;
									publishProgress(count);
								}
							});
						}
					});
					HttpResponse response = RequestTask.getHttpClient().execute(post);
					String result = EntityUtils.toString(response.getEntity(), "UTF-8");
					// Only status 200 counts as success. Any other status becomes an IOException
					// that carries the status line and the body.
					if (response.getStatusLine().getStatusCode() == 200) {
						return result;
					}
					return new IOException(response.getStatusLine() + " " + result);
				} catch (Exception e) {
					LogUtil.exception(e);
					// Exceptions are returned as values instead of being thrown, because this
					// AsyncTask rethrows a thrown exception from done() and would then call
					// neither onPostExecute nor onCancelled.
					return e;
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// The first write always publishes a positive count, so 0 only ever comes from the
				// start signal.
				if (values[0] == 0) {
					listener.begin(filePath, allSize);
				} else {
					listener.progress(filePath, values[0]);
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// The dialog is dismissed before the listener is called, on both success and
				// failure.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// An Exception result passes only its message to the listener; any other result is
				// the response body.
				if (result instanceof Exception) {
					listener.responseException(((Exception) result).getMessage());
				} else {
					listener.responseResult((String) result);
				}
			}
		}.execute();
	}

	/**
	 * All callbacks run on the main thread: begin comes once with the total size, progress comes
	 * with cumulative bytes, and then exactly one of responseResult or responseException follows,
	 * unless the task was cancelled.
	 */
	public interface NetUploadListenner {
		void responseResult(String result);

		void responseException(String message);

		void progress(String file, int progress);

		void begin(String file, int allSize);
	}
}
