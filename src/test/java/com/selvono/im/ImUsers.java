package com.selvono.im;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.selvono.Host;
import com.selvono.activity.LoginActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.stub.StubServer;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * For the IM job tests: the app's login, and the other seeded users' side (their
 * calls to the stand-in IM host as their own clients would make them).
 */
public final class ImUsers {

	private ImUsers() {
	}

	/** The topics subscribed on the stand-in broker from now on. */
	public static List<String> subscriptions() {
		// The broker calls onSubscribe on its own threads while the test reads the list, so the
		// list must be safe for concurrent reads and writes.
		List<String> subs = new CopyOnWriteArrayList<>();
		((Server) ReflectionHelpers.getStaticField(StubServer.class, "broker")).addInterceptHandler(new AbstractInterceptHandler() {
			public String getID() {
				// Each call gets a distinct ID because each call adds a handler of its own.
				return "test" + System.nanoTime();
			}

			// Session loop errors are ignored and do not affect the recording.
			public void onSessionLoopError(Throwable e) {
			}

			public void onSubscribe(InterceptSubscribeMessage m) {
				subs.add(m.getTopicFilter());
			}
		});
		return subs;
	}

	/** Logs user in on the login screen and waits until the push service listens on the user's topic. */
	static MainFragmentActivity login(Host host, String user) {
		// The list is taken before the login starts, so the subscribe made during login is not
		// missed.
		List<String> subs = subscriptions();
		Host.typeLogin(host.launch(LoginActivity.class), user, "123456");
		// Waits up to 60 s for both the user's topic and the main screen.
		assertTrue(host.waitFor(() -> subs.contains("/push/im/u/" + user) && host.current() instanceof MainFragmentActivity, 60000));
		// Lets the fetches made on connecting and on entering the main screen finish before the
		// caller goes on.
		host.pump(1500);
		return (MainFragmentActivity) host.current();
	}

	/** The contents of the chat's stored messages, oldest last. */
	static String chat(Host host, String id, int type) {
		StringBuilder b = new StringBuilder();
		// Reads at most 100 messages; any later ones are left out of the string.
		for (com.selvono.im.entity.IMMessage m : com.selvono.im.manager.MessageManager.getInstance(host.app).getMessageListById(id, type, Long.MAX_VALUE, 100)) {
			// Each content is followed by '|', so the result reads like "a|b|". Callers match it
			// with contains().
			b.append(m.content.optString("content")).append('|');
		}
		return b.toString();
	}

	/** A call to the IM host with the user's token (appKey "im" unless given). */
	public static JSONObject mchl(String token, String path, String body) throws Exception {
		return mchl(token, "im", path, body);
	}

	public static JSONObject mchl(String token, String appKey, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:10010/mchl/jsse" + path).openConnection();
		// Enabling output makes the request a POST.
		c.setDoOutput(true);
		c.setRequestProperty("X-xSimple-AuthToken", token);
		c.setRequestProperty("X-xSimple-appKey", appKey);
		c.getOutputStream().write(body.getBytes(UTF_8));
		// An error status makes getInputStream throw, so only a successful reply is parsed.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
	}

	/** Another client's IM login; the user's app must not be logged in meanwhile. */
	public static String token(String user) throws Exception {
		// The login call itself carries an empty token; the new token is read from data.authToken.
		return mchl("", "/mchl/login", "{loginName:'" + user + "',password:'123456'}").getJSONObject("data").getString("authToken");
	}

	/** Sends a message from the token's user to another under appKey; it must be taken. Returns its id. */
	public static String send(String token, String appKey, String to, String content) throws Exception {
		// content is spliced in raw, so it must already be a JSON object literal.
		JSONObject r = ok(token, appKey, "/mchl/sendMsg", "{receivers:['" + to + "'],msgContent:" + content + "}");
		// If the reply has no virtualMsgId, this returns "".
		return r.optString("virtualMsgId");
	}

	/** The call must succeed. */
	static JSONObject ok(String token, String path, String body) throws Exception {
		return ok(token, "im", path, body);
	}

	static JSONObject ok(String token, String appKey, String path, String body) throws Exception {
		JSONObject r = mchl(token, appKey, path, body);
		// On failure, the assertion message is the whole reply.
		assertEquals(r.toString(), 0, r.getInt("errorCode"));
		return r;
	}

	/** Fetches and acknowledges the user's IM mailbox; returns the msgContent of each item. */
	static List<JSONObject> drain(String token) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		// Fetches pages of up to 10 items until a page comes back empty.
		while (true) {
			JSONObject r = ok(token, "/mchl/getMsgs", "{count:10}");
			JSONArray data = r.getJSONArray("data");
			if (data.length() == 0) {
				return out;
			}
			for (int i = 0; i < data.length(); i++) {
				out.add(data.getJSONObject(i).getJSONObject("msgContent"));
			}
			// Each page is acknowledged up to its clientMaxVer before the next fetch. The loop
			// ends only on an empty page.
			ok(token, "/mchl/msgReport", "{clientMaxVer:'" + r.getString("clientMaxVer") + "'}");
		}
	}

	/** The types of the notices in the user's IM mailbox, after draining it. */
	static String noticeTypes(String token) throws Exception {
		StringBuilder b = new StringBuilder();
		for (JSONObject c : drain(token)) {
			// Each type is followed by a space, giving for example "IM_txt notice ".
			b.append(c.optString("type")).append(' ');
		}
		return b.toString();
	}

	/** The visible view under v whose texts contain text, deepest first; null if none. */
	static View find(View v, String text) {
		// An invisible view is skipped together with everything under it.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Children are searched before the view itself, so the deepest match wins over its
		// ancestors.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return Host.texts(v).contains(text) ? v : null;
	}

	/** The position of the first list row whose texts contain text, or -1. */
	static int row(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView builds a fresh row for each position, including rows not
			// on screen.
			if (Host.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the list row whose texts contain text. */
	static void tapRow(AdapterView<?> list, String text) {
		int i = row(list, text);
		assertTrue(text, i >= 0);
		// The position is also passed as the row id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** The newest running activity of class c, waiting for it up to 20 s. */
	static <T extends Activity> T await(Host host, Class<T> c) {
		assertTrue(c.getSimpleName(), host.waitFor(() -> c.isInstance(host.current()), 20000));
		return c.cast(host.current());
	}
}
