/*
 * Tests the script bridges of WebViewActivity. open loads the demo page, and the test calls a
 * bridge method with a JSON-like argument that names the page's success and failure functions. The
 * test then plays the outside party the bridge needs and reads through js what the app calls back
 * into the page. Activities the app starts for itself are reached with next. Intents it sends to
 * other apps are taken with asked and answered with host.answer. open sets the page field that js
 * and Host.bridge read, so each test calls open before its first js.
 */
package com.selvono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selvono.Host;
import com.selvono.JobTestBase;
import com.selvono.access.AccessInstance;
import com.selvono.access.activity.AccessCustomPictureActivity;
import com.selvono.access.activity.AccessRecordDialog;
import com.selvono.access.camera.CameraNative;
import com.selvono.access.js.CalendarFunc;
import com.selvono.access.js.CaptureFunc;
import com.selvono.access.js.Cloundvolfunc;
import com.selvono.access.js.KndFunc;
import com.selvono.access.js.QcodeFunc;
import com.selvono.access.js.RecordingFunc;
import com.selvono.access.js.VideoFunc;
import com.selvono.access.zxing.activity.CaptureActivity;
import com.selvono.im.activity.ImageChooserActivity;
import com.selvono.im.activity.ImageGridActivity;
import com.selvono.im.util.MediaRecordUtil;
import com.selvono.service.AlarmService;
import com.selvono.utils.AlarmManager;
import com.selvono.utils.FilePathUtils;
import com.selvono.widget.calendar.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * J39 J40 J43-J49 J53: the device bridges of a page the app opened, played by calling the objects its
 * WebViewActivity registers for the page's script and reading what the app calls back into the page.
 * Robolectric's shadows stand for the devices; the test plays the other apps (camera, video recorder).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceBridgeJobsTest.Shutter.class, Host.PageView.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceBridgeJobsTest extends JobTestBase {

	// A vCard 3.0 card: qr draws it as a QR code, and the tests check that its name, organisation
	// and phone fields come back. For the album case, replace swaps the name so that the answer
	// can be told apart from the camera case.
	private static final String CARD = "BEGIN:VCARD\nVERSION:3.0\nFN:张三\nORG:示例公司\nTEL;TYPE=CELL:13800000001\n"
			+ "EMAIL:zhangsan@corp.example\nEND:VCARD";

	// Set by open. It stays the same for every later bridge call in a test until open runs again.
	private WebViewActivity page;

	@Before
	public void setUp() {
		// Makes Environment report external storage as mounted for every test, so the DCIM and app
		// paths below can be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone has its SD card in
	}

	/** J39: a card photo from the camera or the album gives the page the card's fields; a photo without a card code fails. */
	@Test
	public void businessCardFromCameraAndAlbum() throws Exception {
		KndFunc knd = open("kndfunc");
		knd.bcardScan("{bcardType:'capture',sCallback:'card',fCallback:'noCard'}");
		// shoot answers the camera intent that bcardScan sent with a photo of the card's QR code.
		shoot(qr(CARD, 300));
		JSONObject card = new JSONObject(js("card"));
		assertEquals("张三", card.getString("fn"));
		assertEquals("示例公司", card.getString("org"));
		assertEquals("13800000001", card.getString("tel"));

		knd.bcardScan("{bcardType:'capture',sCallback:'card2',fCallback:'noCard2'}");
		shoot(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888));
		// A blank image holds no code, so the fail callback gets status "cancel".
		assertEquals("cancel", new JSONObject(js("noCard2")).getString("status"));

		// album clears the camera folder and leaves only this photo, so pick's first grid cell is
		// this card.
		File photo = album(qr(CARD.replace("张三", "李四"), 300))[0];
		knd.bcardScan("{bcardType:'album',sCallback:'card3',fCallback:'noCard3'}");
		pick(photo);
		assertEquals("李四", new JSONObject(js("card3")).getString("fn"));
	}

	/** J40: AMap takes the fix the GPS gives and the page gets where the phone is. */
	@Test
	public void oneShotLocation() throws Exception {
		KndFunc knd = open("kndfunc");
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// Without an enabled GPS provider the simulated fixes would not be delivered.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		knd.getQDLocationInfo("{sCallback:'here',fCallback:'nowhere'}");
		String[] called = new String[1];
		// Each polling round sends a fresh fix stamped with the current wall and elapsed times, so
		// it counts as new, then checks the page with a zero timeout. The one-slot array carries
		// the result out of the lambda.
		assertTrue(host.waitFor(() -> { // the GPS gives its fix until AMap hands it to the page
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(24.4798);
			fix.setLongitude(118.0894);
			fix.setAccuracy(5);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(fix);
			return (called[0] = host.js(page, "here", 0)) != null;
		}, 20000));
		JSONObject here = new JSONObject(called[0]);
		assertEquals("true", here.getString("status"));
		// AMap hands out its own map datum, a few hundred metres off the GPS one
		assertEquals(24.4798, here.getDouble("latitude"), 0.01);
		assertEquals(118.0894, here.getDouble("longitude"), 0.01);
	}

	/** J43: a reminder fires at its time with the "定时任务" notification; a cancelled one is no longer waited for. */
	@Test
	public void remindersFireUnlessCancelled() throws Exception {
		host.startAndLogin("zhangsan");
		KndFunc knd = open("kndfunc");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The time is formatted to the minute and set a day ahead, so this reminder waits and can
		// be cancelled before it fires.
		knd.setAlarm("{id:'r1',msg:'交周报',time:'" + f.format(new Date(System.currentTimeMillis() + 86400000L))
				+ "',sCallback:'set1'}");
		assertEquals("{}", js("set1"));
		host.pump(300);
		AlarmService service = (AlarmService) host.services.get(AlarmService.class).get();
		// The service's curItem field is read by reflection: it holds the reminder the service is
		// waiting on, first r1 and then nothing after the cancel.
		assertEquals("r1", ((AlarmManager.AlarmItem) ReflectionHelpers.getField(service, "curItem")).id);
		knd.cancelAlarm("{id:'r1',sCallback:'cancel1'}");
		assertEquals("{}", js("cancel1"));
		host.pump(300);
		assertNull(ReflectionHelpers.getField(service, "curItem"));

		// A time of the current minute is already due, so this reminder fires at once and its msg
		// becomes the notification text.
		knd.setAlarm("{id:'r2',msg:'例会',time:'" + f.format(new Date()) + "',sCallback:'set2'}");
		js("set2");
		assertTrue(host.waitFor(() -> !host.notifications("定时任务").isEmpty(), 5000));
		host.pump(300);
		assertEquals(Arrays.asList("例会"), host.notifications("定时任务"));
		// Once fired, the reminder is not left as a pending alarm.
		assertNull(AlarmManager.getNextAlarm(host.app));
	}

	/** J44: the wheel picker for each format the page may ask, kept within the page's limits. */
	@Test
	public void dateTimeWheelsWithinLimits() throws Exception {
		CalendarFunc cal = open("calendarfunc");
		// format, init, min, max, minInterval, wheel turned and by how many items, what the page gets
		Object[][] cases = {
			{"yyyy-MM-dd HH:mm", "2024-05-20 09:30", "2024-05-20 08:00", "2024-05-20 18:00", 0, R.id.hour, 10, "2024-05-20 18:00"},
			{"yyyy-MM-dd", "2024-02-27", "2024-02-01", "2024-02-29", 0, R.id.day, 3, "2024-02-01"},
			{"yyyy-MM", "2024-05", "2024-03", "2024-12", 0, R.id.month, -3, "2024-03"},
			{"MM-dd", "12-30", "", "", 0, R.id.day, 2, "12-01"},
			{"HH:mm", "09:20", "08:00", "10:00", 15, R.id.hour, 1, "10:00"},
			{"yyyy", "2024", "2020", "2026", 0, R.id.year, 2, "2026"},
		};
		for (int i = 0; i < cases.length; i++) {
			Object[] c = cases[i];
			host.pump(400); // taps closer than 300 ms are taken for a double tap
			cal.setKndTime("{format:'" + c[0] + "',initDTime:'" + c[1] + "',kndMinTime:'" + c[2] + "',kndMaxTime:'" + c[3]
					+ "',minInterval:" + c[4] + ",tagID:'t" + i + "',sCallback:'picked" + i + "'}");
			// The wheel is turned in the dialog setKndTime has just opened.
			turn((WheelView) ShadowDialog.getLatestDialog().findViewById((Integer) c[5]), (Integer) c[6]);
			ShadowDialog.getLatestDialog().findViewById(R.id.view_calendar_ok).performClick();
			JSONObject got = new JSONObject(js("picked" + i));
			// The format is the failure message, so a failing case names itself.
			assertEquals(String.valueOf(c[0]), c[7], got.getString("result"));
			assertEquals("t" + i, got.getString("tagID"));
		}
		// Only the last toast can be checked, and among these cases only the HH:mm case goes past
		// a maximum.
		assertEquals("超过最大设定时间值!", ShadowToast.getTextOfLatestToast()); // HH:mm past 10:00 went back to it
	}

	/** J45: a photo from the camera, and album photos for each backType: original and/or compressed copies. */
	@Test
	public void photoFromCameraAndAlbum() throws Exception {
		CaptureFunc capture = open("capturefunc");
		capture.goPhoto("{sCallback:'shot'}");
		// shoot writes the photo to the path the app put in EXTRA_OUTPUT. That path is checked to
		// lie in the app's image folder, with a name of eight digits, an underscore and six
		// digits.
		File shot = shoot(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		assertEquals(shot.getPath(), new JSONObject(js("shot")).getString("imgPath"));
		assertEquals(FilePathUtils.getIntance(host.app).getDefaultImagePath(), shot.getParent());
		assertTrue(shot.getName().matches("\\d{8}_\\d{6}\\.png"));

		// album gives the first photo the newest timestamp, so the grid positions pick photos[0]
		// and photos[1].
		File[] photos = album(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888));
		// The assertions below pin each backType. 1 returns only compressed data, 2 only the
		// original path and length, and 3 both.
		for (int type = 1; type <= 3; type++) {
			capture.fromImgLibrary("{source:'Album',backType:" + type + ",photoNumber:2,wDivisor:100,hDivisor:100,sCallback:'lib" + type + "'}");
			pick(photos);
			JSONObject got = new JSONObject(js("lib" + type));
			assertEquals(String.valueOf(type), got.getString("backType"));
			JSONArray result = got.getJSONArray("result");
			Set<String> originals = new HashSet<>();
			for (int i = 0; i < 2; i++) {
				JSONObject one = result.getJSONObject(i);
				assertEquals(type != 2, one.has("compressedPicData"));
				assertEquals(type != 1, one.has("originalPicPath"));
				if (type != 2) {
					Bitmap small = decode(one.getString("compressedPicData"));
					// wDivisor and hDivisor of 100 bound the compressed copy, so neither side may
					// exceed 100 pixels.
					assertTrue(small.getWidth() <= 100 && small.getHeight() <= 100);
					assertTrue(one.getInt("compressedPicLength") > 0);
				}
				if (type != 1) {
					originals.add(one.getString("originalPicPath"));
					// The reported original length must equal the size of the file at the returned
					// path.
					assertEquals(new File(one.getString("originalPicPath")).length(), one.getLong("originalPicLength"));
				}
			}
			// The originals are the album files themselves, not copies.
			assertEquals(type == 1 ? Set.of() : Set.of(photos[0].getPath(), photos[1].getPath()), originals);
		}

		capture.fromImgLibrary("{source:'Camera',backType:2,wDivisor:100,hDivisor:100,sCallback:'cam'}");
		File taken = shoot(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		JSONObject one = new JSONObject(js("cam")).getJSONArray("result").getJSONObject(0);
		assertEquals(taken.getPath(), one.getString("originalPicPath"));
		// The camera source returns compressed data even with backType 2: the 400×300 shot comes
		// back 100 wide.
		assertEquals(100, decode(one.getString("compressedPicData")).getWidth());
	}

	/** J46: the video recorder app's clip, with its size and, for backType 2, a still from its middle. */
	@Test
	public void videoRecording() throws Exception {
		VideoFunc video = open("videofunc");
		video.goPhotograph("{maxTime:'30',backType:'2',sCallback:'clip',fCallback:'noClip'}");
		Intent asked = asked(MediaStore.ACTION_VIDEO_CAPTURE);
		assertEquals(0, asked.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
		assertEquals(60, asked.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, -1));
		// what the recorder app leaves: the clip and its row in the media store
		File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_1.mp4");
		// These steps build what the recorder app would leave behind: a 2048-byte file, its
		// metadata and a middle frame in the retriever shadow, and a media-store row.
		clip.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write(new byte[2048]);
		}
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		// The duration is 4000 ms. The frame is stored at 2,000,000 µs, the two-second middle from
		// which the still is taken.
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 2000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		Uri row = Uri.parse("content://media/external/video/media/7");
		// Maps the content URI to the file, so the app's lookup of the returned row finds the
		// clip's path.
		host.media.rows.put(row, clip.getPath());
		host.answer(asked, Activity.RESULT_OK, new Intent().setData(row));
		JSONObject got = new JSONObject(js("clip"));
		assertEquals(clip.getPath(), got.getString("videoPath"));
		assertEquals("VID_1.mp4", got.getString("videoName"));
		assertEquals(2048, got.getLong("videoLength"));
		// The still decodes to the 320-wide frame registered above.
		assertEquals(320, decode(got.getString("pictureData")).getWidth());

		video.goPhotograph("{maxTime:'0',sCallback:'clip2',fCallback:'noClip2'}");
		asked = asked(MediaStore.ACTION_VIDEO_CAPTURE);
		// With maxTime '0' the intent carries no duration limit.
		assertFalse(asked.hasExtra(MediaStore.EXTRA_DURATION_LIMIT));
		host.answer(asked, Activity.RESULT_CANCELED, null);
		// A cancelled recording calls the fail function with an empty argument.
		assertEquals("", js("noClip2"));
	}

	/** J47: record, stop, play, delete, record again and save: the page gets the saved take; cancel gets the failure
	 *  and stops the clock. */
	@Test
	public void voiceRecorderDialog() throws Exception {
		RecordingFunc rec = open("recordingfunc");
		List<DataSource> played = new ArrayList<>();
		// Records every source the player opens and reports a 1500 ms clip, so playback ends on
		// its own and the note returns to the play prompt.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1500, 0);
		});
		rec.goRecord("{sCallback:'saved',fCallback:'notSaved'}");
		AccessRecordDialog d = (AccessRecordDialog) ShadowDialog.getLatestDialog();
		View button = d.findViewById(R.id.image_record);
		TextView time = (TextView) d.findViewById(R.id.tv_record), note = (TextView) d.findViewById(R.id.tv_note);
		button.performClick();
		// The recorder is read from MediaRecordUtil's mRecorder field, so its state and output
		// path can be checked.
		ShadowMediaRecorder mic = shadowOf((MediaRecorder) ReflectionHelpers.getField(MediaRecordUtil.getIntance(), "mRecorder"));
		String first = mic.getOutputPath();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
		assertEquals("点击停止录音", note.getText().toString());
		// The clock is polled until it shows two to nine seconds in its 00'0N'' form.
		assertTrue(host.waitFor(() -> time.getText().toString().matches("00'0[2-9]''"), 5000)); // the clock runs
		button.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, mic.getState());
		assertEquals(new File(FilePathUtils.getIntance(host.app).getDefaultRecordPath()), new File(first).getParentFile());
		assertEquals("点击播放录音", note.getText().toString());
		button.performClick(); // play: back to "play" when the clip ends
		assertEquals("正在播放…", note.getText().toString());
		assertEquals(Arrays.asList(DataSource.toDataSource(first)), played);
		assertTrue(host.waitFor(() -> note.getText().toString().equals("点击播放录音"), 5000));
		// Tapping the time area deletes the take, so the dialog returns to its record prompt and
		// hides the time.
		d.findViewById(R.id.layout_time).performClick(); // delete
		assertEquals("点击开始录音", note.getText().toString());
		assertEquals(View.INVISIBLE, d.findViewById(R.id.layout_time).getVisibility());
		// Save with no take does nothing and leaves the dialog open.
		d.findViewById(R.id.btn_save).performClick(); // nothing to save yet
		assertTrue(d.isShowing());
		button.performClick();
		// Each take gets its own file, so the saved path must be the second take and not the
		// deleted first one.
		String second = shadowOf((MediaRecorder) ReflectionHelpers.getField(MediaRecordUtil.getIntance(), "mRecorder")).getOutputPath();
		button.performClick();
		d.findViewById(R.id.btn_save).performClick();
		JSONObject got = new JSONObject(js("saved"));
		assertFalse(second.equals(first));
		assertEquals(second, got.getString("recordPath"));
		assertEquals(new File(second).getName(), got.getString("recordName"));
		assertTrue(got.getString("recordName").endsWith(".amr"));
		assertFalse(d.isShowing());

		rec.goRecord("{sCallback:'saved2',fCallback:'notSaved2'}");
		Dialog d2 = ShadowDialog.getLatestDialog();
		// Recording is started before the cancel so the test can check that the cancel also stops
		// the clock.
		d2.findViewById(R.id.image_record).performClick(); // cancelled while recording: its clock stops with it
		d2.findViewById(R.id.btn_cancel).performClick();
		assertEquals("{}", js("notSaved2"));
		TextView clock = (TextView) d2.findViewById(R.id.tv_record);
		String stopped = clock.getText().toString();
		// After two and a half seconds the clock text must be unchanged.
		host.pump(2500);
		assertEquals(stopped, clock.getText().toString());
	}

	/** J48: one scan returns its code; continuous scanning hands each code over once while it stays in view and shows
	 *  the page's latest note; Back leaves the scanner for the page. */
	@Test
	public void qrScanSingleAndContinuous() throws Exception {
		QcodeFunc qcode = open("qcodefunc");
		qcode.openQcode("{type:1,sCallback:'code',fCallback:'noCode'}");
		CaptureActivity scan = next(CaptureActivity.class);
		// Host.showQr puts the code before the scanner. Type 1 finishes the scanner after its
		// first code.
		Host.showQr(scan, "ASSET-0042");
		assertTrue(host.waitFor(scan::isFinishing, 5000));
		assertEquals("ASSET-0042", new JSONObject(js("code")).getString("result"));

		// Type 2 keeps the scanner open and shows the result text as its note.
		qcode.openQcode("{type:2,result:'已扫0件',sCallback:'more',fCallback:'noMore'}");
		CaptureActivity scanner = next(CaptureActivity.class);
		TextView note = (TextView) scanner.findViewById(R.id.as_camera_result_txt);
		assertEquals("已扫0件", note.getText().toString());
		Host.showQr(scanner, "SN-1");
		assertEquals("SN-1", new JSONObject(js("more")).getString("result"));
		// A second type 2 call while the scanner is open only updates its note and callbacks: the
		// scanner stays the current activity.
		qcode.openQcode("{type:2,result:'已扫1件',sCallback:'more2',fCallback:'noMore2'}");
		host.pump(2000);
		assertEquals("已扫1件", note.getText().toString());
		assertEquals(scanner, host.current());
		Host.showQr(scanner, "SN-2");
		assertEquals("SN-2", new JSONObject(js("more2")).getString("result"));
		assertFalse(scanner.isFinishing());
		host.pump(2000);
		// The same code, still in view, is not handed over again, so the page gets nothing within
		// 2.5 s.
		Host.showQr(scanner, "SN-2"); // still in view
		assertNull(host.js(page, "more2", 2500));
		scanner.onBackPressed();
		assertTrue(host.waitFor(() -> host.current() == page, 5000));
	}

	/** J49: the platform's speech recognizer: its best match goes to the page, no match gives the page the failure. */
	@Test
	public void speechToText() throws Exception {
		Cloundvolfunc vol = open("cloundvolfunc");
		vol.cloundVol("{type:1,sCallback:'said'}");
		// The recognizer is created after this call, so a short pump lets it exist before it is
		// fetched.
		host.pump(200);
		ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("明天十点开会", "明天十点")));
		recognizer.triggerOnResults(heard);
		// Only the first, best, match reaches the page, and the recognizer is destroyed after
		// answering.
		assertEquals("明天十点开会", new JSONObject(js("said")).getString("result"));
		assertTrue(recognizer.isDestroyed());

		vol.cloundVol("{type:1,sCallback:'said2'}");
		host.pump(200);
		recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		JSONObject failed = new JSONObject(js("said2"));
		assertEquals("error", failed.getString("status"));
		assertEquals("无法识别", failed.getString("msg"));
	}

	/** J53: the in-app camera: shoot, retake, shoot again, OK returns the saved picture turned upright; a failed save fails. */
	@Test
	public void customCameraShootRetakeOk() throws Exception {
		open("kndfunc");
		// One slot: each camera run must answer exactly once, and the test empties the slot before
		// the next run.
		BlockingQueue<String> saved = new ArrayBlockingQueue<>(1);
		AccessInstance.AccessCallBack shots = new AccessInstance.AccessCallBack() {
			public void success(String path) {
				saved.add(path);
			}

			public void error(String msg) {
				saved.add("error");
			}
		};
		AccessInstance.getInstance(page).goCustomPicture(shots);
		AccessCustomPictureActivity cam = next(AccessCustomPictureActivity.class);
		SurfaceView surface = (SurfaceView) cam.findViewById(R.id.widget_cam_container_surface);
		// Nothing else creates the preview surface in the test, so each registered callback is
		// told that the surface exists, which starts the preview.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(surface.getHolder()); // the display hands the preview its surface
		}
		// The Camera is read from CameraNative's mCamera field so its preview state and
		// orientation can be checked.
		ShadowCamera lens = shadowOf((Camera) ReflectionHelpers.getField(CameraNative.getInst(), "mCamera"));
		assertTrue(lens.isPreviewing());
		assertEquals(90, lens.getDisplayOrientation());
		Shutter.picture = jpeg(Color.RED);
		cam.findViewById(R.id.camera_bt).performClick();
		assertEquals(View.VISIBLE, cam.findViewById(R.id.camera_ok_bt).getVisibility());
		assertFalse(lens.isPreviewing());
		// Retake hides OK and restarts the preview. The red shot is dropped and the blue one taken
		// after it is the one saved.
		cam.findViewById(R.id.camera_cancel_bt).performClick(); // retake
		assertEquals(View.GONE, cam.findViewById(R.id.camera_ok_bt).getVisibility());
		assertTrue(lens.isPreviewing());
		Shutter.picture = jpeg(Color.BLUE);
		cam.findViewById(R.id.camera_bt).performClick();
		cam.findViewById(R.id.camera_ok_bt).performClick();
		assertTrue(host.waitFor(() -> !saved.isEmpty(), 5000));
		String path = saved.poll(1, TimeUnit.SECONDS);
		Bitmap picture = BitmapFactory.decodeFile(path);
		// The 400×300 landscape JPEG comes back 300×400, turned to match the 90° display
		// orientation.
		assertEquals("300x400", picture.getWidth() + "x" + picture.getHeight());
		assertTrue(Color.blue(picture.getPixel(150, 200)) > 240 && Color.red(picture.getPixel(150, 200)) < 15);
		assertEquals(FilePathUtils.getIntance(host.app).getDefaultImagePath(), new File(path).getParent());
		assertTrue(path.endsWith(".png"));
		assertTrue(cam.isFinishing());

		AccessInstance.getInstance(page).goCustomPicture(shots); // the photo folder is gone before OK: saving fails
		// Waits for a camera activity other than the first one, which may still be current while
		// it finishes.
		assertTrue(host.waitFor(() -> host.current() instanceof AccessCustomPictureActivity && host.current() != cam, 10000));
		Activity cam2 = host.current();
		surface = (SurfaceView) cam2.findViewById(R.id.widget_cam_container_surface);
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(surface.getHolder());
		}
		// Deleting the image folder and its contents before OK makes the save fail, so the
		// callback gets error.
		for (File f : new File(path).getParentFile().listFiles()) {
			f.delete();
		}
		new File(path).getParentFile().delete();
		cam2.findViewById(R.id.camera_bt).performClick();
		cam2.findViewById(R.id.camera_ok_bt).performClick();
		assertTrue(host.waitFor(() -> !saved.isEmpty(), 5000));
		assertEquals("error", saved.poll());
	}

	/** Cancelled picks reach the page's fail callbacks; bad arguments only toast. */
	@Test
	public void cancelledPicksAndBadArguments() throws Exception {
		CaptureFunc capture = open("capturefunc");
		capture.goPhoto("{sCallback:'shot',fCallback:'noShot'}");
		host.answer(asked(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
		// The fail function gets the status JSON wrapped in single quotes, as the assertion shows.
		assertEquals("'{\"status\":false}'", js("noShot"));

		capture.fromImgLibrary("{source:'Album',backType:2,photoNumber:1,sCallback:'lib',fCallback:'noLib'}");
		next(ImageChooserActivity.class).onBackPressed();
		assertEquals("'{\"status\":false}'", js("noLib"));

		// The page from the open above is reused, so these bridges belong to the same page.
		KndFunc knd = Host.bridge(page, "kndfunc");
		knd.bcardScan("{bcardType:'album',sCallback:'card',fCallback:'noCard'}");
		next(ImageChooserActivity.class).onBackPressed();
		assertEquals("cancel", new JSONObject(js("noCard")).getString("status"));

		Host.<QcodeFunc>bridge(page, "qcodefunc").openQcode("{type:1,sCallback:'code',fCallback:'noCode'}");
		next(CaptureActivity.class).onBackPressed();
		assertEquals("error", new JSONObject(js("noCode")).getString("status"));

		// A time the format cannot parse only shows a toast, and no alarm is left, as the end of
		// the test checks.
		knd.setAlarm("{id:'r1',msg:'x',time:'明天',sCallback:'set'}");
		assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
		// Resetting the toasts makes the next assertion see only the toast for setKndTime.
		ShadowToast.reset();
		host.pump(400);
		// A cut-off argument gives the same toast and opens no dialog.
		Host.<CalendarFunc>bridge(page, "calendarfunc").setKndTime("{format:");
		assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(AlarmManager.getNextAlarm(host.app));
	}

	/** Opens a page as the Work tab does and returns the object registered for its script under this name. */
	private <T> T open(String bridge) {
		// Uses the page unpacked under the default unzip folder.
		String html = "file://" + FilePathUtils.getDefaultUnzipFile() + "/demo/index.html";
		page = host.launch(WebViewActivity.class, new Intent(host.app, WebViewActivity.class).putExtra("htmlPath", html));
		// The pump gives the page time to load and register its bridges before Host.bridge asks
		// for one.
		host.pump(200);
		return Host.bridge(page, bridge);
	}

	/** Delivers time until the app calls the page's function fn; returns its argument. */
	private String js(String fn) {
		// Waits up to 20 s. A null result means the app never called fn.
		String got = host.js(page, fn, 20000);
		assertNotNull(fn + " not called", got);
		return got;
	}

	/** The newest running activity once it is of type c. */
	private <T extends Activity> T next(Class<T> c) {
		assertTrue(c.getSimpleName(), host.waitFor(() -> c.isInstance(host.current()), 10000));
		return c.cast(host.current());
	}

	/** The newest intent the app sent to another app with this action. */
	private Intent asked(String action) {
		List<Intent> sent = host.implicit;
		// Waits until the latest implicit intent has this action, then removes it, so a later
		// asked for the same action waits for a new intent.
		assertTrue(action, host.waitFor(() -> !sent.isEmpty() && action.equals(sent.get(sent.size() - 1).getAction()), 10000));
		return sent.remove(sent.size() - 1);
	}

	/** Plays the camera app: it saves the photo where the app asked and answers OK. */
	private File shoot(Bitmap photo) throws Exception {
		Intent asked = asked(MediaStore.ACTION_IMAGE_CAPTURE);
		// Writes the photo where the app's EXTRA_OUTPUT URI points, then answers OK with no data,
		// so the app reads the file it named itself.
		File f = new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		save(photo, f);
		host.answer(asked, Activity.RESULT_OK, null);
		return f;
	}

	/** The phone's album now holds just these photos, newest first. */
	private File[] album(Bitmap... photos) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		// Old files are deleted so that earlier tests' photos do not add grid cells.
		for (File old : dir.listFiles()) {
			old.delete();
		}
		File[] files = new File[photos.length];
		for (int i = 0; i < photos.length; i++) {
			files[i] = new File(dir, "IMG_" + i + ".png");
			save(photos[i], files[i]);
			// Each later photo is one second older, so photos[0] is the newest.
			files[i].setLastModified(System.currentTimeMillis() - i * 1000L);
		}
		return files;
	}

	/** Picks the album's photos on the app's chooser: the folder, each photo, OK. */
	private void pick(File... photos) {
		ImageChooserActivity chooser = next(ImageChooserActivity.class);
		((ListView) chooser.findViewById(R.id.buckt_list)).performItemClick(null, 0, 0);
		ImageGridActivity grid = next(ImageGridActivity.class);
		GridView gv = (GridView) grid.findViewById(R.id.gridview);
		for (int i = 0; i < photos.length; i++) {
			// Taps grid cells 0 to n-1, so only the number of photos passed matters, matched by
			// position against album's order.
			gv.performItemClick(null, i, i);
		}
		grid.findViewById(R.id.btn_send).performClick();
	}

	private static Bitmap qr(String text, int size) throws Exception {
		// The UTF-8 hint lets the card's non-ASCII text be encoded.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
		Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < size * size; i++) {
			// Walks the pixels in rows: x is i % size and y is i / size, so with size 300, i = 301
			// sets (1,1).
			bm.setPixel(i % size, i / size, m.get(i % size, i / size) ? Color.BLACK : Color.WHITE);
		}
		return bm;
	}

	private static void save(Bitmap bm, File f) throws Exception {
		// Parent folders are created so that any target path can be written.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static byte[] jpeg(int color) {
		// A 400×300 landscape frame of one colour, so after turning it reads 300×400 and the
		// colour at its centre tells which shot was saved.
		Bitmap bm = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	private static Bitmap decode(String base64) {
		byte[] b = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/** Turns a wheel by dragging it up (items > 0) or down by whole items. */
	private static void turn(WheelView wheel, int items) {
		// One wheel item is taken as twice TEXT_SIZE. Positive items give a negative dy, an upward
		// drag: items 3 drags up 6 × TEXT_SIZE pixels.
		float dy = -items * wheel.TEXT_SIZE * 2;
		long t = SystemClock.uptimeMillis();
		// Down, move and up share one time stamp and go through dispatchTouchEvent, so the wheel
		// handles them as a drag.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, dy, 0));
	}

	/** The camera's shutter: stops the preview and hands the picture callback the JPEG the test puts before the lens. */
	@Implements(Camera.class)
	public static class Shutter extends ShadowCamera {
		/**
		 * Static and read at each press, so the test sets it before each shutter press.
		 */
		static byte[] picture;

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Stops the preview, which the test checks after each shot, and then calls only the
			// JPEG callback, at once on the calling thread. The shutter and raw callbacks are
			// never called.
			stopPreview();
			jpeg.onPictureTaken(picture, null);
		}
	}
}
