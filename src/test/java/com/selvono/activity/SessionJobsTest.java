/*
 * Covers the splash, login, logout, exit and skin-switch flows. Most of them begin at
 * WelcomeActivity through login(), which types credentials into the login screen. Results are
 * checked in static app state (LoginUtil.isLogin, PreferenceUtils, DataCache,
 * RequestTask.mCookies, the MsgSyncCenter token) and in the current activity. post() talks to the
 * local servers directly, without the app, to prove that logout ended the sessions there.
 */
package com.selvono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.activity.fragment.SettingFragment;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.AccountDao;
import com.selvono.entity.Module;
import com.selvono.msgsync.Http;
import com.selvono.msgsync.MQTTService;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LoginUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1 splash, J2 login, J3 logout and exit, J6 skin switch, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionJobsTest extends JobTestBase {

	/** J1: skins unpacked, the theme's welcome image, then the login screen. */
	@Test
	public void splashUnpacksSkinsThenLogin() {
		Activity w = host.launch(WelcomeActivity.class);
		String unzip = FilePathUtils.getDefaultUnzipFile();
		// The files are checked right after launch, so the skins must already be unpacked when
		// launch returns.
		assertTrue(new File(unzip, "skin_0/welcome.png").exists() && new File(unzip, "skin_1/login_bg.png").exists());
		// shows() compares pixels, so the welcome image must be skin_0's file, not a built-in one.
		assertTrue(shows(w.findViewById(R.id.iv_bg), unzip + "/skin_0/welcome.png"));
		assertTrue(host.waitFor(() -> host.current() instanceof LoginActivity, 5000));
	}

	/** J1: a live session logs in again silently, straight into the main screen. */
	@Test
	public void splashReloginsLiveSession() {
		// A set login flag plus saved credentials makes the splash log in again by itself.
		LoginUtil.isLogin = true;
		PreferenceUtils.getInstance().putString("save_name", "lisi");
		PreferenceUtils.getInstance().putString("save_pwd", "123456");
		host.launch(WelcomeActivity.class);
		assertTrue(host.waitFor(() -> host.current() instanceof MainFragmentActivity, 60000));
		assertFalse(MsgSyncCenter.getInstance(host.app).getHttpToken().isEmpty());
		// The login screen must never have been created, not just be gone by the end.
		assertTrue(host.activities.stream().noneMatch(ac -> ac.get() instanceof LoginActivity));
	}

	/** J2: both logins, the saved account, the modules stored, then the main screen. */
	@Test
	public void loginOpensMainWithModules() {
		login("zhangsan", "123456");
		assertTrue(host.waitFor(() -> host.current() instanceof MainFragmentActivity, 60000));
		assertEquals("zhangsan", PreferenceUtils.getInstance().getString("save_name", ""));
		assertEquals("123456", PreferenceUtils.getInstance().getString("save_pwd", ""));
		assertTrue(String.valueOf(DataCache.getInstance().get("user_info")).contains("zhangsan"));
		assertFalse(MsgSyncCenter.getInstance(host.app).getHttpToken().isEmpty());
		// "function_key" holds the module list. Its first entry's title shows the stored order.
		List<?> modules = (List<?>) DataCache.getInstance().get("function_key");
		assertEquals("办公", ((Module) modules.get(0)).getModuleTitle());
		// The modules are also written to the account database, read back here by function key.
		assertNotNull(new AccountDao(host.app).findFuncByKey("meeting"));
	}

	/** J2 error: a wrong password gives its message and stays. */
	@Test
	public void wrongPasswordStays() {
		login("zhangsan", "654321");
		assertTrue(host.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
		host.pump(500);
		assertTrue(host.current() instanceof LoginActivity);
	}

	/** J2: a skin without the button image keeps the button's own; each skin image is drawn once, not at every layout. */
	@Test
	public void loginSkinImagesDrawnOnce() {
		host.launch(WelcomeActivity.class);
		// Deleted after unpacking but before the login screen draws, so that screen finds skin_0
		// without a button image.
		assertTrue(new File(FilePathUtils.getDefaultUnzipFile(), "skin_0/login_btn.png").delete());
		assertTrue(host.waitFor(() -> host.current() instanceof LoginActivity, 5000));
		host.pump(300);
		View field = host.current().findViewById(R.id.llayout_user);
		Drawable drawn = field.getBackground();
		field.requestLayout();
		host.pump(300);
		// The same Drawable instance after a new layout proves the background was not decoded and
		// set again.
		assertSame(drawn, field.getBackground());
	}

	/** J2: requests the server answers with 404 give their connections back, so the session's requests still go out. */
	@Test
	public void requestsGoOnAfterServerErrors() {
		login("lisi", "123456");
		assertTrue(host.waitFor(() -> host.current() instanceof MainFragmentActivity, 60000));
		String mxm = AppContext.getInstance().getAppHost();
		for (int i = 0; i < 300; i++) {
			// Http.request reports an HTTP 404 as errorCode -404 in its result.
			assertEquals(-404, Http.request(mxm + "/api/none", Http.HTTP_TYPE.post, null, null, null, 1).optInt("errorCode"));
		}
		// After 300 failed requests, a real endpoint must still answer.
		assertTrue(Http.request(mxm + "/api/v1/workspace/function", Http.HTTP_TYPE.post, null, null, null, 1).optBoolean("status"));
	}

	/** J2: the name and password fields are tall enough for a line of their text. */
	@Test
	public void loginFieldsFitTheirText() {
		host.launch(WelcomeActivity.class);
		assertTrue(host.waitFor(() -> host.current() instanceof LoginActivity, 5000));
		Activity a = host.current();
		// Saves an image of the login screen before the field heights are checked.
		host.screenshot(a, "login");
		for (int id : new int[] {R.id.text_user, R.id.text_pwd}) {
			EditText e = (EditText) a.findViewById(id);
			// The text area is the height minus the compound paddings, and it must hold at least
			// one line.
			assertTrue(e.getHeight() - e.getCompoundPaddingTop() - e.getCompoundPaddingBottom() >= e.getLineHeight());
		}
	}

	/** J2 error: an empty field gives its message and stays. */
	@Test
	public void emptyPasswordStays() {
		Activity a = login("zhangsan", "");
		host.pump(500);
		// An empty password gets the same message text as an empty user name.
		assertEquals(a.getString(R.string.txt_username_not_null), ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() instanceof LoginActivity);
	}

	/** J3: Settings' exit confirms, logs out of both servers, stops push, returns to login. */
	@Test
	public void logoutReturnsToLogin() {
		login("wangwu", "123456");
		assertTrue(host.waitFor(() -> host.current() instanceof MainFragmentActivity, 60000));
		// The push service starts after login, so it is awaited before the logout.
		assertTrue(host.waitFor(() -> host.services.containsKey(MQTTService.class), 5000));
		String token = MsgSyncCenter.getInstance(host.app).getHttpToken(), sid = null;
		// Keeps the value of the last cookie named LtpaToken, or null when there is none.
		for (Cookie c : RequestTask.mCookies) {
			sid = "LtpaToken".equals(c.getName()) ? c.getValue() : sid;
		}
		assertFalse(token.isEmpty() || sid == null);
		host.current().findViewById(R.id.main_btn_me).performClick();
		host.pump(300);
		host.current().findViewById(R.id.llayout_set).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof DefaultFragmentActivity, 3000));
		host.current().findViewById(R.id.tv_exit).performClick();
		confirm();
		// Copied into a final local so the lambda can use it.
		final String s = sid;
		// Logout ends the session on the server asynchronously, so the old cookie is polled until
		// the server asks for a login.
		assertTrue(host.waitFor(() -> post("127.0.0.1:20000/mxm/api/v1/workspace/function", "Cookie", "LtpaToken=" + s)
				.contains("请先登录"), 10000));
		// The old push token must now be rejected with 401.
		assertTrue(post("127.0.0.1:10010/mchl/jsse/mchl/getMsgs", "X-xSimple-AuthToken", token).contains("401"));
		assertTrue(host.current() instanceof LoginActivity);
		assertFalse(host.services.containsKey(MQTTService.class));
		assertFalse(LoginUtil.isLogin);
	}

	/** J3: the back key on the main screen confirms and ends the app. */
	@Test
	public void exitEndsApp() {
		login("zhaoliu", "123456");
		assertTrue(host.waitFor(() -> host.current() instanceof MainFragmentActivity, 60000));
		// Back is sent to the activity directly, so the exit dialog opens without a key dispatch.
		host.current().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		confirm();
		// No current activity means every activity was finished.
		assertTrue(host.waitFor(() -> host.current() == null, 3000));
	}

	/** J6: choosing skin 1 in Settings makes the welcome and login images come from skin_1. */
	@Test
	public void skinSwitchChangesImages() {
		// Opens the settings fragment directly, with no login, and taps the skin row.
		host.launch(DefaultFragmentActivity.class, new Intent(host.app, DefaultFragmentActivity.class)
				.putExtra("fragment", SettingFragment.class.getName())).findViewById(R.id.llayout_skin).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof LoginUIActivity, 3000));
		host.current().findViewById(R.id.llayout_ui_1).performClick();
		// The choice is stored as login_ui_key 1, which the later screens read.
		assertEquals(1, PreferenceUtils.getInstance().getInt("login_ui_key", 0));
		String unzip = FilePathUtils.getDefaultUnzipFile();
		View bg = host.launch(WelcomeActivity.class).findViewById(R.id.iv_bg);
		// Only skin_1's image may match.
		assertTrue(shows(bg, unzip + "/skin_1/welcome.png") && !shows(bg, unzip + "/skin_0/welcome.png"));
		assertTrue(host.waitFor(() -> host.current() instanceof LoginActivity, 5000));
		assertTrue(shows(host.current().findViewById(R.id.llayout_main), unzip + "/skin_1/login_bg.png"));
	}

	/**
	 * Returns the login activity after typing, whether or not the login succeeds.
	 */
	private Activity login(String name, String pwd) {
		host.launch(WelcomeActivity.class);
		assertTrue(host.waitFor(() -> host.current() instanceof LoginActivity, 5000));
		Activity a = host.current();
		Host.typeLogin(a, name, pwd);
		return a;
	}

	private void confirm() {
		// Taps the positive button of the newest dialog, which confirms exit or logout.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
	}

	private static boolean shows(View v, String png) {
		// sameAs needs equal size, config and pixels, so a scaled or re-skinned background fails.
		return ((BitmapDrawable) v.getBackground()).getBitmap().sameAs(BitmapFactory.decodeFile(png));
	}

	private static String post(String url, String header, String value) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + url).openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty(header, value);
			c.setDoOutput(true);
			// Sends an empty JSON body with the one header that carries the session.
			c.getOutputStream().write("{}".getBytes());
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// For an HTTP error status, reading the stream throws, and the exception text includes
			// the status code, which the 401 check reads.
			return e.toString();
		}
	}
}
