package com.bradero.iot.sdk;

/**
 * A message for DataHubClient's sendRequest, publish and uploadImage: the topic it goes to (with
 * its QoS), the payload, and how long a blocking send waits for completion, in milliseconds.
 */
public class Message {

	private Topic topic;
	private byte[] payload;
	private long timeout;

	public Message(Topic topic, byte[] payload, long timeout) {
		this.topic = topic;
		this.payload = payload;
		this.timeout = timeout;
	}

	public Topic getTopic() {
		return topic;
	}

	public byte[] getPayload() {
		return payload;
	}

	public long getTimeout() {
		return timeout;
	}
}
