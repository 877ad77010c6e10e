/*
 * Robolectric tests that drive a web page's script bridges inside the app and check what the app
 * does in answer. Each test first calls open, which logs a user in, taps the notice tile on the
 * Work tab and fetches one bridge object (KndFunc, SQLiteFunc, ImFunc or AccessoryFunc) from the
 * WebViewActivity it opens. The test then calls bridge methods with loose JSON argument strings.
 * It checks the answers in four ways: through host.js on the stored page, through toasts and
 * dialogs, through the intents and activities that follow, and through the store and the
 * StubServer's static maps. Since open sets page and main, it must run before any host.js or next
 * call that uses them.
 */
package com.selvono.activity;

import static com.selvono.activity.WorkTabJobsTest.APP;
import static com.selvono.activity.WorkTabJobsTest.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.access.activity.AccessLookTXTActivity;
import com.selvono.access.activity.AccessLookZipActivity;
import com.selvono.access.activity.AccessRecordDialog;
import com.selvono.access.js.AccessoryFunc;
import com.selvono.access.js.KndFunc;
import com.selvono.access.js.SQLiteFunc;
import com.selvono.data.db.AccountDao;
import com.selvono.data.db.IMFileDao;
import com.selvono.im.ImUsers;
import com.selvono.im.activity.AddressBookActivity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.ChooseChatUserActivity;
import com.selvono.im.activity.ImageViewPagerActivity;
import com.selvono.im.adapter.AddressBookAdapter.ContactItem;
import com.selvono.im.util.ImFunc;
import com.selvono.stub.StubServer;
import com.selvono.utils.FilePathUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J33-J38, J41, J42, J50-J52: a page the app opened from the Work tab, played by calling the objects the page
 * host registers for its script (Host.bridge) and reading what the app calls back into it (Host.js).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PageView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageBridgeJobsTest extends JobTestBase {

	/**
	 * The Work tab activity that open reached; the workbench badge test reads its tiles after the
	 * page has changed the count.
	 */
	private Activity main;
	/**
	 * The page whose script receives callbacks; every host.js read in these tests is aimed at it.
	 */
	private WebViewActivity page;

	/** Logs in, opens the notice function from the Work tab, and returns the object its page's host registered for
	 *  the page's script under this name. */
	private <T> T open(String user, String bridge) {
		// Logs user in and lands on the Work tab, so the bridge acts for that user's session.
		main = WorkTabJobsTest.workTab(host, user);
		WorkTabJobsTest.tap(host, main, "通知公告");
		// Passing null as prev accepts the first WebViewActivity that becomes current.
		page = next(null, WebViewActivity.class);
		return Host.bridge(page, bridge);
	}

	/** The newest running activity of type c other than prev, once it opens. */
	private <T extends Activity> T next(Activity prev, Class<T> c) {
		// Excluding prev lets a second activity of the same class count as new, as when a page
		// opens another page; the wait is up to 15 s.
		assertTrue(c.getSimpleName(), host.waitFor(() -> c.isInstance(host.current()) && host.current() != prev, 15000));
		return c.cast(host.current());
	}

	/**
	 * Gives the text of the most recent toast, so each check must follow the call that raised it.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** J33 session info and device id for pages; J34 the HTTP proxy (post: J31's app centre). */
	@Test
	public void sessionInfoAndProxy() throws Exception {
		KndFunc knd = open("zhaoliu", "kndfunc");
		knd.getLoginInfo("{sCallback:'info'}");
		// host.js waits up to the given time for the app to call the named script function and
		// gives its argument text; the answer must parse as a JSON object here.
		JSONObject info = new JSONObject(host.js(page, "info", 3000));
		assertEquals("赵六", info.getString("userName"));
		assertEquals(APP, info.getString("host"));
		assertEquals("{}", info.getJSONObject("params").toString());
		knd.getDevId("{sCallback:'dev'}");
		// The udid a page gets from getDevId is the same value as the session token in the login
		// info.
		assertEquals(info.getString("token"), new JSONObject(host.js(page, "dev", 3000)).getString("udid"));
		// An argument that does not parse as JSON calls no callback and only raises the
		// parameter-error toast.
		knd.getLoginInfo("not json");
		assertEquals("参数错误", toast());
		// The proxy forwards the request to the app server with the session and passes the
		// server's JSON reply to sCallback.
		knd.reqInterfaceProxy("{reqURL:'" + APP + "/api/v1/org/employee/lisi',reqType:'get',sCallback:'got'}");
		assertEquals("李四", new JSONObject(host.js(page, "got", 10000)).getJSONObject("detail").getString("userName"));
		knd.reqInterfaceProxy("{reqURL:'" + APP + "/api/v1/emp/update',reqType:'put',"
				+ "datas:{id:'zhaoliu',phone:'13800000004'},sCallback:'put'}");
		assertEquals("13800000004", new JSONObject(host.js(page, "put", 10000)).getString("detail"));
		knd.reqInterfaceProxy("{reqURL:'" + APP + "/attr/delete-file',reqType:'delet',datas:{fileIds:'none'},sCallback:'del'}");
		assertEquals("文件不存在", new JSONObject(host.js(page, "del", 10000)).getString("msg"));
		// a bad URL: Http answers a failure object, which the proxy hands to sCallback like any answer
		knd.reqInterfaceProxy("{reqURL:'ftp://imobile.example/x',sCallback:'bad',fCallback:'failed'}");
		// The failure for a non-http scheme arrives on sCallback, not on fCallback, carrying the
		// message "err host".
		assertEquals("err host", new JSONObject(host.js(page, "bad", 10000)).getString("msg"));
		// An empty reqURL stops the call before any request, with only a toast.
		knd.reqInterfaceProxy("{reqURL:''}");
		assertEquals("请求地址为空,请求中断!", toast());
	}

	/** J35: network state, a native alert answering the page, the workbench badge, toUrl, openFunc, goNative. */
	@Test
	public void navigationAndUiHelpers() throws Exception {
		KndFunc knd = open("lisi", "kndfunc");
		knd.checkNetwork("{type:'netstate',sCallback:'net'}");
		// The state flag is true while Robolectric reports the network as connected.
		assertTrue(new JSONObject(host.js(page, "net", 3000)).getBoolean("state"));
		knd.showAlert("{title:'提示',content:'确定提交？',confirmLab:'提交',cancelLab:'再想想',confirm:'onOk',cancel:'onNo'}");
		Dialog d = ShadowDialog.getLatestDialog();
		// Host.texts joins the dialog's visible texts as bracketed pieces, so the content, cancel
		// label and confirm label appear in that order.
		assertTrue(Host.texts(d.getWindow().getDecorView()).contains("[确定提交？] [再想想] [提交]"));
		d.findViewById(R.id.btn_positive).performClick();
		// Confirm calls the named onOk function with an empty argument.
		assertEquals("", host.js(page, "onOk", 3000));
		knd.countNews("{shortCode:'todo',news:'5'}");
		// The pause gives the badge write time to reach the store before it is read.
		host.pump(300);
		assertEquals(5, new AccountDao(host.app).findFuncByKey("todo").getNewmsg());
		Object[] todo = WorkTabJobsTest.tile(main, "待办");
		GridView g = (GridView) todo[0];
		// Building the tile's view from the grid adapter shows the badge text "[5]", so the stored
		// count reaches the Work tab.
		assertTrue(Host.texts(g.getAdapter().getView((Integer) todo[1], null, g)).contains("[5]"));
		knd.toUrl("{type:'local',url:'/notice/index.html#!/detail'}");
		WebViewActivity detail = next(page, WebViewActivity.class);
		String unzip = FilePathUtils.getDefaultUnzipFile();
		assertTrue(host.waitFor(() -> ("file://" + unzip + "/notice/index.html#!/detail").equals(
				shadowOf(Host.webView(detail)).getLastLoadedUrl()), 5000));
		// openFunc looks up the function by key and appends urlParam to its index page, giving
		// /meeting/index.html#!/room.
		knd.openFunc("{funcKey:'meeting',urlParam:'#!/room'}");
		WebViewActivity meeting = next(detail, WebViewActivity.class);
		assertTrue(host.waitFor(() -> ("file://" + unzip + "/meeting/index.html#!/room").equals(
				shadowOf(Host.webView(meeting)).getLastLoadedUrl()), 10000));
		// goNative on the newest page finishes only that page.
		Host.<KndFunc>bridge(meeting, "kndfunc").goNative();
		assertTrue(meeting.isFinishing());
	}

	/** J36: one number dialled, several chosen from, an SMS composed, a mail with its attachment written. */
	@Test
	public void phoneSmsAndMail() throws Exception {
		KndFunc knd = open("wangwu", "kndfunc");
		knd.openPhone("{phoneNum:'10086'}");
		host.pump(200);
		assertEquals(Uri.parse("tel:10086"), sent(host, Intent.ACTION_DIAL).getData());
		knd.openPhone("{phoneNum:'13800000001,13800000002'}");
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_content)).performItemClick(null, 1, 1);
		host.pump(200);
		assertEquals(Uri.parse("tel:13800000002"), sent(host, Intent.ACTION_DIAL).getData());
		knd.openPhone("{}");
		assertEquals("电话号码为空", toast());
		knd.openMsg("{to:'13800000001,13800000002',message:'会议改到三点'}");
		host.pump(200);
		Intent sms = sent(host, Intent.ACTION_SENDTO);
		// The comma-separated recipients become one smsto URI with semicolons between the numbers.
		assertEquals(Uri.parse("smsto:13800000001;13800000002"), sms.getData());
		assertEquals("会议改到三点", sms.getStringExtra("sms_body"));
		String text = "本周完成系统上线。";
		knd.openEmail("{recemail:'lisi@corp.example',emailtitle:'周报',emailcontent:'见附件',attachmentName:'week.txt',"
				+ "attachmentBase64:'" + Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "'}");
		// The attachment is written before the chooser goes out, so the test waits for it.
		assertTrue(host.waitFor(() -> sent(host, Intent.ACTION_CHOOSER) != null, 5000));
		Intent mail = sent(host, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"lisi@corp.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The base64 attachment is decoded to a file whose path the mail carries as EXTRA_STREAM,
		// and it reads back as the original UTF-8 text.
		assertEquals(text, new String(Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.UTF_8));
	}

	/** J37: a large picture is halved before the upload; the repeat is answered from file_info; a missing file stops;
	 *  a failed upload answers the fail callback with its message. */
	@Test
	public void uploadForPage() throws Exception {
		KndFunc knd = open("zhangsan", "kndfunc");
		BufferedImage im = new BufferedImage(2048, 1536, BufferedImage.TYPE_BYTE_GRAY);
		// A fixed seed keeps the picture, and so its size, the same on every run.
		Random r = new Random(1);
		for (int y = 0; y < 1536; y++) {
			for (int x = 0; x < 2048; x++) {
				im.getRaster().setSample(x, y, 0, r.nextInt(16) * 17);
			}
		}
		File big = new File(FilePathUtils.getDefaultFilePath(), "big.png");
		ImageIO.write(im, "png", big);
		long size = big.length();
		assertTrue(size > 1024 * 1024);
		// The same call string is sent twice, so the second call can be compared with the first.
		String call = "{url:'http://upload.example/cloud/client/mobileFileManager',filePath:'" + big + "',sCallback:'up'}";
		knd.goUpload(call);
		JSONObject up = new JSONObject(host.js(page, "up", 30000));
		// StubServer.logs keys each uploaded body by the uuid the answer reports, joined to the
		// file name with a dash.
		byte[] got = StubServer.logs.get(up.getString("uuid") + "-big.png");
		assertTrue(got.length < size);
		Bitmap b = BitmapFactory.decodeByteArray(got, 0, got.length);
		// The upload is half the picture on each side: 2048x1536 becomes 1024x768.
		assertEquals(1024, b.getWidth());
		assertEquals(768, b.getHeight());
		assertEquals(size, big.length()); // the user's own picture stays as it was
		int uploads = StubServer.logs.size();
		knd.goUpload(call);
		// The repeat upload gives exactly the first answer, and the log size is unchanged, so no
		// second upload reached the server.
		assertEquals(up.toString(), new JSONObject(host.js(page, "up", 10000)).toString());
		assertEquals(uploads, StubServer.logs.size());
		knd.goUpload("{url:'http://upload.example/cloud/client/mobileFileManager',filePath:'/none.png',sCallback:'up'}");
		// A path that does not exist stops the upload with a toast and calls no callback.
		assertEquals("上传文件不存在,上传中断!", toast());
		File txt = new File(FilePathUtils.getDefaultFilePath(), "note.txt");
		Files.write(txt.toPath(), "note".getBytes());
		// This call names only fCallback, so the only answer the test can read is the failure.
		knd.goUpload("{url:'http://upload.example/cloud/none',filePath:'" + txt + "',fCallback:'upFailed'}");
		Object failed = new JSONTokener(host.js(page, "upFailed", 10000)).nextValue(); // a valid script argument
		assertTrue(String.valueOf(failed), failed instanceof String && failed.toString().contains("404"));
	}

	/** J38: a file downloaded and opened, then opened from file_info; a picture from the file server by sha with its
	 *  thumbnail; a batch of images into the image folder; the image viewer from the second picture, and with pictures
	 *  by sha already here in their places. */
	@Test
	public void downloadAndOpenForPage() throws Exception {
		KndFunc knd = open("zhangsan", "kndfunc");
		// In this test endBack '2' opens the downloaded text file in the reader once the callback
		// has answered.
		String manual = "{endBack:'2',file:{url:'" + APP + "/doc/manual.txt',name:'manual.txt'},sCallback:'dl'}";
		knd.goDownload(manual);
		assertEquals("manual.txt", new JSONObject(host.js(page, "dl", 10000)).getString("name"));
		File txt = new File(FilePathUtils.getDefaultFilePath(), "manual.txt");
		AccessLookTXTActivity reader = next(page, AccessLookTXTActivity.class);
		assertEquals(txt.getPath(), reader.getIntent().getStringExtra("path"));
		assertTrue(new String(Files.readAllBytes(txt.toPath())).startsWith("Mobile office manual"));
		TextView text = reader.findViewById(R.id.as_looktxt_message); // its two lines, not run together
		assertTrue(host.waitFor(() -> text.getText().toString().startsWith("Mobile office manual:\nopen"), 5000));
		Activity first = host.current();
		knd.goDownload(manual);
		// The second request for the same file answers "{}" and opens the reader again without a
		// new download.
		assertEquals("{}", host.js(page, "dl", 5000));
		next(first, AccessLookTXTActivity.class);
		byte[] png = png(0x2e86de);
		String sha = sha1(png);
		// imFiles maps a sha to the bytes the file server serves for it.
		Map<String, byte[]> imFiles = ReflectionHelpers.getStaticField(StubServer.class, "imFiles");
		imFiles.put(sha, png); // a picture another client sent to the file server
		// The sha is the last query value, so replace(sha, …) builds the address for each of the
		// other pictures.
		String shaUrl = "http://fileserver.example:8081/file?method=download&path=kuc&access_token=&stat=&version=&sha=" + sha;
		byte[] red = png(0xc0392b), green = png(0x27ae60);
		String redSha = sha1(red);
		String greenSha = sha1(green);
		imFiles.put(redSha, red);
		imFiles.put(greenSha, green);
		// This file already has the name the red download asks for; the download must land beside
		// it and leave its content alone.
		File plan = new File(FilePathUtils.getDefaultFilePath(), "plan"); // a file here by the red picture's name
		Files.write(plan.toPath(), "kept".getBytes());
		// While the test holds this lock the server cannot answer, so all three requests are
		// queued before any completes.
		synchronized (StubServer.class) { // the file server holds pic.png back while two more are asked for
			// In this test endBack '1' asks for a thumbnail in the callback's imgData; the two
			// endBack '0' calls name no callback.
			knd.goDownload("{endBack:'1',file:{url:'" + shaUrl + "',sha:'" + sha + "',name:'pic.png',size:" + png.length
					+ ",type:'png'},sCallback:'thumb'}");
			knd.goDownload("{endBack:'0',file:{url:'" + shaUrl.replace(sha, redSha) + "',sha:'" + redSha + "',name:'plan',size:"
					+ red.length + ",type:'png'}}");
			knd.goDownload("{endBack:'0',file:{url:'" + shaUrl.replace(sha, greenSha) + "',sha:'" + greenSha
					+ "',name:'green.png',size:" + green.length + ",type:'png'}}");
		}
		IMFileDao fileDao = new IMFileDao(host.app);
		// Green is the last request, and its download record is the signal the test waits on
		// before reading red's record.
		assertTrue(host.waitFor(() -> fileDao.getDownloadInfo(greenSha) != null, 20000));
		File redGot = new File(fileDao.getDownloadInfo(redSha)); // each from its own address, beside plan
		assertEquals(plan.getParentFile(), redGot.getParentFile());
		assertArrayEquals(red, Files.readAllBytes(redGot.toPath()));
		assertEquals("kept", new String(Files.readAllBytes(plan.toPath())));
		byte[] thumb = Base64.decode(new JSONObject(host.js(page, "thumb", 20000)).getString("imgData"), Base64.DEFAULT);
		int p = BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getPixel(1, 1);
		// getPixel gives ARGB, so p & 0xff is blue and p >> 8 & 0xff is green; they must be within
		// 3 of the fill's low bytes 0xde and 0x86.
		assertTrue(Integer.toHexString(p), Math.abs((p & 0xff) - 0xde) < 4 && Math.abs((p >> 8 & 0xff) - 0x86) < 4);
		String images = "{images:[{flag:'1',url:'" + APP + "/img/icon_meeting.png',name:'meeting.png'}],sCallback:'imgs'}";
		Thread bridge = new Thread(() -> knd.getImagesDownload(images)); // it waits for the download: not on the UI thread
		bridge.start();
		bridge.join(); // the UI thread is busy meanwhile
		File meeting = new File(FilePathUtils.getIntance(host.app).getDefaultImageFilePath(), "meeting.png");
		assertTrue(meeting.length() > 0);
		JSONObject got = new JSONObject(host.js(page, "imgs", 3000)).getJSONArray("list").getJSONObject(0);
		assertEquals("file://" + meeting, got.getString("imgData"));
		// With meeting.png already in the image folder, the same answer comes back even when
		// called straight from the test thread.
		knd.getImagesDownload(images);
		got = new JSONObject(host.js(page, "imgs", 3000)).getJSONArray("list").getJSONObject(0);
		assertEquals("file://" + meeting, got.getString("imgData"));
		knd.getImagesDownload("{images:[{flag:'2',url:'http://unknown.example/a.png',name:'a.png'}],sCallback:'imgs'}");
		// A picture that cannot be fetched is listed with only its flag and name, without imgData.
		assertEquals("{\"flag\":\"2\",\"name\":\"a.png\"}", new JSONObject(host.js(page, "imgs", 3000)).getJSONArray("list").getString(0));
		knd.browseImages("{curIndex:2,imgs:[{name:'a',url:'" + txt + "'},{name:'b',url:'" + meeting + "'}]}");
		Intent viewer = next(page, ImageViewPagerActivity.class).getIntent();
		assertEquals(List.of(txt.getPath(), meeting.getPath()), viewer.getStringArrayListExtra("path"));
		// The page's curIndex 2 becomes index 1 in the viewer, so page indexes count from 1.
		assertEquals(1, viewer.getIntExtra("cur", 0));
		List<String> imgs = new ArrayList<>(); // fourteen pictures, the 4th and the 14th already downloaded by sha
		for (int i = 0; i < 14; i++) {
			// Positions 3 and 13 use the sha address of the picture downloaded above; every other
			// position uses a local path.
			imgs.add("{name:'p" + i + "',url:'" + (i == 3 || i == 13 ? shaUrl : txt.getPath()) + "'}");
		}
		Activity last = host.current();
		knd.browseImages("{curIndex:1,imgs:[" + String.join(",", imgs) + "]}");
		List<String> shown = next(last, ImageViewPagerActivity.class).getIntent().getStringArrayListExtra("path");
		String pic = new IMFileDao(host.app).getDownloadInfo(sha);
		// Entries with a sha address are swapped for the local path from the download record, and
		// local paths stay as given, keeping all 14 in order.
		assertEquals(List.of(txt.getPath(), pic, txt.getPath(), pic), List.of(shown.get(2), shown.get(3), shown.get(12), shown.get(13)));
		assertEquals(14, shown.size());
	}

	/** J38: a file by sha given without its type gets no transfer record; the page hears of the failure. */
	@Test
	public void downloadWithoutTransferRecordFails() throws Exception {
		KndFunc knd = open("zhangsan", "kndfunc");
		// The file has no type field, so no transfer record is made and fCallback receives the
		// failure text.
		knd.goDownload("{endBack:'2',file:{url:'http://fileserver.example:8081/file?method=download&path=kuc"
				+ "&access_token=&stat=&version=&sha=0a1b',sha:'0a1b',name:'plan.txt',size:4},fCallback:'nf'}");
		assertEquals("下载失败", host.js(page, "nf", 10000));
	}

	/** J41: the colleague picker excludes initUsers and returns the one picked. */
	@Test
	public void pickColleague() throws Exception {
		KndFunc knd = open("zhangsan", "kndfunc");
		// lisi is in initUsers, so lisi must never appear in the picker.
		knd.selUsers("{type:'single',initUsers:[{id:'lisi'}],sCallback:'users'}");
		AddressBookActivity book = next(page, AddressBookActivity.class);
		ListView lv = (ListView) book.findViewById(R.id.lv_user);
		int[] wangwu = {-1};
		// The list loads asynchronously: each pass records wangwu's position and checks that no
		// row holds lisi, until wangwu shows up.
		assertTrue(host.waitFor(() -> {
			for (int i = 0; i < lv.getCount(); i++) {
				Object o = lv.getItemAtPosition(i);
				if (o instanceof ContactItem && "wangwu".equals(((ContactItem) o).user.id)) {
					wangwu[0] = i;
				}
				assertFalse(o instanceof ContactItem && "lisi".equals(((ContactItem) o).user.id));
			}
			return wangwu[0] >= 0;
		}, 15000));
		book.findViewById(R.id.contact_iv_search_bg).performClick(); // the list takes taps once the search icon is tapped
		lv.performItemClick(null, wangwu[0], 0);
		// The single pick comes back as a JSON array whose first entry carries userId and name.
		JSONObject u = new JSONArray(host.js(page, "users", 5000)).getJSONObject(0);
		assertEquals("wangwu", u.getString("userId"));
		assertEquals("王五", u.getString("name"));
	}

	/** J42: otaApp downloads with a progress notification, then installs; openApp installs a local copy, asks before
	 *  a download, or launches the installed app; gotoEspace launches its app. */
	@Test
	public void installAndOpenApps() throws Exception {
		KndFunc knd = open("lisi", "kndfunc");
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		knd.otaApp("{url:'" + APP + "/app/mail.apk',appname:'邮箱',version:'2.0'}");
		// The progress notification is titled with appname and version joined by an underscore.
		assertEquals("邮箱_2.0", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
		assertTrue(host.waitFor(() -> sent(host, Intent.ACTION_VIEW) != null, 10000));
		Intent install = sent(host, Intent.ACTION_VIEW);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/mail.apk"));
		// The notification is removed once the install request is sent.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		// Clears the intents recorded so far, so the next ACTION_VIEW check can only match a new
		// request.
		host.implicit.clear();
		String open = "{openPackage:'com.example.mail',androidUrl:'/app/mail.apk'}";
		// With no local copy and the package not installed, openApp asks before downloading.
		knd.openApp(open);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(ask.getWindow().getDecorView()).contains("该功能未下载，是否确定下载？"));
		ask.findViewById(R.id.btn_positive).performClick();
		assertTrue(host.waitFor(() -> sent(host, Intent.ACTION_VIEW) != null, 10000));
		host.implicit.clear();
		File local = new File(FilePathUtils.getDefaultFilePath(host.app), "mail.apk");
		Files.write(local.toPath(), new byte[] {1});
		knd.openApp(open);
		host.pump(200);
		// A copy of mail.apk in the default file folder is installed directly from that file.
		assertEquals(Uri.fromFile(local), sent(host, Intent.ACTION_VIEW).getData());
		host.install("com.example.mail");
		host.install("com.huawei.svn.hiwork");
		// Once the package is installed openApp launches it, and gotoEspace launches its own
		// package; both show up as intents aimed at those packages.
		knd.openApp(open);
		knd.gotoEspace();
		host.pump(200);
		for (String pkg : new String[] {"com.example.mail", "com.huawei.svn.hiwork"}) {
			assertTrue(pkg, host.implicit.stream().anyMatch(it -> it.getComponent() != null && pkg.equals(it.getComponent().getPackageName())));
		}
		// An empty package name stops openApp with a toast.
		knd.openApp("{openPackage:''}");
		assertEquals("该应用缺少必要的Android包名，请联系管理员解决", toast());
	}

	/** J50: query, execute with and without params (a list, or an array whose values may hold commas), a batch in one
	 *  transaction; a bad argument; bad SQL reaches fCallback. */
	@Test
	public void rawSql() throws Exception {
		SQLiteFunc sql = open("zhangsan", "sqLitefunc");
		sql.executeQuery("{sql:'select fid, title from fdatas where key=?',params:'todo',sCallback:'rows'}");
		// Rows come back as a JSON array of column-to-value objects, wrapped in single quotes as a
		// script string.
		assertEquals("'[{\"fid\":\"102_h5\",\"title\":\"待办\"}]'", host.js(page, "rows", 3000));
		sql.execute("{sql:'create table if not exists page_note (id text, body text)',sCallback:'made'}");
		assertEquals("'true'", host.js(page, "made", 3000));
		// A params string is split on commas, so 'n1,开会' binds two values.
		sql.execute("{sql:'insert into page_note values (?, ?)',params:'n1,开会',sCallback:'put'}");
		assertEquals("'true'", host.js(page, "put", 3000));
		// Each statement is paired with the params array at the same index, and the batch runs in
		// one transaction; the update gives n1 the body 会议.
		sql.executeSqls("{sql:['insert into page_note values (?, ?)','update page_note set body=? where id=?'],"
				+ "params:[['n2','出差'],['会议','n1']],sCallback:'batch'}");
		assertEquals("'true'", host.js(page, "batch", 3000));
		sql.executeSqls("{sql:['create index if not exists page_note_id on page_note (id)'],sCallback:'batch'}");
		assertEquals("'true'", host.js(page, "batch", 3000));
		sql.executeQuery("{sql:'select id, body from page_note order by id',sCallback:'rows'}");
		assertEquals("'[{\"id\":\"n1\",\"body\":\"会议\"},{\"id\":\"n2\",\"body\":\"出差\"}]'", host.js(page, "rows", 3000));
		sql.execute("not json");
		assertEquals("参数错误", toast());
		// An array of params binds each element whole, so the comma inside '上午,下午' is kept.
		sql.execute("{sql:'insert into page_note values (?, ?)',params:['n3','上午,下午'],sCallback:'put'}");
		assertEquals("'true'", host.js(page, "put", 3000));
		sql.executeQuery("{sql:'select body from page_note where id=?',params:['n3'],sCallback:'rows'}");
		assertEquals("'[{\"body\":\"上午,下午\"}]'", host.js(page, "rows", 3000));
		// Unknown column: the database error text, which names no_column, reaches fCallback.
		sql.executeQuery("{sql:'select * from page_note where id=\\'n9\\' and no_column=1',fCallback:'bad'}");
		assertTrue(host.js(page, "bad", 3000).contains("no_column"));
	}

	/** J51: chat to a colleague (the picker cancelled gives fCallback), share a card to my PC, create a group, rename
	 *  it, add and kick members, all on the stand-in IM host; a callback that is not a plain name is never called. */
	@Test
	public void imCalls() throws Exception {
		ImFunc im = open("zhangsan", "imfunc");
		im.chatTo("{id:'lisi',name:'李四',type:0,sCallback:'chat'}");
		assertEquals("lisi", next(page, ChatActivity.class).getIntent().getStringExtra("id"));
		// answer unquotes the callback's string argument and then parses it as JSON.
		assertEquals("跳转成功", answer(page, "chat").getString("msg"));
		// Without an id the chat-target picker opens; cancelling it answers fCallback with
		// "cancel".
		im.chatTo("{fCallback:'noChat'}");
		next(page, ChooseChatUserActivity.class).findViewById(R.id.btn_cancel).performClick();
		assertEquals("cancel", answer(page, "noChat").getString("msg"));
		im.shareMsg("{title:'季度报告',content:'销售额增长',url:'" + APP + "/h5/news/index.html',type:'url',sCallback:'shared'}");
		next(page, ChooseChatUserActivity.class).findViewById(R.id.llayout_pc).performClick();
		assertEquals("分享成功", answer(page, "shared").getString("msg"));
		im.createGroup("{name:'项目组',mems:[{id:'lisi',name:'李四'},{id:'wangwu',name:'王五'}],sCallback:'made'}");
		// createGroup answers with the new group's id, which all the later group calls use.
		String gid = answer(page, "made").getString("id");
		im.updateGroupInfo("{id:'" + gid + "',name:'项目二组',sCallback:'renamed'}");
		assertEquals("修改成功", answer(page, "renamed").getString("msg"));
		im.addGroupMembers("{id:'" + gid + "',mems:[{id:'zhaoliu',name:'赵六'}],sCallback:'added'}");
		assertEquals("添加成功", answer(page, "added").getString("msg"));
		im.kickGroupMembers("{id:'" + gid + "',mems:[{id:'wangwu',name:'王五'}],sCallback:'kicked'}");
		answer(page, "kicked");
		String lisi = ImUsers.token("lisi"); // another member's client
		// Read from another member's session, the group shows its new name.
		JSONObject l = ImUsers.mchl(lisi, "/api/v1/chat_group/group_list", "{\"type_status\":2}");
		assertTrue(l.toString().contains("{\"id\":\"" + gid + "\",\"name\":\"项目二组\""));
		JSONArray mems = ImUsers.mchl(lisi, "/api/v1/chat_group/groupEmpList", "{\"id\":\"" + gid + "\"}").getJSONArray("list");
		// The creator comes first, zhaoliu was added and wangwu kicked, leaving exactly these
		// three ids in order.
		assertEquals("[zhangsan, lisi, zhaoliu]", List.of(mems.getJSONObject(0).get("id"), mems.getJSONObject(1).get("id"),
				mems.getJSONObject(2).get("id")).toString());
		im.updateGroupInfo("{id:'" + gid + "',name:'x',sCallback:'alert(1);x'}");
		// A callback that is not a plain function name is never called, so no function named alert
		// is called within 2 s.
		assertNull(host.js(page, "alert", 2000));
		im.createGroup("{name:'讨论组'}"); // no members: they are picked first
		// Finishing the picker leaves the page current again.
		next(page, AddressBookActivity.class).finish();
	}

	/** J52: each kind of file opens in its viewer, others by intent; a missing file says so. */
	@Test
	public void openFileByType() throws Exception {
		AccessoryFunc acc = open("lisi", "accessoryfunc");
		File dir = new File(FilePathUtils.getDefaultFilePath());
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("readme.txt"));
			z.write("hello".getBytes());
		}
		// Each name is written with the data at the same index; only the png, txt and zip files
		// need real content.
		String[] names = {"a.png", "b.txt", "c.zip", "d.amr", "e.apk", "f.pdf"};
		byte[][] data = {png(0xff0000), "text".getBytes(), zip.toByteArray(), new byte[] {1}, new byte[] {1}, new byte[] {1}};
		for (int i = 0; i < names.length; i++) {
			write(dir, names[i], data[i]);
		}
		acc.openFile("{filePath:'" + dir + "/a.png'}");
		assertEquals(List.of(dir + "/a.png"), next(page, ImageViewPagerActivity.class).getIntent().getStringArrayListExtra("path"));
		acc.openFile("{filePath:'" + dir + "/b.txt'}");
		// The text reader's title is the file name without its extension.
		assertEquals("b", next(page, AccessLookTXTActivity.class).getIntent().getStringExtra("title"));
		acc.openFile("{filePath:'" + dir + "/c.zip'}");
		Activity zipped = next(page, AccessLookZipActivity.class);
		// The zip viewer lists the archive's entry, readme.txt.
		assertTrue(host.waitFor(() -> Host.texts(zipped.getWindow().getDecorView()).contains("readme.txt"), 5000));
		acc.openFile("{filePath:'" + dir + "/d.amr'}");
		// An amr file opens in the record dialog, not in an activity.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AccessRecordDialog);
		acc.openFile("{filePath:'" + dir + "/e.apk'}");
		acc.openFile("{filePath:'" + dir + "/f.pdf'}");
		host.pump(200);
		// File types with no viewer in the app go out as implicit intents carrying their MIME
		// type.
		for (String type : new String[] {"application/vnd.android.package-archive", "application/pdf"}) {
			assertTrue(type, host.implicit.stream().anyMatch(it -> type.equals(it.getType())));
		}
		acc.openFile("{type:'WEBSITE',filePath:'" + FilePathUtils.getDefaultUnzipFile() + "/notice/index.html'}");
		WebViewActivity site = next(page, WebViewActivity.class);
		// The WEBSITE type opens the given html path in a new WebViewActivity.
		assertTrue(site.getIntent().getStringExtra("htmlPath").endsWith("/unzip/notice/index.html"));
		acc.openFile("{filePath:'" + dir + "/none.txt'}");
		assertEquals("文件不存在！", toast());
		// Truncated JSON raises the parameter-error toast.
		acc.openFile("{filePath:");
		assertEquals("参数错误", toast());
	}

	/** The JSON text an imfunc callback carries (a quoted JS string). */
	private JSONObject answer(Activity page, String fn) throws Exception {
		// host.js gives a script literal; JSONTokener turns the quoted text into a Java String
		// before it is parsed as an object.
		return new JSONObject((String) new JSONTokener(host.js(page, fn, 15000)).nextValue());
	}

	private static String sha1(byte[] b) throws Exception {
		// Lower-case hex of the SHA-1 digest, 40 characters, used as the sha key in imFiles and in
		// the download records.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(b));
	}

	private static byte[] png(int rgb) throws Exception {
		// A 48x48 picture in a single colour; different colours give different bytes, and so
		// different sha keys.
		BufferedImage im = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 48 * 48; i++) {
			im.setRGB(i % 48, i / 48, rgb);
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "png", o);
		return o.toByteArray();
	}

	/**
	 * Writes data to name in dir, replacing any earlier file, and closes the stream even when the
	 * write fails.
	 */
	private static void write(File dir, String name, byte[] data) throws Exception {
		try (FileOutputStream o = new FileOutputStream(new File(dir, name))) {
			o.write(data);
		}
	}
}
