/*
 * Runs SQL text supplied by page JavaScript against the database from DbOpenHelper. executeQuery
 * returns the result rows as a JSON array string. execute runs one statement. executeSqls runs a
 * list of statements in a single transaction. paramsOf and toArgs turn the "params" value into
 * bind arguments. Every result or error message is sent as a quoted string to the callback named
 * by the page, through the handler and the web view. A parse, SQL or argument error shows a toast
 * and sends the exception message to the failure callback.
 */
package com.selvono.access.js;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import cn.jomoo.imobile.R;

import com.selvono.activity.WebViewActivity;
import com.selvono.data.db.DbOpenHelper;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteFunc {

	private Context mContext;
	private Handler mHandler = null;
	private WebViewActivity.IfWebLoad mWebView = null;
	/**
	 * Taken from DbOpenHelper.getInstance once, in the constructor, and used by all three methods.
	 */
	private DbOpenHelper mDbOpenHelper;

	public SQLiteFunc(Context context, Handler handler, WebViewActivity.IfWebLoad webview) {
		mWebView = webview;
		mHandler = handler;
		mContext = context;
		mDbOpenHelper = DbOpenHelper.getInstance(context);
	}

	/**
	 * query 类操作
	 * 
	 * @param jsonString
	 */
	@JavascriptInterface
	public void executeQuery(String jsonString) {
		LogUtil.d("HTML5", "sqLitefunc.executeQuery(" + jsonString + ")");

		UserCollection.nativeEnable(mContext, "executeQuery", "执行数据库查询");
		SQLiteDatabase db = null;
		// Starts as "" so that the catch block has a name even when parsing fails before fCallback
		// is read.
		String callFailback = "";
		try {
			JSONObject jo = new JSONObject(jsonString);

			final String sql = jo.optString("sql");
			String sCallback = jo.optString("sCallback");
			String fCallback = jo.optString("fCallback");

			// 异常时使用的失败回调
			callFailback = fCallback;

			db = mDbOpenHelper.getReadableDatabase();
			if (db.isOpen()) {
				// 无参数时args为null
				String[] args = paramsOf(jo);

				Cursor cursor = db.rawQuery(sql, args);
				JSONArray rows = new JSONArray();
				while (cursor.moveToNext()) {
					// The column names are read again for each row, though they are the same for
					// every row.
					String[] columns = cursor.getColumnNames();
					JSONObject row = new JSONObject();
					for (int i = 0; i < columns.length; i++) {
						// getString returns the column's value as text. For a NULL column it
						// returns null, and org.json's put with a null value removes the key. So
						// the row (id=1, name=NULL) gives {"id":"1"}.
						row.put(columns[i], cursor.getString(i));
					}
					rows.put(row);
				}
				cursor.close();
				// The page receives JSON text such as '[{"id":"1"}]' inside quotes, and has to
				// parse it itself.
				callBackHtml(sCallback, rows.toString());
			} else {
				callBackHtml(fCallback, "");
			}
		} catch (JSONException | SQLException | IllegalArgumentException e) {
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
			LogUtil.exception(e);
			// The exception message is sent as the quoted argument to the failure callback.
			callBackHtml(callFailback, e.getMessage());
		}
	}

	/**
	 * 增加，删除，更新
	 * 
	 * @param jsonString
	 */
	@JavascriptInterface
	public void execute(String jsonString) {
		LogUtil.d("HTML5", "sqLitefunc.execute(" + jsonString + ")");
		UserCollection.nativeEnable(mContext, "execute", "增/删/改");
		String failback = "";
		try {
			JSONObject jo = new JSONObject(jsonString);
			String sql = jo.optString("sql");
			String sCallback = jo.optString("sCallback");
			String fCallback = jo.optString("fCallback");

			// 异常时使用的失败回调
			failback = fCallback;

			SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
			if (db.isOpen()) {
				// 和executeQuery一样，当参数为空时args为null
				String[] args = paramsOf(jo);

				// The branch is needed because Android's execSQL(String, Object[]) throws
				// IllegalArgumentException when the bind array is null.
				if (args == null) {
					db.execSQL(sql);
				} else {
					db.execSQL(sql, args);
				}
				// The page receives the quoted string 'true', not a boolean.
				callBackHtml(sCallback, "true");
			} else {
				callBackHtml(fCallback, "false");
			}
		} catch (JSONException | SQLException | IllegalArgumentException e) {
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
			LogUtil.exception(e);
			callBackHtml(failback, e.getMessage());
		}
	}

	/**
	 * 批量sql事务
	 * 
	 * @param jsonString
	 */
	@JavascriptInterface
	public void executeSqls(String jsonString) {
		LogUtil.d("HTML5", "sqLitefunc.executeSqls(" + jsonString + ")");
		UserCollection.nativeEnable(mContext, "executeSqls", "事务多任务执行");// 批量sql事务

		String failback = "";
		try {
			JSONObject jo = new JSONObject(jsonString);
			// Here "sql" must be a JSON array. A plain string gives null, and no statement runs.
			JSONArray sqls = jo.optJSONArray("sql");
			// params[i] holds the bind values for sql[i]. If params has fewer entries than sql,
			// getJSONArray throws JSONException, which rolls back the whole batch.
			JSONArray paramLists = jo.optJSONArray("params");
			String sCallback = jo.optString("sCallback");
			String fCallback = jo.optString("fCallback");

			failback = fCallback;

			SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
			if (db.isOpen()) {
				// An exception before setTransactionSuccessful leaves the transaction unmarked, so
				// endTransaction rolls it back and the catch block reports the error.
				db.beginTransaction();
				try {
					if (sqls != null) {
						for (int i = 0; i < sqls.length(); i++) {
							String sql = sqls.getString(i);
							// When there is no params array, each statement gets an empty,
							// non-null bind array.
							String[] args = paramLists == null ? new String[0] : toArgs(paramLists.getJSONArray(i));
							db.execSQL(sql, args);
						}
					}
					// If sqls is null, an empty transaction is committed and success is still
					// reported.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				callBackHtml(sCallback, "true");
			} else {
				callBackHtml(fCallback, "false");
			}
		} catch (JSONException | SQLException | IllegalArgumentException e) {
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
			LogUtil.exception(e);
			callBackHtml(failback, e.getMessage());
		}
	}

	/** 页面给的参数：数组逐个取值，逗号分隔的字符串按逗号拆分，没有参数时为null */
	private static String[] paramsOf(JSONObject jo) throws JSONException {
		// A JSON array is used element by element, so commas inside its values are kept.
		JSONArray values = jo.optJSONArray("params");
		if (values != null) {
			return toArgs(values);
		}
		String params = jo.optString("params");
		// A string has every '[' and ']' removed and is then split on commas. "[a, b]" becomes "a"
		// and " b", keeping the space. When Util.isNull(params) is true, the result is null.
		return Util.isNull(params) ? null : params.replace("[", "").replace("]", "").split(",");
	}

	/** 参数数组的各个值，值中可含逗号和引号 */
	private static String[] toArgs(JSONArray ja) throws JSONException {
		// getString turns numbers and booleans into their text form.
		String[] args = new String[ja.length()];
		for (int i = 0; i < args.length; i++) {
			args[i] = ja.getString(i);
		}
		return args;
	}

	private void callBackHtml(final String callback, final String result) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mWebView != null) {
					// The result is wrapped in single quotes. First "\/" becomes "/", then each
					// backslash is doubled, then each ' becomes \'. So it's gives 'it\'s'.
					// Doubling the backslashes first keeps the backslash added before a quote from
					// being doubled again.
					String callBackHtml = "javascript:" + callback + "('" + result.replaceAll("\\\\/", "/").replace("\\", "\\\\").replace("'", "\\'") + "')";
					mWebView.loadUrl(callBackHtml);
					LogUtil.d("HTML5", callBackHtml);
				}
			}
		});
	}
}
