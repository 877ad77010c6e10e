/*
 * Routes push JSON for the chat client into stored messages and broadcasts inside the app, and
 * builds the JSON bodies for user, discussion-group and fixed-group requests sent through
 * MsgSyncCenter. Incoming data enters at handleMsg: IM_ items go through parse, and GROUP_ and
 * FIXGROUP_ notices go to groupNotice or fixGroupNotice, which turn events into system messages.
 * The incoming paths save through MessageManager, post ACTION_UPDATE_NOTICE through noticeList and
 * post ACTION_NEW_MESSAGE, with every broadcast limited to this package by sendInApp. Outgoing
 * calls go through requst, which passes a try count (3 by default) and forwards results to an
 * optional listener. Static state links the paths: login fills userName, send replies set timeSpan
 * for getServerTime, and mainContext serves handlers that have no caller context. Joining, leaving
 * or dissolving a group also adds or deletes the "g/<id>" topic subscription.
 */
package com.selvono.im.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.selvono.AppContext;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.util.IMPubConstant;
import com.selvono.utils.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMMsgCenter {

    /**
     * Display name of the logged-in user, read from "data.userName" in the login reply. Payloads
     * send it as "name", "cu", "invited_name" or "operateName", so it is an empty string until a
     * login succeeds.
     */
    public static String userName = "";

    /**
     * Offset in milliseconds from the local clock to the server clock. Only a successful
     * sendChatMsg updates it, so getServerTime returns plain local time until the first message is
     * sent.
     */
    private static long timeSpan = 0;

    /**
     * Context for work that has no caller context, such as push notices and the delayed
     * createGroup message. The notice and system-message helpers fall back to AppContext when it
     * is still null.
     */
    private static Context mainContext = null;

    /**
     * Stores the context to use later, or the application context from AppContext when null is
     * passed, so that mainContext is set once this returns.
     */
    public static void initMainContext(Context ct) {
        mainContext = ct;
        if (mainContext == null) {
            mainContext = AppContext.getInstance();
        }
    }

    /**
     * Entry point for one pushed item. A null item, or one without a "msgContent" object, is
     * dropped without any effect. The prefix of msgContent.type chooses the path, and a type that
     * matches no prefix is ignored.
     */
    public static void handleMsg(Context ct, final JSONObject json) {
        if (json == null) return;
        JSONObject msgContent = json.optJSONObject("msgContent");
        if (msgContent == null) return;
        String type = msgContent.optString("type", "");
        final int chatType;
        // The "mk" value is the conversation kind; a missing value counts as "chat".
        String mk = msgContent.optString("mk", "chat");
        // Maps mk to a chat type: "chat" gives 0, "fixGroup" gives 1, "group" gives 2. Any other
        // value falls back to 0.
        if ("chat".equals(mk)) {
            chatType = 0;
        } else if ("fixGroup".equals(mk)) {
            chatType = 1;
        } else if ("group".equals(mk)) {
            chatType = 2;
        } else {
            chatType = 0;
        }
        if (type.startsWith("IM_")) {
            // parse returns null for a flagged duplicate, for the user's own echo sent from a
            // phone, or for a group that is not stored locally; none of these change the list or
            // the store.
            IMMessage msg = parse(ct, json);
            if (msg == null) return;
            // The notice-list broadcast goes out before the save, so list receivers get the
            // message object in the intent and do not need to read it back from storage.
            noticeList(ct, 1, 1, chatType, msg);
            MessageManager.getInstance(ct).saveIMMessage(msg);
            // 发出通知
            Intent it = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
            it.putExtra("immessage.key", msg);
            sendInApp(ct, it);
            // 声音提醒
            if (!getDNDFlag(ct)) {
                User user = UserManager.getInstance(ct).getUserById(msg.senderId);
                String title = user.getName();
                // A message whose sender is the logged-in user is titled "文件助手" ("file assistant")
                // instead of the sender's own name.
                if (msg.senderId.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
                    title = "文件助手";
                }
                // For group kinds the title gets the group name in parentheses. For example,
                // sender "Li" in group "Team" gives "Li(Team)".
                if (!"chat".equals(mk)) {
                    title = title + "(" + msg.targetName + ")";
                }
                // The notification text is the content field of the message. parse has already
                // replaced it with a placeholder such as "[图片]" for media. The target id is passed
                // along so that tapping the notification can open the right conversation.
                Util.notify(ct, "chat", title, msg.content.optString("content"), false, msg.targetId);
            }
        } else if (type.startsWith("GROUP_")) {
            groupNotice(json);
        } else if (type.startsWith("FIXGROUP_")) {
            fixGroupNotice(json);
        }
    }

    /**
     * 初始化配置
     *
     * @param ct
     * @param httpHost   http地址
     * @param mqttServer mqtt地址
     * @param mqttUserId mqtt用户
     * @param appkey     应用key
     */
    public static void initConfig(Context ct, String httpHost, String mqttServer, String mqttUserId, String appkey) {
        MsgSyncCenter.getInstance(ct).initConfig(httpHost, mqttServer, mqttUserId, appkey);
    }

    /**
     * commit writes the flag synchronously, so a getDNDFlag call made right after this sees the
     * new value.
     */
    public static void setDNDFlag(Context ct, boolean flag) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);
        sp.edit().putBoolean("IMDoNotDisturb", flag).commit();
    }

    /**
     * Defaults to false, so notifications sound until the flag has been set.
     */
    public static boolean getDNDFlag(Context ct) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);
        return sp.getBoolean("IMDoNotDisturb", false);
    }

    // =======================================

    public static void requst(Context ct, String url, JSONObject json, final MsgSyncCenter.RequstListener l) {
        // Uses a try count of 3 for every endpoint that does not ask for a different one.
        requst(ct, url, json, 3, l);
    }

    /**
     * Wraps the caller's listener so that a null l is allowed. The result objects are passed
     * through unchanged.
     */
    public static void requst(Context ct, String url, JSONObject json, int tryTime, final MsgSyncCenter.RequstListener l) {
        MsgSyncCenter.getInstance(ct).requstInBackground(url, json, tryTime, new MsgSyncCenter.RequstListener() {

            @Override
            public void success(JSONObject result) {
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
    }

    /**
     * 登陆
     *
     * @param ct
     * @param user   用户名
     * @param pwd    密码
     * @param appKey
     * @param l
     */
    public static void login(Context ct, String user, String pwd, String appKey, final MsgSyncCenter.RequstListener l) {
        // Builds the login body from the credentials and device details, then passes it to
        // MsgSyncCenter.login. The caller's listener is called only after userName has been
        // updated.
        MsgSyncCenter center = MsgSyncCenter.getInstance(ct);

        // The device id is sent as "imei", and osVersion is the SDK level as a string, for example
        // "28".
        String deviceId = Util.getDevicesID(ct);
        JSONObject json = new JSONObject();
        try {
            json.put("loginName", user);
            json.put("password", pwd);
            json.put("osType", "Android");
            json.put("osVersion", Build.VERSION.SDK_INT + "");
            json.put("imei", deviceId);
            json.put("appKey", appKey);
            json.put("appVersion", Util.getAppVersionName(ct));
            json.put("versionType", "ENABLE");
            json.put("deviceType", "phone");
            // bizInput is sent as an empty object.
            json.put("bizInput", new JSONObject());
        } catch (JSONException e) {
            // A JSONException is only logged; the login request is still sent with the fields that
            // had been set before the error.
            LogUtil.exception(e);
        }
        center.login(json, new MsgSyncCenter.RequstListener() {

            @Override
            public void success(JSONObject result) {
                // userName is set only when the reply has a "data" object. A reply without one
                // leaves the previous name in place.
                JSONObject data = result.optJSONObject("data");
                if (data != null) {
                    userName = data.optString("userName", "");
                }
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
    }

    /**
     * 登出接口
     *
     * @param ct
     * @param l
     */
    public static void logout(Context ct, final MsgSyncCenter.RequstListener l) {
        // The logout body is an empty JSON object. The listener goes straight to MsgSyncCenter
        // without the null-tolerant wrapper used by requst.
        MsgSyncCenter.getInstance(ct).logout(new JSONObject(), l);
    }

    /**
     * 添加好友
     *
     * @param ct
     * @param id
     */
    public static void addFriend(Context ct, String id, final MsgSyncCenter.RequstListener l) {
        JSONObject json = new JSONObject();
        try {
            json.put("receiver", id);
            // The requester's display name goes with the friend request; it is empty if no login
            // has succeeded yet.
            json.put("name", IMMsgCenter.userName);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/friend/add", json, l);
    }

    /**
     * 搜索用户
     *
     * @param ct
     * @param key 关键词
     */
    public static void searchUser(Context ct, String key, final MsgSyncCenter.RequstListener l) {
        JSONObject json = new JSONObject();
        try {
            json.put("tip", "0");
            // The search keyword is sent as "un", next to a fixed "tip" of "0".
            json.put("un", key);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/org/emp-list-name", json, l);
    }

    /**
     * 加载用户信息
     *
     * @param ct
     * @param user 用户
     * @param l
     */
    public static void loadUserDetail(final Context ct, final User user, final MsgSyncCenter.RequstListener l) {
        JSONObject json = new JSONObject();
        try {
            // The user is looked up by id, which is sent as "ln".
            json.put("ln", user.id);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/emp/detail-emp", json, new MsgSyncCenter.RequstListener() {

            @Override
            public void success(JSONObject result) {
                // On success the caller's User object is filled from the "detail" object and saved
                // through UserManager before l is told. A missing name becomes "????" and the
                // other missing fields become empty strings.
                JSONObject emp = result.optJSONObject("detail");
                user.setName(emp.optString("user_name", "????"));
                user.imgUrl = emp.optString("image_address", "");
                user.telPhone = emp.optString("telephone", "");
                user.phone = emp.optString("phone", "");
                user.mail = emp.optString("email", "");
                UserManager.getInstance(ct).saveUser(user);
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
    }

    /**
     * 修改用户信息
     *
     * @param ct
     * @param user 用户
     * @param l
     */
    public static void updateUser(Context ct, User user, JSONObject json, final MsgSyncCenter.RequstListener l) {
        try {
            // Adds "ln" to the caller's own json object, so that object now holds the user id
            // after this call.
            json.put("ln", user.id);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/emp/update-emp", json, l);
    }

    // ============================

    /**
     * 创建讨论组
     *
     * @param ct
     * @param name    讨论组名字
     * @param members 成员列表
     * @param l
     */
    public static void createGroup(final Context ct, final String name, final List<User> members, final MsgSyncCenter.RequstListener l) {
        // Sends the name, the creator and the members. On success it stores a new discussion group
        // (type 2), subscribes to its topic and notifies l. It then posts a local "joined" system
        // message half a second later.
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("cu", IMMsgCenter.userName);
            JSONArray arr = new JSONArray();
            // Each member becomes an object with id "ln" and display name "un"; the same shape is
            // used by the other member-changing requests.
            for (User m : members) {
                JSONObject member = new JSONObject();
                member.put("ln", m.id);
                member.put("un", m.getName());
                arr.put(member);
            }
            json.put("mems", arr);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/chat_group/addOrUpdate", json, new MsgSyncCenter.RequstListener() {

            @Override
            public void success(JSONObject result) {
                // The new group id is the "result" string of the reply. The creator is recorded as
                // the current MQTT/HTTP user id from MsgSyncCenter.
                final Group group = new Group(result.optString("result", ""), name, 2);
                group.creater = MsgSyncCenter.getInstance(ct).getHttpUser();
                GroupManager.getInstance(ct).saveGroup(group);
                //开始侦听topic
                MsgSyncCenter.getInstance(mainContext).addTopic("g/" + group.id);
                if (l != null) {
                    l.success(result);
                }
                //手动创建一条系统消息
                new Handler(mainContext.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Runs 500 ms after success on the main looper. The system message is
                        // stamped with server-adjusted time at that moment, not at the time of the
                        // reply.
                        final long time = getServerTime();
                        String names = "";
                        for (User m : members) {
                            // Joins the member names with commas, then trims the last comma. For
                            // members "A" and "B" this builds "A,B," and then the content
                            // "A,B加入讨论组" ("A,B joined the discussion group").
                            names += m.getName() + ",";
                        }
                        JSONObject jsonContent = new JSONObject();
                        try {
                            jsonContent.put("type", "sys");
                            jsonContent.put("content", names.substring(0, names.length() - 1) + "加入讨论组");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The arguments follow the order used in parse: a new random local id, the
                        // service id, the conversation target (here the group), an incoming flag
                        // of false, a fixed system sender id, the time, the content and a status
                        // of 1.
                        IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, new User(group.id, group.name, group.type, ""), false, "kingnode", time, jsonContent, 1);
                        // Chat type 2 marks a discussion group for list receivers.
                        noticeList(mainContext, 1, 1, 2, msg);
                        MessageManager.getInstance(mainContext).saveIMMessage(msg);
                        // 发出通知
                        Intent it = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                        it.putExtra("immessage.key", msg);
                        sendInApp(mainContext, it);
                    }

                }, 500);
            }

            @Override
            public void faild(JSONObject result) {
                if (l != null) {
                    l.faild(result);
                }
            }

        });
    }

    /**
     * 修改讨论组信息
     *
     * @param ct
     * @param group 目标组
     * @param l
     */
    public static void updateGroupInfo(final Context ct, final Group group, final MsgSyncCenter.RequstListener l) {
        // Sends the group's current id and name to the same endpoint that createGroup uses.
        // Because "id" is present, this updates the existing group.
        JSONObject json = new JSONObject();
        try {
            json.put("id", group.id);
            json.put("name", group.name);
            json.put("cu", IMMsgCenter.userName);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/chat_group/addOrUpdate", json, new MsgSyncCenter.RequstListener() {

            @Override
            public void success(JSONObject result) {
                // The caller's group object, holding the new name, is saved locally only after the
                // server accepts the change, so a failure leaves the stored copy as it was.
                GroupManager.getInstance(ct).saveGroup(group);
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
    }

    /**
     * 加载群信息
     *
     * @param ct
     * @param groupId 群id
     * @param l
     */
    public static void loadGroupInfo(Context ct, String groupId, final MsgSyncCenter.RequstListener l) {
        // Returns the raw server reply to l. Nothing is stored locally.
        JSONObject json = new JSONObject();
        try {
            json.put("id", groupId);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/chat_group/groupDetail", json, l);
    }

    /**
     * 获取群成员列表
     *
     * @param ct
     * @param groupId 群id
     * @param l
     */
    public static void getGroupMembers(Context ct, String groupId, final MsgSyncCenter.RequstListener l) {
        // Like loadGroupInfo, the member list reply goes unchanged to l and is not cached here.
        JSONObject json = new JSONObject();
        try {
            json.put("id", groupId);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/chat_group/groupEmpList", json, l);
    }

    /**
     * 群成员添加
     *
     * @param ct
     * @param g       群信息
     * @param members 新成员
     * @param l
     */
    public static void addGroupMembers(Context ct, Group g, List<User> members, final MsgSyncCenter.RequstListener l) {
        // Sends the new members with tip "add" to the member-management endpoint. No local group
        // state changes here; the GROUP_ notice that follows does that work.
        JSONObject json = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (User m : members) {
                JSONObject member = new JSONObject();
                member.put("ln", m.id);
                member.put("un", m.getName());
                arr.put(member);
            }
            json.put("id", g.id);
            json.put("name", g.name);
            json.put("cu", IMMsgCenter.userName);
            json.put("tip", "add");
            json.put("mems", arr);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/chat_group/managerPerson", json, l);
    }

    /**
     * 群成员踢出
     *
     * @param ct
     * @param g       群信息
     * @param members 被踢人
     * @param l
     */
    public static void kickGroupMembers(final Context ct, final Group g, List<User> members, final MsgSyncCenter.RequstListener l) {
        // Removes members from a discussion group. If the current user is in the list, the request
        // turns into leaving the group, which the server receives as tip "own".
        boolean needClear = false;
        JSONObject json = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (User m : members) {
                JSONObject member = new JSONObject();
                member.put("ln", m.id);
                member.put("un", m.getName());
                arr.put(member);
                // When the current user is found, the array is replaced by one that holds only
                // that user, and the loop stops. For example, [A, self, B] is sent as [self] with
                // tip "own", while [A, B] is sent as both with tip "remove".
                if (m.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
                    needClear = true;
                    arr = new JSONArray();
                    arr.put(member);
                    break;
                }
            }
            json.put("id", g.id);
            json.put("name", g.name);
            json.put("cu", IMMsgCenter.userName);
            json.put("tip", needClear ? "own" : "remove");
            json.put("mems", arr);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        // A final copy of the flag is needed because the anonymous listener can only read
        // effectively final locals.
        final boolean selfExit = needClear;
        requst(ct, "/api/v1/chat_group/managerPerson", json, new MsgSyncCenter.RequstListener() {

            @Override
            public void success(JSONObject result) {
                // After leaving, the group is removed from the local store and its topic is
                // dropped, so no further group traffic arrives. Removing other members does not
                // change local state.
                if (selfExit) {
                    GroupManager.getInstance(ct).removeGroup(g.id);
                    MsgSyncCenter.getInstance(ct).deleteTopic("g/" + g.id);
                }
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
    }

    /**
     * 群邀请确认或拒绝
     *
     * @param ct
     * @param groupId     群id
     * @param groupName   群名称
     * @param inviterId   邀请人id
     * @param inviterName 邀请人名称
     * @param agree       是否确认
     * @param l
     */
    public static void groupAgreeOrRefuse(Context ct, String groupId, String groupName, String inviterId, String inviterName, boolean agree, final MsgSyncCenter.RequstListener l) {
        // Answers a discussion-group invitation. "mark" is "AGREE" or "REFUSE", and invited_id and
        // invited_name are the current user's.
        JSONObject json = new JSONObject();
        try {
            json.put("id", groupId);
            json.put("name", groupName);
            json.put("inviter_id", inviterId);
            json.put("inviter_name", inviterName);
            json.put("invited_id", MsgSyncCenter.getInstance(ct).getHttpUser());
            json.put("invited_name", IMMsgCenter.userName);
            json.put("cu", IMMsgCenter.userName);
            json.put("mark", agree ? "AGREE" : "REFUSE");
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/chat_group/agreeOrRefuse", json, l);
    }

    // ==============================

    /**
     * 固定组申请加入
     *
     * @param ct
     * @param g 群
     * @param l
     */
    public static void applyFixGroup(Context ct, Group g, final MsgSyncCenter.RequstListener l) {
        // Only the group id is sent; the server knows the applicant from the session.
        JSONObject json = new JSONObject();
        try {
            json.put("groupId", g.id);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/chat_group/fixGroup_joinApply", json, l);
    }

    /**
     * 固定组成员添加
     *
     * @param ct
     * @param group 群
     * @param mems  新成员
     * @param l
     */
    public static void addFixGroupMember(Context ct, Group group, List<User> mems, final MsgSyncCenter.RequstListener l) {
        JSONObject json = new JSONObject();
        try {
            final JSONArray arr = new JSONArray();
            // A null list is allowed and sends an empty "mems" array.
            for (int i = 0; mems != null && i < mems.size(); i++) {
                final JSONObject member = new JSONObject();
                member.put("ln", mems.get(i).id);
                member.put("un", mems.get(i).getName());
                arr.put(member);
            }
            json.put("id", group.id);
            json.put("name", group.name);
            // The operator id comes through mainContext, so initMainContext must have run before
            // this.
            json.put("operateId", MsgSyncCenter.getInstance(mainContext).getHttpUser());
            json.put("operateName", IMMsgCenter.userName);
            json.put("cu", IMMsgCenter.userName);
            json.put("tip", "add");
            json.put("mems", arr);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/chat_group/fixGroupUpdate", json, l);
    }

    /**
     * 群成员踢出
     *
     * @param ct
     * @param g       群信息
     * @param members 被踢人
     * @param l
     */
    public static void kickFixGroupMembers(final Context ct, final Group g, List<User> members, final MsgSyncCenter.RequstListener l) {
        // Unlike kickGroupMembers there is no check for the current user: every listed member is
        // sent with tip "FIXGROUP_REMOVE", and no local state changes on success.
        JSONObject json = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (User m : members) {
                JSONObject member = new JSONObject();
                member.put("ln", m.id);
                member.put("un", m.getName());
                arr.put(member);
            }
            json.put("id", g.id);
            json.put("name", g.name);
            json.put("cuId", MsgSyncCenter.getInstance(mainContext).getHttpUser());
            json.put("cu", IMMsgCenter.userName);
            json.put("tip", "FIXGROUP_REMOVE");
            json.put("mems", arr);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/chat_group/managerPerson", json, l);
    }


    /**
     * 同意申请
     *
     * @param ct
     * @param group 目标组
     * @param user  目标人
     * @param l
     */
    public static void fixGroupAgree(final Context ct, final Group group, User user, final MsgSyncCenter.RequstListener l) {
        // Approves one applicant by adding that user as the only entry of "mems", along with the
        // operator's id and name. "type_status" and "addFlag" are fixed values sent with every
        // approval.
        final JSONObject json = new JSONObject();
        JSONArray arr;
        try {
            arr = new JSONArray();
            JSONObject member = new JSONObject();
            member.put("ln", user.id);
            member.put("un", user.getName());
            arr.put(member);
            json.put("id", group.id);
            json.put("name", group.name);
            json.put("cuId", MsgSyncCenter.getInstance(mainContext).getHttpUser());
            json.put("cu", IMMsgCenter.userName);
            json.put("tip", "add");
            json.put("type_status", 1);
            json.put("addFlag", 2);
            json.put("mems", arr);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/chat_group/managerPerson", json, l);
    }

    /**
     * 拒绝申请
     *
     * @param ct
     * @param group 目标组
     * @param user  目标人
     * @param l
     */
    public static void fixGroupRefuse(Context ct, Group group, User user, final MsgSyncCenter.RequstListener l) {
        // A refusal uses a different key set (groupId, groupName, memberId) and a different
        // endpoint from the approval.
        JSONObject json = new JSONObject();
        try {
            json.put("groupId", group.id);
            json.put("groupName", group.name);
            json.put("memberId", user.id);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/chat_group/refuseApplyfixGroup", json, l);
    }

    // ==============================

    private static Map<String, JSONObject> mapChatMsgSending = new HashMap<String, JSONObject>();

    /**
     * Turns a GROUP_ notice into local state and a message. It resolves the group, saves it, swaps
     * the current user's own names for "您" ("you"), and then builds a message that depends on the
     * type. Any JSONException, including one from an empty or invalid msgContent, is logged and
     * ends the handling.
     */
    private static void groupNotice(final JSONObject json) {
        if (mainContext == null) {
            mainContext = AppContext.getInstance();
        }
        try {
            // optLong without a default gives 0 when "sendTime" is missing, so such notices are
            // stamped at 0.
            long time = json.optLong("sendTime");
            // msgContent is read as a string and parsed again. A nested object gives its JSON text
            // and is copied this way, so later puts do not touch the pushed item.
            JSONObject content = new JSONObject(json.optString("msgContent", ""));
            String type = content.optString("type", "");
            String groupId = content.optString("g_id", "");
            // Ids and names come under either "g_id"/"g_name" or "groupId"/"groupName". The short
            // keys are tried first.
            if ("".equals(groupId)) {
                groupId = content.optString("groupId", "");
            }
            String groupName = content.optString("g_name", "");
            if ("".equals(groupName)) {
                groupName = content.optString("groupName", "");
            }
            // A known group keeps its locally stored name. An unknown group is created only for
            // GROUP_ADD; any other notice about an unknown group is ignored.
            Group g = GroupManager.getInstance(mainContext).getGroup(groupId);
            if (g != null) {
                groupName = g.name;
            } else if ("GROUP_ADD".equals(type)) {
                g = new Group(groupId, groupName, 2);
            } else {
                return;
            }
            // Saved before the type branches, so even a GROUP_REMOVE that has an empty reArray has
            // already re-saved the group.
            GroupManager.getInstance(mainContext).saveGroup(g);
            String inviterId = content.optString("inviter_id", "");
            String inviterName = content.optString("inviter_name", "????");
            // Names are replaced with "您" when the id matches the current user. The replaced names
            // are used in all the message texts below.
            if (inviterId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                inviterName = "您";
            }
            String invitedId = content.optString("invited_id", "");
            String invitedName = content.optString("invited_name", "????");
            if (invitedId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                invitedName = "您";
            }
            // Builds "<inviter>邀请<m1>、<m2>加入讨论组" ("<inviter> invited m1, m2 to join the group").
            // Separators go between entries only. For example, inviter "您" and members [self,
            // "Wang"] give "您邀请您、Wang加入讨论组".
            if ("GROUP_ADD".equals(type)) {
                JSONObject jsonContent = new JSONObject();
                jsonContent.put("type", "sys");
                StringBuffer buf = new StringBuffer();
                buf.append(inviterName).append("邀请");
                JSONArray mems = content.optJSONArray("mems");
                JSONObject member;
                String userId;
                String userName;
                for (int i = 0; mems != null && i < mems.length(); i++) {
                    member = mems.getJSONObject(i);
                    userId = member.optString("ln", "");
                    userName = member.optString("un", "");
                    if (userId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                        buf.append("您");
                    } else {
                        buf.append(userName);
                    }
                    if (i != mems.length() - 1) {
                        buf.append("、");
                    }
                }
                // A notice without a "mems" array is taken as an invitation of the current user
                // alone.
                if (mems == null) {
                    buf.append("您");
                }
                buf.append("加入讨论组");
                jsonContent.put("content", buf.toString());
                final IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, new User(g.id, g.name, g.type, ""), false, "kingnode", time, jsonContent, 1);
                noticeList(mainContext, 1, 1, 2, msg);
                MessageManager.getInstance(mainContext).saveIMMessage(msg);
                // 发出通知
                final Intent it = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                it.putExtra("immessage.key", msg);
                sendInApp(mainContext, it);
                // The group is saved again as a fresh type-2 object with the notice's name,
                // replacing the one saved above. The topic subscription then starts delivery of
                // the group's messages.
                GroupManager.getInstance(mainContext).saveGroup(new Group(groupId, groupName, 2));
                MsgSyncCenter.getInstance(mainContext).addTopic("g/" + g.id);
            } else if ("GROUP_AGREE".equals(type)) {
                // Text reads "<invited>通过<inviter>的邀请加入讨论组" ("<invited> joined through <inviter>'s
                // invitation"), with "您" for whichever side is the current user.
                StringBuffer buf = new StringBuffer();
                buf.append(invitedName).append("通过");
                if (inviterId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                    buf.append("您");
                } else {
                    buf.append(inviterName);
                }

                buf.append("的邀请加入讨论组");
                JSONObject jsonContent = new JSONObject();
                jsonContent.put("type", "sys");
                jsonContent.put("content", buf.toString());
                IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, new User(g.id, g.name, g.type, ""), false, "kingnode", time, jsonContent, 1);
                noticeList(mainContext, 1, 1, 2, msg);
                MessageManager.getInstance(mainContext).saveIMMessage(msg);
                // 发出通知
                final Intent it = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                it.putExtra("immessage.key", msg);
                sendInApp(mainContext, it);
            } else if ("GROUP_REFUSE".equals(type)) {
                // A refusal goes to the system conversation as an "IM_txt" item, not into the
                // group chat. It carries noticeType and the ids so that the list can show who
                // refused which group.
                JSONObject jsonContent = new JSONObject();
                try {
                    jsonContent.put("type", "IM_txt");
                    jsonContent.put("noticeType", type);
                    jsonContent.put("content", invitedName + "拒绝加入讨论组" + groupName);
                    jsonContent.put("id", invitedId);
                    jsonContent.put("name", invitedName);
                    jsonContent.put("groupId", groupId);
                    jsonContent.put("groupName", groupName);
                } catch (JSONException e) {
                    LogUtil.exception(e);
                }
                // The target here is the system user with type 0, not the group, which puts the
                // message in the system conversation.
                IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, new User("kingnode", "系统消息", 0, ""), false, "kingnode", time, jsonContent, 1);
                noticeList(mainContext, 1, 1, 0, msg);
                MessageManager.getInstance(mainContext).saveIMMessage(msg);
                // 发出通知
                final Intent it = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                it.putExtra("immessage.key", msg);
                sendInApp(mainContext, it);
            } else if ("GROUP_REMOVE".equals(type)) {
                // "name" is the remover, and "reArray" lists the removed members. An empty or
                // missing array ends the handling with no message.
                String remover = content.optString("name", "????");
                StringBuffer buf = new StringBuffer();
                buf.append(remover).append("将");
                JSONArray arr = content.optJSONArray("reArray");
                if (arr == null || arr.length() == 0) {
                    return;
                }
                JSONObject removed;
                for (int i = 0; i < arr.length(); i++) {
                    removed = arr.optJSONObject(i);
                    if (removed != null) {
                        String id = removed.optString("ln", "");
                        // If the current user was removed, the names gathered so far are
                        // discarded. The user gets a system-conversation message, and the group
                        // and its topic are deleted locally, so nothing goes into the group chat.
                        if (MsgSyncCenter.getInstance(mainContext).getHttpUser().equals(id)) {
                            buf = new StringBuffer();
                            buf.append(remover).append("将您移出讨论组").append(groupName);
                            JSONObject jsonContent = new JSONObject();
                            jsonContent.put("type", "IM_txt");
                            jsonContent.put("content", buf.toString());
                            jsonContent.put("noticeType", type);
                            // "id" takes the invited id read above, and "name" is the remover.
                            jsonContent.put("id", invitedId);
                            jsonContent.put("name", remover);
                            jsonContent.put("groupId", groupId);
                            jsonContent.put("groupName", groupName);
                            IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, new User("kingnode", "系统消息", 0, ""), false, "kingnode", time, jsonContent, 1);
                            noticeList(mainContext, 1, 1, 0, msg);
                            MessageManager.getInstance(mainContext).saveIMMessage(msg);
                            // 发出通知
                            final Intent it = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                            it.putExtra("immessage.key", msg);
                            sendInApp(mainContext, it);
                            // 最后删除讨论组
                            GroupManager.getInstance(mainContext).removeGroup(groupId);
                            MsgSyncCenter.getInstance(mainContext).deleteTopic("g/" + groupId);
                            return;
                        }
                        // Missing names show as "????". A separator follows every entry except the
                        // last, and a null entry adds nothing.
                        buf.append(removed.optString("un", "????"));
                        if (i < arr.length() - 1) {
                            buf.append("、");
                        }
                    }
                }
                // For example, remover "Zhao" and reArray [A, B] give "Zhao将A、B移出讨论组" ("Zhao
                // removed A and B from the group"), which goes into the group chat with chat type
                // 2.
                buf.append("移出讨论组");
                JSONObject jsonContent = new JSONObject();
                jsonContent.put("type", "sys");
                jsonContent.put("content", buf.toString());
                final IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, new User(g.id, g.name, g.type, ""), false, "kingnode", time, jsonContent, 1);
                noticeList(mainContext, 1, 1, 2, msg);
                MessageManager.getInstance(mainContext).saveIMMessage(msg);
                // 发出通知
                final Intent it = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                it.putExtra("immessage.key", msg);
                sendInApp(mainContext, it);
            } else if ("GROUP_OWN".equals(type)) {
                // GROUP_OWN is another member leaving; the "name" field holds who left. Leaving by
                // the current user is handled on success in kickGroupMembers, not here.
                String remover = content.optString("name", "????");
                JSONObject jsonContent = new JSONObject();
                jsonContent.put("type", "sys");
                jsonContent.put("content", remover + "已退出讨论组");
                final IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, new User(g.id, g.name, g.type, ""), false, "kingnode", time, jsonContent, 1);
                noticeList(mainContext, 1, 1, 2, msg);
                MessageManager.getInstance(mainContext).saveIMMessage(msg);
                // 发出通知
                final Intent it = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                it.putExtra("immessage.key", msg);
                sendInApp(mainContext, it);
            } else if ("GROUP_UPDATE_NAME".equals(type)) {
                // The new name is read from "g_name" again. A missing key would rename the stored
                // group to an empty string. The inviter fields name the person who made the
                // change.
                groupName = content.optString("g_name", "");
                g.name = groupName;
                GroupManager.getInstance(mainContext).saveGroup(g);
                JSONObject jsonContent = new JSONObject();
                jsonContent.put("type", "sys");
                jsonContent.put("content", inviterName + "已将讨论组名字修改为" + groupName);
                IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, new User(g.id, g.name, g.type, ""), false, "kingnode", time, jsonContent, 1);
                noticeList(mainContext, 1, 1, 2, msg);
                MessageManager.getInstance(mainContext).saveIMMessage(msg);
                // 发出通知
                final Intent it = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                it.putExtra("immessage.key", msg);
                sendInApp(mainContext, it);
            }
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
    }

    /**
     * True while a sendChatMsg request with this local id is still waiting for a reply. The entry
     * is put before the request and removed in both callbacks.
     */
    public static boolean isSending(String localId) {
        return mapChatMsgSending.get(localId) != null;
    }

    /**
     * 聊天消息发送
     *
     * @param ct
     * @param user 接受者
     * @param msg  消息详情
     * @param l
     */
    public static void sendChatMsg(Context ct, User user, final IMMessage msg, final MsgSyncCenter.RequstListener l) {
        // Builds the send body from a copy of the message content and adds addressing and sender
        // details. It tracks the request as in flight and, on success, updates the clock offset
        // from the server's sendTime.
        JSONObject json = new JSONObject();
        try {
            // Copied through its string form so that the puts below do not change msg.content,
            // which the caller may still show.
            JSONObject msgContent = new JSONObject(msg.content.toString());

            String id = user.id;
            // User type 0 is a one-to-one chat with a one-element "receivers" array. Type 1 is a
            // fixed group and any other type a discussion group, both sent as "group_id" along
            // with the group name.
            if (user.type == 0) {
                JSONArray receivers = new JSONArray();
                receivers.put(id);
                json.put("receivers", receivers);
                msgContent.put("mk", "chat");
            } else if (1 == user.type) {
                json.put("group_id", id);
                msgContent.put("mk", "fixGroup");
                msgContent.put("groupName", user.getName());
            } else {
                json.put("group_id", id);
                msgContent.put("mk", "group");
                msgContent.put("groupName", user.getName());
            }
            // "rids" always holds the target id. parse on the receiving side reads it as the group
            // id for group kinds.
            msgContent.put("rids", id);

            // Sender name and avatar come from the local record of the current user. "fromDevice"
            // is "phone", which lets parse drop this message when it comes back to a phone.
            User cur = UserManager.getInstance(ct).getUserById(MsgSyncCenter.getInstance(ct).getHttpUser());
            msgContent.put("senderName", cur.getName());
            msgContent.put("senderImg", cur.imgUrl);
            msgContent.put("fromDevice", "phone");
            json.put("msgContent", msgContent);
            json.put("sender", cur.id);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        // The payload is recorded under the local id before the request starts, so isSending is
        // already true when this method returns.
        mapChatMsgSending.put(msg.localId, json);
        final long tick = System.currentTimeMillis();
        requst(ct, "/mchl/sendMsg", json, new MsgSyncCenter.RequstListener() {

            @Override
            public void success(JSONObject result) {
                mapChatMsgSending.remove(msg.localId);
                // A reply without "sendTime" uses the local time, which brings the offset close to
                // 0.
                long time = result.optLong("sendTime", new Date().getTime());
                long trans = System.currentTimeMillis() - tick;
                // Half the round trip is added for network delay. For example, a request sent at
                // local 1000 that returns at 1200 with server time 5000 gives 5000 - 1200 + 100 =
                // 3900.
                timeSpan = time - new Date().getTime() + trans / 2;
                if (l != null) {
                    l.success(result);
                }
            }

            @Override
            public void faild(JSONObject result) {
                // The entry is removed on failure too, so a failed message no longer counts as
                // sending and can be sent again.
                mapChatMsgSending.remove(msg.localId);
                if (l != null) {
                    l.faild(result);
                }
            }

        });
    }

    /**
     * Local time plus the last measured offset; with timeSpan 3900 and local time 2000 this
     * returns 5900.
     */
    public static long getServerTime() {
        return new Date().getTime() + timeSpan;
    }

    /**
     * 解析消息
     *
     * @param ct
     * @param json
     * @return
     */
    public static IMMessage parse(Context ct, JSONObject json) {
        // Turns a pushed item into an IMMessage, or returns null when it should not be shown. On
        // the way it updates the cached sender and group records.
        if (json == null) {
            return null;
        }
        // The server "msgID" becomes the local id. Duplicate filtering runs only when the item is
        // flagged "isRepeat", and then only drops ids that already exist in the store.
        String localId = json.optString("msgID", "");
        // 重复信息过滤
        if (json.optBoolean("isRepeat", false) && MessageManager.getInstance(ct).exist(localId)) {
            return null;
        }

        // The send time is both the timestamp and the service id. Without "sendTime" it is the
        // local receive time.
        long time = json.optLong("sendTime", new Date().getTime());
        long serviceId = time;
        boolean sendFlag = false;
        String senderId = json.optString("sender", "");

        JSONObject jsonContent = json.optJSONObject("msgContent");
        if (jsonContent == null)
            return null;

        // 从手机端发送，手机端接受过滤
        if (senderId.equals(MsgSyncCenter.getInstance(ct).getHttpUser()) && "phone".equalsIgnoreCase(jsonContent.optString("fromDevice", "PC"))) {
            // Drops the user's own messages sent from a phone, which were already shown when sent.
            // A missing "fromDevice" counts as "PC", so those echoes are kept.
            return null;
        }

        // The sender's cached record is refreshed from the message. The name is always
        // overwritten, with an empty string if "senderName" is missing, while the avatar keeps its
        // old value unless "senderImg" is present.
        User user = UserManager.getInstance(ct).getUserById(senderId);
        user.setName(jsonContent.optString("senderName", ""));
        user.imgUrl = jsonContent.optString("senderImg", user.imgUrl);
        UserManager.getInstance(ct).saveUser(user);
        // For group kinds the conversation target becomes the group named by "rids". Messages for
        // groups not stored locally are dropped, since only groups the user has joined are kept.
        if ("group".equalsIgnoreCase(jsonContent.optString("mk", "chat"))) {
            String gid = jsonContent.optString("rids", "");
            Group g = GroupManager.getInstance(ct).getGroup(gid);
            if (g == null) {
                return null;
            }
            GroupManager.getInstance(ct).saveGroup(g);
            user = new User(g.id, g.name, g.type, "");
        } else if ("fixGroup".equalsIgnoreCase(jsonContent.optString("mk", "chat"))) {
            String gid = jsonContent.optString("rids", "");
            Group g = GroupManager.getInstance(ct).getGroup(gid);
            if (g == null) {
                return null;
            }
            GroupManager.getInstance(ct).saveGroup(g);
            user = new User(g.id, g.name, g.type, "");
        }

        // Status 1 marks text and share messages. Other types keep status 0.
        int status = 0;
        String type = jsonContent.optString("type", "IM_txt");
        try {
            // Media types get a placeholder content ("[图片]" image, "[语音]" voice, "[文件]" file).
            // jsonContent is the object inside the pushed item, so the caller's json changes as
            // well.
            if ("IM_txt".equals(type) || "IM_share".equals(type)) {
                status = 1;
            } else if ("IM_img".equals(type)) {
                jsonContent.put("content", "[图片]");
            } else if ("IM_audio".equals(type)) {
                jsonContent.put("content", "[语音]");
            } else if ("IM_file".equals(type)) {
                jsonContent.put("content", "[文件]");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new IMMessage(localId, serviceId, user, sendFlag, senderId, time, jsonContent, status);
    }

    /**
     * Broadcasts a list update that carries the message, the type and the count. It is
     * synchronized on the class, so broadcasts from different threads go out one at a time.
     */
    public static synchronized void noticeList(Context ct, int type, int count, int chatType, IMMessage msg) {
        Intent it = new Intent(IMPubConstant.ACTION_UPDATE_NOTICE);
        it.putExtra("msg", msg);
        it.putExtra("type", type);
        it.putExtra("count", count);
        sendInApp(ct, it);
    }

    /**
     * Setting the package limits the broadcast to receivers in this app, so other apps cannot see
     * message content.
     */
    private static void sendInApp(Context ct, Intent it) {
        it.setPackage(ct.getPackageName());
        ct.sendBroadcast(it);
    }

    /**
     * 固定组管理员变更
     *
     * @param ct
     * @param groupId
     * @param masterName
     * @param masterId
     * @param reMasterName
     * @param reMasterId
     * @param l
     */
    public static void fixGroupUpdate(final Context ct, final String groupId, final String masterName, final String masterId,
                                      final String reMasterName, final String reMasterId, final MsgSyncCenter.RequstListener l) {
        // Hands the fixed-group admin role from masterId to reMasterId. The body holds a single
        // "mems" entry and tip "replaceMaster".
        JSONObject json = new JSONObject();
        JSONArray mems = new JSONArray();
        JSONObject value = new JSONObject();
        try {
            // The entry is added before it is filled; the array keeps a reference to the same
            // object, so the later puts are still sent.
            mems.put(value);
            value.put("masterName", masterName);
            value.put("masterId", masterId);
            value.put("reMasterName", reMasterName);
            value.put("reMasterId", reMasterId);
            json.put("mems", mems);
            json.put("tip", "replaceMaster");
            json.put("id", groupId);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        requst(ct, "/api/v1/chat_group/fixGroupUpdate", json, l);
    }

    /**
     * Turns a FIXGROUP_ notice into a system message. Unlike groupNotice, it uses server-adjusted
     * local time, and it always creates or renames and saves the group (type 1) before it looks at
     * the type.
     */
    private static void fixGroupNotice(final JSONObject json) {
        if (mainContext == null) {
            mainContext = AppContext.getInstance();
        }
        try {
            // The server-adjusted current time is used instead of any time in the notice.
            // msgContent is parsed again from its string form, as in groupNotice.
            final long time = getServerTime();
            JSONObject content = new JSONObject(json.optString("msgContent", ""));
            String type = content.optString("type", "");
            String groupId = content.optString("groupId", "");
            String groupName = content.optString("groupName", "");
            String applyPersonId = content.optString("applyPersonId", "");
            String applyPersonName = content.optString("applyPersonName", "");
            String adminId = content.optString("adminId", "");
            String adminName = content.optString("adminName" ,"");
            // The stored name is replaced by the notice's name, which may be empty. The group is
            // saved before the type is checked, for every notice type.
            Group g = GroupManager.getInstance(mainContext).getGroup(groupId);
            if (g != null) {
                g.name = groupName;
            } else {
                g = new Group(groupId, groupName, 1);
            }
            GroupManager.getInstance(mainContext).saveGroup(g);
            // The admin's name becomes "您" ("you") when the admin is the current user, except when
            // the name is literally "admin".
            if (adminId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser()) && !"admin".equals(adminName)) {
                adminName = "您";
            }

            // For apply and refuse notices, missing fields fall back to "g_id", "g_name", "userId"
            // and "userName". These fallbacks only affect the message fields; the group lookup
            // above already used the primary keys.
            if ("FIXGROUP_APPLY".equals(type) || "FIXGROUP_REFUSE".equals(type)) {
                if ("".equals(groupId)) {
                    groupId = content.optString("g_id", "");
                }
                if ("".equals(groupName)) {
                    groupName = content.optString("g_name", "");
                }
                if ("".equals(applyPersonId)) {
                    applyPersonId = content.optString("userId", "");
                }
                if ("".equals(applyPersonName)) {
                    applyPersonName = content.optString("userName", "");
                }
            }
            final JSONObject jsonContent = new JSONObject();
            jsonContent.put("type", "sys");
            jsonContent.put("noticeType", type);
            jsonContent.put("groupId", groupId);
            jsonContent.put("groupName", groupName);
            // A rename is shown in the group chat; the stored name was already updated above.
            if ("FIXGROUP_UPDATE".equals(type)) {
                jsonContent.put("content", "群组名字变更为" + groupName);
                showSysMsgInChat(time, g, jsonContent);
            } else if ("FIXGROUP_DEL".equals(type)) {
                jsonContent.put("content", "群组已解散");
                showSysMsgInList(time, jsonContent);
                GroupManager.getInstance(mainContext).removeGroup(groupId);
                MsgSyncCenter.getInstance(mainContext).deleteTopic("g/" + groupId);
            } else if ("FIXGROUP_FORBIDDEN".equals(type)) {
                jsonContent.put("content", "您所在的" + groupName + "群组被禁用了");
                showSysMsgInList(time, jsonContent);
                GroupManager.getInstance(mainContext).removeGroup(groupId);
                MsgSyncCenter.getInstance(mainContext).deleteTopic("g/" + groupId);
            } else if ("FIXGROUP_ACTIVE".equals(type)) {
                jsonContent.put("content", "您所在的" + groupName + "群组被启用了");
                showSysMsgInList(time, jsonContent);
            } else if ("FIXGROUP_SET_ADMIN".equals(type)) {
                adminId = content.optString("masterId", "");
                adminName = content.optString("masterName" ,"");
                if (adminId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                    adminName = "您";
                }
                jsonContent.put("content", adminName + "已被设置为管理员");
                showSysMsgInChat(time, g, jsonContent);
            } else if ("FIXGROUP_CANCLE_ADMIN".equals(type)) {
                jsonContent.put("content", "您的管理员权限已被取消");
                showSysMsgInChat(time, g, jsonContent);
            } else if ("FIXGROUP_ADD".equals(type)) {
                StringBuffer buf = new StringBuffer();
                buf.append(adminName).append("邀请");
                JSONArray mems = content.optJSONArray("mems");
                JSONObject member;
                String userId;
                String userName;
                for (int i = 0; mems != null && i < mems.length(); i++) {
                    member = mems.getJSONObject(i);
                    userId = member.optString("ln", "");
                    userName = member.optString("un", "");
                    if (userId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                        buf.append("您");
                    } else {
                        buf.append(userName);
                    }
                    if (i != mems.length() - 1) {
                        buf.append("、");
                    }
                }
                buf.append("加入群组");
                jsonContent.put("content", buf.toString());
                showSysMsgInChat(time, g, jsonContent);
            } else if ("FIXGROUP_REMOVE".equals(type)) {
                StringBuffer buf = new StringBuffer();
                buf.append(adminName).append("将");
                JSONArray mems = content.optJSONArray("mems");
                for (int i = 0; mems != null && i < mems.length(); i++) {
                    JSONObject member = mems.optJSONObject(i);
                    String userId = member.optString("ln", "");
                    String userName = member.optString("un", "");
                    if (userId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                        buf = new StringBuffer();
                        buf.append(adminName).append("将您移出群组");
                        jsonContent.put("content", buf.toString());
                        showSysMsgInList(time, jsonContent);
                        GroupManager.getInstance(mainContext).removeGroup(groupId);
                        MsgSyncCenter.getInstance(mainContext).deleteTopic("g/" + groupId);
                        return;
                    } else {
                        buf.append(userName);
                        if (i != mems.length() - 1) {
                            buf.append("、");
                        }
                    }
                }
                buf.append("移出群组");
                jsonContent.put("content", buf.toString());
                // When the current user is the admin who removed others, the result goes to the
                // system conversation; other members see it in the group chat.
                if (adminId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                    showSysMsgInList(time, jsonContent);
                } else {
                    showSysMsgInChat(time, g, jsonContent);
                }
            } else if ("FIXGROUP_APPLY".equals(type)) {
                jsonContent.put("content", applyPersonName + "申请加入群组");
                jsonContent.put("applyPersonId", applyPersonId);
                jsonContent.put("applyPersonName", applyPersonName);
                showSysMsgInList(time, jsonContent);
            } else if ("FIXGROUP_AGREE".equals(type)) {
                if (applyPersonId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                    jsonContent.put("content", adminName + "通过您的群组申请");
                    showSysMsgInList(time, jsonContent);
                } else {
                    jsonContent.put("content", applyPersonName + "通过" + adminName + "的审批加入群组");
                    showSysMsgInChat(time, g, jsonContent);
                }
            } else if ("FIXGROUP_REFUSE".equals(type)) {
                jsonContent.put("content", "群组申请被拒绝");
                showSysMsgInList(time, jsonContent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores and broadcasts a system message addressed to the fixed system user (type 0), so it
     * shows in the system conversation rather than in a group.
     */
    private static void showSysMsgInList(long time, JSONObject sysMsg) {
        if (mainContext == null) {
            mainContext = AppContext.getInstance();
        }
        IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, new User("kingnode", "系统消息", 0, ""), false, "kingnode", time, sysMsg, 1);
        noticeList(mainContext, 1, 1, 0, msg);
        MessageManager.getInstance(mainContext).saveIMMessage(msg);
        // 发出通知
        final Intent it = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
        it.putExtra("immessage.key", msg);
        sendInApp(mainContext, it);
    }

    /**
     * Stores and broadcasts a system message in the given group's chat and marks it for the list
     * with chat type 1.
     */
    private static void showSysMsgInChat(long time, Group g, JSONObject sysMsg) {
        if (mainContext == null) {
            mainContext = AppContext.getInstance();
        }
        IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, new User(g.id, g.name, g.type, ""), false, "kingnode", time, sysMsg, 1);
        noticeList(mainContext, 1, 1, 1, msg);
        MessageManager.getInstance(mainContext).saveIMMessage(msg);
        // 发出通知
        final Intent it = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
        it.putExtra("immessage.key", msg);
        sendInApp(mainContext, it);
    }

    /**
     * Handles a one-to-one recall. It tells open screens to drop the message, rewrites the stored
     * copy as a recall notice, updates the sender's list entry, and then signals the background
     * list.
     */
    public static void handleSingleWithdraw(Context ct, JSONObject jsonItem) {
        JSONObject content = jsonItem.optJSONObject("msgContent");
        String msgId = content.optString("msgId", "");
        // "sender" is "OTHER" because the recall came from another user rather than from this
        // device.
        Intent intent = new Intent(IMPubConstant.ACTION_SINGLE_WITHDRAW_MESSAGE);
        intent.putExtra("immessage.id", msgId);
        intent.putExtra("sender", "OTHER");
        sendInApp(ct, intent);
        String senderId = content.optString("senderId", "");
        User user = UserManager.getInstance(ct).getUserById(senderId);
        // The stored message keeps its id but its content becomes a "sys" item reading
        // "<name>撤回了一条消息" ("<name> recalled a message"), using the sender's locally cached name.
        JSONObject updateContent = getWithDrawJsonObject(user.getName(), "sys");
        MessageManager.getInstance(ct).updateMessageContent(msgId, updateContent);
        //更新消息列表
        JSONObject noticeContent = getWithDrawJsonObject(user.getName(), "IM_txt");
        // The list entry gets the same text as type "IM_txt", keyed by the sender id, which
        // matches the one-to-one conversation.
        NoticeManager.getInstance(ct).updateNoticContent(senderId, noticeContent.toString());
        // This second broadcast carries only the sender id so that list screens can refresh that
        // conversation.
        Intent intentToKim = new Intent(IMPubConstant.ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM);
        intentToKim.putExtra("senderId", senderId);
        sendInApp(ct, intentToKim);
    }

    /**
     * Same steps as handleSingleWithdraw, with the group id added to both broadcasts so that
     * receivers can find the group conversation.
     */
    public static void handleGroupWithdraw(Context ct, JSONObject jsonItem) {
        JSONObject content = jsonItem.optJSONObject("msgContent");
        String msgId = content.optString("msgId", "");
        String groupId = content.optString("groupId");
        Intent intent = new Intent(IMPubConstant.ACTION_GROUP_WITHDRAW_MESSAGE);
        intent.putExtra("immessage.id", msgId);
        intent.putExtra("sender", "OTHER");
        intent.putExtra("groupId", groupId);
        sendInApp(ct, intent);
        String senderId = content.optString("senderId", "");
        User user = UserManager.getInstance(ct).getUserById(senderId);
        JSONObject updateContent = getWithDrawJsonObject(user.getName(), "sys");
        MessageManager.getInstance(ct).updateMessageContent(msgId, updateContent);
        //更新消息列表
        JSONObject noticeContent = getWithDrawJsonObject(user.getName(), "IM_txt");
        // The list update is keyed by the sender id here as well, not by the group id.
        NoticeManager.getInstance(ct).updateNoticContent(senderId, noticeContent.toString());
        Intent intentToKim = new Intent(IMPubConstant.ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM);
        intentToKim.putExtra("senderId", senderId);
        intentToKim.putExtra("groupId", groupId);
        sendInApp(ct, intentToKim);
    }

    /**
     * Builds the recall text with the given type. Any exception during the puts is printed, and
     * the object is returned with whatever fields were set.
     */
    private static JSONObject getWithDrawJsonObject(String userName, String type) {
        JSONObject content = new JSONObject();
        try {
            content.put("type", type);
            content.put("content", userName + "撤回了一条消息");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

}
