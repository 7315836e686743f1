/*
 * Shared SDK defaults: connect and command timeouts, keep-alive seconds, the default TLS broker
 * URI and an info log code.
 */
package com.bradero.iot.sdk;

public class Constants {

	public static final String COPYRIGHT = "(c) 2016 Sample Vendor Inc.";

	public static final int CONNECTION_TIMEOUT = 10000; // ms
	public static final int COMMAND_TIMEOUT = 5000; // ms
	public static final int PING_TIME_S = 20; // s
	public static final int HTTP_TIMEOUT = 5; // s

	public static final String DEFAULT_MQTT_URI = "ssl://mqtt.broker.example:8883";

	public static final String INFO_CODE = "0005I";

	
}
