package com.selvono.msgsync;

import static com.selvono.im.ImUsers.send;
import static com.selvono.im.ImUsers.subscriptions;
import static com.selvono.im.ImUsers.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.activity.LoginActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.AccountDao;
import com.selvono.im.manager.MessageManager;
import com.selvono.utils.Util;
import com.selvono.widget.AlertDialogEx;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** J56 push channel and J58 remote control, through the login screen and the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends JobTestBase {

	/** Logs in on the login screen. */
	private void login(String user) {
		Host.typeLogin(host.launch(LoginActivity.class), user, "123456");
	}

	// J56: after the IM login the push service subscribes the user's topics; a doorbell for a new
	// chat message makes the app fetch it, store it and show it in the unread badge.
	@Test
	public void doorbellFetchesNewMessage() throws Exception {
		// Recording starts before login so no subscribe is missed.
		List<String> subs = subscriptions();
		login("zhangsan");
		// The device topic is built from the id Util.getDevicesID returns.
		List<String> topics = List.of("/push/im/u/zhangsan", "/push/YOUR_APP_KEY/u/zhangsan", "/push/im/g/g100",
				"/push/im/" + Util.getDevicesID(host.app));
		assertTrue(subs.toString(), host.waitFor(() -> subs.containsAll(topics) && host.current() instanceof MainFragmentActivity, 60000));
		host.pump(1500); // the fetches on connecting and on entering the main screen end
		Activity main = host.current();
		TextView badge = (TextView) main.findViewById(R.id.main_tv_msg_count);
		// With nothing unread, the badge is hidden.
		assertEquals(View.GONE, badge.getVisibility());
		send(token("lisi"), "im", "zhangsan", "{type:'IM_txt',mk:'chat',content:'推送来了',senderName:'李四'}");
		// The badge must be visible and count exactly one.
		assertTrue(host.waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()), 15000));
		MessageManager mm = MessageManager.getInstance(host.app);
		assertTrue(host.waitFor(() -> !mm.getMessageListById("lisi", 0, Long.MAX_VALUE, 10).isEmpty(), 5000));
		assertEquals("推送来了", mm.getMessageListById("lisi", 0, Long.MAX_VALUE, 10).get(0).content.optString("content"));
	}

	// J56 after a logout and a new login of the same user in the living process, push still works.
	@Test
	public void sameUserLoggingInAgainStillGetsPush() throws Exception {
		login("zhangsan");
		assertTrue(host.waitFor(() -> host.current() instanceof MainFragmentActivity, 60000));
		Util.showLogOutDialog(host.current(), false);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof LoginActivity, 5000));
		// Lets the logout finish, so only subscribes from the new login are recorded.
		host.pump(1000);
		List<String> subs = subscriptions();
		Host.typeLogin(host.current(), "zhangsan", "123456");
		assertTrue(subs.toString(), host.waitFor(() -> subs.contains("/push/im/u/zhangsan") && host.current() instanceof MainFragmentActivity, 60000));
		host.pump(1500);
		send(token("lisi"), "im", "zhangsan", "{type:'IM_txt',mk:'chat',content:'又登录了',senderName:'李四'}");
		MessageManager mm = MessageManager.getInstance(host.app);
		assertTrue(host.waitFor(() -> mm.getMessageListById("lisi", 0, Long.MAX_VALUE, 10).stream()
				.anyMatch(m -> "又登录了".equals(m.content.optString("content"))), 15000));
	}

	// J54 a doorbell that rings while a fetch runs leads to one more fetch, which brings the new message.
	@Test
	public void doorbellDuringFetchFetchesAgain() throws Exception {
		MsgSyncCenter c = MsgSyncCenter.getInstance(host.app);
		c.initConfig("http://127.0.0.1:10010/mchl/jsse", "tcp://127.0.0.1:17772", "", "YOUR_APP_KEY");
		c.login(new JSONObject("{loginName:'lisi',password:'123456'}"), null);
		// Runs only the main looper, not host.waitFor, because this test drives MsgSyncCenter
		// without any screen.
		assertTrue(idleUntil(c::isLogined));
		List<String> got = new CopyOnWriteArrayList<>();
		AtomicBoolean rang = new AtomicBoolean();
		MsgSyncCenter.GetMsgCallback cb = new MsgSyncCenter.GetMsgCallback() {
			public void err(JSONObject json) {
				// Only the first empty fetch sends the message and fetches again; later errors do
				// nothing.
				if (rang.compareAndSet(false, true)) { // the IM mailbox was empty: now a message comes, with its doorbell
					try {
						send(token("wangwu"), "im", "lisi", "{type:'IM_txt',mk:'chat',content:'正在取时到达'}");
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					c.startGetMsg(this);
				}
			}

			public void newMsg(JSONArray data) {
				got.add(data.toString());
			}
		};
		c.startGetMsg(cb);
		assertTrue(idleUntil(() -> got.toString().contains("正在取时到达")));
	}

	/** Runs the main looper (and nothing else of the host) until cond holds, at most 15 s. */
	private static boolean idleUntil(BooleanSupplier cond) throws InterruptedException {
		// 300 rounds of 50 ms give at most 15 s.
		for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return cond.getAsBoolean();
	}

	/** Logs in as user and waits until the push service listens on its topic. */
	private void loginAndListen(String user, String topic) {
		List<String> subs = subscriptions();
		login(user);
		assertTrue(subs.toString(), host.waitFor(() -> subs.contains(topic) && host.current() instanceof MainFragmentActivity, 60000));
		host.pump(1500);
	}

	// J58 kick: after a newer IM login for the same user, the app's next mchl call answers
	// errorCode 200: every screen closes, the token is dropped and "登录异常" is notified.
	@Test
	public void newerLoginElsewhereKicksTheSession() throws Exception {
		loginAndListen("wangwu", "/push/im/u/wangwu");
		// A second IM login for wangwu makes the app's session the older one.
		token("wangwu");
		// The incoming message makes the app call mchl, and that call gets errorCode 200.
		send(token("lisi"), "im", "wangwu", "{type:'IM_txt',mk:'chat',content:'在吗'}");
		// No current activity means every screen has closed.
		assertTrue(host.waitFor(() -> host.current() == null, 15000));
		assertFalse(MsgSyncCenter.getInstance(host.app).isLogined());
		assertFalse(host.notifications("登录异常").isEmpty());
	}

	// J58 wipe push: a clearDevice notice in the app mailbox deletes the cached files, closes every
	// screen and is notified.
	@Test
	public void clearDevicePushWipesTheCache() throws Exception {
		loginAndListen("zhaoliu", "/push/YOUR_APP_KEY/u/zhaoliu");
		File cached = new File(host.app.getCacheDir(), "cached.txt");
		assertTrue(cached.createNewFile());
		send(token("lisi"), "YOUR_APP_KEY", "zhaoliu", "{type:'clearDevice',title:'设备已清除',message:'本机数据已删除'}");
		assertTrue(host.waitFor(() -> host.current() == null, 15000));
		assertFalse(cached.exists());
		assertFalse(host.notifications("设备已清除").isEmpty());
	}

	/** Logs in as user whose device register reply carries deviceType; returns the dialog shown. */
	private Dialog loginWithDeviceType(String user, String type) {
		// The property is read when the device register reply is built. The finally block clears
		// it so later logins get the default reply.
		System.setProperty("stubs.deviceType." + user, type);
		try {
			login(user);
			assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialogEx && ShadowDialog.getLatestDialog().isShowing(), 20000));
		} finally {
			System.clearProperty("stubs.deviceType." + user);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		// Every blocking deviceType shows this same message.
		assertEquals(host.app.getString(R.string.clearDevice_message), ((TextView) d.findViewById(R.id.tv_msg)).getText().toString());
		return d;
	}

	// J58 deviceType "device": the login wipes settings, database and cache, marks clear_client, and the
	// dialog's OK ends the app and its process; the wiped app comes back empty and logs in again.
	@Test
	public void deviceTypeDeviceWipesAndEndsTheApp() throws Exception {
		File cached = new File(host.app.getCacheDir(), "cached.txt");
		assertTrue(cached.createNewFile());
		Dialog d = loginWithDeviceType("wangwu", "device");
		// clear_client is written asynchronously after the dialog appears.
		assertTrue(host.waitFor(() -> PreferenceUtils.getInstance().getBoolean("clear_client", false), 5000));
		// The missing mchl_host_key shows that the settings were wiped.
		assertNull(PreferenceUtils.getInstance().getString("mchl_host_key", null));
		assertFalse(cached.exists());
		d.findViewById(R.id.btn_positive).performClick();
		host.pump(200);
		assertNull(host.current());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// The account table is empty after the wipe.
		assertEquals(0, new AccountDao(host.app).findOldData("newType").length());
		// The wipe removed the hosts, so they are pointed at this machine again before the new
		// login.
		Host.pointAtThisMachine();
		login("wangwu");
		assertTrue(host.waitFor(() -> host.current() instanceof MainFragmentActivity, 60000));
	}

	// J58 deviceType "dodelete" (like account, isdelete): the login is refused with the same
	// dialog, nothing is wiped, and OK closes the screens without ending the process.
	@Test
	public void deviceTypeDodeleteBlocksTheLogin() {
		Dialog d = loginWithDeviceType("lisi", "dodelete");
		d.findViewById(R.id.btn_positive).performClick();
		host.pump(200);
		assertNull(host.current());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(PreferenceUtils.getInstance().getBoolean("clear_client", false));
		// The settings are untouched: the mchl host is still set.
		assertEquals("127.0.0.1:10010/mchl/jsse", PreferenceUtils.getInstance().getString("mchl_host_key", null));
	}
}
