package com.selvono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the start and the tests: launches each activity and service the app
 * starts, binds Paho's MqttService, delivers time while background threads work, and saves screens.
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
	/** The activity that started each running activity for a result, as Android returns results to it. */
	private final Map<Activity, Activity> callers = new HashMap<>();

	public Host() {
		// The mchl and MQTT defaults are fixed addresses: point them at this machine.
		PreferenceUtils.getInstance().putString("mchl_host_key", "127.0.0.1:10010/mchl/jsse");
		PreferenceUtils.getInstance().putString("mqtt_server_key", "tcp://127.0.0.1:17772");
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
				mqtt.onBind(new Intent()));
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
		// The starts are recorded newest first: take them in the order the app made them.
		List<Intent> started = new ArrayList<>();
		List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
		while ((it = shadowApp.getNextStartedActivity()) != null) {
			started.add(0, it);
			forResult.add(0, ReflectionHelpers.callInstanceMethod(Shadow.extract(ReflectionHelpers.callInstanceMethod(
					RuntimeEnvironment.getActivityThread(), "getInstrumentation")), "getNextStartedActivityForResult"));
		}
		for (int i = 0; i < started.size(); i++) {
			it = started.get(i);
			ShadowActivity.IntentForResult r = forResult.get(i);
			if (it.getComponent() == null) {
				implicit.add(it);
				continue;
			}
			Activity top = current();
			// A single-top start of the activity already on top goes to its onNewIntent.
			if (top != null && top.getClass().getName().equals(it.getComponent().getClassName())
					&& (it.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
				for (ActivityController<? extends Activity> ac : activities) {
					if (ac.get() == top) {
						ac.newIntent(it);
					}
				}
				continue;
			}
			try {
				Activity a = launch((Class<Activity>) Class.forName(it.getComponent().getClassName()), it);
				if (r != null && r.intent == it && r.requestCode >= 0 && top != null) {
					callers.put(a, top);
				}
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
		for (ActivityController<? extends Activity> ac : activities) {
			Activity a = ac.get();
			if (a.isFinishing() && !a.isDestroyed()) {
				Activity caller = callers.remove(a);
				if (caller != null && !caller.isDestroyed()) {
					shadowOf(caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
				ac.pause().stop().destroy();
			}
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
