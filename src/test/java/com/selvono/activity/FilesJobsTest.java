/*
 * Drives the "my files" screens through their UI in Robolectric against StubServer. Each test logs
 * in and opens the cloud or local list via open, then clicks rows and bottom-menu buttons. It
 * polls the list's backing datas field, read by reflection through items and names, and checks
 * toasts, dialogs, files on disk and the next activity's intent. Selection actions need select
 * mode first, which the action-bar right button turns on. Tests that change StubServer's static
 * files map or seed quota put the old value back in a finally block, because those statics outlive
 * the test.
 */
package com.selvono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import cn.jomoo.imobile.R;

import com.google.gson.JsonObject;
import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.adapter.FileListAdapter.FileItem;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.ChooseChatUserActivity;
import com.selvono.im.activity.FileChooserActivity;
import com.selvono.stub.StubServer;
import com.selvono.utils.FilePathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J62 cloud disk and local files (MyFileActivity, MyFileListActivity) on the stand-in's /attr/*. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest extends JobTestBase {

	/** Logs in, opens "my files" and its cloud (0) or local (1) list. */
	private MyFileListActivity open(String user, int type) {
		host.login(user);
		Activity my = host.launch(MyFileActivity.class);
		// A type of 0 picks the cloud entry; any other value, not only 1, picks the local one.
		my.findViewById(type == 0 ? R.id.llayout_cloud : R.id.llayout_native).performClick();
		// The click starts the list activity asynchronously, so it is polled for up to 3 s before
		// the cast, which would fail if another activity were in front.
		assertTrue(host.waitFor(() -> host.current() instanceof MyFileListActivity, 3000));
		return (MyFileListActivity) host.current();
	}

	private static List<FileItem> items(Activity a) {
		// Reads the activity's private datas field by reflection and hands back that list itself,
		// so later calls see reloads; renaming the field breaks every test here.
		return ReflectionHelpers.getField(a, "datas");
	}

	private static String names(Activity a) {
		// Each name is followed by ';', so two items give "a;b;" and an empty list gives "". One
		// string compare then checks both order and count.
		StringBuilder b = new StringBuilder();
		for (FileItem i : items(a)) {
			b.append(i.name).append(';');
		}
		return b.toString();
	}

	private void confirm() {
		// Only the most recent dialog is taken, so this must run right after the action that
		// opened the confirmation.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.btn_positive).performClick();
	}

	// J62 cloud: the user's files newest first; in select mode the checked ones are downloaded
	// to the received-files folder, or deleted on the cloud after a confirmation.
	@Test
	public void cloudListDownloadDelete() throws Exception {
		MyFileListActivity l = open("zhangsan", 0);
		// The list arrives over the network; the expected string fixes the newest-first order,
		// logo.png before the text file.
		assertTrue(host.waitFor(() -> names(l).equals("logo.png;季度报告.txt;"), 10000));
		ListView lv = (ListView) l.findViewById(R.id.lv_file);
		// Enters select mode: the bottom menu shows and the upload button is hidden while
		// selecting.
		l.findViewById(R.id.actionbar_right_btn).performClick();
		assertEquals(View.VISIBLE, l.findViewById(R.id.llayout_bottom_menu).getVisibility());
		assertEquals(View.GONE, l.findViewById(R.id.btn_upload).getVisibility());
		// Position 1 checks the second row, the text file.
		shadowOf(lv).performItemClick(1);
		l.findViewById(R.id.llayout_upload_download).performClick();
		File got = new File(FilePathUtils.getIntance(host.app).getRecvFilePath(), "季度报告.txt");
		assertTrue(host.waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The downloaded bytes are the server's content for that file, read back from the
		// received-files folder.
		assertEquals("第一季度销售额同比增长12%。", Files.readString(got.toPath()));

		l.findViewById(R.id.llayout_del).performClick();
		confirm();
		// Only logo.png remains after the cloud delete, and the next assert shows that the local
		// copy downloaded earlier is left in place.
		assertTrue(host.waitFor(() -> names(l).equals("logo.png;"), 10000));
		assertTrue(got.exists());
	}

	// J62 cloud: a file the server no longer has (404) is named as not downloaded; no cache file stays.
	@Test
	public void goneCloudFileNotDownloaded() throws Exception {
		MyFileListActivity l = open("zhangsan", 0);
		assertTrue(host.waitFor(() -> names(l).equals("logo.png;季度报告.txt;"), 10000));
		// The server's static map is keyed by request path; taking out the text file's entry makes
		// its download fail, and the bytes are kept so they can be restored.
		Map<String, byte[]> files = ReflectionHelpers.getStaticField(StubServer.class, "files");
		byte[] c1 = files.remove("/file/c1");
		try {
			l.findViewById(R.id.actionbar_right_btn).performClick();
			shadowOf((ListView) l.findViewById(R.id.lv_file)).performItemClick(1);
			l.findViewById(R.id.llayout_upload_download).performClick();
			assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null
					&& Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("没有下载完成"), 10000));
			// No partial .cache file may remain next to the target name after the failed transfer.
			assertFalse(new File(FilePathUtils.getIntance(host.app).getRecvFilePath(), "季度报告.txt.cache").exists());
		} finally {
			// Restored even when an assertion fails, since the map is static and later tests
			// expect the file to be there.
			files.put("/file/c1", c1);
		}
	}

	// J62 local: pictures in a grid, files in a list; checked files are shared to a chat, uploaded
	// to the cloud disk (listed there afterwards), and deleted.
	@Test
	public void localFilesShareUploadDelete() throws Exception {
		FilePathUtils paths = FilePathUtils.getIntance(host.app);
		// An 8x8 PNG in the image folder is what the local list shows first, under its picture
		// tab.
		try (FileOutputStream out = new FileOutputStream(new File(paths.getDefaultImageFilePath(), "pic.png"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File notes = new File(paths.getRecvFilePath(), "notes.txt");
		Files.writeString(notes.toPath(), "hello");
		MyFileListActivity l = open("lisi", 1);
		assertEquals("pic.png;", names(l));
		assertEquals(View.VISIBLE, l.findViewById(R.id.gv_file).getVisibility());
		// Switches to the file tab, whose items come from the received-files folder.
		l.findViewById(R.id.btn_file).performClick();
		assertEquals("notes.txt;", names(l));
		l.findViewById(R.id.actionbar_right_btn).performClick();
		shadowOf((ListView) l.findViewById(R.id.lv_file)).performItemClick(0);

		l.findViewById(R.id.llayout_share).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof ChooseChatUserActivity, 3000));
		// The PC entry opens a chat whose id is the logged-in user's own.
		host.current().findViewById(R.id.llayout_pc).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof ChatActivity, 3000));
		Intent chat = host.current().getIntent();
		assertEquals("lisi", chat.getStringExtra("id"));
		// shareFile is a JSON array; for a local file, sha carries its path rather than a hash.
		JSONObject shared = new JSONArray(chat.getStringExtra("shareFile")).getJSONObject(0);
		assertEquals("notes.txt", shared.getString("name"));
		assertEquals("txt", shared.getString("type"));
		assertEquals(notes.getPath(), shared.getString("sha"));

		// A successful upload reloads the local list, which clears the checked state.
		l.findViewById(R.id.llayout_upload_download).performClick();
		assertTrue(host.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		shadowOf((ListView) l.findViewById(R.id.lv_file)).performItemClick(0); // the reloaded list is unchecked
		l.findViewById(R.id.llayout_del).performClick();
		confirm();
		// A local delete removes the file from disk, empties the list and shows the no-file
		// placeholder.
		assertFalse(notes.exists());
		assertEquals("", names(l));
		assertEquals(View.VISIBLE, l.findViewById(R.id.llayout_no_file).getVisibility());

		// An intent with no extras opens the cloud list for the logged-in user, which now holds
		// the uploaded notes.txt ahead of the file seeded for that user.
		Activity cloud = host.launch(MyFileListActivity.class, new Intent(host.app, MyFileListActivity.class));
		assertTrue(host.waitFor(() -> names(cloud).equals("notes.txt;周报.txt;"), 10000));
	}

	// J62 error path: a file larger than the free cloud space, picked with the upload button, is
	// refused with the space left before anything is sent.
	@Test
	public void fullCloudDiskRefusesUpload() throws Exception {
		JsonObject cloudSeed = ReflectionHelpers.<JsonObject>getStaticField(StubServer.class, "seed").getAsJsonObject("cloud");
		long quota = cloudSeed.get("quota").getAsLong();
		// A quota of 100 against the 101-byte file below puts the upload one byte over.
		cloudSeed.addProperty("quota", 100);
		try {
			File big = new File(Environment.getExternalStorageDirectory(), "big.bin");
			Files.write(big.toPath(), new byte[101]);
			MyFileListActivity l = open("wangwu", 0);
			// This user's cloud disk starts empty, so the placeholder showing marks the end of the
			// load.
			assertTrue(host.waitFor(() -> l.findViewById(R.id.llayout_no_file).getVisibility() == View.VISIBLE, 10000));
			l.findViewById(R.id.btn_upload).performClick();
			assertTrue(host.waitFor(() -> host.current() instanceof FileChooserActivity, 3000));
			Activity chooser = host.current();
			ListView files = (ListView) chooser.findViewById(R.id.list_file);
			shadowOf(files).performItemClick(0); // the storage volume
			shadowOf(files).performItemClick(0); // big.bin
			chooser.findViewById(R.id.btn_send).performClick();
			// The chooser's result is not passed back to the list on its own here, so it is handed
			// to the list activity by hand with RESULT_OK.
			shadowOf(l).receiveResult(new Intent(l, FileChooserActivity.class), Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
			// The space left in the message is the quota of 100 set above.
			assertTrue(host.waitFor(() -> "你的云盘空间只剩100B，不足以用于本次上传。".equals(ShadowToast.getTextOfLatestToast()), 10000));
		} finally {
			cloudSeed.addProperty("quota", quota);
		}
	}
}
