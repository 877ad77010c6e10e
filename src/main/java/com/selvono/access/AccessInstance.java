/*
 * Singleton through which native features are launched: file viewing, photo and video capture,
 * recording, QR scanning, speech recognition, business card capture, image picking and contact or
 * chat selection. Each go or start method stores its callback in a single slot and starts an
 * activity whose extras describe the job, and the getters hand that callback back later. A second
 * request therefore replaces the first one's callback before it completes. File openers pick a
 * viewer by extension or by FILE_TYPE name, and each of them first passes isExists, which shows a
 * toast when the file is missing.
 */
package com.selvono.access;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import com.selvono.access.activity.AccessCustomPictureActivity;
import com.selvono.access.activity.AccessLookTXTActivity;
import com.selvono.access.activity.AccessLookZipActivity;
import com.selvono.access.activity.AccessPictureActivity;
import com.selvono.access.activity.AccessRecordDialog;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.Util;
import com.selvono.access.util.VCardUtils;
import com.selvono.activity.WebViewActivity;
import com.selvono.im.activity.AddressBookActivity;
import com.selvono.im.activity.ChooseChatUserActivity;
import com.selvono.im.activity.ImageChooserActivity;
import com.selvono.im.activity.ImageViewPagerActivity;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessInstance {
	private Context mContext;
	private static AccessInstance instance = null;
	private NativeImgCallBack mImgCallBack = null;
	private AccessCallBack mAccessCallBack = null;
	private SeleUsersCallBack mSeleUsersCallBack = null;
	public static boolean isShowScan=false;
	
	private AccessInstance(Context context) {
		this.mContext = context;
	}

	public static AccessInstance getInstance(Context context) {
		if (instance == null) {
			instance = new AccessInstance(context);
		}
		// Even an existing instance is rebound, so intents and toasts use the latest caller's
		// context: getInstance(activityA) followed by getInstance(activityB) makes later launches
		// start from activityB.
		instance.mContext = context;
		return instance;
	}

	public void openFile(String path) {
		File file = new File(path);
		openFile(file);
	}

	public void openFile(File file) {
		if (isExists(file)) {
			String path = file.getAbsolutePath();
			// files without an extension fall through to the generic opener
			int dot = path.lastIndexOf(".");
			// The suffix runs from the last dot of the full path, dot included, and is compared
			// case-insensitively, so "/sd/a/photo.JPG" gives ".JPG" and opens the image viewer. A
			// dot in a folder name, as in "/sd/v1.2/readme", gives ".2/readme", which falls to
			// Util.openFile.
			String suffix = dot >= 0 ? path.substring(dot, path.length()) : "";
			if (".gif".equalsIgnoreCase(suffix) || ".png".equalsIgnoreCase(suffix) || ".jpg".equalsIgnoreCase(suffix) || ".jpeg".equalsIgnoreCase(suffix)) {
				openImage(path);
			} else if (".txt".equalsIgnoreCase(suffix)) {
				openTxt(path);
			} else if (".apk".equalsIgnoreCase(suffix)) {
				installApk(new File(path));
			} else if (".zip".equalsIgnoreCase(suffix) || ".jar".equalsIgnoreCase(suffix) || ".rar".equalsIgnoreCase(suffix)) {
				openZip(file);
			} else if (".amr".equalsIgnoreCase(suffix) || ".wav".equalsIgnoreCase(suffix) || ".mp3".equalsIgnoreCase(suffix)) {
				openRecord(path);
			} else {
				Util.openFile(mContext, new File(path));
			}
		}
	}

	public void openFileByType(String fileType, String path) {
		File file = new File(path);
		openFileByType(fileType, file);
	}

	/**
	 * fileType is compared case-insensitively with the enum names, so "image" and "IMAGE" both
	 * open the viewer; VEDIO, OFFICE and unknown strings fall to Util.openFile.
	 */
	public void openFileByType(String fileType, File file) {
		if (isExists(file)) {
			String path = file.getAbsolutePath();
			if (FILE_TYPE.IMAGE.toString().equalsIgnoreCase(fileType)) {
				openImage(path);
			} else if (FILE_TYPE.TEXT.toString().equalsIgnoreCase(fileType)) {
				openTxt(path);
			} else if (FILE_TYPE.INSTALL.toString().equalsIgnoreCase(fileType)) {
				installApk(new File(path));
			} else if (FILE_TYPE.ZIP.toString().equalsIgnoreCase(fileType)) {
				openZip(file);
			} else if (FILE_TYPE.AUDIO.toString().equalsIgnoreCase(fileType)) {
				openRecord(path);
			} else if (FILE_TYPE.WEBSITE.toString().equalsIgnoreCase(fileType)) {
				Intent intent = new Intent(mContext, WebViewActivity.class);
				intent.putExtra("htmlPath", "file://" + path);
				mContext.startActivity(intent);
			} else {
				Util.openFile(mContext, new File(path));
			}
		}
	}

	public void openImage(String path) {
		File file = new File(path);
		if (isExists(file)) {
			List<String> pathList = new ArrayList<String>();
			pathList.add(path);
			openImage(pathList);
		}
	}

	/**
	 * 默认从0开始查看图片
	 * 
	 * @param pathList
	 */
	public void openImage(List<String> pathList) {
		openImageByCurIndex(pathList, 0);
	}

	/**
	 * 从当前点击的图片开始查看
	 * 
	 * @param pathList
	 * @param curIndex
	 */
	public void openImageByCurIndex(List<String> pathList, int curIndex) {
		int cur = curIndex;
		// Indexes above the list size are lowered to the size: with 3 paths and curIndex 5, cur
		// becomes 3. Negative values pass unchanged.
		if (curIndex > pathList.size()) {
			cur = pathList.size();
		}
		Intent lookImage = new Intent(mContext, ImageViewPagerActivity.class);
		// The cast succeeds only when the list is an ArrayList, as the single-path openImage
		// builds; other List types throw ClassCastException here.
		lookImage.putStringArrayListExtra("path", (ArrayList<String>) pathList);
		lookImage.putExtra("cur", cur);
		mContext.startActivity(lookImage);
	}

	public void goRecord(AccessCallBack callback) {
		// When storage is not mounted, only a toast appears, and the callback is neither stored
		// nor called.
		if (isSD()) {
			mAccessCallBack = callback;
			AccessRecordDialog recordDialog = new AccessRecordDialog(mContext);
			recordDialog.show();
		}
	}

	private void openRecord(String path) {
		File file = new File(path);
		if (isExists(file)) {
			// The two-argument dialog is given an existing file to play, while goRecord uses the
			// one-argument form to record.
			AccessRecordDialog recordDialog = new AccessRecordDialog(mContext, path);
			recordDialog.show();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void goPicture(AccessCallBack callback) {
		if (isSD()) {
			mAccessCallBack = callback;
			SimpleDateFormat simple = new SimpleDateFormat("yyyyMMdd_HHmmss");
			// The name is the current time to the second plus .png, so two calls within one second
			// produce the same file name in the default image folder.
			String fname = simple.format(new Date()) + ".png";
			File file = new File(FilePathUtils.getIntance(mContext).getDefaultImagePath(), fname);
			Intent intent = new Intent(mContext, AccessPictureActivity.class);
			intent.putExtra("path", file.getAbsolutePath());
			// type "1" marks photo capture; goVideo uses "2" with a size extra, goScan "3" and
			// goScanContinue "4".
			intent.putExtra("type", "1");
			mContext.startActivity(intent);
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void goCustomPicture(AccessCallBack callback) {
		if (isSD()) {
			mAccessCallBack = callback;
			SimpleDateFormat simple = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String fname = simple.format(new Date()) + ".png";
			File file = new File(FilePathUtils.getIntance(mContext).getDefaultImagePath(), fname);
			Intent intent = new Intent(mContext, AccessCustomPictureActivity.class);
			intent.putExtra("path", file.getAbsolutePath());
			intent.putExtra("type", "1");
			mContext.startActivity(intent);
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void goVideo(long size, AccessCallBack callback) {
		if (isSD()) {
			mAccessCallBack = callback;
			Intent intent = new Intent(mContext, AccessPictureActivity.class);
			intent.putExtra("size", size);
			intent.putExtra("type", "2");
			mContext.startActivity(intent);
		}
	}

	public void goScan(AccessCallBack callback) {
		// There is no storage check here, unlike photo and video capture.
		mAccessCallBack = callback;
		Intent intent = new Intent(mContext, AccessPictureActivity.class);
		intent.putExtra("type", "3");
		mContext.startActivity(intent);
	}
	
	public void goScanContinue(AccessCallBack callback, String equipmentRoot) {
		mAccessCallBack = callback;
		// The callback is stored in both branches; while isShowScan is true, equipmentRoot is
		// broadcast on REFRESH_SCAN instead of starting another scan activity.
		if(!isShowScan){
			Intent intent = new Intent(mContext, AccessPictureActivity.class);
			intent.putExtra("type", "4");
			intent.putExtra("value", equipmentRoot);
			mContext.startActivity(intent);
		}else{
			Intent intent1 = new Intent(PubConstant.REFRESH_SCAN);
			intent1.putExtra("value", equipmentRoot);
            mContext.sendBroadcast(intent1);
		}
	}

	/**
	 * 语音识别:系统的SpeechRecognizer听一句话,第一条识别结果交给callback.success,没有结果或出错交给callback.error
	 */
	public void goVoiceDiscern(final AccessCallBack callback, int type) {
		// SpeechRecognizer只能在主线程使用,页面的调用来自JS线程
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
				recognizer.setRecognitionListener(new RecognitionListener() {
					@Override
					public void onResults(Bundle results) {
						// The recognizer is destroyed before the callback runs on both the result
						// and error paths, so each recognizer serves a single utterance.
						recognizer.destroy();
						ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
						if (texts == null || texts.isEmpty()) {
							// Missing text reports an empty error message, while onError passes
							// the SpeechRecognizer error code as a decimal string.
							callback.error("");
						} else {
							callback.success(texts.get(0));
						}
					}

					@Override
					public void onError(int error) {
						recognizer.destroy();
						callback.error(String.valueOf(error));
					}

					@Override
					public void onReadyForSpeech(Bundle params) {
					}

					@Override
					public void onBeginningOfSpeech() {
					}

					@Override
					public void onRmsChanged(float rmsdB) {
					}

					@Override
					public void onBufferReceived(byte[] buffer) {
					}

					@Override
					public void onEndOfSpeech() {
					}

					@Override
					public void onPartialResults(Bundle partialResults) {
					}

					@Override
					public void onEvent(int eventType, Bundle params) {
					}
				});
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				recognizer.startListening(intent);
			}
		});
	}

	public void goVCardDiscern(int oper, final AccessCallBack callBack) {
		// oper 1 takes a photo through goPicture, which replaces the stored AccessCallBack with
		// this wrapper; any other value opens the chooser for one image. Either way the first
		// image path goes to VCardUtils.upVCard, and errors are forwarded unchanged.
		if (oper == 1) {
			goPicture(new AccessCallBack() {
				@Override
				public void success(String path) {
					VCardUtils.getInstance().upVCard(path, callBack);
				}

				@Override
				public void error(String msg) {
					callBack.error(msg);
				}
			});
		} else {
			startChooseImage(1, new NativeImgCallBack() {
				@Override
				public void resultImgCall(List<String> imgList, boolean isYuanTuList) {
					VCardUtils.getInstance().upVCard(imgList.get(0), callBack);
				}

				@Override
				public void error(String msg) {
					callBack.error(msg);
				}
			});
		}
	}

	private void openTxt(String path) {
		File file = new File(path);
		if (isExists(file)) {
			String title = "txt";
			try {
				// The title is the text between the last slash and the last dot, so
				// "/sd/notes.txt" gives "notes"; with no dot, or a dot before the slash, substring
				// throws and the title stays "txt".
				title = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
			} catch (Exception e) {
				LogUtil.exception(e);
			}
			Intent lookTxt = new Intent(mContext, AccessLookTXTActivity.class);
			lookTxt.putExtra("title", title);
			lookTxt.putExtra("path", path);
			mContext.startActivity(lookTxt);
		}
	}

	private void installApk(File file) {
		// 安装application;
		if (isExists(file)) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "application/vnd.android.package-archive");
			// NEW_TASK lets the installer start even when mContext is not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	private void openZip(File file) {
		if (isExists(file)) {
			Intent intent = new Intent(mContext, AccessLookZipActivity.class);
			intent.putExtra("path", file.getAbsolutePath());
			mContext.startActivity(intent);
		}
	}

	/**
	 * Returns false for a null or missing file and shows the toast itself, so callers just return.
	 */
	private boolean isExists(File file) {
		boolean isExist = false;
		if (file != null && file.exists()) {
			isExist = true;
		} else {
			Toast.makeText(mContext, "文件不存在！", Toast.LENGTH_SHORT).show();
		}
		return isExist;
	}

	private boolean isSD() {
		boolean isSD = true;
		String state = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED counts as absent, read-only mounts included.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(mContext, "SD卡不存在，请插入SD卡！", Toast.LENGTH_SHORT).show();
			isSD = false;
		}
		return isSD;
	}

	public void startChooseImage(int maxCount, NativeImgCallBack imgCallBack) {
		mImgCallBack = imgCallBack;
		Intent intent = new Intent(mContext, ImageChooserActivity.class);
		intent.putExtra("maxCount", maxCount);
		mContext.startActivity(intent);
	}

	/**
	 * minValue, maxValue and excludeList go to the address book as extras, with access and
	 * selectModel set to true.
	 */
	public void goSelUsers(final ArrayList<String> excludeList, final int minValue, final int maxValue, SeleUsersCallBack callback) {
		mSeleUsersCallBack = callback;
		Intent it = new Intent(mContext, AddressBookActivity.class);
		it.putExtra("access", true);
		it.putExtra("minValue", minValue);
		it.putExtra("maxValue", maxValue);
		it.putExtra("selectModel", true);
		it.putStringArrayListExtra("excludeList", excludeList);
		mContext.startActivity(it);
	}

	public AccessCallBack getAccessCallBack() {
		return mAccessCallBack;
	}

	public NativeImgCallBack getImgCallBack() {
		return mImgCallBack;
	}

	public SeleUsersCallBack getSeleUsersCallBack() {
		return mSeleUsersCallBack;
	}

	public interface SeleUsersCallBack {
		void success(ArrayList<String> userList);

		void error(final String msg);
	}

	public interface AccessCallBack {
		void success(String path);

		void error(final String msg);
	}

	/**
	 * 选取图片后回调
	 */
	public interface NativeImgCallBack {
		void resultImgCall(List<String> imgList, boolean isYuanTuList);

		void error(String info);
	}

	/**
	 * 文件类型
	 */
	public enum FILE_TYPE {
		/**
		 * Matched by name in openFileByType; VEDIO and OFFICE have no branch of their own.
		 */
		IMAGE, AUDIO, VEDIO, TEXT, OFFICE, WEBSITE, INSTALL, ZIP
	}
	
	public interface ChooseChatUserCallBack {
		void result(String uid, int chatType);
		void cancel();
	}
	
	/**
	 * Static, unlike the other callback slots, but the instance is a singleton, so one value is
	 * held either way.
	 */
	static ChooseChatUserCallBack chooseChatUserCallBack;
	public void startChooseChatUser(ChooseChatUserCallBack callBack) {
		chooseChatUserCallBack = callBack;
		Intent intent = new Intent(mContext, ChooseChatUserActivity.class);
		mContext.startActivity(intent);
	}
	
	public ChooseChatUserCallBack getChooseChatUserCallBack() {
		return chooseChatUserCallBack;
	}
	
}
