package com.bradero.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class DataHubClientTest {

	private static TestBroker broker;

	/** Records what the client reports, in order. */
	static class Recorder extends ActionCallback {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		final BlockingQueue<Boolean> status = new LinkedBlockingQueue<Boolean>();

		@Override
		public void onMessageReceived(String topic, byte[] payload) {
			messages.add(topic + " " + new String(payload, StandardCharsets.UTF_8));
		}

		@Override
		public void onConnectionStatusChanged(boolean connected) {
			status.add(connected);
		}

		String nextMessage() throws InterruptedException {
			return messages.poll(10, TimeUnit.SECONDS);
		}

		Boolean nextStatus(int seconds) throws InterruptedException {
			return status.poll(seconds, TimeUnit.SECONDS);
		}
	}

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new TestBroker(false);
	}

	@AfterClass
	public static void stopBroker() {
		broker.stop();
	}

	private static DataHubClient client(String url, String clientId, Recorder recorder) throws Exception {
		return new DataHubClient.Builder("inst", "key", "sensor", clientId)
				.setServerURL(url).setCallback(recorder).build();
	}

	private static Message text(String text) {
		return new Message(text.getBytes(StandardCharsets.UTF_8));
	}

	private static void assertCode(int code, ThrowingRunnable call) {
		assertEquals(code, assertThrows(ServiceException.class, call).getCode());
	}

	@Test
	public void buildersCheckTheirValues() throws Exception {
		assertCode(-1, () -> new DataHubClient.Builder("", "k", "t", "c"));
		assertCode(-1, () -> new DataHubClient.Builder("i", null, "t", "c"));
		assertCode(-1, () -> new DataHubClient.Builder("i", "k", "", "c"));
		assertCode(-1, () -> new DataHubClient.Builder("i", "k", "t", ""));
		assertCode(-1, () -> new DataHubClient.Builder("i", "k", null));
		assertThrows(DsdbException.class, () -> new DataHubClient.Builder("i", "k", "a|b", "c"));
		assertThrows(DsdbException.class, () -> new DataHubClient.Builder("i", "k", "_a", "c"));

		Recorder recorder = new Recorder();
		DataHubClient client = new DataHubClient.Builder("inst", "key", "three")
				.setServerURL(broker.url()).setCallback(recorder).build();
		client.subscribe("three/t", 1, 5);
		assertEquals(Boolean.TRUE, recorder.nextStatus(5));
		client.destroy();
	}

	@Test
	public void sendRequestPrefixesTheTopicAndChecksTheType() throws Exception {
		MqttClient plain = new MqttClient(broker.url(), "plain", new MemoryPersistence());
		final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
		plain.connect();
		plain.subscribe("/inst/#", 1, (topic, message) -> seen.add(topic));

		Recorder recorder = new Recorder();
		final DataHubClient client = client(broker.url(), "send", recorder);
		client.subscribe("send/t", 1, 5);
		client.sendRequest("send/t", text("{\"temp\":21}"), 1, 5, Constants.JSON);
		client.sendRequest("send/t", text("plain words"), 1, 5, Constants.TEXT);
		client.sendRequest("send/t", text("\u0001\u0002"), 1, 5, Constants.BINARY);
		assertEquals("/inst/json/send/t", seen.poll(10, TimeUnit.SECONDS));
		assertEquals("send/t {\"temp\":21}", recorder.nextMessage());
		assertEquals("send/t plain words", recorder.nextMessage());
		assertEquals("send/t \u0001\u0002", recorder.nextMessage());

		assertThrows(DsdbException.class, () -> client.sendRequest("send/t", text("x"), 1, 5, Constants.UNKNOWN));
		assertThrows(DsdbException.class, () -> client.sendRequest("send/t", text("xml"), 1, 5, "xml"));
		assertThrows(DsdbException.class, () -> client.sendRequest("send/t", text("{not json"), 1, 5, Constants.JSON));
		assertCode(-10, () -> client.sendRequest("send/t", new Message(new byte[512 * 1024]), 1, 5, Constants.BINARY));
		client.destroy();
		plain.disconnect();
		plain.close();
	}

	@Test
	public void unsubscribedTopicNoLongerArrives() throws Exception {
		Recorder recorder = new Recorder();
		DataHubClient client = client(broker.url(), "unsub", recorder);
		client.subscribe("unsub/a", 1, 5);
		client.subscribe("unsub/b", 1, 5);
		client.unsubscribe("unsub/a", 5);
		client.sendRequest("unsub/a", text("gone"), 1, 5, Constants.TEXT);
		client.sendRequest("unsub/b", text("kept"), 1, 5, Constants.TEXT);
		// Delivery keeps order, so anything still sent on unsub/a would come first.
		assertEquals("unsub/b kept", recorder.nextMessage());
		client.destroy();
	}

	@Test
	public void destroyDisconnects() throws Exception {
		DataHubClient client = client(broker.url(), "destroy", new Recorder());
		client.subscribe("destroy/t", 1, 5);
		int connected = broker.connectedClients();
		client.destroy();
		for (int i = 0; i < 50 && broker.connectedClients() == connected; i++) {
			Thread.sleep(100);
		}
		assertEquals(connected - 1, broker.connectedClients());
	}

	@Test
	public void reconnectsAfterTheBrokerComesBack() throws Exception {
		TestBroker own = new TestBroker(false);
		Recorder recorder = new Recorder();
		DataHubClient client = client(own.url(), "reconnect", recorder);
		client.subscribe("reconnect/t", 1, 5);
		assertEquals(Boolean.TRUE, recorder.nextStatus(5));
		own.stop();
		assertEquals(Boolean.FALSE, recorder.nextStatus(5));
		Thread.sleep(1500);
		own.start();
		assertEquals(Boolean.TRUE, recorder.nextStatus(20));

		// A request reconnects before the timer does; the timer's attempt then finds the client
		// connected, and a later loss must still start a cycle.
		own.stop();
		assertEquals(Boolean.FALSE, recorder.nextStatus(5));
		own.start();
		client.subscribe("reconnect/t", 1, 5);
		assertEquals(Boolean.TRUE, recorder.nextStatus(5));
		Thread.sleep(1500);
		own.stop();
		assertEquals(Boolean.FALSE, recorder.nextStatus(5));
		own.start();
		assertEquals(Boolean.TRUE, recorder.nextStatus(10));

		// destroy ends a running cycle.
		own.stop();
		assertEquals(Boolean.FALSE, recorder.nextStatus(5));
		client.destroy();
		own.start();
		assertNull(recorder.nextStatus(4));
		own.stop();
	}

	@Test
	public void sslConnectsWithThePlatformTrust() throws Exception {
		TestBroker tls = new TestBroker(true);
		System.setProperty("javax.net.ssl.trustStore", TestBroker.keyStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", TestBroker.PASSWORD);
		try {
			Recorder recorder = new Recorder();
			DataHubClient client = client(tls.sslUrl(), "tls", recorder);
			client.subscribe("tls/t", 1, 5);
			client.sendRequest("tls/t", text("secret"), 1, 5, Constants.TEXT);
			assertEquals("tls/t secret", recorder.nextMessage());
			client.destroy();
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			tls.stop();
		}
	}

	@Test
	public void badArgumentsAreRefused() throws Exception {
		final DataHubClient client = client(broker.url(), "bad", new Recorder());
		assertCode(-1, () -> client.sendRequest("t", text("x"), 3, 5, Constants.TEXT));
		assertCode(-1, () -> client.sendRequest("t", text("x"), 1, 0, Constants.TEXT));
		assertCode(-1, () -> client.sendRequest("t", text("x"), 1, 5, ""));
		assertCode(-1, () -> client.sendRequest("t", null, 1, 5, Constants.TEXT));
		assertCode(-1, () -> client.subscribe("t", 3, 5));
		assertCode(-1, () -> client.unsubscribe("t", 0));
	}
}
