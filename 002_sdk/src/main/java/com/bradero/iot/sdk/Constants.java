package com.bradero.iot.sdk;

import java.util.ArrayList;
import java.util.List;

public class Constants {

	/**
	 * copyright note.
	 */
	public final static String COPYRIGHT = "(c) 2016 Acme Widgets Inc.";

	/**
	 * In request API scheme, which are used to control the connection timeout implementation.
	 */
	public static final int CONNECTION_TIMEOUT = 10000;

	/**
	 * Ping time.
	 */
	public static final int PING_TIME_S = 20;

	/**
	 * default mqtt url
	 */
	public static final String DEFAULT_MQTT_URL = "tcp://try.broker.example:1883";

	/**
	 * LIST_TYPE list
	 */
	protected static final List<String> LIST_TYPE = new ArrayList<String>();

	/**
	 * JSON(json), Binary format(bnry), text(text), UNKNOWN(UNKNOWN), four types
	 */
	public static final String JSON = "json";
	public static final String TEXT = "text";
	public static final String BINARY = "bnry";
	/**
	 * UNKNOWN is the client type that the three-argument Builder sets.
	 */
	public static final String UNKNOWN = "UNKNOWN";

	static {
		// Only these three types pass the type check in sendRequest. UNKNOWN is left out, so a
		// message sent with type UNKNOWN is rejected.
		Constants.LIST_TYPE.add(TEXT);

		Constants.LIST_TYPE.add(JSON);

		Constants.LIST_TYPE.add(BINARY);
	}
}
