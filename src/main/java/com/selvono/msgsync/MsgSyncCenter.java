/*
 * Client-side hub for a message-sync backend: one shared instance loads its login state (token,
 * login name, system code, user id) from the "msgSyncCenter" preferences and sends it as headers
 * on every POST. Callers use getInstance, then initConfig, then login. A successful login stores
 * the returned credentials and starts the MQTT service through ServiceManager; requests made
 * before that fail with "no token". startGetMsg drains two message queues on a worker thread,
 * stores unseen messages through PushMsgDao and hands them out on hMainThread. A response with
 * errorCode 200 under the current token, or a successful logout, clears the stored token and login
 * info.
 */
package com.selvono.msgsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.selvono.msgsync.util.UserCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgSyncCenter {

    /**
     * Created lazily by getInstance; the Context passed on that first call is the one every later
     * call uses, and Contexts passed later are ignored.
     */
    private static MsgSyncCenter self;
    private Context ct;
    private SharedPreferences sp;

    private String httpHost;
    private String mqttServer;
    private String mqttUserId;
    private String appkey;

    /**
     * An empty string means logged out: requst refuses every URL except /mchl/login while it is
     * empty, and stop, clearCurUserData and clearAllData reset it to empty.
     */
    private String httpToken;
    private String httpUser;
    private String userSystem;
    private String userId;
    private Handler hMainThread;

    /**
     * Pending background requests: added in requstInBackground, removed in onPostExecute or
     * onCancelled, and all cancelled by logout.
     */
    List<AsyncTask> listRequest = new ArrayList<>();
    /**
     * isGetting is true while a fetch thread runs; fetchAgain records a startGetMsg call that
     * arrived during that run; both change only under fetchLock.
     */
    private boolean isGetting = false;
    private boolean fetchAgain = false;
    private final Object fetchLock = new Object();

    /**
     * Notified when the server answers with errorCode 200 under the current token, and only while
     * isLogined holds.
     */
    public interface DwlineListener{
        void dwline();
    }
    private DwlineListener dwlineListener;
    /**
     * success gets a response whose errorCode is 0 or whose status is true; faild gets any other
     * response, a built failure JSON when there was no response, or a cancel notice.
     */
    public interface RequstListener{
        void success(JSONObject json);
        void faild(JSONObject json);
    }
    /**
     * newMsg gets each page of messages not already stored, on hMainThread; err gets the raw
     * response when a page has no data.
     */
    public interface GetMsgCallback{
        void err(JSONObject json);
        void newMsg(JSONArray data);
    }

    public static MsgSyncCenter getInstance(Context ct) {
        if (self == null) {
            self = new MsgSyncCenter();
            self.ct = ct;
            self.init();
        }
        return self;
    }

    /**
     * Reloads the persisted login state so a restarted process keeps its token; missing keys
     * become empty strings.
     */
    private void init() {
        sp = ct.getSharedPreferences("msgSyncCenter", Context.MODE_PRIVATE);
        httpHost = sp.getString("httpHost", "");
        httpUser = sp.getString("httpUser", "");
        httpToken = sp.getString("httpToken", "");
        userSystem = sp.getString("userSystem", "");
        userId = sp.getString("userId", "");
        // Created on the thread that runs init, so callbacks posted through hMainThread run on that
        // thread's Looper; this must be a Looper thread.
        hMainThread = new Handler();
    }

    /**
     * mqttServer, mqttUserId and appkey live only in memory and reach ServiceManager at login, so
     * after a process restart initConfig has to run again before login; only httpHost and the
     * current httpUser are persisted.
     */
    public void initConfig(String httpHost, String mqttServer, String mqttUserId, String appkey) {
        this.httpHost = httpHost;
        this.mqttServer = mqttServer;
        this.mqttUserId = mqttUserId;
        this.appkey = appkey;
        // 保存配置信息
        SharedPreferences.Editor et = sp.edit();
        et.putString("httpHost", httpHost);
        et.putString("httpUser", httpUser);
        et.commit();
    }

    /**
     * 设置接收推送消息的callback.
     *
     * @param action the action
     */
    public void setMsgCallback(String action) {
        // Stored action is read by handlePushMsg each time a push arrives.
        sp.edit().putString("msgCallback", action).commit();
    }

    // 后台线程一个请求的堆栈
    public void requstInBackground(final String url, final JSONObject json, final RequstListener l) {
        // Three attempts by default, passed through requst to Http.request.
        final int tryTimes = 3;
        requstInBackground(url, json, tryTimes, l);
    }

    @SuppressLint("NewApi")
    public void requstInBackground(final String url, final JSONObject json, final int tryTimes, final RequstListener l) {
        // doInBackground runs requst off the main thread; both callbacks run on the main thread
        // and remove the task from listRequest before notifying l.
        AsyncTask<Void, Void, JSONObject> reqTask = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return requst(url, json, tryTimes);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                listRequest.remove(this);
                if (l != null) {
                    if (result == null) {
                        l.faild(Http.buildFailJson(-1, "network exception"));
                    } else {
                        // errorCode defaults to 500 when absent, so {"status":true} counts as
                        // success while {"errorCode":3} without status goes to faild.
                        if (result.optInt("errorCode", 500) == 0 || result.optBoolean("status")) {
                            l.success(result);
                        } else {
                            l.faild(result);
                        }
                    }
                }
            }

            @Override
            protected void onCancelled() {
                listRequest.remove(this);
                if (l != null) {
                    l.faild(Http.buildFailJson("cancel"));
                }
            }
        };
        // Each call builds its own cached pool, so concurrent requests run in parallel rather than
        // queueing on AsyncTask's serial executor.
        listRequest.add(reqTask.executeOnExecutor(Executors.newCachedThreadPool()));
    }

    // https请求
    public JSONObject requst(final String url, final JSONObject json) {
        final int tryTimes = 3;
        return requst(url, json, tryTimes);
    }

    // https请求
    public JSONObject requst(final String url, final JSONObject json, final int tryTimes) {
        // Without a token only the login URL goes out; for example getMsgs before login returns
        // the "no token" failure JSON with no network call.
        if ("".equals(httpToken) && !"/mchl/login".equals(url)) {
            return Http.buildFailJson("no token");
        }

        // Header values are copied from the current login fields; the token copy is later compared
        // with httpToken to detect a logout or re-login during the request.
        final HashMap<String, String> header = new HashMap<String, String>();
        header.put("X-xSimple-AuthToken", httpToken);
        header.put("X-xSimple-LoginName", httpUser);
        header.put("X-xSimple-SysCode", userSystem);
        header.put("X-xSimple-SysUserID", userId);

        // 获取消息需要appKey和登录时的一致，其余的需要im
        if ("//mchl/getMsgs".equals(url) || "//mchl/msgReport".equals(url)) {
            // Only the double-slash URLs carry the configured appkey; "/mchl/getMsgs" and
            // "/mchl/msgReport", used by the first loop of startGetMsg, are sent with "im".
            header.put("X-xSimple-appKey", appkey);
        } else {
            header.put("X-xSimple-appKey", "im");
        }

        // 服务器返回数据版本
        header.put("X-xSimple-EM", EncryptCenter.getInstance().getCurrentServerVersion());

        // url is appended to httpHost verbatim, with no separator handling.
        final String reqUrl = httpHost + url;
        // The token header and the body (the login's password) stay out of the network log.
        UserCollection.network(ct, Http.HTTP_TYPE.post + ">>>url:" + reqUrl);


        // The body is encrypted per URL before sending.
        String data = EncryptCenter.getInstance().encryptJson(reqUrl, json.toString());
        // result can be null; requstInBackground turns that into a -1 "network exception" failure.
        final JSONObject result = Http.request(reqUrl, Http.HTTP_TYPE.post, header, data, null, tryTimes);

        // 请求期间token未变时才返回结果，否则返回null
        if (header.get("X-xSimple-AuthToken").equals(httpToken)) {
            // 主线程
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                // Runs on the main looper after requst has returned; the token is compared again
                // there so a kick reply from an older session does not end a newer one.
                @Override
                public void run() {
                    // errorCode 为 200 时踢线
                    if (result != null && 200 == result.optInt("errorCode", 500)
                            && httpToken.equals(header.get("X-xSimple-AuthToken"))) {
                        // dwline goes before stop because isLogined inside dwline needs the token
                        // still set.
                        dwline();
                        stop();
                    }
                }
            });
            return result;
        }
        // null means the token changed mid-request; getMsg treats it as no more data.
        return null;
    }

    //添加踢线回调函数
    public void addDwlineListener(DwlineListener callback){
        // Only one listener is kept; a second call replaces the first.
        this.dwlineListener=callback;

    }

    private synchronized void dwline() {
        if (dwlineListener != null && isLogined()) {
            dwlineListener.dwline();
        }
    }

    // 停止
    private void stop() {
        // httpUser, userSystem and userId are left as they were; only the token and loginInfo are
        // reset.
        httpToken = "";
        sp.edit().putString("httpToken", "").commit();
        sp.edit().putString("loginInfo", "{}").commit();
    }

    /**
     * Start a thread in background to get message.
     *
     * @param cb the cb
     */
    public void startGetMsg(final GetMsgCallback cb) {
        // At most one fetch thread runs; a call during a run only sets fetchAgain, so the running
        // thread loops once more instead of a second thread starting.
        synchronized (fetchLock) {
            // 正在获取时只做标记, 本次获取结束后再取一次
            if (isGetting) {
                fetchAgain = true;
                return;
            }
            isGetting = true;
        }
        Thread msgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass drains the "/mchl/getMsgs" queue, then the "//mchl/getMsgs" queue,
                // pausing 100 ms between pages while getMsg returns true; the thread exits when
                // fetchAgain returns false.
                do {
                    // 获取视讯消息
                    while (getMsg("/mchl/getMsgs", cb)) { // 还有更多消息
                        try { // 休息下再取（避免大量网络请求，等待100ms）
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // 获取普通消息
                    while (getMsg("//mchl/getMsgs", cb)) { // 还有更多消息
                        try { // 休息下再取（避免大量网络请求，等待100ms）
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while (fetchAgain());
            }
        });
        msgThread.start();
    }

    /** Ends a fetch, or returns true when a doorbell rang during it. */
    private boolean fetchAgain() {
        // One locked step: with no pending call isGetting becomes false and the thread exits, so a
        // later startGetMsg starts a new thread; with one pending, isGetting stays true and the
        // loop repeats.
        synchronized (fetchLock) {
            isGetting = fetchAgain;
            fetchAgain = false;
            return isGetting;
        }
    }

    /**
     * Returns true only when the page was non-empty, clientMaxVer was present and the report's
     * hasMore is not "no"; every failure path returns false and ends the drain loop.
     */
    private synchronized boolean getMsg(String url, final GetMsgCallback cb) {
        try {
            JSONObject json = new JSONObject();
            json.put("count", 10);
            JSONObject result = requst(url, json);
            if (result == null) {
                return false;
            }

            final JSONArray dataOrg = result.optJSONArray("data");

            if (dataOrg != null && dataOrg.length() != 0) {
                // 如果消息id在数据库中已存在，则不回调
                final JSONArray data = new JSONArray();
                PushMsgDao dao = new PushMsgDao(ct);
                for (int i = 0; i < dataOrg.length(); ++i) {
                    try {
                        JSONObject msg = dataOrg.getJSONObject(i);
                        String id = msg.optString("msgID", "");
                        // Ids already stored for this user are skipped, so a redelivered page
                        // passes on only new messages; an item without msgContent is neither
                        // stored nor delivered.
                        if (dao.exist(id, httpUser)) {
                            continue;
                        }

                        // 保存到数据库并组织接口返回数据
                        String sender = msg.optString("sender", "");
                        String time = msg.optString("sendTime", "");
                        String version = msg.optString("msgVersion", "");
                        JSONObject content = msg.optJSONObject("msgContent");
                        if (content == null) {
                            continue;
                        }
                        String type = content.optString("type", "");
                        dao.save(id, httpUser, sender, time, version, type, content.toString());
                        data.put(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // 主线程中回调
                hMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) {
                            cb.newMsg(data);
                        }
                    }
                });

                // msgReport
                String clientMaxVer = result.optString("clientMaxVer", "");
                // clientMaxVer is echoed to the report URL with the same slash form as the fetch;
                // a missing hasMore counts as "yes" and triggers another fetch.
                if (!"".equals(clientMaxVer)) {
                    JSONObject json2 = new JSONObject();
                    json2.put("clientMaxVer", clientMaxVer);

                    if ("/mchl/getMsgs".equals(url)) {
                        result = requst("/mchl/msgReport", json2);
                    } else {
                        result = requst("//mchl/msgReport", json2);
                    }
                    return !"no".equals(result.optJSONObject("data").optString("hasMore", "yes"));
                } else {
                    return false;
                }
            } else {
                // A null or empty data array goes to err and stops the loop.
                cb.err(result);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handle push msg.
     *
     * @param json the json
     */
    public void handlePushMsg(JSONObject json) {
        // 此处广播消息
        final String action = sp.getString("msgCallback", "");
        // With no action set by setMsgCallback the push is dropped; otherwise it is broadcast only
        // to this app's package, with the JSON as the "data" string extra.
        if (!"".equals(action)) {
            final Intent it = new Intent(action);
            it.setPackage(ct.getPackageName());
            it.putExtra("package", ct.getPackageName());
            it.putExtra("data", json.toString());
            ct.sendBroadcast(it);
        }
    }

    /**
     * Send message.
     *
     * @param requestUrl the request url
     * @param json       the json
     * @param l          the l
     */
    public void sendMsg(final String requestUrl, final JSONObject json, final RequstListener l) {
        requstInBackground(requestUrl, json, l);
    }

    /**
     * 判断 当前用户是否登录
     *
     * @return
     */
    public boolean isLogined() {
        // Needs both a token and USER_LOGOUT false; the flag defaults to true and is set false
        // only by ServiceManager.startService, so a token without a started service reads as
        // logged out.
        return !"".equals(httpToken)
                && !sp.getBoolean("USER_LOGOUT", true);
    }

    public String getHttpToken() {
        return httpToken;
    }

    public String getHttpUser() {
        return httpUser;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserSystem() {
        return userSystem;
    }

    /**
     * Gets Login info.
     *
     * @return the login info
     */
    public String getLoginInfo() {
        return sp.getString("loginInfo", "{}");
    }

    /**
     * Login.
     *
     * @param jsonParam the json param
     * @param l         the l
     */
// 登录 ,开启服务
    public void login(final JSONObject jsonParam, final RequstListener l) {
        // /mchl/login is the only URL requst sends without a token.
        requstInBackground("/mchl/login", jsonParam, new RequstListener() {
            @Override
            public void success(JSONObject result) {
                // 存储数据
                JSONObject json = result.optJSONObject("data");
                if (json != null) {
                    // Fields missing from data become empty strings; an empty authToken blocks
                    // every later request except login.
                    httpToken = json.optString("authToken", "");
                    httpUser = json.optString("loginName", "");
                    userSystem = json.optString("userSystem", "");
                    userId = json.optString("userId", "");
                    sp.edit().putString("httpToken", httpToken).commit();
                    sp.edit().putString("httpUser", httpUser).commit();
                    sp.edit().putString("userSystem", userSystem).commit();
                    sp.edit().putString("userId", userId).commit();
                    sp.edit().putString("loginInfo", result.optJSONObject("data").toString()).commit();

                    // 开启服务
                    ServiceManager manager = new ServiceManager(ct);
                    // MQTT settings come from the last initConfig and the device id from the login
                    // parameters' "imei"; startService stops any running service first.
                    manager.initConfig(mqttServer, mqttUserId, jsonParam.optString("imei", ""), appkey);
                    manager.startService();
                    if (l != null) {
                        l.success(result);
                    }
                } else {
                    if (l != null) {
                        l.faild(Http.buildFailJson(-3, "err data format"));
                    }
                }
            }

            @Override
            public void faild(JSONObject result) {
                // callback
                if (l != null) {
                    l.faild(result);
                }
            }
        });
    }

    /**
     * Load group list.
     *
     * @param json the json
     * @param l    the l
     */
// 获取群列表
    public void loadGroupList(final JSONObject json, final RequstListener l) {
        // Results pass straight through to l.
        requstInBackground("/api/v1/chat_group/group_list", json, new RequstListener() {
            @Override
            public void success(JSONObject result) {
                // callback
                if (l != null) {
                    l.success(result);
                }
            }

            @Override
            public void faild(JSONObject result) {
                // callback
                if (l != null) {
                    l.faild(result);
                }
            }
        });
    }

    /**
     * Add topic.
     *
     * @param topic the topic
     */
// 添加推送
    public void addTopic(String topic) {
        // The topic reaches the MQTT service as the "addTopic" extra of a start intent.
        ServiceManager manager = new ServiceManager(ct);
        manager.addTopic(topic);
    }

    /**
     * Delete topic.
     *
     * @param topic the topic
     */
// 删除推送
    public void deleteTopic(String topic) {
        ServiceManager manager = new ServiceManager(ct);
        manager.deleteTopic(topic);
    }

    /**
     * Logout.
     *
     * @param bizInput the biz input
     * @param l        the l
     */
// 注销
    public void logout(JSONObject bizInput, final RequstListener l) {
        // Pending requests are cancelled first, so their listeners get the cancel failure; the
        // service stops before the logout call, so USER_LOGOUT is already true whatever the server
        // answers.
        for (AsyncTask task : listRequest) {
            task.cancel(true);
        }
        listRequest.clear();

        // 关闭服务
        ServiceManager manager = new ServiceManager(ct);
        manager.stopService();

        try {
            // 退出请求
            JSONObject json = new JSONObject();
            if (bizInput != null) {
                json.put("bizInput", bizInput);
            }
            requstInBackground("/mchl/logout", json, new MsgSyncCenter.RequstListener() {
                @Override
                public void success(JSONObject result) {
                    // Only a successful logout clears the token; on failure the token stays, but
                    // isLogined is false because stopService set USER_LOGOUT.
                    stop();
                    if (l != null) {
                        l.success(result);
                    }
                }

                @Override
                public void faild(JSONObject result) {
                    if (l != null) {
                        l.faild(result);
                    }
                }
            });
        } catch (Exception e) {
            l.faild(Http.buildFailJson(-2, "exception"));
        }

    }

    /**
     * Clear cur user data.
     */
// 清理当前用户数据
    public void clearCurUserData() {
        // Deletes only this user's stored messages; loginInfo and the other login fields stay.
        sp.edit().putString("httpToken", "").commit();
        httpToken = "";
        new PushMsgDao(ct).clearByUser(httpUser);
    }

    /**
     * Clear all data.
     */
// 清理所有用户数据
    public void clearAllData() {
        // Wipes every key in the preferences file, including MQTT settings and the callback
        // action, plus every stored message; in-memory httpUser and similar fields are kept.
        sp.edit().clear().commit();
        httpToken = "";
        new PushMsgDao(ct).clear();
    }

}
