package com.bradero.iot.sdk;

/**
 * The payload of one message, as handed to DataHubClient's publish, sendRequest and uploadImage.
 */
public class Message {

	private byte[] payload;

	public Message(byte[] payload) {
		this.payload = payload;
	}

	public byte[] getPayload() {
		return payload;
	}
}
