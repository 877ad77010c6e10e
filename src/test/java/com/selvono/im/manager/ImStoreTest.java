/*
 * Exercises the IM managers directly against im.db, without a login, with a new Host per test
 * instance. Tests that count messages first delete the conversation, then poll with host.waitFor,
 * because saved messages show up in getMessageListById only some time after saveIMMessage returns.
 * Lists come back newest first. Manager instances come from getInstance singletons; one test
 * clears UserManager's static to force a fresh read from the database.
 */
package com.selvono.im.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.Host;
import com.selvono.im.activity.SysMsgActivity;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** im.db through its managers (SQLiteTemplate's mapping) and the swipe-menu delete of the system messages. */
@RunWith(RobolectricTestRunner.class)
public class ImStoreTest {

	private final Host host = new Host();

	@Test
	public void userUnknownIdAndSaveReload() {
		// An unknown id still yields a User carrying that id and the name "????", not null.
		User none = UserManager.getInstance(host.app).getUserById("nobody");
		assertEquals("nobody", none.id);
		assertEquals("????", none.getName());
		// The two saves share the id "lisi"; the second must replace every column, which is
		// checked after the cache is dropped.
		UserManager.getInstance(host.app).saveUser(new User("lisi", "李四", 0, "/a.png", "138", "0592", "a@x"));
		UserManager.getInstance(host.app).saveUser(new User("lisi", "李四四", 1, "/b.png", "139", "0593", "b@x"));
		// With the static set to null, the next getInstance builds a new manager, so the read
		// comes from im.db and not from memory.
		ReflectionHelpers.setStaticField(UserManager.class, "userManager", null); // drop the memory cache
		User u = UserManager.getInstance(host.app).getUserById("lisi");
		assertEquals("李四四|1|/b.png|139|0593|b@x",
				u.getName() + "|" + u.type + "|" + u.imgUrl + "|" + u.phone + "|" + u.telPhone + "|" + u.mail);
	}

	@Test
	public void sysMsgSwipeMenuDeletesTheRow() throws Exception {
		final MessageManager mm = MessageManager.getInstance(host.app);
		// Clearing the conversation first keeps anything already stored out of the count of 2.
		mm.delMessageById("kingnode", 0);
		User sys = new User("kingnode", "系统消息", 0, "");
		mm.saveIMMessage(new IMMessage("m1", 9001, sys, false, "kingnode", 1000, new JSONObject("{content:'旧'}"), 1));
		// m2 is later (time 2000 against 1000), so it appears as row 0.
		mm.saveIMMessage(new IMMessage("m2", 9002, sys, false, "kingnode", 2000, new JSONObject("{content:'新'}"), 1));
		assertTrue(host.waitFor(() -> mm.getMessageListById("kingnode", 0, Long.MAX_VALUE, 10).size() == 2, 5000));

		SysMsgActivity a = host.launch(SysMsgActivity.class);
		ListView lv = (ListView) a.findViewById(R.id.im_sys_msg_listview);
		assertEquals("新", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
		// Row 1 holds the older m1; its swipe-menu view labelled 删除 deletes it. Afterwards the
		// adapter has one row and the database keeps only m2 with its serviceId.
		find(lv.getChildAt(1), "删除").performClick();
		assertEquals(1, lv.getAdapter().getCount());
		List<IMMessage> left = mm.getMessageListById("kingnode", 0, Long.MAX_VALUE, 10);
		assertEquals(1, left.size());
		assertEquals("m2|9002|新", left.get(0).localId + "|" + left.get(0).serviceId + "|"
				+ left.get(0).content.optString("content"));
	}

	@Test
	public void sendResultReachesAMessageStillWaiting() throws Exception {
		final MessageManager mm = MessageManager.getInstance(host.app);
		mm.delMessageById("wangwu", 0);
		User wangwu = new User("wangwu", "王五", 0, "");
		mm.saveIMMessage(new IMMessage("s0", -1, wangwu, true, "me", 500, new JSONObject("{content:'前'}"), 1));
		// the timer has just written s0: its next write is a second away
		assertTrue(host.waitFor(() -> mm.getMessageListById("wangwu", 0, Long.MAX_VALUE, 10).size() == 1, 5000));
		// s1 and s2 are saved with sendStatus 0, still waiting, so the results below reach
		// messages that have not been settled yet.
		mm.saveIMMessage(new IMMessage("s1", -1, wangwu, true, "me", 1000, new JSONObject("{content:'成'}"), 0));
		mm.saveIMMessage(new IMMessage("s2", -1, wangwu, true, "me", 2000, new JSONObject("{content:'败'}"), 0));
		// A success gives s1 serviceId 9301, time 3000 and status 1; a failure leaves s2 with
		// status -1.
		mm.sendSecuss("s1", 3000, 9301);
		mm.sendFail("s2");
		assertTrue(host.waitFor(() -> mm.getMessageListById("wangwu", 0, Long.MAX_VALUE, 10).size() == 3, 5000));
		List<IMMessage> got = mm.getMessageListById("wangwu", 0, Long.MAX_VALUE, 10);
		// s1's new time of 3000 makes it the newest, ahead of s2 at 2000, with s0 at 500 last.
		assertEquals("s1|9301|3000|1 s2|-1", got.get(0).localId + "|" + got.get(0).serviceId + "|" + got.get(0).time
				+ "|" + got.get(0).sendStatus + " " + got.get(1).localId + "|" + got.get(1).sendStatus);
	}

	@Test
	public void deletedConversationStaysDeleted() {
		NoticeManager nm = NoticeManager.getInstance(host.app);
		nm.saveNotice(new Notice("zhaoliu", 0, 1, 1000, "在吗", 0, ""));
		nm.delChatNoticeHisWithSb("zhaoliu", 0);
		// The 1.5 s pump lets any delayed write run, so the null shows the deleted conversation is
		// not written back.
		host.pump(1500);
		assertNull(nm.getNotice("zhaoliu", 0));
	}

	/**
	 * Depth-first search that checks the view before its children and returns the first TextView
	 * whose whole text equals text. Visibility is not considered.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}
}
