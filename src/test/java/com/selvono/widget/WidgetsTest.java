package com.selvono.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.access.js.KndFunc;
import com.selvono.activity.MyFileActivity;
import com.selvono.widget.calendar.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's dialogs: AlertDialogEx's buttons call the page back, the date picker's wheels turn to a value. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private final Activity a = Robolectric.setupActivity(MyFileActivity.class);

	@Test
	public void pageAlertButtonsCallThePageBack() {
		final List<String> js = new ArrayList<String>();
		KndFunc page = new KndFunc(a, new Handler(Looper.getMainLooper()), js::add, null);
		page.showAlert("{title:'提示',content:'确定删除？',confirmLab:'删除',cancelLab:'取消',confirm:'onOk',cancel:'onCancel'}");
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("确定删除？", ((TextView) d.findViewById(R.id.tv_msg)).getText().toString());
		d.findViewById(R.id.btn_negative).performClick();
		assertFalse(d.isShowing());
		page.showAlert("{content:'已保存',confirm:'onOk'}"); // no cancel label: OK only
		d = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, d.findViewById(R.id.btn_negative).getVisibility());
		d.findViewById(R.id.btn_positive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[javascript:onCancel();, javascript:onOk();]", js.toString());
	}

	@Test
	public void dragMonthUpFromJan31GivesFeb1() {
		assertEquals("2024-2-1", dateAfterDragUp("2024-01-31", R.id.month));
	}

	@Test
	public void dragYearUpFromLeapDayGivesFeb1() {
		assertEquals("2025-2-1", dateAfterDragUp("2024-02-29", R.id.year));
	}

	/** The date picked after dragging the given wheel up by one item from the initial date. */
	private String dateAfterDragUp(String init, int wheelId) {
		final String[] set = new String[1];
		DateTimePickerDialog dlg = new DateTimePickerDialog(a, "yyyy-MM-dd", init, "", "", 0,
				(y, m, d, h, min) -> set[0] = y + "-" + m + "-" + d);
		dlg.show();
		WheelView wheel = (WheelView) dlg.findViewById(wheelId);
		int item = 2 * wheel.TEXT_SIZE;
		touch(wheel, MotionEvent.ACTION_DOWN, 200);
		touch(wheel, MotionEvent.ACTION_MOVE, 200 - item);
		touch(wheel, MotionEvent.ACTION_UP, 200 - item);
		dlg.findViewById(R.id.view_calendar_ok).performClick();
		return set[0];
	}

	/** The short constructor's year dialog offers fifty years either side of now, after a dialog with narrow years. */
	@Test
	public void shortConstructorKeepsDefaultYears() {
		new DateTimePickerDialog(a, "yyyy", "2021", "2022", "2020", 0, (y, m, d, h, min) -> {});
		final int[] set = new int[1];
		DateTimePickerDialog dlg = new DateTimePickerDialog(a, "yyyy", (y, m, d, h, min) -> set[0] = y);
		dlg.show();
		dlg.findViewById(R.id.view_calendar_ok).performClick();
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), set[0]);
	}

	/** The full date-time format holds every minute, whatever interval the page gives. */
	@Test
	public void fullFormatIgnoresMinuteInterval() {
		assertEquals("10:20", pickTime("yyyy-MM-dd HH-mm", "2024-01-31 10-20", 15));
	}

	/** The hour-minute format rounds the initial minute up to its step; past the last step, to the next hour. */
	@Test
	public void hourMinuteFormatRoundsUpToStep() {
		assertEquals("10:45", pickTime("HH-mm", "10-45", 15));
		assertEquals("0:0", pickTime("HH-mm", "23-50", 15));
	}

	private String pickTime(String format, String init, int interval) {
		final String[] set = new String[1];
		DateTimePickerDialog dlg = new DateTimePickerDialog(a, format, init, "", "", interval,
				(y, m, d, h, min) -> set[0] = h + ":" + min);
		dlg.show();
		dlg.findViewById(R.id.view_calendar_ok).performClick();
		dlg.dismiss();
		return set[0];
	}

	private static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}
}
