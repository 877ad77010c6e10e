/*
 * Drives the contacts screens under Robolectric through the shared host from JobTestBase. Each
 * test logs in, opens a list and reads its rows through rows. It taps rows by their leading text
 * through tap and waits through host.waitFor for server loads and activity switches. rows and tap
 * are package-visible so other tests in the package can reuse them. tap reads the rows through
 * rows, so both helpers see the same text for a row. The other helpers read action-bar titles and
 * press Back on the organisation tree.
 */
package com.selvono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.access.AccessInstance;
import com.selvono.im.activity.AddressBookActivity;
import com.selvono.im.activity.ChooseChatUserActivity;
import com.selvono.im.activity.CompanyActivity;
import com.selvono.im.activity.DiscussionGroupListActivity;
import com.selvono.im.adapter.AddressBookAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J23 contacts, J24 organisation tree, J25 member picker, J26 chat-target picker. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest extends JobTestBase {

	/** J23: everyone but oneself sorted by pinyin, found by first letter, searched on the server, opened. */
	@Test
	public void contactsListSearchAndOpen() {
		MainFragmentActivity m = host.startAndLogin("zhangsan");
		// contacts only returns once the list holds four rows, so the row assertions below read a
		// loaded list.
		ListView lv = contacts(m);
		assertEquals(Arrays.asList("访客", "李四", "王五", "赵六"), rows(lv));
		// getPositionForSection gives the index of the first row whose letter matches: with the
		// order above, 'W' lands on row 2. 'B' has no row and gives -1.
		assertEquals(2, ((AddressBookAdapter) lv.getAdapter()).getPositionForSection('W'));
		assertEquals(-1, ((AddressBookAdapter) lv.getAdapter()).getPositionForSection('B'));

		EditText box = m.findViewById(R.id.filter_edit);
		assertTrue(m.findViewById(R.id.tv_search).isShown());
		// Tapping the box puts the screen in search mode, which shows the background overlay
		// checked next.
		box.performClick();
		assertEquals(View.VISIBLE, m.findViewById(R.id.contact_iv_search_bg).getVisibility());
		box.setText("五");
		m.findViewById(R.id.tv_search).performClick();
		// The search goes to the server, so the rows are polled for up to ten seconds until only
		// the match remains.
		assertTrue(host.waitFor(() -> rows(lv).equals(List.of("王五")), 10000));
		// While search results show, the header with the organisation entry is hidden.
		assertEquals(View.GONE, m.findViewById(R.id.llayout_header).getVisibility());
		box.setText("张"); // only oneself matches, and oneself is never listed
		m.findViewById(R.id.tv_search).performClick();
		assertTrue(host.waitFor(() -> rows(lv).isEmpty(), 10000));
		box.setText("   "); // blank: no request, the list stays
		m.findViewById(R.id.tv_search).performClick();
		// Half a second is pumped so that any request sent for the blank text would have had time
		// to answer and change the list.
		host.pump(500);
		assertTrue(rows(lv).isEmpty());
		box.setText(""); // emptied: the whole list again
		// Emptying the box restores the full list at once: the count is checked straight after
		// setText, with no tap and no wait.
		assertEquals(4, rows(lv).size());
		// Tapping the overlay leaves search mode and brings the header back.
		m.findViewById(R.id.contact_iv_search_bg).performClick();
		assertEquals(View.VISIBLE, m.findViewById(R.id.llayout_header).getVisibility());

		tap(lv, "王五");
		assertTrue(host.waitFor(() -> host.current() instanceof DefaultFragmentActivity, 3000));
		Activity p = host.current();
		assertEquals("wangwu", p.getIntent().getStringExtra("id"));
		// The profile's department arrives from the server after the activity opens, hence the
		// wait on its text.
		assertTrue(host.waitFor(() -> "销售部".contentEquals(((TextView) p.findViewById(R.id.tv_dept)).getText()), 10000));
	}

	/** J24: down the departments to their people, back up one level per Back, and out at the top. */
	@Test
	public void orgTreeDownAndBack() {
		MainFragmentActivity m = host.startAndLogin("zhangsan");
		contacts(m);
		// The organisation entry in the contacts header opens CompanyActivity, which shows the
		// tree in a single ListView.
		m.findViewById(R.id.llayout_org).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof CompanyActivity, 3000));
		CompanyActivity c = (CompanyActivity) host.current();
		ListView lv = c.findViewById(R.id.section_listview);
		assertTrue(host.waitFor(() -> rows(lv).equals(List.of("信息部", "销售部", "访客")), 10000));
		assertEquals("组织架构", title(c));
		tap(lv, "销售部");
		// A department's rows list its sub-departments first and then its people, and the title
		// follows the level shown.
		assertTrue(host.waitFor(() -> rows(lv).equals(List.of("华东销售组", "王五")), 10000));
		assertEquals("销售部", title(c));
		tap(lv, "华东销售组");
		assertTrue(host.waitFor(() -> rows(lv).equals(List.of("赵六")), 10000));
		// Back is sent straight to onKeyDown, and the tree takes it as one level up while reusing
		// the same ListView.
		back(c);
		assertTrue(host.waitFor(() -> rows(lv).equals(List.of("华东销售组", "王五")), 10000));
		back(c);
		assertTrue(host.waitFor(() -> rows(lv).equals(List.of("信息部", "销售部", "访客")), 10000));
		tap(lv, "信息部");
		assertTrue(host.waitFor(() -> rows(lv).equals(List.of("李四")), 10000)); // oneself left out
		tap(lv, "李四");
		assertTrue(host.waitFor(() -> host.current() instanceof DefaultFragmentActivity, 3000));
		assertEquals("lisi", host.current().getIntent().getStringExtra("id"));
		// The profile is closed before the next Back so that the key goes to the tree and not to
		// the profile.
		host.current().finish();
		back(c);
		back(c);
		// Two Backs take the tree from a department to the top and then out, so the activity
		// finishes.
		assertTrue(host.waitFor(c::isFinishing, 3000));
	}

	/** J25: excluded and already-added lists, the count on OK, below the minimum, and picks made in the tree. */
	@Test
	public void memberPickerReturnsUsers() {
		host.startAndLogin("zhangsan");
		// In pick mode, excludeList drops guest from the rows and addedList starts lisi checked.
		// minValue 3 sets the smallest count OK accepts.
		Activity a = host.launch(AddressBookActivity.class, new Intent(host.app, AddressBookActivity.class)
				.putExtra("selectModel", true).putExtra("minValue", 3)
				.putStringArrayListExtra("excludeList", new ArrayList<>(List.of("guest")))
				.putStringArrayListExtra("addedList", new ArrayList<>(List.of("lisi"))));
		ListView lv = a.findViewById(R.id.lv_user);
		// Three rows and not four, because the excluded user is left out.
		assertTrue(host.waitFor(() -> lv.getAdapter().getCount() == 3, 10000));
		assertEquals(Arrays.asList("李四", "王五", "赵六"), rows(lv));
		assertTrue(((AddressBookAdapter.ContactItem) lv.getAdapter().getItem(0)).isCheck);
		assertEquals("选择成员", title(a.findViewById(R.id.im_actionbar_contact)));
		tap(lv, "赵六");
		android.widget.Button ok = a.findViewById(R.id.create_group_confirm);
		// The count on OK includes the already-added user: lisi plus the tapped zhaoliu gives 2.
		assertEquals("确定(2)", ok.getText().toString());
		ok.performClick(); // two of at least three
		// With 2 picked and minValue 3, OK only shows a toast and the picker stays open.
		assertEquals("至少选择3位成员", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// The tree continues the same selection; its OK ends the whole pick.
		a.findViewById(R.id.llayout_org).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof CompanyActivity, 3000));
		Activity c = host.current();
		ListView tree = c.findViewById(R.id.section_listview);
		assertTrue(host.waitFor(() -> rows(tree).contains("销售部"), 10000));
		// The exclusion carries into the tree as well.
		assertFalse(rows(tree).contains("访客"));
		tap(tree, "销售部");
		assertTrue(host.waitFor(() -> rows(tree).contains("王五"), 10000));
		tap(tree, "王五");
		// OK in the tree finishes the picker it was opened from, not only the tree itself.
		c.findViewById(R.id.create_group_confirm).performClick();
		assertTrue(host.waitFor(a::isFinishing, 3000));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The users list follows the order of the picks: the already-added user first, then the
		// pick in the list, then the pick in the tree.
		assertEquals(List.of("lisi", "zhaoliu", "wangwu"), shadowOf(a).getResultIntent().getStringArrayListExtra("users"));
	}

	/** J25: recreated, the picker keeps one list; two already added show on the bar; a pick made in the search
	 *  stays checked in the whole list; no more than maxValue are picked. */
	@Test
	public void memberPickerKeepsItsSelection() {
		host.startAndLogin("zhangsan");
		host.launch(AddressBookActivity.class, new Intent(host.app, AddressBookActivity.class)
				.putExtra("selectModel", true).putExtra("maxValue", 3)
				.putStringArrayListExtra("addedList", new ArrayList<>(List.of("lisi", "guest"))));
		// Recreating the picker, as on rotation, must not stack a second fragment, which the child
		// count just below checks.
		host.activities.get(host.activities.size() - 1).recreate(); // turned sideways
		Activity a = host.current();
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.fragment_container)).getChildCount());
		ListView lv = a.findViewById(R.id.lv_user);
		// Nothing is excluded here, so all four contacts are listed.
		assertTrue(host.waitFor(() -> lv.getAdapter().getCount() == 4, 10000));
		// The avatar bar shows because two users are already added.
		assertEquals(View.VISIBLE, a.findViewById(R.id.images_layout).getVisibility());
		android.widget.Button ok = a.findViewById(R.id.create_group_confirm);
		((EditText) a.findViewById(R.id.filter_edit)).setText("五");
		a.findViewById(R.id.tv_search).performClick();
		assertTrue(host.waitFor(() -> rows(lv).equals(List.of("王五")), 10000));
		tap(lv, "王五");
		a.findViewById(R.id.contact_iv_search_bg).performClick(); // the search cleared: the whole list again
		// Row 2 of the full list is the user picked in the search, so the check set during the
		// search carries over.
		assertTrue(((AddressBookAdapter.ContactItem) lv.getAdapter().getItem(2)).isCheck);
		tap(lv, "赵六"); // a fourth of at most three
		// lisi, guest and wangwu already make maxValue 3, so the tap on zhaoliu is refused and the
		// count stays at 3.
		assertEquals("确定(3)", ok.getText().toString());
		tap(lv, "王五");
		// Tapping a checked row unchecks it, which takes the count from 3 to 2.
		assertEquals("确定(2)", ok.getText().toString());
	}

	/** J26: friend (the first tap returns), group, my PC and cancel, each answered to the caller. */
	@Test
	public void chatTargetPicker() {
		MainFragmentActivity m = host.startAndLogin("zhangsan");
		List<String> got = new ArrayList<>();
		// The callback records each answer as "uid:chatType", or "cancel", so the final list shows
		// both the order and the content of the four answers.
		AccessInstance.ChooseChatUserCallBack cb = new AccessInstance.ChooseChatUserCallBack() {
			public void result(String uid, int chatType) {
				got.add(uid + ":" + chatType);
			}

			public void cancel() {
				got.add("cancel");
			}
		};
		// Each round opens a new picker and presses one of its four buttons. The friend and group
		// rounds then finish the pick on the list the picker opens.
		for (int id : new int[] {R.id.llayout_friend, R.id.llayout_group, R.id.llayout_pc, R.id.btn_cancel}) {
			AccessInstance.getInstance(m).startChooseChatUser(cb);
			assertTrue(host.waitFor(() -> host.current() instanceof ChooseChatUserActivity, 3000));
			Activity pick = host.current();
			pick.findViewById(id).performClick();
			if (id == R.id.llayout_friend) {
				assertTrue(host.waitFor(() -> host.current() instanceof AddressBookActivity, 3000));
				ListView lv = host.current().findViewById(R.id.lv_user);
				assertTrue(host.waitFor(() -> lv.getAdapter().getCount() == 4, 10000));
				tap(lv, "赵六");
			} else if (id == R.id.llayout_group) {
				assertTrue(host.waitFor(() -> host.current() instanceof DiscussionGroupListActivity, 3000));
				ListView lv = host.current().findViewById(R.id.im_discussion_group_listview);
				assertTrue(host.waitFor(() -> lv.getAdapter().getCount() == 1, 10000));
				tap(lv, "信息部群");
			}
			// Each round waits for the picker to close, so the next round's wait finds a newly
			// started picker.
			assertTrue(host.waitFor(pick::isFinishing, 5000));
		}
		// The friend pick gives type 0 and the group pick type 2. "My PC" answers with the
		// logged-in user's own id and type 0.
		assertEquals(List.of("zhaoliu:0", "g100:2", "zhangsan:0", "cancel"), got);
	}

	/** Opens the contacts tab; its list once loaded. */
	private ListView contacts(MainFragmentActivity m) {
		m.findViewById(R.id.main_btn_contact).performClick();
		// The contacts view exists only once the tab has been shown, so the code waits for lv_user
		// before looking it up.
		assertTrue(host.waitFor(() -> m.findViewById(R.id.lv_user) != null, 3000));
		ListView lv = m.findViewById(R.id.lv_user);
		// The four-row count is the number of contacts these tests expect for the logged-in user.
		assertTrue(host.waitFor(() -> lv.getAdapter().getCount() == 4, 10000));
		return lv;
	}

	/** The texts of a list's rows, each as drawn. */
	static List<String> rows(ListView lv) {
		List<String> l = new ArrayList<>();
		// A missing adapter gives an empty list instead of failing.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			// Each row is inflated anew with no convertView. The regex strips a leading space and
			// bracket and a trailing bracket from the text that Host.texts returns.
			l.add(Host.texts(lv.getAdapter().getView(i, null, lv)).replaceAll("^ \\[|\\]$", ""));
		}
		return l;
	}

	/** Taps the first row whose texts start with text. */
	static void tap(ListView lv, String text) {
		List<String> l = rows(lv);
		for (int i = 0; i < l.size(); i++) {
			// The startsWith match lets a row with extra text after the name be found by the name
			// alone. The first matching row wins.
			if (l.get(i).startsWith(text)) {
				// The position is passed as the item id as well.
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				return;
			}
		}
		// When nothing matches, the failure message lists every row, which shows what was on
		// screen.
		throw new AssertionError(text + " not in " + l);
	}

	private static String title(Activity a) {
		// Reads the title in the tree's action bar.
		return title(a.findViewById(R.id.company_actionbar));
	}

	static String title(View bar) {
		// Works on any bar that holds an actionbar_title, such as the picker's contact bar.
		return ((TextView) bar.findViewById(R.id.actionbar_title)).getText().toString();
	}

	private void back(Activity a) {
		// Only a key-down event is sent, and it goes to onKeyDown directly, not through dispatch.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
