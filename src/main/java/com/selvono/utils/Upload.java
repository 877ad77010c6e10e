/*
 * Uploads one file synchronously as a multipart form with a "file" part and returns the response
 * body only for status 200. Other statuses are logged with the status line and body, exceptions
 * are logged, and both cases return null, so a caller cannot tell them apart. The call blocks
 * until the response arrives.
 */
package com.selvono.utils;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 同步上传文件（multipart 表单，文件字段为 file），须在后台线程调用
 */
public class Upload {

	private static final String TAG = "Upload";

	/**
	 * @return 服务器返回的内容，失败时为 null
	 */
	public static String uploadFile(String filePath, String url) {
		try {
			HttpPost post = new HttpPost(url);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null,
					Charset.forName("UTF-8"));
			entity.addPart("file", new FileBody(new File(filePath)));
			post.setEntity(entity);
			// A new client is created on every call, so no connections or settings carry over
			// between uploads.
			HttpResponse response = new DefaultHttpClient().execute(post);
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() == 200) {
				return result;
			}
			LogUtil.w(TAG, "upload " + filePath + ": " + response.getStatusLine() + " " + result);
		} catch (Exception e) {
			LogUtil.exception(e);
		}
		return null;
	}
}
