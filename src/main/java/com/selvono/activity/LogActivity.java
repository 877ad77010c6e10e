/*
 * Shows stored log entries in a list, limited to a minimum Android log priority and a tag filter
 * that are both kept in PreferenceUtils and reloaded from LogDao whenever either changes. New
 * entries arrive by broadcast and are appended live once they pass the same level and filter
 * checks. Tapping an entry shows its message, JSON-formatted, in a scrollable detail view that the
 * back action closes before it leaves the screen. The toolbar can also upload a copy of the log
 * database file or clear every entry.
 */
package com.selvono.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.adapter.LogAdapter;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.LogDao;
import com.selvono.network.manager.UploadUtil;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.JsonFormatUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;
import com.selvono.widget.AlertDialogEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogActivity extends BaseActivity {

	private TextView tvDetail;
	private ListView lv;
	private LogAdapter adapter;
	/**
	 * Backing list handed to the adapter; refresh, clear and the receiver change it in place so
	 * the adapter keeps seeing the same list.
	 */
	private List<LogDao.LogItem> datas;
	/**
	 * Minimum Android log priority shown; entries with a lower value are hidden.
	 */
	private int level;
	/**
	 * Tag filter; it is persisted and shown in the title when it is not empty.
	 */
	private String filter;
	private ActionBar bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);

		// Level and filter must be restored before initActionbar, which uses filter for the title,
		// and before initView, whose refresh loads with both.
		level = PreferenceUtils.getInstance().getInt("log_level", Log.VERBOSE);
		filter = PreferenceUtils.getInstance().getString("log_filter", "");

		initActionbar();

		initView();

		// This local shadows the filter field. The receiver is registered after initView so that
		// datas and adapter exist when the first broadcast arrives.
		IntentFilter filter = new IntentFilter();
		filter.addAction(PubConstant.ACTION_NEW_LOG);
		registerReceiver(receiver, filter);
	}

	@SuppressLint("NewApi")
	private void initActionbar() {
		bar = (ActionBar) findViewById(R.id.actionbar);
		bar.setLeftListenner(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		if (!filter.isEmpty()) {
			bar.setTitle("日志(" + filter + ")");
		} else {
			bar.setTitle("日志");
		}
		bar.setRightImage(R.drawable.ic_navbar_side);
		bar.setRightListenner(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLevelDlg();
			}
		});
		// Tapping the title opens an editor prefilled with the current filter.
		findViewById(R.id.actionbar_title).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final EditText edt = new EditText(ct);
						edt.setText(filter);
						new AlertDialogEx.Builder(ct).setTitle("过滤器")
								.setView(edt)
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// The soft keyboard is hidden explicitly on both buttons
										// because the dialog's EditText may still hold focus.
										final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
										imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
										// The trimmed text is applied to the title, saved for the
										// next launch, and then the list is reloaded with it.
										filter = edt.getText().toString().trim();
										if (!filter.isEmpty()) {
											bar.setTitle("日志(" + filter + ")");
										} else {
											bar.setTitle("日志");
										}
										PreferenceUtils.getInstance().putString(
												"log_filter", filter);
										refresh();
									}
								})
								.setNegativeButton("取消", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
										imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
									}
								}).show();
					}
				});
	}

	private void showLevelDlg() {
		switch (level) {
		case Log.VERBOSE:
			break;
		case Log.DEBUG:
			break;
		case Log.INFO:
			break;
		case Log.WARN:
			break;
		case Log.ERROR:
			break;
		default:
			break;
		}
		// The item index maps to a priority in order, so index 3 ("w") sets level to Log.WARN.
		new AlertDialogEx.Builder(ct).setTitle("选择日志级别")
				.setItems(new String[] { "v", "d", "i", "w", "e" }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							level = Log.VERBOSE;
							break;
						case 1:
							level = Log.DEBUG;
							break;
						case 2:
							level = Log.INFO;
							break;
						case 3:
							level = Log.WARN;
							break;
						case 4:
							level = Log.ERROR;
							break;
						default:
							break;
						}
						// The new level is saved before refresh so that the reload and later
						// launches agree.
						PreferenceUtils.getInstance().putInt("log_level", level);
						refresh();
					}
				}).show();
	}

	private void initView() {
		lv = (ListView) findViewById(R.id.lv_log);
		datas = new ArrayList<LogDao.LogItem>();
		adapter = new LogAdapter(ct, datas);
		lv.setAdapter(adapter);
		// Positions match datas because the adapter is built on that same list.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				tvDetail.setVisibility(View.VISIBLE);
				tvDetail.setText(JsonFormatUtil.formatJson(datas.get(position).msg));
				// The detail view is reused, so it is scrolled back to the top in case an earlier
				// message was scrolled.
				tvDetail.scrollTo(0, 0);
			}
		});

		tvDetail = (TextView) findViewById(R.id.tv_log);
		tvDetail.setMovementMethod(new ScrollingMovementMethod());

		findViewById(R.id.tv_upload).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialogEx.Builder(ct).setTitle("提示")
				.setMessage("日志将上传到服务器")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uploadLog();
					}
				}).setNegativeButton("取消", null).show();
			}
		});
		findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialogEx.Builder(ct).setTitle("提示")
				.setMessage("日志将清空")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						clear();
					}
				}).setNegativeButton("取消", null).show();
			}
		});

		refresh();
	}

	/**
	 * Reloads the list from LogDao with the current level and filter, then selects the last row so
	 * the newest entry is visible. For example, 30 loaded items lead to setSelection(29). The
	 * selection runs 100 ms later on the main thread, after the change notification.
	 */
	private void refresh() {
		datas.clear();
		datas.addAll(new LogDao(ct).load(level, filter));
		adapter.notifyDataSetChanged();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				lv.setSelection(adapter.getCount() - 1);
			}
		}, 100);
	}

	/**
	 * Uploads a copy of log.db rather than the live database file, with a progress text and the
	 * server's reply shown as a toast.
	 */
	private void uploadLog() {
		final String filePath = ct.getDatabasePath("log.db").getPath();
		final String copyPath = copy(filePath);
		final String requestUrl = "https://upload.example/cloud/client/mobileFileManager";
		UploadUtil.getInstance(ct).uploadFileByForm(copyPath, requestUrl, null,
				new UploadUtil.NetUploadListenner() {

					@Override
					public void responseResult(String result) {
						ToastUtil.showToast(ct, result);
						return;
					}

					@Override
					public void responseException(String message) {
					}

					@Override
					public void progress(String file, int progress) {
					}

					@Override
					public void begin(String file, int allSize) {
					}
				}, true, "正在上传");
	}

	/**
	 * Empties both the stored log and the list on screen, so the view needs no reload.
	 */
	private void clear() {
		new LogDao(ct).clear();
		datas.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Copies the file at sourceDir into the default file directory under a name built from the
	 * package name, the saved "save_name" value and the device id. Any earlier copy with that name
	 * is deleted first. Data is streamed in 400000-byte chunks. The target path is returned even
	 * when copying throws, in which case the exception is only logged.
	 */
	private String copy(String sourceDir) {
		InputStream in = null;
		FileOutputStream out = null;
		File file = new File(sourceDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		String copyName = ct.getPackageName() + "-"
                + PreferenceUtils.getInstance().getString("save_name", "")
                + "-" + Util.getDevId(ct) + ".log.db";
		String filePath = FilePathUtils.getDefaultFilePath() + "/" + copyName;
		File newFile = new File(filePath);
		if (newFile.exists()) {
			newFile.delete();
		}
		try {
			newFile.createNewFile();
			byte[] bufByte = new byte[400000];
			in = new FileInputStream(new File(sourceDir));
			// Append mode is opened on a file that was just recreated, so writing starts from an
			// empty file.
			out = new FileOutputStream(newFile, true);
			int len = 0;
			while ((len = in.read(bufByte)) > 0) {
				out.write(bufByte, 0, len);
			}
			out.close();
			in.close();
			return filePath;
		} catch (Exception e) {
			Log.w("Exception", "", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return filePath;
	}

	/**
	 * Applies the same level and tag checks as the database load, so live entries match what
	 * refresh would show.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PubConstant.ACTION_NEW_LOG.equals(action)) {
				int itemLevel = intent.getIntExtra("level", Log.VERBOSE);
				String tag = intent.getStringExtra("tag");
				// Android priorities rise from VERBOSE to ERROR. With level set to WARN, a DEBUG
				// item is dropped and an ERROR item is kept.
				if (itemLevel < level || !tag.contains(filter)) {
					return;
				}
				// A broadcast without a "time" extra is stamped with the current time.
				long date = intent.getLongExtra("time",
						new Date().getTime());
				String msg = intent.getStringExtra("msg");
				datas.add(new LogDao.LogItem(itemLevel, date, tag, msg));
				adapter.notifyDataSetChanged();
			}
		}

	};

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Back first closes an open detail view, and only a second back closes the screen.
	 */
	private void goBack() {
		if (tvDetail.getVisibility() == View.VISIBLE) {
			tvDetail.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key goes through the same two-step goBack as the toolbar's left
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
