/*
 * Drives the profile, own-profile editing and settings screens through the host inherited from
 * JobTestBase: it clicks views, pumps the main looper and polls conditions with timeouts.
 * editOwnProfile changes the "zhaoliu" employee record that StubServer keeps. setUp therefore
 * snapshots that record and tearDown writes it back, so the other tests see the original data in
 * any run order. Intents that leave the app are read from host.implicit. sent() empties that list
 * before each tap, so exactly one intent can be asserted.
 */
package com.selvono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.google.gson.JsonObject;
import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.activity.fragment.EmpInfoFragment;
import com.selvono.im.activity.ChatActivity;
import com.selvono.stub.StubServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J27 profile view, J28 editing one's own profile, J29 settings hub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends JobTestBase {

	/**
	 * The StubServer's own employee map, not a copy, so anything the server writes during a test
	 * can be asserted here.
	 */
	private Map<String, JsonObject> emps;
	private JsonObject saved;

	@Before
	public void setUp() throws Exception {
		emps = ReflectionHelpers.getStaticField(StubServer.class, "emps");
		// A deep copy, so the server's in-place edits to the live record cannot reach the
		// snapshot.
		saved = emps.get("zhaoliu").deepCopy();
	}

	@After
	public void tearDown() throws Exception {
		// Restores in place rather than putting a new object into the map, so anything still
		// holding the live record sees the old values. Clearing first drops keys the test added.
		emps.get("zhaoliu").entrySet().clear();
		saved.entrySet().forEach(e -> emps.get("zhaoliu").add(e.getKey(), e.getValue()));
	}

	/** J27: one's own profile from the Me tab; another's with call, mail and message. */
	@Test
	public void profileOfSelfAndOther() {
		MainFragmentActivity m = host.startAndLogin("zhangsan");
		m.findViewById(R.id.main_btn_me).performClick();
		// The department text is awaited because it marks the end of the profile load; after it,
		// the other fields are read without waiting.
		assertTrue(host.waitFor(() -> "信息部".equals(text(m, R.id.tv_dept)), 10000));
		assertEquals("张三", text(m, R.id.tv_name));
		assertEquals("工程师", text(m, R.id.tv_job));
		assertEquals("今天也要加油", text(m, R.id.tv_sign));
		assertEquals(View.VISIBLE, m.findViewById(R.id.llayout_set).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.btn_send_msg).getVisibility());
		m.findViewById(R.id.llayout_phone).performClick(); // one's own number is edited, not dialled
		host.pump(300);
		assertTrue(host.current() instanceof InputActivity);
		// Finishing InputActivity returns to the Me tab before the other profile is opened.
		host.current().finish();
		host.pump(300);

		// An "id" extra makes EmpInfoFragment show that employee rather than the signed-in one, so
		// the settings row is hidden and the message button works.
		Activity p = host.launch(DefaultFragmentActivity.class, new Intent(host.app, DefaultFragmentActivity.class)
				.putExtra("fragment", EmpInfoFragment.class.getName()).putExtra("id", "lisi"));
		assertTrue(host.waitFor(() -> "经理".equals(text(p, R.id.tv_job)), 10000));
		assertEquals(View.GONE, p.findViewById(R.id.llayout_set).getVisibility());
		assertEquals("tel:0592-5550002", sent(p, R.id.llayout_telephone).getDataString());
		assertEquals(Intent.ACTION_DIAL, sent(p, R.id.llayout_phone).getAction());
		// sent() left only the dial intent in the list, so index 0 is that intent.
		assertEquals("tel:13800000002", host.implicit.get(0).getDataString());
		assertEquals(Intent.ACTION_CHOOSER, sent(p, R.id.llayout_mail).getAction());
		// The chooser wraps the SENDTO intent as its EXTRA_INTENT.
		Intent mail = host.implicit.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:lisi@corp.example", mail.getDataString());
		p.findViewById(R.id.btn_send_msg).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof ChatActivity, 5000));
		assertEquals("lisi", host.current().getIntent().getStringExtra("id"));
		assertEquals(0, host.current().getIntent().getIntExtra("type", -1));
	}

	/** J28: avatar by camera and crop, phone and signature through InputActivity; all kept by the server. */
	@Test
	public void editOwnProfile() {
		MainFragmentActivity m = host.startAndLogin("zhaoliu");
		m.findViewById(R.id.main_btn_me).performClick();
		assertTrue(host.waitFor(() -> "华东销售组".equals(text(m, R.id.tv_dept)), 10000));

		// Emptied so that the camera intent is at index 0.
		host.implicit.clear();
		m.findViewById(R.id.iv_head).performClick(); // first the camera cancelled: nothing follows
		host.pump(300);
		// The first row of the avatar dialog is the one that sends the capture intent.
		item(ShadowDialog.getLatestDialog(), 0);
		host.pump(300);
		Intent camera = host.implicit.remove(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		host.answer(camera, Activity.RESULT_CANCELED, null);
		// A cancelled capture must not start a crop.
		assertTrue(host.implicit.isEmpty());
		m.findViewById(R.id.iv_head).performClick();
		host.pump(300);
		item(ShadowDialog.getLatestDialog(), 0);
		host.pump(300);
		// The photo is filled with rgb(200, 40, 40), the colour isRed checks for.
		host.takePhoto(host.implicit.remove(0), Color.rgb(200, 40, 40));
		Intent crop = host.implicit.remove(0);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// outputX of 150 is the bitmap width isRed requires.
		assertEquals(150, crop.getIntExtra("outputX", 0));
		host.crop(crop);
		// The upload is confirmed on the server's record, whose image address gets the
		// "/img/avatar_zhaoliu_" prefix.
		assertTrue(host.waitFor(() -> emps.get("zhaoliu").get("imageAddress").getAsString().startsWith("/img/avatar_zhaoliu_"), 10000));
		ImageView head = m.findViewById(R.id.iv_head);
		assertTrue(host.waitFor(() -> isRed(head.getDrawable()), 10000));

		m.findViewById(R.id.llayout_phone).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof InputActivity, 3000));
		EditText phone = host.current().findViewById(R.id.edt_single);
		assertEquals("13800000004", phone.getText().toString());
		phone.setText("139123456789"); // 12 digits: cut to the 11 allowed
		host.current().findViewById(R.id.actionbar_right_btn).performClick();
		assertTrue(host.waitFor(() -> "13912345678".equals(text(m, R.id.tv_phone)), 10000));

		m.findViewById(R.id.rlayout_sign).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof InputActivity, 3000));
		Activity in = host.current();
		assertEquals(View.VISIBLE, in.findViewById(R.id.llayout_multi).getVisibility());
		((EditText) in.findViewById(R.id.edt_multi)).setText("专注销售");
		// The limit here is 50 characters: the four-character signature leaves 50 - 4 = 46.
		assertEquals("46字", text(in, R.id.tv_remain));
		in.findViewById(R.id.actionbar_right_btn).performClick();
		assertTrue(host.waitFor(() -> "专注销售".equals(text(m, R.id.tv_sign)), 10000));
		assertEquals("13912345678", emps.get("zhaoliu").get("phone").getAsString());
		assertEquals("专注销售", emps.get("zhaoliu").get("signature").getAsString());

		// No "id" extra, so the signed-in user's profile loads, and it must show the saved avatar,
		// phone and signature.
		Activity again = host.launch(DefaultFragmentActivity.class, new Intent(host.app, DefaultFragmentActivity.class)
				.putExtra("fragment", EmpInfoFragment.class.getName()));
		assertTrue(host.waitFor(() -> isRed(((ImageView) again.findViewById(R.id.iv_head)).getDrawable()), 10000));
		assertEquals("13912345678", text(again, R.id.tv_phone));
		assertEquals("专注销售", text(again, R.id.tv_sign));
		// recreated while the camera is open: the photo still goes to the crop, over one profile
		host.implicit.clear();
		again.findViewById(R.id.iv_head).performClick();
		host.pump(300);
		item(ShadowDialog.getLatestDialog(), 0);
		host.pump(300);
		Intent shot = host.implicit.remove(0);
		// The newest controller belongs to the activity just launched. Recreating it while the
		// capture intent is unanswered checks that the result still reaches the fragment.
		ActivityController<?> ac = host.activities.get(host.activities.size() - 1);
		ac.recreate();
		host.takePhoto(shot, Color.rgb(40, 200, 40));
		assertEquals("com.android.camera.action.CROP", host.implicit.remove(0).getAction());
		// A single child means the recreated activity did not add a second profile fragment.
		assertEquals(1, ((ViewGroup) ac.get().findViewById(R.id.fragment_container)).getChildCount());
	}

	/** J29: Settings from the Me tab: version, no new-version mark when current, and its three entries. */
	@Test
	public void settingsHub() {
		MainFragmentActivity m = host.startAndLogin("zhangsan");
		m.findViewById(R.id.main_btn_me).performClick();
		host.pump(300);
		m.findViewById(R.id.llayout_set).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof DefaultFragmentActivity, 3000));
		Activity s = host.current();
		// The settings screen is the current activity, so its views are read from s rather than
		// from the main activity.
		assertEquals("v 1.0", text(s, R.id.tv_version));
		assertEquals(View.GONE, s.findViewById(R.id.new_iv).getVisibility());
		s.findViewById(R.id.llayout_update).performClick();
		// With no newer version, only this toast follows the update tap.
		assertTrue(host.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 10000));
		s.findViewById(R.id.llayout_skin).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof LoginUIActivity, 3000));
		host.current().finish();
		host.pump(300);
		s.findViewById(R.id.tv_exit).performClick();
		// The logout question is shown in the newest dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(d.getWindow().getDecorView()).contains("确定要注销当前账号吗？"));
		d.findViewById(R.id.btn_negative).performClick(); // not confirmed: still signed in
		host.pump(300);
		assertFalse(d.isShowing());
		// Cancelling leaves the settings screen on top.
		assertTrue(host.current() == s);
	}

	/** Taps v; the one intent it sent out of the app. */
	private Intent sent(Activity a, int v) {
		host.implicit.clear();
		a.findViewById(v).performClick();
		// A short pump lets the click's intent be recorded before the count is checked.
		host.pump(200);
		assertEquals(1, host.implicit.size());
		return host.implicit.get(0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void item(Dialog d, int i) {
		ListView lv = d.findViewById(R.id.lv_content);
		// The row view is built from the adapter with no view to reuse, and the row index is
		// passed as both position and id.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	/** A bitmap of about the photo's colour (the camera saves a JPEG). */
	private static boolean isRed(Drawable d) {
		// Any drawable that does not wrap a bitmap counts as no match.
		if (!(d instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// Only the centre pixel is sampled. A 10-unit tolerance on red and green covers the JPEG's
		// colour drift, for example 200 stored as 195 still passes.
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return b.getWidth() == 150 && Math.abs(Color.red(c) - 200) < 10 && Math.abs(Color.green(c) - 40) < 10;
	}
}
