/*
 * Wraps a Paho asynchronous MQTT client so callers can publish, upload large payloads, subscribe
 * and unsubscribe, and each of these calls connects first when no live connection exists. A
 * Builder checks the required credentials, and the constructor fills one MqttConnectOptions object
 * that every later connect and reconnect reuses. The MQTT client itself is created lazily on the
 * first connect and then kept, and its incoming messages and connection losses flow through the
 * inner Callback to the user's ActionCallback. After a lost connection a Timer drives reconnect
 * attempts with a doubling delay, and the timer thread and the Paho callbacks share the
 * reconnectDelay and reconnectTimer fields.
 */
package com.bradero.iot.sdk;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class DataHubClient {

    /**
     * The trailing space separates the tag from the text that log() appends.
     */
    private static final String TAG = "DataHubClient ";
    private static final Logger LOGGER = Logger.getLogger(DataHubClient.class.getSimpleName());

    /**
     * publish and sendRequest reject payloads of 524288 bytes (512 KiB) or more, so the largest
     * accepted payload is 524287 bytes.
     */
    private static final long MAX_MESSAGE_SIZE = 512 * 1024;
    /**
     * The uploadImage limit of 10485760 bytes; like the message limit it is exclusive.
     */
    private static final long MAX_IMAGE_SIZE = 10 * 1024 * 1024;

    // The maximum amount of time to wait between retries. 16 seconds
    private static final int MAX_RECONNECT_DELAY = 16000;
    // The minimum amount of time to wait between retries. 1 seconds
    private static final int MIN_RECONNECT_DELAY = 1000;

    /**
     * Null until the first connect() creates it; destroy() disconnects but keeps the instance, so
     * later calls reuse it.
     */
    private MqttAsyncClient client;
    /**
     * Combined identifier sent to the broker; it also names the reconnect timer thread.
     */
    private String clientId;
    private MqttConnectOptions connectOptions;
    /**
     * May be null; every notification checks for null before calling it.
     */
    private ActionCallback actionCallback;
    private boolean debug = false;
    /**
     * Together with certificate, this picks the trust setup in getSSLSocketFactory; at their
     * defaults (false and null) the platform's default trust managers are used.
     */
    private boolean ignoreCertificate = false;
    private InputStream certificate = null;

    // Reconnect settings
    private Timer reconnectTimer;
    /**
     * Backoff in milliseconds, kept between 1000 and 16000; stopping or starting a cycle resets it
     * to 1000.
     */
    private int reconnectDelay = MIN_RECONNECT_DELAY;

    protected DataHubClient(Builder builder) {
        // For example, instance id "inst" and client id "dev1" give "inst_dev1".
        clientId = builder.instanceId + "_" + builder.clientId;
        actionCallback = builder.callback;
        debug = builder.debug;

        connectOptions = new MqttConnectOptions();
        // Construct the connection options object that contains connection parameters
        connectOptions.setServerURIs(new String[]{builder.serverURL});
        // Clean session is off, so the broker may keep subscriptions and queued QoS 1 and 2
        // messages for this client id across reconnects.
        connectOptions.setCleanSession(false);
        connectOptions.setUserName(builder.clientName);
        connectOptions.setPassword(builder.instanceKey.toCharArray());
        // Paho's own reconnect is disabled because this class runs its own timer-driven reconnect
        // cycle from connectionLost.
        connectOptions.setAutomaticReconnect(false);
        // Keepalive is 20 seconds.
        connectOptions.setKeepAliveInterval(Constants.PING_TIME_S);
        log("clientName = " + builder.clientName + ", clientId = " + clientId
                + ", serverURL = " + builder.serverURL);
    }

    /**
     * Takes the four required credentials in its constructor and the callback, server URL and
     * debug flag through chained setters; build() hands itself to the protected constructor.
     */
    public static class Builder {
        // Required
        private String instanceId;
        private String instanceKey;
        private String clientName;
        private String clientId;

        // Optional parameters - initialized to default values
        private ActionCallback callback;
        private String serverURL = Constants.DEFAULT_MQTT_URL;
        private boolean debug = false;

        public Builder(String instanceId, String instanceKey,
                       String clientName, String clientId) throws ServiceException {
            // If any of the four values is null or empty, the constructor fails with
            // ERROR_ILLEGAL_PARAMETERS before any field is set.
            if (instanceId == null || instanceId.length() == 0
                    || instanceKey == null || instanceKey.length() == 0
                    || clientName == null || clientName.length() == 0
                    || clientId == null || clientId.length() == 0) {
                throw new ServiceException(ServiceException.ERROR_ILLEGAL_PARAMETERS);
            }
            this.instanceId = instanceId;
            this.instanceKey = instanceKey;
            this.clientName = clientName;
            this.clientId = clientId;
        }

        public Builder setCallback(ActionCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setServerURL(String serverURL) {
            this.serverURL = serverURL;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public DataHubClient build() {
            return new DataHubClient(this);
        }
    }

    /**
     * Creates the client only once and then blocks until the connect attempt finishes. A failed
     * attempt surfaces as an MqttException from waitForCompletion and becomes
     * ERROR_OPERATION_FAILURE, while onFailure only logs it.
     */
    private void connect(long timeout) throws ServiceException {
        if (client == null) {
            // Set only when the client is created, so later connects keep the timeout that the
            // first call passed, cast to int.
            connectOptions.setConnectionTimeout((int) timeout);
            try {
                // MemoryPersistence keeps in-flight QoS state only in memory, so it does not
                // outlive the process.
                client = new MqttAsyncClient(connectOptions.getServerURIs()[0], clientId,
                        new MemoryPersistence());
                // The callback is registered before connecting so that message and connection-loss
                // events from this client reach actionCallback.
                client.setCallback(new Callback());
                if (connectOptions.getServerURIs()[0].startsWith("ssl://")) {
                    SSLSocketFactory sslSocketFactory = getSSLSocketFactory(certificate,
                            ignoreCertificate);
                    connectOptions.setSocketFactory(sslSocketFactory);
                }
            } catch (MqttException e) {
                throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE,
                        e.getLocalizedMessage());
            } catch (KeyManagementException e) {
                throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE,
                        e.getLocalizedMessage());
            } catch (NoSuchAlgorithmException e) {
                throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE,
                        e.getLocalizedMessage());
            } catch (KeyStoreException e) {
                throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE,
                        e.getLocalizedMessage());
            } catch (CertificateException e) {
                throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE,
                        e.getLocalizedMessage());
            } catch (IOException e) {
                // IOException maps to ERROR_IO and every other setup failure to
                // ERROR_OPERATION_FAILURE; each keeps only the localized message.
                throw new ServiceException(ServiceException.ERROR_IO,
                        e.getLocalizedMessage());
            }
        }

        try {
            // Uses the same options as attemptReconnect, but this call waits for the result.
            client.connect(connectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (actionCallback != null) {
                        actionCallback.onConnectionStatusChanged(true);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    log("onFailure:" + exception.getLocalizedMessage());
                }
            }).waitForCompletion();
        } catch (MqttException e) {
            throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE,
                    e.getLocalizedMessage());
        }
    }

    /**
     * Builds an in-memory keystore of the platform default type. load(null) initialises it empty,
     * then X.509 certificates are parsed back to back until the buffered stream reports no more
     * bytes available. The stream is closed here, so it can be read only once.
     */
    private KeyStore loadTrustStore(InputStream inStream)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        keystore.load(null);
        if (inStream != null) {
            BufferedInputStream bis = new BufferedInputStream(inStream);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            while (bis.available() > 0) {
                Certificate cert = cf.generateCertificate(bis);
                keystore.setCertificateEntry("iot.bradero.net", cert);
            }
            inStream.close();
        }

        return keystore;
    }

    /**
     * ignoreCertificate takes precedence, then a supplied certificate stream, else the SSLContext
     * defaults.
     */
    private SSLSocketFactory getSSLSocketFactory(InputStream certificate,
                                                 boolean ignoreCertificate)
            throws NoSuchAlgorithmException, KeyStoreException, CertificateException,
            IOException, KeyManagementException {

        SSLContext context = SSLContext.getInstance("TLS");
        if (ignoreCertificate) {
            // Uses the trust manager held in Utils.trustAllCerts instead of a keystore.
            context.init(null, new TrustManager[]{Utils.trustAllCerts},
                    new SecureRandom());
        } else if (certificate != null) {
            KeyStore trustStore = loadTrustStore(certificate);
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            context.init(null, tmf.getTrustManagers(), new SecureRandom());
        } else {
            // Null managers and a null random make SSLContext fall back to the installed default
            // trust managers and SecureRandom.
            context.init(null, null, null);
        }

        return context.getSocketFactory();
    }

    /**
     * Starts a cycle only when a client exists and is not connected; before the first connect it
     * does nothing.
     */
    private synchronized void onForeground() {
        log("onForeground");
        if (client != null && !client.isConnected()) {
            startReconnectCycle();
        }
    }

    /**
     * Drops the current connection with a quiesce time of 0 and starts a fresh cycle; a disconnect
     * failure is only logged, and the cycle still starts.
     */
    private synchronized void onNetworkChange() {
        log("onNetworkChange");
        if (client != null) {
            try {
                client.disconnect(0);
            } catch (MqttException e) {
                log("disconnect exception:" + e.getLocalizedMessage());
            }
            startReconnectCycle();
        }
    }

    /**
     * Cancels any earlier timer first so only one cycle runs. Because stopReconnectCycle also
     * resets the delay, each new cycle waits 1000 ms before its first attempt.
     */
    private void startReconnectCycle() {
        log("startReconnectCycle");
        stopReconnectCycle();
        reconnectTimer = new Timer("DataHub Reconnect: " + clientId);
        reconnectTimer.schedule(new ReconnectTask(), reconnectDelay);
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, which is why startReconnectCycle always
     * creates a new one.
     */
    private void stopReconnectCycle() {
        log("stopReconnectCycle");
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        reconnectDelay = MIN_RECONNECT_DELAY;
    }

    /**
     * Schedules the next attempt on the current timer after the value held in reconnectDelay.
     */
    private void rescheduleReconnectCycle(int delay) {
        log("rescheduleReconnectCycle");
        reconnectTimer.schedule(new ReconnectTask(), reconnectDelay);
    }

    /**
     * Runs on the reconnect timer's thread. Unlike connect() it does not block, and the listener
     * decides whether the cycle stops or continues.
     */
    private void attemptReconnect() {
        log("attemptReconnect");
        try {
            // Attempt to reconnect to all URIs.
            client.connect(connectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Success ends the cycle, which also resets the delay to 1000 ms for the next
                    // loss.
                    stopReconnectCycle();
                    log("reconnect success");
                    if (actionCallback != null) {
                        actionCallback.onConnectionStatusChanged(true);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // Backoff trace: 1000, 2000, 4000, 8000, 16000 ms; after a failure at 16000
                    // the delay is no longer below the maximum, so it falls back to 1000 and the
                    // sequence repeats.
                    if (reconnectDelay < MAX_RECONNECT_DELAY) {
                        reconnectDelay *= 2;
                    } else {
                        reconnectDelay = MIN_RECONNECT_DELAY;
                    }
                    log("reconnect failed, client will reconnect after " + reconnectDelay + "ms");
                    rescheduleReconnectCycle(reconnectDelay);
                }
            });
        } catch (MqttException e) {
            log(e.getLocalizedMessage());
            // If Paho is still disconnecting, the attempt is retried at the current delay; any
            // other immediate error ends the cycle until connectionLost, onForeground or
            // onNetworkChange starts a new one.
            if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_DISCONNECTING) {
                rescheduleReconnectCycle(reconnectDelay);
            } else {
                stopReconnectCycle();
            }
        }
    }

    /**
     * Each scheduled run makes exactly one attempt; the Timer runs it on its own thread.
     */
    private class ReconnectTask extends TimerTask {
        @Override
        public void run() {
            attemptReconnect();
        }
    }

    /**
     * Bridges Paho's client events to the user's ActionCallback.
     */
    private class Callback implements MqttCallback {

        @Override
        public void connectionLost(Throwable t) {
            log("connection lost");
            // Because the cycle starts first, a reconnect is already scheduled when the user
            // callback runs, even if that callback throws.
            startReconnectCycle();
            if (actionCallback != null) {
                actionCallback.onConnectionStatusChanged(false);
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            if (actionCallback != null) {
                // Only the topic and raw payload bytes are passed on; QoS, the retained flag and
                // the message id are dropped.
                actionCallback.onMessageReceived(topic, message.getPayload());
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    /**
     * Returns false before any client exists, which makes the first public call connect.
     */
    private boolean isConnected() {
        if (client != null) {
            return client.isConnected();
        } else {
            return false;
        }
    }

    /**
     * The timeout is in seconds and the elapsed time in milliseconds. For example, with a 10 s
     * timeout and a 2500 ms connect, 2500 / 1000 is 2 by integer division, so 8 s remain. A
     * connect that takes 10000 ms or more raises ERROR_TIMEOUT even though the connect itself
     * succeeded.
     */
    private long connectAndReturnRemainingTime(long timeout) throws ServiceException {
        long startTime = System.currentTimeMillis();
        connect(timeout);
        long endTime = System.currentTimeMillis();
        long remainTime = timeout - (endTime - startTime) / 1000;
        if (remainTime <= 0) {
            throw new ServiceException(ServiceException.ERROR_TIMEOUT);
        }
        log("startTime(ms):" + startTime + ",endTime(ms):" + endTime + ",remainTime(s):" + remainTime);
        return remainTime;
    }

    /**
     * upload image<br>
     *
     * @param topic   Action
     * @param msg     Image data
     * @param QoS     0, 1 or 2, specifying the quality of service to deliver the message
     * @param timeout seconds
     * @throws ServiceException
     */
    public synchronized void uploadImage(String topic, Message msg, int QoS, long timeout)
            throws ServiceException {
        // parameter checked
        if (topic == null || topic.length() == 0
                || msg == null
                || QoS > 2 || QoS < 0
                || timeout < 0) {
            // A zero timeout passes this check, but when a connect is needed the call then fails
            // with ERROR_TIMEOUT because no time remains.
            throw new ServiceException(ServiceException.ERROR_ILLEGAL_PARAMETERS);
        }

        // file size checked
        if (msg.getPayload().length >= MAX_IMAGE_SIZE) {
            // Checked before connecting, so an oversized image never opens a connection.
            throw new ServiceException(ServiceException.ERROR_MESSAGE_TOO_BIG);
        }

        // connected checked
        long remainTime = timeout;
        if (!isConnected()) {
            // The time spent connecting comes out of the caller's budget, leaving only the rest
            // for the publish.
            remainTime = connectAndReturnRemainingTime(timeout);
        }

        MqttMessage message = new MqttMessage(msg.getPayload());
        message.setQos(QoS);
        try {
            // Waits up to remainTime seconds, converted to milliseconds, for the publish token; a
            // timeout or delivery failure surfaces as MqttException and becomes
            // ERROR_OPERATION_FAILURE.
            client.publish(topic, message).waitForCompletion(remainTime * 1000);
        } catch (MqttPersistenceException e) {
            throw new ServiceException(ServiceException.ERROR_IO,
                    e.getLocalizedMessage());
        } catch (MqttException e) {
            throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE,
                    e.getLocalizedMessage());
        }
    }

    /**
     * Asynchronous non-blocking publish message<br>
     *
     * @param topic Action
     * @param msg
     * @param QoS   published QoS
     * @throws ServiceException
     */
    public synchronized void publish(String topic, Message msg, int QoS)
            throws ServiceException {
        // parameter checked
        if (topic == null || topic.length() == 0
                || msg == null
                || QoS > 2 || QoS < 0) {
            throw new ServiceException(ServiceException.ERROR_ILLEGAL_PARAMETERS);
        }

        if (msg.getPayload().length >= MAX_MESSAGE_SIZE) {
            throw new ServiceException(ServiceException.ERROR_MESSAGE_TOO_BIG);
        }

        // connected checked
        if (!isConnected()) {
            // Uses the fixed Constants.CONNECTION_TIMEOUT instead of a caller timeout, and this
            // connect blocks even though the publish after it does not.
            connect(Constants.CONNECTION_TIMEOUT);
        }

        MqttMessage message = new MqttMessage(msg.getPayload());
        message.setQos(QoS);

        // The Message is passed as the token's user context with no listener, so the delivery
        // outcome is not reported to the caller.
        try {
            // non-blocking publish
            client.publish(topic, message, msg, null);
        } catch (MqttPersistenceException e) {
            throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE,
                    e.getLocalizedMessage());
        } catch (MqttException e) {
            throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE,
                    e.getLocalizedMessage());
        }
    }

    /**
     * send request (publish)<br>
     * equivalent to publish message to topic with QoS
     *
     * @param topic   Action path
     * @param msg
     * @param QoS     published QoS
     * @param timeout seconds for connected with server
     * @throws ServiceException
     */
    public synchronized void sendRequest(String topic, Message msg, int QoS, long timeout)
            throws ServiceException {
        // parameter checked
        if (topic == null || topic.length() == 0
                || msg == null
                || QoS > 2 || QoS < 0
                || timeout < 0) {
            throw new ServiceException(ServiceException.ERROR_ILLEGAL_PARAMETERS);
        }

        if (msg.getPayload().length >= MAX_MESSAGE_SIZE) {
            throw new ServiceException(ServiceException.ERROR_MESSAGE_TOO_BIG);
        }

        // connected checked
        long remainTime = timeout;
        if (!isConnected()) {
            remainTime = connectAndReturnRemainingTime(timeout);
        }

        MqttMessage message = new MqttMessage(msg.getPayload());
        message.setQos(QoS);
        try {
            // Mapped in the reverse way to uploadImage: a persistence failure becomes
            // ERROR_OPERATION_FAILURE with the cause attached, and any other MQTT error becomes
            // ERROR_IO.
            client.publish(topic, message).waitForCompletion(remainTime * 1000);
        } catch (MqttPersistenceException e) {
            throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE, e,
                    e.getLocalizedMessage());
        } catch (MqttException e) {
            throw new ServiceException(ServiceException.ERROR_IO,
                    e.getLocalizedMessage());
        }
    }

    /**
     * subscribe topic with QoS 2<br>
     *
     * @param topic
     * @param timeout seconds for connected with server
     * @throws ServiceException
     */
    public synchronized void subscribe(String topic, long timeout) throws ServiceException {
        if (topic == null || topic.length() == 0 || timeout < 0) {
            throw new ServiceException(ServiceException.ERROR_ILLEGAL_PARAMETERS);
        }

        long remainTime = timeout;
        if (!isConnected()) {
            remainTime = connectAndReturnRemainingTime(timeout);
        }

        try {
            // Always subscribes at QoS 2; messages on the topic then arrive through
            // Callback.messageArrived.
            IMqttToken token = client.subscribe(new String[]{topic}, new int[]{2});
            // Waits up to the remaining seconds for the broker's acknowledgement; a timeout or
            // refusal becomes ERROR_IO.
            token.waitForCompletion(remainTime * 1000);
        } catch (MqttException e) {
            throw new ServiceException(ServiceException.ERROR_IO,
                    e.getLocalizedMessage());
        }
    }

    /**
     * unsubscribe topic
     * @param topic
     * @param timeout Seconds for connected with server
     * @throws ServiceException
     */
    public synchronized void unsubscribe(String topic, long timeout) throws ServiceException {
        if (topic == null || topic.length() == 0 || timeout < 0) {
            throw new ServiceException(ServiceException.ERROR_ILLEGAL_PARAMETERS);
        }

        long remainTime = timeout;
        if (!isConnected()) {
            remainTime = connectAndReturnRemainingTime(timeout);
        }

        try {
            // Blocks within the remaining seconds like subscribe, with any MqttException mapped to
            // ERROR_IO.
            IMqttToken unsubToken = client.unsubscribe(topic);
            unsubToken.waitForCompletion(remainTime * 1000);
        } catch (MqttException e) {
            throw new ServiceException(ServiceException.ERROR_IO,
                    e.getLocalizedMessage());
        }
    }

    /**
     * destroy client
     */
    public synchronized void destroy() {
        // Ends a running reconnect cycle and disconnects but keeps the client instance, so a
        // later operation reconnects that same client.
        stopReconnectCycle();
        if (client != null) {
            try {
                // A disconnect failure is only logged, so destroy never throws.
                client.disconnect();
            } catch (MqttException e) {
                log("disconnect " + e.getMessage());
            }
        }
    }

    /**
     * Messages are dropped unless debug was set on the Builder.
     */
    private void log(String message) {
        if (debug) {
            LOGGER.info(TAG + message);
        }
    }
}
