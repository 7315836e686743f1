/*
 * Sends readings to room1 as JSON, text and binary and prints what comes back on its own
 * subscription. A payload labelled JSON that does not parse is refused with a DsdbException, which
 * is caught and printed.
 */
package com.bradero.iot.sdk;

import java.nio.charset.StandardCharsets;

/**
 * The README's example: mvn -q -pl 002_sdk test-compile exec:java [-Durl=tcp://localhost:1883]
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String url = System.getProperty("url", "tcp://localhost:1883");
		DataHubClient client = new DataHubClient.Builder("demo", "secret", "thermometer", "device2")
				.setServerURL(url)
				.setCallback(new ActionCallback() {
					@Override
					public void onMessageReceived(String topic, byte[] payload) {
						System.out.println("received on " + topic + ": " + new String(payload, StandardCharsets.UTF_8));
					}
				})
				.build();

		// QoS 1 and a 5 second timeout, the same pair the sends below use.
		client.subscribe("room1", 1, 5);
		client.sendRequest("room1", new Message("{\"temp\":21.5}".getBytes(StandardCharsets.UTF_8)), 1, 5, Constants.JSON);
		client.sendRequest("room1", new Message("warm".getBytes(StandardCharsets.UTF_8)), 1, 5, Constants.TEXT);
		client.sendRequest("room1", new Message("0101".getBytes(StandardCharsets.UTF_8)), 1, 5, Constants.BINARY);
		try {
			client.sendRequest("room1", new Message("not json".getBytes(StandardCharsets.UTF_8)), 1, 5, Constants.JSON);
		} catch (DsdbException e) {
			System.out.println("refused: " + e.getMessage());
		}
		Thread.sleep(1000);
		client.unsubscribe("room1", 5);
		client.destroy();
		System.out.println("done");
		// Ends the JVM even if client threads are still running.
		System.exit(0);
	}
}
