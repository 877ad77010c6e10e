/*
 * Exposes messaging actions to page script in a WebView. Each @JavascriptInterface method takes
 * one JSON string and reads the optional sCallback and fCallback function names. It then opens a
 * chat, shares a message, or creates or edits a group through the user and group managers and
 * IMMsgCenter. Results come back asynchronously: callback() turns an SJson or FJson status object
 * into a javascript: URL, and loadUrl() posts it to the web view through the handler. The context,
 * handler, web view and both managers are set once in the constructor and shared by all methods.
 * If the args are not valid JSON, the parse error is only printed or logged and no callback runs.
 */
package com.selvono.im.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.jomoo.imobile.R;

import com.selvono.access.AccessInstance;
import com.selvono.activity.WebViewActivity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.UserManager;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImFunc{
	private Context ct;
	private Handler handler;
	private WebViewActivity.IfWebLoad webview;
	private UserManager userManager;
	private GroupManager groupManager;

	public ImFunc(Context context, Handler handler, WebViewActivity.IfWebLoad webView) {
		ct = context;
		this.handler = handler;
		this.webview = webView;
		userManager = UserManager.getInstance(context);
		groupManager = GroupManager.getInstance(context);
	}

	/**
	 * Bridge methods run on a thread other than the web view's own, so the load is posted through
	 * the handler; if either the handler or the web view is null, the result is silently dropped.
	 */
	private void loadUrl(final String url) {
		if (handler != null && webview != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl(url);
				}
			});
		}
	}

	/**
	 * Matches identifiers and dotted paths such as app.onDone or $cb; the empty string and
	 * anything containing parentheses, spaces or quotes do not match.
	 */
	private static final Pattern CALLBACK_NAME =
			Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

	/**
	 * Reports a result to page script. A missing callback, which defaults to "", fails the pattern
	 * and is only logged. JSONObject.quote turns the object into a JS string literal, so the page
	 * receives text, not an object: app.onDone with an SJson becomes a call like
	 * app.onDone("{\"status\":\"success\",...}").
	 */
	private void callback(String callback, JSONObject json) {
		// the callback must be a plain (optionally dotted) JS function name
		if (callback == null || !CALLBACK_NAME.matcher(callback).matches()) {
			LogUtil.d("HTML5", "imfunc invalid callback name");
			return;
		}
		// the JSON text is passed as a properly escaped JS string literal
		loadUrl("javascript:" + callback + "(" + JSONObject.quote(json.toString()) + ");");
	}

	/**
	 * 一、imfunc.chatTo(data)<br>
	 * 说明: 和某一个人或讨论组聊天<br>
	 * 参数:data({sCallback:"",fCallback:"",id:"",name:"",type})<br>
	 * (String sCallback:成功的回调函数;<br>
	 * String fCallback:失败的回调函数;<br>
	 * String id:聊天用户的id;<br>
	 * String name:聊天用户的名称;<br>
	 * int type:聊天类型，0：个人，其他：讨论组)
	 *
	 * @param args
	 */
	@JavascriptInterface
	public void chatTo(String args) {
		LogUtil.d("HTML5", "imfunc.chatTo(" + args + ")");
		JSONObject json;
		try {
			json = new JSONObject(args);
			final String  sCallback = json.optString("sCallback", "");
			final String  fCallback = json.optString("fCallback", "");
			final String  id = json.optString("id", "");
			final String  name = json.optString("name", "");
			final int  type = json.optInt("type", 0);
			// With no id, the user chooses a chat target in the picker; inside result, id and type
			// are the picked values and shadow the parsed ones.
			if (TextUtils.isEmpty(id)) {
				AccessInstance.getInstance(ct).startChooseChatUser(new AccessInstance.ChooseChatUserCallBack() {

					@Override
					public void result(String id, int type) {
						Intent intent = new Intent(ct,
								ChatActivity.class);
						intent.putExtra("id", id);
						intent.putExtra("type", type);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ct.startActivity(intent);
						callback(sCallback,new SJson("跳转成功"));
					}

					@Override
					public void cancel() {
						callback(fCallback,new FJson("cancel"));
					}
				});
			}else{
				// For a person, the cached user record takes the name sent by the page and is
				// saved. A group is accepted only if it is known locally; otherwise the failure
				// callback runs and no chat opens.
				if (type == 0) {
					User user = userManager.getUserById(id);
					user.setName(name);
					userManager.saveUser(user);
				} else {
					Group group = groupManager.getGroup(id);
					if (group == null) {
						callback(fCallback,new FJson("不存在的讨论组或非讨论组成员"));
						return;
					}
				}
				Intent intent = new Intent(ct,
						ChatActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("type", type);
				// CLEAR_TOP closes any activities above an existing chat screen in the task
				// instead of stacking a second one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ct.startActivity(intent);
				callback(sCallback,new SJson("跳转成功"));
			}
		} catch (JSONException e1) {
			// Only the JSONObject constructor can throw here, because the opt getters return
			// defaults, so malformed args end with no callback.
			e1.printStackTrace();
		}
		
	}

	/**
	 * 二、imfunc.shareMsg(data)<br>
	 * 说明: 分享消息给某一个人或者讨论组<br>
	 * 参数:data({sCallback:"",fCallback:"",imgUrl:"",title:"",content:"",url:"",type:"",funcKey:""});<br>
	 * 	(String sCallback:成功的回调函数;<br>
	 * String fCallback:失败的回调函数;<br>
	 * String imgUrl:图片地址;<br>
	 * String title:文章标题;<br>
	 * String content:文章内容;<br>
	 * String url:文章的连接;<br>
	 * String funcKey:功能定义Key(用于跳转调用);<br>
	 * String type:链接类型<br>
	 *
	 * @param args
	 */

	@JavascriptInterface
	public void shareMsg(String args) {
		LogUtil.d("HTML5", "imfunc.shareMsg(" + args + ")");
		JSONObject json;
		try {
			json = new JSONObject(args);
			final String  sCallback = json.optString("sCallback", "");
			final String  fCallback = json.optString("fCallback", "");
			// optString without a default gives "" for missing keys, so every share field is
			// present in the payload, possibly empty.
			String imgUrl = json.optString("imgUrl");
			String title = json.optString("title");
			String content = json.optString("content");
			String url = json.optString("url");
			String urlType = json.optString("type");
			String funcKey = json.optString("funcKey");
			final JSONObject jsonData = new JSONObject();
			try {
				// The payload is fixed before the picker opens: type IM_share, placeholder content
				// text, and the page's fields nested under shareInfo.
				jsonData.put("type", IMPubConstant.SEND_SHARE);
				jsonData.put("content", "[分享]");
				JSONObject shareJson = new JSONObject();
				shareJson.put("type", urlType);
				shareJson.put("imgUrl", imgUrl);
				shareJson.put("title", title);
				shareJson.put("url", url);
				shareJson.put("funcKey", funcKey);
				shareJson.put("content", content);
				jsonData.put("shareInfo", shareJson);
			} catch (JSONException e) {
				LogUtil.exception(e);
			}
			AccessInstance.getInstance(ct).startChooseChatUser(new AccessInstance.ChooseChatUserCallBack() {
				
				@Override
				public void result(String chatId, int type) {
					User user;
					// A group target is wrapped in a User built from the group's id and name with
					// the chosen type, so sendChatMsg gets the same kind of target for both cases.
					if (type == 0) {
						user = UserManager.getInstance(ct).getUserById(chatId);
					} else {
						Group g = groupManager.getGroup(chatId);
						user = new User(g.id, g.name, type, "");
					}
					// A random UUID becomes the local id that later marks the stored copy as sent
					// or failed; the sender is getHttpUser.
					final IMMessage msg = new IMMessage(UUID.randomUUID().toString(),MsgSyncCenter.getInstance(ct).getHttpUser(), user, jsonData);
					msg.time = IMMsgCenter.getServerTime();
					msg.sendStatus = 0;
					// The message is stored with sendStatus 0 and the notice list is updated
					// before the request, so a local copy exists while the send is pending.
					MessageManager.getInstance(ct).saveIMMessage(msg);
					IMMsgCenter.noticeList(ct, type, 0, user.type, msg);
					IMMsgCenter.sendChatMsg(ct, user, msg, new MsgSyncCenter.RequstListener() {
						
						@Override
						public void success(JSONObject result) {
							// Uses the server's sendTime when present, otherwise the device clock;
							// the same millisecond value is passed for both time arguments.
							Date dt = new Date(result.optLong("sendTime", new Date().getTime()));
							MessageManager.getInstance(ct).sendSecuss(msg.localId, dt.getTime(), dt.getTime());
							callback(sCallback,new SJson("分享成功"));
						}
						
						@Override
						public void faild(JSONObject result) {
							MessageManager.getInstance(ct).sendFail(msg.localId);
							callback(fCallback,new FJson("分享失败"));
						}
					});
				}

				@Override
				public void cancel() {
					callback(fCallback,new FJson("cancel"));
				}
			});
			
			
		} catch (Exception e) {
			// Any failure while setting up shows a parameter-error toast instead of calling back.
			LogUtil.exception(e);
			ToastUtil.showToast(ct, R.string.js_parameter_error_txt);
		}
		
	}
	
	/**
	 * 三、imfunc.createGroup(data)<br>
	 * 说明: 创建讨论组<br>
	 * 参数:data({sCallback:"",fCallback:"",name:"",mems:[{id:"",name:""}]});<br>
	 * 	(String sCallback:成功的回调函数;<br>
	 * String fCallback:失败的回调函数;<br>
	 * String name:群组的名称;<br>
	 * JSONArray mems:人员对象列表(id:用户的id，name:用户的名称);<br>
	 *
	 * @param args
	 */
	@JavascriptInterface
	public void createGroup(String args) {
		LogUtil.d("HTML5", "imfunc.createGroup(" + args + ")");
		JSONObject json;
		try{
			json = new JSONObject(args);
			final String  sCallback = json.optString("sCallback", "");
			final String  fCallback = json.optString("fCallback", "");
			final String  name = json.optString("name", "");

			// Without "mems" the list stays empty and the user picker opens.
			JSONArray mems = json.optJSONArray("mems");
			List<User> members = new ArrayList<>();
			for (int i = 0; mems != null && i < mems.length(); i++) {
				JSONObject m = mems.optJSONObject(i);
				String userId = m.optString("id", "");
				// Entries for the current user are skipped, so a mems list holding only that user
				// also leads to the picker.
				if (userId.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
					continue;
				}
				String userName = m.optString("name", "");
				// Each listed user's stored name is replaced by the name from the page and saved.
				User user = userManager.getUserById(userId);
				user.setName(userName);
				userManager.saveUser(user);
				members.add(user);
			}
			if (members.size() == 0) {
				// Picked ids are turned into users without the skipping or renaming applied to
				// mems.
				AccessInstance.getInstance(ct).goSelUsers(new ArrayList<String>(), 3, Integer.MAX_VALUE, new AccessInstance.SeleUsersCallBack() {
					
					@Override
					public void success(ArrayList<String> list) {
						List<User> members = new ArrayList<>();
						for (String id : list) {
							User user = userManager.getUserById(id);
							members.add(user);
						}
						createGroup(name, members, sCallback, fCallback);
					}
					
					@Override
					public void error(String error) {
						callback(fCallback,new FJson(error));
					}
				});
			} else if (members.size() == 1){
				// A single other member is refused with a failure callback; two or more others go
				// straight to creation.
				callback(fCallback,new FJson("包括当前用户必须三个成员以上才能创建讨论组"));
			} else {
				createGroup(name, members, sCallback, fCallback);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Shared by both paths of the public createGroup. On success, the new group id is read from
	 * the response's result field and added as id; on failure, the raw response text becomes msg.
	 */
	private void createGroup(String name, List<User> members, final String sCallback, final String fCallback) {
		IMMsgCenter.createGroup(ct, name, members, new MsgSyncCenter.RequstListener() {
			
			@Override
			public void success(JSONObject result) {
				SJson s = new SJson("创建成功");
				try {
					s.put("id", result.optString("result", ""));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback(sCallback,s);
			}
			
			@Override
			public void faild(JSONObject result) {
				callback(fCallback,new FJson(result.toString()));
			}
		});
	}
	
	/**
	 * 三、imfunc.updateGroupInfo(data)<br>
	 * 说明: 更新讨论组名称<br>
	 * 参数:data({sCallback:"",fCallback:"",id:"",name:""});<br>
	 * 	(String sCallback:成功的回调函数;<br>
	 * String fCallback:失败的回调函数;<br>
	 * String id:讨论组id;<br>
	 * String name:讨论组名称;<br>
	 *
	 * @param args
	 */
	@JavascriptInterface
	public void updateGroupInfo(String args) {
		LogUtil.d("HTML5", "imfunc.updateGroupInfo(" + args + ")");
		JSONObject json;
		try{
			json = new JSONObject(args);
			final String  sCallback = json.optString("sCallback", "");
			final String  fCallback = json.optString("fCallback", "");
			String id = json.optString("id", "");

			final String  name = json.optString("name", "");
			
			Group group = groupManager.getGroup(id);
			if (group == null) {
				callback(fCallback,new FJson("不存在的讨论组或非讨论组成员"));
			}else{
				// The group object's name changes before the request and keeps the new value
				// whether the request succeeds or fails.
				group.name = name;
				IMMsgCenter.updateGroupInfo(ct, group, new MsgSyncCenter.RequstListener() {
					
					@Override
					public void success(JSONObject result) {
						callback(sCallback,new SJson("修改成功"));
					}
					
					@Override
					public void faild(JSONObject result) {
						callback(fCallback,new FJson(result.toString()));
					}
				});			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 四、imfunc.addGroupMembers(data)<br>
	 * 说明: 添加讨论组人员<br>
	 * 参数:data({sCallback:"",fCallback:"",id:"",mems:[{id:"",name:""}]})<br>
	 * 	(String sCallback:成功的回调函数;<br>
	 * String fCallback:失败的回调函数;<br>
	 * String id:群组的id;<br>
	 * JSONArray mems:人员对象列表(id:用户的id，name:用户的名称);<br>
	 *
	 * @param args
	 */	
	@JavascriptInterface
	public void addGroupMembers(String args) {
		LogUtil.d("HTML5", "imfunc.addGroupMembers(" + args + ")");
		JSONObject json;
		try{
			json = new JSONObject(args);
			final String  sCallback = json.optString("sCallback", "");
			final String  fCallback = json.optString("fCallback", "");
			String groupId = json.optString("id", "");

			// Only a locally known group can be changed; otherwise the failure callback runs and
			// no request is sent.
			Group group = groupManager.getGroup(groupId);
			if (group == null) {
				callback(fCallback,new FJson("不存在的讨论组或非讨论组成员"));
			}else{
				JSONArray mems = json.optJSONArray("mems");
				List<User> members = new ArrayList<>();
				// Unlike createGroup, entries for the current user are not skipped here, and each
				// user's name is saved before the request.
				for (int i = 0; i < mems.length(); i++) {
					JSONObject m = mems.optJSONObject(i);
					String userId = m.optString("id", "");
					String userName = m.optString("name", "");
					User user = userManager.getUserById(userId);
					user.setName(userName);
					userManager.saveUser(user);
					members.add(user);
				}
				IMMsgCenter.addGroupMembers(ct, group, members, new MsgSyncCenter.RequstListener() {
					
					@Override
					public void success(JSONObject result) {
						callback(sCallback,new SJson("添加成功"));
					}
					
					@Override
					public void faild(JSONObject result) {
						callback(fCallback,new FJson(result.toString()));
					}
				});					
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 五、imfunc.kickGroupMembers(data)<br>
	 * 说明: 删除讨论组人员<br>
	 * 参数:data({sCallback:"",fCallback:"",id:"",mems:[{id:"",name:""}]})<br>
	 * 	(String sCallback:成功的回调函数;<br>
	 * String fCallback:失败的回调函数;<br>
	 * String id:群组的id;<br>
	 * JSONArray mems:人员对象列表(id:用户的id，name:用户的名称);<br>
	 *
	 * @param args
	 */
	@JavascriptInterface
	public void kickGroupMembers(String args) {
		LogUtil.d("HTML5", "imfunc.kickGroupMembers(" + args + ")");
		JSONObject json;
		try{
			json = new JSONObject(args);
			final String  sCallback = json.optString("sCallback", "");
			final String  fCallback = json.optString("fCallback", "");
			String groupId = json.optString("id", "");
			Group group = groupManager.getGroup(groupId);
			if (group == null) {
				callback(fCallback,new FJson("不存在的讨论组或非讨论组成员"));
			}else{
				JSONArray mems = json.optJSONArray("mems");
				List<User> members = new ArrayList<>();
				for (int i = 0; i < mems.length(); i++) {
					JSONObject m = mems.optJSONObject(i);
					String userId = m.optString("id", "");
					String userName = m.optString("name", "");
					// Names are saved for the users being removed as well, before the kick request
					// is made.
					User user = userManager.getUserById(userId);
					user.setName(userName);
					userManager.saveUser(user);
					members.add(user);
				}
				IMMsgCenter.kickGroupMembers(ct, group, members, new MsgSyncCenter.RequstListener() {
					
					@Override
					public void success(JSONObject result) {
						callback(sCallback,new SJson("修改成功"));
					}
					
					@Override
					public void faild(JSONObject result) {
						callback(fCallback,new FJson(result.toString()));
					}
				});					
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	
	/**
	 * Success payload for callbacks: new SJson(text) gives status success with msg text, and
	 * createGroup adds an id key on top.
	 */
	class SJson extends JSONObject{
		public SJson(){
			try {
				this.put("status", "success");
				this.put("msg", "成功"); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		public SJson(String msg){
			try {
				this.put("status", "success");
				this.put("msg", msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Failure counterpart: new FJson("cancel") gives status failed with msg cancel, the shape
	 * chatTo and shareMsg send when the picker is cancelled.
	 */
	class FJson extends JSONObject{
		public FJson(){
			try {
				this.put("status", "failed");
				this.put("msg", "失败");
			} catch (JSONException e) {  
				e.printStackTrace();
			}
		}
		public FJson(String msg){
			try {
				this.put("status", "failed");
				this.put("msg",msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
