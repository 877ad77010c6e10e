package com.selvono.im;

import static com.selvono.im.ImUsers.await;
import static com.selvono.im.ImUsers.drain;
import static com.selvono.im.ImUsers.login;
import static com.selvono.im.ImUsers.noticeTypes;
import static com.selvono.im.ImUsers.ok;
import static com.selvono.im.ImUsers.row;
import static com.selvono.im.ImUsers.tapRow;
import static com.selvono.im.ImUsers.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.access.AccessInstance;
import com.selvono.activity.ChooseMembersActivity;
import com.selvono.activity.InputActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.im.activity.AddressBookActivity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.ChooseChatUserActivity;
import com.selvono.im.activity.DiscussionGroupListActivity;
import com.selvono.im.activity.GroupInfoActivity;
import com.selvono.im.activity.SysMsgActivity;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.NoticeManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J20 group details and management, J21 group list, J22 system messages, with two seeded users. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends JobTestBase {

	@After
	public void tearDown() throws Exception {
		// Only systemMessagesAnswerDeleteAndClear sets this property. Clearing it after every test
		// stops it leaking into later tests in the same JVM.
		System.clearProperty("stubs.inviteConfirm.lisi");
	}

	/** A discussion group made by owner's other client (before the owner's app logs in); returns its id. */
	private static String createGroup(String owner, String name, String... mems) throws Exception {
		// Builds the body of the members array. For example, "lisi","wangwu" gives
		// {ln:'lisi'},{ln:'wangwu'}, which is then wrapped in brackets. With no members it still
		// yields one entry with an empty ln.
		String m = "{ln:'" + String.join("'},{ln:'", mems) + "'}";
		// Runs with the owner's own token, so the group exists on the server before the app logs
		// in. The new group's id comes back in "result".
		return ok(token(owner), "/api/v1/chat_group/addOrUpdate", "{name:'" + name + "',cu:'',mems:[" + m + "]}").getString("result");
	}

	private static String members(String token, String gid) throws Exception {
		// Returns the member list as raw JSON text, so callers can check for a login name with
		// contains.
		return ok(token, "/api/v1/chat_group/groupEmpList", "{id:'" + gid + "'}").getJSONArray("list").toString();
	}

	/** The chat's top-right button opens its details, whose members come from the stand-in. */
	private GroupInfoActivity groupInfo(String gid, int type) {
		// The tests pass type 2 for discussion groups and 1 for the fixed group.
		Intent it = new Intent(host.app, ChatActivity.class).putExtra("id", gid).putExtra("type", type);
		host.launch(ChatActivity.class, it).findViewById(R.id.actionbar_right_btn).performClick();
		GroupInfoActivity info = await(host, GroupInfoActivity.class);
		GridView grid = (GridView) info.findViewById(R.id.group_chat_gridview);
		// Waits up to 10 s for the remove tile before returning, so callers can find tile
		// positions in the grid.
		assertTrue(host.waitFor(() -> tile(grid, "remove") >= 0, 10000));
		return info;
	}

	/** The grid position of the member (or "add"/"remove" tile) with this id. */
	private static int tile(AdapterView<?> grid, String id) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Every item is cast to User, tiles included, so the add and remove tiles are found by
			// the ids "add" and "remove".
			if (((User) grid.getAdapter().getItem(i)).id.equals(id)) {
				return i;
			}
		}
		// -1 when no item has this id; callers assert on it, or use it as the tile being absent.
		return -1;
	}

	private static String rows(AdapterView<?> list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes a fresh row per item, so rows not laid out are read too.
			// Texts are joined with no separator, e.g. " [张三] [李四] [王五]" for three members.
			b.append(Host.texts(list.getAdapter().getView(i, null, list)));
		}
		return b.toString();
	}

	private static void positive(String text) {
		// Acts on the newest dialog only. Its text is checked first, so the click cannot land on
		// an older dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(d.getWindow().getDecorView()).contains(text));
		d.findViewById(R.id.btn_positive).performClick();
	}

	// J20: the owner's details list the members; "add" picks from the contacts without them, the
	// delete badge removes one, the name changes through InputActivity (an empty one is refused),
	// the switch pins the chat and the history clears; the other members are told.
	@Test
	public void groupInfoManagesTheGroup() throws Exception {
		String gid = createGroup("zhangsan", "项目组", "lisi", "wangwu");
		String lisi = token("lisi");
		// Empties what is queued for this member so far, so the later noticeTypes check sees only
		// what this test caused.
		drain(lisi);
		login(host, "zhangsan");
		GroupInfoActivity info = groupInfo(gid, 2);
		GridView grid = (GridView) info.findViewById(R.id.group_chat_gridview);
		assertEquals(" [张三] [李四] [王五]", rows(grid));
		assertEquals("项目组", ((TextView) info.findViewById(R.id.group_chat_name)).getText().toString());

		grid.performItemClick(null, tile(grid, "add"), 0);
		AddressBookActivity book = await(host, AddressBookActivity.class);
		ListView users = (ListView) book.findViewById(R.id.lv_user);
		assertTrue(host.waitFor(() -> row(users, "赵六") >= 0, 10000));
		// The picker leaves out everyone already in the group, the owner included.
		assertTrue(row(users, "李四") < 0 && row(users, "王五") < 0 && row(users, "张三") < 0);
		tapRow(users, "赵六");
		book.findViewById(R.id.create_group_confirm).performClick();
		assertTrue(host.waitFor(() -> rows(grid).contains("赵六"), 10000));
		assertTrue(members(lisi, gid).contains("zhaoliu"));

		grid.performItemClick(null, tile(grid, "remove"), 0);
		// Lets the grid redraw in remove mode before a delete badge is looked up.
		host.pump(200);
		// getChildAt takes the adapter position as the child index, which holds while the grid
		// shows from position 0.
		View wangwu = grid.getChildAt(tile(grid, "wangwu")).findViewById(R.id.group_chat_item_delete);
		assertEquals(View.VISIBLE, wangwu.getVisibility());
		wangwu.performClick();
		assertTrue(host.waitFor(() -> !rows(grid).contains("王五"), 10000));
		assertFalse(members(lisi, gid).contains("wangwu"));

		info.findViewById(R.id.group_chat_name).performClick();
		InputActivity input = await(host, InputActivity.class);
		EditText name = (EditText) input.findViewById(R.id.edt_single);
		assertEquals("项目组", name.getText().toString());
		// An empty name must be refused with a toast, leaving InputActivity open.
		name.setText("");
		input.findViewById(R.id.actionbar_right_btn).performClick();
		host.pump(200);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(input.isFinishing());
		name.setText("新项目组");
		input.findViewById(R.id.actionbar_right_btn).performClick();
		TextView shown = (TextView) info.findViewById(R.id.group_chat_name);
		assertTrue(host.waitFor(() -> "新项目组".contentEquals(shown.getText()), 10000));
		assertEquals("新项目组", GroupManager.getInstance(host.app).getGroup(gid).name);

		info.findViewById(R.id.switch_chat_top_btn).performClick();
		// Pinning is checked under the group's id with type 2.
		assertTrue(host.waitFor(() -> NoticeManager.getInstance(host.app).isToTop(gid, 2), 5000));

		// the rename comes back by push as the newest line of the group chat; then the history clears
		assertTrue(host.waitFor(() -> ImUsers.chat(host, gid, 2).contains("新项目组"), 15000));
		info.findViewById(R.id.emptyMsg).performClick();
		positive("确定删除聊天记录吗？");
		// Checked straight after confirming, so the history must clear without waiting.
		assertEquals("", ImUsers.chat(host, gid, 2));
		String told = noticeTypes(lisi);
		assertTrue(told, told.contains("GROUP_ADD") && told.contains("GROUP_REMOVE") && told.contains("GROUP_UPDATE_NAME"));
	}

	// J20: a group not yet in the app's store is renamed all the same.
	@Test
	public void groupNotStoredIsRenamed() throws Exception {
		String gid = createGroup("zhangsan", "项目组", "lisi", "wangwu");
		login(host, "zhangsan");
		GroupManager groups = GroupManager.getInstance(host.app);
		// Waits until the login has stored the group; removing it earlier could be undone when the
		// group arrives.
		assertTrue(host.waitFor(() -> groups.getGroup(gid) != null, 10000));
		groups.removeGroup(gid); // as before the group list comes in
		GroupInfoActivity info = groupInfo(gid, 2);
		info.findViewById(R.id.group_chat_name).performClick();
		InputActivity input = await(host, InputActivity.class);
		((EditText) input.findViewById(R.id.edt_single)).setText("新项目组");
		input.findViewById(R.id.actionbar_right_btn).performClick();
		TextView shown = (TextView) info.findViewById(R.id.group_chat_name);
		assertTrue(host.waitFor(() -> "新项目组".contentEquals(shown.getText()), 10000));
	}

	// J20 leaving as the owner: the owner first hands the group over through ChooseMembersActivity;
	// then leaving drops the group here and on the server, and the new owner is told.
	@Test
	public void ownerHandsOverBeforeLeaving() throws Exception {
		String gid = createGroup("zhangsan", "交接组", "lisi");
		String lisi = token("lisi");
		drain(lisi);
		login(host, "zhangsan");
		GroupInfoActivity info = groupInfo(gid, 2);
		View manage = info.findViewById(R.id.group_chat_manage_relalayout);
		assertEquals(View.VISIBLE, manage.getVisibility());
		info.findViewById(R.id.base_exit).performClick();
		positive("您是群主，退出前请先转让群主");
		ChooseMembersActivity choose = await(host, ChooseMembersActivity.class);
		ListView lv = (ListView) choose.findViewById(R.id.choose_members_lv_user);
		// With one other member the list holds exactly one row.
		assertEquals(1, lv.getAdapter().getCount()); // neither the owner nor the tiles
		tapRow(lv, "李四");
		choose.findViewById(R.id.actionbar_right_btn).performClick();
		assertTrue(host.waitFor(() -> "您已将群主转让".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Read with the new owner's token, so the handover is checked on the server, not only in
		// the app.
		assertEquals("lisi", ok(lisi, "/api/v1/chat_group/groupDetail", "{id:'" + gid + "'}").getJSONObject("detail").getString("master"));
		// The management panel hides once the app's user is no longer the owner.
		assertTrue(host.waitFor(() -> manage.getVisibility() == View.GONE, 10000));

		info.findViewById(R.id.base_exit).performClick();
		positive("退出后将不再接收此讨论组消息");
		assertTrue(host.waitFor(info::isFinishing, 10000));
		assertNull(GroupManager.getInstance(host.app).getGroup(gid));
		assertFalse(members(lisi, gid).contains("zhangsan"));
		assertTrue(noticeTypes(lisi).contains("GROUP_OWN"));
	}

	// J20 for a fixed group: its owner adds through the fixed-group update and removes through the
	// fixed-group kick, the member is told of both, and the name cannot be changed here.
	@Test
	public void fixedGroupOwnerAddsAndRemoves() throws Exception {
		String zhaoliu = token("zhaoliu");
		drain(zhaoliu);
		login(host, "lisi");
		GroupInfoActivity info = groupInfo("g100", 1);
		GridView grid = (GridView) info.findViewById(R.id.group_chat_gridview);
		// No exit button is offered for a fixed group.
		assertEquals(View.GONE, info.findViewById(R.id.base_exit).getVisibility());
		grid.performItemClick(null, tile(grid, "add"), 0);
		AddressBookActivity book = await(host, AddressBookActivity.class);
		ListView users = (ListView) book.findViewById(R.id.lv_user);
		assertTrue(host.waitFor(() -> row(users, "赵六") >= 0, 10000));
		tapRow(users, "赵六");
		book.findViewById(R.id.create_group_confirm).performClick();
		assertTrue(host.waitFor(() -> rows(grid).contains("赵六"), 10000));
		assertTrue(members(zhaoliu, "g100").contains("zhaoliu"));

		grid.performItemClick(null, tile(grid, "remove"), 0);
		host.pump(200);
		grid.getChildAt(tile(grid, "zhaoliu")).findViewById(R.id.group_chat_item_delete).performClick();
		assertTrue(host.waitFor(() -> !rows(grid).contains("赵六"), 10000));
		String told = noticeTypes(zhaoliu);
		assertTrue(told, told.contains("FIXGROUP_ADD") && told.contains("FIXGROUP_REMOVE"));
		// Checked with a third member's token, so the removal holds beyond the owner's view.
		assertFalse(members(token("wangwu"), "g100").contains("zhaoliu"));

		info.findViewById(R.id.group_chat_name).performClick();
		// For a fixed group, tapping the name gives a refusal dialog instead of opening
		// InputActivity.
		positive("固定群组不允许修改名字");
	}

	/** The contacts tab's group row opens the group list. */
	private DiscussionGroupListActivity groupList(MainFragmentActivity m) {
		m.findViewById(R.id.main_btn_contact).performClick();
		// Lets the tab switch finish before the group row is tapped.
		host.pump(300);
		m.findViewById(R.id.llayout_group).performClick();
		return await(host, DiscussionGroupListActivity.class);
	}

	// J21: the group list filters by name and opens a group's chat; "+" makes a group of two or more
	// picked members; opened from the chat-target picker it returns the tapped group.
	@Test
	public void groupListFiltersOpensCreatesAndPicks() throws Exception {
		MainFragmentActivity m = login(host, "zhangsan");
		DiscussionGroupListActivity list = groupList(m);
		ListView all = (ListView) list.findViewById(R.id.im_discussion_group_listview);
		ListView found = (ListView) list.findViewById(R.id.im_discussion_group_listview_result);
		((EditText) list.findViewById(R.id.im_contact_filter_edit)).setText("信息");
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(" [信息部群]", rows(found));
		tapRow(found, "信息部群");
		ChatActivity chat = await(host, ChatActivity.class);
		assertEquals("g100", chat.getIntent().getStringExtra("id"));
		// The list opens the fixed group's chat with type 1.
		assertEquals(1, chat.getIntent().getIntExtra("type", 0));
		chat.finish();
		// Pumped so the list is current again before its "+" is tapped.
		host.pump(200);

		list.findViewById(R.id.actionbar_right_btn).performClick();
		AddressBookActivity book = await(host, AddressBookActivity.class);
		ListView users = (ListView) book.findViewById(R.id.lv_user);
		assertTrue(host.waitFor(() -> row(users, "王五") >= 0, 10000));
		tapRow(users, "李四");
		book.findViewById(R.id.create_group_confirm).performClick();
		host.pump(200);
		// One picked member is not enough, since the owner is not counted: at least two must be
		// picked.
		assertEquals("至少选择2位成员", ShadowToast.getTextOfLatestToast());
		tapRow(users, "王五");
		book.findViewById(R.id.create_group_confirm).performClick();
		// The new chat must be a different instance from the one finished above.
		assertTrue(host.waitFor(() -> host.current() instanceof ChatActivity && host.current() != chat, 10000));
		String gid = host.current().getIntent().getStringExtra("id");
		// The default name joins the owner and picked members with commas, e.g. "张三,李四,王五".
		assertEquals("张三,李四,王五", GroupManager.getInstance(host.app).getGroup(gid).name);
		assertTrue(row(all, "张三,李四,王五") >= 0);

		// A one-slot array lets the anonymous callback store a result that the waitFor lambda can
		// read.
		String[] picked = new String[1];
		AccessInstance.getInstance(m).startChooseChatUser(new AccessInstance.ChooseChatUserCallBack() {
			public void result(String uid, int chatType) {
				picked[0] = uid + "/" + chatType;
			}

			public void cancel() {
			}
		});
		await(host, ChooseChatUserActivity.class).findViewById(R.id.llayout_group).performClick();
		// A second list instance opened for picking; it must not offer "+".
		assertTrue(host.waitFor(() -> host.current() instanceof DiscussionGroupListActivity && host.current() != list, 10000));
		DiscussionGroupListActivity select = (DiscussionGroupListActivity) host.current();
		assertEquals(View.GONE, select.findViewById(R.id.actionbar_right_btn).getVisibility());
		tapRow((ListView) select.findViewById(R.id.im_discussion_group_listview), "信息部群");
		assertTrue(host.waitFor(() -> picked[0] != null, 5000));
		// The picked group comes back as "id/type" with type 2, while the chat above opened it
		// with type 1.
		assertEquals("g100/2", picked[0]);
	}

	// J21 applying to join a fixed group, refused: the owner gets the request, and the refusal
	// reaches the applicant's system messages.
	@Test
	public void applicationToFixedGroupRefused() throws Exception {
		String lisi = token("lisi");
		drain(lisi);
		MainFragmentActivity m = login(host, "zhaoliu");
		Group open = new Group("g100", "信息部群", 1);
		open.object = true; // as a list of groups open to application holds it
		// Saved locally before the list opens, so the row with its apply button is there.
		GroupManager.getInstance(host.app).saveGroup(open);
		ListView all = (ListView) groupList(m).findViewById(R.id.im_discussion_group_listview);
		View apply = all.getAdapter().getView(row(all, "信息部群"), null, all).findViewById(R.id.tv_apply);
		assertEquals(View.VISIBLE, apply.getVisibility());
		apply.performClick();
		assertTrue(host.waitFor(() -> "申请已提交".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The owner's queue must hold the request carrying the applicant's id.
		assertTrue(drain(lisi).toString().contains("\"applyPersonId\":\"zhaoliu\""));

		ok(lisi, "/api/v1/chat_group/refuseApplyfixGroup", "{groupId:'g100',groupName:'信息部群',memberId:'zhaoliu'}");
		// The refusal arrives in the system-message chat, read as type 0.
		assertTrue(host.waitFor(() -> ImUsers.chat(host, "kingnode", 0).contains("群组申请被拒绝"), 15000));
	}

	/** Answers the system-message row holding content with the button, and waits for its status. */
	private void answer(ListView lv, String content, int button, String status) {
		lv.getAdapter().getView(row(lv, content), null, lv).findViewById(button).performClick();
		// Each poll renders the row afresh and looks its position up again, so a changed status or
		// order is seen.
		assertTrue(content, host.waitFor(() -> Host.texts(lv.getAdapter().getView(row(lv, content), null, lv)).contains(status), 10000));
	}

	// J22: two invitations (one agreed, one refused) and two requests to join the fixed group (one
	// agreed, one refused) are answered in the system messages and reach the server and the people
	// concerned; the agreed group's messages come to the new member; a swipe deletes one row and "清空" clears the rest.
	@Test
	public void systemMessagesAnswerDeleteAndClear() throws Exception {
		drain(token("lisi"));
		// Set before the groups are made so it is in force for these invitations. tearDown clears
		// it.
		System.setProperty("stubs.inviteConfirm.lisi", "1");
		String g1 = createGroup("zhangsan", "邀请组一", "lisi", "wangwu");
		String g2 = createGroup("zhangsan", "邀请组二", "lisi");
		String zhangsan = token("zhangsan"), zhaoliu = token("zhaoliu"), guest = token("guest");
		// Drained after the groups are made, so the notices checked later come only from the
		// answers.
		drain(zhangsan);
		ok(zhaoliu, "/api/v1/chat_group/fixGroup_joinApply", "{groupId:'g100'}");
		ok(guest, "/api/v1/chat_group/fixGroup_joinApply", "{groupId:'g100'}");
		MainFragmentActivity m = login(host, "lisi");
		ListView conv = (ListView) m.findViewById(R.id.communicate_listview);
		assertTrue(host.waitFor(() -> row(conv, "[系统消息]") >= 0, 15000));
		conv.getAdapter().getView(row(conv, "[系统消息]"), null, conv).findViewById(R.id.recent_chat_layout).performClick();
		SysMsgActivity sys = await(host, SysMsgActivity.class);
		ListView lv = (ListView) sys.findViewById(R.id.im_sys_msg_listview);
		// Two invitations and two applications make four system messages.
		assertTrue(host.waitFor(() -> lv.getAdapter().getCount() == 4, 10000));

		answer(lv, "张三邀请您加入讨论组邀请组一", R.id.tv_agree, "已同意");
		answer(lv, "张三邀请您加入讨论组邀请组二", R.id.tv_refuse, "已拒绝");
		answer(lv, "赵六申请加入群组", R.id.tv_refuse, "已拒绝");
		answer(lv, "访客申请加入群组", R.id.tv_agree, "已同意");
		assertTrue(members(zhangsan, g1).contains("lisi"));
		assertFalse(members(zhangsan, g2).contains("lisi"));
		String told = noticeTypes(zhangsan);
		assertTrue(told, told.contains("GROUP_AGREE") && told.contains("GROUP_REFUSE"));
		assertTrue(noticeTypes(zhaoliu).contains("FIXGROUP_REFUSE"));
		assertTrue(noticeTypes(guest).contains("FIXGROUP_AGREE"));
		assertTrue(members(guest, "g100").contains("guest"));
		assertNull(GroupManager.getInstance(host.app).getGroup(g2)); // a refused group is not listed
		ok(zhangsan, "/mchl/sendMsg", "{group_id:'" + g1 + "',msgContent:{type:'IM_txt',mk:'group',rids:'" + g1
				+ "',groupName:'邀请组一',content:'欢迎',senderName:'张三',fromDevice:'phone'}}");
		// The member who agreed must receive messages sent to that group afterwards.
		assertTrue(host.waitFor(() -> ImUsers.chat(host, g1, 2).contains("欢迎"), 15000)); // its topic is subscribed

		// swipe the row of the refused invitation left and tap its "删除"
		View r = lv.getChildAt(row(lv, "邀请组二") - lv.getFirstVisiblePosition());
		// The swipe starts 20 px inside the right edge, at the row's vertical middle.
		float y = r.getTop() + r.getHeight() / 2f, x = lv.getWidth() - 20;
		long t = SystemClock.uptimeMillis();
		// Each pair is an action and an offset used both as ms and px. The touch moves left 60
		// then 300 px over 300 ms, e.g. from width-20 to width-320.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + e[1], e[0], x - e[1], y, 0));
		}
		ImUsers.find(r, "删除").performClick();
		// The deleted row must leave the adapter at once, without waiting.
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals(-1, row(lv, "邀请组二"));

		sys.findViewById(R.id.actionbar_right_btn).performClick();
		positive("你确定要清空所有系统消息吗？");
		assertEquals(0, lv.getAdapter().getCount());
		// Clearing also empties the system-message chat, and its conversation row then disappears.
		assertEquals("", ImUsers.chat(host, "kingnode", 0));
		assertTrue(host.waitFor(() -> row(conv, "[系统消息]") < 0, 5000));
	}

	// A group manager first made without a context stores its groups through the application's database.
	@Test
	public void groupManagerMadeWithoutContext() {
		// A manager first made with a null context must still store groups, so a later call with
		// the application context reads them back.
		GroupManager.getInstance(null).saveGroups(new ArrayList<Group>(Arrays.asList(new Group("g0", "组零", 1))));
		assertEquals("组零", GroupManager.getInstance(host.app).getGroup("g0").name);
	}
}
