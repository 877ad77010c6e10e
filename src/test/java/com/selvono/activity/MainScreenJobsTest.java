package com.selvono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.google.gson.JsonObject;
import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.activity.fragment.EmpInfoFragment;
import com.selvono.activity.fragment.HomeFragment;
import com.selvono.data.db.ThemeDao;
import com.selvono.im.entity.Notice;
import com.selvono.im.fragment.ContactFragment;
import com.selvono.im.fragment.KimFragment;
import com.selvono.im.manager.NoticeManager;
import com.selvono.stub.StubServer;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.Util;

import java.io.File;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J4 main screen, J5 update check, J7 seasonal theme, J8 offline H5 packages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends JobTestBase {

	private JsonObject seed;
	private JsonObject seeded;

	@Before
	public void setUp() throws Exception {
		// The seed is static and shared across tests, so a deep copy is taken before any change.
		seed = ReflectionHelpers.getStaticField(StubServer.class, "seed");
		seeded = seed.deepCopy();
		// Every test starts at version 1.0, so no update dialog appears unless a test raises it.
		version("1.0");
	}

	/** The next test sees the seed as it was. */
	@After
	public void tearDown() {
		// Every top-level key is put back from the copy. Keys a test added that were not in the
		// copy stay.
		for (String key : seeded.keySet()) {
			seed.add(key, seeded.get(key));
		}
	}

	/** J4: each tab button shows its fragment; the badge sums the unread counts, "99+" above 99. */
	@Test
	public void mainTabsAndUnreadBadge() {
		MainFragmentActivity m = host.login("zhangsan");
		Fragment[] fs = ReflectionHelpers.getField(m, "fragments");
		int[] tabs = {R.id.main_btn_msg, R.id.main_btn_contact, R.id.main_btn_work, R.id.main_btn_me};
		Class<?>[] types = {KimFragment.class, ContactFragment.class, HomeFragment.class, EmpInfoFragment.class};
		// The start tab is visited last, so its selection is checked after switching back rather
		// than in its initial state.
		for (int i : new int[] {1, 2, 3, 0}) {
			m.findViewById(tabs[i]).performClick();
			host.pump(500);
			for (int j = 0; j < 4; j++) {
				assertEquals(types[j].getSimpleName(), i == j, types[j].isInstance(fs[j]) && fs[j].isVisible());
				assertEquals(i == j, m.findViewById(tabs[j]).isSelected());
			}
		}
		TextView badge = (TextView) m.findViewById(R.id.main_tv_msg_count);
		assertEquals(View.GONE, badge.getVisibility());
		NoticeManager nm = NoticeManager.getInstance(m);
		// 42 + 17 = 59 is shown as is. Adding 41 makes 100, which is above 99 and shown as "99+".
		nm.saveNotice(new Notice("lisi", 0, 42, System.currentTimeMillis(), "a", 0, ""));
		nm.saveNotice(new Notice("wangwu", 0, 17, System.currentTimeMillis(), "b", 0, ""));
		assertTrue(host.waitFor(() -> "59".contentEquals(badge.getText()), 5000));
		nm.saveNotice(new Notice("zhaoliu", 0, 41, System.currentTimeMillis(), "c", 0, ""));
		assertTrue(host.waitFor(() -> "99+".contentEquals(badge.getText()), 5000));
		assertEquals(View.VISIBLE, badge.getVisibility());
	}

	/** J5: a newer version on the server prompts at login and from Settings; else "up to date". */
	@Test
	public void updateCheckShowsDialog() {
		version("2.0");
		MainFragmentActivity m = host.login("zhangsan");
		Dialog auto = dialog("发现新版本");
		assertTrue(auto != null);
		assertEquals(View.VISIBLE, m.findViewById(R.id.main_iv_new_logo).getVisibility());
		auto.dismiss();
		m.findViewById(R.id.main_btn_me).performClick();
		host.pump(500);
		m.findViewById(R.id.llayout_set).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof DefaultFragmentActivity, 3000));
		View update = host.current().findViewById(R.id.llayout_update);
		update.performClick();
		assertTrue(host.waitFor(() -> dialog("立即更新") != null, 10000));
		dialog("立即更新").dismiss();
		// Lowering the server version makes the same Settings entry report up to date.
		version("1.0");
		update.performClick();
		assertTrue(host.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	/**
	 * J7: themes are downloaded and unpacked once, one folder each; the one whose date window holds
	 * today is chosen, and outside the seed's seasonal window the picked skin stays.
	 */
	@Test
	public void seasonalThemeChosenByDate() {
		String unzip = FilePathUtils.getDefaultUnzipFile() + "/";
		host.login("zhangsan");
		File blue = new File(unzip, "skin_theme_blue.zip/login_bg.png");
		assertTrue(host.waitFor(blue::exists, 10000));
		host.pump(500);
		// Outside every theme window the current theme stays skin_0 under the unzip folder.
		assertEquals(unzip + "skin_0/", new ThemeDao(host.app).getCurTheme());
		JsonObject theme = seed.getAsJsonArray("themes").get(0).getAsJsonObject();
		// Yesterday to tomorrow puts today inside the first theme's window.
		theme.addProperty("startDateTime", LocalDate.now().minusDays(1).toString());
		theme.addProperty("endDateTime", LocalDate.now().plusDays(1).toString());
		// The timestamp and folder count taken here show the restart does not unpack the theme
		// again.
		long unpacked = blue.lastModified();
		int folders = new File(unzip).list().length;
		host.launch(MainFragmentActivity.class); // the next start takes the new window
		assertTrue(host.waitFor(() -> (unzip + "skin_theme_blue.zip/").equals(new ThemeDao(host.app).getCurTheme()), 10000));
		assertEquals(unpacked, blue.lastModified());
		assertEquals(folders, new File(unzip).list().length);
	}

	/** J8: a package whose zip answers 404 closes the progress dialog and offers a retry, which shows it again. */
	@Test
	public void missingPackageOffersRetry() {
		// The third func of the first module points at a zip the server does not have.
		JsonObject func = seed.getAsJsonArray("modules").get(0).getAsJsonObject().getAsJsonArray("funcs").get(2).getAsJsonObject();
		func.addProperty("zip", "/zip/pkg_gone.zip");
		host.login("zhangsan");
		assertTrue(host.waitFor(() -> dialog("初始化失败") != null, 10000));
		// The progress dialog must be closed once the failure dialog shows.
		assertEquals(null, dialog("正在初始化数据"));
		dialog("初始化失败").findViewById(R.id.btn_positive).performClick(); // the retry shows its progress again
		assertTrue(dialog("正在初始化数据") != null);
		assertTrue(host.waitFor(() -> dialog("初始化失败") != null, 10000));
	}

	/** J8: public-package zips are downloaded and unpacked under the name after the last '_'. */
	@Test
	public void offlinePackageUnpacked() {
		// Removes any unpacked copy left on disk, so the wait below sees a fresh unpack.
		Util.deletefile(FilePathUtils.getDefaultUnzipFile() + "/app-center");
		host.login("zhangsan");
		File page = new File(FilePathUtils.getDefaultUnzipFile(), "app-center/index.html");
		assertTrue(host.waitFor(page::exists, 10000));
		// pkg_app-center.zip unpacks to app-center, the part after the last '_'.
		File zip = new File(FilePathUtils.getIntance(host.app).getRecvFilePath(), "pkg_app-center.zip");
		assertTrue(host.waitFor(() -> !zip.exists(), 3000)); // deleted once unpacked
	}

	private void version(String v) {
		seed.getAsJsonObject("version").addProperty("ver", v);
	}

	/** The showing dialog with this text, or null. */
	private static Dialog dialog(String text) {
		// Shown dialogs include dismissed ones, so isShowing filters those out. The first match in
		// show order wins.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains(text)) {
				return d;
			}
		}
		return null;
	}

}
