package com.bradero.iot.sdk;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

/**
 * A Moquette broker on a free loopback port, shared by the modules' tests. With TLS it also serves
 * a self-signed certificate, made with the JDK's keytool, by default for localhost and 127.0.0.1.
 */
public class TestBroker {

	public static final String PASSWORD = "changeit";
	public static final String LOCAL_NAMES = "dns:localhost,ip:127.0.0.1";

	private static final Map<String, File> keyStores = new HashMap<String, File>();

	private final Properties properties = new Properties();
	private Server server;

	public TestBroker(boolean tls) throws Exception {
		this(tls ? LOCAL_NAMES : null);
	}

	/** With names (a keytool SAN such as "dns:host"), serves TLS with a certificate for them. */
	public TestBroker(String names) throws Exception {
		properties.setProperty("host", "127.0.0.1");
		properties.setProperty("port", String.valueOf(freePort()));
		properties.setProperty("allow_anonymous", "true");
		properties.setProperty("persistence_enabled", "false");
		properties.setProperty("telemetry_enabled", "false");
		properties.setProperty("netty.mqtt.message_size", String.valueOf(11 * 1024 * 1024));
		if (names != null) {
			properties.setProperty("ssl_port", String.valueOf(freePort()));
			properties.setProperty("jks_path", keyStore(names).getAbsolutePath());
			properties.setProperty("key_store_password", PASSWORD);
			properties.setProperty("key_manager_password", PASSWORD);
		}
		start();
	}

	public void start() throws IOException {
		server = new Server();
		server.startServer(new MemoryConfig(properties));
	}

	public void stop() {
		server.stopServer();
	}

	/** How many clients the broker holds a connection for now. */
	public int connectedClients() {
		return server.listConnectedClients().size();
	}

	public String url() {
		return "tcp://127.0.0.1:" + properties.getProperty("port");
	}

	public String sslUrl() {
		return "ssl://localhost:" + properties.getProperty("ssl_port");
	}

	/** The JKS keystore (alias broker) that the broker serves with TLS for LOCAL_NAMES. */
	public static File keyStore() throws Exception {
		return keyStore(LOCAL_NAMES);
	}

	/** The certificate of keyStore() in PEM form. */
	public static File certificate() throws Exception {
		return new File(keyStore().getParentFile(), "broker.pem");
	}

	private static synchronized File keyStore(String names) throws Exception {
		File jks = keyStores.get(names);
		if (jks == null) {
			File dir = Files.createTempDirectory("broker-tls").toFile();
			jks = new File(dir, "broker.jks");
			keytool("-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-keysize", "2048",
					"-dname", "CN=broker", "-ext", "SAN=" + names,
					"-validity", "2", "-storetype", "JKS", "-keystore", jks.getPath(),
					"-storepass", PASSWORD, "-keypass", PASSWORD);
			keytool("-exportcert", "-rfc", "-alias", "broker", "-keystore", jks.getPath(),
					"-storepass", PASSWORD, "-file", new File(dir, "broker.pem").getPath());
			keyStores.put(names, jks);
		}
		return jks;
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + String.join(" ", args));
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
