package com.selvono;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selvono.access.AccessInstance;
import com.selvono.activity.LoginActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.activity.WelcomeActivity;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.stub.StubServer;
import com.selvono.utils.AppManager;
import com.selvono.utils.LoginUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the system's part for the start and the tests: launches each activity and service the app
 * starts, binds Paho's MqttService, delivers time while background threads work, and saves screens;
 * returns activity results to the activity that asked, and plays the camera app (takePhoto).
 */
public final class Host {

	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Kept in launch order; current() searches from the end.
	 */
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * Keyed by class, so each service class has one instance; start order is kept.
	 */
	public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/** Paho's service the app binds; its onDestroy ends every MQTT connection the app made. */
	public final MqttService mqtt = Robolectric.setupService(MqttService.class);
	/** Intents with no component, or for another app's, that the app started (dialler, installer, mail chooser), for the run to read. */
	public final List<Intent> implicit = new ArrayList<>();
	/** Each launched activity and the activity that was showing when it was started. */
	private final Map<Activity, Activity> callers = new HashMap<>();
	/** The media store the app asks. */
	public final MediaScanner media;

	public Host() {
		pointAtThisMachine();
		// Every bindService to MqttService gets the binder of the one mqtt instance.
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
				mqtt.onBind(new Intent()));
		// Registered under MediaStore.AUTHORITY, so the app's media store calls land here.
		media = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** The media scanner as the app meets it: a file:// photo target is scanned first, and stays that file; a clip
	 *  another app recorded has its row in rows. */
	public static class MediaScanner extends ContentProvider {
		/** The file path of each content Uri the store has a row for. */
		public final Map<Uri, String> rows = new HashMap<>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Any method gets a file Uri of arg under EXTRA_STREAM, so a scanned path stays that file.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * Unknown Uris give null; a known one gives one row holding its DATA path.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			if (!rows.containsKey(uri)) {
				return null;
			}
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			c.addRow(new Object[] {rows.get(uri)});
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Nothing is stored, and inserts return null.
		 */
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** The mchl and MQTT defaults are fixed addresses: points their settings at this machine. */
	public static void pointAtThisMachine() {
		// resetSingletons drops PreferenceUtils' instance, so these have to be written again after
		// it; the constructor does that.
		PreferenceUtils.getInstance().putString("mchl_host_key", "127.0.0.1:10010/mchl/jsse");
		PreferenceUtils.getInstance().putString("mqtt_server_key", "tcp://127.0.0.1:17772");
	}

	public <T extends Activity> T launch(Class<T> c) {
		return launch(c, new Intent(app, c));
	}

	public <T extends Activity> T launch(Class<T> c, Intent intent) {
		// Taken before the new controller is added, because current() would otherwise return the
		// new activity.
		Activity caller = current();
		ActivityController<T> ac = Robolectric.buildActivity(c, intent);
		activities.add(ac);
		callers.put(ac.get(), caller);
		ac.setup();
		return ac.get();
	}

	/** The newest activity that is still running. */
	public Activity current() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
			// Finishing activities are skipped, so a screen that called finish stops counting
			// before step destroys it.
			if (!a.isFinishing() && !a.isDestroyed()) {
				return a;
			}
		}
		return null;
	}

	/** Delivers ms of time in steps, starting what the app asked for after each step. */
	public void pump(long ms) {
		waitFor(() -> false, ms);
	}

	/** Delivers time until cond holds or ms pass; returns cond. */
	public boolean waitFor(BooleanSupplier cond, long ms) {
		// ms is wall-clock time. Each step moves the main looper 50 ms while each sleep is only 20
		// ms, so the app's clock runs ahead of the wall clock.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			step();
			// cond is checked after each step, so it always gets at least one step.
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interruption ends the wait with cond's current value.
				return cond.getAsBoolean();
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void step() {
		// Posted work runs first, so whatever it starts is handled in this same step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent it;
		// The starts are recorded newest first: take them in the order the app made them.
		List<Intent> started = new ArrayList<>();
		while ((it = shadowApp.getNextStartedActivity()) != null) {
			// add(0) reverses the newest-first order.
			started.add(0, it);
		}
		for (Intent next : started) {
			// Implicit and foreign starts are only recorded, never launched.
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
				implicit.add(next);
				continue;
			}
			Activity top = current();
			// A single-top start of the activity already on top goes to its onNewIntent.
			if (top != null && top.getClass().getName().equals(next.getComponent().getClassName())
					&& (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
				for (ActivityController<? extends Activity> ac : activities) {
					if (ac.get() == top) {
						ac.newIntent(next);
					}
				}
				continue;
			}
			try {
				// launch records the current top as the caller, for results.
				launch((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// Alarms that fall due fire as on a device: RTC ones by the wall clock, the others by elapsed time.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
			if (a.getTriggerAtMs() <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
				alarms.fireAlarm(a);
			}
		}
		// Stops first: the app restarts a service as stop-then-start (ServiceManager.startService).
		while ((it = shadowApp.getNextStoppedService()) != null) {
			// classOf is null without a component, and removing null finds nothing.
			ServiceController<? extends Service> sc = services.remove(classOf(it));
			if (sc != null) {
				sc.destroy();
			}
		}
		while ((it = shadowApp.getNextStartedService()) != null) {
			try {
				// Only explicit service intents are handled here.
				Class<? extends Service> c = (Class) Class.forName(it.getComponent().getClassName());
				ServiceController<? extends Service> sc = services.get(c);
				// An existing instance is reused. onCreate runs once, and each start gets
				// onStartCommand with flags 0 and start id 1.
				if (sc == null) {
					sc = Robolectric.buildService(c, it).create();
					services.put(c, sc);
				}
				sc.withIntent(it).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		for (ActivityController<? extends Activity> ac : activities) {
			Activity a = ac.get();
			if (a.isFinishing() && !a.isDestroyed()) {
				// The result goes back before the destroy, and only when the activity was started
				// for a result and has a caller.
				if (requestCode(a.getIntent()) >= 0 && callers.get(a) != null) {
					shadowOf(callers.get(a)).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
				ac.pause().stop().destroy();
			}
		}
	}

	/** The request code the app started this intent with (-1 without one or when the app did not start it). */
	private static int requestCode(Intent it) {
		// Any reflection failure counts as no request code.
		try {
			Object si = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
			return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(si, "getTargetAndRequestCodeForIntent",
					ClassParameter.from(Intent.class, it)), "requestCode");
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** Answers a request the app sent out of itself (camera, crop) as the other app would, to the newest screen. */
	public void answer(Intent request, int resultCode, Intent data) {
		// step follows, so any start the result triggers is handled.
		shadowOf(current()).receiveResult(request, resultCode, data);
		step();
	}

	/** Plays the camera: saves a photo of one colour where the app asked, and returns OK. */
	public void takePhoto(Intent capture, int color) {
		// Writes a 320 x 240 JPEG; EXTRA_OUTPUT must be a Uri with a file path.
		Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		answer(capture, Activity.RESULT_OK, new Intent());
	}

	/** Plays the crop app: returns the asked image scaled to outputX x outputY as the "data" bitmap. */
	public void crop(Intent crop) {
		Bitmap src = BitmapFactory.decodeFile(crop.getData().getPath());
		// outputX and outputY must both be set above 0, because Bitmap rejects a zero size.
		Bitmap out = Bitmap.createScaledBitmap(src, crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), true);
		answer(crop, Activity.RESULT_OK, new Intent().putExtra("data", out));
	}

	private static Class<?> classOf(Intent it) {
		try {
			return Class.forName(it.getComponent().getClassName());
		} catch (Exception e) {
			return null;
		}
	}

	/** Saves a PNG of the activity's screen to target/screens/ and returns its visible texts. */
	public String screenshot(Activity a, String name) {
		View root = a.getWindow().getDecorView();
		// A fixed 480 x 800 gives every screenshot the same size.
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative to the working directory.
		File f = new File("target/screens", name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		String texts = texts(root);
		System.out.println("screen " + f.getPath() + ":" + texts);
		return texts;
	}

	/** The texts of the visible TextViews under v, each in brackets. */
	public static String texts(View v) {
		StringBuilder out = new StringBuilder();
		collectTexts(v, out);
		return out.toString();
	}

	/** The texts of the notifications posted under title. */
	public List<String> notifications(String title) {
		List<String> texts = new ArrayList<>();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// Notifications without EXTRA_TEXT add null.
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				texts.add(n.extras.getString(Notification.EXTRA_TEXT));
			}
		}
		return texts;
	}

	/** Types name and password into the login screen and taps its login button. */
	public static void typeLogin(Activity login, String name, String pwd) {
		((EditText) login.findViewById(R.id.text_user)).setText(name);
		((EditText) login.findViewById(R.id.text_pwd)).setText(pwd);
		login.findViewById(R.id.login_btn).performClick();
	}

	/** Logs user in on the login screen, launched, and waits for the main screen. */
	public MainFragmentActivity login(String user) {
		typeLogin(launch(LoginActivity.class), user, "123456");
		return mainScreen();
	}

	/** Starts the app at its welcome screen, logs user in on the login screen it opens, and waits for the main screen. */
	public MainFragmentActivity startAndLogin(String user) {
		launch(WelcomeActivity.class);
		assertTrue("login screen", waitFor(() -> current() instanceof LoginActivity, 10000));
		typeLogin(current(), user, "123456");
		return mainScreen();
	}

	private MainFragmentActivity mainScreen() {
		// Waits up to 60 s of wall-clock time; the failure message carries the screen's texts.
		boolean shown = waitFor(() -> current() instanceof MainFragmentActivity, 60000);
		assertTrue("no main screen: " + current() + (current() == null ? "" : texts(current().getWindow().getDecorView())), shown);
		pump(1000); // the fetches on entering the main screen end
		return (MainFragmentActivity) current();
	}

	/** Starts the stand-in backend (once a run) and a host for this test's app on fresh singletons, as a new
	 *  process: of those already made, only the push centre this app made as it started (with its listeners) stays. */
	public static Host freshApp() throws Exception {
		StubServer.start();
		// Read before the reset clears it, and put back only when its context field ct is this
		// run's application.
		MsgSyncCenter started = ReflectionHelpers.getStaticField(MsgSyncCenter.class, "self");
		resetSingletons();
		if (started != null && ReflectionHelpers.getField(started, "ct") == RuntimeEnvironment.getApplication()) {
			ReflectionHelpers.setStaticField(MsgSyncCenter.class, "self", started);
		}
		return new Host();
	}

	/** Ends this test's push service and screens, and resets the singletons for the next test's app. Its push centre
	 *  first stops reporting kicks: a later login of the same user would make it report one to AppContext's
	 *  instance, by then the next test's app. */
	public void end() {
		// The MQTT connections end before the push centre's listener is removed.
		mqtt.onDestroy();
		MsgSyncCenter push = ReflectionHelpers.getStaticField(MsgSyncCenter.class, "self");
		if (push != null) {
			push.addDwlineListener(null);
		}
		// The rows the notice and file-transfer timers hold back are written in this test: written later, they would
		// open the IM database's singleton on this app's files for the next test.
		Object notices = ReflectionHelpers.getStaticField(com.selvono.im.manager.NoticeManager.class, "noticeManager");
		Object files = ReflectionHelpers.getStaticField(com.selvono.im.manager.IMFileManager.class, "manager");
		// Waits up to 5 s for both pending maps to empty; the outcome is not checked.
		waitFor(() -> (notices == null || ReflectionHelpers.<Map<?, ?>>getField(notices, "mapInsert").isEmpty())
				&& (files == null || ReflectionHelpers.<Map<?, ?>>getField(files, "mapSave").isEmpty()), 5000);
		pump(200);
		resetSingletons();
	}

	/** Singletons outlive a test's application: clears them, as a new process starts on fresh ones. */
	public static void resetSingletons() {
		// Each entry names a class under com.selvono and one of its static fields; a class that
		// cannot be found throws.
		for (String f : new String[] {"data.PreferenceUtils#instance", "data.db.DbOpenHelper#instance",
				"msgsync.DbOpenHelper#instance", "msgsync.MsgSyncCenter#self", "msgsync.EncryptCenter#instance",
				"im.manager.UserManager#userManager", "im.db.DBManager#dBManager", "im.db.ImSQLiteOpenHelper#mInstance",
				"im.manager.GroupManager#ct", "im.manager.GroupManager#groupManager", "im.manager.GroupManager#manager",
				"im.manager.MessageManager#messageManager", "im.manager.MessageManager#manager",
				"im.manager.NoticeManager#noticeManager", "im.manager.IMMsgCenter#mainContext", "im.manager.IMFileManager#manager",
				"im.util.MediaRecordUtil#instance",
				"utils.IMFileManager#manager", "utils.FilePathUtils#instance", "utils.ToastUtil#toast", "utils.KndDownLoadManager#mInstance",
				"network.manager.RequestTask#mCookies", "network.manager.UploadUtil#instance", "access.AccessInstance#instance"}) {
			String[] cf = f.split("#");
			try {
				ReflectionHelpers.setStaticField(Class.forName("com.selvono." + cf[0]), cf[1], null);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		LoginUtil.isLogin = false;
		AccessInstance.isShowScan = false;
		DataCache.getInstance().clear();
		AppManager.getAppManager().finishAllActivity(false);
	}

	/** Shows text as a QR code (null: no code) to the scanner's camera in one preview frame. */
	public static void showQr(Activity scanner, String text) {
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		int w = 240;
		Camera.Parameters p = camera.getParameters();
		p.setPreviewSize(w, w);
		camera.setParameters(p);
		// NV21 layout: a w × w luma plane, then half as many chroma bytes, so 57600 + 28800 =
		// 86400 for 240. 128 is neutral chroma, so the frame is plain grey.
		byte[] frame = new byte[w * w * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		try {
			BitMatrix m = text == null ? null
					: new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, w, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
			for (int i = 0; m != null && i < w * w; i++) {
				// Row is i / w and column is i % w; dark modules become luma 0, light ones 255.
				frame[i] = m.get(i % w, i / w) ? 0 : (byte) 255;
			}
		} catch (WriterException e) {
			throw new RuntimeException(e);
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/** Installs another app with a launcher screen, as the device would have it. */
	public void install(String pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(pi);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		// The launcher activity is named pkg + ".Main" and resolves only for a launcher intent set
		// to pkg.
		ri.activityInfo.name = pkg + ".Main";
		ri.activityInfo.applicationInfo = pi.applicationInfo;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
	}

	/** The system WebView of a page the app opened (TBS falls back to one): pages and javascript: calls load there. */
	public static android.webkit.WebView webView(Activity page) {
		return find(page.getWindow().getDecorView(), android.webkit.WebView.class);
	}

	/** The object the page's host registered for its script under this name (kndfunc, sqLitefunc, imfunc...):
	 *  no script runs here, so a test plays the page by calling it. */
	@SuppressWarnings("unchecked")
	public static <T> T bridge(Activity page, String name) {
		return (T) shadowOf(webView(page)).getJavascriptInterface(name);
	}

	/** Delivers time until the app calls the page's script function fn (loads javascript:fn(...)); returns the
	 *  text between the brackets of the oldest such call not yet read, or null. Needs PageView in @Config(shadows). */
	public String js(Activity page, String fn, long ms) {
		// Without PageView among the shadows, this cast fails.
		List<String> loads = ((PageView) Shadow.extract(webView(page))).loads;
		String head = "javascript:" + fn + "(";
		String[] got = new String[1];
		waitFor(() -> {
			for (String u : loads) {
				if (u.startsWith(head)) {
					// The list iterates over a snapshot, so removing here is allowed; each call
					// found is read only once.
					loads.remove(u);
					// lastIndexOf keeps inner brackets: "javascript:fn(f(1))" gives "f(1)".
					got[0] = u.substring(head.length(), u.lastIndexOf(')'));
					return true;
				}
			}
			return false;
		}, ms);
		// Returns null when no call came within ms.
		return got[0];
	}

	/** The system WebView's shadow that keeps every URL the app loads into a page, oldest first. */
	@Implements(android.webkit.WebView.class)
	public static class PageView extends ShadowWebView {
		public final List<String> loads = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url, Map<String, String> headers) {
			super.loadUrl(url, headers);
			// Recorded after the load, in call order.
			loads.add(url);
		}
	}

	/** The first view of type c in v's tree, or null. */
	public static <T> T find(View v, Class<T> c) {
		// Depth-first, parent before children.
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private static void collectTexts(View v, StringBuilder out) {
		// A hidden view's whole subtree is skipped, INVISIBLE as well as GONE.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(" [").append(((TextView) v).getText()).append(']');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
