/*
 * Exercises DataHubClient against a local TestBroker. Each test builds a client through the
 * Builder and routes its callbacks into a Recorder, whose blocking queues let the test wait, with
 * a timeout, for each delivered message or connection-status change. The tests check delivery,
 * size limits, argument checks, destroy, reconnection and TLS. One broker is shared by the class;
 * it is started before the first test and stopped after the last.
 */
package com.bradero.iot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class DataHubClientTest {

    /**
     * Shared by every test and only started and stopped once, so tests that stop a broker create
     * their own instead.
     */
    private static TestBroker broker;

    /** Records what the client reports, in order. */
    static class Recorder extends ActionCallback {
        /**
         * Each entry is the topic, a space and the payload. ISO-8859-1 turns each byte into
         * exactly one char, so the entry's length is the topic length plus one plus the payload
         * size.
         */
        final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
        /**
         * One Boolean per onConnectionStatusChanged call, TRUE on connect and FALSE on loss, in
         * the order reported.
         */
        final BlockingQueue<Boolean> status = new LinkedBlockingQueue<Boolean>();

        @Override
        public void onMessageReceived(String topic, byte[] payload) {
            messages.add(topic + " " + new String(payload, StandardCharsets.ISO_8859_1));
        }

        @Override
        public void onConnectionStatusChanged(boolean connected) {
            status.add(connected);
        }

        String nextMessage() throws InterruptedException {
            // Returns null if nothing arrives within 10 seconds, which then fails the caller's
            // assertion.
            return messages.poll(10, TimeUnit.SECONDS);
        }

        /**
         * The wait is a parameter, so a test can allow 20 s for a reconnect or use 4 s to show
         * that nothing arrives.
         */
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

    /**
     * Every client shares instance, key and name and differs only by clientId; recorder may be
     * null when the client only sends.
     */
    private static DataHubClient client(String url, String clientId, Recorder recorder)
            throws ServiceException {
        return new DataHubClient.Builder("inst", "key", "name", clientId)
                .setServerURL(url).setCallback(recorder).build();
    }

    private static Message text(String text) {
        return new Message(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static Message bytes(int size) {
        byte[] payload = new byte[size];
        Arrays.fill(payload, (byte) 'x');
        return new Message(payload);
    }

    private static void assertCode(int code, ThrowingRunnable call) {
        // Fails unless call throws ServiceException, then compares that exception's code with the
        // expected one.
        assertEquals(code, assertThrows(ServiceException.class, call).getCode());
    }

    @Test
    public void builderRefusesMissingValues() {
        // Each row sets exactly one of instance, key, name and client id to null or to an empty
        // string, eight rows in all. The Builder constructor must refuse each row before build is
        // reached.
        String[][] cases = {
                {null, "k", "n", "c"}, {"", "k", "n", "c"}, {"i", null, "n", "c"}, {"i", "", "n", "c"},
                {"i", "k", null, "c"}, {"i", "k", "", "c"}, {"i", "k", "n", null}, {"i", "k", "n", ""}};
        for (String[] c : cases) {
            assertCode(ServiceException.ERROR_ILLEGAL_PARAMETERS,
                    () -> new DataHubClient.Builder(c[0], c[1], c[2], c[3]));
        }
    }

    @Test
    public void sendRequestReachesSubscriber() throws Exception {
        Recorder recorder = new Recorder();
        DataHubClient client = client(broker.url(), "send", recorder);
        client.subscribe("send/t", 5);
        // subscribe is the client's first call, and the test expects the connection to be up by
        // then, so TRUE is the first status.
        assertEquals(Boolean.TRUE, recorder.nextStatus(5));
        client.sendRequest("send/t", text("hello"), 1, 5);
        assertEquals("send/t hello", recorder.nextMessage());
        client.destroy();
    }

    @Test
    public void publishIsDelivered() throws Exception {
        Recorder recorder = new Recorder();
        DataHubClient client = client(broker.url(), "pub", recorder);
        client.subscribe("pub/t", 5);
        client.publish("pub/t", text("async"), 1);
        assertEquals("pub/t async", recorder.nextMessage());
        client.destroy();
    }

    @Test
    public void uploadImageCarriesLargePayloadsAndSizeLimitsHold() throws Exception {
        Recorder recorder = new Recorder();
        DataHubClient receiver = client(broker.url(), "image-receiver", recorder);
        receiver.subscribe("image/t", 5);
        DataHubClient client = client(broker.url(), "image", null);
        // Sends 600 KiB (614400 bytes) from a second client, so the sender needs no callback.
        client.uploadImage("image/t", bytes(600 * 1024), 1, 10);
        // The entry is "image/t " plus one char per byte, so its length is 614400 + 8 = 614408
        // when the whole payload arrived.
        assertEquals(600 * 1024 + "image/t ".length(), recorder.nextMessage().length());

        // uploadImage refuses 10 MiB. sendRequest and publish refuse 512 KiB, even though
        // uploadImage accepted 600 KiB above, so the limit depends on the method.
        assertCode(ServiceException.ERROR_MESSAGE_TOO_BIG, () -> client.uploadImage("image/t", bytes(10 * 1024 * 1024), 1, 10));
        assertCode(ServiceException.ERROR_MESSAGE_TOO_BIG, () -> client.sendRequest("image/t", bytes(512 * 1024), 1, 10));
        assertCode(ServiceException.ERROR_MESSAGE_TOO_BIG, () -> client.publish("image/t", bytes(512 * 1024), 1));
        client.destroy();
        receiver.destroy();
    }

    @Test
    public void unsubscribedTopicNoLongerArrives() throws Exception {
        Recorder recorder = new Recorder();
        DataHubClient client = client(broker.url(), "unsub", recorder);
        client.subscribe("unsub/a", 5);
        client.subscribe("unsub/b", 5);
        client.unsubscribe("unsub/a", 5);
        client.sendRequest("unsub/a", text("gone"), 1, 5);
        client.sendRequest("unsub/b", text("kept"), 1, 5);
        // Delivery keeps order, so anything still sent on unsub/a would come first.
        assertEquals("unsub/b kept", recorder.nextMessage());
        client.destroy();
    }

    @Test
    public void destroyDisconnectsAndALaterCallConnectsAgain() throws Exception {
        Recorder recorder = new Recorder();
        DataHubClient client = client(broker.url(), "destroy", recorder);
        client.subscribe("destroy/t", 5);
        assertEquals(Boolean.TRUE, recorder.nextStatus(5));
        int connected = broker.connectedClients();
        client.destroy();
        // Polls up to 50 times at 100 ms, giving the broker about 5 s to see the disconnect.
        for (int i = 0; i < 50 && broker.connectedClients() == connected; i++) {
            Thread.sleep(100);
        }
        assertEquals(connected - 1, broker.connectedClients());
        // destroy does not wait, and the client ends its side just after the broker has seen it go.
        Thread.sleep(500);

        // A call after destroy must connect again on its own and report TRUE once more.
        client.sendRequest("destroy/t", text("again"), 1, 5);
        assertEquals(Boolean.TRUE, recorder.nextStatus(5));
        // The session kept its subscription, so this is the same client id again.
        assertEquals("destroy/t again", recorder.nextMessage());
        client.destroy();
    }

    @Test
    public void reconnectsAfterTheBrokerComesBack() throws Exception {
        TestBroker own = new TestBroker(false);
        Recorder recorder = new Recorder();
        DataHubClient client = client(own.url(), "reconnect", recorder);
        client.subscribe("reconnect/t", 5);
        assertEquals(Boolean.TRUE, recorder.nextStatus(5));
        own.stop();
        assertEquals(Boolean.FALSE, recorder.nextStatus(5));
        // Keeps the broker down for 1.5 s; the 20 s wait that follows allows for the client's
        // retry timing.
        Thread.sleep(1500);
        own.start();
        assertEquals(Boolean.TRUE, recorder.nextStatus(20));

        // destroy ends a running cycle.
        own.stop();
        assertEquals(Boolean.FALSE, recorder.nextStatus(5));
        client.destroy();
        own.start();
        // No status within 4 s of the broker returning shows that destroy stopped the cycle.
        assertNull(recorder.nextStatus(4));
        own.stop();
    }

    @Test
    public void sslConnectsWithThePlatformTrust() throws Exception {
        TestBroker tls = new TestBroker(true);
        // Points the JVM's default trust store at the broker's key store, so platform trust
        // accepts the broker without a certificate given to the Builder.
        System.setProperty("javax.net.ssl.trustStore", TestBroker.keyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TestBroker.PASSWORD);
        try {
            Recorder recorder = new Recorder();
            DataHubClient client = client(tls.sslUrl(), "tls", recorder);
            client.subscribe("tls/t", 5);
            client.sendRequest("tls/t", text("secret"), 1, 5);
            assertEquals("tls/t secret", recorder.nextMessage());
            client.destroy();
        } finally {
            // Cleared even on failure, so later tests don't run with this trust store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            tls.stop();
        }
    }

    @Test
    public void badArgumentsAreRefused() throws Exception {
        final DataHubClient client = client(broker.url(), "bad", new Recorder());
        // Each call breaks one rule: QoS 3 is outside 0 to 2, a timeout is negative, the message
        // is null or the topic is empty.
        ThrowingRunnable[] calls = {
                () -> client.sendRequest("t", text("x"), 3, 5),
                () -> client.publish("t", text("x"), 3),
                () -> client.uploadImage("t", text("x"), 1, -1),
                () -> client.subscribe("t", -1),
                () -> client.unsubscribe("t", -1),
                () -> client.sendRequest("t", null, 1, 5),
                () -> client.publish("", text("x"), 1)};
        for (ThrowingRunnable c : calls) {
            assertCode(ServiceException.ERROR_ILLEGAL_PARAMETERS, c);
        }
    }
}
