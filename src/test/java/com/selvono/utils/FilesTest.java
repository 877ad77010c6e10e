/*
 * Robolectric tests of downloads, H5 packages and the file list, run against a local HTTP server.
 * The @Before method stores the server's address under the "host_key" preference, and the download
 * and H5 code under test read it from there. Paths ending in ".zip" get a one-entry zip, and each
 * such request is counted. Paths ending in "slow" are held until the release latch opens. Any
 * other path gets 10000 bytes. Results arrive as main-looper callbacks, so each test pumps that
 * looper through until() before it asserts.
 */
package com.selvono.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.activity.MyFileActivity;
import com.selvono.activity.WebViewActivity;
import com.selvono.adapter.FileListAdapter;
import com.selvono.data.PreferenceUtils;
import com.selvono.entity.ModuleFunc;
import com.selvono.network.manager.DownloadFileManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads (the project's AsyncTask), H5 packages unpacked and opened from the unzip folder, the file list's icons. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts zip requests, so the H5 test can tell whether openFunc downloaded the package again
	 * or used the unpacked copy.
	 */
	private final AtomicInteger zipHits = new AtomicInteger();
	/**
	 * slowAsked opens once the server holds a slow request, and release then lets that handler
	 * answer; both latches fire only once per test instance.
	 */
	private final CountDownLatch slowAsked = new CountDownLatch(1), release = new CountDownLatch(1);
	private HttpServer server;
	private String host;

	@Before
	public void serve() throws Exception {
		// Port 0 asks the system for any free port, so parallel runs don't collide; the real port
		// is read back when host is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With a cached pool, a handler blocked on a slow request doesn't stop the server from
		// answering other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/mxm/", x -> {
			// The default body is 10000 bytes, which is why the download test expects sizes of
			// 10000.
			byte[] body = new byte[10000];
			Arrays.fill(body, (byte) 7);
			if (x.getRequestURI().getPath().endsWith(".zip")) {
				zipHits.incrementAndGet();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				// Closing the ZipOutputStream writes the archive's central directory, so
				// toByteArray must come after this block or the zip can't be read.
				try (ZipOutputStream z = new ZipOutputStream(b)) {
					z.putNextEntry(new ZipEntry("notice/index.html"));
					z.write("<h1>通知公告</h1>".getBytes("UTF-8"));
				}
				body = b.toByteArray();
			} else if (x.getRequestURI().getPath().endsWith("slow")) {
				slowAsked.countDown();
				try {
					// The wait is capped at 10 s, and an interrupt is ignored; the handler then
					// answers with the normal 10000 bytes either way.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		host = "127.0.0.1:" + server.getAddress().getPort() + "/mxm";
		PreferenceUtils.getInstance().putString("host_key", host);
	}

	@After
	public void stop() {
		// Opening release first lets a handler still waiting answer at once, so stopping the
		// server isn't held up.
		release.countDown();
		server.stop(0);
		// Removes the address so a later test can't reach this stopped server's port.
		PreferenceUtils.getInstance().remove("host_key");
	}

	@Test
	public void downloadReportsProgressThenResultAndNothingAfterCancel() throws Exception {
		final List<String> calls = new CopyOnWriteArrayList<String>();
		DownloadFileManager.downloadFile(app, "http://" + host + "/files/report.doc", listener(calls), false);
		assertTrue(until(() -> calls.contains("finish 10000")));
		assertEquals("begin 10000", calls.get(0));
		// With 10000 bytes, the last progress call reports the full count, and finish follows it
		// as the very last entry.
		assertEquals("progress 10000", calls.get(calls.size() - 2));

		final List<String> cancelled = new CopyOnWriteArrayList<String>();
		String slow = "http://" + host + "/files/slow";
		DownloadFileManager.downloadFile(app, slow, listener(cancelled), false);
		// Cancelling only after the server holds the request makes the cancel land while the
		// transfer is under way.
		assertTrue(slowAsked.await(5, TimeUnit.SECONDS));
		DownloadFileManager.cancelTask(slow);
		release.countDown();
		// The saved file takes the URL's last path segment as its name, in the receive folder.
		final File done = new File(FilePathUtils.getIntance(app).getRecvFilePath(), "slow");
		assertTrue(until(done::exists)); // the request ran to its end
		// The pause and the idle give any callback that is still queued time to be posted and
		// delivered, so an empty list shows that none was sent.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", cancelled.toString());
		DownloadFileManager.downloadFile(app, slow, listener(cancelled), false); // asked again after its cancel
		// The slow handler's latch is already open, so this request gets its answer at once; it
		// must finish, so a cancelled URL can still be downloaded later.
		assertTrue(until(() -> cancelled.contains("finish 10000")));
	}

	@Test
	public void h5PackageUnzipsOpensLocallyAndIsFetchedAgainWhenFlagged() throws Exception {
		Activity a = Robolectric.setupActivity(MyFileActivity.class);
		ModuleFunc func = new ModuleFunc();
		func.setZip("/zip/h5_notice.zip");
		File dir = new File(FilePathUtils.getDefaultUnzipFile(), "notice");
		// The unpacked folder is removed first, so the first openFunc has to download and unzip.
		Util.deletefile(dir.getPath());
		Util.openFunc(a, func);
		// The download runs in the background, so the test waits for the activity start.
		assertTrue(until(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("file://" + dir.getAbsolutePath() + "/index.html", it.getStringExtra("htmlPath"));
		assertTrue(new File(dir, "index.html").isFile());

		Util.openFunc(a, func); // unpacked and no update pending: opens without downloading
		// No wait is needed here, because with the package unpacked the activity starts at once.
		assertTrue(shadowOf(app).getNextStartedActivity() != null);
		assertEquals(1, zipHits.get());

		PreferenceUtils.getInstance().putString(func.getZip(), "1"); // update pending
		Util.openFunc(a, func);
		assertTrue(until(() -> shadowOf(app).peekNextStartedActivity() != null));
		assertEquals(2, zipHits.get());
		assertFalse(PreferenceUtils.getInstance().isContains(func.getZip()));
	}

	@Test
	public void fileListShowsPictureIconForPictures() {
		// 1536 bytes is 1536/1024 = 1.5, shown as "1.5K"; the upper-case ".JPG" still has to give
		// the picture icon.
		FileListAdapter ad = new FileListAdapter(app, Arrays.asList(
				new FileListAdapter.FileItem("1", "报告.doc", "/none/报告.doc", "", 0, 1536),
				new FileListAdapter.FileItem("2", "相片.JPG", "/none/相片.JPG", "", 0, 10)));
		View doc = ad.getView(0, null, null), pic = ad.getView(1, null, null);
		assertEquals(R.drawable.ic_list_file_type, iconOf(doc));
		assertEquals(R.drawable.fdd, iconOf(pic));
		assertEquals("1.5K", ((TextView) doc.findViewById(R.id.tv_size)).getText().toString());
	}

	private static int iconOf(View row) {
		// The shadow reports the resource id the drawable was loaded from, so the two icons are
		// compared as ids.
		return shadowOf(((ImageView) row.findViewById(R.id.iv)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Records each callback as a short string, and the finish entry carries the saved file's
	 * length.
	 */
	private static DownloadFileManager.DownloadListenner listener(final List<String> calls) {
		return new DownloadFileManager.DownloadListenner() {
			public void downloadBegin(String url, int size) {
				calls.add("begin " + size);
			}

			public void downloadProgress(String url, int count) {
				calls.add("progress " + count);
			}

			public void downloadFinish(String url, File f) {
				calls.add("finish " + f.length());
			}

			public void downloadError(String url) {
				calls.add("error");
			}
		};
	}

	/** Delivers main-looper time until c holds, for at most 5 s. */
	private static boolean until(BooleanSupplier c) throws InterruptedException {
		// Each round runs up to 50 ms of main-looper time, then sleeps 50 ms of real time for the
		// background threads. After 100 rounds the condition is checked one last time and that
		// answer is returned.
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		return c.getAsBoolean();
	}
}
