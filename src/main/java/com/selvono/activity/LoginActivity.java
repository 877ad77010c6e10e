/*
 * Runs the login screen. On start it restores the remembered user name and password from
 * preferences and watches for broadcasts that clear or replace the password. Each resume skins the
 * views from the current theme's image files and stops the background service. The login button
 * hands the typed credentials to LoginUtil and reacts to its result: on success it stores the
 * credentials and opens the main screen, and on failure it shows a toast or an exit dialog.
 * Tapping the input area quickly and repeatedly turns on logging and copies two database files.
 */
package com.selvono.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.access.AccessInstance;
import com.selvono.adapter.SelAdapter;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.AccountDao;
import com.selvono.data.db.ThemeDao;
import com.selvono.entity.UASel;
import com.selvono.utils.FilePathUtils;
import com.selvono.msgsync.ServiceManager;
import com.selvono.network.manager.RequestTask;
import com.selvono.utils.AppManager;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.LogUtil;
import com.selvono.utils.LoginUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.AlertDialogEx;
import com.selvono.widget.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Built when the class loads, reading a string resource through AppContext, so the application
	 * instance must already exist before this class is first used.
	 */
	private final static String[] LOGIN_HOSTS = {
			"host.example:9004",
			AppContext.getInstance().getResources().getString(R.string.txt_manual_input)
	};

	private LinearLayout mNameLayout;
	private EditText mNameEt, mPwdEt;
	private boolean isSavePwd;
	private ImageView mSavePwdBox;
	private Button mLoginBT;
	private Context mContext;
	private RequestTask mRequestTask = null;
	private ProgressDialog mProgressDialog = null;
	private AccountDao mAccountDao = null;
	private PopupWindow mPopupWindow = null;
	/**
	 * Copied from the fields when login is pressed; the success callback stores these copies, so
	 * edits made while the request runs are not saved.
	 */
	private String mUserName, mUserPwd;
	private SelAdapter mSelAdapter = null;
	private List<UASel> mUASels = new ArrayList<UASel>();
	private Thread mThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: initView sets mContext before initData uses it, and the receiver is
		// registered last, once the fields it touches exist.
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_login);
		initView();
		initData();
		initReceiver();
	}

	private void initReceiver() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PubConstant.CLEAR_LOGIN_PWD);
		intentFilter.addAction(PubConstant.REFRESH_LOGIN_PWD);
		registerReceiver(receiver, intentFilter);
	}

	private void initData() {
		mAccountDao = new AccountDao(mContext);
	}

	private void initView() {
		// mContext has to be set before anything below uses it, including the AccountDao created
		// later in initData.
		mContext = this;
		AppManager.getAppManager().addActivity(this);
		mNameLayout = (LinearLayout) findViewById(R.id.login_text_area);// 输入框父容器
		mNameEt = (EditText) findViewById(R.id.text_user);// 输入框
		mPwdEt = (EditText) findViewById(R.id.text_pwd);// 密码
		mSavePwdBox = (ImageView) findViewById(R.id.is_save_pwd);// 记住密码box
		findViewById(R.id.is_save_area).setOnClickListener(this);// 记住密码
		findViewById(R.id.tv_forget_pwd).setOnClickListener(this);// 忘记密码

		// The framework calls onTextChanged before afterTextChanged, so changedText already holds
		// the new text when it is checked.
		mNameEt.addTextChangedListener(new TextWatcher() {

			private CharSequence changedText;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				changedText = s;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// 清空用户名时一并清空密码
				if (changedText.length() == 0) {
					mPwdEt.setText("");
				}
			}
		});
		findViewById(R.id.lay_top).setOnClickListener(this);
		findViewById(R.id.uaccount_select).setOnClickListener(this);

		mLoginBT = (Button) findViewById(R.id.login_btn);
		mLoginBT.setOnClickListener(this);

		// When the clear_client flag is set, the user is blocked at once; OK closes this screen,
		// while Cancel only dismisses the dialog.
		if(PreferenceUtils.getInstance().getBoolean("clear_client",false)){
			showDeviceStateDialog(getString(R.string.clearDevice_message),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}


		// 读取上次保存密码的状态
		isSavePwd = PreferenceUtils.getInstance().getBoolean("is_save_account", true);
		setCheckUI();
		// 读取上次保存的用户名和密码
		mNameEt.setText(PreferenceUtils.getInstance().getString("save_name", ""));
		mPwdEt.setText(PreferenceUtils.getInstance().getString("save_pwd", ""));

		// The stored password is filled in first and then blanked when remembering is off, so an
		// unchecked box never shows a saved password.
		if (!isSavePwd)
			mPwdEt.setText("");
		// 快速连续点击标题区域开启调试模式并导出数据库
		findViewById(R.id.login_text_area).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// When debug logging is already on, a tap opens the log viewer instead of
						// counting toward the gesture.
						if (LogUtil.debug) {
							mContext.startActivity(new Intent(mContext, LogActivity.class));
						} else {
							long cur = System.currentTimeMillis();
							// A tap within 500 ms of the previous one adds to the count, and a
							// slower tap resets it to 0. The first tap always resets because
							// lastClickTitle starts at 0, so the action fires on the sixth quick
							// tap (count 5) and again on each quick tap after that.
							if (cur - lastClickTitle < 500) {
								clickCount++;
								if (clickCount >= 5) {
									LogUtil.startLog();
									ToastUtil.showToast(mContext,"调试模式启动");
									String dbPath = ct.getDatabasePath(AppContext.getInstance().getPackageName().replace(".", "_")+".db").getPath();
									copy(dbPath);
									dbPath = ct.getDatabasePath("im.db").getPath();
									copy(dbPath);
								}
							} else {
								clickCount = 0;
							}
							lastClickTitle = cur;
						}
					}
				});

	}
	
	/**
	 * State for the title tap gesture, kept across clicks on this activity instance.
	 */
	private int clickCount;
	private long lastClickTitle;

	/**
	 * Streams the file at dbPath into the receive-files folder under the same name and returns
	 * that path. Any earlier copy is deleted first, so opening in append mode still starts from an
	 * empty file. Errors are only logged, and the path is returned either way.
	 */
	private String copy(String dbPath){
		FileInputStream inStream = null;
		FileOutputStream fs = null;
		File file = new File(dbPath);
		if(!file.exists()){
			file.mkdirs();
		}
		String newPath  = FilePathUtils.getIntance(ct).getRecvFilePath()+"/"+file.getName();
		File newFile = new File(newPath);
		if(newFile.exists()){
			newFile.delete();
		}
		try {
			newFile.createNewFile();
			inStream = new FileInputStream(new File(dbPath)); // 读入原文件
			fs = new FileOutputStream(newFile,true);
			byte[] buffer = new byte[400000];
			int length;
			// The loop copies up to 400000 bytes per read and stops when read returns -1 at end of
			// file.
			while ( (length = inStream.read(buffer)) > 0){
				fs.write(buffer, 0, length);
			}
			fs.close();
			inStream.close();
		}
		catch (Exception e) {
			Log.w("Exception","",e);

		}
		finally{
			// Closing a second time after a normal exit is harmless, and on an exception these are
			// the only closes that run.
			if(inStream!=null){
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
			if(fs!=null){
				try {
					fs.close();
				} catch (IOException e) {
				}
			}
		}
		return newPath;
	}


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setUI() {
		ThemeDao themeDao = new ThemeDao(this);
		String url = themeDao.getCurTheme();
		View mainLayout = findViewById(R.id.llayout_main);
		Drawable drawable = Drawable.createFromPath(url
				+ "/login_bg.png");
		mainLayout.setBackground(drawable);
		View iv = findViewById(R.id.iv_top);
		Drawable drawable_top = Drawable.createFromPath(url
				+ "/login_top.png");
		iv.setBackground(drawable_top);
		View iv_bottom = findViewById(R.id.iv_bottom);
		Drawable drawable_bottom = Drawable.createFromPath(url
				+ "/login_bottom.png");
		iv_bottom.setBackground(drawable_bottom);
		ImageView iv_user = (ImageView) findViewById(R.id.iv_user);
		Drawable drawable_user = Drawable.createFromPath(url
				+ "/login_user.png");
		iv_user.setBackground(drawable_user);
		ImageView iv_pwd = (ImageView) findViewById(R.id.iv_pwd);
		Drawable drawable_passed = Drawable.createFromPath(url
				+ "/login_passed.png");
		iv_pwd.setBackground(drawable_passed);

		drawNinePatch(url
				+ "/login_input.png", findViewById(R.id.llayout_user));
		drawNinePatch(url
				+ "/login_input.png", findViewById(R.id.llayout_pwd));
		drawNinePatch(url
				+ "/login_btn.png", mLoginBT);

		// The checkbox images come from the skin folder picked in LoginUIActivity, which is
		// separate from the theme folder used above.
		setCheckUI();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setCheckUI() {
		// login_ui_key holds the skin index written by LoginUIActivity (0 or 1), which selects the
		// folder skin_0 or skin_1.
		int index = PreferenceUtils.getInstance().getInt("login_ui_key", 0);
		String path = com.selvono.utils.FilePathUtils.getDefaultUnzipFile()+"/skin_"+index;
		if (isSavePwd)
			mSavePwdBox.setBackground(Drawable.createFromPath(path + "/login_checkbox_select.png"));
		else
			mSavePwdBox
					.setBackground(Drawable.createFromPath(path + "/login_checkbox_unselect.png"));
	}

	/**
	 * 将图片左右两半保持比例、中间部分横向拉伸，绘制为控件背景
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void drawNinePatch(final String path, final View view) {
		ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Example: with an image 40×20 and a view 200×40, scale is 2. The left half,
				// source columns 0–20, fills destination 0–40. The two columns 19–21 stretch
				// across 40–160. The right half, 20–40, fills 160–200. Note that image.getWidth()
				// / 2 is integer division, done before the float multiply.
				int w = view.getMeasuredWidth();
				int h = view.getMeasuredHeight();
				// Drawn at the first pass that gives the view a size; onResume adds a new listener.
				if (w == 0 || h == 0) {
					return;
				}
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				Bitmap image = BitmapFactory.decodeFile(path);
				// A theme without this image keeps the layout's background.
				if (image == null) {
					return;
				}
				Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				// SRC mode writes the image pixels as they are, alpha included, into the new
				// transparent bitmap rather than blending them.
				paint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.SRC));
				float scale = h * 1.0f / image.getHeight();
				canvas.drawBitmap(image, new Rect(0, 0, image.getWidth() / 2, image.getHeight()), new Rect(0, 0, (int) (image.getWidth() / 2 * scale), h), paint);
				canvas.drawBitmap(image, new Rect(image.getWidth() / 2 - 1, 0, image.getWidth() / 2 + 1, image.getHeight()), new Rect((int) (image.getWidth() / 2 * scale), 0, (int) (w - image.getWidth() / 2 * scale), h), paint);
				canvas.drawBitmap(image, new Rect(image.getWidth() / 2, 0, image.getWidth(), image.getHeight()), new Rect((int) (w - image.getWidth() / 2 * scale), 0, w, h), paint);
				view.setBackground(new BitmapDrawable(bitmap));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.is_save_area:
			// This only toggles the flag and its image; the choice is stored in preferences only
			// when a login succeeds.
			isSavePwd = !isSavePwd;
			setCheckUI();
			break;
		case R.id.tv_forget_pwd:
			ToastUtil.showToast(LoginActivity.this, "您好！请您登录OA修改密码，谢谢！");
			break;
		case R.id.login_btn:
			login();
			break;
		default:
			break;
		}
	}

	private void login() {
		// A second tap in quick succession is ignored, so only one login request and one progress
		// dialog are started.
		if (CommonUtils.isFastDoubleClick()) {
			return;
		}
		final LoginUtil loginUtil = new LoginUtil(mContext);
		mUserName = mNameEt.getText().toString();
		mUserPwd = mPwdEt.getText().toString();
		mProgressDialog = ProgressDialog.createDialog(mContext, mRequestTask,false);
		mProgressDialog.setMessage(getString(R.string.txt_is_login));
		mProgressDialog.show();
		// Cancelling the progress dialog aborts the LoginUtil request.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				loginUtil.cancel();
			}
		});
		loginUtil.login(mUserName, mUserPwd, new LoginUtil.LoginResult() {

			@Override
			public void success() {
				// The password is stored even when remembering is off; on the next start initView
				// blanks the field because is_save_account is false.
				PreferenceUtils.getInstance().putBoolean(
						"is_save_account", isSavePwd);
				PreferenceUtils.getInstance().putString(
						"save_name", mUserName);
				PreferenceUtils.getInstance().putString(
						"save_pwd", mUserPwd);
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				AppManager.getAppManager().startActivity(mContext,new Intent(mContext, MainFragmentActivity.class));
			}

			@Override
			public void fail(final String errCode, String msg) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// An empty errCode means msg alone is shown. The four account and device codes
				// open an exit dialog, and the app exits with true only for "device". Any other
				// code is shown as "code:msg".
				if("".equals(errCode)){
					ToastUtil.showToast(mContext,msg);
				}else if(errCode.equals("device") ||errCode.equals("dodelete") || errCode.equals("account") || errCode.equals("isdelete") ) {
					showDeviceStateDialog(mContext.getString(R.string.clearDevice_message),
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								AppManager.getAppManager().AppExit(LoginActivity.this,errCode.equals("device"));
							}
						});
				} else {
					ToastUtil.showToast(mContext,errCode+":"+msg);
				}
			}
		});
	}


	/**
	 * Shows a modal dialog that back and outside taps cannot dismiss. Only OK runs the listener;
	 * Cancel just closes it.
	 */
	private void showDeviceStateDialog(String message, DialogInterface.OnClickListener listener) {
		AlertDialogEx.Builder builder = new AlertDialogEx.Builder(mContext);
		builder.setTitle(getString(R.string.clear_title));
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel,null);
		AlertDialogEx dialogEx = builder.create();
		dialogEx.setCancelable(false);
		dialogEx.setCanceledOnTouchOutside(false);
		dialogEx.show();
	}

	/**
	 * Expects the scan result to be JSON with all six keys; a missing key or malformed JSON lands
	 * in the catch, which shows a mismatch toast, and the host settings that were read before the
	 * failing key are already stored.
	 */
	private void scanHost() {
		AccessInstance.getInstance(mContext).goScan(
				new AccessInstance.AccessCallBack() {
					@Override
					public void success(String result) {
						try {
							JSONObject jo = new JSONObject(result);
							String mxm = jo.getString("mxm");
							String mchl = jo.getString("mchl");
							String xmpp_host = jo.getString("xmppHost");
							int xmpp_port = jo.getInt("xmppPort");
							String appKey = jo.getString("appKey");
							String fromSys = jo.getString("fromSys");

							PreferenceUtils.getInstance().putString(
									"host_key", mxm);
							PreferenceUtils.getInstance().putString(
									"mchl_host_key", mchl);
							PreferenceUtils.getInstance().putString(
									"xmpp_host_key", xmpp_host);

							PreferenceUtils.getInstance().putInt(
									"xmpp_port_key", xmpp_port);
							PreferenceUtils.getInstance().putString(
									"app_key_key", appKey);
							PreferenceUtils.getInstance().putString(
									"from_sys_key", fromSys);
							ToastUtil.showToast(mContext, "服务器配置已更新");
						} catch (JSONException e) {
							ToastUtil.showToast(mContext, "扫描的二维码不匹配");
						}
					}

					@Override
					public void error(String msg) {
						ToastUtil.showToast(mContext, "扫描出错:" + msg);
					}
				});
	}



	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so the theme is applied again after returning from other
		// screens.
		setUI();
		ServiceManager serviceManager = new ServiceManager(this);
		serviceManager.stopService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in onCreate, which happens for every instance.
		if (receiver != null)
			unregisterReceiver(receiver);
	}


	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PubConstant.CLEAR_LOGIN_PWD.equals(action)) {
				mPwdEt.setText("");
				// After the keys are removed, the next start reads is_save_account with its
				// default of true, so the box starts checked but the password field is empty.
				isSavePwd = false;
				setCheckUI();
				PreferenceUtils.getInstance().remove("is_save_account");
				PreferenceUtils.getInstance().remove("save_pwd");
			}else if(PubConstant.REFRESH_LOGIN_PWD.equals(action)){
				String newPwd = intent.getStringExtra("newPwd");
				mPwdEt.setText(newPwd);
			}

		}
	};


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumes reach this, such as taps on empty space, and
		// they dismiss the keyboard before default handling.
		hideInput();
		return super.onTouchEvent(event);
	}
	
	/**
	 *@描述：隐藏输入法
	 */
	public void hideInput(){
		// When no view has focus, getCurrentFocus returns null and the resulting exception is
		// caught and logged, so a touch never crashes the screen.
		try {
			InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}
}
