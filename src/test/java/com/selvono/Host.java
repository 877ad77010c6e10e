package com.selvono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import com.selvono.data.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadow.api.Shadow;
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
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/** Paho's service the app binds; its onDestroy ends every MQTT connection the app made. */
	public final MqttService mqtt = Robolectric.setupService(MqttService.class);
	/** Intents with no component that the app started (dialler, installer, mail chooser), for the run to read. */
	public final List<Intent> implicit = new ArrayList<>();
	/** Who started an activity or an implicit intent for a result, to have the result back. */
	private final Map<Object, Activity> resultTo = new HashMap<>();

	public Host() {
		// The mchl and MQTT defaults are fixed addresses: point them at this machine.
		PreferenceUtils.getInstance().putString("mchl_host_key", "127.0.0.1:10010/mchl/jsse");
		PreferenceUtils.getInstance().putString("mqtt_server_key", "tcp://127.0.0.1:17772");
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
				mqtt.onBind(new Intent()));
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
	}

	public <T extends Activity> T launch(Class<T> c) {
		return launch(c, new Intent(app, c));
	}

	public <T extends Activity> T launch(Class<T> c, Intent intent) {
		ActivityController<T> ac = Robolectric.buildActivity(c, intent);
		activities.add(ac);
		ac.setup();
		return ac.get();
	}

	/** The newest activity that is still running. */
	public Activity current() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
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
		long end = System.currentTimeMillis() + ms;
		while (true) {
			step();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return cond.getAsBoolean();
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent it;
		while ((it = shadowApp.getNextStartedActivity()) != null) {
			Activity caller = requestCode(it) >= 0 ? current() : null;
			if (it.getComponent() == null) {
				implicit.add(it);
				resultTo.put(it, caller);
				continue;
			}
			try {
				resultTo.put(launch((Class<Activity>) Class.forName(it.getComponent().getClassName()), it), caller);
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
			ServiceController<? extends Service> sc = services.remove(classOf(it));
			if (sc != null) {
				sc.destroy();
			}
		}
		while ((it = shadowApp.getNextStartedService()) != null) {
			try {
				Class<? extends Service> c = (Class) Class.forName(it.getComponent().getClassName());
				ServiceController<? extends Service> sc = services.get(c);
				if (sc == null) {
					sc = Robolectric.buildService(c, it).create();
					services.put(c, sc);
				}
				sc.withIntent(it).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		List<Activity> finished = new ArrayList<>();
		for (ActivityController<? extends Activity> ac : activities) {
			Activity a = ac.get();
			if (a.isFinishing() && !a.isDestroyed()) {
				ac.pause().stop().destroy();
				finished.add(a);
			}
		}
		// A finished activity's result goes to the one that started it for a result.
		for (Activity a : finished) {
			Activity caller = resultTo.remove(a);
			if (caller != null && !caller.isDestroyed()) {
				shadowOf(caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
		}
	}

	/** The request code the intent was started with, -1 when no result is wanted. */
	private static int requestCode(Intent it) {
		Object si = Shadow.extract(ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation"));
		return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(si, "getTargetAndRequestCodeForIntent",
				ClassParameter.from(Intent.class, it)), "requestCode");
	}

	/** Plays the camera app: saves photo to the output file of the last capture intent and returns RESULT_OK. */
	public void takePhoto(Bitmap photo) {
		step();
		Intent it = null;
		for (Intent i : implicit) {
			it = MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()) ? i : it;
		}
		Uri out = it.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream o = new FileOutputStream(out.getPath())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(resultTo.remove(it)).receiveResult(it, Activity.RESULT_OK, new Intent());
	}

	/**
	 * The media store as far as apps of targetSdk < 30 meet it: starting a capture intent with a
	 * file:// output has the platform scan that file, and the scan hands back the file's Uri.
	 */
	public static final class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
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
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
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

	/** Types name and password into the login screen and taps its login button. */
	public static void typeLogin(Activity login, String name, String pwd) {
		((EditText) login.findViewById(R.id.text_user)).setText(name);
		((EditText) login.findViewById(R.id.text_pwd)).setText(pwd);
		login.findViewById(R.id.login_btn).performClick();
	}

	private static void collectTexts(View v, StringBuilder out) {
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
