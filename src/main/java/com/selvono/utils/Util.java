/*
 * Static helpers used across the app: string and device checks, size and percent formatting,
 * dialing and email, opening function modules, unpacking and deleting files, opening files in
 * other apps, notifications with a lock-screen view, receiver registration and common dialogs. The
 * main path is openFunc: a function key is looked up through AccountDao, and the ModuleFunc is
 * opened as a native screen, an installed app, a local offline package or a web address. Offline
 * packages are downloaded and unpacked first when their folder is missing or PreferenceUtils flags
 * them. Both packages and web addresses end in WebViewActivity. Notifications get ids from a
 * shared counter, except chat messages, which reuse one fixed id.
 */
package com.selvono.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.activity.AlertDialogActivity;
import com.selvono.activity.LoginActivity;
import com.selvono.activity.WebViewActivity;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.AccountDao;
import com.selvono.entity.ModuleFunc;
import com.selvono.im.activity.ChatMsgNotifyJumperActivity;
import com.selvono.im.activity.KeyguardActivity;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.util.IMPubUtil;
import com.selvono.network.manager.DownloadFileManager;
import com.selvono.network.manager.RequestTask;
import com.selvono.widget.AlertDialogEx;
import com.selvono.widget.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	private static final String TAG = "Util";

	/** 聊天消息通知的固定 id，其他通知依次递增 */
	private static final int CHAT_NOTIFY_ID = 1;
	/**
	 * Starts at 100, so counter ids stay clear of the chat id. The counter also serves as the
	 * PendingIntent request code, so each non-chat notification keeps its own extras.
	 */
	private static int notifyId = 100;

	/**
	 * 字符串为 null、空白或 "null"
	 */
	public static boolean isNull(String str) {
		// Trimming first means that "  " and " NULL " both count as empty, along with the literal
		// text null.
		return str == null || str.trim().length() == 0 || "null".equalsIgnoreCase(str.trim());
	}

	/**
	 * 设备标识：IMEI，取不到时用 ANDROID_ID，都没有时生成一个并保存
	 */
	public static String getDevId(Context context) {
		String id = null;
		// Reading the IMEI can throw, for example without the phone-state permission; the failure
		// is only logged and the next source is tried.
		try {
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			LogUtil.w(TAG, "getDeviceId: " + e.getMessage());
		}
		if (isNull(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// The last fallback reads a stored id. Only when none is stored is a random UUID without
		// dashes (32 hex characters) made and saved, so later calls return the same value.
		if (isNull(id)) {
			id = PreferenceUtils.getInstance().getString("dev_id", "");
			if (isNull(id)) {
				id = UUID.randomUUID().toString().replace("-", "");
				PreferenceUtils.getInstance().putString("dev_id", id);
			}
		}
		return id;
	}

	public static String getDevicesID(Context context) {
		return getDevId(context);
	}

	/**
	 * 本机号码，取不到时用短信中心号码
	 */
	public static String getPhone(Context context) {
		String phone = null;
		try {
			phone = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (Exception e) {
			LogUtil.w(TAG, "getLine1Number: " + e.getMessage());
		}
		// When the line number is unavailable, the value saved in preferences under
		// PubConstant.PHONE_NUMBER is used, or an empty string if nothing is saved.
		if (isNull(phone)) {
			phone = PreferenceUtils.getInstance().getString(PubConstant.PHONE_NUMBER, "");
		}
		return phone;
	}

	public static String getSoftVersion() {
		return getAppVersionName(AppContext.getInstance());
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.exception(e);
			// An unknown package name gives an empty string rather than null.
			return "";
		}
	}

	public static boolean isNetConnect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network this is false.
		return info != null && info.isConnected();
	}

	/**
	 * 是否本应用服务器（mxm 或 mchl）的地址，这些请求需要加密
	 */
	public static boolean isMxmOrMchlUrl(String url) {
		// Prefix match against the two configured hosts; a null url is false.
		return url != null && (url.startsWith(AppContext.getInstance().getAppHost())
				|| url.startsWith(AppContext.getInstance().getMchlHost()));
	}

	/**
	 * 文件大小显示，如 512B、1.5K、2.3M
	 */
	public static String formatFileLen(long len) {
		// Thresholds are powers of 1024, with one decimal for K and M and two for G. For example,
		// 1536 gives 1.5K and 5242880 gives 5.0M. String.format uses the default locale, so the
		// decimal mark can be a comma.
		if (len < 1024) {
			return len + "B";
		} else if (len < 1024 * 1024) {
			return String.format("%.1fK", len / 1024.0);
		} else if (len < 1024 * 1024 * 1024) {
			return String.format("%.1fM", len / (1024.0 * 1024));
		}
		return String.format("%.2fG", len / (1024.0 * 1024 * 1024));
	}

	/**
	 * 进度百分比，如 45%
	 */
	public static String getPercent(int total, int done) {
		// A total of zero or less gives "0%" instead of dividing by zero.
		if (total <= 0) {
			return "0%";
		}
		// Multiplying as a long avoids int overflow for large counts, and the result is truncated:
		// total 200 with done 90 gives 45%, and done 91 also gives 45%.
		return (int) (done * 100L / total) + "%";
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3dp at
		// density 1.5 is 4.5, which becomes 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 打开拨号界面
	 */
	public static void goCallPhone(Context context, String phone) {
		// ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
		Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		AppManager.getAppManager().startActivity(context, it);
	}

	/**
	 * 多个号码时先选择号码再拨号
	 */
	public static void selectCallPhone(final Context context, final String[] phones) {
		new AlertDialogEx.Builder(context).setTitle(R.string.txt_please_select_phone)
				.setItems(phones, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped item in phones.
						goCallPhone(context, phones[which]);
					}
				}).show();
	}

	public static void openPhone(Context context, String number) {
		IMPubUtil.callPhone(context, number);
	}

	public static void openEmail(Context context, String address) {
		IMPubUtil.openEmail(context, address, "", "");
	}

	public static void openEmail(Context context, String to, String subject, String body) {
		IMPubUtil.openEmail(context, to, subject, body);
	}

	/**
	 * 按功能 key 打开功能
	 */
	public static void openFunc(Context context, String funcKey) {
		openFunc(context, funcKey, null, null);
	}

	/**
	 * 按功能 key 打开功能的指定页面
	 *
	 * @param path   包内页面，如 /index.html#!/add，为空时打开 /index.html
	 * @param params 传给页面的参数（getLoginInfo 返回）
	 */
	public static void openFunc(Context context, String funcKey, String path, JSONObject params) {
		// An unknown key shows a toast and opens nothing.
		ModuleFunc func = new AccountDao(context).findFuncByKey(funcKey);
		if (func == null) {
			ToastUtil.showToast(context, "未找到该应用，请联系管理员");
			return;
		}
		openFunc(context, func, path, params);
	}

	public static void openFunc(Context context, ModuleFunc func) {
		openFunc(context, func, null, null);
	}

	/**
	 * androidPackage 为本应用界面类名的打开该原生界面；已安装的第三方应用直接启动；
	 * 有离线包的打开本地包（未下载或需更新时先下载解压）；否则打开远程地址
	 */
	private static void openFunc(final Context context, final ModuleFunc func, final String path,
			final JSONObject params) {
		// A non-empty androidPackage takes precedence over any zip or web address.
		String pkg = func.getAndroidPackage();
		if (!isNull(pkg)) {
			// The value is first checked as an Activity class declared by this app, and only then
			// as the package name of an installed app.
			if (isNativeScreen(context, pkg)) {
				AppManager.getAppManager().startActivity(context, new Intent().setClassName(context, pkg));
			} else if (isAvilible(context, pkg)) {
				doStartApplicationWithPackageName(context, pkg);
			} else {
				ToastUtil.showToast(context, "未安装该应用");
			}
			return;
		}
		final String zip = func.getZip();
		// A zip value without a dot is treated as no package, and the web address is used instead.
		if (isNull(zip) || !zip.contains(".")) {
			// address is preferred, and interfaceUrl is used only when address is empty.
			String url = isNull(func.getAddress()) ? func.getInterfaceUrl() : func.getAddress();
			if (isNull(url)) {
				ToastUtil.showToast(context, "该应用没有可打开的地址");
				return;
			}
			if (!url.startsWith("http")) {
				// A relative address is joined to the app host with one slash, so "m/list" becomes
				// host + "/m/list".
				url = AppContext.getInstance().getAppHost() + (url.startsWith("/") ? "" : "/") + url;
			}
			startWebView(context, url, params);
			return;
		}
		// 包名为最后一个 '_' 与最后一个 '.' 之间的部分
		final File dir = new File(FilePathUtils.getDefaultUnzipFile(),
				zip.substring(zip.lastIndexOf("_") + 1, zip.lastIndexOf(".")));
		final String htmlPath = "file://" + dir.getAbsolutePath() + (isNull(path) ? "/index.html" : path);
		// A preference entry keyed by the zip value marks the package for update. The package
		// opens directly only when its folder exists and no such entry is set.
		if (dir.exists() && !PreferenceUtils.getInstance().isContains(zip)) {
			startWebView(context, htmlPath, params);
			return;
		}
		final ProgressDialog dlg = ProgressDialog.createDialog(context, null, false);
		dlg.setMessage("正在下载应用，请稍候");
		dlg.show();
		// zip is appended to the app host as is, so it must carry its own leading slash.
		DownloadFileManager.downloadFile(context, AppContext.getInstance().getAppHost() + zip,
				new DownloadFileManager.DownloadListenner() {
					@Override
					public void downloadBegin(String downPath, int fileSize) {
					}

					@Override
					public void downloadProgress(String downPath, int downCount) {
					}

					@Override
					public void downloadFinish(String downPath, File localFile) {
						dlg.dismiss();
						// The archive is unpacked into the unzip root, so its entries must produce
						// the folder that htmlPath points to.
						if (unZipResourcePackage(localFile, FilePathUtils.getDefaultUnzipFile() + "/")) {
							// After a successful unpack the archive is deleted and the update flag
							// removed, so the next open skips the download.
							localFile.delete();
							PreferenceUtils.getInstance().remove(zip);
							startWebView(context, htmlPath, params);
						} else {
							ToastUtil.showToast(context, "应用解压失败");
						}
					}

					@Override
					public void downloadError(String downPath) {
						dlg.dismiss();
						ToastUtil.showToast(context, "应用下载失败");
					}
				}, false);
	}

	private static void startWebView(Context context, String htmlPath, JSONObject params) {
		Intent it = new Intent(context, WebViewActivity.class);
		it.putExtra("htmlPath", htmlPath);
		if (params != null) {
			it.putExtra("params", params.toString());
		}
		AppManager.getAppManager().startActivity(context, it);
	}

	/**
	 * 是否安装了某应用
	 */
	public static boolean isAvilible(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 是否本应用的界面（清单中声明的 Activity 类名）
	 */
	private static boolean isNativeScreen(Context context, String className) {
		try {
			// The class name is resolved as a component of this package; an Activity not declared
			// in the manifest throws NameNotFoundException.
			context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void doStartApplicationWithPackageName(Context context, String packageName) {
		// This is null when the package has no launcher entry.
		Intent it = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (it == null) {
			ToastUtil.showToast(context, "无法打开该应用");
			return;
		}
		AppManager.getAppManager().startActivity(context, it);
	}

	/**
	 * 设置状态栏颜色（5.0 及以上）
	 */
	public static void setTranslucentStatus(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = activity.getWindow();
			// The translucent flag must be cleared and system bar backgrounds enabled for
			// setStatusBarColor to take effect; below API 21 nothing changes.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}
	}

	/**
	 * 解压皮肤包、功能包
	 */
	public static boolean unZipResourcePackage(File zipFile, String destDir) {
		return upZipFile(zipFile, destDir);
	}

	/**
	 * 解压 zip 到目录，成功返回 true
	 */
	public static boolean upZipFile(File zipFile, String destDir) {
		ZipFile zf = null;
		try {
			File dest = new File(destDir);
			dest.mkdirs();
			// A trailing separator is added to the canonical path, so a sibling folder such as
			// "dest2" cannot pass the prefix check for "dest".
			String destPath = dest.getCanonicalPath() + File.separator;
			zf = new ZipFile(zipFile);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			byte[] buf = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(dest, entry.getName());
				// The canonical path resolves "..", so an entry named "../a.txt" lands outside the
				// target and is skipped while extraction goes on.
				if (!out.getCanonicalPath().startsWith(destPath)) {
					continue; // 不解压到目标目录之外
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are created here because an archive may list files without
				// separate directory entries.
				out.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				int len;
				while ((len = in.read(buf)) != -1) {
					os.write(buf, 0, len);
				}
				os.close();
				in.close();
			}
			// True when the loop ends without an IOException; skipped entries do not make it
			// false.
			return true;
		} catch (IOException e) {
			LogUtil.exception(e);
			return false;
		} finally {
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e) {
					LogUtil.exception(e);
				}
			}
		}
	}

	/**
	 * 删除文件或整个目录
	 */
	public static void deletefile(String path) {
		File file = new File(path);
		// listFiles returns null for a plain file or a missing path, so the loop covers both.
		// Children are deleted first because a directory must be empty to be deleted.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deletefile(children[i].getAbsolutePath());
		}
		file.delete();
	}

	/**
	 * 用其他应用打开文件
	 */
	public static void openFile(Context context, File file) {
		String name = file.getName();
		String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		try {
			// When no installed app handles the type, a toast is shown instead of the exception
			// reaching the caller.
			AppManager.getAppManager().startActivity(context, it);
		} catch (ActivityNotFoundException e) {
			ToastUtil.showToast(context, "没有可以打开该文件的应用");
		}
	}

	/**
	 * 发出通知；锁屏时同时弹出锁屏消息界面
	 *
	 * @param type  消息类型，chat 为聊天消息
	 * @param alert 是否为提醒（点击后弹出提醒对话框，回到主界面时也会弹出）
	 */
	public static void notify(Context context, String type, String title, String content, boolean alert) {
		notify(context, type, title, content, alert, null);
	}

	/**
	 * @param chatId 聊天消息的会话 id（人或群），点击通知时打开该会话
	 */
	public static void notify(Context context, String type, String title, String content, boolean alert, String chatId) {
		Intent it;
		if (alert) {
			it = new Intent(context, AlertDialogActivity.class);
			it.putExtra("uri", type);
			it.putExtra("title", title);
			it.putExtra("message", content);
			// A copy is cached under "alertIntent" so the alert can be shown again later. Because
			// it is a copy, the NEW_TASK flag added below does not reach the cached intent.
			DataCache.getInstance().put("alertIntent", new Intent(it));
		} else {
			it = new Intent(context, ChatMsgNotifyJumperActivity.class);
			it.putExtra("id", chatId);
			it.putExtra("type_", type);
		}
		// Needed because the context may be a service or the application, and a PendingIntent
		// starts the activity outside any task.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Every chat message reuses id 1, so it replaces the previous chat notification and
		// cancelChatMsgNotify can clear it. Any other type takes the next counter value, for
		// example 100 and then 101.
		int id = "chat".equals(type) ? CHAT_NOTIFY_ID : notifyId++;
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code, so the chat notification opens the latest conversation.
		PendingIntent pi = PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification.Builder(context).setSmallIcon(R.drawable.ic_notify)
				.setContentTitle(title).setContentText(content).setTicker(title)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentIntent(pi)
				.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.beep))
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);

		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// While the keyguard is locked, KeyguardActivity is also started with the message as JSON.
		// A null chatId leaves out "id", because put with a null value removes the key.
		if (km.isKeyguardLocked()) {
			JSONObject data = new JSONObject();
			try {
				data.put("title", title);
				data.put("msg", content);
				data.put("type", type);
				data.put("time", System.currentTimeMillis());
				data.put("alert", alert);
				data.put("id", chatId);
			} catch (JSONException e) {
				LogUtil.exception(e);
			}
			Intent lock = new Intent(context, KeyguardActivity.class);
			lock.putExtra("data", data.toString());
			// SINGLE_TOP hands a new message to a KeyguardActivity already on top instead of
			// stacking another copy.
			lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(lock);
		}
	}

	/**
	 * 注册只收本应用广播的接收器：从Android 13起，运行时注册的接收器须说明是否导出，这里不导出
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Versions before Android 13 have no exported flag, so the two-argument form is used.
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * 清除聊天消息通知
	 */
	public static void cancelChatMsgNotify(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CHAT_NOTIFY_ID);
	}

	/**
	 * 确定/取消对话框；取消文字为空时只有确定按钮
	 *
	 * @param cancelable 非 0 时可按返回键关闭
	 */
	public static void showDialog(Context context, String title, String msg, String okLabel,
			DialogInterface.OnClickListener okListener, String cancelLabel,
			DialogInterface.OnClickListener cancelListener, int cancelable) {
		// An empty ok label falls back to R.string.ok.
		AlertDialogEx.Builder builder = new AlertDialogEx.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(isNull(okLabel) ? context.getString(R.string.ok) : okLabel, okListener);
		if (!isNull(cancelLabel)) {
			builder.setNegativeButton(cancelLabel, cancelListener);
		}
		AlertDialogEx dlg = builder.create();
		// Any non-zero value lets the back key close the dialog; a touch outside never closes it.
		dlg.setCancelable(cancelable != 0);
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	/**
	 * 注销对话框：确定后通知服务器注销、停止推送并关闭所有界面
	 *
	 * @param isExit true 退出应用（主界面返回键），false 注销后回到登录界面
	 */
	public static void showLogOutDialog(final Context context, final boolean isExit) {
		new AlertDialogEx.Builder(context).setTitle(R.string.exit_prompt_title)
				.setMessage(isExit ? "确定要退出吗？" : "确定要注销当前账号吗？")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The server logout request is not awaited and its result is only logged;
						// the local logout below goes ahead immediately.
						new RequestTask(AppContext.getInstance(), new RequestTask.RequestListener() {
							@Override
							public void responseResult(JSONObject object) {
								LogUtil.d(TAG, "logout: " + object);
							}

							@Override
							public void responseException(String message) {
								LogUtil.w(TAG, "logout: " + message);
							}
						}).execute(new RequestConfig.LogOut());
						IMMsgCenter.logout(context, null);
						LoginUtil.isLogin = false;
						// All screens are finished before the login screen starts, so the login
						// screen is not among those closed.
						AppManager.getAppManager().AppExit(context, false);
						if (!isExit) {
							AppManager.getAppManager().startActivity(context, new Intent(context, LoginActivity.class));
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * 新版本提示：确定后在通知栏下载安装包，下载完成后安装
	 *
	 * @param forceFlag  1 为强制更新（只有更新按钮）
	 * @param cancelable 是否可按返回键关闭
	 */
	public static void showUpdateDialog(final Context context, String url, String msg, String title,
			int forceFlag, boolean cancelable) {
		// A relative URL is joined to the app host in the same way as in openFunc.
		final String apkUrl = url.startsWith("http") ? url
				: AppContext.getInstance().getAppHost() + (url.startsWith("/") ? "" : "/") + url;
		AlertDialogEx.Builder builder = new AlertDialogEx.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						KndDownLoadManager.getInstance().startNotiUpdateTask(context, apkUrl,
								context.getString(R.string.app_name));
					}
				});
		// forceFlag 1 removes the later button and makes the dialog impossible to close with the
		// back key, whatever cancelable says.
		boolean force = forceFlag == 1;
		if (!force) {
			builder.setNegativeButton("以后再说", null);
		}
		AlertDialogEx dlg = builder.create();
		dlg.setCancelable(cancelable && !force);
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}
}
