package com.selvono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.data.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J63 customer support (OpinionOneActivity) and J64 software info (SoftInfoActivity). */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest extends JobTestBase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// J63: phone and e-mail from the server; the rows open the dialler, a mail chooser and the
	// customer-service list (online service).
	@Test
	public void supportContactsDialMailAndOnlineService() {
		host.login("zhangsan");
		Activity a = host.launch(OpinionOneActivity.class);
		// The phone number comes from the server, so the test waits on it; the e-mail then arrives
		// with it.
		assertTrue(host.waitFor(() -> text(a, R.id.servicePhone).equals("400-000-0000"), 10000));
		assertEquals("feedback@corp.example", text(a, R.id.serverEmail));
		host.implicit.clear();
		a.findViewById(R.id.goPhone).performClick();
		host.pump(100);
		a.findViewById(R.id.goEmail).performClick();
		host.pump(100);
		// Two intents, in tap order: the dial first, then the mail chooser.
		assertEquals(2, host.implicit.size());
		assertEquals(Intent.ACTION_DIAL, host.implicit.get(0).getAction());
		assertEquals("tel:400-000-0000", host.implicit.get(0).getDataString());
		// The mailto intent is wrapped inside the chooser's EXTRA_INTENT.
		Intent mail = host.implicit.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, host.implicit.get(1).getAction());
		assertEquals("mailto:feedback@corp.example", mail.getDataString());

		a.findViewById(R.id.goOnLine).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof FeedbackActivity, 3000));
		Activity f = host.current();
		assertTrue(host.waitFor(() -> Host.texts(f.findViewById(R.id.lv)).matches(".*销售支持.*IT服务台.*"), 10000));
	}

	// J64: before a load succeeds the built-in text shows (a failed load keeps it); a load shows
	// the server's text with its line breaks and keeps it for the next opening; the version below.
	@Test
	public void softInfoLoadedAndKept() {
		// Not logged in yet, so the load fails; the 1.5 s pump gives the failure time to land
		// before checking that the built-in text stayed.
		Activity before = host.launch(SoftInfoActivity.class);
		host.pump(1500);
		assertEquals(host.app.getString(R.string.kingnod_duty), text(before, R.id.des_text));
		assertEquals("Version 1.0", text(before, R.id.soft_version));
		host.login("lisi");
		Activity a = host.launch(SoftInfoActivity.class);
		String info = "移动办公 1.0\n示例集团信息部出品";
		assertTrue(host.waitFor(() -> text(a, R.id.des_text).equals(info), 10000));
		// The loaded text is kept under "strValue" so the next opening can show it before loading.
		assertEquals(info, PreferenceUtils.getInstance().getString("strValue", ""));
	}
}
