package com.selvono.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.JsonElement;
import com.selvono.JobTestBase;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.LogDao;
import com.selvono.msgsync.DbOpenHelper;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.stub.StubServer;
import com.selvono.utils.CrashHandler;
import com.selvono.utils.FilePathUtils;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** J57 SMS capture, J59 crash capture and log upload, J60 usage analytics. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends JobTestBase {

	// J57: the service centre of a received SMS is kept and sent with the next device register.
	@Test
	public void smsServiceCentreSentWithRegister() {
		// SMS-DELIVER from 13800000002, "hi", through the service centre +8613800592500
		byte[] pdu = HexFormat.of().parseHex("0891683108502905F0040B813108000000F2000062103121430023" + "02E834");
		// The PDU goes in as the "pdus" extra, an Object array of byte arrays.
		host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu}));
		host.pump(200);
		assertEquals("+8613800592500", PreferenceUtils.getInstance().getString("phone_number", ""));
		host.login("lisi");
		assertEquals("+8613800592500", StubServer.registers.get("lisi").get("phone"));
	}

	// J59: an uncaught exception is written to the log folder and passed on to the platform's
	// handler; on the main screen's resume, logs of earlier days go to the log sink and are deleted,
	// today's stay.
	@Test
	public void crashLoggedAndOlderLogsUploaded() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Saved so the handler set by init can be restored after the test.
		Object chained = ReflectionHelpers.getField(CrashHandler.getInstance(), "mDefaultHandler");
		AtomicReference<Throwable> platform = new AtomicReference<>();
		// Installed before init, so the crash handler passes exceptions on to this recorder rather
		// than the real platform handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> platform.set(e));
		try {
			CrashHandler.getInstance().init(host.app);
			Thread t = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			t.start();
			// join returns only after the uncaught handler has run, so the log file exists below.
			t.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
			// Both are restored, so later tests don't report into this test's recorder.
			ReflectionHelpers.setField(CrashHandler.getInstance(), "mDefaultHandler", chained);
		}
		assertEquals("boom", platform.get().getMessage());
		File dir = new File(FilePathUtils.getDefaultLogPath());
		File[] crash = dir.listFiles();
		assertEquals(1, crash.length);
		String today = new SimpleDateFormat("yyMMdd").format(new Date());
		assertTrue(crash[0].getName().startsWith("crash-" + today));
		assertTrue(Files.readString(crash[0].toPath()).contains("IllegalStateException: boom"));

		// A file dated yesterday: it must be uploaded and deleted, while today's crash file stays.
		String old = "crash-" + new SimpleDateFormat("yyMMdd").format(new Date(System.currentTimeMillis() - 86400000L)) + "0930.log";
		Files.writeString(new File(dir, old).toPath(), "old crash");
		host.login("wangwu");
		assertTrue(host.waitFor(() -> !new File(dir, old).exists(), 10000));
		assertTrue(crash[0].exists());
		List<String> keys = new ArrayList<>(StubServer.logs.keySet());
		// Sink keys end in "-" plus the file name; of the two files, only the old one may have
		// been sent.
		keys.removeIf(k -> !k.endsWith("-" + old) && !k.endsWith("-" + crash[0].getName()));
		assertEquals(1, keys.size());
		assertTrue(keys.get(0).endsWith("-" + old));
		assertEquals("old crash", new String(StubServer.logs.get(keys.get(0)), UTF_8));
	}

	// J59 error path: when the log sink does not answer, the old log stays for a later resume.
	@Test
	public void unansweredUploadKeepsTheLog() throws Exception {
		MainFragmentActivity main = host.login("zhaoliu");
		// A name dated long past, so the resume takes it for an earlier day's log.
		File log = new File(FilePathUtils.getDefaultLogPath(), "crash-2001010930.log");
		Files.writeString(log.toPath(), "old crash");
		StubServer.stop();
		try {
			// The newest controller is the main screen; pause then resume reruns its upload with
			// the sink down.
			ActivityController<?> c = host.activities.get(host.activities.size() - 1);
			assertSame(main, c.get());
			c.pause().resume();
			LogDao logs = new LogDao(host.app);
			assertTrue(host.waitFor(() -> logs.load(Log.WARN, "Exception").stream().anyMatch(i -> i.msg.contains("utils.Upload.uploadFile")), 10000));
			assertTrue(log.exists());
		} finally {
			StubServer.start();
		}
	}

	// J60: events are stored, sent to the analytics sink in batches of ten, and removed once sent.
	@Test
	public void analyticsSentInBatchesAndRemoved() {
		for (int i = 1; i <= 12; i++) {
			UserCollection.menu(host.app, "m" + i, "菜单" + i);
		}
		// Counted before login, since the login's own requests land in the sink too.
		int a0 = StubServer.actions.size(), b0 = StubServer.batches.size();
		host.login("zhangsan");
		List<String> sent = new ArrayList<>();
		assertTrue(host.waitFor(() -> {
			sent.clear();
			// Copied before iterating, so entries added meanwhile don't disturb the loop.
			for (JsonElement e : new ArrayList<>(StubServer.actions.subList(a0, StubServer.actions.size()))) {
				if (e.getAsJsonObject().has("menuid")) {
					sent.add(e.getAsJsonObject().get("menuid").getAsString());
				}
			}
			return sent.size() >= 12;
		}, 10000));
		host.pump(500);
		assertEquals(List.of("m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12"), sent);
		List<Integer> batches = StubServer.batches.subList(b0, StubServer.batches.size());
		// Twelve events: the first batch is full at ten, and no batch is larger.
		assertEquals(10, (int) batches.get(0));
		assertTrue(batches.toString(), batches.stream().allMatch(n -> n <= 10));
		assertTrue(host.waitFor(() -> collected("%menuid%") == 0, 5000));
		// The login's requests are logged without their password and token.
		assertTrue(StubServer.actions.subList(a0, StubServer.actions.size()).stream().map(String::valueOf)
				.noneMatch(a -> a.contains("123456") || a.contains("AuthToken")));
	}

	// J60 rule: every sent event is removed, the last one of a run too (else the next run sends it again).
	@Test
	public void lastSentEventRemovedToo() {
		for (int i = 1; i <= 12; i++) {
			UserCollection.menu(host.app, "n" + i, "菜单" + i);
		}
		int b0 = StubServer.batches.size();
		UserCollection.upload(host.app);
		assertTrue(host.waitFor(() -> StubServer.batches.size() == b0 + 2, 10000));
		// Twelve stored events go out as one full batch of ten, then the remaining two.
		assertEquals(List.of(10, 2), StubServer.batches.subList(b0, b0 + 2));
		assertTrue(host.waitFor(() -> collected("%") == 0, 5000));
	}

	// J60 error path: with the sink down no event is removed; the next run sends them all.
	@Test
	public void unsentEventsKept() throws Exception {
		for (int i = 1; i <= 13; i++) {
			UserCollection.menu(host.app, "k" + i, "菜单" + i);
		}
		int stored = collected("%");
		StubServer.stop();
		try {
			UserCollection.upload(host.app);
			host.pump(2000);
			assertEquals(stored, collected("%"));
		} finally {
			StubServer.start();
		}
		int b0 = StubServer.batches.size();
		UserCollection.upload(host.app);
		assertTrue(host.waitFor(() -> collected("%") == 0, 10000));
		// The batches after the outage add up to every stored event.
		assertEquals(stored, StubServer.batches.subList(b0, StubServer.batches.size()).stream().mapToInt(n -> n).sum());
	}

	/** The stored events whose JSON is like the pattern. */
	private int collected(String like) {
		try (Cursor c = DbOpenHelper.getInstance(host.app).getReadableDatabase()
				.rawQuery("SELECT json FROM user_collection WHERE json LIKE ?", new String[] {like})) {
			return c.getCount();
		}
	}
}
