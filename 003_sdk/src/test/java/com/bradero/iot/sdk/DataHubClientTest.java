/*
 * Runs DataHubClient against a local TestBroker. A client must be built and then connected before
 * it can subscribe or send, and its errors carry string codes: 0004E for bad values, 0005E for
 * calls before connect, 0006E for a refused TLS connect and 0007E for oversized payloads. A
 * Recorder turns callbacks into blocking queues that tests wait on, and awaitConnected polls
 * isConnected for states the client reaches on its own.
 */
package com.bradero.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class DataHubClientTest {

	private static TestBroker broker;

	/** Records what the client reports, in order. */
	static class Recorder implements ActionCallback {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		/**
		 * Holds the Message objects themselves, so assertSame can check that the callback reports
		 * the very instance that was published.
		 */
		final BlockingQueue<Message> published = new LinkedBlockingQueue<Message>();
		/**
		 * One entry per connectionLost call, holding the cause passed to it.
		 */
		final BlockingQueue<Throwable> lost = new LinkedBlockingQueue<Throwable>();

		@Override
		public void connectionLost(Throwable throwable) {
			lost.add(throwable);
		}

		@Override
		public void onMessageReceived(String topic, byte[] data) {
			messages.add(topic + " " + new String(data, StandardCharsets.ISO_8859_1));
		}

		@Override
		public void onPublishSuccess(Message message) {
			published.add(message);
		}

		@Override
		public void onPublishFailure(Message message, Throwable throwable) {
		}

		String nextMessage() throws InterruptedException {
			return messages.poll(10, TimeUnit.SECONDS);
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

	private static DataHubClient.Builder builder(String url, String clientId, Recorder recorder)
			throws ServiceException {
		return new DataHubClient.Builder("inst", "key", "user", clientId)
				.setServerURI(url).setCallback(recorder);
	}

	private static DataHubClient connected(String clientId, Recorder recorder) throws ServiceException {
		DataHubClient client = builder(broker.url(), clientId, recorder).build();
		client.connect();
		return client;
	}

	private static Message message(String topic, byte[] payload) {
		// Every test message uses QoS 1 and a 5000 ms timeout.
		return new Message(new Topic(topic, 1), payload, 5000);
	}

	private static Message text(String topic, String text) {
		return message(topic, text.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void assertCode(String code, ThrowingRunnable call) {
		assertEquals(code, assertThrows(ServiceException.class, call).getCode());
	}

	private static void awaitConnected(DataHubClient client, boolean connected) throws InterruptedException {
		// Polls up to 200 times at 100 ms, about 20 s, then asserts, so a state not reached in
		// time fails here.
		for (int i = 0; i < 200 && client.isConnected() != connected; i++) {
			Thread.sleep(100);
		}
		assertEquals(connected, client.isConnected());
	}

	@Test
	public void builderRefusesEmptyValues() {
		assertCode("0004E", () -> new DataHubClient.Builder("", "k", "u", "c"));
		assertCode("0004E", () -> new DataHubClient.Builder("i", null, "u", "c"));
		assertCode("0004E", () -> new DataHubClient.Builder("i", "k", "", "c"));
		assertCode("0004E", () -> new DataHubClient.Builder("i", "k", "u", null));
	}

	@Test
	public void callsBeforeConnectAreRefused() throws Exception {
		final DataHubClient client = builder(broker.url(), "early", null).build();
		assertCode("0005E", () -> client.subscribe(new Topic("t", 1)));
		assertCode("0005E", () -> client.sendRequest(text("t", "x")));
		assertCode("0005E", () -> client.publish(text("t", "x")));
		assertCode("0005E", () -> client.uploadImage(text("t", "x")));
		// A null message gets 0004E even before connect, so the argument check runs before the
		// connection check.
		assertCode("0004E", () -> client.sendRequest(null));
	}

	@Test
	public void sendRequestReachesSubscriber() throws Exception {
		Recorder recorder = new Recorder();
		DataHubClient client = connected("send", recorder);
		assertTrue(client.isConnected());
		client.subscribe(new Topic("send/t", 1));
		Message sent = text("send/t", "hello");
		// sendRequest returns the same message it was given.
		assertSame(sent, client.sendRequest(sent));
		assertEquals("send/t hello", recorder.nextMessage());
		client.disconnect();
	}

	@Test
	public void publishReportsSuccess() throws Exception {
		Recorder recorder = new Recorder();
		DataHubClient client = connected("pub", recorder);
		Message sent = text("pub/t", "async");
		client.publish(sent);
		assertSame(sent, recorder.published.poll(10, TimeUnit.SECONDS));
		client.disconnect();
	}

	@Test
	public void uploadImageCarriesLargePayloadsAndSizeLimitsHold() throws Exception {
		Recorder recorder = new Recorder();
		DataHubClient receiver = connected("image-receiver", recorder);
		receiver.subscribe(new Topic("image/t", 1));
		final DataHubClient client = connected("image", null);
		client.uploadImage(message("image/t", new byte[600 * 1024]));
		// ISO-8859-1 gives one char per byte, so 614400 + 8 chars for "image/t " shows that the
		// full 600 KiB arrived.
		assertEquals(600 * 1024 + "image/t ".length(), recorder.nextMessage().length());

		// uploadImage refuses 10 MiB, and sendRequest and publish refuse 512 KiB, although
		// uploadImage accepted 600 KiB.
		assertCode("0007E", () -> client.uploadImage(message("image/t", new byte[10 * 1024 * 1024])));
		assertCode("0007E", () -> client.sendRequest(message("image/t", new byte[512 * 1024])));
		assertCode("0007E", () -> client.publish(message("image/t", new byte[512 * 1024])));
		client.disconnect();
		receiver.disconnect();
	}

	@Test
	public void unsubscribeAndDisconnect() throws Exception {
		Recorder recorder = new Recorder();
		DataHubClient client = connected("unsub", recorder);
		client.subscribe(new Topic("unsub/a", 1));
		client.subscribe(new Topic("unsub/b", 1));
		client.unsubscribe(new Topic("unsub/a", 1));
		client.sendRequest(text("unsub/a", "gone"));
		client.sendRequest(text("unsub/b", "kept"));
		// Delivery keeps order, so anything still sent on unsub/a would come first.
		assertEquals("unsub/b kept", recorder.nextMessage());
		client.disconnect();
		assertFalse(client.isConnected());
	}

	@Test
	public void automaticReconnectAfterTheBrokerComesBack() throws Exception {
		TestBroker own = new TestBroker(false);
		Recorder recorder = new Recorder();
		DataHubClient client = builder(own.url(), "reconnect", recorder).build();
		client.connect();
		own.stop();
		// connectionLost must be reported with a non-null cause within 10 s of the broker
		// stopping.
		assertNotNull(recorder.lost.poll(10, TimeUnit.SECONDS));
		Thread.sleep(1500);
		own.start();
		awaitConnected(client, true);
		client.disconnect();
		own.stop();
	}

	@Test
	public void networkChangeAndForegroundReconnect() throws Exception {
		// Automatic reconnect is off, so any reconnection below comes from onNetworkChange or
		// onForeground.
		DataHubClient client = builder(broker.url(), "cycle", null).setAutomaticReconnect(false).build();
		client.connect();
		client.onNetworkChange();
		// onNetworkChange drops the connection before it returns; the client then reconnects on
		// its own within awaitConnected's 20 s.
		assertFalse(client.isConnected());
		awaitConnected(client, true);

		client.disconnect();
		awaitConnected(client, false);
		// Repeated calls keep one cycle, so one timer thread.
		client.onForeground();
		client.onForeground();
		client.onForeground();
		Thread.sleep(200);
		// The thread name joins the instance and client id, inst and cycle here. Finding exactly
		// one such thread shows that three onForeground calls started one cycle.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().equals("DataHub Reconnect: inst_cycle")).count());
		awaitConnected(client, true);
		client.disconnect();
	}

	@Test
	public void tlsTrustsTheGivenCertificateOrAnyWhenIgnoring() throws Exception {
		TestBroker tls = new TestBroker(true);
		try {
			DataHubClient given = builder(tls.sslUrl(), "tls-given", null)
					.setCertificate(new FileInputStream(TestBroker.certificate())).build();
			given.connect();
			assertTrue(given.isConnected());
			given.disconnect();
			awaitConnected(given, false);
			// A second connect after disconnect must succeed with the same certificate stream.
			given.connect();
			assertTrue(given.isConnected());
			given.disconnect();

			// Ignoring the certificate ignores the name it is made out to as well.
			TestBroker other = new TestBroker("dns:other.example");
			DataHubClient ignoring = builder(other.sslUrl(), "tls-ignoring", null).setIgnoreCertificate(true).build();
			ignoring.connect();
			assertTrue(ignoring.isConnected());
			ignoring.disconnect();
			other.stop();

			final DataHubClient platform = builder(tls.sslUrl(), "tls-platform", null).build();
			// With no certificate, no ignore flag and no trust store properties, connect fails
			// with 0006E and the client stays disconnected.
			assertCode("0006E", platform::connect);
			assertFalse(platform.isConnected());
		} finally {
			tls.stop();
		}
	}
}
