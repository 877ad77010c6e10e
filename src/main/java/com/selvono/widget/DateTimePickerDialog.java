/*
 * Shows a dialog of five numeric wheels (year, month, day, hour, minute) for picking a date, a
 * time or part of either, and reports the pick through OnDateTimeSetListener. The constructor
 * first runs checkFromatDate, which turns the format string into a code from 0 to 5 and parses the
 * initial, max and min strings into per-field ints, Date bounds and the shared static year range.
 * It then builds the wheels from those values and hides or disables the ones the format does not
 * use. Each wheel change, and the OK button, runs checkIsMaxOrMinTime, which rebuilds a Date from
 * the wheel positions and snaps wheels back when it falls outside a bound. A shared scroll flag
 * keeps OK from acting while any wheel is still moving.
 */
package com.selvono.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jomoo.imobile.R;

import com.selvono.utils.DensityUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.calendar.NumericWheelAdapter;
import com.selvono.widget.calendar.OnWheelChangedListener;
import com.selvono.widget.calendar.OnWheelScrollListener;
import com.selvono.widget.calendar.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateTimePickerDialog extends AlertDialog implements
		View.OnClickListener {
	/**
	 * Static, so every dialog instance shares the range. The year wheel's index is the year minus
	 * START_YEAR. For example, with START_YEAR 1974, index 50 reads 2024.
	 */
	private static int START_YEAR = Calendar.getInstance().get(Calendar.YEAR) - 50, END_YEAR = Calendar
			.getInstance().get(Calendar.YEAR) + 50;

	/**
	 * Hold the values last passed to the callback by onClick; checkIsMaxOrMinTime uses same-named
	 * locals instead.
	 */
	private int curr_year;
	private int curr_month;
	private int curr_day;
	private int curr_hour;
	private int curr_minute;

	/**
	 * Months with 31 days, kept as strings so they can be matched against String.valueOf of a 1–12
	 * month; a month in neither list is February.
	 */
	private static final String[] months_big = { "1", "3", "5", "7", "8", "10",
			"12" };
	private static final String[] months_little = { "4", "6", "9", "11" };

	final List<String> list_big = Arrays.asList(months_big);
	final List<String> list_little = Arrays.asList(months_little);

	/**
	 * Index conventions: month index is the zero-based month, day index is the day minus 1, hour
	 * index is the hour, and minute index is the minute, or the minute divided by mMinInterval
	 * when a step is set.
	 */
	final WheelView wv_year;
	final WheelView wv_month;
	final WheelView wv_day;
	final WheelView wv_hours;
	final WheelView wv_mins;
	/**
	 * May be null; onClick checks before calling it.
	 */
	private final OnDateTimeSetListener mCallBack;
	private View mContenView;
	// 格式 0：年-月-日 时：分 1：年-月-日 2：年-月 3:月-日 4:时:分 5:年
	private int mFormatTime;
	/**
	 * Set false by any wheel's onScrollingStarted and true by onScrollingFinished; onClick ignores
	 * OK while it is false.
	 */
	private boolean isScrollEnd = true;
	/**
	 * 分钟间隔
	 */
	private int mMinInterval;
	/**
	 * 初始化时间
	 */
	private int initHour;
	/**
	 * Start at the current time and are overwritten by whatever initTime supplies. initMonth is
	 * the zero-based Calendar.MONTH, so it is also the month wheel's index.
	 */
	private int initMin;
	private int initYear;
	private int initMonth;
	private int initDay;

	/**
	 * 最大日期值
	 */
	private Date maxDate;
	/**
	 * Filled only for the fields the format contains; maxMonth is zero-based and maxDay one-based.
	 * These are the positions the wheels snap back to when the max bound is passed.
	 */
	private int maxHour;
	private int maxMin;
	private int maxDay;
	private int maxMonth;
	/**
	 * 最小日期值
	 */
	private Date minDate;
	/**
	 * Same layout as the max fields, used when the picked value falls below minDate.
	 */
	private int minHour;
	private int minMin;
	private int minDay;
	private int minMonth;

	/**
	 * @param formatTime
	 *            "yyyy-MM-dd", "yyyy-MM", "MM-dd", "HH-mm", "yyyy"，其他为 "yyyy-MM-dd HH-mm"
	 */
	@SuppressLint("SimpleDateFormat")
	public DateTimePickerDialog(Context context, String formatTime,
			String initTime, String maxTime, String minTime, int minInterval,
			OnDateTimeSetListener callBack) {
		super(context);
		
		// Resets the shared range to fifty years either side of now before checkFromatDate may
		// narrow it from maxTime or minTime.
		START_YEAR = Calendar.getInstance().get(Calendar.YEAR) - 50;
		END_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 50;
		
		try {
			// Keeps only intervals that divide 60, so 15 is kept and 7 becomes 0. An interval of 0
			// throws ArithmeticException, which is caught and logged, leaving the field at 0.
			mMinInterval = 60 % minInterval == 0 ? minInterval : 0;
		} catch (Exception e) {
			LogUtil.exception(e);
		}
		// Must run before any wheel is built, because it fills the init fields, the bounds and
		// START_YEAR/END_YEAR that the adapters and positions below read.
		mFormatTime = checkFromatDate(formatTime, initTime, maxTime, minTime);
		// Only the hour-minute format 4 steps its minute wheel; the others hold every minute.
		if (mFormatTime != 4) {
			mMinInterval = 0;
		}
		mCallBack = callBack;
		// Format 4 (hour and minute only) gets a time-only title; every other known format gets
		// the date-time title.
		switch (mFormatTime) {
		case 0:
			setTitle("日期时间选择");
			break;
		case 1:
			setTitle("日期时间选择");
			break;
		case 2:
			setTitle("日期时间选择");
			break;
		case 3:
			setTitle("日期时间选择");
			break;
		case 4:
			setTitle("时间选择");
			break;
		case 5:
			setTitle("日期时间选择");
			break;
		default:
			break;
		}
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; it becomes the dialog content only in show().
		mContenView = inflater.inflate(R.layout.view_calendar_layout, null);
		mContenView.findViewById(R.id.view_calendar_ok).setOnClickListener(
				this);
		mContenView.findViewById(R.id.view_calendar_cancel).setOnClickListener(
				this);
		// Format 0 shows all five wheels side by side, so it uses the smaller text size.
		int textSize;
		if (mFormatTime == 0) {
			textSize = DensityUtils.dp2px(context, 16);
		} else {
			textSize = DensityUtils.dp2px(context, 20);
		}
		// year
		wv_year = (WheelView) mContenView.findViewById(R.id.year);
		NumericWheelAdapter yearAdapter = new NumericWheelAdapter(
				START_YEAR, END_YEAR);
		wv_year.setAdapter(yearAdapter);
		// A range of six years or fewer does not wrap around.
		if (END_YEAR - START_YEAR <= 5) {
			wv_year.setCyclic(false);
		} else {
			wv_year.setCyclic(true);
		}
		wv_year.setLabel("年");
		// For example, initYear 2024 with START_YEAR 1974 gives index 50.
		wv_year.setCurrentItem(initYear - START_YEAR);

		// month
		wv_month = (WheelView) mContenView.findViewById(R.id.month);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setCyclic(true);
		wv_month.setLabel("月");
		wv_month.setCurrentItem(initMonth);

		// day
		wv_day = (WheelView) mContenView.findViewById(R.id.day);
		wv_day.setCyclic(true);
		// initMonth + 1 converts the zero-based month to 1–12 for the list lookup. February
		// follows the Gregorian leap rule: 2000 gets 29 days (divisible by 400), 1900 gets 28.
		if (list_big.contains(String.valueOf(initMonth + 1))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_little.contains(String.valueOf(initMonth + 1))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			// 闰年
			if ((initYear % 4 == 0 && initYear % 100 != 0) || initYear % 400 == 0) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 29));
			} else {
				wv_day.setAdapter(new NumericWheelAdapter(1, 28));
			}
		}
		wv_day.setLabel("日");
		// Day index is one less than the day of month.
		wv_day.setCurrentItem(initDay - 1);

		// hour
		wv_hours = (WheelView) mContenView.findViewById(R.id.hour);
		wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hours.setCyclic(true);
		wv_hours.setCurrentItem(initHour);

		// minute
		wv_mins = (WheelView) mContenView.findViewById(R.id.mins);
		NumericWheelAdapter minuteAdapter;
		// With a step, the minute wheel has 60 / interval items. For example, 15 gives 0, 15, 30,
		// 45, four items, so it stops at the ends; 5 gives twelve items and wraps.
		if (mFormatTime == 4 && mMinInterval != 0) {
			minuteAdapter = new NumericWheelAdapter(0, 59, mMinInterval,
					"%02d");
			if (60 / mMinInterval <= 5) {
				wv_mins.setCyclic(false);
			} else {
				wv_mins.setCyclic(true);
			}
		} else {
			minuteAdapter = new NumericWheelAdapter(0, 59, "%02d");
			wv_mins.setCyclic(true);
		}
		wv_mins.setAdapter(minuteAdapter);
		if (mMinInterval == 0) {
			wv_mins.setCurrentItem(initMin);
		} else {
			// Rounds initMin up to the next step. With interval 15, initMin 20 gives index 20 / 15
			// + 1 = 2, which reads 30; initMin 30 gives index 2 exactly.
			wv_mins.setCurrentItem(initMin % mMinInterval == 0 ? initMin
					/ mMinInterval : initMin / mMinInterval + 1);
			// Advances the hour, on minute 0, whenever initMin rounds up past the last step of the
			// hour. For example, with interval 15 and initMin 50, (3 + 1) * 15 = 60; 23 wraps to 0.
			if (initMin % mMinInterval != 0 && (initMin / mMinInterval + 1) * mMinInterval == 60) {
				initHour = (initHour + 1) % 24;
				wv_hours.setCurrentItem(initHour);
				wv_mins.setCurrentItem(0);
			}
		}

		// Runs the bound check, then resizes the day wheel for the selected month in the new year.
		// Only February's length depends on the year, so the 31- and 30-day branches just rebuild
		// the same size.
		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				checkIsMaxOrMinTime(context);
				int year_num = newValue + START_YEAR;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(wv_month.getCurrentItem()+1))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if ((year_num % 4 == 0 && year_num % 100 != 0)
							|| year_num % 400 == 0) {
						wv_day.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						// 29 February moved to a common year lands on day 1, as in the month
						// listener.
						if (wv_day.getCurrentItem() + 1 > 28) {
							wv_day.setCurrentItem(0);
						}
						wv_day.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
			}
		};

		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				checkIsMaxOrMinTime(context);
				// The day is read before the adapter is replaced, so the old day decides whether
				// it must be reset.
				int month_num = newValue + 1;
				int day_num = wv_day.getCurrentItem() + 1;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(month_num))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(month_num))) {
					// Resets to day 1 before shrinking the adapter when the old day does not fit.
					// For example, 31 March moved to April gives day_num 31 > 30, so day 1 is
					// selected.
					if (day_num > 30) {
						wv_day.setCurrentItem(0);
					}
					wv_day.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if (((wv_year.getCurrentItem() + START_YEAR) % 4 == 0 && (wv_year
							.getCurrentItem() + START_YEAR) % 100 != 0)
							|| (wv_year.getCurrentItem() + START_YEAR) % 400 == 0) {
						if (day_num > 29) {
							wv_day.setCurrentItem(0);
						}
						wv_day.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						if (day_num > 28) {
							wv_day.setCurrentItem(0);
						}
						wv_day.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
			}
		};

		// Day, hour and minute changes alter no other wheel; they only re-run the bound check.
		OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				checkIsMaxOrMinTime(context);
			}

		};
		OnWheelChangedListener wheelListener_hour = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				checkIsMaxOrMinTime(context);
			}

		};
		OnWheelChangedListener wheelListener_min = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				checkIsMaxOrMinTime(context);
			}

		};

		// Registered after the initial positions are set, including the hour wrap above, so that
		// setup triggers none of these listeners.
		wv_year.addChangingListener(wheelListener_year);
		wv_month.addChangingListener(wheelListener_month);
		wv_day.addChangingListener(wheelListener_day);
		wv_hours.addChangingListener(wheelListener_hour);
		wv_mins.addChangingListener(wheelListener_min);
		
		// One listener shared by all five wheels, so the flag tracks whichever wheel last started
		// or finished scrolling.
		OnWheelScrollListener listener = new OnWheelScrollListener() {
			
			@Override
			public void onScrollingStarted(WheelView wheel) {
				isScrollEnd = false;
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				isScrollEnd = true;
			}
		};
		
		wv_year.addScrollingListener(listener);
		wv_month.addScrollingListener(listener);
		wv_day.addScrollingListener(listener);
		wv_hours.addScrollingListener(listener);
		wv_mins.addScrollingListener(listener);
		wv_day.TEXT_SIZE = textSize;
		wv_hours.TEXT_SIZE = textSize;
		wv_mins.TEXT_SIZE = textSize;
		wv_month.TEXT_SIZE = textSize;
		wv_year.TEXT_SIZE = textSize;
		// Formats 1, 2, 3 and 5 hide hour and minute. Formats 2, 3 and 5 keep the date wheels
		// outside the format visible but disabled. Format 4 hides the three date wheels and labels
		// hour and minute. Format 0 changes nothing and shows every wheel.
		switch (mFormatTime) {
		case 1:
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
			break;
		case 2:
			wv_day.setEnabled(false);
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
			break;
		case 3:
			wv_year.setEnabled(false);
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
			break;
		case 4:
			wv_hours.setLabel("时");
			wv_mins.setLabel("分");
			wv_year.setVisibility(View.GONE);
			wv_month.setVisibility(View.GONE);
			wv_day.setVisibility(View.GONE);
			break;
		case 5:
			wv_month.setEnabled(false);
			wv_day.setEnabled(false);
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// Runs once at construction, so an initial position outside the bounds is snapped back,
		// with its toast, before the dialog is shown.
		checkIsMaxOrMinTime(context);
	}

	public DateTimePickerDialog(Context context, String formatTime,
			OnDateTimeSetListener callBack) {
		// The year strings only parse under the "yyyy" format and bound the range there. Every
		// other format logs the ParseException and keeps no max or min date. An empty initTime
		// means now. The bounds are the default fifty years either side, not the static fields
		// that an earlier dialog may have narrowed.
		this(context, formatTime, "", (Calendar.getInstance().get(Calendar.YEAR) + 50) + "",
				(Calendar.getInstance().get(Calendar.YEAR) - 50) + "", 0, callBack);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_calendar_ok) {
			if (!isScrollEnd) {
				return ;
			}
			if (checkIsMaxOrMinTime(getContext())) {
				return;
			}
			curr_year = wv_year.getCurrentItem() + START_YEAR;
			curr_month = wv_month.getCurrentItem() + 1;
			curr_day = wv_day.getCurrentItem() + 1;
			curr_hour = wv_hours.getCurrentItem();
			if (mMinInterval != 0) {
				curr_minute = wv_mins.getCurrentItem() * mMinInterval;
			} else {
				curr_minute = wv_mins.getCurrentItem();
			}
			if (mCallBack != null) {
				mCallBack.onDateTimeSet(curr_year, curr_month, curr_day,
						curr_hour, curr_minute);
			}
			if (isShowing()) {
				dismiss();
			}
		} else if (v.getId() == R.id.view_calendar_cancel) {
			if (isShowing()) {
				dismiss();
			}
		}
	}

	/**
	 * The inflated view is set as content only after super.show(), each time the dialog is shown.
	 */
	public void show() {
		super.show();
		setContentView(mContenView);
	}
	
	/**
	 * Maps screen width in pixels to a text size through fixed thresholds. For example, width 720
	 * falls in the 541–800 band and gives 30; anything above 800 gives 32.
	 */
	public static int adjustFontSize(WindowManager windowmanager) {
		int screenWidth = windowmanager.getDefaultDisplay().getWidth();
		int screenHeight = windowmanager.getDefaultDisplay().getHeight();
		int size = 20;
		if (screenWidth <= 240) {
			size = 10;
		} else if (screenWidth <= 320) {
			size = 14;
		} else if (screenWidth <= 480) {
			size = 24;
		} else if (screenWidth <= 540) {
			size = 26;
		} else if (screenWidth <= 800) {
			size = 30;
		} else {
			size = 32;
		}
		return size;
	}

	@SuppressLint("SimpleDateFormat")
	private boolean checkIsMaxOrMinTime(Context context) {

		try {
			Date currDate = null;
			int curr_year = wv_year.getCurrentItem() + START_YEAR;
			int curr_month = wv_month.getCurrentItem() + 1;
			int curr_day = wv_day.getCurrentItem() + 1;
			int curr_hour = wv_hours.getCurrentItem();
			int curr_mins = 0;
			// With a step, the minute is the index times the interval, matching how onClick reads
			// it.
			if (mMinInterval == 0) {
				curr_mins = wv_mins.getCurrentItem();
			} else {
				curr_mins = mMinInterval * wv_mins.getCurrentItem();
			}
			
			String currTime;
			switch (mFormatTime) {
			case 0:
				// Zero-padded, for example 2024-03-05 09:30.
				currTime = curr_year + "-" + String.format("%02d", curr_month)
						+ "-" + String.format("%02d", curr_day) + " "
						+ String.format("%02d", curr_hour) + ":"
						+ String.format("%02d", curr_mins);
				currDate = new SimpleDateFormat("yyyy-MM-dd HH:mm")
						.parse(currTime);
				break;
			case 1:
				currTime = curr_year + "-" + String.format("%02d", curr_month)
						+ "-" + String.format("%02d", curr_day);
				currDate = new SimpleDateFormat("yyyy-MM-dd").parse(currTime);
				break;
			case 2:
				currTime = curr_year + "-" + String.format("%02d", curr_month);
				currDate = new SimpleDateFormat("yyyy-MM").parse(currTime);
				break;
			case 3:
				currTime = String.format("%02d", curr_month) + "-"
						+ String.format("%02d", curr_day);
				currDate = new SimpleDateFormat("MM-dd").parse(currTime);
				break;
			case 4:
				// For example, hour 9 and minute 45 give "09-45".
				currTime = String.format("%02d", curr_hour) + "-"
						+ String.format("%02d", curr_mins);
				currDate = new SimpleDateFormat("HH-mm").parse(currTime);
				break;
			case 5:
				currTime = curr_year + "";
				currDate = new SimpleDateFormat("yyyy").parse(currTime);
				break;
			default:
				break;
			}
			
			// The max bound is inclusive: a value equal to maxDate passes. When past it, the month
			// and day wheels move to maxMonth and maxDay, and for formats 0 and 4 the hour and
			// minute move too, with the minute rounded up to a step as in the constructor. The
			// year wheel is not moved here.
			if (maxDate != null) {
				if (currDate.before(maxDate)
						|| currDate.getTime() == maxDate.getTime()) {
					
				} else {
					ToastUtil.showToast(context, "超过最大设定时间值!");
					wv_month.setCurrentItem(maxMonth,true);
					wv_day.setCurrentItem(maxDay - 1,true);
					if (mFormatTime == 4 || mFormatTime == 0) {
						if (mMinInterval==0) {
							wv_mins.setCurrentItem(maxMin);
						} else {
							wv_mins.setCurrentItem(maxMin%mMinInterval==0?maxMin/mMinInterval:maxMin/mMinInterval+1);
						}
						wv_hours.setCurrentItem(maxHour,true);
					}
					
					return true;
				}
			}
			
			// The min bound is inclusive too: only a value strictly before minDate snaps back, to
			// minMonth and minDay and, for formats 0 and 4, to minHour and minMin.
			if (minDate != null) {
				if (currDate.before(minDate)
						&& currDate.getTime() != minDate.getTime()) {
					
					Toast.makeText(context, "小于最小设定时间值!", Toast.LENGTH_SHORT)
							.show();
					wv_month.setCurrentItem(minMonth,true);
					wv_day.setCurrentItem(minDay - 1,true);
					if (mFormatTime == 4 || mFormatTime == 0) {
						if (mMinInterval==0) {
							wv_mins.setCurrentItem(minMin);
						} else {
							wv_mins.setCurrentItem(minMin%mMinInterval==0?minMin/mMinInterval:minMin/mMinInterval+1);
						}
						wv_hours.setCurrentItem(minHour,true);
					}
					return true;
				}
			}
		} catch (ParseException e) {
			LogUtil.exception(e);
		}
		return false;
	}
	
	@SuppressLint("SimpleDateFormat")
	private int checkFromatDate(String formatTime, String initTime,
			String maxTime, String minTime) {
		int formatType = 1;
		Calendar c;
		Date date;
		initYear = Calendar.getInstance().get(Calendar.YEAR);
		initMonth = Calendar.getInstance().get(Calendar.MONTH);
		initDay = Calendar.getInstance().get(Calendar.DATE);
		initHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		initMin = Calendar.getInstance().get(Calendar.MINUTE);
		if ("yyyy-MM-dd".equalsIgnoreCase(formatTime)) {
			try {
				if (!TextUtils.isEmpty(initTime)) {
					date = new SimpleDateFormat("yyyy-MM-dd").parse(initTime);
					c = Calendar.getInstance();
					c.setTime(date);
					initYear = c.get(Calendar.YEAR);
					initMonth = c.get(Calendar.MONTH);
					initDay = c.get(Calendar.DAY_OF_MONTH);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}

			try {
				if (!TextUtils.isEmpty(maxTime)) {
					maxDate = new SimpleDateFormat("yyyy-MM-dd").parse(maxTime);
					c = Calendar.getInstance();
					c.setTime(maxDate);
					// The max year becomes the last item of the year wheel.
					END_YEAR = c.get(Calendar.YEAR);
					maxMonth = c.get(Calendar.MONTH);
					maxDay = c.get(Calendar.DAY_OF_MONTH);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}

			try {
				if (!TextUtils.isEmpty(minTime)) {
					minDate = new SimpleDateFormat("yyyy-MM-dd").parse(minTime);
					c = Calendar.getInstance();
					c.setTime(minDate);
					// The min year becomes the first item of the year wheel, index 0.
					START_YEAR = c.get(Calendar.YEAR);
					minMonth = c.get(Calendar.MONTH);
					minDay = c.get(Calendar.DAY_OF_MONTH);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}
		} else if ("yyyy-MM".equalsIgnoreCase(formatTime)) {
			formatType = 2;
			try {
				if (!TextUtils.isEmpty(initTime)) {
					date = new SimpleDateFormat("yyyy-MM").parse(initTime);
					c = Calendar.getInstance();
					c.setTime(date);
					initYear = c.get(Calendar.YEAR);
					initMonth = c.get(Calendar.MONTH);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}

			try {
				if (!TextUtils.isEmpty(maxTime)) {
					maxDate = new SimpleDateFormat("yyyy-MM").parse(maxTime);
					c = Calendar.getInstance();
					c.setTime(maxDate);
					END_YEAR = c.get(Calendar.YEAR);
					maxMonth = c.get(Calendar.MONTH);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}

			try {
				if (!TextUtils.isEmpty(minTime)) {
					minDate = new SimpleDateFormat("yyyy-MM").parse(minTime);
					c = Calendar.getInstance();
					c.setTime(minDate);
					START_YEAR = c.get(Calendar.YEAR);
					minMonth = c.get(Calendar.MONTH);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}
		} else if ("MM-dd".equalsIgnoreCase(formatTime)) {
			formatType = 3;
			try {
				if (!TextUtils.isEmpty(initTime)) {
					// Only month and day are taken; initYear keeps the current year, which decides
					// February's length on the day wheel.
					date = new SimpleDateFormat("MM-dd").parse(initTime);
					c = Calendar.getInstance();
					c.setTime(date);
					initMonth = c.get(Calendar.MONTH);
					initDay = c.get(Calendar.DAY_OF_MONTH);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}

			try {
				if (!TextUtils.isEmpty(maxTime)) {
					maxDate = new SimpleDateFormat("MM-dd").parse(maxTime);
					c = Calendar.getInstance();
					c.setTime(maxDate);
					maxMonth = c.get(Calendar.MONTH);
					maxDay = c.get(Calendar.DAY_OF_MONTH);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}

			try {
				if (!TextUtils.isEmpty(minTime)) {
					minDate = new SimpleDateFormat("MM-dd").parse(minTime);
					c = Calendar.getInstance();
					c.setTime(minDate);
					minMonth = c.get(Calendar.MONTH);
					minDay = c.get(Calendar.DAY_OF_MONTH);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}
		} else if ("HH-mm".equalsIgnoreCase(formatTime)) {
			formatType = 4;
			try {
				if (!TextUtils.isEmpty(initTime)) {
					// Only hour and minute are taken; the date fields keep today's values.
					date = new SimpleDateFormat("HH-mm").parse(initTime);
					c = Calendar.getInstance();
					c.setTime(date);
					initHour = c.get(Calendar.HOUR_OF_DAY);
					initMin = c.get(Calendar.MINUTE);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}

			try {
				if (!TextUtils.isEmpty(maxTime)) {
					maxDate = new SimpleDateFormat("HH-mm").parse(maxTime);
					c = Calendar.getInstance();
					c.setTime(maxDate);
					maxHour = c.get(Calendar.HOUR_OF_DAY);
					maxMin = c.get(Calendar.MINUTE);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}

			try {
				if (!TextUtils.isEmpty(minTime)) {
					minDate = new SimpleDateFormat("HH-mm").parse(minTime);
					c = Calendar.getInstance();
					c.setTime(minDate);
					minHour = c.get(Calendar.HOUR_OF_DAY);
					minMin = c.get(Calendar.MINUTE);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}
		} else if ("yyyy".equalsIgnoreCase(formatTime)) {
			formatType = 5;
			try {
				if (!TextUtils.isEmpty(initTime)) {
					date = new SimpleDateFormat("yyyy").parse(initTime);
					c = Calendar.getInstance();
					c.setTime(date);
					initYear = c.get(Calendar.YEAR);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}

			try {
				if (!TextUtils.isEmpty(maxTime)) {
					maxDate = new SimpleDateFormat("yyyy").parse(maxTime);
					c = Calendar.getInstance();
					c.setTime(maxDate);
					END_YEAR = c.get(Calendar.YEAR);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}

			try {
				if (!TextUtils.isEmpty(minTime)) {
					minDate = new SimpleDateFormat("yyyy").parse(minTime);
					c = Calendar.getInstance();
					c.setTime(minDate);
					START_YEAR = c.get(Calendar.YEAR);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}
		} else {
			formatType = 0;
			try {
				if (!TextUtils.isEmpty(initTime)) {
					date = new SimpleDateFormat("yyyy-MM-dd HH-mm")
							.parse(initTime);
					c = Calendar.getInstance();
					c.setTime(date);
					initYear = c.get(Calendar.YEAR);
					initMonth = c.get(Calendar.MONTH);
					initDay = c.get(Calendar.DAY_OF_MONTH);
					initHour = c.get(Calendar.HOUR_OF_DAY);
					initMin = c.get(Calendar.MINUTE);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}

			try {
				if (!TextUtils.isEmpty(maxTime)) {
					maxDate = new SimpleDateFormat("yyyy-MM-dd HH-mm")
							.parse(maxTime);
					c = Calendar.getInstance();
					c.setTime(maxDate);
					END_YEAR = c.get(Calendar.YEAR);
					maxMonth = c.get(Calendar.MONTH);
					maxDay = c.get(Calendar.DAY_OF_MONTH);
					maxHour = c.get(Calendar.HOUR_OF_DAY);
					maxMin = c.get(Calendar.MINUTE);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}

			try {
				if (!TextUtils.isEmpty(minTime)) {
					minDate = new SimpleDateFormat("yyyy-MM-dd HH-mm")
							.parse(minTime);
					c = Calendar.getInstance();
					c.setTime(minDate);
					START_YEAR = c.get(Calendar.YEAR);
					minMonth = c.get(Calendar.MONTH);
					minDay = c.get(Calendar.DAY_OF_MONTH);
					minHour = c.get(Calendar.HOUR_OF_DAY);
					minMin = c.get(Calendar.MINUTE);
				}
			} catch (ParseException e) {
				LogUtil.exception(e);
			}
		}
		return formatType;
	}

	/**
	 * Receives the month as 1–12 and the minute already multiplied by any step, as computed in
	 * onClick.
	 */
	public interface OnDateTimeSetListener {
		void onDateTimeSet(int year, int monthOfYear, int dayOfMonth,
				int hourOfDay, int minute);
	}
}
