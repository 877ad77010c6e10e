/*
 * Starts a private in-memory Moquette broker on a free port with an interceptor that logs
 * subscribes as "+topic", unsubscribes as "-topic" and disconnects as "bye", then drives
 * ServiceManager against it and polls that log. The steps run in a set order: initConfig before
 * startService, the initial subscriptions awaited before addTopic, and stopService last. The
 * finally block clears MsgSyncCenter's singleton and stops the broker so later tests start without
 * this user or broker.
 */
package com.selvono.msgsync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvono.Host;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The push service as ServiceManager drives it: start connects and subscribes, addTopic / deleteTopic (un)subscribe, stop disconnects. */
@RunWith(RobolectricTestRunner.class)
public class MQTTServiceTest {

	@Test
	public void topicExtrasReachTheBroker() throws Exception {
		// Broker threads append to this list while the test thread reads it, hence the
		// copy-on-write list.
		final List<String> seen = new CopyOnWriteArrayList<String>();
		int port;
		// Binding port 0 picks a free port. The socket is closed before the broker binds, so the
		// port is only expected to still be free.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", "" + port);
		// Anonymous clients are allowed and nothing is persisted, so the service connects without
		// credentials and each run starts empty.
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		Server broker = new Server();
		broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
			public String getID() {
				return "test";
			}

			public void onSessionLoopError(Throwable e) {
			}

			public void onSubscribe(InterceptSubscribeMessage m) {
				seen.add("+" + m.getTopicFilter());
			}

			public void onUnsubscribe(InterceptUnsubscribeMessage m) {
				seen.add("-" + m.getTopicFilter());
			}

			public void onDisconnect(InterceptDisconnectMessage m) {
				seen.add("bye");
			}
		}));
		try {
			Host host = new Host();
			// Sets MsgSyncCenter's httpUser directly, since no login runs here.
			ReflectionHelpers.setField(MsgSyncCenter.getInstance(host.app), "httpUser", "zhangsan");
			ServiceManager sm = new ServiceManager(host.app);
			// The topics follow from these values: "dev1" gives /push/im/dev1, and "key1" with the
			// user gives /push/key1/u/zhangsan. Later, addTopic("g/g100") is checked as
			// /push/im/g/g100.
			sm.initConfig("tcp://127.0.0.1:" + port, "zhangsan", "dev1", "key1");
			sm.startService();
			assertTrue(seen.toString(), host.waitFor(() -> seen.contains("+/push/im/dev1")
					&& seen.contains("+/push/key1/u/zhangsan"), 10000));
			host.services.get(MQTTService.class).startCommand(0, 0); // the keep-alive, connected: its wake lock ends
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
			sm.addTopic("g/g100");
			assertTrue(seen.toString(), host.waitFor(() -> seen.contains("+/push/im/g/g100"), 5000));
			sm.deleteTopic("g/g100");
			assertTrue(seen.toString(), host.waitFor(() -> seen.contains("-/push/im/g/g100"), 5000));
			sm.stopService();
			assertTrue(seen.toString(), host.waitFor(() -> seen.contains("bye"), 5000));
		} finally {
			ReflectionHelpers.setStaticField(MsgSyncCenter.class, "self", null);
			broker.stopServer();
		}
	}
}
