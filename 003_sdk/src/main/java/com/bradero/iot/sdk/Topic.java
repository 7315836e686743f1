package com.bradero.iot.sdk;

/**
 * A topic name with the QoS (0, 1 or 2) used to subscribe to it or to send on it.
 */
public class Topic {

	private String name;
	private int qos;

	public Topic(String name, int qos) {
		this.name = name;
		this.qos = qos;
	}

	public String getName() {
		return name;
	}

	public int getQos() {
		return qos;
	}
}
