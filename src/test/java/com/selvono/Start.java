/*
 * Drives the app under Robolectric from the welcome screen through login to the main screen's work
 * tab, saving a Host screenshot at each stage. Credentials come from the "login" system property,
 * and without it the run ends after the login screenshot.
 */
package com.selvono;

import android.app.Activity;

import cn.jomoo.imobile.R;

import com.selvono.activity.LoginActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric against the stand-in backend (started beforehand, see
 * README). `mvn -q test -Dtest=Start -Dlogin=name:password`; screens go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() {
		Host host = new Host();
		host.screenshot(host.launch(WelcomeActivity.class), "1-welcome");
		host.waitFor(() -> host.current() instanceof LoginActivity, 10000);
		Activity login = host.current();
		host.screenshot(login, "2-login");
		String typed = System.getProperty("login");
		if (typed == null || !(login instanceof LoginActivity)) {
			return;
		}
		// A limit of 2 keeps colons in the password: "a:b:c" gives name "a" and password "b:c",
		// and "a" alone gives an empty password.
		String[] np = typed.split(":", 2);
		Host.typeLogin(login, np[0], np.length > 1 ? np[1] : "");
		host.waitFor(() -> host.current() instanceof MainFragmentActivity, 60000);
		host.pump(3000);
		Activity main = host.current();
		host.screenshot(main, "3-" + main.getClass().getSimpleName());
		// The screenshot above is named after whatever screen is current, but the work button is
		// clicked only on the main screen.
		if (main instanceof MainFragmentActivity) {
			main.findViewById(R.id.main_btn_work).performClick();
			host.pump(2000);
			host.screenshot(main, "4-work");
		}
	}
}
