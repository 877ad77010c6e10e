/*
 * Checks how the app surfaces incoming IM traffic: one seeded user logs in through the login
 * screen, another user's client posts to the IM host through ImUsers, and the tests read the
 * results from the shadowed NotificationManager, the stored chat and the lock-screen list. The
 * notification service is fetched in setUp so every assertion reads the same shadow. The private
 * send builds the sendMsg body, and opens checks which conversation ChatActivity was started for.
 * Each test sends only after ImUsers.login has waited for the push subscription, so the app is
 * listening when the message arrives.
 */
package com.selvono.im;

import static com.selvono.im.ImUsers.await;
import static com.selvono.im.ImUsers.login;
import static com.selvono.im.ImUsers.mchl;
import static com.selvono.im.ImUsers.ok;
import static com.selvono.im.ImUsers.row;
import static com.selvono.im.ImUsers.tapRow;
import static com.selvono.im.ImUsers.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.widget.ListView;

import cn.jomoo.imobile.R;

import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.activity.AlertDialogActivity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.KeyguardActivity;
import com.selvono.im.manager.IMMsgCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J55 notifications and the lock-screen popup, for messages lisi sends to zhangsan. */
@RunWith(RobolectricTestRunner.class)
public class NotifyJobsTest extends JobTestBase {

	/**
	 * The app's notification service, read through its Robolectric shadow to list what was posted.
	 */
	private NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The to argument is spliced in verbatim as a JSON member, such as "receivers:['zhangsan']" or
	 * "group_id:'g100'". A fragment starting with "group" adds mk 'fixGroup' and rids 'g100';
	 * anything else adds mk 'chat'. Content sits inside single quotes, and ok asserts errorCode 0.
	 */
	private static void send(String token, String to, String content) throws Exception {
		ok(token, "/mchl/sendMsg", "{" + to + ",msgContent:{type:'IM_txt',content:'" + content + "',senderName:'李四',"
				+ (to.startsWith("group") ? "mk:'fixGroup',rids:'g100'}}" : "mk:'chat'}}"));
	}

	/**
	 * Waits up to 20 s for ChatActivity and compares its "id" and "type" extras. A missing type
	 * reads as -1, so it fails against both 0 (one-to-one) and 1 (group).
	 */
	private void opens(String id, int type) {
		ChatActivity chat = await(host, ChatActivity.class);
		assertEquals(id, chat.getIntent().getStringExtra("id"));
		assertEquals(type, chat.getIntent().getIntExtra("type", -1));
	}

	// J55: a chat message is notified with its sender, text and the app's sound; tapping the
	// notification opens that chat through ChatMsgNotifyJumperActivity; with do-not-disturb on, the
	// next message is stored but not notified.
	@Test
	public void chatMessageNotifiedUnlessDoNotDisturb() throws Exception {
		login(host, "zhangsan");
		String lisi = token("lisi");
		send(lisi, "receivers:['zhangsan']", "下午开会");
		assertTrue(host.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 15000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("李四", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("下午开会", n.extras.getString(Notification.EXTRA_TEXT));
		// The expected sound is the app's raw beep resource, addressed by package name.
		assertEquals(Uri.parse("android.resource://" + host.app.getPackageName() + "/" + R.raw.beep), n.sound);
		// Starts the intent saved in the notification's PendingIntent, which is what tapping it
		// would launch.
		host.app.startActivity(shadowOf(n.contentIntent).getSavedIntent());
		opens("lisi", 0);

		// Do-not-disturb goes on and the old notifications are cleared, so the emptiness check
		// below sees only what the second message posts.
		IMMsgCenter.setDNDFlag(host.app, true);
		nm.cancelAll();
		send(lisi, "receivers:['zhangsan']", "还在吗");
		// Waiting on the stored chat shows the message arrived; the 300 ms pump then leaves time
		// for a late notification before asserting there is none.
		assertTrue(host.waitFor(() -> ImUsers.chat(host, "lisi", 0).contains("还在吗"), 15000));
		host.pump(300);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	// J55 lock screen: while locked each notice also goes to KeyguardActivity, which keeps the newest
	// five; a chat row opens its chat (here a group's) through ChatMsgNotifyJumperActivity, and an
	// alert row (an app notice) opens AlertDialogActivity.
	@Test
	public void lockScreenPopupKeepsNewestFive() throws Exception {
		login(host, "zhangsan");
		String lisi = token("lisi");
		// With the keyguard reported as locked, notices also go to KeyguardActivity.
		shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
		// Six messages in all: five direct ones, then the sixth to the group. With room for five,
		// the first drops out, which gives a count of 5 and no row for the first text.
		for (int i = 1; i <= 5; i++) {
			send(lisi, "receivers:['zhangsan']", "第" + i + "条");
		}
		send(lisi, "group_id:'g100'", "第6条");
		KeyguardActivity lock = await(host, KeyguardActivity.class);
		ListView lv = (ListView) lock.findViewById(R.id.lv_msg);
		assertTrue(host.waitFor(() -> row(lv, "第6条") >= 0, 15000));
		assertEquals(5, lv.getAdapter().getCount());
		assertEquals(-1, row(lv, "第1条"));
		// Row 4 is the last of the five and shows the group message's sender with the group name
		// in parentheses, so the newest notice sits at the end of the list.
		assertTrue(Host.texts(lv.getAdapter().getView(4, null, lv)).contains("李四(信息部群)"));
		tapRow(lv, "第6条");
		opens("g100", 1);
		assertTrue(lock.isFinishing());

		// Uses the other appKey and type 'notice' instead of an IM_txt chat, and reads errorCode
		// directly rather than through ok.
		assertEquals(0, mchl(lisi, "YOUR_APP_KEY", "/mchl/sendMsg",
				"{receivers:['zhangsan'],msgContent:{type:'notice',title:'停电通知',message:'今晚检修'}}").getInt("errorCode"));
		// A new KeyguardActivity instance is expected; the tapped one is already finishing.
		assertTrue(host.waitFor(() -> host.current() instanceof KeyguardActivity && host.current() != lock, 15000));
		ListView alerts = (ListView) host.current().findViewById(R.id.lv_msg);
		tapRow(alerts, "停电通知");
		// Collects every text under the dialog's decor view, so both the title and the message are
		// checked.
		String shown = Host.texts(await(host, AlertDialogActivity.class).getWindow().getDecorView());
		assertTrue(shown, shown.contains("停电通知") && shown.contains("今晚检修"));
	}
}
