package com.selvono.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.JobTestBase;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.DbOpenHelper;
import com.selvono.data.db.LogDao;
import com.selvono.im.db.ImSQLiteOpenHelper;
import com.selvono.stub.StubServer;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.Util;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J61 debug mode: the hidden gesture, the database export and the log viewer. */
@RunWith(RobolectricTestRunner.class)
public class DebugJobsTest extends JobTestBase {

	@Before
	public void setUp() throws Exception {
		// The log upload goes over https: trust the stand-in's key as a device trusts the server's.
		System.setProperty("javax.net.ssl.trustStore", System.getProperty("stubs.keystore", "target/stubs-tls.p12"));
		System.setProperty("javax.net.ssl.trustStorePassword", "stubs-tls");
	}

	@After
	public void tearDown() {
		LogUtil.stopLog();
		// Clearing both properties keeps later tests in the same JVM on the default trust store.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	// J61: six quick taps on the login area (five within 500 ms of the one before) start debug
	// mode and copy the app database, under the name DbOpenHelper gives it, and im.db to the
	// received-files folder; in debug mode a tap opens the log viewer.
	@Test
	public void quickTapsStartDebugAndExportDatabases() throws Exception {
		// Opening and closing each helper creates its database file, so there is something to
		// copy.
		SQLiteOpenHelper[] dbs = {DbOpenHelper.getInstance(host.app), ImSQLiteOpenHelper.getInstance(host.app)};
		for (SQLiteOpenHelper h : dbs) {
			h.getWritableDatabase().close();
		}
		Activity login = host.launch(LoginActivity.class);
		View area = login.findViewById(R.id.login_text_area);
		// Clicks in a tight loop come far within 500 ms of one another.
		for (int i = 0; i < 6; i++) {
			area.performClick();
		}
		host.pump(100);
		assertTrue(LogUtil.debug);
		assertEquals("调试模式启动", ShadowToast.getTextOfLatestToast());
		for (SQLiteOpenHelper h : dbs) {
			File db = host.app.getDatabasePath(h.getDatabaseName());
			File copy = new File(FilePathUtils.getIntance(host.app).getRecvFilePath(), h.getDatabaseName());
			assertTrue(db.isFile() && db.length() > 0);
			// The export must match byte for byte; the database name serves as the failure
			// message.
			assertArrayEquals(h.getDatabaseName(), Files.readAllBytes(db.toPath()), Files.readAllBytes(copy.toPath()));
		}
		// In debug mode a seventh tap opens the log viewer instead of counting.
		area.performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof LogActivity, 3000));
	}

	/** The showing dialog. */
	private static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		return d;
	}

	// J61 viewer: rows of log.db, tag filter (title), level (right button), a row's JSON pretty
	// printed, live rows, upload of a copy of log.db over https to the log sink, and clear.
	@Test
	public void logViewerFiltersUploadsAndClears() throws Exception {
		// save_name goes into the uploaded file's name built below.
		PreferenceUtils.getInstance().putString("save_name", "lisi");
		LogUtil.startLog();
		LogUtil.i("TagA", "{\"a\":1,\"b\":[1,2]}");
		LogUtil.d("TagB", "plain");
		LogUtil.w("TagA", "warned");
		LogActivity a = host.launch(LogActivity.class);
		ListView lv = (ListView) a.findViewById(R.id.lv_log);
		a.findViewById(R.id.actionbar_title).performClick();
		((EditText) ((ViewGroup) dialog().findViewById(R.id.llayout_view)).getChildAt(0)).setText(" TagA ");
		// The tag typed with spaces is stored and shown trimmed, and it leaves the two TagA rows.
		dialog().findViewById(R.id.btn_positive).performClick();
		host.pump(200);
		assertEquals("日志(TagA)", ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString());
		assertEquals("TagA", PreferenceUtils.getInstance().getString("log_filter", ""));
		assertEquals(2, lv.getAdapter().getCount());

		shadowOf(lv).performItemClick(0);
		TextView detail = (TextView) a.findViewById(R.id.tv_log);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals("{\n    \"a\":1,\n    \"b\":[\n        1,\n        2\n    ]\n}", detail.getText().toString());

		LogUtil.i("TagA", "live");
		LogUtil.i("TagB", "other");
		host.pump(200);
		// Only the live TagA row is added; TagB is filtered out: 2 + 1 = 3.
		assertEquals(3, lv.getAdapter().getCount());

		a.findViewById(R.id.actionbar_right_btn).performClick();
		shadowOf((ListView) dialog().findViewById(R.id.lv_content)).performItemClick(3); // "w"
		host.pump(200);
		// Level WARN leaves only the "warned" row.
		assertEquals(Log.WARN, PreferenceUtils.getInstance().getInt("log_level", 0));
		assertEquals(1, lv.getAdapter().getCount());

		// The name is package, saved user, device id, then ".log.db".
		String name = host.app.getPackageName() + "-lisi-" + Util.getDevId(host.app) + ".log.db";
		a.findViewById(R.id.tv_upload).performClick();
		dialog().findViewById(R.id.btn_positive).performClick();
		// The server keys the upload by some prefix, "-" and the name, so only the suffix is
		// matched.
		assertTrue(host.waitFor(() -> StubServer.logs.keySet().stream().anyMatch(k -> k.endsWith("-" + name)), 15000));
		byte[] sent = StubServer.logs.entrySet().stream().filter(e -> e.getKey().endsWith("-" + name)).findFirst().get().getValue();
		// The bytes received equal the copy of log.db left in the default file path.
		assertArrayEquals(Files.readAllBytes(new File(FilePathUtils.getDefaultFilePath(), name).toPath()), sent);
		assertTrue(host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(name), 5000));

		a.findViewById(R.id.tv_clear).performClick();
		dialog().findViewById(R.id.btn_positive).performClick();
		host.pump(100);
		assertEquals(0, lv.getAdapter().getCount());
		// VERBOSE with an empty tag loads every row, so an empty result means the table was
		// cleared.
		assertTrue(new LogDao(host.app).load(Log.VERBOSE, "").isEmpty());
	}
}
