/*
 * Stand-in for the IM host ("mchl", http://127.0.0.1:10010/mchl/jsse, setting mchl_host_key):
 * IM login (a token per user; a newer login makes the older token answer errorCode 200, the
 * app's "kicked" signal), logout, sendMsg, the two mailboxes read by getMsgs/msgReport, recall,
 * and the chat_group calls with the GROUP_* / FIXGROUP_* notices they cause.
 * Bodies are JSON whatever the content type; "//mchl/x" is "/mchl/x". The mailbox is picked by
 * the X-xSimple-appKey header: "im" is the IM mailbox, any other value the app mailbox of that
 * key (a sendMsg with a real app key stores into that mailbox, as a back-office system would).
 * Every stored message rings the MQTT doorbell: /push/im/u/<user> (IM mailbox),
 * /push/<appKey>/u/<user> (app mailbox), /push/im/g/<group> (group chat messages).
 * Setting (system property) stubs.inviteConfirm.<user>: <user> joins a discussion group only on
 * consent; the invitation comes as a system message (sender "kingnode", noticeType GROUP_ADD) and
 * agreeOrRefuse answers it.
 */
package com.selvono.stub;

import static com.selvono.stub.StubServer.emps;
import static com.selvono.stub.StubServer.hdr;
import static com.selvono.stub.StubServer.name;
import static com.selvono.stub.StubServer.obj;
import static com.selvono.stub.StubServer.ring;
import static com.selvono.stub.StubServer.seed;
import static com.selvono.stub.StubServer.str;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class ImHost implements StubServer.Handler {

    static class Group {
        String id, name, master;
        int type; // 1 fixed group, 2 discussion group
        final Set<String> mems = new LinkedHashSet<>(), applicants = new HashSet<>();
        final Map<String, String> invited = new HashMap<>(); // invitee -> inviter, awaiting consent
    }

    record Item(long seq, String box, JsonObject msg) {}

    record Sent(String sender, String gid, List<String> to) {}

    final Map<String, String> tokens = new HashMap<>(); // token -> user
    final Map<String, String> current = new HashMap<>(); // user -> newest token
    final Map<String, List<Item>> mail = new HashMap<>(); // user -> items of both mailboxes
    final Map<String, Long> acked = new HashMap<>(); // "user|box" -> highest reported seq
    final Map<String, Sent> sent = new HashMap<>(); // msgID -> who sent it to whom, for recall
    final Map<String, Group> groups = new LinkedHashMap<>();
    long seq;

    ImHost() {
        for (JsonElement e : seed.getAsJsonArray("groups")) {
            JsonObject o = e.getAsJsonObject();
            Group g = new Group();
            g.id = str(o, "id");
            g.name = str(o, "name");
            g.type = o.get("type").getAsInt();
            g.master = str(o, "master");
            o.getAsJsonArray("members").forEach(m -> g.mems.add(m.getAsString()));
            groups.put(g.id, g);
        }
    }

    public void handle(HttpExchange x) throws Exception {
        String p = x.getRequestURI().getPath().substring("/mchl/jsse".length()).replaceAll("/+", "/");
        boolean aem = "AEM".equals(hdr(x, "X-xSimple-EM"));
        String t = new String(x.getRequestBody().readAllBytes(), UTF_8);
        if (aem && !t.isBlank()) t = Aes.decrypt(t);
        JsonObject b = t.isBlank() ? new JsonObject() : JsonParser.parseString(t).getAsJsonObject();
        String token = hdr(x, "X-xSimple-AuthToken"), u = tokens.get(token);
        JsonObject r;
        if (p.equals("/mchl/login")) r = login(b);
        else if (u == null) r = err(401, "请先登录");
        else if (!token.equals(current.get(u))) r = err(200, "您的账号已在其他设备登录");
        else if (p.equals("/mchl/logout")) {
            tokens.remove(token);
            current.remove(u);
            r = ok();
        } else r = call(p, u, "im".equals(hdr(x, "X-xSimple-appKey")) ? "im" : hdr(x, "X-xSimple-appKey"), b);
        if (r == null) {
            StubServer.send(x, 404, StubServer.JSON, err(404, "接口不存在: " + p).toString().getBytes(UTF_8));
            return;
        }
        String out = r.toString();
        StubServer.send(x, 200, StubServer.JSON, (aem ? Aes.encrypt(out) : out).getBytes(UTF_8));
    }

    JsonObject login(JsonObject b) {
        String u = str(b, "loginName");
        if (!emps.containsKey(u) || !str(emps.get(u), "password").equals(str(b, "password"))) return err(1, "用户名或密码错误");
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        current.put(u, token);
        return ok("data", obj("authToken", token, "loginName", u, "userName", name(u), "userSystem", str(seed, "system"), "userId", u));
    }

    JsonObject call(String p, String u, String box, JsonObject b) {
        switch (p) {
            case "/mchl/sendMsg":
                return sendMsg(u, box, b);
            case "/mchl/getMsgs": {
                int count = b.has("count") ? b.get("count").getAsInt() : 10;
                long from = acked.getOrDefault(u + "|" + box, 0L), max = 0;
                JsonArray data = new JsonArray();
                for (Item i : mail.getOrDefault(u, List.of())) {
                    if (!i.box().equals(box) || i.seq() <= from) continue;
                    data.add(i.msg());
                    max = i.seq();
                    if (data.size() >= count) break;
                }
                return data.size() == 0 ? ok("data", data) : ok("data", data, "clientMaxVer", String.valueOf(max));
            }
            case "/mchl/msgReport": {
                long v;
                try {
                    v = Long.parseLong(str(b, "clientMaxVer"));
                } catch (NumberFormatException e) {
                    return err(2, "clientMaxVer 无效");
                }
                long done = acked.merge(u + "|" + box, v, Math::max);
                boolean more = false;
                for (Item i : mail.getOrDefault(u, List.of())) more |= i.box().equals(box) && i.seq() > done;
                return ok("data", obj("hasMore", more ? "yes" : "no"));
            }
            case "/api/msgWithdraw": {
                String id = str(b, "virtualMsgId");
                Sent s = sent.get(id);
                if (s == null) return err(3, "消息不存在或已撤回");
                if (!s.sender().equals(u)) return err(4, "只能撤回自己发送的消息");
                sent.remove(id);
                JsonObject c = obj("type", s.gid().isEmpty() ? "MESSAGE_WITHDRAWAL_SINGLE_CHAT" : "MESSAGE_WITHDRAWAL_GROUP_CHAT", "msgId", id, "senderId", u);
                if (!s.gid().isEmpty()) c.addProperty("groupId", s.gid());
                for (String to : s.to()) notice(to, u, c);
                return ok();
            }
            case "/api/v1/chat_group/group_list": {
                int type = b.has("type_status") ? b.get("type_status").getAsInt() : 0;
                JsonArray l = new JsonArray();
                for (Group g : groups.values()) if (g.type == type && g.mems.contains(u)) l.add(obj("id", g.id, "name", g.name, "type", g.type));
                return ok("list", l);
            }
            case "/api/v1/chat_group/addOrUpdate":
                return str(b, "id").isEmpty() ? create(u, b) : rename(u, b);
            case "/api/v1/chat_group/groupDetail": {
                Group g = member(b, u);
                return g == null ? notMember() : ok("detail", obj("id", g.id, "name", g.name, "type", g.type, "master", g.master, "count", g.mems.size()));
            }
            case "/api/v1/chat_group/groupEmpList": {
                Group g = member(b, u);
                if (g == null) return notMember();
                JsonArray l = new JsonArray();
                for (String m : g.mems)
                    l.add(obj("id", m, "name", name(m), "image_address", emps.containsKey(m) ? str(emps.get(m), "imageAddress") : "", "job", m.equals(g.master) ? "1" : "2"));
                return ok("list", l);
            }
            case "/api/v1/chat_group/managerPerson":
                return managerPerson(u, b);
            case "/api/v1/chat_group/fixGroupUpdate":
                return fixGroupUpdate(u, b);
            case "/api/v1/chat_group/agreeOrRefuse": {
                Group g = groups.get(str(b, "id"));
                if (g == null) return err(5, "群组不存在");
                if (!g.invited.containsKey(u)) return err(14, "邀请不存在或已处理");
                boolean agree = "AGREE".equals(str(b, "mark"));
                String inviter = g.invited.remove(u);
                JsonObject c = obj("type", agree ? "GROUP_AGREE" : "GROUP_REFUSE", "g_id", g.id, "g_name", g.name, "inviter_id", inviter,
                        "inviter_name", name(inviter), "invited_id", u, "invited_name", name(u));
                if (agree) {
                    g.mems.add(u);
                    for (String m : g.mems) notice(m, u, c);
                } else {
                    g.mems.remove(u);
                    notice(inviter, u, c);
                }
                return ok();
            }
            case "/api/v1/chat_group/fixGroup_joinApply": {
                Group g = groups.get(str(b, "groupId"));
                if (g == null || g.type != 1) return err(5, "群组不存在");
                if (g.mems.contains(u)) return err(6, "您已在该群组中");
                g.applicants.add(u);
                notice(g.master, u, obj("type", "FIXGROUP_APPLY", "groupId", g.id, "groupName", g.name, "applyPersonId", u, "applyPersonName", name(u)));
                return ok();
            }
            case "/api/v1/chat_group/refuseApplyfixGroup": {
                Group g = groups.get(str(b, "groupId"));
                String a = str(b, "memberId");
                if (g == null || !u.equals(g.master)) return err(7, "只有群主可以审批");
                if (!g.applicants.remove(a)) return err(8, "该用户没有申请加入");
                notice(a, u, fix(g, "FIXGROUP_REFUSE", u, "applyPersonId", a, "applyPersonName", name(a)));
                return ok();
            }
        }
        return null;
    }

    JsonObject sendMsg(String u, String box, JsonObject b) {
        JsonObject c = b.has("msgContent") && b.get("msgContent").isJsonObject() ? b.getAsJsonObject("msgContent") : null;
        if (c == null) return err(2, "缺少消息内容");
        String gid = str(b, "group_id");
        List<String> to = new ArrayList<>();
        if (!gid.isEmpty()) {
            Group g = groups.get(gid);
            if (g == null || !g.mems.contains(u)) return notMember();
            for (String m : g.mems) if (!m.equals(u)) to.add(m);
        } else if (b.has("receivers")) {
            for (JsonElement e : b.getAsJsonArray("receivers")) {
                if (!emps.containsKey(e.getAsString())) return err(9, "用户不存在: " + e.getAsString());
                to.add(e.getAsString());
            }
        }
        if (to.isEmpty() && gid.isEmpty()) return err(9, "没有接收人");
        long now = System.currentTimeMillis();
        String id = "m" + now + "-" + (++seq);
        for (String r : to) put(r, box, obj("msgID", id, "sender", u, "sendTime", now, "msgVersion", "1", "msgContent", c));
        sent.put(id, new Sent(u, gid, to));
        if (!gid.isEmpty()) ring("/push/im/g/" + gid);
        else for (String r : to) ring("im".equals(box) ? "/push/im/u/" + r : "/push/" + box + "/u/" + r);
        return ok("sendTime", now, "virtualMsgId", id);
    }

    JsonObject create(String u, JsonObject b) {
        Group g = new Group();
        g.id = "dg" + System.currentTimeMillis() + "-" + (++seq);
        g.name = str(b, "name");
        g.type = 2;
        g.master = u;
        g.mems.add(u);
        invite(g, u, b);
        JsonArray added = add(g, b);
        groups.put(g.id, g);
        // the creator's app writes its own "... 加入讨论组" line
        for (String m : g.mems) if (!m.equals(u)) notice(m, u, groupAdd(g, u, added));
        return ok("result", g.id);
    }

    JsonObject rename(String u, JsonObject b) {
        Group g = member(b, u);
        if (g == null) return notMember();
        g.name = str(b, "name");
        JsonObject c = g.type == 1 ? fix(g, "FIXGROUP_UPDATE", u)
                : obj("type", "GROUP_UPDATE_NAME", "g_id", g.id, "g_name", g.name, "inviter_id", u, "inviter_name", name(u));
        for (String m : g.mems) notice(m, u, c);
        return ok("result", g.id);
    }

    JsonObject managerPerson(String u, JsonObject b) {
        Group g = member(b, u);
        if (g == null) return notMember();
        String tip = str(b, "tip");
        if (tip.equals("own")) { // leave
            g.mems.remove(u);
            if (g.mems.isEmpty()) groups.remove(g.id);
            else if (u.equals(g.master)) g.master = g.mems.iterator().next();
            for (String m : g.mems) notice(m, u, obj("type", "GROUP_OWN", "g_id", g.id, "g_name", g.name, "name", name(u)));
            return ok();
        }
        if (tip.equals("add") && "2".equals(str(b, "addFlag"))) { // the master lets applicants into a fixed group
            if (!u.equals(g.master)) return err(7, "只有群主可以审批");
            for (JsonElement e : b.getAsJsonArray("mems")) {
                String a = str(e.getAsJsonObject(), "ln");
                if (!g.applicants.remove(a)) return err(8, "该用户没有申请加入");
                g.mems.add(a);
                for (String m : g.mems) notice(m, u, fix(g, "FIXGROUP_AGREE", u, "applyPersonId", a, "applyPersonName", name(a)));
            }
            return ok();
        }
        if (tip.equals("add")) {
            invite(g, u, b);
            JsonArray added = add(g, b);
            for (String m : g.mems)
                notice(m, u, g.type == 1 ? fix(g, "FIXGROUP_ADD", u, "mems", added) : groupAdd(g, u, added));
            return ok();
        }
        if (tip.equals("remove") || tip.equals("FIXGROUP_REMOVE")) {
            if (!u.equals(g.master)) return err(10, "只有群主可以移除成员");
            JsonArray gone = new JsonArray();
            for (JsonElement e : b.getAsJsonArray("mems")) {
                String m = str(e.getAsJsonObject(), "ln");
                if (g.mems.contains(m) && !m.equals(u)) gone.add(obj("ln", m, "un", name(m)));
            }
            JsonObject c = g.type == 1 ? fix(g, "FIXGROUP_REMOVE", u, "mems", gone)
                    : obj("type", "GROUP_REMOVE", "g_id", g.id, "g_name", g.name, "name", name(u), "reArray", gone);
            for (String m : g.mems) notice(m, u, c);
            gone.forEach(e -> g.mems.remove(str(e.getAsJsonObject(), "ln")));
            return ok();
        }
        return err(11, "不支持的操作: " + tip);
    }

    JsonObject fixGroupUpdate(String u, JsonObject b) {
        Group g = member(b, u);
        if (g == null) return notMember();
        if (!u.equals(g.master)) return err(12, "只有群主可以管理群组");
        if ("add".equals(str(b, "tip"))) {
            JsonArray added = add(g, b);
            for (String m : g.mems) notice(m, u, fix(g, "FIXGROUP_ADD", u, "mems", added));
            return ok();
        }
        if ("replaceMaster".equals(str(b, "tip"))) {
            String to = str(b.getAsJsonArray("mems").get(0).getAsJsonObject(), "reMasterId");
            if (!g.mems.contains(to)) return err(13, "新群主必须是群成员");
            g.master = to;
            if (g.type == 1) for (String m : g.mems) notice(m, u, fix(g, "FIXGROUP_SET_ADMIN", u, "masterId", to, "masterName", name(to)));
            return ok();
        }
        return err(11, "不支持的操作: " + str(b, "tip"));
    }

    /** Adds the known employees of b.mems not yet in g; returns them as [{ln,un}]. */
    JsonArray add(Group g, JsonObject b) {
        JsonArray added = new JsonArray();
        if (b.has("mems")) for (JsonElement e : b.getAsJsonArray("mems")) {
            String m = str(e.getAsJsonObject(), "ln");
            if (emps.containsKey(m) && !g.invited.containsKey(m) && g.mems.add(m)) added.add(obj("ln", m, "un", name(m)));
        }
        return added;
    }

    /** Invites the users of b.mems who join a discussion group only on consent, in place of adding them. */
    void invite(Group g, String u, JsonObject b) {
        if (g.type != 2 || !b.has("mems")) return;
        for (JsonElement e : b.getAsJsonArray("mems")) {
            String m = str(e.getAsJsonObject(), "ln");
            if (emps.containsKey(m) && !g.mems.contains(m) && System.getProperty("stubs.inviteConfirm." + m) != null && g.invited.put(m, u) == null)
                notice(m, "kingnode", obj("type", "IM_txt", "mk", "chat", "noticeType", "GROUP_ADD", "senderName", "系统消息", "id", u, "name", name(u),
                        "groupId", g.id, "groupName", g.name, "content", name(u) + "邀请您加入讨论组" + g.name));
        }
    }

    JsonObject groupAdd(Group g, String u, JsonArray added) {
        return obj("type", "GROUP_ADD", "g_id", g.id, "g_name", g.name, "inviter_id", u, "inviter_name", name(u), "mems", added);
    }

    JsonObject fix(Group g, String type, String u, Object... more) {
        JsonObject c = obj(more);
        for (Map.Entry<String, JsonElement> e : obj("type", type, "groupId", g.id, "groupName", g.name, "adminId", u, "adminName", name(u)).entrySet())
            c.add(e.getKey(), e.getValue());
        return c;
    }

    Group member(JsonObject b, String u) {
        Group g = groups.get(str(b, "id"));
        return g != null && g.mems.contains(u) ? g : null;
    }

    /** A notice from actor into the IM mailbox of to, with its doorbell. */
    void notice(String to, String actor, JsonObject content) {
        long now = System.currentTimeMillis();
        put(to, "im", obj("msgID", "n" + now + "-" + (seq + 1), "sender", actor, "sendTime", now, "msgVersion", "1", "msgContent", content));
        ring("/push/im/u/" + to);
    }

    void put(String user, String box, JsonObject msg) {
        mail.computeIfAbsent(user, k -> new ArrayList<>()).add(new Item(++seq, box, msg));
    }

    JsonObject notMember() {
        return err(3, "群组不存在或您不在该群组中");
    }

    static JsonObject ok(Object... kv) {
        JsonObject o = obj(kv);
        o.addProperty("errorCode", 0);
        o.addProperty("msg", "");
        return o;
    }

    static JsonObject err(int code, String msg) {
        return obj("errorCode", code, "msg", msg);
    }
}
