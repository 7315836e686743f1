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
	 * publish and sendRequest refuse any payload of this many bytes or more: 512*1024 = 524288
	 * bytes.
	 */
	private static final long MAX_MESSAGE_SIZE = 512*1024L;
	/**
	 * This limit applies to uploadImage only: 10*1024*1024 = 10485760 bytes, and a payload of
	 * exactly that length is refused because the check uses >=.
	 */
	private static final long MAX_IMAGE_SIZE = 10 * 1024 * 1024L;
	private static final Logger LOGGER = Logger.getLogger(DataHubClient.class
			.getSimpleName());
	/**
	 * Created anew on each connect() call; it is null until then, and isConnected and disconnect
	 * treat null as not connected.
	 */
	protected MqttAsyncClient client;
	private String clientId;
	private ActionCallback actionCallback;
	protected MqttConnectOptions connectOptions;
	/**
	 * Milliseconds that subscribe and unsubscribe wait for the broker's answer.
	 */
	private int commandTimeout;
	private boolean ignoreCertificate;
	/**
	 * Stream of X.509 certificates to trust; it is read only when the first socket factory is
	 * built, and loadTrustStore then closes it.
	 */
	private InputStream certificate;
	/**
	 * Replaced by every startReconnectCycle; each ReconnectTask runs on this timer's thread.
	 */
	private Timer reconnectTimer;
	/**
	 * Milliseconds before the next reconnect attempt; it grows on each failure and goes back to
	 * 1000 on success or when an attempt cannot start.
	 */
	private int reconnectDelay = 1000;

	protected DataHubClient(Builder builder) {
		// The broker client id joins both ids with an underscore, e.g. instanceId "inst1" and
		// clientId "dev7" give "inst1_dev7".
		this.clientId = builder.instanceId + "_" + builder.clientId;
		this.actionCallback = builder.callback;
		this.commandTimeout = builder.commandTimeout;
		this.ignoreCertificate = builder.ignoreCertificate;
		this.certificate = builder.certificate;
		connectOptions = new MqttConnectOptions();
		connectOptions.setConnectionTimeout(builder.connectionTimeout);
		connectOptions.setServerURIs(new String[] { builder.serverURI });
		connectOptions.setCleanSession(builder.cleanSession);
		connectOptions.setUserName(builder.userName);
		// The instance key is sent as the MQTT password; the Builder has already rejected a null
		// or empty key.
		connectOptions.setPassword(builder.instanceKey.toCharArray());
		// When this is on, which is the Builder default, Paho retries by itself after a lost
		// connection, separately from the timer loop below.
		connectOptions.setAutomaticReconnect(builder.automaticReconnect);
		// The keep-alive ping interval is fixed at 20 seconds and cannot be set through the
		// Builder.
		connectOptions.setKeepAliveInterval(Constants.PING_TIME_S);
	}

	/**
	 * The constructor checks the required strings, and every setter returns the builder, so calls
	 * can be chained before build().
	 */
	public static class Builder {
		private String instanceId;
		private String instanceKey;
		private String serverURI = Constants.DEFAULT_MQTT_URI;
	    private String userName;
		private String clientId;
		/**
		 * The default is true, so the broker keeps no subscriptions or queued messages from an
		 * earlier session of the same client id.
		 */
		private boolean cleanSession = true;
		private int connectionTimeout = Constants.CONNECTION_TIMEOUT;
		private int commandTimeout = Constants.COMMAND_TIMEOUT;
		private ActionCallback callback;
		/**
		 * When true, getSSLSocketFactory skips both certificate and host name checks, and this
		 * takes precedence over any certificate stream.
		 */
		private boolean ignoreCertificate = false;
		private InputStream certificate;
		private boolean automaticReconnect = true;

		public Builder(String instanceId, String instanceKey, String userName, String clientId)
				throws ServiceException {

			// A null or empty value in any of the four required arguments fails here with code
			// 0004E, so no client can be built without them.
			if (instanceId == null || instanceId.length() == 0
					|| instanceKey == null || instanceKey.length() == 0
					|| userName == null || userName.length() == 0
					|| clientId == null || clientId.length() == 0) {

				throw new ServiceException(
						ServiceException.EXCEPTION_ILLEGAL_PARAMETERS,
						"appId or appSec or userName or clientId is null");
			}

			this.instanceId = instanceId;
			this.instanceKey = instanceKey;
			this.userName = userName;
			this.clientId = clientId;
		}

		public Builder setCallback(ActionCallback callback) {
			this.callback = callback;
			return this;
		}

		public Builder setServerURI(String serverURI) {
			this.serverURI = serverURI;
			return this;
		}

		public Builder setCleanSession(boolean cleanSession) {
			this.cleanSession = cleanSession;
			return this;
		}

		public Builder setConnectionTimeout(int connectionTimeout) {
			this.connectionTimeout = connectionTimeout;
			return this;
		}

		public Builder setCommandTimeout(int commandTimeout) {
			this.commandTimeout = commandTimeout;
			return this;
		}

		public Builder setCertificate(InputStream certificate) {
			this.certificate = certificate;
			return this;
		}

		public Builder setIgnoreCertificate(boolean ignoreCertificate) {
			this.ignoreCertificate = ignoreCertificate;
			return this;
		}

		public Builder setAutomaticReconnect(boolean automaticReconnect) {
			this.automaticReconnect = automaticReconnect;
			return this;
		}

		public DataHubClient build() {
			return new DataHubClient(this);
		}

	}

	/**
	 * Builds a new client bound to the first server URI, with in-memory persistence so in-flight
	 * messages do not outlive the process. It then blocks until the connect finishes or the wait
	 * runs out. Every checked failure is rethrown as a ServiceException with code 0006E.
	 */
	public void connect() throws ServiceException {
		try {
			// The log line prints a boolean in place of the password.
			LOGGER.info(Constants.INFO_CODE + ":userName:"
					+ connectOptions.getUserName() + ",password:"
					+ !(connectOptions.getPassword().toString().isEmpty()) + 
					",clientId:"+clientId);

			client = new MqttAsyncClient(connectOptions.getServerURIs()[0],
					clientId, new MemoryPersistence());
			// Registered before connecting, so messages that arrive right after the connect reach
			// the ActionCallback.
			client.setCallback(new Callback());
			if (connectOptions.getServerURIs()[0].startsWith("ssl://")
					&& connectOptions.getSocketFactory() == null){
			SSLSocketFactory sslSocketFactory = getSSLSocketFactory(certificate,
					ignoreCertificate);
			connectOptions.setSocketFactory(sslSocketFactory);
			}
			IMqttToken conToken = client.connect(connectOptions);
			// Blocks the caller until the broker answers; a refused connect or an expired wait
			// surfaces here as MqttException.
			conToken.waitForCompletion(connectOptions.getConnectionTimeout());
		} catch (MqttException e) {
			throw new ServiceException(ServiceException.EXCEPTION_MQTT_CONNECTION,
					e, e.getLocalizedMessage());
		} catch (KeyManagementException e) {
			throw new ServiceException(ServiceException.EXCEPTION_MQTT_CONNECTION,
					e, e.getLocalizedMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new ServiceException(ServiceException.EXCEPTION_MQTT_CONNECTION,
					e, e.getLocalizedMessage());
		} catch (KeyStoreException e) {
			throw new ServiceException(ServiceException.EXCEPTION_MQTT_CONNECTION,
					e, e.getLocalizedMessage());
		} catch (CertificateException e) {
			throw new ServiceException(ServiceException.EXCEPTION_MQTT_CONNECTION,
					e, e.getLocalizedMessage());
		} catch (IOException e) {
			throw new ServiceException(ServiceException.EXCEPTION_MQTT_CONNECTION,
					e, e.getLocalizedMessage());
		}
	}

	/**
	 * Starts from an empty key store of the platform default type. If a stream is given, it parses
	 * X.509 certificates from it while bytes remain and then closes the stream; with a null stream
	 * the store stays empty.
	 */
	private KeyStore loadTrustStore(InputStream is) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {

		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		keystore.load(null); // build an empty keystore
		if (is != null) {
			BufferedInputStream bis = new BufferedInputStream(is);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// available() serves as the end-of-data test, and each pass parses one certificate
			// from the buffered stream.
			while (bis.available() > 0) {
				Certificate cert = cf.generateCertificate(bis);
				keystore.setCertificateEntry("ca.vendor.example", cert);
			}
			is.close();
		}
		return keystore;
	}

	/**
	 * Picks one of three trust setups in this order: trust every certificate, trust those from the
	 * given stream, or use the JVM defaults.
	 */
	private SSLSocketFactory getSSLSocketFactory(InputStream certificate,
			boolean ignoreCertificate) throws NoSuchAlgorithmException,
			KeyStoreException, CertificateException, IOException,
			KeyManagementException {
		SSLContext context = SSLContext.getInstance("TLS");

		if (ignoreCertificate) {
			// accept all certificates, whatever host they name
			context.init(null, new TrustManager[] { Utils.trustAllCerts },
					new SecureRandom());
			// Host name checking is turned off twice: by the flag, and by a verifier that accepts
			// every host.
			connectOptions.setHttpsHostnameVerificationEnabled(false);
			connectOptions.setSSLHostnameVerifier(new NullHostNameVerifier());
		} else if (certificate != null) {
			// trust the given certificate
			KeyStore trustStore = loadTrustStore(certificate);
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The resulting trust managers accept only chains that lead to a certificate in this
			// store.
			tmf.init(trustStore);
			context.init(null, tmf.getTrustManagers(),
					new SecureRandom());
		} else { // use build-in certificate
			// Passing null managers makes the TLS context use the JVM default trust store and key
			// managers.
			context.init(null, null, null);
		}

		return context.getSocketFactory();
	}

	/*
	 * automatic reconnect when network changed or app come foreground
	 */

	public void onForeground() {
		// Starts reconnecting only when a client exists and is not connected; before the first
		// connect() this does nothing.
		LOGGER.fine("onForeground");
		if (client != null && !client.isConnected()) {
			startReconnectCycle();
		}
	}

	public void onNetworkChange() {
		LOGGER.fine("onNetworkChange");
		// Any existing client is disconnected whatever its state, and then the reconnect loop
		// starts. A disconnect error is ignored so the loop still starts, and before the first
		// connect() nothing happens.
		if (client != null) {
			try {
				client.disconnect();
			} catch (MqttException e1) {
			}
			startReconnectCycle();
		}
	}

	private void startReconnectCycle() {
		LOGGER.fine("startReconnectCycle");
		// Cancelling the previous timer keeps a single reconnect loop running; the first attempt
		// fires after the current reconnectDelay.
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
		}
		reconnectTimer = new Timer("DataHub Reconnect: " + clientId);
		reconnectTimer.schedule(new ReconnectTask(), reconnectDelay);
	}

	private void stopReconnectCycle() {
		LOGGER.fine("stopReconnectCycle");
		// Cancelling ends this timer's thread; the next startReconnectCycle creates a new Timer.
		reconnectTimer.cancel();
		reconnectDelay = 1000; // reset
	}

	private void rescheduleReconnectCycle(int delay) {
		LOGGER.fine("rescheduleReconnectCycle");
		// The wait is read from the reconnectDelay field, which the failure handler has just
		// updated.
		reconnectTimer.schedule(new ReconnectTask(), reconnectDelay);
	}

	/**
	 * Each run makes one asynchronous connect attempt, and the listener in attemptReconnect
	 * handles the outcome.
	 */
	private class ReconnectTask extends TimerTask {
		@Override
		public void run() {
			attemptReconnect();
		}
	}

	private void attemptReconnect() {
		LOGGER.fine("attemptReconnect");
		try {
			// Reuses the same client and shared options. connect returns at once, and the listener
			// later either stops the loop or queues another attempt.
			client.connect(connectOptions, null, new IMqttActionListener() {

				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					// On success the timer is cancelled and the delay goes back to 1000 ms.
					stopReconnectCycle();
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken,
						Throwable exception) {
					// Starting from 1000, successive failures give waits of 2000, 4000, 8000 and
					// 16000 ms; a failure at 16000 wraps back to 1000, so the waits cycle instead
					// of staying at the top.
					if (reconnectDelay < 16000) {
						reconnectDelay = reconnectDelay * 2;
					} else {
						reconnectDelay = 1000;
					}
					rescheduleReconnectCycle(reconnectDelay);
				}

			});
		} catch (Exception e) {
			// If connect cannot even start, for example because the client is already connected or
			// connecting, the loop stops and the delay resets.
			LOGGER.info(e.getMessage());
			stopReconnectCycle();
		}
	}

	/**
	 * Paho calls these methods on its own thread, and each one forwards to actionCallback only
	 * when one was set.
	 */
	private class Callback implements MqttCallback {
		@Override
		public void connectionLost(Throwable t) {
			LOGGER.fine("connection lost");
			if (actionCallback != null) {
				actionCallback.connectionLost(t);
			}
		}

		/**
		 * Results of publish() are reported by its per-call listener instead, so nothing is done
		 * here.
		 */
		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {

		}

		@Override
		public void messageArrived(final String topic, final MqttMessage message)
				throws Exception {
			if (actionCallback != null) {
				// The handler's exceptions are caught here because an exception thrown out of
				// messageArrived makes Paho shut the client down.
				try {
					actionCallback.onMessageReceived(topic, message.getPayload());
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Returns false until connect() has created a client, and after that whatever Paho reports.
	 */
	public boolean isConnected() {
		if (client != null) {
			return client.isConnected();
		} else {
			return false;
		}

	}

	/**
	 * Publishes to the message's topic at its QoS and blocks for up to msg.getTimeout()
	 * milliseconds, then returns the same Message. It works like sendRequest but takes the larger
	 * image limit and holds no lock.
	 */
	public Message uploadImage(Message msg) throws ServiceException {
		if (msg == null) {
			throw new ServiceException(ServiceException.EXCEPTION_ILLEGAL_PARAMETERS,
					"msg is null");
		}

		if (!isConnected()) {
			throw new ServiceException(ServiceException.EXCEPTION_NOT_CONNECTED);
		}
		if (msg.getPayload().length >= MAX_IMAGE_SIZE) {
			throw new ServiceException(ServiceException.EXCEPTION_MESSAGE_TOO_BIG,
					"msg is too big");
		}
		MqttMessage message = new MqttMessage(msg.getPayload());
		message.setQos(msg.getTopic().getQos());
		try {
			client.publish(msg.getTopic().getName(), message)
					.waitForCompletion(msg.getTimeout());
			return msg;
		} catch (MqttPersistenceException e) {
			throw new ServiceException(ServiceException.EXCEPTION_IO,
					e.getLocalizedMessage());
		} catch (MqttException e) {
			throw new ServiceException(ServiceException.EXCEPTION_IO,
					e.getLocalizedMessage());
		}

	}

	/**
	 * Publishes without waiting. The Message is passed as the token's user context, so the
	 * listener hands that same object to onPublishSuccess or onPublishFailure; without an
	 * ActionCallback the outcome is not reported.
	 */
	public void publish(Message msg) throws ServiceException {
		if (msg == null) {
			throw new ServiceException(ServiceException.EXCEPTION_ILLEGAL_PARAMETERS,
					"msg is null");
		}

		if (!isConnected()) {
			throw new ServiceException(ServiceException.EXCEPTION_NOT_CONNECTED);
		}
		if (msg.getPayload().length >= MAX_MESSAGE_SIZE) {
			throw new ServiceException(ServiceException.EXCEPTION_MESSAGE_TOO_BIG,
					"msg is too big");
		}
		MqttMessage message = new MqttMessage(msg.getPayload());
		message.setQos(msg.getTopic().getQos());
		LOGGER.fine("topic=" + msg.getTopic().getName());
		try {
			client.publish(msg.getTopic().getName(), message, msg,
					new IMqttActionListener() {

						@Override
						public void onFailure(IMqttToken token,
								Throwable throwable) {
							if (actionCallback != null) {
								Message message=(Message)token.getUserContext();
								actionCallback.onPublishFailure(message, throwable);
							}
						}

						@Override
						public void onSuccess(IMqttToken token) {
							if (actionCallback != null) {
								Message message=(Message)token.getUserContext();
								actionCallback.onPublishSuccess(message);
							}
						}
					});
		} catch (MqttPersistenceException e) {
			throw new ServiceException(ServiceException.EXCEPTION_IO,
					e.getLocalizedMessage());
		} catch (MqttException e) {
			throw new ServiceException(ServiceException.EXCEPTION_IO,
					e.getLocalizedMessage());
		}

	}

	/**
	 * A blocking publish that holds this object's lock, so concurrent sendRequest calls go out one
	 * at a time. It returns the Message it was given and reads no reply.
	 */
	public synchronized Message sendRequest(Message msg)
			throws ServiceException {
		if (msg == null) {
			throw new ServiceException(ServiceException.EXCEPTION_ILLEGAL_PARAMETERS,
					"msg is null");
		}

		if (!isConnected()) {
			throw new ServiceException(ServiceException.EXCEPTION_NOT_CONNECTED);
		}
		if (msg.getPayload().length >= MAX_MESSAGE_SIZE) {
			throw new ServiceException(ServiceException.EXCEPTION_MESSAGE_TOO_BIG,
					"msg is too big");
		}
		MqttMessage message = new MqttMessage(msg.getPayload());
		message.setQos(msg.getTopic().getQos());
		try {
			client.publish(msg.getTopic().getName(), message)
					.waitForCompletion(msg.getTimeout());
			return msg;
		} catch (MqttPersistenceException e) {
			throw new ServiceException(ServiceException.EXCEPTION_IO,
					e.getLocalizedMessage());
		} catch (MqttException e) {
			throw new ServiceException(ServiceException.EXCEPTION_IO,
					e.getLocalizedMessage());
		}

	}

	/**
	 * Subscribes to one topic at its QoS and waits up to commandTimeout ms; messages on it then
	 * arrive through Callback.messageArrived.
	 */
	public void subscribe(Topic topic) throws ServiceException {

		if (topic == null) {
			throw new ServiceException(ServiceException.EXCEPTION_ILLEGAL_PARAMETERS,
					"topic is null");
		}
		if (!isConnected()) {
			throw new ServiceException(ServiceException.EXCEPTION_NOT_CONNECTED);
		}
		try {
			IMqttToken token = client.subscribe(new String[] { topic.getName() },
					new int[] { topic.getQos() });
			token.waitForCompletion(commandTimeout);
		} catch (MqttException e) {
			throw new ServiceException(ServiceException.EXCEPTION_IO,
					e.getLocalizedMessage());
		}
	}

	/**
	 * Waits up to commandTimeout ms for the broker to confirm removal of the subscription.
	 */
	public void unsubscribe(Topic topic) throws ServiceException {

		if (topic == null) {
			throw new ServiceException(ServiceException.EXCEPTION_ILLEGAL_PARAMETERS,
					"topic is null");
		}
		if (!isConnected()) {
			throw new ServiceException(ServiceException.EXCEPTION_NOT_CONNECTED);
		}
		try {
			IMqttToken token = client.unsubscribe(topic.getName());
			token.waitForCompletion(commandTimeout);
		} catch (MqttException e) {
			throw new ServiceException(ServiceException.EXCEPTION_IO,
					e.getLocalizedMessage());
		}
	}

	/**
	 * Does nothing when connect() has never been called; otherwise a Paho error comes back with
	 * code 0002E.
	 */
	public void disconnect() throws ServiceException {
		if (client != null) {
			try {
				client.disconnect();
			} catch (MqttException e) {
				throw new ServiceException(ServiceException.EXCEPTION_IO,
						e.getLocalizedMessage());
			}
		}
	}

}
