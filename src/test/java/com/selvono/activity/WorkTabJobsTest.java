package com.selvono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.GridView;
import android.widget.ListView;

import cn.jomoo.imobile.R;

import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.access.activity.AccessLookTXTActivity;
import com.selvono.access.js.KndFunc;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.entity.ModuleFunc;
import com.selvono.im.activity.FileChooserActivity;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LogUtil;
import com.tencent.smtt.sdk.CookieManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J30 opening functions, J31 editing the Work tab, J32 the page host, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PageView.class)
public class WorkTabJobsTest extends JobTestBase {

	/**
	 * The app server's base; page URLs and API calls below are built on it.
	 */
	static final String APP = "http://imobile.example:20000/mxm";

	/** Starts the app, logs in on its login screen and shows the Work tab. */
	static Activity workTab(Host host, String user) {
		Activity main = host.startAndLogin(user);
		main.findViewById(R.id.main_btn_work).performClick();
		host.pump(500);
		return main;
	}

	/** The Work tab's grid holding the tile with this title, and its position there; null when none shows it. */
	static Object[] tile(Activity main, String title) {
		ListView list = (ListView) main.findViewById(R.id.main_tab_work_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built fresh by the adapter, so tiles in rows scrolled off screen are
			// searched too.
			GridView g = (GridView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_module_grid);
			for (int j = 0; j < g.getAdapter().getCount(); j++) {
				if (title.equals(((ModuleFunc) g.getAdapter().getItem(j)).getFtitle())) {
					return new Object[] {g, j};
				}
			}
		}
		return null;
	}

	/** Taps a tile (the Work tab ignores taps closer than 300 ms). */
	static void tap(Host host, Activity main, String title) {
		// 350 ms is past the Work tab's 300 ms tap guard, so back-to-back taps are not dropped.
		host.pump(350);
		Object[] t = tile(main, title);
		((GridView) t[0]).performItemClick(null, (Integer) t[1], 0);
	}

	private <T extends Activity> T opened(Class<T> c) {
		// The class name is the failure message, so a timeout says which screen never opened.
		assertTrue(c.getSimpleName(), host.waitFor(() -> c.isInstance(host.current()), 15000));
		return c.cast(host.current());
	}

	private boolean loads(Activity page, String url) {
		return host.waitFor(() -> url.equals(shadowOf(Host.webView(page)).getLastLoadedUrl()), 15000);
	}

	/** J30: an H5 package unpacked from its zip, a remote page, another app by package, and native screens. */
	@Test
	public void openEachKindOfFunction() {
		Activity main = workTab(host, "zhangsan");
		tap(host, main, "通知公告");
		WebViewActivity page = opened(WebViewActivity.class);
		String unzip = FilePathUtils.getDefaultUnzipFile();
		// A packaged function loads from the local unzip folder, not from the server.
		assertTrue(loads(page, "file://" + unzip + "/notice/index.html"));
		assertTrue(new File(unzip, "notice/index.html").exists());
		assertEquals(View.GONE, page.findViewById(R.id.actionbar).getVisibility());
		page.finish();
		tap(host, main, "新闻");
		WebViewActivity news = opened(WebViewActivity.class);
		assertTrue(loads(news, APP + "/h5/news/index.html"));
		assertEquals(View.VISIBLE, news.findViewById(R.id.actionbar).getVisibility());
		news.finish();
		tap(host, main, "邮箱");
		// Before the package is installed, the tap only shows a toast; after it, the tap sends an
		// intent to that package.
		assertTrue(host.waitFor(() -> "未安装该应用".equals(ShadowToast.getTextOfLatestToast()), 3000));
		host.install("com.example.mail");
		tap(host, main, "邮箱");
		assertTrue(host.waitFor(() -> host.implicit.size() == 1, 3000));
		assertEquals("com.example.mail", host.implicit.get(0).getComponent().getPackageName());
		List<Class<? extends Activity>> screens = List.of(MyFileActivity.class, SoftInfoActivity.class, OpinionOneActivity.class);
		String[] titles = {"我的文件", "软件信息", "客服"};
		for (int i = 0; i < 3; i++) {
			tap(host, main, titles[i]);
			opened(screens.get(i)).finish();
		}
	}

	/** J31: in edit mode a FIX tile is refused and another is unsubscribed on the stand-in; "完成" ends edit
	 *  mode; "+" opens the app centre, whose page subscribes it again and refreshes the Work tab. */
	@Test
	public void editModeUnsubscribeAndAppCentre() {
		Activity main = workTab(host, "lisi");
		Object[] fix = tile(main, "待办");
		GridView g = (GridView) fix[0];
		// A long press on the grid is what enters edit mode.
		g.getOnItemLongClickListener().onItemLongClick(g, null, 0, 0);
		View right = main.findViewById(R.id.work_actionbar).findViewById(R.id.actionbar_right_btn);
		assertTrue(Host.texts(right).contains("完成"));
		tap(host, main, "待办");
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("固定功能包不能取消订阅"));
		ShadowDialog.getLatestDialog().dismiss();
		tap(host, main, "通知公告");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		assertTrue(host.waitFor(() -> "取消订阅成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(tile(main, "通知公告"));
		// The first tap ends edit mode and clears the button text; the second, outside edit mode,
		// opens the app centre.
		right.performClick();
		assertEquals("", Host.texts(right));
		right.performClick();
		WebViewActivity centre = opened(WebViewActivity.class);
		assertTrue(loads(centre, "file://" + FilePathUtils.getDefaultUnzipFile() + "/app-center/index.html"));
		KndFunc knd = Host.bridge(centre, "kndfunc");
		knd.reqInterfaceProxy("{reqURL:'" + APP + "/api/v1/myself/subscribe',reqType:'post',"
				+ "datas:{appId:'101',type:'h5',action:'add'},sCallback:'subscribed'}");
		// The page's callback receives the server's answer to the subscribe call.
		assertEquals("{\"status\":true}", host.js(centre, "subscribed", 10000));
		// A "workspace" refresh reloads the tiles, bringing the resubscribed one back.
		knd.refresh("{type:'workspace'}");
		assertTrue(host.waitFor(() -> tile(main, "通知公告") != null, 10000));
	}

	/** J32: a remote page past four hours logs in again before it loads, with the session's cookies (and loads
	 *  when that fails); tel: and mailto: links, and links to other sites, leave the app; a file input, asked
	 *  either way, gets the picked file (null when the pick is cancelled); a download link saves the file under
	 *  its name and opens it; Back calls the page's goBack; the debug button opens the log screen. */
	@Test
	public void pageHostSessionLinksFileInputBackAndDebug() {
		Activity main = workTab(host, "wangwu");
		String sid = ltpa();
		tap(host, main, "新闻");
		assertTrue(loads(opened(WebViewActivity.class), APP + "/h5/news/index.html"));
		assertTrue(CookieManager.getInstance().getCookie("imobile.example").contains("LtpaToken=" + sid));
		host.current().finish();
		LogUtil.startLog();
		// Five hours back, 18,000,000 ms, is past the four-hour limit, so the next page forces a
		// new login.
		DataCache.getInstance().put("last_login_time", System.currentTimeMillis() - 5 * 3600 * 1000L);
		tap(host, main, "新闻");
		WebViewActivity page = opened(WebViewActivity.class);
		assertTrue(loads(page, APP + "/h5/news/index.html"));
		// A new LtpaToken and a login time within the last minute show the login really ran again.
		assertTrue(!sid.equals(ltpa()) && (long) DataCache.getInstance().get("last_login_time") > System.currentTimeMillis() - 60000);
		android.webkit.WebView web = Host.webView(page);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:lisi@corp.example"));
		// A link on the app's own site stays in the WebView, so it returns false.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, APP + "/h5/news/2.html"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/")); // to the browser
		host.pump(200);
		assertEquals(Uri.parse("tel:10086"), sent(host, Intent.ACTION_DIAL).getData());
		Intent mail = sent(host, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("mailto:lisi@corp.example"), mail.getData());
		assertEquals(Uri.parse("https://www.example.org/"), sent(host, Intent.ACTION_VIEW).getData());
		List<Object> picked = new ArrayList<>();
		// Both callback forms write into picked; the array form records a cancel as null.
		ValueCallback<Uri> input = picked::add;
		ValueCallback<Uri[]> inputs = uris -> picked.add(uris == null ? null : List.of(uris));
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		Runnable[] asks = {() -> ReflectionHelpers.callInstanceMethod(chrome, "openFileChooser", // before API 21
				ReflectionHelpers.ClassParameter.from(ValueCallback.class, input),
				ReflectionHelpers.ClassParameter.from(String.class, ""), ReflectionHelpers.ClassParameter.from(String.class, "")),
				() -> assertTrue(chrome.onShowFileChooser(web, inputs, null))};
		for (Runnable ask : asks) {
			// Each form of the file input is tried cancelled first, then picked.
			for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
				// The count before asking lets the wait see this answer arrive.
				int answered = picked.size();
				ask.run();
				FileChooserActivity chooser = opened(FileChooserActivity.class);
				// A file input takes a single file.
				assertEquals(1, chooser.getIntent().getIntExtra("max", 0));
				ArrayList<String> files = new ArrayList<>();
				files.add("/storage/emulated/0/a.txt");
				chooser.setResult(result, new Intent().putExtra("files", files));
				chooser.finish();
				assertTrue(host.waitFor(() -> picked.size() > answered, 5000));
			}
		}
		Uri a = Uri.fromFile(new File("/storage/emulated/0/a.txt"));
		// The order is: old form cancelled, old form picked, new form cancelled, new form picked
		// as a one-item list.
		assertEquals(Arrays.asList(null, a, null, List.of(a)), picked);
		shadowOf(web).getDownloadListener().onDownloadStart(APP + "/doc/manual.txt", "", null, "text/plain", 0);
		// The download is saved under the name taken from the URL's last path segment.
		assertEquals(new File(FilePathUtils.getDefaultFilePath(), "manual.txt").getPath(),
				opened(AccessLookTXTActivity.class).getIntent().getStringExtra("path"));
		host.current().finish();
		// This registers pageBack as the page's goBack callback, which the Back key then calls.
		Host.<KndFunc>bridge(page, "kndfunc").getLoginInfo("{goBack:'pageBack'}");
		// Back is consumed by the page (true) instead of closing the screen.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("", host.js(page, "pageBack", 3000));
		View debug = page.findViewById(R.id.webview_btn_debug);
		assertEquals(View.VISIBLE, debug.getVisibility());
		// a tap is under 100 ms of real time from down to up: a loaded machine may need a second one
		for (int i = 0; i < 5 && !(host.current() instanceof LogActivity); i++) {
			long t = SystemClock.uptimeMillis();
			// Down and up share one time, so only the real time between the two dispatches counts.
			debug.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
			debug.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
			host.pump(300);
		}
		opened(LogActivity.class);
		host.current().finish();
		page.finish();
		PreferenceUtils.getInstance().putString("save_pwd", "654321"); // changed on another device: logging in again fails
		DataCache.getInstance().put("last_login_time", System.currentTimeMillis() - 5 * 3600 * 1000L);
		tap(host, main, "新闻");
		// The page still loads when logging in again fails.
		assertTrue(loads(opened(WebViewActivity.class), APP + "/h5/news/index.html"));
		host.current().finish();
		tap(host, main, "新闻"); // the failed login left no cookie without a domain
		assertTrue(loads(opened(WebViewActivity.class), APP + "/h5/news/index.html"));
	}

	/** The newest intent with this action that left the app. */
	static Intent sent(Host host, String action) {
		// The search runs from the end, so the newest matching intent is returned; null when none
		// matches.
		for (int i = host.implicit.size() - 1; i >= 0; i--) {
			if (action.equals(host.implicit.get(i).getAction())) {
				return host.implicit.get(i);
			}
		}
		return null;
	}

	private static String ltpa() {
		for (Cookie c : RequestTask.mCookies) {
			// The first LtpaToken in the cookie list is returned.
			if ("LtpaToken".equals(c.getName())) {
				return c.getValue();
			}
		}
		return null;
	}
}
