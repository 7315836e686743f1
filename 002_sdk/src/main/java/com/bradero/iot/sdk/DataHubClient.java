/*
 * Publishes and subscribes over MQTT (Eclipse Paho async client) on behalf of one data instance,
 * which prefixes every topic as "/instanceId/type/topic". Builder validates the credentials and
 * options, and the constructor turns them into MqttConnectOptions. The public request methods are
 * synchronized: each connects on demand through connect(), then waits on the Paho token for
 * whatever time the connect left over. When the connection is lost, Paho's automatic reconnect
 * stays off and a Timer with doubling backoff retries instead; reconnectTimer and reconnectDelay
 * are shared state guarded by timerLock. Incoming messages and status changes reach the optional
 * ActionCallback.
 */
package com.bradero.iot.sdk;

import com.alibaba.fastjson.JSON;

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

	private final static String TAG = "DataHubClient ";

	/**
	 * Limit for sendRequest: 524288 bytes is 512 KiB, and the check uses >=, so the largest
	 * accepted payload is 524287 bytes.
	 */
	private final static long MAX_MESSAGE_SIZE = 524288;

	/**
	 * Limit for uploadImage: 1024*1024*10 = 10485760 bytes, also compared with >=.
	 */
	private final static long MAX_IMAGE_SIZE = 1024 * 1024 * 10;

	/**
	 * Backoff ceiling in ms; once reconnectDelay reaches it, the next failure wraps the delay back
	 * to MIN_RECONNECT_DELAY.
	 */
	private final static int MAX_RECONNECT_DELAY = 16000;

	private final static int MIN_RECONNECT_DELAY = 1000;

	/**
	 * log() writes here only when debug is on, but isGoodJson logs bad JSON regardless of debug.
	 */
	private final static Logger LOGGER = Logger.getLogger(DataHubClient.class.getSimpleName());

	// Java language
	private final static String Java = "javax";

	// Android language
	private final static String Android = "andro";

	// sdk version
	private final static String sdkVersion = "04.00.00";

	// mqtt async client
	private MqttAsyncClient client;

	/**
	 * May be null; every call on it is guarded by a null check.
	 */
	private ActionCallback actionCallback;

	private String clientId;

	private MqttConnectOptions connectOptions;

	private boolean debug = false;

	private boolean ignoreCertificate = false;

	private InputStream certificate = null;

	/**
	 * Non-null only while a reconnect cycle runs; startReconnectCycle uses it to refuse a second
	 * timer.
	 */
	private Timer reconnectTimer;

	/**
	 * Serializes timer start, stop and reschedule, which run on Paho callback threads and on the
	 * Timer thread.
	 */
	private Object timerLock = new Object();

	/**
	 * Current backoff in ms, doubled per failed attempt and reset to the minimum by
	 * stopReconnectCycle.
	 */
	private int reconnectDelay = MIN_RECONNECT_DELAY;

	/**
	 * Caps QoS 1 and 2 messages sent but not yet acknowledged.
	 */
	private final int maxInflight = 1000;

	/**
	 * First topic segment on outgoing topics; its length also decides how much messageArrived
	 * strips from incoming topics.
	 */
	private String dataInstanceId;

	protected DataHubClient(Builder builder) {
		dataInstanceId = builder.instanceId;
		// The broker sees instance and client joined by "|", e.g. "inst1" and "dev7" give
		// "inst1|dev7".
		clientId = builder.instanceId + "|" + builder.clientId;
		actionCallback = builder.callback;
		debug = builder.debug;
		connectOptions = new MqttConnectOptions();
		connectOptions.setServerURIs(new String[] { builder.serverURL });
		connectOptions.setCleanSession(builder.cleansession);
		// User name is clientType, "andro" and sdkVersion joined by "|", e.g.
		// "sensor|andro|04.00.00"; the instance key is the password.
		connectOptions.setUserName(builder.clientType + "|" + Android
				+ "|" + sdkVersion);
		connectOptions.setPassword(builder.instanceKey.toCharArray());
		// Reconnects are driven by this class's Timer (startReconnectCycle), so Paho's own
		// reconnect is disabled.
		connectOptions.setAutomaticReconnect(false);
		connectOptions.setKeepAliveInterval(Constants.PING_TIME_S);
		connectOptions.setMaxInflight(maxInflight);
		log("clientType = " + builder.clientType + ", clientId = " + clientId + ", serverURL = " + builder.serverURL);
	}

	/**
	 * In this way, you need to create a DataHubClient object. 
	 * The following parameters are optional: cleansession, serverURL, callback, debug.
	 */
	public static class Builder {

		private String instanceId;

		private String instanceKey;

		private String clientType;

		private String clientId;

		private String serverURL = Constants.DEFAULT_MQTT_URL;

		private ActionCallback callback;

		private boolean debug = false;

		private boolean cleansession = false;

		/**
		 * @param instanceId   instanceId
		 * @param instanceKey   instanceKey
		 * @param clientType   the type of the client which will be used to collect statistics
		 * @param clientId   clientId
		 * @throws DsdbException 
		 */
		public Builder(String instanceId, String instanceKey, String clientType, String clientId) throws Exception {
			// Every argument must be non-null and non-empty, otherwise ServiceException; the
			// clientType checks below run only after this.
			if (instanceId == null || instanceId.length() == 0 || instanceKey == null || instanceKey.length() == 0
					|| clientType == null || clientType.length() == 0 || clientId == null || clientId.length() == 0) {
				throw new ServiceException(ServiceException.ERROR_ILLEGAL_PARAMETERS);
			}
			// "|" separates the fields of the MQTT user name, so a clientType containing it would
			// break that layout.
			if (clientType.contains("|") || clientType.startsWith("_")) {
				throw new DsdbException("The clientType parameter is incorrect");
			}
			this.instanceId = instanceId;
			this.instanceKey = instanceKey;
			this.clientType = clientType;
			this.clientId = clientId;
		}

		/**
		 * Uses the UNKNOWN client type.
		 * @param instanceId
		 * @param instanceKey
		 * @param clientId
		 * @throws ServiceException
		 */
		public Builder(String instanceId, String instanceKey, String clientId) throws ServiceException {
			if (instanceId == null || instanceId.length() == 0 || instanceKey == null || instanceKey.length() == 0
					|| clientId == null || clientId.length() == 0) {
				throw new ServiceException(ServiceException.ERROR_ILLEGAL_PARAMETERS);
			}
			this.instanceId = instanceId;
			this.instanceKey = instanceKey;
			this.clientType = Constants.UNKNOWN;
			this.clientId = clientId;
		}

		/**
		 * ActionCallback
		 * @param callback
		 * @return this setting method，in order to support chain calls
		 */
		public Builder setCallback(ActionCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * Sets the url，which will be used to connect to the DataHub server. Default is Constants.DEFAULT_MQTT_URL.
		 * @param serverURL
		 * @return this setting method，in order to support chain calls
		 */
		public Builder setServerURL(String serverURL) {
			this.serverURL = serverURL;
			return this;
		}

		/**
		 * Turns Debug Model on(true) or off(false).
		 * @param debug <code>true</code>: debug model is on, <code>false</code>: debug model is off.
		 * @return this setting method，in order to support chain calls
		 */
		public Builder setDebug(boolean debug) {
			this.debug = debug;
			return this;
		}

		/**
		 * If cleansession is <code>false</code>, 
		 * Ensures that the client and the server keep the session state during interrupted connection. No need to reset messgae.
		 * @param cleansession
		 * @return this setting method，in order to support chain calls
		 */
		public Builder setCleanSession(boolean cleansession) {
			this.cleansession = cleansession;
			return this;
		}

		
		public DataHubClient build() {
			return new DataHubClient(this);
		}
	}
	
	/**
	 * build a connection
	 * @param timeout   Timeout in seconds for requests（in seconds）
	 * @throws ServiceException
	 */
	private void connect(long timeout) throws ServiceException {
		// The MqttAsyncClient is created once and reused, so the connection timeout and socket
		// factory are fixed by the first call's arguments.
		if (client == null) {
			connectOptions.setConnectionTimeout((int) timeout);
			try {
				client = new MqttAsyncClient(connectOptions.getServerURIs()[0], clientId, new MemoryPersistence());
				client.setCallback(new Callback());
				if (connectOptions.getServerURIs()[0].startsWith("ssl://")) {
					SSLSocketFactory sslSocketFactory = getSSLSocketFactory(certificate, ignoreCertificate);
					connectOptions.setSocketFactory(sslSocketFactory);
				}
			} catch (MqttException e) {
				throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE, e.getLocalizedMessage());
			} catch (KeyManagementException e) {
				throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE, e.getLocalizedMessage());
			} catch (NoSuchAlgorithmException e) {
				throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE, e.getLocalizedMessage());
			} catch (KeyStoreException e) {
				throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE, e.getLocalizedMessage());
			} catch (CertificateException e) {
				throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE, e.getLocalizedMessage());
			} catch (IOException e) {
				throw new ServiceException(ServiceException.ERROR_IO, e.getLocalizedMessage());
			}
		}
		try {
			// waitForCompletion takes milliseconds, hence timeout * 1000; if the connect fails,
			// waitForCompletion throws an MqttException, which becomes a ServiceException.
			client.connect(connectOptions, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					if(actionCallback != null){
						actionCallback.onConnectionStatusChanged(true);
					}
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					// Only logs; the failure reaches the caller through waitForCompletion, not
					// through this listener.
					log("onFailure:" + exception.getLocalizedMessage());
				}
			}).waitForCompletion(timeout * 1000);
		} catch (MqttException e) {
			throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE, e.getLocalizedMessage());
		}
	}
	
	private KeyStore loadTrustStore(InputStream inStream) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A KeyStore must be loaded before it accepts entries; load(null) gives an empty store.
		keystore.load(null);
		if (inStream != null) {
			BufferedInputStream bis = new BufferedInputStream(inStream);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Reads certificates one after another until the buffered stream has no more bytes,
			// then closes the caller's stream.
			while (bis.available() > 0) {
				Certificate cert = cf.generateCertificate(bis);
				keystore.setCertificateEntry("iot.vendor.example", cert);
			}
			// closing the InputStream
			inStream.close();
		}
		return keystore;
	}
	
	private SSLSocketFactory getSSLSocketFactory(InputStream certificate, boolean ignoreCertificate)
			throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException,
			KeyManagementException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Three trust modes: trust every certificate (Utils.trustAllCerts), trust only the
		// supplied certificate, or null managers, which makes the TLS context use the platform
		// default trust store.
		if (ignoreCertificate) {
			context.init(null, new TrustManager[] { Utils.trustAllCerts }, new SecureRandom());
		} else if (certificate != null) {
			KeyStore trustStore = loadTrustStore(certificate);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			context.init(null, tmf.getTrustManagers(), new SecureRandom());
		} else {
			context.init(null, null, null);
		}
		return context.getSocketFactory();
	}

	private void startReconnectCycle() {
		synchronized (timerLock) {
			// Connection loss can be reported while a cycle already runs; returning here keeps a
			// single timer per client.
			if (reconnectTimer != null) {
				log("already have a timer is reconnecting");
				return;
			}
			log("startReconnectCycle");
			reconnectTimer = new Timer("DataHub Reconnect: " + clientId);
			// The first attempt waits reconnectDelay, 1000 ms at the start of a cycle.
			reconnectTimer.schedule(new ReconnectTask(), reconnectDelay);
		}
	}

	private void stopReconnectCycle() {
		synchronized (timerLock) {
			log("stopReconnectCycle");
			if (reconnectTimer != null) {
				reconnectTimer.cancel();
				reconnectTimer = null;
			}
			// Resetting here means the next cycle starts from 1000 ms again instead of the last
			// backoff.
			reconnectDelay = MIN_RECONNECT_DELAY;
		}
	}

	private void rescheduleReconnectCycle(int delay) {
		synchronized (timerLock) {
			log("rescheduleReconnectCycle");
			// Needs a running cycle: it reuses reconnectTimer and schedules with the field
			// reconnectDelay, not the delay argument.
			reconnectTimer.schedule(new ReconnectTask(), reconnectDelay);
		}
	}

	private void attemptReconnect() {
		log("attemptReconnect");
		try {
			// Returns at once; the listener below decides whether to end the cycle or schedule the
			// next attempt.
			client.connect(connectOptions, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					stopReconnectCycle();
					log("reconnect success");
					if(actionCallback != null){
						actionCallback.onConnectionStatusChanged(true);
					}
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					// Failures move the delay 1000 → 2000 → 4000 → 8000 → 16000; the failure after
					// 16000 sets it back to 1000.
					if (reconnectDelay < MAX_RECONNECT_DELAY) {
						reconnectDelay = reconnectDelay * 2;
					} else {
						reconnectDelay = MIN_RECONNECT_DELAY;
					}
					log("reconnect failed, client will reconnect after " + reconnectDelay + "ms");
					rescheduleReconnectCycle(reconnectDelay);
				}
			});
		} catch (MqttException e) {
			log(e.getLocalizedMessage());
			// A client still disconnecting gets another attempt later; any other synchronous error
			// ends the cycle.
			if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_DISCONNECTING) {
				rescheduleReconnectCycle(reconnectDelay);
			} else {
				stopReconnectCycle();
			}
		}
	}

	private class ReconnectTask extends TimerTask {
		@Override
		public void run() {
			attemptReconnect();
		}
	}

	private class Callback implements MqttCallback {

		@Override
		public void connectionLost(Throwable t) {
			log("connection lost");
			// The reconnect cycle starts before the listener is told, so a listener that blocks
			// does not delay it.
			startReconnectCycle();
			if(actionCallback != null){
				actionCallback.onConnectionStatusChanged(false);
			}
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			// Strips "/", the instance id and a six-character "/xxxx/" type segment, e.g.
			// "/inst1/json/temp": 1 + 5 + 6 = 12, and substring(12) gives "temp".
			String newTopic = topic.substring("/".length() + dataInstanceId.length() + "/XXXX/".length(), topic.length());
			if(actionCallback != null){
				actionCallback.onMessageReceived(newTopic, message.getPayload());
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	}

	private boolean isConnected() {
		if (client != null) {
			return client.isConnected();
		}
		return false;
	}

	private long connectAndReturnRemainingTime(long timeout) throws ServiceException {
		long startTime = System.currentTimeMillis();
		connect(timeout);
		long endTime = System.currentTimeMillis();
		// Elapsed time is truncated to whole seconds, e.g. timeout 10 s and a 2500 ms connect: 10
		// - 2500/1000 = 8 s left; a connect taking 10 s or more leaves 0 and throws ERROR_TIMEOUT.
		long remainTime = timeout - (endTime - startTime) / 1000;
		if (remainTime <= 0) {
			throw new ServiceException(ServiceException.ERROR_TIMEOUT);
		}
		log("startTime(ms):" + startTime + ",endTime(ms):" + endTime + ",remainTime(s):" + remainTime);
		return remainTime;
	}

	/**
	 * Unlike sendRequest, publishes to the topic exactly as given, with no instance or type prefix
	 * and no type or JSON checks, and allows payloads under 10 MiB.
	 */
	private synchronized void uploadImage(String topic, Message msg, int QoS, long timeout) throws ServiceException {
		long remainTime = timeout;
		if (topic == null || topic.length() == 0 || msg == null || QoS > 2 || QoS < 0 || timeout <= 0) {
			throw new ServiceException(ServiceException.ERROR_ILLEGAL_PARAMETERS);
		}
		if (msg.getPayload().length >= MAX_IMAGE_SIZE) {
			throw new ServiceException(ServiceException.ERROR_MESSAGE_TOO_BIG);
		}
		if (!isConnected()) {
			remainTime = connectAndReturnRemainingTime(timeout);
		}
		MqttMessage message = new MqttMessage(msg.getPayload());
		message.setQos(QoS);
		try {
			client.publish(topic, message).waitForCompletion(remainTime * 1000);
		} catch (MqttPersistenceException e) {
			throw new ServiceException(ServiceException.ERROR_IO, e.getLocalizedMessage());
		} catch (MqttException e) {
			throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Never returns false: a parse failure is logged and rethrown as DsdbException carrying the
	 * parser's message.
	 */
	private boolean isGoodJson(String json) throws DsdbException {
        try {
            JSON.parse(json);
            return true;
        } catch (Exception e) {
            LOGGER.info("bad json: " + json+"\r\n ErrorMessage: "+e.getMessage());
            throw new DsdbException(e.getMessage());
        } 
     }

	/**
	 * Sends a message (the payload must be smaller than 512KB).
	 * @param topic  the topic which your message will send to.
	 * @param msg  message that will be sent
	 * @param QoS  allowed values: MqttConstants.QoS 0,QoS 1,QoS 2
	 * @param timeout  timeout value for this request.(seconds)
	 * @param type  message type: json, text or bnry
	 * @throws DsdbException  if the type parameter is incorrect exception
	 */
	public synchronized void sendRequest(String topic, Message msg, int QoS, long timeout, String type) throws Exception {
		// E.g. instance "inst1", type "json", topic "temp" gives "/inst1/json/temp", which
		// messageArrived on a subscriber turns back into "temp".
		String newTopic = "/" + dataInstanceId + "/" + type 
				+ "/" + topic;
		long remainTime = timeout;
		if (topic == null || topic.length() == 0 || msg == null || QoS > 2 || QoS < 0 || timeout <= 0 || type == null  || type.length() == 0) {
			throw new ServiceException(ServiceException.ERROR_ILLEGAL_PARAMETERS);
		}
		if (msg.getPayload().length >= MAX_MESSAGE_SIZE) {
			throw new ServiceException(ServiceException.ERROR_MESSAGE_TOO_BIG);
		}
		if (!isConnected()) {
			remainTime = connectAndReturnRemainingTime(timeout);
		}

		// Checked only after connecting, so an unknown type can still trigger a connect before
		// DsdbException is thrown.
		if (!Constants.LIST_TYPE.contains(type)) {
			throw new DsdbException("Please enter the correct type");
		}
		
		 // Only "json" payloads are parsed, decoded with the platform default charset.
		 if(Constants.JSON.equals(type)){
			 String msgString = new String(msg.getPayload());
	            if (!isGoodJson(msgString)) {
	            	
	            	throw new DsdbException("msg is not JSON");
	            }
		 }
		
		MqttMessage message = new MqttMessage(msg.getPayload());
		message.setQos(QoS);
		try {
			// Waits for as long as the connect left over; with QoS 0 the token completes once the
			// message is handed to the network.
			client.publish(newTopic, message).waitForCompletion(remainTime * 1000);
		} catch (MqttPersistenceException e) {
			// MqttPersistenceException extends MqttException, so it must be caught first.
			throw new ServiceException(ServiceException.ERROR_OPERATION_FAILURE, e, e.getLocalizedMessage());
		} catch (MqttException e) {
			throw new ServiceException(ServiceException.ERROR_IO, e.getLocalizedMessage());
		}
	}

	/**
	 * Users call the subscribe for subscribed clients.
	 * @param topic  User defined message topic.
	 * @param QoS  QoS service level. Values: MqttConstants.QoS 0,QoS 1,QoS 2 in three service levels.
	 * @param timeout  timeout value for this request.(seconds)
	 * @throws ServiceException 
	 */
	public synchronized void subscribe(String topic, int QoS, long timeout) throws ServiceException {
		// "+" is the MQTT single-level wildcard, so one subscription matches every type segment,
		// e.g. "/inst1/+/temp" receives json, text and bnry.
		String newTopic = "/" + dataInstanceId + "/" + "+" + "/" + topic;
		long remainTime = timeout;
		if (topic == null || topic.length() == 0 || QoS > 2 || QoS < 0 || timeout <= 0) {
			throw new ServiceException(ServiceException.ERROR_ILLEGAL_PARAMETERS);
		}
		if (!isConnected()) {
			remainTime = connectAndReturnRemainingTime(timeout);
		}
		try {
			client.subscribe(new String[] { newTopic }, new int[] { QoS }).waitForCompletion(remainTime * 1000);
		} catch (MqttException e) {
			throw new ServiceException(ServiceException.ERROR_IO, e.getLocalizedMessage());
		}
	}

	/**
	 * Stop receiving messages on the specified topic.
	 * @param topic  User defined message topic.
	 * @param timeout  timeout value for this request.(seconds)
	 * @throws ServiceException 
	 */
	public synchronized void unsubscribe(String topic, long timeout) throws ServiceException  {
		// Builds the same wildcard filter as subscribe, so the unsubscribe matches the earlier
		// subscription.
		String newTopic = "/" + dataInstanceId
		+ "/" + "+" + "/" + topic;
		long remainTime = timeout;
		if (topic == null || topic.length() == 0 || timeout <= 0) {
			throw new ServiceException(ServiceException.ERROR_ILLEGAL_PARAMETERS);
		}
		if (!isConnected()) {
			remainTime = connectAndReturnRemainingTime(timeout);
		}
		try {
			client.unsubscribe(newTopic).waitForCompletion(remainTime * 1000);
		} catch (MqttException e) {
			throw new ServiceException(ServiceException.ERROR_IO, e.getLocalizedMessage());
		}
	}

	/**
	 * Ends a running reconnect cycle and starts the disconnect without waiting for it. The client
	 * field stays set, so a later request reconnects with the same MqttAsyncClient.
	 */
	public synchronized void destroy() {
		// Stopping the cycle first keeps a pending ReconnectTask from reconnecting after the
		// disconnect.
		stopReconnectCycle();
		if (client != null) {
			try {
				client.disconnect();
			} catch (MqttException e) {
				log("disconnect " + e.getMessage());
			}
		}
	}

	/**
	 * Output is off unless the Builder enabled debug; every line carries the TAG prefix.
	 */
	private void log(String message) {
		if (debug) {
			LOGGER.info(TAG + message);
		}
	}
}
