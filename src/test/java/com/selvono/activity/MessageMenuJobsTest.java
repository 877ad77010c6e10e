/*
 * Drives the Messages tab's pop-up menu end to end. menu opens it from the action bar and taps an
 * entry, and scan builds on menu to open the capture screen and show it a QR image through
 * Host.showQr. Tests then follow the screens, toasts, dialogs and implicit intents recorded in
 * host.implicit. The QR test reads a fresh code from the local server on port 20000 and sets the
 * stubs.em system property, which tearDown clears. The favorites test seeds the file manager and
 * collection table directly, then checks open, share and delete through the UI and the database.
 */
package com.selvono.activity;

import static com.selvono.activity.ContactsJobsTest.rows;
import static com.selvono.activity.ContactsJobsTest.tap;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import cn.jomoo.imobile.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.access.zxing.activity.CaptureActivity;
import com.selvono.data.db.CollectionDao;
import com.selvono.im.activity.AddressBookActivity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.ChooseChatUserActivity;
import com.selvono.im.db.ImSQLiteOpenHelper;
import com.selvono.im.manager.IMFileManager;
import com.selvono.utils.FilePathUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Messages tab's menu: J12 PC login by QR code, J13 customer service, J14 favorites. */
@RunWith(RobolectricTestRunner.class)
public class MessageMenuJobsTest extends JobTestBase {

	@After
	public void tearDown() throws Exception {
		// System properties are JVM-wide, so clearing after every test keeps the setting from
		// reaching later tests.
		System.clearProperty("stubs.em");
	}

	/** J12: the PC's code scanned and confirmed logs the PC in; the same code a second time is refused. */
	@Test
	public void pcLoginByQrCode() throws Exception {
		System.setProperty("stubs.em", "AEM"); // the code's sign is AES: the app checks it with its own key
		MainFragmentActivity m = host.startAndLogin("zhangsan");
		// Fetches a code straight from the server over HTTP; its JSON holds text (what the QR
		// shows), num (what the result screen must carry) and sign.
		JsonObject code = JsonParser.parseString(new String(new URL("http://127.0.0.1:20000/mxm/qrcode/v1/code")
				.openStream().readAllBytes(), UTF_8)).getAsJsonObject();
		// num and sign differ, so the sign cannot pass by simply equalling the number.
		assertFalse(code.get("num").getAsString().equals(code.get("sign").getAsString()));
		// The same code is used twice: the first confirm uses it up and the second must be
		// refused.
		for (int i = 0; i < 2; i++) {
			scan(m, code.get("text").getAsString());
			assertTrue(host.waitFor(() -> host.current() instanceof QrCodeResultActivity, 5000));
			Activity r = host.current();
			assertEquals(code.get("num").getAsString(), r.getIntent().getStringExtra("code"));
			r.findViewById(R.id.btn_confirm).performClick();
			if (i == 0) {
				assertTrue(host.waitFor(r::isFinishing, 10000));
			} else {
				assertTrue(host.waitFor(() -> "二维码已失效".equals(ShadowToast.getTextOfLatestToast()), 10000));
				// On refusal the result screen stays open, so it is finished here to leave the
				// stack clean.
				assertFalse(r.isFinishing());
				r.finish();
			}
		}
	}

	/** J12: a code whose sign does not check out is not taken. */
	@Test
	public void qrCodeWithBadSignRefused() {
		MainFragmentActivity m = host.startAndLogin("zhangsan");
		// A hand-made code whose sign does not match its number.
		scan(m, "{\"num\":\"12345678\",\"sign\":\"87654321\"}");
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("未识别的二维码"), 5000));
		// Checked across every activity the host has tracked, so the result screen must never have
		// opened.
		assertTrue(host.activities.stream().noneMatch(ac -> ac.get() instanceof QrCodeResultActivity));
	}

	/** J13: customer service sorted by orderAsc; a tap dials that desk. */
	@Test
	public void customerServiceListAndCall() {
		MainFragmentActivity m = host.startAndLogin("zhangsan");
		menu(m, R.id.btn_pop_feedback);
		assertTrue(host.waitFor(() -> host.current() instanceof FeedbackActivity, 3000));
		ListView lv = host.current().findViewById(R.id.lv);
		// The list loads over the network; waiting for 2 rows keeps the order checks from running
		// early.
		assertTrue(host.waitFor(() -> lv.getAdapter().getCount() == 2, 10000));
		// The desk ending in 2 comes first, placed there by its orderAsc.
		assertEquals("销售支持] [4000000002", rows(lv).get(0));
		assertEquals("IT服务台] [4000000001", rows(lv).get(1));
		// Cleared so index 0 is the intent from this tap.
		host.implicit.clear();
		tap(lv, "销售支持");
		host.pump(200);
		assertEquals(Intent.ACTION_DIAL, host.implicit.get(0).getAction());
		assertEquals("tel:4000000002", host.implicit.get(0).getDataString());
	}

	/** J14: a local and a cloud favorite opened, one shared to a chat, one deleted (the file stays). */
	@Test
	public void favoritesOpenShareDelete() throws Exception {
		MainFragmentActivity m = host.startAndLogin("zhangsan");
		File local = new File(FilePathUtils.getIntance(m).getRecvFilePath(), "会议纪要.txt");
		Files.write(local.toPath(), "周一例会".getBytes(UTF_8));
		IMFileManager fm = IMFileManager.getInstance(m);
		int localId = fm.addUploadItem(local.getPath()); // as a chat message's "collect" keeps them
		// A cloud item is stored as a JSON description whose sha is the file's download URL rather
		// than a local path.
		int cloudId = fm.addUploadItem("{\"name\":\"季度报告.txt\",\"type\":\"txt\",\"size\":40,"
				+ "\"sha\":\"http://imobile.example:20000/mxm/file/c1\"}");
		// Favorites point at upload items by their ids.
		new CollectionDao(m).add(localId);
		new CollectionDao(m).add(cloudId);

		menu(m, R.id.btn_pop_favorite);
		assertTrue(host.waitFor(() -> host.current() instanceof CollectionActivity, 3000));
		Activity c = host.current();
		ListView lv = c.findViewById(R.id.lv_file);
		assertEquals(2, rows(lv).size());
		host.implicit.clear();
		tap(lv, "会议纪要.txt");
		host.pump(200);
		assertEquals(Intent.ACTION_VIEW, host.implicit.get(0).getAction());
		// A local favorite opens straight away with ACTION_VIEW on its path.
		assertEquals(local.getPath(), host.implicit.get(0).getData().getPath());
		tap(lv, "季度报告.txt");
		// A cloud favorite first asks for confirmation; the positive button downloads it into the
		// received-files folder.
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(ask.getWindow().getDecorView()).contains("该文件来自云盘"));
		ask.findViewById(R.id.btn_positive).performClick();
		File got = new File(FilePathUtils.getIntance(m).getRecvFilePath(), "季度报告.txt");
		// The view intent for the downloaded copy is the second one recorded, after the local
		// file's.
		assertTrue(host.waitFor(() -> host.implicit.size() == 2, 10000));
		assertEquals(got.getPath(), host.implicit.get(1).getData().getPath());
		assertEquals("第一季度销售额同比增长12%。", new String(Files.readAllBytes(got.toPath()), UTF_8));

		c.findViewById(R.id.actionbar_right_btn).performClick(); // 选择
		tap(lv, "会议纪要.txt");
		c.findViewById(R.id.llayout_share).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof ChooseChatUserActivity, 3000));
		host.current().findViewById(R.id.llayout_friend).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof AddressBookActivity, 3000));
		ListView users = host.current().findViewById(R.id.lv_user);
		// Waits until all 4 users have loaded, since tapping earlier would miss the row.
		assertTrue(host.waitFor(() -> users.getAdapter().getCount() == 4, 10000));
		tap(users, "李四");
		assertTrue(host.waitFor(() -> host.current() instanceof ChatActivity, 5000));
		Intent chat = host.current().getIntent();
		assertEquals("lisi", chat.getStringExtra("id"));
		JSONArray shared = new JSONArray(chat.getStringExtra("shareFile"));
		assertEquals(1, shared.length());
		assertEquals(local.getPath(), shared.getJSONObject(0).getString("sha"));
		assertEquals("txt", shared.getJSONObject(0).getString("type"));
		// Closing the chat brings the favorites screen back in front, and the pump lets that
		// happen before lv is used again.
		host.current().finish();
		host.pump(300);

		ContentValues lisi = new ContentValues(); // another user of the device keeps the same favorite
		lisi.put("file_id", cloudId);
		lisi.put("cur_user", "lisi");
		SQLiteDatabase db = ImSQLiteOpenHelper.getInstance(m).getWritableDatabase();
		// A row for another user pointing at the same file id, written straight into the
		// collection table.
		db.insert("collection", null, lisi);
		tap(lv, "会议纪要.txt"); // unchecked again
		tap(lv, "季度报告.txt");
		c.findViewById(R.id.llayout_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		// Deleting removes only the current user's link to the file; the other user's row
		// survives.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "collection", "cur_user = 'lisi'"));
		assertEquals(1, rows(lv).size());
		assertTrue(rows(lv).get(0).startsWith("会议纪要.txt"));
		// Neither the downloaded copy nor the upload item is removed, only the favorite.
		assertTrue(got.exists() && fm.getFileBeanById(cloudId) != null);
		assertEquals(1, new CollectionDao(m).loadData().size());
	}

	/** Opens the Messages tab's menu and taps one of its entries. */
	private void menu(MainFragmentActivity m, int entry) {
		// Looked up inside im_actionbar so the Messages tab's own right button is the one clicked.
		m.findViewById(R.id.im_actionbar).findViewById(R.id.actionbar_right_btn).performClick();
		// The menu shows as the latest dialog, and the entry is clicked inside it.
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
		host.pump(300);
	}

	/** Scans from the menu: the camera's preview shows a QR code of text. */
	private void scan(MainFragmentActivity m, String text) {
		menu(m, R.id.btn_pop_qrcode);
		assertTrue(host.waitFor(() -> host.current() instanceof CaptureActivity, 3000));
		Activity a = host.current();
		Host.showQr(a, text);
		// Decoding the shown code finishes the capture screen with a result intent, which the next
		// line requires.
		assertTrue(host.waitFor(a::isFinishing, 5000));
		assertNotNull(shadowOf(a).getResultIntent());
	}
}
