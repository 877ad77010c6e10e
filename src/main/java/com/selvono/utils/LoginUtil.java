/*
 * Runs a login as two tracks, and the caller hears of success only when both have finished. The
 * app-server track goes through server info, cookie, user info and work modules, then sets up the
 * module tables in the background. Once user info arrives, it also starts the IM track, which logs
 * in to the message center and loads two kinds of chat group. Each track keeps a state int (0
 * idle, 1 running, 2 done, -1 failed). The first track to fail reports through LoginResult, and
 * the other track checks that state so it stays silent. loginSuccess is called at the end of both
 * tracks and acts only when both states are 2.
 */
package com.selvono.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import cn.jomoo.imobile.R;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.activity.LoginActivity;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.AccountDao;
import com.selvono.data.db.DbOpenHelper;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.selvono.msgsync.EncryptCenter;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.msgsync.util.UserCollection;
import com.selvono.network.entity.PubURL;
import com.selvono.network.manager.RequestTask;
import com.selvono.widget.AlertDialogEx;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtil {
	
	/**
	 * Static flag, shared by all instances, that loginSuccess raises.
	 */
	public static boolean isLogin = false;
	
	/**
	 * App-server track state; it reaches 2 only in initFunction's post-execute step, and only when
	 * modules were returned.
	 */
	public int mxmState;
	
	/**
	 * IM track state; it reaches 2 only after both group lists have been saved.
	 */
	public int mchlState;
	
	private String user;
	private String pwd;
	
	/**
	 * Holds only the latest request, so cancel stops whichever app-server request is current; the
	 * IM calls do not go through RequestTask and are not affected.
	 */
	private RequestTask task;
	private Context ct;
	
	private LoginResult callback;
	
	private AccountDao accountDao;
	
	public LoginUtil(Context ct){
		this.ct = ct;
		accountDao = new AccountDao(ct);
	}
	
	
	/**
	 * Resets both track states to 0, so a new attempt can start after an earlier one ended at -1
	 * or 2.
	 */
	public void login(String userName, String password, LoginResult resultCallback){
		user = userName;
		pwd = password;
		callback = resultCallback;
		mxmState = 0;
		mchlState = 0;
		startLogin();
	}
	
	public void cancel(){
		if(task != null){
			task.cancel(true);
		}
	}
	
	/**
	 * Every error path ends here; the code is empty for plain failures and carries the deviceType
	 * or IM errorCode otherwise.
	 */
	private void fail(String code, String msg){
		if(callback != null){
			callback.fail(code, msg);
		}
	}
	
	private void startLogin(){
		if(!Util.isNetConnect(ct)){
			fail("", ct.getString(R.string.net_unavailable_prompt));
			return ;
		}
		getServerInfo();
	}
	
	/**
	 * 获取服务器是否升级信息
	 */
	private void getServerInfo(){
		// 验证用户名
		if (Util.isNull(user) || Util.isNull(pwd)) {
			fail("", ct.getString(R.string.txt_username_not_null));
			return; // 用户名或密码为空 直接返回
		}
		EncryptCenter.getInstance().setAppHost(AppContext.getInstance().getAppHost());
		EncryptCenter.getInstance().setMchlHost(AppContext.getInstance().getMchlHost());
		PubURL pubUrl = new RequestConfig.GetServerInfo();
		String msg = "";
		boolean isShowDialog = false;
		task = new RequestTask(ct, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject jsonObject) {
				String version = jsonObject.optString("EM", "");
				EncryptCenter.getInstance().setCurrentServerVersion(version);
				getCookie();
			}

			// An error here is not reported; the login goes on to getCookie just as it does on
			// success.
			@Override
			public void responseException(String msg) {
				getCookie();
			}
		}, isShowDialog, msg, "getServerInfo");
		task.execute(pubUrl);
	}
	
	/**
	 * 获取Cookie
	 */
	private synchronized void getCookie(){
		// Stops the cookie request from starting twice in one attempt, or after the IM track has
		// already failed and reported.
		if(mxmState != 0 || mchlState < 0){
			return;
		}
		mxmState = 1;
		boolean isShowDialog = false;
		RequestConfig.GetCookie pubUrl = new RequestConfig.GetCookie();
		pubUrl.param.put("user", user);
		pubUrl.param.put("password", pwd);
		task = new RequestTask(ct, new RequestTask.RequestListener() {

			@Override
			public void responseResult(JSONObject jsonObject) {
				DataCache.getInstance().put("last_login_time", System.currentTimeMillis());
				getUserInfo();
			}

			@Override
			public void responseException(String msg) {
				// Reports only if the IM side has not already failed, so the caller gets a single
				// failure; setting -1 then silences any later IM errors.
				if(mchlState >= 0){
					fail("", msg);
					mxmState = -1;
				}
			}
		}, isShowDialog, "", "login");
		task.execute(pubUrl);
	}
	
	/**
	 * 获取用户信息模块
	 */
	private void getUserInfo(){
		if(mchlState < 0){
			return ;
		}
		RequestConfig.GetUserInfo pubUrl = new RequestConfig.GetUserInfo();
		pubUrl.param.put("login", user);
		boolean isShowDialog = false;
		String msg = ct.getString(R.string.txt_is_login);
		task = new RequestTask(ct, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject jsonObject) {
				try {
					JSONObject userInfo = jsonObject.optJSONObject("emp");
					String loginName = userInfo.optString("loginName", user);
					// The IM track starts here and runs alongside the rest of this track, using
					// the server's login name, or the typed one when that is absent.
					loginMchl(loginName);
					String id = userInfo.optString("id");
					User user = UserManager.getInstance(ct).getUserById(id);
					user.setName(userInfo.optString("userName", "").trim());
					user.mail = userInfo.optString("email");
					user.imgUrl = userInfo.optString("imageAddress");
					user.phone = userInfo.optString("phone");
					user.telPhone = userInfo.optString("telephone");
					UserManager.getInstance(ct).saveUser(user);
					DataCache.getInstance().put("user_info", userInfo.toString());

					String deviceType = jsonObject.optString("deviceType");
					// deviceType "device" wipes the local database, preferences and cached files
					// on a worker thread and ends the login with that code. dodelete, account and
					// isdelete end it without wiping. Any other value, including an absent one
					// read as empty, lets the login continue.
					if(deviceType.equals("device")){
						new Thread(){
							@Override
							public void run() {
								DbOpenHelper.getInstance(ct).removeDB();
								PreferenceUtils.getInstance().clear();
								FilePathUtils.deleteAllCacel();
								PreferenceUtils.getInstance().putBoolean("clear_client", true);
							}
						}.start();

						fail(deviceType, "");
						return; // 销毁该设备, 直接返回
					}else if(deviceType.equals("dodelete") || deviceType.equals("account") || deviceType.equals("isdelete")){
						fail(deviceType, "");
						return;
					}

				} catch (Exception e) {
					LogUtil.exception(e);
					// IM login never started (e.g. no "emp"): report, else neither side ever ends.
					if(mchlState == 0){
						fail("", ct.getString(R.string.progress_return_error_txt));
						mxmState = -1;
						return;
					}
				}
				// Update details are cached whether or not the user block parsed, and then the
				// module request runs.
				DataCache.getInstance().put("update_url", jsonObject.optString("url", ""));
				DataCache.getInstance().put("update_vf", jsonObject.optString("vf", ""));
				DataCache.getInstance().put("update_remark", jsonObject.optString("remark", ""));
				getWorkFuncs();
			}

			@Override
			public void responseException(String msg) {
				try {
					// The error text may be JSON with an errorMessage field; if parsing or the
					// lookup throws, msg keeps the raw text. For {"errorMessage":"x"} the caller
					// gets x.
					JSONObject errorMessageObject = new JSONObject(msg);
					msg = errorMessageObject.getString("errorMessage");
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
				if(mchlState >= 0){
					fail("", msg);
					mxmState = -1;
				}
			}
		}, isShowDialog, msg, "获取用户信息功能模块");
		task.execute(pubUrl);
	}
	
	/**
	 * 获取用户功能模块
	 */
	private void getWorkFuncs(){
		if(mchlState < 0){
			return ;
		}
		PubURL pubUrl = new RequestConfig.GetWorkFuncsInfo();
		accountDao.findOldData("newType");
		boolean isShowDialog = false;
		String msg = ct.getString(R.string.txt_is_login);

		task = new RequestTask(ct, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject jsonObject) {
				JSONArray moduleList = jsonObject.optJSONArray("modules");
				JSONArray sortList = jsonObject.optJSONArray("smodules");
				initFunction(moduleList, sortList);
			}

			@Override
			public void responseException(String msg) {
				try {
					JSONObject errorMessageObject = new JSONObject(msg);
					// Unlike getUserInfo, optString gives an empty message when the JSON has no
					// errorMessage.
					msg = errorMessageObject.optString("errorMessage");
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
				if(mchlState >= 0){
					fail("", msg);
					mxmState = -1;
				}
			}
		}, isShowDialog, msg, "获取用户功能模块");
		task.execute(pubUrl);
	}
	
	/**
	 * 数据库初始化
	 * 
	 * @param moduleInfos
	 * @param moduleSorts
	 */
	protected void initFunction(final JSONArray moduleInfos, final JSONArray moduleSorts) {
		// Module tables are written off the main thread; onPostExecute then runs on the main
		// thread, where the dialog and the loginSuccess call belong.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// 初始化功能模块
				if (moduleInfos != null) {
					accountDao.init(moduleInfos);
					// 添加工作模块的信息
					int len = moduleInfos.length();
					for (int i = 0; i < len; i++) {
						JSONObject object = moduleInfos.optJSONObject(i);
						String mk = object.optString("k1");
						// Modules marked with k1 "add" are also inserted one by one after the bulk
						// init.
						if ("add".equalsIgnoreCase(mk)) {
							accountDao.addModule(object);
						}
					}
					// 初始化分类
					accountDao.initSort(moduleSorts);

					accountDao.findWorkModule();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// A null modules array leaves mxmState at 1, so neither success nor fail reaches
				// the callback. The dialog's button then broadcasts CLEAR_LOGIN_PWD, finishes all
				// activities and reopens LoginActivity.
				if(moduleInfos != null){
					mxmState = 2;
					loginSuccess();
				}else{
					AlertDialogEx.Builder builder = new AlertDialogEx.Builder(ct);
					builder.setTitle("登录异常");
					builder.setMessage("当前用户没有权限登录该应用，请联系管理员解决!");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ct.sendBroadcast(new Intent(PubConstant.CLEAR_LOGIN_PWD));
							AppManager.getAppManager().finishAllActivity(true);
							Intent intent = new Intent(ct, LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							ct.startActivity(intent);
						}
					});
					AlertDialogEx dlg = builder.create();
					dlg.setCancelable(false);
					dlg.show();
				}

				super.onPostExecute(result);
			}
		}.execute();
	}
	
	
	/**
	 * 登录即时IM通讯
	 * @param user
	 */
	private synchronized void loginMchl(String user){
		// Skips the call if the IM login has already started in this attempt or the app-server
		// track has failed.
		if(mchlState != 0 || mxmState < 0){
			return;
		}
		mchlState = 1;
		
		IMMsgCenter.initConfig(ct, 
				AppContext.getInstance().getMchlHost(), 
				AppContext.getInstance().getMqttServer(), 
				Util.getDevId(ct), 
				AppContext.getInstance().getAppKey());
		IMMsgCenter.login(ct, user, pwd, 
				AppContext.getInstance().getAppKey(), 
				new MsgSyncCenter.RequstListener() {
					@Override
					public void success(JSONObject result) {
						getGroups();
					}
					
					@Override
					public void faild(JSONObject result) {
						// An app-server failure has already been reported, so IM failures that
						// come after it stay silent.
						if(mxmState < 0){
							return;
						}
						fail(result.optString("errorCode"), result.optString("msg"));
						mchlState = -1;
					}
				});
	}
	
	/**
	 * 获取普通讨论组
	 */
	private void getGroups(){
		if(mxmState < 0){
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("tip", "0");
			json.put("emp_tip", "0");
			json.put("active", "1");
			// The same endpoint is queried with type_status 1 here and 2 in getDiscussionGroups,
			// and each result is saved with that type.
			json.put("type_status", 1);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		IMMsgCenter.requst(ct, "/api/v1/chat_group/group_list", json, new MsgSyncCenter.RequstListener() {
			@Override
			public void faild(JSONObject result) {
				if(mxmState < 0){
					return;
				}
				fail(result.optString("errorCode"), result.optString("msg"));
				mchlState = -1;
			}
			
			@Override
			public void success(JSONObject result) {
				JSONArray arr = result.optJSONArray("list");
				List<Group> groups = new ArrayList<Group>();
				// A missing list or null entries give fewer groups, or none, rather than an error.
				for (int i = 0; arr != null && i < arr.length(); i++) {
					JSONObject g = arr.optJSONObject(i);
					if(g != null){
						String id = g.optString("id", "");
						String name = g.optString("name", "");
						groups.add(new Group(id, name, 1));
					}
				}
				// The store is cleared only here, before the discussion groups are added, so the
				// two requests must keep this order or the clear would wipe the discussion groups.
				GroupManager.getInstance(ct).clear();
				GroupManager.getInstance(ct).saveGroups(groups);
				getDiscussionGroups();
			}
		});
	}
	

	/**
	 * 获取Discussion类型的讨论组接口
	 */
	private void getDiscussionGroups() {
		if(mxmState < 0){
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("tip", "0");
			json.put("emp_tip", "0");
			json.put("active", "1");
			json.put("type_status", 2);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		IMMsgCenter.requst(ct, "/api/v1/chat_group/group_list", json, new MsgSyncCenter.RequstListener() {
			@Override
			public void faild(JSONObject result) {
				if(mxmState < 0){
					return;
				}
				fail(result.optString("errorCode"), result.optString("msg"));
				mchlState = -1;
			}

			@Override
			public void success(JSONObject result) {
				JSONArray arr = result.optJSONArray("list");
				List<Group> groups = new ArrayList<Group>();
				for (int i = 0; arr != null && i < arr.length(); i++) {
					JSONObject g = arr.optJSONObject(i);
					if (g != null) {
						String id = g.optString("id", "");
						String name = g.optString("name", "");
						groups.add(new Group(id, name, 2));
					}
				}
				GroupManager.getInstance(ct).saveGroups(groups);
				// The IM track counts as done only after both lists are saved.
				mchlState = 2;
				loginSuccess();
			}
		});
	}
	
	private synchronized void loginSuccess(){
		// Both tracks call this when they finish; a call made while the other track is still
		// running does nothing, and synchronized keeps the state check and the callback from
		// interleaving with the other track's call.
		if(mxmState != 2 || mchlState != 2){
			return;
		}
		if(callback != null){
			callback.success();
		}
		isLogin = true;
		UserCollection.login(ct, AppContext.getInstance().getAppKey(), Util.getDevId(ct), user);
	}
	
	public interface LoginResult{
		void success();
		
		void fail(String errorCode, String info);
	}

}
