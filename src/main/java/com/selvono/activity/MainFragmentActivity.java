/*
 * Runs the main screen after login: four bottom tabs switch between four fragments, a badge shows
 * the unread message total, and a new-version mark appears when an update broadcast arrives.
 * onCreate builds the views and registers the broadcast receiver. It then shows the update dialog,
 * starts the alarm service and requests the theme list, and half a second later it downloads the
 * offline function packages. Those package downloads share one progress dialog, which is driven by
 * the zipsRequested and zipsDone counters. State passes through the DataCache singleton, which
 * onDestroy clears, and each onResume uploads older log files on a background thread.
 */
package com.selvono.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.activity.fragment.EmpInfoFragment;
import com.selvono.activity.fragment.HomeFragment;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.ThemeDao;
import com.selvono.entity.Module;
import com.selvono.entity.ModuleFunc;
import com.selvono.im.entity.Notice;
import com.selvono.im.fragment.ContactFragment;
import com.selvono.im.fragment.KimFragment;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.network.manager.DownloadFileManager;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.AlarmManager;
import com.selvono.utils.AppManager;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Upload;
import com.selvono.utils.Util;
import com.selvono.widget.AlertDialogEx;
import com.selvono.widget.ProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 该界面为app登录后的主界面 */
public class MainFragmentActivity extends BaseFragmentActivity {
	/**
	 * Tab buttons in the same order as the fragments array, so position 0 to 3 is messages,
	 * contacts, work, me in both arrays.
	 */
	private Button[] mTabs;
	private ImageView mNewLogoImage;
	private TextView tvMsgCount;
	private Timer checkDwlineTimer;
	private Fragment[] fragments;
	/**
	 * index is the tab picked by the last click; currentTabIndex is the tab on screen, and
	 * currentTab copies index into it once the switch is done.
	 */
	private int index;
	private int currentTabIndex;
	private Context mContext;
	/**
	 * Set by UploadThread while it runs, so onResume starts no second upload thread during that
	 * time.
	 */
	private boolean uploading = false;
	public static boolean exist = false;

	private ProgressDialog progressDialog;// 初始化数据的dialog
	private boolean isLoadBar;
	/**
	 * Download counters for the offline packages: zipsRequested counts downloads started, zipsDone
	 * counts those that finished or failed.
	 */
	private int zipsRequested;
	private int zipsDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		exist = true;
		setContentView(R.layout.activity_main_fragment);
		initView();
		initFragment();
		// The receiver is registered before showUpdateDlg so that the update broadcast it sends
		// can reach it and show the new-version mark.
		initReceiver();
		showUpdateDlg();
		startCheckDwline();
		AlarmManager.startService(this);
		UserCollection.upload(mContext); // 采集用户信息
		loadUI();

		// The package scan runs 500 ms after onCreate instead of inside it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startDownOtaFuncZip();
			}
		}, 500);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/** 初始化广播 */
	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(PubConstant.SHOW_UPDATA_SOFT);
		filter.addAction(IMPubConstant.ACTION_UPDATE_MSG_COUNT);

		registerReceiver(receiver, filter);
	}

	/** 初始化视图布局 */
	public void initView() {
		mTabs = new Button[4];
		mTabs[0] = (Button) findViewById(R.id.main_btn_msg);
		mTabs[1] = (Button) findViewById(R.id.main_btn_contact);
		mTabs[2] = (Button) findViewById(R.id.main_btn_work);
		mTabs[3] = (Button) findViewById(R.id.main_btn_me);
		// 把第一个tab设为选中状态
		mTabs[0].setSelected(true);

		mNewLogoImage = (ImageView) findViewById(R.id.main_iv_new_logo);
		mNewLogoImage.setVisibility(View.INVISIBLE);

		tvMsgCount = (TextView) findViewById(R.id.main_tv_msg_count);
		tvMsgCount.setVisibility(View.GONE);
		// Runs during view setup so the badge reflects notices already stored; tvMsgCount must be
		// assigned first.
		updateMsgCount();
	}

	private void updateMsgCount() {
		// Adds up only positive msgCount values, and a null list counts as 0. For example, counts
		// 60, 50 and 0 give 110, which is shown as "99+".
		List<Notice> listNotices = NoticeManager.getInstance(mContext).getNotices();
		int msgChatCount = 0;// 所有会话的未读消息总数
		for (int i = 0; (listNotices != null) && (i < listNotices.size()); i++) {
			if (listNotices.get(i).msgCount > 0) {
				msgChatCount += listNotices.get(i).msgCount;
			}
		}
		if (msgChatCount > 99) {
			tvMsgCount.setText("99+");
			tvMsgCount.setVisibility(View.VISIBLE);
		} else if (msgChatCount > 0) {
			tvMsgCount.setText(msgChatCount + "");
			tvMsgCount.setVisibility(View.VISIBLE);
		} else {
			tvMsgCount.setVisibility(View.GONE);
		}
	}

	/** 配置fragment */
	private void initFragment() {
		fragments = new Fragment[] { new KimFragment(), new ContactFragment(),
				new HomeFragment(), new EmpInfoFragment() };
		// Only the messages fragment is added at start; the others are added the first time their
		// tab is chosen.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, fragments[0])
				.show(fragments[0]).commit();
	}

	/** 当前底部按钮触发的事件 */
	private void currentTab() {
		// Clicking the current tab runs no transaction, but the selection and the status bar
		// colour are still set again.
		if (currentTabIndex != index) {
			FragmentTransaction trx = getSupportFragmentManager()
					.beginTransaction();
			trx.hide(fragments[currentTabIndex]);
			// A fragment is added once and after that only hidden or shown, so its state is kept
			// across tab switches.
			if (!fragments[index].isAdded()) {
				trx.add(R.id.fragment_container, fragments[index]);
			}
			trx.show(fragments[index]).commit();
		}
		mTabs[currentTabIndex].setSelected(false);
		mTabs[index].setSelected(true);
		currentTabIndex = index;
		// The "me" tab uses a light blue status bar; every other tab uses dark blue.
		if (currentTabIndex == 3) {
			Util.setTranslucentStatus(this, Color.parseColor("#1cacfd"));
		} else {
			Util.setTranslucentStatus(this, Color.parseColor("#00275e"));
		}
	}

	/** 底部点击事件 */
	public void onTabClicked(View view) {
		// A view whose id is not one of the four tabs leaves index unchanged, so currentTab just
		// applies the current tab again.
		if (view.getId() == R.id.main_btn_msg) {
			index = 0;
		} else if (view.getId() == R.id.main_btn_contact) {
			index = 1;
		} else if (view.getId() == R.id.main_btn_work) {
			index = 2;
		} else if (view.getId() == R.id.main_btn_me) {
			index = 3;
		}
		currentTab();
	}

	/** 若存在新的系统 提示系统更新 */
	private void showUpdateDlg() {
		String newUrl = (String) DataCache.getInstance().get(
				"update_url");
		// The mark is broadcast first; if "update_vf" is missing or not a number, parseInt throws,
		// the exception is logged and no dialog appears, but the mark stays.
		if (!Util.isNull(newUrl)) {
			sendBroadcast(new Intent(PubConstant.SHOW_UPDATA_SOFT));
			try {
				int type = Integer.parseInt((String) DataCache.getInstance()
						.get("update_vf"));
				Util.showUpdateDialog(mContext, newUrl,
						getString(R.string.soft_update_prompt),
						getString(R.string.exit_prompt_title), type, false);
			} catch (Exception e) {
				LogUtil.exception(e);
			}
		}
	}

	/** 通知推送服务检查是否登录异常 */
	private void startCheckDwline() {
		try {
			// The broadcast action comes from the "pushmsg.action" meta-data in the app's
			// manifest, and the package name is sent with it.
			ApplicationInfo appInfo = ct.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			Intent it = new Intent(appInfo.metaData.getString("pushmsg.action"));
			it.putExtra("package", getPackageName());
			sendBroadcast(it);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.exception(e);
		}
	}

	private void loadUI() {
		// The theme table is emptied only when a response arrives; on an error the callback does
		// nothing and the stored themes stay.
		RequestConfig.GetThemeList req = new RequestConfig.GetThemeList();
		new RequestTask(ct, new RequestTask.RequestListener() {

			@Override
			public void responseResult(JSONObject jsonObject) {
				JSONArray arr = jsonObject.optJSONArray("list");
				// The table is cleared before the loop because download saves every entry again,
				// whether it fetches the file or finds it already on disk.
				new ThemeDao(ct).clear();
				for (int i = 0; ((arr != null) && (i < arr.length())); i++) {
					download(arr.optJSONObject(i));
				}

			}

			@Override
			public void responseException(String errorMessage) {

			}
		}, false, null, null).execute(req);
		unzip();
	}

	private void download(final JSONObject json) {
		String url = AppContext.getInstance().getAppHost()
				+ json.optString("zipUrl");
		// The file name is everything after the last '/', so themes with the same zip name share
		// one local file, downloaded and unpacked once into "skin_<file name>".
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		final String folder = FilePathUtils.getDefaultUnzipFile() + "/skin_" + fileName + "/";
		File file = new File(FilePathUtils.getDefaultFilePath(ct), fileName); // 文件保存路径
		try {
			// The unpack folder is written into the JSON before either save, so each saved theme
			// row carries its local path.
			json.put("localPath", folder);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!file.exists()) {
			DownloadFileManager.downloadFile(ct, file.getAbsolutePath(), url,
					new DownloadFileManager.DownloadListenner() {
						@Override
						public void downloadProgress(String path, int progress) {
						}

						@Override
						public void downloadFinish(String path, File saveFile) {
							// The theme is saved only after its zip is downloaded and unpacked; a
							// failed download leaves it out of the table.
							Util.unZipResourcePackage(saveFile, folder);
							new ThemeDao(ct).save(json);
						}

						@Override
						public void downloadError(String path) {
							// A failed download deletes the partial file; otherwise
							// DownloadFileManager would reuse it forever.
							File file = new File(path);
							if (file.exists()) {
								file.delete();
							}
						}

						@Override
						public void downloadBegin(String path, int allSize) {

						}
					});
		} else {
			// Downloaded and unpacked before: loadUI has cleared the theme table, so it is saved again.
			new ThemeDao(ct).save(json);
		}
	}

	private void unzip() {
		new Thread(new Runnable() {

			@Override
			public void run() {

			}
		}).start();
	}

	/** 监听广播 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PubConstant.SHOW_UPDATA_SOFT.equals(action)) {
				mNewLogoImage.setVisibility(View.VISIBLE);
			} else if (IMPubConstant.ACTION_UPDATE_MSG_COUNT.equals(action)) {
				// A message-count broadcast recounts all notices rather than reading a number from
				// the intent.
				if (fragments[0] instanceof KimFragment) {
					updateMsgCount();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (checkDwlineTimer != null) {
			checkDwlineTimer.cancel();
		}
		// This matches the registerReceiver call in initReceiver; clearing DataCache also drops
		// the update, alert and module keys the other methods read.
		unregisterReceiver(receiver);
		DataCache.getInstance().clear();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back shows the logout dialog, and the key event is then also passed to the
			// superclass.
			Util.showLogOutDialog(mContext, true);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Tab 3 keeps its own status bar colour when the screen comes back.
		if (currentTabIndex != 3) {
			Util.setTranslucentStatus(this, Color.parseColor("#00275e"));
		}
		// A pending intent left in DataCache under "alertIntent" is started once and then set to
		// null, so it is not started again on the next resume.
		Intent it = (Intent) DataCache.getInstance().get("alertIntent");
		if (it != null) {
			AppManager.getAppManager().startActivity(ct, it);
			DataCache.getInstance().put("alertIntent", null);
		}
		if (!uploading) {
			new UploadThread().start();
		}
	}

	// 上传日志线程
	class UploadThread extends Thread {

		@SuppressLint("SimpleDateFormat")
		@Override
		public void run() {
			uploading = true;
			String path = FilePathUtils.getDefaultLogPath();
			File root = new File(path);
			File[] files = root.listFiles();
			SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
			// Files whose name contains today's yyMMdd stamp are skipped; every other log file is
			// uploaded.
			String today = format.format(new Date());
			if (files != null) {
				for (File f : files) {
					String name = f.getName();
					if (!name.contains(today)) {
						String filePath = path + "/" + name;
						String requestUrl = "http://upload.example/cloud/client/mobileFileManager";
						String result = Upload.uploadFile(filePath, requestUrl);
						// A file is deleted only when the upload returns a non-null result, so a
						// failed file is tried again on a later resume.
						if (result != null) {
							f.delete();
						}
					}
				}
			}
			super.run();
			uploading = false;
		}
	};

	/** 下载离线文件包 */
	private void startDownOtaFuncZip() {
		List<Module> publicZipModules = (List<Module>) DataCache.getInstance().get("public_function_key");
		if ((publicZipModules != null) && (publicZipModules.size() > 0)) {
			for (Module module : publicZipModules) {
				List<ModuleFunc> moduleFuncs = module.getModuleFuncs();
				for (ModuleFunc func : moduleFuncs) {
					String zip = func.getZip();
					if (!Util.isNull(zip)) {
						// The folder name is the text between the last '_' and the last '.', so
						// "pkg/func_abc.zip" is checked as folder "abc".
						String fileName = zip.substring(zip.lastIndexOf("_") + 1, zip.lastIndexOf("."));
						File unZipFile = new File(FilePathUtils.getDefaultUnzipFile(), fileName);
						if (!unZipFile.exists()) {
							downloadPublicZip(module.getmId(), zip);
						} else {
							// The zip's preference key is removed only after a successful unpack,
							// so a key still present marks a package to fetch again even though
							// its folder exists.
							if (PreferenceUtils.getInstance().isContains(zip)) {
								downloadPublicZip(module.getmId(), zip);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 下载ZIP包
	 * 
	 * @param mid 模块id
	 * @param zip zip包地址
	 */
	private void downloadPublicZip(final String mid, final String zip) {
		String downloadUrl = AppContext.getInstance().getAppHost() + zip;
		// Each package counts when its download is requested; the first one since the counters
		// were last reset shows the shared progress dialog.
		zipsRequested++;
		// Only the first request since the last reset builds and shows the dialog; later requests
		// reuse it.
		if (zipsRequested == 1) {
			progressDialog = ProgressDialog.createDialog(ct, null, true);
			progressDialog.setMessage("正在初始化数据，请稍候");
			progressDialog.show();
		}
		// The module id maps to true in DataCache while its package downloads; it is removed on
		// success and set to false on error.
		DataCache.getInstance().put(mid, true);
		DownloadFileManager.downloadFile(ct, downloadUrl,
				new DownloadFileManager.DownloadListenner() {

					@Override
					public void downloadProgress(String path, int progress) {
					}

					@Override
					public void downloadFinish(String path, File saveFile) {
						try {
							boolean isUnzipComplete = Util.unZipResourcePackage(
									saveFile,
									FilePathUtils.getDefaultUnzipFile() + "/");
							// The zip is deleted and its preference key removed only when
							// unpacking reports success; otherwise the key stays, and the next
							// scan downloads the package again.
							if (isUnzipComplete) { // 解压完成后删除zip包
								if (saveFile.exists()) {
									saveFile.delete();
								}
								PreferenceUtils.getInstance().remove(zip);
							}
						} catch (Exception e) {
							LogUtil.exception(e);
						}
						// zipsRequested counts downloads requested and zipsDone counts those finished or
						// failed; the dialog closes when they match, and both start again from 0.
						++zipsDone;
						DataCache.getInstance().remove(mid);
						if (zipsDone == zipsRequested) {
							progressDialog.dismiss();
							zipsRequested = zipsDone = 0;
						}
					}

					@Override
					public void downloadError(String path) {
						++zipsDone;
						DataCache.getInstance().put(mid, false);
						// If the final download to finish is a failure, a retry dialog that cannot
						// be cancelled is shown.
						if (zipsDone == zipsRequested) {
							progressDialog.dismiss();
							zipsRequested = zipsDone = 0;
							AlertDialogEx.Builder builder = new AlertDialogEx.Builder(ct);
							builder.setTitle("温馨提示");
							builder.setMessage("初始化失败，请重试。。。");
							builder.setPositiveButton("重试",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Retry runs the whole scan again, which skips
											// packages whose folder exists and whose preference
											// key is gone.
											startDownOtaFuncZip();
										}
									});
							AlertDialogEx dlg = builder.create();
							dlg.setCancelable(false);
							dlg.show();
						}
					}

					@Override
					public void downloadBegin(String path, int allSize) {
					}
				});
	}
}
