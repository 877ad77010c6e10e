/*
 * Stand-in for the app host ("mxm", http://imobile.example:20000/mxm): server info, login with a
 * session cookie, device register, workspace functions and subscriptions, organisation and
 * employees, profile edits, theme, version, about, opinion, customer service, cloud disk, QR-code
 * login, device logout, and the plain files it lists (icons, avatars, zips, cloud files, no cookie
 * needed). Replies are {"status":true,...} or {"status":false,"msg":...}; every call but server
 * info, login and the files needs the session cookie (JSESSIONID or LtpaToken). With
 * -Dstubs.em=AEM the server info says EM "AEM", and requests marked X-xSimple-EM: AEM are
 * decrypted (and POST replies to them encrypted) with the stand-in's own Aes.
 * -Dstubs.deviceType.<user>=device (or dodelete, account, isdelete) is the deviceType the device
 * register reply gives that user, as a back office that wiped or blocked the device would.
 */
package com.selvono.stub;

import static com.selvono.stub.StubServer.emps;
import static com.selvono.stub.StubServer.files;
import static com.selvono.stub.StubServer.hdr;
import static com.selvono.stub.StubServer.obj;
import static com.selvono.stub.StubServer.seed;
import static com.selvono.stub.StubServer.str;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class AppHost implements StubServer.Handler {

    final Map<String, String> sessions = new HashMap<>(); // session id -> user
    final Map<String, String> devices = new HashMap<>(); // device token -> user
    final Map<String, Set<String>> unsubscribed = new HashMap<>(); // user -> "fid_type"
    final Map<String, JsonObject> cloud = new LinkedHashMap<>(); // fileId -> list entry (with owner)
    final Map<String, String> qrcodes = new HashMap<>(); // code -> "" while unused, then the user
    int seq;

    AppHost() throws Exception {
        for (JsonElement e : seed.getAsJsonObject("cloud").getAsJsonArray("files")) {
            JsonObject f = e.getAsJsonObject();
            addCloud(str(f, "fileId"), str(f, "owner"), str(f, "name"), StubServer.make(f.get("content")), f.get("upLoadDate").getAsLong());
        }
    }

    public void handle(HttpExchange x) throws Exception {
        String p = x.getRequestURI().getPath().substring("/mxm".length());
        boolean post = "POST".equals(x.getRequestMethod());
        byte[] raw = x.getRequestBody().readAllBytes();
        if (!post && files.containsKey(p)) {
            StubServer.sendFile(x, files.get(p), StubServer.mime(p));
            return;
        }
        boolean aem = "AEM".equals(hdr(x, "X-xSimple-EM"));
        String text = new String(raw, UTF_8);
        if (aem && !text.isEmpty()) text = Aes.decrypt(text);
        Map<String, String> f = StubServer.form(x.getRequestURI().getRawQuery());
        if (!hdr(x, "Content-Type").startsWith("multipart/") && !text.startsWith("{")) f.putAll(StubServer.form(text));
        JsonObject r = reply(x, p, f, raw);
        if (r == null) {
            StubServer.send(x, 404, StubServer.JSON, obj("status", false, "msg", "接口不存在: " + p).toString().getBytes(UTF_8));
            return;
        }
        String out = r.toString();
        if (post && aem) out = Aes.encrypt(out);
        StubServer.send(x, 200, StubServer.JSON, out.getBytes(UTF_8));
    }

    JsonObject reply(HttpExchange x, String p, Map<String, String> f, byte[] raw) throws Exception {
        if (p.equals("/server/info")) {
            boolean aem = "AEM".equals(System.getProperty("stubs.em")) && hdr(x, "X-xSimple-AppTopEM").contains("AEM");
            return ok("EM", aem ? "AEM" : "");
        }
        if (p.equals("/api/login")) {
            String u = f.get("user");
            if (!checkPassword(u, f.get("password"))) return fail("用户名或密码错误");
            String sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, u);
            x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
            return ok("domain", hdr(x, "Host").replaceAll(":\\d+$", ""), "ltpaToken", sid, "loginName", u);
        }
        if (p.equals("/qrcode/v1/code")) { // what the PC login page shows as a QR code
            String num = String.valueOf(10000000 + (int) (Math.random() * 90000000));
            qrcodes.put(num, "");
            String sign = "AEM".equals(System.getProperty("stubs.em")) ? Aes.encrypt(num) : num;
            return ok("num", num, "sign", sign, "text", obj("num", num, "sign", sign).toString());
        }
        String sid = session(x), u = sessions.get(sid);
        if (u == null) return fail("请先登录");
        JsonObject me = emps.get(u);
        switch (p) {
            case "/api/v1/device/register":
                devices.put(f.get("token"), u);
                StubServer.registers.put(u, f);
                return update(ok("emp", person(me), "deviceType", System.getProperty("stubs.deviceType." + u, "")), f.get("ver"));
            case "/api/v1/device/check-version":
                return update(ok(), f.get("ver"));
            case "/api/v1/device/logout":
                sessions.remove(sid);
                devices.remove(f.get("token"));
                return ok();
            case "/api/v1/workspace/function":
                return workspace(u, me);
            case "/api/v1/myself/subscribe": {
                JsonObject fn = null;
                for (JsonElement m : seed.getAsJsonArray("modules"))
                    for (JsonElement e : m.getAsJsonObject().getAsJsonArray("funcs"))
                        if (str(e.getAsJsonObject(), "fid").equals(f.get("appId")) && str(e.getAsJsonObject(), "type").equals(f.get("type")))
                            fn = e.getAsJsonObject();
                if (fn == null) return fail("应用不存在");
                Set<String> un = unsubscribed.computeIfAbsent(u, k -> new HashSet<>());
                if (!"delete".equals(f.get("action"))) un.remove(f.get("appId") + "_" + f.get("type"));
                else if ("FIX".equals(str(fn, "status"))) return fail("该应用不能取消订阅");
                else un.add(f.get("appId") + "_" + f.get("type"));
                return ok();
            }
            case "/api/v1/org/employee-on-list/": {
                List<JsonObject> all = new ArrayList<>();
                for (JsonObject e : emps.values()) all.add(person(e));
                return ok("list", page(all, f));
            }
            case "/api/v1/org/employee-on/like": {
                JsonArray l = new JsonArray();
                String key = f.getOrDefault("name", "").toLowerCase();
                for (JsonObject e : emps.values())
                    if (str(e, "userName").toLowerCase().contains(key) || str(e, "id").toLowerCase().contains(key)) l.add(person(e));
                return ok("list", l);
            }
            case "/api/v1/emp/update":
                return updateEmp(u, me, f);
            case "/api/v1/theme/getThemeList": {
                JsonArray l = new JsonArray();
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                for (JsonElement e : seed.getAsJsonArray("themes"))
                    if (str(e.getAsJsonObject(), "endDateTime").compareTo(today) >= 0) l.add(e);
                return ok("list", l);
            }
            case "/api/v1/app/info":
                return ok("detail", str(seed, "appInfo"));
            case "/api/v1/opinion/sys":
                return ok("detail", seed.get("opinion"));
            case "/api/v1/cusser/getJmCusSerList": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonElement e : seed.getAsJsonArray("cusser")) {
                    JsonObject c = e.getAsJsonObject().deepCopy(), emp = emps.get(str(c, "userId"));
                    c.addProperty("userName", str(emp, "userName"));
                    c.addProperty("imageAddress", str(emp, "imageAddress"));
                    c.addProperty("imageUrl", str(emp, "imageAddress"));
                    l.add(c);
                }
                return ok("list", page(l, f)); // in seed order: the app sorts by orderAsc
            }
            case "/attr/search-file": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject c : cloud.values()) if (str(c, "owner").equals(u)) l.add(c);
                l.sort(Comparator.comparingLong(c -> -c.get("upLoadDate").getAsLong()));
                return ok("list", page(l, f));
            }
            case "/attr/check-file": {
                long used = used(u);
                return ok("detail", obj("freeSapce", Math.max(0, quota() - used), "usedSpace", used));
            }
            case "/attr/upload-file": {
                List<StubServer.Part> ps = StubServer.parts(hdr(x, "Content-Type"), raw);
                String name = null;
                StubServer.Part file = null;
                for (StubServer.Part part : ps) {
                    if ("filename".equals(part.name())) name = URLDecoder.decode(new String(part.data(), UTF_8), UTF_8);
                    if (part.file() != null) file = part;
                }
                if (file == null) return fail("没有收到文件");
                if (used(u) + file.data().length > quota()) return fail("云盘空间不足");
                String id = "c" + System.currentTimeMillis() + "-" + (++seq);
                return ok("fileId", id, "detail", addCloud(id, u, name != null ? name : file.file(), file.data(), System.currentTimeMillis()));
            }
            case "/attr/delete-file": {
                int n = 0;
                for (String id : f.getOrDefault("fileIds", "").split(","))
                    if (cloud.containsKey(id) && str(cloud.get(id), "owner").equals(u)) {
                        files.remove(str(cloud.remove(id), "url"));
                        n++;
                    }
                return n > 0 ? ok("count", n) : fail("文件不存在");
            }
            case "/qrcode/v1/scan": {
                String num = f.get("qrcodeNum");
                if (!checkPassword(f.get("loginName"), f.get("password"))) return fail("用户名或密码错误");
                if (!"".equals(qrcodes.get(num))) return fail("二维码已失效");
                qrcodes.put(num, f.get("loginName"));
                return ok("loginName", f.get("loginName"));
            }
        }
        if (p.startsWith("/api/v1/org/employee/")) {
            JsonObject e = emps.get(p.substring("/api/v1/org/employee/".length()));
            if (e == null) return fail("员工不存在");
            JsonObject d = person(e);
            d.addProperty("userOtherInfo_1", str(e, "job"));
            d.addProperty("orgName", str(org(str(e, "orgId")), "name"));
            d.addProperty("signature", str(e, "signature"));
            return ok("detail", d);
        }
        if (p.startsWith("/api/v1/org/org/org-emp/")) {
            String id = p.substring("/api/v1/org/org/org-emp/".length());
            if (org(id) == null) return fail("部门不存在");
            JsonArray emp = new JsonArray();
            for (JsonObject e : emps.values()) if (str(e, "orgId").equals(id)) emp.add(person(e));
            return ok("org", subOrgs(id), "emp", emp);
        }
        if (p.startsWith("/api/v1/org/org/")) return ok("list", subOrgs(p.substring("/api/v1/org/org/".length())));
        return null;
    }

    String session(HttpExchange x) {
        for (String c : hdr(x, "Cookie").split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && (kv[0].equalsIgnoreCase("JSESSIONID") || kv[0].equals("LtpaToken")) && sessions.containsKey(kv[1])) return kv[1];
        }
        return null;
    }

    boolean checkPassword(String user, String password) {
        return user != null && emps.containsKey(user) && str(emps.get(user), "password").equals(password);
    }

    JsonObject workspace(String u, JsonObject me) {
        if (me.has("noApps")) return ok("msg", "当前用户没有权限登录该应用"); // no "modules": the app refuses
        JsonArray mods = new JsonArray(), sorts = new JsonArray();
        Set<String> un = unsubscribed.getOrDefault(u, Set.of());
        for (JsonElement e : seed.getAsJsonArray("modules")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            JsonArray fs = new JsonArray(), ss = new JsonArray();
            for (JsonElement fe : m.getAsJsonArray("funcs")) {
                JsonObject fn = fe.getAsJsonObject();
                if (un.contains(str(fn, "fid") + "_" + str(fn, "type"))) continue;
                fs.add(fn);
                ss.add(obj("fid", str(fn, "fid"), "type", str(fn, "type"), "fsid", str(fn, "fsid")));
            }
            if (fs.size() == 0) continue;
            m.add("funcs", fs);
            mods.add(m);
            sorts.add(obj("mid", str(m, "mid"), "msid", str(m, "msid"), "funcs", ss));
        }
        return ok("modules", mods, "smodules", sorts);
    }

    JsonObject updateEmp(String u, JsonObject me, Map<String, String> f) {
        if (!u.equals(f.get("id"))) return fail("只能修改本人的信息");
        for (String k : new String[] {"phone", "signature"})
            if (f.containsKey(k)) {
                me.addProperty(k, f.get(k));
                return ok("detail", f.get(k));
            }
        if (!f.containsKey("imageAddress")) return fail("没有要修改的内容");
        byte[] img;
        try {
            img = Base64.getMimeDecoder().decode(f.get("imageAddress"));
        } catch (IllegalArgumentException e) {
            return fail("头像数据不是Base64");
        }
        String path = "/img/avatar_" + u + "_" + System.currentTimeMillis() + ".png";
        files.put(path, img);
        me.addProperty("imageAddress", path);
        return ok("detail", path);
    }

    /** The update offer when the client's version is older than the seed's. */
    JsonObject update(JsonObject r, String ver) {
        JsonObject v = seed.getAsJsonObject("version");
        boolean newer = compare(str(v, "ver"), ver == null ? "" : ver) > 0;
        r.addProperty("url", newer ? str(v, "url") : "");
        r.addProperty("vf", str(v, "vf"));
        r.addProperty("remark", newer ? str(v, "remark") : "");
        return r;
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = num(i < x.length ? x[i] : "0") - num(i < y.length ? y[i] : "0");
            if (d != 0) return d;
        }
        return 0;
    }

    static int num(String s) {
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    JsonObject addCloud(String id, String owner, String name, byte[] data, long date) {
        String url = "/file/" + id;
        files.put(url, data);
        String type = StubServer.mime(name);
        JsonObject c = obj("fileId", id, "owner", owner, "name", name, "url", url, "thumbnailUrl", type.startsWith("image/") ? url : "",
                "upLoadDate", date, "fileSize", data.length);
        cloud.put(id, c);
        return c;
    }

    long used(String u) {
        long n = 0;
        for (JsonObject c : cloud.values()) if (str(c, "owner").equals(u)) n += c.get("fileSize").getAsLong();
        return n;
    }

    long quota() {
        return seed.getAsJsonObject("cloud").get("quota").getAsLong();
    }

    JsonObject org(String id) {
        for (JsonElement e : seed.getAsJsonArray("orgs")) if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    JsonArray subOrgs(String parent) {
        JsonArray l = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("orgs"))
            if (str(e.getAsJsonObject(), "parent").equals(parent)) l.add(obj("id", str(e.getAsJsonObject(), "id"), "name", str(e.getAsJsonObject(), "name")));
        return l;
    }

    static JsonObject person(JsonObject e) {
        return obj("id", str(e, "id"), "loginName", str(e, "id"), "userName", str(e, "userName"), "email", str(e, "email"),
                "imageAddress", str(e, "imageAddress"), "phone", str(e, "phone"), "telephone", str(e, "telephone"));
    }

    /** p = page number from 0, s = page size (all when absent). */
    static JsonArray page(List<JsonObject> all, Map<String, String> f) {
        int s = f.containsKey("s") ? Integer.parseInt(f.get("s")) : Integer.MAX_VALUE, p = f.containsKey("p") ? Integer.parseInt(f.get("p")) : 0;
        JsonArray l = new JsonArray();
        for (int i = (int) Math.min((long) p * s, all.size()); i < all.size() && i < (long) p * s + s; i++) l.add(all.get(i));
        return l;
    }

    static JsonObject ok(Object... kv) {
        JsonObject o = obj(kv);
        o.addProperty("status", true);
        return o;
    }

    static JsonObject fail(String msg) {
        return obj("status", false, "msg", msg);
    }
}
