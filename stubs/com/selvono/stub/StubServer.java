/*
 * Stand-in for the app's whole backend, which cannot be had here. This file starts the parts and
 * stands in itself for the IM file server (files.vendor.example:8081 = fileserver.example:8081),
 * the analytics sink (collect.example:9712) and the log upload host (upload.example, http on 80,
 * https on 443) and runs the MQTT broker (moquette, port 17772) that carries the push doorbells.
 * The app host is AppHost, the IM host ImHost; the seed data is stubs/seed.json.
 * Everything listens on 127.0.0.1; the app reaches it through stubs/hosts (-Djdk.net.hosts.file).
 * Settings (system properties): stubs.em=AEM turns request encryption on, stubs.seed and
 * stubs.keystore move the seed file and the TLS key store (made with keytool when missing).
 */
package com.selvono.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    interface Handler { void handle(HttpExchange x) throws Exception; }

    record Part(String name, String file, byte[] data) {}

    static final String JSON = "application/json;charset=UTF-8";

    static JsonObject seed;
    /** employees by id (= login name), changed by the app's profile edits */
    static final Map<String, JsonObject> emps = new LinkedHashMap<>();
    /** plain files of the app host by path under /mxm: icons, avatars, zips, cloud files */
    static final Map<String, byte[]> files = new HashMap<>();
    /** finished IM attachments by sha, and the ones still arriving by name/size */
    static final Map<String, byte[]> imFiles = new HashMap<>();
    static final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    /** what the analytics sink and the log upload host received */
    public static final List<JsonElement> actions = new ArrayList<>();
    public static final Map<String, byte[]> logs = new LinkedHashMap<>();
    /** the size of each batch the analytics sink received, and each user's last device register form */
    public static final List<Integer> batches = new ArrayList<>();
    public static final Map<String, Map<String, String>> registers = new HashMap<>();

    /** the IM host, for a run that looks into its mailboxes */
    static ImHost im;
    private static final List<HttpServer> servers = new ArrayList<>();
    private static Server broker;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stubs up: mxm :20000/mxm, mchl :10010/mchl/jsse, files :8081, collect :9712,"
                + " upload :80/:443, mqtt :17772, em=" + System.getProperty("stubs.em", ""));
    }

    /** Starts everything once per JVM; later calls do nothing until stop(). */
    public static synchronized void start() throws Exception {
        if (System.getProperty("stubs.running") != null) return;
        seed = JsonParser.parseString(Files.readString(Path.of(System.getProperty("stubs.seed", "stubs/seed.json"))))
                .getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("employees")) emps.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("files").entrySet()) files.put(e.getKey(), make(e.getValue()));
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "17772");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(p));
        serve(http(20000), "/mxm", new AppHost());
        serve(http(10010), "/mchl/jsse", im = new ImHost());
        serve(http(8081), "/file", StubServer::fileServer);
        serve(http(9712), "/jsse/api/appaction", StubServer::analytics);
        serve(http(80), "/cloud/client/mobileFileManager", StubServer::logUpload);
        serve(https(443), "/cloud/client/mobileFileManager", StubServer::logUpload);
        System.setProperty("stubs.running", "1");
    }

    public static synchronized void stop() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        if (broker != null) broker.stopServer();
        broker = null;
        emps.clear();
        files.clear();
        imFiles.clear();
        uploads.clear();
        actions.clear();
        logs.clear();
        batches.clear();
        registers.clear();
        System.clearProperty("stubs.running");
    }

    static HttpServer http(int port) throws Exception {
        return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    /** A self-signed key for upload.example; a client trusts it through -Djavax.net.ssl.trustStore. */
    static HttpServer https(int port) throws Exception {
        File ks = new File(System.getProperty("stubs.keystore", "target/stubs-tls.p12"));
        if (!ks.exists()) {
            ks.getAbsoluteFile().getParentFile().mkdirs();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
                    "-storetype", "PKCS12", "-storepass", "stubs-tls", "-alias", "stubs", "-keyalg", "RSA",
                    "-dname", "CN=upload.example", "-ext", "SAN=dns:upload.example", "-validity", "3650")
                    .inheritIO().start().waitFor();
        }
        char[] pw = "stubs-tls".toCharArray();
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            k.load(in, pw);
        }
        KeyManagerFactory f = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        f.init(k, pw);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(f.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(c));
        return s;
    }

    /** One request at a time over all servers: the state is plain maps. */
    static void serve(HttpServer s, String path, Handler h) {
        s.createContext(path, x -> {
            try {
                synchronized (StubServer.class) {
                    h.handle(x);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    send(x, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(UTF_8));
                } catch (Exception ignored) {
                }
            } finally {
                x.close();
            }
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        servers.add(s);
    }

    /** The push doorbell: the app fetches its mailbox on any message, the payload is not read. */
    static void ring(String topic) {
        if (broker != null) broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer("{\"type\":\"newMsg\"}", UTF_8)).build(), "stubs");
    }

    // IM attachments: chunked upload keyed by name and total size, Content-Range gives the offset and
    // the part its length; a chunk that does not continue the stored bytes is answered with the
    // stored size, so the client resends from there. Download by sha, ranged (206) on request.
    static void fileServer(HttpExchange x) throws Exception {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        if ("upload".equals(q.get("method"))) {
            List<Part> ps = parts(hdr(x, "Content-Type"), x.getRequestBody().readAllBytes());
            Matcher m = Pattern.compile("bytes (\\d+)-\\d+/(\\d+)").matcher(hdr(x, "Content-Range"));
            if (ps.isEmpty() || !m.find()) {
                send(x, 400, JSON, obj("msg", "need one part and Content-Range").toString().getBytes(UTF_8));
                return;
            }
            Part part = ps.get(0);
            String name = part.file() != null ? part.file() : part.name();
            long from = Long.parseLong(m.group(1)), total = Long.parseLong(m.group(2));
            String key = name + "/" + total;
            ByteArrayOutputStream buf = from == 0 ? null : uploads.get(key);
            if (buf == null) uploads.put(key, buf = new ByteArrayOutputStream());
            if (buf.size() == from) buf.write(part.data(), 0, (int) Math.min(part.data().length, total - from));
            String sha = "";
            if (buf.size() == total) {
                byte[] all = buf.toByteArray();
                sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(all));
                imFiles.put(sha, all);
                uploads.remove(key);
            }
            JsonArray a = new JsonArray();
            a.add(obj("name", name, "size", buf.size(), "sha", sha, "status", sha.isEmpty() ? "0" : "1",
                    "type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : ""));
            send(x, 200, JSON, (obj("files", a) + "\n").getBytes(UTF_8));
        } else if ("download".equals(q.get("method")) && imFiles.containsKey(q.get("sha"))) {
            sendFile(x, imFiles.get(q.get("sha")), "application/octet-stream");
        } else {
            send(x, 404, JSON, obj("msg", "no such file").toString().getBytes(UTF_8));
        }
    }

    // Analytics: {"list":[records]} kept in actions; status true lets the app drop the batch.
    static void analytics(HttpExchange x) throws Exception {
        JsonObject r;
        try {
            JsonArray l = JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), UTF_8))
                    .getAsJsonObject().getAsJsonArray("list");
            l.forEach(actions::add);
            batches.add(l.size());
            r = obj("status", true, "count", l.size());
        } catch (RuntimeException e) {
            r = obj("status", false, "msg", "bad body: " + e.getMessage());
        }
        send(x, 200, JSON, r.toString().getBytes(UTF_8));
    }

    // Log upload: each file part of a multipart body (or a plain body) is kept in logs by name.
    static void logUpload(HttpExchange x) throws Exception {
        byte[] b = x.getRequestBody().readAllBytes();
        List<Part> ps = new ArrayList<>();
        for (Part p : parts(hdr(x, "Content-Type"), b)) if (p.file() != null) ps.add(p);
        if (ps.isEmpty() && b.length > 0) ps.add(new Part("file", "upload-" + (logs.size() + 1), b));
        JsonObject r = obj("status", !ps.isEmpty());
        for (Part p : ps) {
            String uuid = "log" + (logs.size() + 1);
            logs.put(uuid + "-" + p.file(), p.data());
            r = obj("status", true, "uuid", uuid, "name", p.file(), "size", p.data().length);
        }
        if (ps.isEmpty()) r.addProperty("msg", "没有收到文件");
        send(x, 200, JSON, r.toString().getBytes(UTF_8));
    }

    // ---- helpers shared by the hosts ----

    static String hdr(HttpExchange x, String name) {
        String v = x.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }

    /** Whole file (200), or from the asked offset on (206) when a Range header comes. */
    static void sendFile(HttpExchange x, byte[] b, String type) throws Exception {
        Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(hdr(x, "Range"));
        if (!m.find()) {
            send(x, 200, type, b);
        } else if (Long.parseLong(m.group(1)) > b.length) {
            x.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
            send(x, 416, type, new byte[0]);
        } else {
            int from = Integer.parseInt(m.group(1));
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
            send(x, 206, type, Arrays.copyOfRange(b, from, b.length));
        }
    }

    static String mime(String path) {
        String t = URLConnection.guessContentTypeFromName(path);
        return t == null ? "application/octet-stream" : t;
    }

    /** application/x-www-form-urlencoded (or a query string); a key without '=' gets "". */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    /** multipart/form-data parts; the name is taken from name="..", the file name from filename="..". */
    static List<Part> parts(String type, byte[] body) {
        List<Part> r = new ArrayList<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!bm.find()) return r;
        byte[] d = ("\r\n--" + bm.group(1)).getBytes(ISO_8859_1), b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        for (int i = find(b, d, 0); i >= 0 && i + d.length + 1 < b.length && b[i + d.length] != '-'; ) {
            int h = find(b, "\r\n\r\n".getBytes(ISO_8859_1), i + d.length), n = h < 0 ? -1 : find(b, d, h + 4);
            if (n < 0) break;
            String head = new String(b, i + d.length, h - i - d.length, UTF_8);
            r.add(new Part(attr(head, "[;\\s]name"), attr(head, "filename"), Arrays.copyOfRange(b, h + 4, n)));
            i = n;
        }
        return r;
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile(key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int find(byte[] a, byte[] p, int from) {
        outer:
        for (int i = from; i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A seed file value: "#rrggbb" is a PNG of that colour, an object a zip of such entries, else text. */
    static byte[] make(JsonElement v) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (v.isJsonObject()) {
            try (ZipOutputStream z = new ZipOutputStream(o)) {
                List<String> dirs = new ArrayList<>();
                for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) {
                    for (int i = e.getKey().indexOf('/'); i > 0; i = e.getKey().indexOf('/', i + 1)) {
                        String dir = e.getKey().substring(0, i + 1);
                        if (!dirs.contains(dir)) {
                            dirs.add(dir);
                            z.putNextEntry(new ZipEntry(dir));
                        }
                    }
                    z.putNextEntry(new ZipEntry(e.getKey()));
                    z.write(make(e.getValue()));
                }
            }
        } else if (v.getAsString().matches("#[0-9a-fA-F]{6}")) {
            BufferedImage im = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = Integer.parseInt(v.getAsString().substring(1), 16);
            for (int i = 0; i < 48 * 48; i++) im.setRGB(i % 48, i / 48, rgb);
            ImageIO.write(im, "png", o);
        } else {
            o.write(v.getAsString().getBytes(UTF_8));
        }
        return o.toByteArray();
    }

    /** {k1: v1, ...}: strings, numbers, booleans and JSON values. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v == null ? "" : v.toString());
        }
        return o;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String name(String id) {
        JsonObject e = emps.get(id);
        return e == null ? id : str(e, "userName");
    }
}
