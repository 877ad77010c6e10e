package com.selvono.im;

import static com.selvono.im.ImUsers.await;
import static com.selvono.im.ImUsers.login;
import static com.selvono.im.ImUsers.mchl;
import static com.selvono.im.ImUsers.send;
import static com.selvono.im.ImUsers.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.im.activity.AddressBookActivity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.GroupInfoActivity;
import com.selvono.im.adapter.AddressBookAdapter;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.widget.XListView;
import com.selvono.msgsync.PushMsgDao;
import com.selvono.stub.StubServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J9 conversation list, J10 group chat, J11 file assistant, J15 text chat, J54 push dispatch. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends JobTestBase {

	/** The doorbells lisi's other device heard. */
	private final List<String> rung = new CopyOnWriteArrayList<>();
	private MqttClient lisiDevice;

	@After
	public void tearDown() throws Exception {
		// Only tests that called listenAsLisi hold a client; the rest skip the disconnect.
		if (lisiDevice != null) {
			lisiDevice.disconnect();
		}
	}

	/** Listens on lisi's doorbell as lisi's other device would. */
	private void listenAsLisi() throws Exception {
		lisiDevice = new MqttClient("tcp://127.0.0.1:17772", "lisi-pc", new MemoryPersistence());
		lisiDevice.connect();
		// The callback runs on the MQTT client's thread, which is why rung is a
		// CopyOnWriteArrayList. Only the topic is kept, not the payload.
		lisiDevice.subscribe("/push/im/u/lisi", (t, m) -> rung.add(t));
	}

	private static JSONObject sendToGroup(String token, String gid, String content) throws Exception {
		// gid and content go into the JSON text unescaped: gid must hold no quote, and content
		// must itself be an object literal.
		return mchl(token, "/mchl/sendMsg", "{group_id:'" + gid + "',msgContent:" + content + "}");
	}

	/** Everything in the user's IM mailbox, taken as that user's other client takes it. */
	private static JSONArray fetch(String token) throws Exception {
		JSONArray all = new JSONArray();
		// The loop reads pages of up to 10 until one comes back empty. Each page's clientMaxVer is
		// reported before the next request, so a later fetch sees only what arrived after this
		// one.
		for (JSONObject r; (r = mchl(token, "/mchl/getMsgs", "{count:10}")).getJSONArray("data").length() > 0; ) {
			for (int i = 0; i < r.getJSONArray("data").length(); i++) {
				all.put(r.getJSONArray("data").get(i));
			}
			mchl(token, "/mchl/msgReport", "{clientMaxVer:'" + r.getString("clientMaxVer") + "'}");
		}
		return all;
	}

	@SuppressWarnings("unchecked")
	private static List<IMMessage> pool(Activity chat) {
		// The field is read by name, so renaming message_pool breaks this at run time, not at
		// compile time.
		return (List<IMMessage>) ReflectionHelpers.getField(chat, "message_pool");
	}

	/** Row i of a list as its adapter makes it, with its listeners. */
	private static View row(ListView list, int i) {
		// With a null convertView every call builds a new row. A click on it runs the adapter's
		// listeners but touches no view on screen.
		return list.getAdapter().getView(i, null, list);
	}

	/** Opens the Messages tab's "+" menu and returns its window. */
	private static View menu(Activity main) {
		main.findViewById(R.id.im_actionbar).findViewById(R.id.actionbar_right_btn).performClick();
		// The latest dialog is the one the click above just opened, so nothing may open another in
		// between.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.im_actionbar).findViewById(R.id.actionbar_title)).getText().toString();
	}

	private void type(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.base_chat_et_msg)).setText(text);
		host.pump(350); // taps closer than 300 ms count as one
		chat.findViewById(R.id.base_chat_btn_send).performClick();
	}

	/** Scrolls the chat to its top and drags the list down by 400 pixels. */
	private void pullDown(Activity chat) {
		XListView lv = (XListView) chat.findViewById(R.id.single_chat_listview);
		lv.setSelection(0);
		host.screenshot(chat, "j15-top");
		long t = SystemClock.uptimeMillis();
		// All events share one timestamp. The finger goes down at y 100 and moves in 50-pixel
		// steps to 500, a 400-pixel drag.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 500; y += 50) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 500, 0));
	}

	private static String texts(List<IMMessage> msgs) {
		StringBuilder b = new StringBuilder();
		for (IMMessage x : msgs) {
			// A message without a content field shows as "[]".
			b.append('[').append(x.content.optString("content")).append(']');
		}
		return b.toString();
	}

	// J15: lisi's messages arrive by push and open from the list, ten a page, older ones by
	// pull-down; zhangsan answers with an emoticon, the stand-in stores it for lisi and rings
	// lisi's doorbell, lisi's answer shows at once; over 500 characters go in parts; an empty text
	// is refused; an unsent text stays as the chat's draft.
	@Test
	public void textChatBetweenTwoUsers() throws Exception {
		listenAsLisi();
		MainFragmentActivity m = login(host, "zhangsan");
		String lisi = token("lisi");
		for (int i = 1; i <= 25; i++) {
			send(lisi, "im", "zhangsan", "{type:'IM_txt',mk:'chat',content:'第" + i + "条',senderName:'李四',fromDevice:'phone'}");
			// At least 2 ms between sends, so no two of the 25 share a millisecond.
			Thread.sleep(2);
		}
		ListView list = (ListView) m.findViewById(R.id.communicate_listview);
		// 25 messages from one peer make a single row, with an unread count of 25.
		assertTrue(host.waitFor(() -> list.getCount() == 1 && Host.texts(row(list, 0)).contains("[25]"), 20000));
		assertEquals(" [25] [李四] [第25条]", rowOf(m, "李四"));
		host.pump(1000); // im.db is written once a second
		row(list, 0).findViewById(R.id.recent_chat_layout).performClick();
		Activity chat = await(host, ChatActivity.class);
		assertTrue(host.waitFor(() -> pool(chat).size() == 10, 3000));
		// The first page holds the 10 newest messages, 16 to 25, oldest first.
		assertTrue(texts(pool(chat)).startsWith("[第16条]"));
		pullDown(chat);
		((View) ReflectionHelpers.getField(chat.findViewById(R.id.single_chat_listview), "mFooterContent")).performClick(); // again, before the next page has loaded
		host.pump(1000);
		// Two pulls load 10 more, giving 20, then the last 5 arrive to reach 25.
		assertTrue(host.waitFor(() -> pool(chat).size() == 20, 3000));
		((View) ReflectionHelpers.getField(chat.findViewById(R.id.single_chat_listview), "mFooterContent")).performClick();
		assertTrue(host.waitFor(() -> pool(chat).size() == 25, 3000));
		assertTrue(texts(pool(chat)).startsWith("[第1条][第2条]"));

		chat.findViewById(R.id.base_chat_add_face).performClick();
		host.screenshot(chat, "j15-faces");
		GridView faces = (GridView) ((ViewPager) chat.findViewById(R.id.base_chat_face_viewpager)).getChildAt(0);
		faces.performItemClick(null, 1, 1);
		EditText et = (EditText) chat.findViewById(R.id.base_chat_et_msg);
		et.append("好的");
		host.pump(350);
		chat.findViewById(R.id.base_chat_btn_send).performClick();
		// Index 25 is the message just sent; sendStatus 1 means it went out.
		assertTrue(host.waitFor(() -> pool(chat).size() == 26 && pool(chat).get(25).sendStatus == 1, 10000));
		assertTrue(host.waitFor(() -> rung.contains("/push/im/u/lisi"), 5000));
		JSONArray got = fetch(lisi);
		assertEquals(1, got.length());
		// The face was picked before the text was appended, so its code comes first.
		assertEquals("k_n_d_f001好的", got.getJSONObject(0).getJSONObject("msgContent").getString("content"));
		// The receiver's msgID is the sender's localId, which ties the two copies together.
		assertEquals(pool(chat).get(25).localId, got.getJSONObject(0).getString("msgID"));
		send(lisi, "im", "zhangsan", "{type:'IM_txt',mk:'chat',content:'收到',senderName:'李四',fromDevice:'phone'}");
		assertTrue(host.waitFor(() -> texts(pool(chat)).endsWith("[收到]"), 15000));
		host.screenshot(chat, "j15-chat");

		// 1200 characters go out as 500, 500 and 200, as checked below.
		String longText = "长".repeat(1200);
		type(chat, longText);
		assertEquals("发送消息内容超长，已分条发送。", ShadowToast.getTextOfLatestToast());
		assertTrue(host.waitFor(() -> pool(chat).size() == 30 && pool(chat).get(29).sendStatus == 1, 10000));
		got = fetch(lisi);
		// The earlier fetch drained lisi's mailbox, so only the three pieces are here.
		assertEquals(3, got.length());
		assertEquals(longText, got.getJSONObject(0).getJSONObject("msgContent").getString("content")
				+ got.getJSONObject(1).getJSONObject("msgContent").getString("content")
				+ got.getJSONObject(2).getJSONObject("msgContent").getString("content"));
		// each piece goes out on a request of its own, so the mailbox may hold them in any order
		List<Integer> lengths = new ArrayList<>();
		for (int i = 0; i < got.length(); i++) {
			lengths.add(got.getJSONObject(i).getJSONObject("msgContent").getString("content").length());
		}
		Collections.sort(lengths);
		assertEquals(List.of(200, 500, 500), lengths);

		type(chat, "");
		assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
		// The pump gives the store its one-second write. The pool stays at 30 and the mailbox
		// stays empty.
		host.pump(1000);
		assertEquals(30, pool(chat).size());
		assertEquals(0, fetch(lisi).length());

		et.setText("写了一半");
		chat.onBackPressed();
		assertTrue(host.waitFor(() -> chat.isDestroyed() && Host.texts(row(list, 0)).contains("[[草稿]] [写了一半]"), 5000));
		row(list, 0).findViewById(R.id.recent_chat_layout).performClick();
		// The draft must come back in a new chat instance, not the destroyed one.
		assertTrue(host.waitFor(() -> host.current() instanceof ChatActivity && host.current() != chat, 5000));
		assertEquals("写了一半", ((EditText) host.current().findViewById(R.id.base_chat_et_msg)).getText().toString());
	}

	// J15: a chat opened over another and closed leaves the first one paging through its own history.
	@Test
	public void chatUnderAnotherPagesItsOwnHistory() throws Exception {
		login(host, "zhangsan");
		for (String who : new String[] {"lisi", "wangwu"}) {
			String t = token(who);
			for (int i = 1; i <= 15; i++) {
				send(t, "im", "zhangsan", "{type:'IM_txt',mk:'chat',content:'" + who + i + "',senderName:'" + who + "',fromDevice:'phone'}");
				Thread.sleep(2);
			}
		}
		// The chats open only once all 15 messages of each peer are stored, so pages come from
		// stored history.
		assertTrue(host.waitFor(() -> MessageManager.getInstance(host.app).getMessageListById("wangwu", 0, Long.MAX_VALUE, 20).size() == 15
				&& MessageManager.getInstance(host.app).getMessageListById("lisi", 0, Long.MAX_VALUE, 20).size() == 15, 30000));
		Activity first = host.launch(ChatActivity.class, new android.content.Intent(host.app, ChatActivity.class).putExtra("id", "lisi").putExtra("type", 0));
		assertTrue(host.waitFor(() -> pool(first).size() == 10, 3000));
		Activity second = host.launch(ChatActivity.class, new android.content.Intent(host.app, ChatActivity.class).putExtra("id", "wangwu").putExtra("type", 0));
		assertTrue(host.waitFor(() -> pool(second).size() == 10, 3000));
		second.finish();
		// The second chat's teardown runs before the first one pages.
		host.pump(500);
		pullDown(first);
		assertTrue(host.waitFor(() -> pool(first).size() == 15, 3000));
		// The failure message lists the pool's texts.
		assertFalse(texts(pool(first)), texts(pool(first)).contains("wangwu"));
	}

	/** The row of the conversation list whose texts hold text, as laid out on the screen. */
	private View shownRow(Activity main, String text) {
		host.screenshot(main, "messages");
		ListView list = (ListView) main.findViewById(R.id.communicate_listview);
		// Only rows laid out on screen are searched; a row scrolled away yields null.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Plays the view's animation to its end, as the screen's frames would. */
	private static void frames(View v) {
		Animation a = v.getAnimation();
		long t = SystemClock.uptimeMillis();
		a.getTransformation(t, new Transformation());
		// The first call starts the animation at t. The second passes its offset plus duration, so
		// it reaches its end state and fires its end.
		a.getTransformation(t + a.getStartOffset() + a.getDuration(), new Transformation());
	}

	/** The unread count, title, draft mark and preview of the list row titled title. */
	private String rowOf(Activity main, String title) {
		View r = shownRow(main, "[" + title + "]");
		return r == null ? null : Host.texts(r.findViewById(R.id.paopao)) + Host.texts(r.findViewById(R.id.new_title))
				+ Host.texts(r.findViewById(R.id.tv_draft)) + Host.texts(r.findViewById(R.id.new_content));
	}

	// J9: chats, groups and system notices each get a row with their unread count; a pinned chat
	// moves to the top on a green ground; a row swiped left can be deleted; the search finds a
	// message's chat and opens it; a notice pushed meanwhile gets its row at once.
	@Test
	public void conversationList() throws Exception {
		String lisi = token("lisi"), wangwu = token("wangwu");
		send(lisi, "im", "zhangsan", "{type:'IM_txt',mk:'chat',content:'你好',senderName:'李四',fromDevice:'phone'}");
		assertEquals(0, sendToGroup(lisi, "g100", "{type:'IM_txt',mk:'fixGroup',rids:'g100',groupName:'信息部群',content:'三点开会',"
				+ "senderName:'李四',senderId:'lisi',fromDevice:'phone'}").getInt("errorCode"));
		String dg = mchl(wangwu, "/api/v1/chat_group/addOrUpdate", "{name:'周末聚餐',cu:'王五',mems:[{ln:'zhangsan',un:'张三'}]}")
				.getString("result");
		MainFragmentActivity m = login(host, "zhangsan");
		ListView list = (ListView) m.findViewById(R.id.communicate_listview);
		assertTrue(host.waitFor(() -> list.getCount() == 3, 15000));
		assertEquals(" [1] [李四] [你好]", rowOf(m, "李四"));
		assertEquals(" [1] [信息部群] [李四:三点开会]", rowOf(m, "信息部群"));
		assertEquals(" [1] [周末聚餐] [王五邀请您加入讨论组]", rowOf(m, "周末聚餐"));

		shownRow(m, "[李四]").findViewById(R.id.recent_chat_layout).performClick();
		Activity chat = await(host, ChatActivity.class);
		chat.findViewById(R.id.im_actionbar).findViewById(R.id.actionbar_right_btn).performClick();
		await(host, GroupInfoActivity.class).findViewById(R.id.switch_chat_top_btn).performClick();
		host.current().finish();
		chat.finish();
		assertTrue(host.waitFor(() -> host.current() == m, 5000));
		View top = shownRow(m, "[李四]");
		// The pinned chat is child 0. Opening it has also cleared its unread count.
		assertEquals(0, list.indexOfChild(top));
		assertEquals(0xffeeffee, ((ColorDrawable) top.findViewById(R.id.recent_chat_layout).getBackground()).getColor());
		assertFalse(Host.texts(top).contains("[1]"));

		View party = shownRow(m, "[周末聚餐]").findViewById(R.id.recent_chat_layout);
		long t = SystemClock.uptimeMillis();
		// The swipe goes 100 pixels left, from x 300 to x 200.
		party.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 30, 0));
		party.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 30, 0));
		party.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 30, 0));
		View delete = ((View) party.getParent()).findViewById(R.id.recent_chat_item_delete);
		// Plays the slide so the delete button ends up shown.
		frames(party);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals(2, list.getCount());
		// Deleting the row also removes the group's stored notice.
		assertEquals(null, NoticeManager.getInstance(m).getNotice(dg, 2));

		m.findViewById(R.id.im_contact_filter_edit).performClick();
		((EditText) m.findViewById(R.id.im_contact_filter_edit)).setText("开会");
		ListView found = (ListView) m.findViewById(R.id.msg_lv_search_result);
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(1, found.getCount());
		assertEquals(" [信息部群] [1条相关的聊天记录]", Host.texts(row(found, 0)));
		found.performItemClick(row(found, 0), 0, 0);
		assertEquals("信息部群", title(await(host, ChatActivity.class)));
		host.current().finish();
		((EditText) m.findViewById(R.id.im_contact_filter_edit)).setText("");
		m.findViewById(R.id.msg_iv_search_bg).performClick();

		mchl(wangwu, "/api/v1/chat_group/managerPerson", "{id:'" + dg + "',name:'周末聚餐',cu:'王五',tip:'remove',mems:[{ln:'zhangsan',un:'张三'}]}");
		// 2 rows after the delete, plus the new system notice row, make 3.
		assertTrue(host.waitFor(() -> list.getCount() == 3, 15000));
		assertEquals(" [1] [系统消息] [王五将您移出讨论组周末聚餐]", rowOf(m, "系统消息"));
		// Drains wangwu's mailbox; the result is not checked.
		fetch(wangwu);
	}

	// J10: two contacts picked from the Messages "+" menu make a discussion group on the
	// stand-in, named after everyone in it, and its chat opens; one alone is refused by the picker.
	@Test
	public void groupChatFromPickedMembers() throws Exception {
		MainFragmentActivity m = login(host, "zhaoliu");
		menu(m).findViewById(R.id.btn_pop_group).performClick();
		Activity book = await(host, AddressBookActivity.class);
		ListView users = (ListView) book.findViewById(R.id.lv_user);
		assertTrue(host.waitFor(() -> users.getCount() == 4, 10000));
		pick(users, "王五");
		book.findViewById(R.id.create_group_confirm).performClick();
		// One member is refused and the picker stays open.
		assertEquals("至少选择2位成员", ShadowToast.getTextOfLatestToast());
		host.pump(200);
		assertEquals(book, host.current());
		pick(users, "访客");
		book.findViewById(R.id.create_group_confirm).performClick();
		Activity chat = await(host, ChatActivity.class);
		// The title lists the creator first, then the picked contacts in pick order.
		assertEquals("赵六,王五,访客", title(chat));
		assertTrue(host.waitFor(() -> texts(pool(chat)).equals("[王五,访客加入讨论组]"), 5000));
		String gid = chat.getIntent().getStringExtra("id");
		String wangwu = token("wangwu");
		JSONArray mems = mchl(wangwu, "/api/v1/chat_group/groupEmpList", "{id:'" + gid + "'}").getJSONArray("list");
		assertEquals("[\"zhaoliu\",\"wangwu\",\"guest\"]", ids(mems));
		assertEquals("GROUP_ADD", fetch(wangwu).getJSONObject(0).getJSONObject("msgContent").getString("type"));
		// Drains guest's mailbox; the result is not checked.
		fetch(token("guest"));
	}

	private static void pick(ListView users, String name) {
		for (int i = 0; i < users.getCount(); i++) {
			if (((AddressBookAdapter.ContactItem) users.getItemAtPosition(i)).user.getName().equals(name)) {
				// Every row with that name is clicked.
				users.performItemClick(null, i, i);
			}
		}
	}

	private static String ids(JSONArray list) throws Exception {
		JSONArray ids = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			ids.put(list.getJSONObject(i).getString("id"));
		}
		return ids.toString();
	}

	// J11: "我的文件" opens the self chat as the file assistant; a text goes to the user's own
	// mailbox for the PC, and the copy that comes back to the phone is not shown twice.
	@Test
	public void fileAssistantSelfChat() throws Exception {
		MainFragmentActivity m = login(host, "zhangsan");
		menu(m).findViewById(R.id.btn_pop_file).performClick();
		Activity chat = await(host, ChatActivity.class);
		assertEquals("文件助手", title(chat));
		type(chat, "发给电脑");
		assertTrue(host.waitFor(() -> pool(chat).size() == 1 && pool(chat).get(0).sendStatus == 1, 10000));
		String id = pool(chat).get(0).localId;
		// The copy coming back to the phone is recorded under its id. After the pump the chat must
		// still show it once.
		assertTrue(host.waitFor(() -> new PushMsgDao(host.app).exist(id, "zhangsan"), 15000));
		host.pump(1000);
		assertEquals("[发给电脑]", texts(pool(chat)));
		chat.onBackPressed();
		assertTrue(host.waitFor(() -> host.current() == m, 5000));
		assertEquals(" [文件助手] [发给电脑]", rowOf(m, "文件助手"));
	}

	// J54: a doorbell fetches both mailboxes and dispatches by type: a chat message gets a row and
	// a notification, a recall notice replaces the message, an app notice of a workbench function
	// gets that function's row, other app notices only notify, another app's notice is ignored;
	// messages the stand-in delivers again are dropped.
	@Test
	public void pushFetchAndDispatch() throws Exception {
		MainFragmentActivity m = login(host, "zhangsan");
		// The StubServer map of acknowledged positions is keyed "user|appkey". The saved values
		// are written back below so the server delivers everything again.
		Map<String, Long> acked = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(StubServer.class, "im"), "acked");
		// 0 if nothing was acknowledged yet.
		long im = acked.getOrDefault("zhangsan|im", 0L), app = acked.getOrDefault("zhangsan|YOUR_APP_KEY", 0L);
		String lisi = token("lisi");
		send(lisi, "im", "zhangsan", "{type:'IM_txt',mk:'chat',content:'推送消息',senderName:'李四',fromDevice:'phone'}");
		assertTrue(host.waitFor(() -> host.notifications("李四").size() == 1, 15000));
		String wrong = send(lisi, "im", "zhangsan", "{type:'IM_txt',mk:'chat',content:'说错了',senderName:'李四',fromDevice:'phone'}");
		assertEquals(0, mchl(lisi, "/api/msgWithdraw", "{userId:'zhangsan',virtualMsgId:'" + wrong + "'}").getInt("errorCode"));
		send(lisi, "YOUR_APP_KEY", "zhangsan", "{type:'todo',title:'新待办',message:'请审批报销单'}");
		send(lisi, "YOUR_APP_KEY", "zhangsan", "{type:'upgrade_0',title:'发现新版本',message:'2.0 已发布'}");
		// A notice whose appkey names another app must be ignored.
		send(lisi, "YOUR_APP_KEY", "zhangsan", "{type:'todo',appkey:'other-app',title:'别家待办',message:'不该出现'}");
		assertTrue(host.waitFor(() -> host.notifications("发现新版本").size() == 1, 15000));
		host.pump(1500);
		// Two unread: the recall replaced the second message instead of adding a third.
		assertEquals(" [2] [李四] [李四撤回了一条消息]", rowOf(m, "李四"));
		assertEquals(" [1] [待办] [新待办]", rowOf(m, "待办"));
		assertEquals("[李四撤回了一条消息][推送消息]", texts(MessageManager.getInstance(m).getMessageListById("lisi", 0, Long.MAX_VALUE, 10)));
		assertEquals(1, host.notifications("新待办").size());
		assertEquals(0, host.notifications("别家待办").size());

		acked.put("zhangsan|im", im); // the stand-in forgets what it delivered and sends it all again
		acked.put("zhangsan|YOUR_APP_KEY", app);
		send(lisi, "im", "zhangsan", "{type:'IM_txt',mk:'chat',content:'最后一条',senderName:'李四',fromDevice:'phone'}");
		// Only the new message raises the unread count to 3; the redelivered ones are dropped.
		assertTrue(host.waitFor(() -> " [3] [李四] [最后一条]".equals(rowOf(m, "李四")), 15000));
		host.pump(1500);
		// Still 3 stored after redelivery: no duplicates.
		assertEquals(3, MessageManager.getInstance(m).getMessageListById("lisi", 0, Long.MAX_VALUE, 10).size());
		assertEquals(" [1] [待办] [新待办]", rowOf(m, "待办"));
		assertEquals(1, host.notifications("新待办").size());
		assertEquals(1, host.notifications("发现新版本").size());
	}

	// J54: a fetched page goes on past a recall notice: the message after it arrives too.
	@Test
	public void fetchedPageGoesOnPastARecall() throws Exception {
		String wangwu = token("wangwu");
		// The message and its recall are both in zhaoliu's mailbox before login, so one fetched
		// page carries the recall and the message after it.
		String wrong = send(wangwu, "im", "zhaoliu", "{type:'IM_txt',mk:'chat',content:'说错了',senderName:'王五',fromDevice:'phone'}");
		assertEquals(0, mchl(wangwu, "/api/msgWithdraw", "{userId:'zhaoliu',virtualMsgId:'" + wrong + "'}").getInt("errorCode"));
		send(wangwu, "im", "zhaoliu", "{type:'IM_txt',mk:'chat',content:'重说一遍',senderName:'王五',fromDevice:'phone'}");
		login(host, "zhaoliu");
		assertTrue(host.waitFor(() -> ImUsers.chat(host, "wangwu", 0).startsWith("重说一遍|"), 15000));
	}
}
